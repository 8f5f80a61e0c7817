/*
 * Game event with the ENER id that records the caller card together with the source card and
 * ability behind it.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public final class EventEner extends GameEvent {
    public EventEner(CardIndex caller, CardIndex source, Ability sourceAbility) {
        super(GameConst.GameEventId.ENER, caller, source, sourceAbility, null);
    }
}
