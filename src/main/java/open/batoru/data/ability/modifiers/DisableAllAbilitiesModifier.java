/*
 * Turns off a card's abilities while the modifier applies and turns them back on afterwards. On
 * enable it stops if the card's rule check blocks ability disabling from this source; otherwise it
 * records per card each ability that passes shouldDisableAbility, disables those abilities and
 * adds the disabled texture layer on the FX thread. On disable it re-enables exactly the recorded
 * abilities, drops the record and removes the layer, so the map links the two calls.
 */
package open.batoru.data.ability.modifiers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.ui.FX;

/**
 * Disables the base abilities of a card and the abilities attached to it by constant abilities
 * enabled before the source ability.
 */
public class DisableAllAbilitiesModifier extends ConstantModifier
{
    /*** ----------------------------------------------------------------------------------------------- ***/
    /*** --------------------------------------- MODIFIER LOGIC --------------------------------------- ***/
    /*** ----------------------------------------------------------------------------------------------- ***/

    private final Map<CardIndex, List<Ability>> mapDisabledAbilities = new HashMap<>();

    public DisableAllAbilitiesModifier()
    {
        decreasePriority();
    }

    /*** --------------------------------- FILTER ABILITIES FOR VALID TARGETS --------------------------------- ***/

    private boolean shouldDisableAbility(CardIndex cardIndex, Ability ability)
    {
        // An ability qualifies only if it is still enabled and is either a base ability (its id is
        // below the card's base count) or was attached by a constant ability enabled before this
        // source ability. For example, with 3 base abilities, ids 0 to 2 qualify. An attached
        // ability whose constant ability was enabled at timestamp 5 qualifies when the source was
        // enabled at 8.
        return !ability.isDisabled() && (
                ability.getAbilityId() < cardIndex.getIndexedInstance().getTotalBaseAbilities() ||
                ability.getSourceAttachAbility() instanceof ConstantAbility sourceAttachedConst && sourceAttachedConst.getLastEnabledTimestamp() < getSourceAbility().getLastEnabledTimestamp()
        );
    }

    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex)
    {
        // Any ability that still qualifies, such as one attached after the last enable, reports a
        // forced update.
        return cardIndex.getIndexedInstance().getAbilityList().stream().anyMatch(ability -> shouldDisableAbility(cardIndex, ability));
    }

    @Override
    void internalEnable(CardIndex cardIndex)
    {
        // CHECK WHETHER THE CARD HAS "ABILITIES CANNOT BE DISABLED"
        for (Ability ability : cardIndex.getIndexedInstance().getAbilityList())
        {
            // The check does not depend on the loop's ability. A BLOCK result returns before
            // anything is disabled or textured.
            if (cardIndex.getIndexedInstance().getRCRegistry()
                    .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ABILITY_BE_DISABLED)
                    .check(cardIndex, getSourceAbility()) == RuleCheck.RuleCheckState.BLOCK)
                return;

            if (shouldDisableAbility(cardIndex, ability))
                mapDisabledAbilities.computeIfAbsent(cardIndex, c -> new ArrayList<>()).add(ability);
        }

        // DISABLE ABILITIES
        List<Ability> listDisabledAbilities = mapDisabledAbilities.get(cardIndex);
        if (listDisabledAbilities != null)
        {
            for (Ability ability : listDisabledAbilities)
                ability.disable();
            // The layer is added only when at least one ability was recorded.
            FX.run(() -> cardIndex.getSourceCard3D().getCardMeshFace()
                    .addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.DISABLED)));
        }
    }

    @Override
    void internalDisable(CardIndex cardIndex)
    {
        // ENABLE ABILITIES
        mapDisabledAbilities.computeIfPresent(cardIndex, (c, listDisabledAbilities) ->
        {
            for (Ability ability : listDisabledAbilities)
                ability.enable();
            FX.run(() -> cardIndex.getSourceCard3D().getCardMeshFace()
                    .removeTextureLayer(UtilTextureLayer.TextureType.DISABLED.getAlias()));
            // Returning null removes the card's entry, so the next enable starts a fresh list.
            return null;
        });
    }

    /*** ---------------------------------------- DISPOSE LOGIC ---------------------------------------- ***/

    @Override
    public void dispose()
    {
        mapDisabledAbilities.clear();

        super.dispose();
    }
}
