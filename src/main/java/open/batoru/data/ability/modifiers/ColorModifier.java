/*
 * Adds one extra color to each card while the modifier is enabled. For each card it keeps the
 * reference returned by addValue, so disabling removes only the value this modifier added to that
 * card.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.CardConst;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.AbilityCondition;

/**
 * Adds a color to each modified card while enabled; its own colors stay.
 */
public class ColorModifier extends ConstantModifier {
    private final CardConst.CardColor color;
    /**
     * Keyed by card, because each enabled card gets its own entry in its own color variable, and
     * internalDisable needs that exact reference back.
     */
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<List<CardConst.CardColor>>> mapValueReferences = new HashMap<>();

    public ColorModifier(AbilityCondition condition, CardConst.CardColor color) {
        super(condition);
        this.color = color;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        // The color variable holds lists of colors, so the single color is wrapped in a
        // one-element list.
        mapValueReferences.put(cardIndex, cardIndex.getIndexedInstance().getColor().addValue(List.of(color)));
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        // The map entry is taken out and its reference is handed to removeValue in one step, so a
        // card can be enabled again later.
        cardIndex.getIndexedInstance().getColor().removeValue(mapValueReferences.remove(cardIndex));
    }

    @Override
    public void dispose() {
        mapValueReferences.clear();
        super.dispose();
    }
}
