/*
 * Base for constant ability effects that are switched on and off per card. The final enable and
 * disable methods update the game's active modifiers cache and the per-card last state, delegate
 * to the subclass hooks, then call the source ability's enabled or disabled handler.
 * setSourceAbility must therefore be called before either of them. Subclasses supply
 * internalEnable and internalDisable, and may override shouldForceUpdate.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashSet;
import java.util.Set;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.Token;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.ConstantAbility;

public abstract class ConstantModifier implements Disposable {
    private ConstantAbility sourceAbility;
    /**
     * Defaults to ALWAYS_TRUE when no condition is given to the constructor.
     */
    private AbilityCondition condition = AbilityConditionWithSource.ALWAYS_TRUE;
    private final Set<CardIndex> cacheLastState = new HashSet<>();
    /**
     * Changed only by the package-private increase and decrease methods; it starts at 0 and can go
     * negative.
     */
    private int priority;

    public ConstantModifier() {
    }

    public ConstantModifier(AbilityCondition condition) {
        this.condition = condition;
    }

    public void setSourceAbility(ConstantAbility ability) {
        sourceAbility = ability;
    }

    public ConstantAbility getSourceAbility() {
        return sourceAbility;
    }

    public AbilityCondition getCondition() {
        return condition;
    }

    final void increasePriority() {
        priority++;
    }

    final void decreasePriority() {
        priority--;
    }

    public int getPriority() {
        return priority;
    }

    public boolean shouldForceUpdate(CardIndex cardIndex) {
        return false;
    }

    public final void enable(CardIndex cardIndex) {
        Game.getCurrentGame().getGameData().addToActiveModifiersCache(this);
        cacheLastState.add(cardIndex);
        internalEnable(cardIndex);
        sourceAbility.callOnAbilityEnabledHandler(cardIndex);
    }

    public final void disable(CardIndex cardIndex) {
        Game.getCurrentGame().getGameData().removeFromActiveModifiersCache(this);
        cacheLastState.remove(cardIndex);
        // The subclass hook is skipped when the card has no instance, unless its reference is a
        // Token; the source handler still runs either way.
        if (cardIndex.getIndexedInstance() != null
                || cardIndex.getCardReference() instanceof Token) {
            internalDisable(cardIndex);
        }
        sourceAbility.callOnAbilityDisabledHandler(cardIndex);
    }

    public boolean getLastState(CardIndex cardIndex) {
        return cacheLastState.contains(cardIndex);
    }

    abstract void internalEnable(CardIndex cardIndex);

    abstract void internalDisable(CardIndex cardIndex);

    @Override
    public void dispose() {
        sourceAbility = null;
        condition = null;
        cacheLastState.clear();
    }
}
