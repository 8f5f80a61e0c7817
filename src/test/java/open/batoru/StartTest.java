/*
 * Checks that the shipped settings and language strings are loaded before any test runs. It reads
 * the player name and server address, labels that enums take from the strings, and the
 * undefined-string check on a known key and a missing one.
 */
package open.batoru;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;

class StartTest
{
    @Test
    void loadingStepsReadTheShippedSettingsAndStrings()
    {
        assertEquals("Alice", Settings.INSTANCE.getPlayerName());
        assertEquals("127.0.0.1", Settings.INSTANCE.getServerAddress());

        // The enums cache their translated text once the strings are loaded.
        assertEquals("Key Classic", CardConst.PlayFormat.KEY_CLASSIC.getLabel());
        assertEquals("Main phase", GameConst.GamePhase.MAIN.getLongLabel());
        // An empty key gives an empty string.
        assertEquals("", LanguageParser.getString(""));
        // Adding a suffix to a defined key gives an undefined one, so the check depends on the
        // exact key.
        assertTrue(LanguageParser.isStringUndefined("CARD_COLOR_RED_SHORT_MISSING"));
        assertFalse(LanguageParser.isStringUndefined("CARD_COLOR_RED_SHORT"));
    }
}
