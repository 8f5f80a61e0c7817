/*
 * Captures, when constructed, the text and image keys needed to show that a card gained an
 * ability, so the log row can later be built without keeping the event. The constructor reads the
 * card behind the event's caller, the gained ability and the ability that granted it.
 * createNewLogEntry then turns these stored values into a LogEntryAbility with a plus-sign label.
 */
package open.batoru.game.overlay.log.events;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.events.EventAbilityGain;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryAbility;
import open.batoru.parsers.LanguageParser;

/**
 * Log data for a GAIN_ABILITY event.
 */
public class LogEventAbilityGained extends LogEvent {
    private final boolean isOwnCard;
    private final String imageSet;
    private final String cardName;
    private final String abilityDescription;
    private final String abilitySourceImageSet;
    private final String abilitySourceDescription;

    /**
     * Class constructor.
     * @param event a GAIN_ABILITY event
     */
    public LogEventAbilityGained(EventAbilityGain event) {
        CardIndex index = event.getCaller().getSourceCardIndex();
        isOwnCard = CardIndex.isOwnCard(index);
        imageSet = index.getImageSet();
        cardName = index.getCardReference().getName();
        StringBuilder stringBuilder = new StringBuilder();
        DescriptionParser.appendCardAttachedAbilityHeader(stringBuilder, index, event.getGainedAbility().getSourceAttachAbility());
        // The attached-ability header written into the builder comes first, and the gained
        // ability's own description follows it in the same string.
        abilityDescription = stringBuilder + DescriptionParser.getAbilityDescription(event.getGainedAbility());
        abilitySourceImageSet = event.getSourceAbility().getSourceCardIndex().getImageSet();
        // The source column describes the root attach ability reached from the source ability,
        // while the image shown beside it comes from the source ability's own card.
        abilitySourceDescription = DescriptionParser.getAbilityDescription(Ability.getRootSourceAttachAbility(event.getSourceAbility()));
    }

    @Override
    public LogEntry createNewLogEntry() {
        // Each call builds a fresh entry from the stored fields. The label is the localized gain
        // string with a plus sign before it and a colon after it.
        return new LogEntryAbility(isOwnCard, imageSet, cardName, abilitySourceImageSet, abilityDescription,
                abilitySourceDescription, "➕ " + LanguageParser.getString("UI_GAME_LOG_ABILITY_GAIN") + ":");
    }
}
