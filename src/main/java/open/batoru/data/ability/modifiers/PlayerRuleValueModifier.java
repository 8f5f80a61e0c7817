/*
 * Adds addValue to one player rule value, chosen by ruleValueType, for the card's current owner,
 * for that owner's opponent, or for both, as hintFlagsOwner selects. Each addValue call returns a
 * reference that is kept per card and per side, so disable can pass it to removeValue and take
 * back only this modifier's addition. Priority is raised once at construction.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ModifiableVariable;

public class PlayerRuleValueModifier extends ConstantModifier
{
    /*** ---------------------------------------------------------------------------------------------- ***/
    /*** --------------------------------------- MODIFIER LOGIC --------------------------------------- ***/
    /*** ---------------------------------------------------------------------------------------------- ***/

    private final PlayerRuleCheckRegistry.PlayerRuleValueType ruleValueType;

    /**
     * With this mask, 3 targets both players, 0 targets neither, and other bits are ignored.
     */
    private final int hintFlagsOwner;
    private final int addValue;

    /**
     * The maps are keyed by card, so one modifier can hold separate additions for several cards at
     * once.
     */
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<Integer>> mapValueReferencesOwn = new HashMap<>();
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<Integer>> mapValueReferencesOP = new HashMap<>();

    public PlayerRuleValueModifier(PlayerRuleCheckRegistry.PlayerRuleValueType ruleValueType, int hintFlagsOwner, int addValue)
    {
        this.ruleValueType = ruleValueType;
        this.hintFlagsOwner = hintFlagsOwner;
        this.addValue = addValue;

        increasePriority();
    }

    @Override
    void internalEnable(CardIndex cardIndex)
    {
        // bit 1: card owner, bit 2: opponent
        if ((hintFlagsOwner & 1) != 0)
            mapValueReferencesOwn.put(cardIndex, getRuleValueByRole(cardIndex.getCurrentOwnerSafe()).addValue(addValue));

        if ((hintFlagsOwner & 2) != 0)
            mapValueReferencesOP.put(cardIndex, getRuleValueByRole(Game.GamePlayerRole.getOpponentRole(cardIndex.getCurrentOwnerSafe())).addValue(addValue));
    }

    @Override
    void internalDisable(CardIndex cardIndex)
    {
        // Both players are resolved again from the card's owner at disable time. Both maps lose
        // this card's entry whatever flags were set.
        getRuleValueByRole(cardIndex.getCurrentOwnerSafe()).removeValue(mapValueReferencesOwn.remove(cardIndex));
        getRuleValueByRole(Game.GamePlayerRole.getOpponentRole(cardIndex.getCurrentOwnerSafe())).removeValue(mapValueReferencesOP.remove(cardIndex));
    }

    /*** ------------------------------------ UTILITY GETTERS LOGIC ------------------------------------- ***/

    private ModifiableInteger getRuleValueByRole(Game.GamePlayerRole rolePlayer)
    {
        // The value is looked up from the current game on every call and is never cached in the
        // modifier.
        return Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).getRuleValue(ruleValueType);
    }
}
