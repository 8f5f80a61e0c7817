package open.batoru.game.overlay.log.events;

import open.batoru.core.Disposable;
import open.batoru.game.overlay.log.LogEntry;

/**
 * Abstract class that acts as a container for the data required to associate the events with a log entry.
 */
public abstract class LogEvent implements Disposable {
    /**
     * A disabled flag kept here lets an entry attached later still start out disabled.
     */
    private boolean isRuleCheck;
    private boolean isDisabled;
    private LogEntry sourceEntry;

    /**
     * Creates a new log entry.
     * @return the new log entry
     */
    public abstract LogEntry createNewLogEntry();

    /**
     * Sets whether the event was part of a rule check.
     * @param set is it a rule check or not
     */
    public void setIsRuleCheck(boolean set) { isRuleCheck = set; }

    /**
     * Checks whether the event was part of a rule check.
     * @return true if part of a rule check, false otherwise
     */
    public boolean isRuleCheck() { return isRuleCheck; }

    /**
     * Sets the source log entry associated with the log event.
     * @param sourceEntry the source log entry associated with the log event
     */
    public void setSourceEntry(LogEntry sourceEntry) {
        this.sourceEntry = sourceEntry;
        // Applies the stored disabled state to a newly attached entry, so disable() called before
        // any entry exists still takes effect. sourceEntry must not be null: unlike disable() and
        // enable(), this does not check.
        if(isDisabled) {
            sourceEntry.disable();
        } else {
            sourceEntry.enable();
        }
    }

    /**
     * Disables the log entry associated with the log event.
     */
    public void disable() {
        isDisabled = true;
        if(sourceEntry != null) {
            sourceEntry.disable();
        }
    }

    /**
     * Enables the log entry associated with the log event.
     */
    public void enable() {
        isDisabled = false;
        if(sourceEntry != null) {
            sourceEntry.enable();
        }
    }

    @Override
    public void dispose() {
        // Only the entry reference is dropped; the disabled flag stays, so a later setSourceEntry
        // still applies it.
        this.sourceEntry = null;
    }
}
