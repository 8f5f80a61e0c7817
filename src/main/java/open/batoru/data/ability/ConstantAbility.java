/*
 * Keeps a fixed set of modifiers switched on or off to match the ability's master state and each
 * modifier's own condition. update computes the master state from the disable, mute, face-up,
 * bond, location and condition checks, then switches a modifier only when its wanted state differs
 * from the state the modifier last recorded, or when the modifier asks for a forced update. The
 * master state from the previous update is kept, so the enable timestamp and the
 * attached-abilities indicator change only when that state flips. disable turns off every modifier
 * still on and resets the kept state.
 */
package open.batoru.data.ability;

import java.time.Instant;
import java.util.Arrays;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.modifiers.ConstantModifier;
import open.batoru.game.FieldZoneAttachedAbilitiesIndicator;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * Constant or Static abilities (also called passive abilities).
 */
public class ConstantAbility extends Ability implements ConstantEffect {

    /**
     * The array given to the constructor, held as is; dispose sets it to null.
     */
    private ConstantModifier[] listModifiers;

    /**
     * Master state at the end of the previous update, compared against to detect a change.
     */
    private boolean lastMasterState;
    /**
     * Epoch milliseconds of the last false-to-true change of the master state.
     */
    private long lastEnabledTimestamp;
    /**
     * Negated sum of the modifiers' priorities; for example, priorities 2 and 3 give -5.
     */
    private int priority;

    /**
     * Creates a new Constant ability.
     * @param listModifiers The modifiers or effects the ability applies to the affected cards.
     */
    public ConstantAbility(ConstantModifier... listModifiers) {
        super();
        // At least one modifier is required.
        if (listModifiers.length == 0)
            throw new IllegalArgumentException();
        this.listModifiers = listModifiers;
        for (ConstantModifier modifier : listModifiers) {
            priority -= modifier.getPriority();
        }
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void onAbilityInit() {
        // Modifiers are linked to this ability before the superclass init runs.
        setModifiersSourceAbility();
        super.onAbilityInit();
    }

    public void setModifiersSourceAbility() {
        for (ConstantModifier modifier : listModifiers) {
            modifier.setSourceAbility(this);
        }
    }

    @Override
    public void update() {
        // The timestamp is refreshed only on a rising edge, not on every update while the ability
        // stays on.
        boolean masterState = getState();
        if (!lastMasterState && masterState)
            updateLastEnabledTimestamp();
        for (ConstantModifier modifier : listModifiers) {
            // A modifier is wanted on only when the master state is on and its own condition is
            // anything other than BAD.
            boolean state = masterState && modifier.getCondition().getState(getSourceCardIndex()) != AbilityCondition.ConditionState.BAD;
            boolean lastState = modifier.getLastState(getSourceCardIndex());
            // A forced update disables the modifier and treats it as off, so the steps below
            // enable it again and re-apply it.
            if (state && lastState && modifier.shouldForceUpdate(getSourceCardIndex())) {
                modifier.disable(getSourceCardIndex());
                lastState = false;
            }
            if (state == lastState)
                continue;
            if (state)
                modifier.enable(getSourceCardIndex());
            else
                modifier.disable(getSourceCardIndex());
        }
        // Must run before lastMasterState is overwritten, since it compares the new state with the
        // old one.
        updatePlayerAttachedState(masterState);
        lastMasterState = masterState;
    }

    private void updatePlayerAttachedState(boolean masterState) {
        // Only abilities attached from a player role with at least one nested description show in
        // that LRIG zone's indicator.
        if (masterState != lastMasterState && getSourceAttachPlayerRole() != null &&
                getSourceAttachAbility().getTotalNestedAbilityDescriptions() > 0) {
            // The indicator is a UI element, so the change is handed to FX.run.
            FX.run(() -> {
                FieldZoneAttachedAbilitiesIndicator indicator = UI.getTabGame().getFieldScene().getGameField().
                        getPlayerFieldByRole(getSourceAttachPlayerRole()).getLRIGZone().getZoneAttachedAbilitiesIndicator();
                if (masterState)
                    indicator.addAbility(this);
                else
                    indicator.removeAbility(this);
            });
        }
    }

    @Override
    public void enable() {
        // update runs only when internalEnable reports true.
        if (internalEnable())
            update();
    }

    @Override
    public void disable() {
        // Only modifiers that recorded themselves as on are disabled.
        Arrays.stream(listModifiers).filter(modifier -> modifier.getLastState(getSourceCardIndex())).forEach(modifier -> modifier.disable(getSourceCardIndex()));
        // Called before lastMasterState is cleared, so an ability that was on removes itself from
        // the indicator.
        updatePlayerAttachedState(false);
        lastMasterState = false;
        internalDisable();
    }

    /**
     * A bonded ability also needs an active bond on the source instance; the condition is read
     * against the source card.
     */
    private boolean getState() {
        return isTransientEnabled() && !isMuted() && getSourceCardIndex().isFaceUp() &&
                (!isBonded() || getSourceCardIndex().getIndexedInstance().hasActiveBond()) && isInActiveLocation() &&
                getConditionState(getSourceCardIndex()) != AbilityCondition.ConditionState.BAD;
    }

    /**
     * A disabled ability still counts as enabled while the source instance has the state
     * TRANSIENT_PERSIST_EFFECT. This does not hold if the attached ability from the same source
     * card is also disabled.
     */
    protected boolean isTransientEnabled() {
        return !isDisabled() ||
                (
                        getSourceCardIndex().getIndexedInstance() != null &&
                        getSourceCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.TRANSIENT_PERSIST_EFFECT) &&
                        (
                                getSourceAttachAbility() == null || !getSourceAttachAbility().isDisabled() ||
                                getSourceAttachAbility().getSourceCardIndex() != getSourceCardIndex()
                        )
                );
    }

    protected final void updateLastEnabledTimestamp() {
        lastEnabledTimestamp = Instant.now().toEpochMilli();
    }

    public final long getLastEnabledTimestamp() {
        return lastEnabledTimestamp;
    }

    protected final ConstantModifier[] getListModifiers() {
        return listModifiers;
    }

    @Override
    public void dispose() {
        // The null check lets a second dispose call skip the modifiers.
        if (listModifiers != null) {
            for (ConstantModifier modifier : listModifiers) {
                modifier.dispose();
            }
            listModifiers = null;
        }
        super.dispose();
    }

}
