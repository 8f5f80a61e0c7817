/*
 * Captures, when constructed, the text and image keys needed to show that a card lost an ability.
 * The data is read from an ability-gain event in the same way as in LogEventAbilityGained: the
 * caller's card, the gained ability with its attach header, and the root attach ability of the
 * granting ability. Only the label that createNewLogEntry adds is different.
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
 * Log data for an ability being lost.
 */
public class LogEventAbilityLost extends LogEvent {
    private final boolean isOwnCard;
    private final String imageSet;
    private final String cardName;
    private final String abilityDescription;
    private final String abilitySourceImageSet;
    private final String abilitySourceDescription;

    /**
     * Class constructor.
     * @param event the GAIN_ABILITY event whose ability is lost
     */
    public LogEventAbilityLost(EventAbilityGain event) {
        // The gain event is read field for field, just as the gained-ability log does, so both
        // rows describe the same ability and the same source.
        CardIndex index = event.getCaller().getSourceCardIndex();
        isOwnCard = CardIndex.isOwnCard(index);
        imageSet = index.getImageSet();
        cardName = index.getCardReference().getName();
        StringBuilder stringBuilder = new StringBuilder();
        DescriptionParser.appendCardAttachedAbilityHeader(stringBuilder, index, event.getGainedAbility().getSourceAttachAbility());
        abilityDescription = stringBuilder + DescriptionParser.getAbilityDescription(event.getGainedAbility());
        abilitySourceImageSet = event.getSourceAbility().getSourceCardIndex().getImageSet();
        // The source text is taken from the root attach ability, not from the direct source
        // ability.
        abilitySourceDescription = DescriptionParser.getAbilityDescription(Ability.getRootSourceAttachAbility(event.getSourceAbility()));
    }

    @Override
    public LogEntry createNewLogEntry() {
        // The label uses a minus sign and the localized lost-ability string. This is the only
        // difference from the gained-ability entry.
        return new LogEntryAbility(isOwnCard, imageSet, cardName, abilitySourceImageSet, abilityDescription,
                abilitySourceDescription, "➖ " + LanguageParser.getString("UI_GAME_LOG_ABILITY_LOST") + ":");
    }
}
