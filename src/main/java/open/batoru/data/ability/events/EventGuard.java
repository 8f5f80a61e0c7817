/*
 * Game event with the GUARD id raised by a caller card, with no source card or ability.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public final class EventGuard extends GameEvent {
    public EventGuard(CardIndex caller) {
        super(GameConst.GameEventId.GUARD, caller, null, null, null);
    }
}
