/*
 * Unit checks of the ability model against a bare Game set as current before each test and cleared
 * after, with no UI. The card helper registers a CardIndex in that game's index registry and sets
 * its image set, which gives the instance its abilities. The tests cover ability lists, targets,
 * modifiers, costs and player ability ids.
 */
package open.batoru.data.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import open.batoru.core.Game;
import open.batoru.core.PlayerGameData;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.DataTable;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.AbilityORCost;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.modifiers.AttackModifier;
import open.batoru.data.ability.modifiers.CostModifier;
import open.batoru.data.ability.modifiers.PowerModifier;

class AbilityModelTest {

    @BeforeEach
    void startGame() {
        Game.setCurrentGame(new Game(0, 1, Game.GamePlayerRole.HOST, null));
    }

    @AfterEach
    void endGame() {
        Game.setCurrentGame(null);
    }

    /**
     * The id is both the registry key and the id passed to setImageSet; the registry entry is
     * added first.
     */
    private static CardIndex card(int id, String imageSet, GameConst.CardLocation location) {
        CardIndex cardIndex = new CardIndex(location, id);
        Game.getCurrentGame().getIndexRegistry().addIndex(id, cardIndex);
        cardIndex.setImageSet(id, imageSet);
        return cardIndex;
    }

    @Test
    void cardAbilitiesComeFromTheCardCodeWithIdsAndSource() {
        CardIndex spell = card(5, "SMP1-020", GameConst.CardLocation.HAND);
        List<Ability> list = spell.getIndexedInstance().getAbilityList();
        // Two base abilities: a SpellAbility and then a LifeBurstAbility, the burst with ability
        // id 1 and the spell card as its source.
        assertEquals(2, spell.getIndexedInstance().getTotalBaseAbilities());
        assertTrue(list.get(0) instanceof SpellAbility && list.get(1) instanceof LifeBurstAbility);
        assertSame(spell, list.get(1).getSourceCardIndex());
        assertEquals(1, list.get(1).getAbilityId());
        assertSame(list.get(0), SpellAbility.findSpellAbility(spell).orElseThrow());
        // The spell pays the card's cost, the burst nothing.
        assertEquals("W", ((EnerCost) list.get(0).getCostLists().getFirst().getDataArray().getFirst()).getCostString().getValue());
        assertTrue(list.get(1).getCostLists().isEmpty());
    }

    @Test
    void checkZoneTargetsAreReadAgainOnTheSecondUse() {
        CardIndex spell = card(5, "SMP1-019", GameConst.CardLocation.CHECK_ZONE);
        CardIndex first = card(-11, "SMP2-011", GameConst.CardLocation.TRASH);
        CardIndex second = card(-12, "SMP2-012", GameConst.CardLocation.HAND);
        CheckZoneAbility ability = SpellAbility.findSpellAbility(spell).orElseThrow();

        // A null target keeps the next target's location in step.
        DataTable<CardIndex> data = new DataTable<>();
        data.add(null);
        data.add(first);
        ability.addTarget(data.get(0));
        ability.addTarget(data.get(1));
        assertNull(ability.getTarget(0));
        assertSame(first, ability.getTarget(1));
        // Ending the first use with true before setTargets starts the second use of the same
        // ability.
        ability.onAbilityEnd(true);

        ability.setTargets(dataOf(second));
        assertSame(second, ability.getTarget());
        // Moving the second target from hand to trash after it was set makes getTarget return
        // null, since its location is read again.
        second.setLocation(GameConst.CardLocation.TRASH);
        assertNull(ability.getTarget());
    }

    @Test
    void aTargetOfAStolenSourceMayBecomeANewInstanceTwice() {
        CardIndex spell = card(5, "SMP1-019", GameConst.CardLocation.CHECK_ZONE);
        CardIndex target = card(-11, "SMP2-011", GameConst.CardLocation.SIGNI_LEFT);
        // The source is STOLEN when it targets; the target's two resets give it two new instance
        // ids, and the check with the latest id is false.
        spell.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.STOLEN);
        SpellAbility.findSpellAbility(spell).orElseThrow().addTarget(target);
        target.getIndexedInstance().resetStats();
        target.getIndexedInstance().resetStats();
        assertFalse(SpellAbility.findSpellAbility(spell).orElseThrow().wasTargetedWhileStolen(target.getIndexedInstance().getInstanceId()));
    }

    private static DataTable<CardIndex> dataOf(CardIndex cardIndex) {
        DataTable<CardIndex> data = new DataTable<>();
        data.add(cardIndex);
        return data;
    }

    @Test
    void aModifierSharedByCardsIsRemovedFromEachCardAlone() {
        CardIndex signiA = card(1, "SMP1-016", GameConst.CardLocation.SIGNI_LEFT);
        CardIndex signiB = card(2, "SMP1-016", GameConst.CardLocation.SIGNI_RIGHT);
        // One modifier pair is shared by both SIGNI; worked values: base 7000 plus 1000 is 8000,
        // and disabling on A alone gives A 7000 with attack flags 0, while B keeps 2 and 8000.
        AttackModifier attackModifier = new AttackModifier(2);
        PowerModifier powerModifier = new PowerModifier(1000);
        new ConstantAbility(attackModifier, powerModifier).setModifiersSourceAbility();

        for (CardIndex cardIndex : List.of(signiA, signiB)) {
            attackModifier.enable(cardIndex);
            powerModifier.enable(cardIndex);
        }
        assertEquals(8000, signiA.getIndexedInstance().getPower().getValue());
        attackModifier.disable(signiA);
        powerModifier.disable(signiA);
        assertEquals(0, (int) signiA.getIndexedInstance().getAttackModifierFlags().getValue());
        assertEquals(7000, signiA.getIndexedInstance().getPower().getValue());
        assertEquals(2, (int) signiB.getIndexedInstance().getAttackModifierFlags().getValue());
        assertEquals(8000, signiB.getIndexedInstance().getPower().getValue());
    }

    @Test
    void aConstantAbilityEnabledAgainTakesANewTimestamp() throws Exception {
        ConstantAbility ability = new ConstantAbility(new PowerModifier(1000));
        ability.setSourceCardIndex(card(1, "SMP1-008", GameConst.CardLocation.KEY));
        // The first timestamp comes from update; the 5 ms sleep before enable lets the clock move
        // on, so the new timestamp is strictly greater.
        ability.setModifiersSourceAbility();
        ability.update();
        long timestamp = ability.getLastEnabledTimestamp();
        ability.disable();
        Thread.sleep(5);
        ability.enable();
        assertTrue(ability.getLastEnabledTimestamp() > timestamp);
    }

    @Test
    void costModifiersLeaveTheCardsCostListsAlone() {
        CardIndex key = card(1, "SMP1-008", GameConst.CardLocation.KEY);
        // The alternative list that the modifier appends is no change that asks to apply it again.
        CostModifier alternative = new CostModifier(() -> new EnerCost("R"), CostModifier.ModifierMode.ALTERNATIVE);
        new ConstantAbility(alternative).setModifiersSourceAbility();
        alternative.enable(key);
        assertFalse(alternative.shouldForceUpdate(key));
        // A disposed modifier leaves the card's own cost that it changed intact.
        AbilityCost cost = key.getIndexedInstance().getCost().getFirst().getDataArray().getFirst();
        CostModifier reduce = new CostModifier(() -> new CoinCost(1), CostModifier.ModifierMode.REDUCE);
        // REDUCE is applied directly to the card's cost list and then disposed; the first cost
        // object still has the key card as its source.
        reduce.modify(key.getIndexedInstance().getCost(), key, null);
        reduce.dispose();
        assertSame(key, cost.getSourceCardIndex());
    }

    @Test
    void aPlayerActionAbilityAddedAfterARemovalGetsAnIdOfItsOwn() {
        PlayerGameData data = Game.getCurrentGame().getPlayerGameData(Game.GamePlayerRole.HOST);
        // After the removal only one of the three remains, and the third still gets an id
        // different from the second's.
        Ability[] abilities = {new ActionAbility(null), new ActionAbility(null), new ActionAbility(null)};
        data.addPlayerAbility(abilities[0]);
        data.addPlayerAbility(abilities[1]);
        data.removePlayerAbility(abilities[0]);
        data.addPlayerAbility(abilities[2]);
        assertNotEquals(abilities[1].getAbilityId(), abilities[2].getAbilityId());
    }

    @Test
    void aCostIsPaidWhenPayableAndRefusedOtherwise() {
        AbilityCostList costCoin = new AbilityCostList(new CoinCost(1));
        // The coin cost list can't be paid here, and payAll leaves it unpaid instead of paying it.
        assertFalse(AbilityCostList.canPayDataCostLists(List.of(costCoin)));
        costCoin.payAll();
        assertFalse(costCoin.isPaid());

        // Of the OR choices only the free ener cost can be paid, so it is taken without asking.
        AbilityCostList costOR = new AbilityCostList(new AbilityORCost(new CoinCost(1), new EnerCost("")));
        assertTrue(costOR.canBePaid());
        costOR.payAll();
        assertTrue(costOR.isPaid());
        // With the OR list added, the check over both lists passes even though costCoin on its own
        // failed it.
        assertTrue(AbilityCostList.canPayDataCostLists(List.of(costCoin, costOR)));
    }
}
