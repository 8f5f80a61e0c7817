package open.batoru.game.overlay.log.events;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryCard;

/**
 * Log data for a MOVE event.
 */
public class LogEventMove extends LogEvent {
    /**
     * These fields are not final so they can keep their defaults (null or false) when the caller,
     * source, ability or cost is absent.
     */
    private boolean isOwnCard;
    private String imageSet;
    private String cardName;
    private boolean isOwnCardSource;
    private String imageSetSource;
    private boolean isSelfSource;
    private String abilityDescription;
    private boolean abilityIsConst;
    private boolean hasCost;
    private boolean isGuard;
    private final GameConst.CardLocation oldLocation;
    private final GameConst.CardLocation newLocation;
    private final AbilityConst.ActionDescription actionHint;

    /**
     * Class constructor.
     * @param event a MOVE event
     * @param actionHint the action hint describing the event's action
     */
    public LogEventMove(EventMove event, AbilityConst.ActionDescription actionHint) {
        this(event, event.getMoveLocation(), actionHint);
    }

    /**
     * Class constructor.
     * @param event a MOVE event
     * @param newLocation the new location for the card
     * @param actionHint the action hint describing the event's action
     */
    public LogEventMove(GameEvent event, GameConst.CardLocation newLocation, AbilityConst.ActionDescription actionHint) {
        // Takes the caller's current location as the old one, so it must be called while the card
        // has not yet moved.
        this(event, event.getCaller().getLocation(), newLocation, actionHint);
    }

    /**
     * Class constructor.
     * @param event a MOVE event
     * @param oldLocation the card's old location
     * @param newLocation the card's new location
     * @param actionHint the action hint describing the event's action
     */
    public LogEventMove(GameEvent event, GameConst.CardLocation oldLocation, GameConst.CardLocation newLocation,
                        AbilityConst.ActionDescription actionHint) {
        CardIndex caller = event.getCallerCardIndex();
        CardIndex source = event.getSourceCardIndex();
        // Without a caller or a card reference, the card fields stay null and false.
        if(caller != null && caller.getCardReference() != null) {
            this.isOwnCard = CardIndex.isOwnCard(caller);
            this.imageSet = caller.getImageSet();
            this.cardName = caller.getCardReference().getName();
        }
        if(source != null) {
            this.isOwnCardSource = CardIndex.isOwnCard(source);
            this.imageSetSource = source.getImageSet();
            // Compares references: true only when caller and source are the same CardIndex
            // instance.
            this.isSelfSource = (caller == source);
        }
        Ability sourceAbility = event.getSourceAbility();
        if(sourceAbility != null) {
            this.abilityDescription = DescriptionParser.getAbilityDescription(sourceAbility);
            this.abilityIsConst = (sourceAbility instanceof ConstantAbility);
        }
        if(event.getSourceCost() != null) {
            this.hasCost = true;
            // Records the guard step at construction time, not when the entry is later drawn.
            this.isGuard = Game.getCurrentGame().getGameRules().isGuardStep();
        }
        this.oldLocation = oldLocation;
        this.newLocation = newLocation;
        this.actionHint = actionHint;
    }

    @Override
    public LogEntry createNewLogEntry() {
        // actionHint must not be null; it is dereferenced here.
        LogEntryCard entryCard = new LogEntryCard(isOwnCard, imageSet, cardName, isOwnCardSource, imageSetSource,
                isSelfSource, abilityDescription, abilityIsConst, hasCost, isGuard, actionHint.getActionDescription(),
                LogEntryCard.ArrowsDirection.LEFT);
        // Appended in order: old location icon, arrow, new location icon.
        entryCard.addText(GameConst.CardLocation.getIconByLocation(oldLocation));
        entryCard.addText("➞");
        entryCard.addText(GameConst.CardLocation.getIconByLocation(newLocation));
        return entryCard;
    }
}
