/*
 * Constant modifier that grants each enabled card one ability produced by a sample handler, and
 * takes it away on disable. Enabling links the ability to the source constant ability and logs the
 * gain. It then asks the card's attach rule check whether the ability may be attached, caches it
 * per card, shows it on the zone indicator, activates it and raises a constant modifier event.
 * Disabling reverses this through the two per-card maps: it removes the ability, queues a cleanup
 * job, logs the loss and drops the indicator entry. UI work is handed to FX.run.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConditionNoSource;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.events.EventAbilityGain;
import open.batoru.game.FieldData;
import open.batoru.game.FieldStackZone;
import open.batoru.game.overlay.log.events.LogEvent;
import open.batoru.game.overlay.log.events.LogEventAbilityGained;
import open.batoru.game.overlay.log.events.LogEventAbilityLost;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class AbilityGainModifier extends ConstantModifier {
    /**
     * Abilities granted per card; an entry exists only after the rule check passed, so disable
     * does nothing for blocked or null abilities.
     */
    private final Map<CardIndex, Ability> mapCacheAbilities = new HashMap<>();
    private final Map<CardIndex, FieldStackZone> mapIndicatorZones = new HashMap<>();
    private SampleAbilityHandler handlerSample;
    /**
     * Holds the most recent gain log entry; each enable overwrites it and dispose clears it.
     */
    private LogEvent logEventAbilityGain;

    public AbilityGainModifier(SampleAbilityHandler handlerSample) {
        this.handlerSample = handlerSample;
    }

    public AbilityGainModifier(
            AbilityConditionWithSource condition, SampleAbilityHandler handlerSample) {
        super(condition);
        this.handlerSample = handlerSample;
    }

    public AbilityGainModifier(AbilityConditionNoSource condition, SampleAbilityHandler handlerSample) {
        super(condition);
        this.handlerSample = handlerSample;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        // The handler is called with the target card and may return null, in which case nothing is
        // granted, logged or cached.
        Ability ability = handlerSample.getAbility(cardIndex);
        if (ability == null) return;
        ability.setSourceAttachAbility(getSourceAbility());
        ability.onAbilityInit();
        EventAbilityGain event = new EventAbilityGain(cardIndex, ability, getSourceAbility());

        // The gain entry is logged before the rule check; if the check blocks, that same entry is
        // disabled on the UI thread rather than removed.
        LogEvent logEvent = logEventAbilityGain = new LogEventAbilityGained(event);
        FX.run(() -> {
            UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEvent);
        });

        RuleCheck.RuleCheckState state = cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(
                CardRuleCheckRegistry.CardRuleCheckType.CAN_ABILITY_BE_ATTACHED).check(cardIndex, ability);
        // Only BLOCK stops the grant; any other state continues to caching and activation.
        if (state == RuleCheck.RuleCheckState.BLOCK) {
            cardIndex.getIndexedInstance().removeAbility(ability);
            FX.run(() -> { logEvent.disable(); });
            return;
        }

        mapCacheAbilities.put(cardIndex, ability);

        // The card's zone shows the gained ability on its indicator, which opens the ability info.
        if (FieldData.getZoneByLocation(cardIndex.getCurrentOwnerSafe(), cardIndex.getLocation()) instanceof FieldStackZone zone) {
            mapIndicatorZones.put(cardIndex, zone);
            FX.run(() -> {
                zone.installZoneAttachedAbilitiesIndicator(UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe()));
                zone.getZoneAttachedAbilitiesIndicator().addAbility(ability);
            });
        }

        // Constant abilities recompute their effect through update; other abilities get their
        // enabled handler called for this card.
        if (ability instanceof ConstantAbility abilityConst) {
            abilityConst.update();
        } else {
            ability.callOnAbilityEnabledHandler(cardIndex);
        }

        // Raised only after the ability is cached, shown and active.
        Game.getCurrentGame().getGameRules().getEffectProcessor().callConstantModifierEvent(
                getSourceAbility(), event);

        FX.run(() -> {
            // The preview is refreshed only when it is showing this card, compared by reference.
            if (UI.getTabGame().getFieldSceneOverlay().getCardPreview().getLastCardIndex() == cardIndex) {
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
            }
        });
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        Ability ability = mapCacheAbilities.get(cardIndex);
        if (ability != null) {
            cardIndex.getIndexedInstance().removeAbilitySafe(ability);

            // Deferred until constant update post-processing; the card may have lost its instance
            // by then, so the job checks first.
            Game.getCurrentGame().getGameRules().getEffectProcessor().addConstantUpdatePostProcessingJob(() -> {
                if (cardIndex.getIndexedInstance() != null) {
                    cardIndex.getIndexedInstance().clearAbilitySafe(ability);
                }
            });

            LogEventAbilityLost logEventAbilityLost = new LogEventAbilityLost(
                    new EventAbilityGain(cardIndex, ability, getSourceAbility()));
            FX.run(() -> UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEventAbilityLost));

            mapCacheAbilities.remove(cardIndex);

            // The zone is the one the card was in when it gained the ability; it may have left it.
            FieldStackZone zone = mapIndicatorZones.remove(cardIndex);
            if (zone != null)
                FX.run(() -> zone.getZoneAttachedAbilitiesIndicator().removeAbility(ability));
        }
    }

    @Override
    public void dispose() {
        mapCacheAbilities.clear();
        mapIndicatorZones.clear();
        handlerSample = null;
        logEventAbilityGain = null;
        super.dispose();
    }

    /**
     * Supplies the ability to grant; called once per enable with the target card as its argument.
     */
    @FunctionalInterface
    public interface SampleAbilityHandler {
        Ability getAbility(CardIndex source);
    }
}
