package open.batoru.game.overlay.log.events;

import open.batoru.data.ability.events.EventDamage;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryDamage;

/**
 * Log data for a DAMAGE event.
 */
public class LogEventDamage extends LogEvent {
    private final EventDamage event;

    /**
     * Class constructor.
     * @param event a DAMAGE event
     */
    public LogEventDamage(EventDamage event) {
        this.event = event;
    }

    @Override
    public LogEntry createNewLogEntry() {
        return new LogEntryDamage(event);
    }
}
