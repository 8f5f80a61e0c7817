/*
 * Stores what a target log row needs: the targeted card's owner flag, image set, name and
 * location, the source target role and, if a source card exists, whether it is an own card. The
 * event constructor passes these values to the direct constructor. createNewLogEntry hands them on
 * to a LogEntryTarget.
 */
package open.batoru.game.overlay.log.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.events.EventTarget;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryTarget;

/**
 * Log data for a TARGET event.
 */
public class LogEventTarget extends LogEvent {
    private final Game.GamePlayerRole sourceTargetRole;
    private final boolean isTargetOwnCard;
    private final String targetImageSet;
    private final String targetCardName;
    private final GameConst.CardLocation targetLocation;
    /**
     * A boxed Boolean, so it stays null when there is no source card and is passed on as null.
     */
    private Boolean isSourceOwnCard;

    /**
     * Class constructor.
     * @param event a TARGET event
     */
    public LogEventTarget(EventTarget event) {
        this(event.getCallerCardIndex(), event.getSourceCardIndex(), event.getSourceTargetRole());
    }

    /**
     * The target must be non-null and have a card reference. Its location is captured now, not
     * when the entry is built.
     */
    public LogEventTarget(CardIndex target, CardIndex source, Game.GamePlayerRole sourceTargetRole) {
        this.sourceTargetRole = sourceTargetRole;
        isTargetOwnCard = CardIndex.isOwnCard(target);
        targetImageSet = target.getImageSet();
        targetCardName = target.getCardReference().getName();
        targetLocation = target.getLocation();
        if(source != null) {
            isSourceOwnCard = CardIndex.isOwnCard(source);
        }
    }

    @Override
    public LogEntry createNewLogEntry() {
        // Builds a new entry from the captured values on each call.
        return new LogEntryTarget(isTargetOwnCard, targetImageSet, targetCardName, targetLocation,
                isSourceOwnCard, sourceTargetRole);
    }
}
