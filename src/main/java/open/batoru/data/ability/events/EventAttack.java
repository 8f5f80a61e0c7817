/*
 * Represents an attack game event raised by a caller card, with an optional active attacker that
 * stands in for the caller when set. Ending the attack clears the caller's attacking flag, then
 * runs any post-attack triggers and resolves the effects they left waiting.
 */
package open.batoru.data.ability.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public final class EventAttack extends PostAttackGameEvent {
    private CardIndex activeAttacker;

    public EventAttack(CardIndex caller) {
        super(GameConst.GameEventId.ATTACK, caller, null, null, null);
    }

    public void setActiveAttacker(CardIndex cardIndex) {
        activeAttacker = cardIndex;
    }

    public CardIndex getActiveAttacker() {
        // Falls back to the caller while no active attacker is stored; passing null to
        // setActiveAttacker restores this fallback.
        return activeAttacker == null ? getCallerCardIndex() : activeAttacker;
    }

    public void callOnAttackEnd(boolean didAttackDealDamage) {
        // State flag ATTACKING is cleared on the caller before any post-attack trigger runs; skipped
        // when there is no caller.
        if (getCallerCardIndex() != null) {
            getCallerCardIndex().getIndexedInstance()
                    .getCardStateFlags().removeValue(GameConst.CardStateFlag.ATTACKING);
        }

        if (hasPostAttackTriggers()) {
            callPostAttackTriggers(didAttackDealDamage);
            // Waiting effects are resolved right after the triggers, and only when triggers
            // existed.
            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
        }
    }
}
