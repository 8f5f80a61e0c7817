/*
 * Constant modifier that sets a fixed base power on each enabled card and removes that base value
 * on disable. The reference returned by setBaseValue is stored per card for the removal, and
 * enabling raises a power-changed event carrying the card's resulting power.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.events.EventPowerChanged;

public class BasePowerModifier extends ConstantModifier {
    private final double basePower;
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<Double>> mapValueReferences = new HashMap<>();

    public BasePowerModifier(double basePower) {
        this.basePower = basePower;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        // The source ability is recorded on the power variable before the base value is set.
        cardIndex.getIndexedInstance().getPower().setSourceAbility(getSourceAbility());
        mapValueReferences.put(cardIndex,
                cardIndex.getIndexedInstance().getPower().setBaseValue(basePower));
        // The event carries the power read after setBaseValue as its first number and 0.0 as its
        // second.
        Game.getCurrentGame().getGameRules().getEffectProcessor().callConstantModifierEvent(
                getSourceAbility(), new EventPowerChanged(
                        cardIndex, getSourceAbility(),
                        cardIndex.getIndexedInstance().getPower().getValue().doubleValue(), 0.0));
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        // Only the base value entry added by this modifier to this card is removed, through its
        // reference.
        cardIndex.getIndexedInstance().getPower().removeBaseValue(mapValueReferences.remove(cardIndex));
    }

    @Override
    public void dispose() {
        mapValueReferences.clear();
        super.dispose();
    }
}
