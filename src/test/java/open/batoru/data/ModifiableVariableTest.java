/*
 * Checks how modifiable values layer base and added values, and how a card instance's state flags
 * and stats behave across resetStats.
 */
package open.batoru.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import open.batoru.core.gameplay.GameConst.CardStateFlag;

class ModifiableVariableTest
{
    @Test
    void baseValuesStackAddedValuesCombineAndEachReferenceComesBack()
    {
        ModifiableDouble power = new ModifiableDouble(5000);
        List<Double> changes = new ArrayList<>();
        power.addValueListener((oldValue, newValue) -> changes.add(newValue));
        ModifiableVariable.ModifiableValueReference<Double> plus = power.addValue(2000.0);
        // Worked values: 5000 plus 2000 is 7000; base 1000 replaces 5000, giving 3000; removing
        // the base gives 7000 again; removing plus gives 5000.
        ModifiableVariable.ModifiableValueReference<Double> base = power.setBaseValue(1000.0);
        assertEquals(3000.0, power.getValue());
        power.removeBaseValue(base);
        power.removeValue(plus);
        // Removing a null reference notifies no listener, which is why only four changes are
        // recorded.
        power.removeValue((ModifiableVariable.ModifiableValueReference<Double>) null);
        assertEquals(List.of(7000.0, 3000.0, 7000.0, 5000.0), changes);

        // A reduction takes one ener of each letter, and undoing it restores the cost.
        ModifiableString cost = new ModifiableString("RRX");
        cost.addValue("G");
        // "XR" takes one X and one R from "RRXG", leaving "RG"; the returned reference counts as
        // an added value, and removing it gives "RRXG" back.
        ModifiableVariable.ModifiableValueReference<String> reduce = cost.removeValue("XR");
        assertEquals("RG", cost.getValue());
        assertTrue(cost.containsAddedValue(reduce));
        cost.removeValue(reduce);
        assertEquals("RRXG", cost.getValue());
    }

    @Test
    void stateFlagsClearByBitAndSurviveAResetOnlyWhenRetained()
    {
        Card card = CardLoader.getCardByImageSet("SMP1-011");
        Card.IndexedInstance instance = card.newIndexedInstance(-3);
        // A fresh instance of this card with id -3 has HAS_LIFEBURST set and GUEST as its current
        // owner.
        assertTrue(instance.isState(CardStateFlag.HAS_LIFEBURST));
        assertEquals(open.batoru.core.Game.GamePlayerRole.GUEST, instance.getCurrentOwner());

        // ATTACKING and STOLEN are added as one mask; the owner turns to HOST, and removing
        // ATTACKING clears only that bit.
        instance.getCardStateFlags().addValue(CardStateFlag.ATTACKING | CardStateFlag.STOLEN);
        assertEquals(open.batoru.core.Game.GamePlayerRole.HOST, instance.getCurrentOwner());
        instance.getCardStateFlags().removeValue(CardStateFlag.ATTACKING);
        assertFalse(instance.isState(CardStateFlag.ATTACKING));

        List<Integer> oldIds = new ArrayList<>();
        int id = instance.getInstanceId();
        instance.setOnInstanceIdUpdated(oldIds::add);
        instance.getPower().addValue(3000.0);
        // resetStats drops the added 3000, leaving 2000, keeps STOLEN and HAS_LIFEBURST, and
        // passes the old instance id to the listener once.
        instance.resetStats();
        assertEquals(2000.0, instance.getPower().getValue());
        assertTrue(instance.isState(CardStateFlag.STOLEN | CardStateFlag.HAS_LIFEBURST));
        assertEquals(List.of(id), oldIds);
    }
}
