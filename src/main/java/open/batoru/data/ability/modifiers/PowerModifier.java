/*
 * Adds a fixed amount of power to each card while the modifier is enabled. For each card it keeps
 * the reference returned by its power variable, so disabling takes back only that card's own
 * addition.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.AbilityCondition;

/**
 * Adds power to each modified card while enabled, e.g. +1000 or -5000.
 */
public class PowerModifier extends ConstantModifier {
    private final double addPower;
    /**
     * One reference per enabled card; internalDisable removes the entry and passes it to
     * removeValue.
     */
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<Double>> mapValueReferences = new HashMap<>();

    /**
     * Uses the base class constructor that takes no condition.
     */
    public PowerModifier(double addPower) {
        this.addPower = addPower;
    }

    public PowerModifier(AbilityCondition condition, double addPower) {
        super(condition);
        this.addPower = addPower;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        mapValueReferences.put(cardIndex, cardIndex.getIndexedInstance().getPower().addValue(addPower));
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        cardIndex.getIndexedInstance().getPower().removeValue(mapValueReferences.remove(cardIndex));
    }

    @Override
    public void dispose() {
        mapValueReferences.clear();
        super.dispose();
    }
}
