/*
 * Constant modifier that adds a fixed set of attack modifier flags to each enabled card. On
 * disable it removes exactly that entry again, found through a reference stored per card.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;

public class AttackModifier extends ConstantModifier {
    private final int flagsAttackModifier;
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<Integer>> mapValueReferences = new HashMap<>();

    public AttackModifier(int flagsAttackModifier) {
        this.flagsAttackModifier = flagsAttackModifier;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        // The returned reference is kept per card so that disable removes this exact entry.
        mapValueReferences.put(cardIndex, cardIndex.getIndexedInstance().getAttackModifierFlags().addValue(
                flagsAttackModifier));
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        // Removing the map entry and the flag value in one step keeps a later enable of the same
        // card from reusing an old reference.
        cardIndex.getIndexedInstance().getAttackModifierFlags().removeValue(mapValueReferences.remove(cardIndex));
    }

    @Override
    public void dispose() {
        mapValueReferences.clear();
        super.dispose();
    }
}
