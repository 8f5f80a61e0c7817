/*
 * Parses a replay file with "@" header lines, then checks what reaches a FakeGameReceiver built
 * from the entries. The body holds one blank line, so seven non-header, non-blank lines remain. A
 * surrender packet at order 3 sets the final order, and the last disconnect marker leaves the
 * player disconnected.
 */
package open.batoru.replays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import open.batoru.core.Game;
import open.batoru.networking.FakeGameReceiver;

class ReplayDataParserTest
{
    @Test
    void headerAndBlankLinesStayOutOfTheEntriesAndTheSurrenderEndsTheReplay() throws Exception
    {
        Path file = Files.createTempFile("game", ".replay");
        Files.writeString(file, "@game=12\n@format=1\n@host=Hana\n@guest=Gus\n@role=1\n"
                + "1|RQX$c#1|0|40\n\n2|PASS$c#2\nDC\n3|GG$c#3|chk|1\nRC\nDC\n4|PASS$c#4\n");
        ReplayDataParser parser = new ReplayDataParser(file);
        parser.parse();

        // Header role 1 is read as GUEST.
        assertEquals(List.of(12, "Hana", "Gus", Game.GamePlayerRole.GUEST), List.of(parser.getGameId(),
                parser.getPlayerName(Game.GamePlayerRole.HOST), parser.getPlayerName(Game.GamePlayerRole.GUEST), parser.getRole()));
        // The entries are 1|RQX, 2|PASS, DC, 3|GG, RC, DC and 4|PASS. Header lines and the blank
        // line are left out.
        assertEquals(7, parser.getData().size());

        FakeGameReceiver receiver = new FakeGameReceiver(parser.getData(), null, 0);
        // The GG packet at order 3 ends the replay, although a PASS at order 4 follows it.
        assertEquals(3, receiver.getFinalOrder());
        // A DC comes after the RC, so the player ends disconnected.
        assertTrue(receiver.isPlayerDisconnected());
        // The entry for an order is returned without its "order|" prefix.
        assertEquals("PASS$c#2", receiver.getNextData(2));
    }
}
