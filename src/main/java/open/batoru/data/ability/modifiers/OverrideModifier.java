/*
 * Attaches an override action to each card while the modifier is enabled and detaches it on
 * disable. The handler sample is asked for an action once per enabled card. The map keeps that
 * action until internalDisable or dispose detaches it.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.actions.override.OverrideAction;

/**
 * Attaches a replacement effect to each modified card while enabled.
 */
public class OverrideModifier extends ConstantModifier {
    private final Map<CardIndex, OverrideAction> mapOverrideActions = new HashMap<>();
    /**
     * Not final, because dispose sets it to null. After dispose, internalEnable would throw a
     * NullPointerException.
     */
    private SampleOverrideHandler handlerSample;

    public OverrideModifier(SampleOverrideHandler handlerSample) {
        this.handlerSample = handlerSample;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        OverrideAction overrideAction = handlerSample.getOverrideAction();
        // The action is attached with the source ability before it is stored. A failing attach
        // therefore leaves no map entry to detach.
        overrideAction.attach(cardIndex, getSourceAbility());
        mapOverrideActions.put(cardIndex, overrideAction);
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        OverrideAction overrideAction = mapOverrideActions.remove(cardIndex);
        // A card that has no entry, because it was never enabled or dispose has already run, is
        // skipped.
        if (overrideAction != null)
            overrideAction.detach();
    }

    @Override
    public void dispose() {
        // Every action still in the map is detached first, so no card keeps an override after
        // disposal.
        mapOverrideActions.values().forEach(OverrideAction::detach);
        mapOverrideActions.clear();
        handlerSample = null;
        super.dispose();
    }

    @FunctionalInterface
    public interface SampleOverrideHandler {
        OverrideAction getOverrideAction();
    }
}
