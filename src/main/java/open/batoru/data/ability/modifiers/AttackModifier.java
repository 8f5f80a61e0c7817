package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;

/**
 * Adds attack modifier flags to the card while enabled.
 */
public class AttackModifier extends ConstantModifier {
    private final int flagsAttackModifier;
    private ModifiableVariable.ModifiableValueReference<Integer> valueReference;

    public AttackModifier(int flagsAttackModifier) {
        this.flagsAttackModifier = flagsAttackModifier;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        // The returned reference is kept so that disable removes this exact entry.
        valueReference = cardIndex.getIndexedInstance().getAttackModifierFlags().addValue(
                flagsAttackModifier);
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        cardIndex.getIndexedInstance().getAttackModifierFlags().removeValue(valueReference);
    }

    @Override
    public void dispose() {
        valueReference = null;
        super.dispose();
    }
}
