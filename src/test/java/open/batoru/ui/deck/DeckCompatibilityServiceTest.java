/*
 * Checks that the compatibility service gives no message for the two sample decks in KEY format,
 * and a message ending with what broke the rule when a deck breaks one. The same Deck is edited in
 * place between checks, so each step starts from the state the one before left behind.
 */
package open.batoru.ui.deck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import open.batoru.core.Deck;
import open.batoru.data.CardConst.PlayFormat;

class DeckCompatibilityServiceTest
{
    private final DeckCompatibilityService service = new DeckCompatibilityService();

    @Test
    void sampleDecksFitTheDefaultRoomAndBrokenRulesAreNamed() throws Exception
    {
        Deck ember = new Deck(Path.of("decks/ember.deck"));
        assertEquals(Optional.empty(), service.getCompatibilityMessage(ember, false, false, PlayFormat.KEY));
        assertEquals(Optional.empty(), service.getCompatibilityMessage(new Deck(Path.of("decks/tide.deck")), false, false, PlayFormat.KEY));
        // The unedited deck gets a message under DIVA, so the result depends on the play format as
        // well as on the cards.
        assertTrue(service.getCompatibilityMessage(ember, false, false, PlayFormat.DIVA).orElseThrow().endsWith("Key of the Ember Gate"));

        ember.removeCard("SMP1-011");
        // One removal leaves 39 cards, and the size message still appears with both flags true, so
        // neither flag waives the 40-card count.
        assertTrue(service.getCompatibilityMessage(ember, true, true, PlayFormat.KEY).orElseThrow().endsWith("39 / 40"));

        // Two copies of an up-to-two card are fine; a banned card needs a room that allows it.
        ember.removeCard("SMP1-011");
        // The second removal leaves 38 cards and the two additions bring it back to 40, so only
        // the copy limit is being tested here.
        ember.addCard("SMP1-022");
        ember.addCard("SMP1-022");
        assertEquals(Optional.empty(), service.getCompatibilityMessage(ember, false, false, PlayFormat.KEY));
        ember.removeCard("SMP1-022");
        // Swapping one copy for SMP1-023 keeps the deck at 40 cards, so the message comes from
        // that card alone.
        ember.addCard("SMP1-023");
        assertTrue(service.getCompatibilityMessage(ember, false, false, PlayFormat.KEY).orElseThrow().contains("Forbidden Relic"));
        assertEquals(Optional.empty(), service.getCompatibilityMessage(ember, false, true, PlayFormat.KEY));

        ember.removeCard("SMP1-023");
        ember.addCard("SMP1-024");
        // SMP1-024 is still rejected with only the second flag set but accepted with only the
        // first, so each flag lifts a different restriction.
        assertTrue(service.getCompatibilityMessage(ember, false, true, PlayFormat.KEY).orElseThrow().endsWith("Gilded Idol"));
        assertEquals(Optional.empty(), service.getCompatibilityMessage(ember, true, false, PlayFormat.KEY));
    }
}
