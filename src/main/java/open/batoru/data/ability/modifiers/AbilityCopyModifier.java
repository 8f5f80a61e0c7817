/*
 * Constant modifier that copies, onto each enabled card, the abilities the handler accepts from
 * the card returned by the filter's cached exported data, and strips them again on disable. The
 * filter data is cached across enables, and shouldForceUpdate reports when that data first turns
 * from empty to non-empty. Copies are tracked per target card so disable removes only those. Each
 * removal is logged on the UI thread, then a job is queued that calls clearAllAbilitiesSafe on the
 * card.
 */
package open.batoru.data.ability.modifiers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityFunctionalConditionalHandler;
import open.batoru.data.ability.events.EventAbilityGain;
import open.batoru.game.overlay.log.events.LogEventAbilityLost;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class AbilityCopyModifier extends ConstantModifier {
    private TargetFilter filter;
    private AbilityFunctionalConditionalHandler handler;
    private DataTable<CardIndex> cachedData;
    private int lastSize;
    private final Map<CardIndex, List<Ability>> mapCopiedAbilities = new HashMap<>();

    public AbilityCopyModifier(
            TargetFilter filter, AbilityFunctionalConditionalHandler handler) {
        this.filter = filter;
        this.handler = handler;
    }

    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        // lastSize stays 0 until data appears; for example, sizes 0 then 2 return false, then true
        // while storing 2, after which calls return false while lastSize is non-zero.
        if (lastSize == 0) {
            lastSize = filter.getExportedData().size();
            return lastSize != 0;
        }
        return false;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        // The exported data is fetched once it is not empty and reused by later enables.
        if (cachedData == null || cachedData.isEmpty()) {
            cachedData = filter.getExportedData();
        }
        if (cachedData.isEmpty()) {
            return;
        }
        lastSize = cachedData.size();

        CardIndex source = cachedData.get();
        // computeIfAbsent appends to an existing list, so enabling the same card twice without a
        // disable accumulates copies from both passes.
        List<Ability> copiedAbilities = mapCopiedAbilities.computeIfAbsent(cardIndex, c -> new ArrayList<>());
        source.getIndexedInstance().getAbilityList().stream().filter(handler::handle).forEach(
                ability -> {
                    Ability abilityCopy = cardIndex.getIndexedInstance().copyAbility(ability);
                    // copyAbility may return null; those abilities are skipped and not tracked for
                    // removal.
                    if (abilityCopy != null) {
                        copiedAbilities.add(abilityCopy);
                    }
                }
        );
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        List<Ability> copiedAbilities = mapCopiedAbilities.remove(cardIndex);
        if (copiedAbilities != null && !copiedAbilities.isEmpty()) {
            copiedAbilities.forEach(abilityCopy -> {
                cardIndex.getIndexedInstance().removeAbilitySafe(abilityCopy);

                LogEventAbilityLost logEventAbilityLost = new LogEventAbilityLost(
                        new EventAbilityGain(cardIndex, abilityCopy, getSourceAbility()));
                FX.run(() -> UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEventAbilityLost));
            });

            // Queued only when at least one copy was removed, and run after the constant update;
            // the card may have lost its instance by then, hence the check.
            Game.getCurrentGame().getGameRules().getEffectProcessor().addConstantUpdatePostProcessingJob(() -> {
                if (cardIndex.getIndexedInstance() != null) {
                    cardIndex.getIndexedInstance().clearAllAbilitiesSafe();
                }
            });
        }
    }

    @Override
    public void dispose() {
        filter = null;
        handler = null;
        cachedData = null;
        mapCopiedAbilities.clear();
        super.dispose();
    }
}
