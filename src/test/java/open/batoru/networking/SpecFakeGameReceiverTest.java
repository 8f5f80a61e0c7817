/*
 * Drives a spectator's receiver and replay playback through the real game and the JavaFX thread.
 * The first test gives a SpecFakeGameReceiver one preloaded line and then feeds it more lines, as
 * answers to its polls, through onDataReceived. A redirect on the RQX token records the second
 * data argument of each packet that the receiver delivers. The second test writes a replay file
 * whose header role is -1 and plays it through the full client. It then polls the LRIG zones of
 * both roles until each shows its top card.
 */
package open.batoru.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.FXThread;
import open.batoru.Main;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.game.FieldData;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.ReplayStartProcedure;
import open.batoru.ui.UI;

/**
 * A spectator's receiver past its preloaded data, fed the answers of its polls; a replay recorded
 * from neither side.
 */
class SpecFakeGameReceiverTest
{
    @BeforeAll
    static void startToolkit()
    {
        FXThread.start();
    }

    /**
     * Used as a barrier: work that the receiver hands to the JavaFX thread has run before the
     * assertions that follow it.
     */
    private static void waitForFX() throws Exception
    {
        onFX(() -> null);
    }

    private static <T> T onFX(Callable<T> task) throws Exception
    {
        return FXThread.call(30, task);
    }

    @Test
    void followsTheGameThroughBlankLinesEmptyAnswersAndNewLinesOfAKnownOrder() throws Exception
    {
        // No game 987654 is served, so the receiver's own polls come back empty.
        SpecFakeGameReceiver receiver = new SpecFakeGameReceiver(new ArrayList<>(List.of("1|RQX$c#1|a")), 987654);
        Game game = new Game(0, 987654, Game.GamePlayerRole.HOST, new Room(3, 1, CardConst.PlayFormat.getPlayFormatById(0), Room.StartingPlayer.RANDOM, "Hana"));
        // The game is made neutral and current, and is given this receiver, before any request is
        // processed.
        game.setAsNeutralPerspectiveGame();
        game.setFakeReceiver(receiver);
        Game.setCurrentGame(game);
        List<String> replies = new CopyOnWriteArrayList<>();
        // The null argument and the always-true filter let every RQX packet through to the list,
        // whatever its content.
        receiver.setPacketRedirectByToken("RQX", null, pp -> true, pp -> replies.add(pp.getDataArgument(1)));
        try
        {
            // The catch-up runs fast; the end of the preloaded data sets the normal speed back.
            game.getGameSpeedController().setMultiplier(0.01);
            receiver.processRequest(1);
            // Order 2 has no preloaded line, so this request runs past the preloaded data and
            // restores the speed that is checked below.
            receiver.processRequest(2);
            waitForFX();
            assertEquals(List.of("a"), replies);
            assertEquals(Settings.INSTANCE.getAnimationSpeed(), game.getGameSpeedController().getMultiplier());

            // The blank lines on both sides of the line must be skipped, leaving only the order-2
            // line with "b".
            receiver.onDataReceived("\n2|RQX$c#2|b\n");
            waitForFX();
            receiver.processRequest(2);
            // An empty answer to a poll must neither deliver anything nor end the game.
            receiver.onDataReceived("");
            waitForFX();
            assertEquals(List.of("a", "b"), replies);

            // A second line for order 2, which was already served, is still delivered, so "c"
            // becomes the third reply.
            receiver.onDataReceived("2|RQX$c#2|c\n");
            waitForFX();
            assertEquals(List.of("a", "b", "c"), replies);
        }
        finally
        {
            // Ends the receiver and clears the current game so its polls and state do not reach
            // other tests.
            receiver.end();
            Game.setCurrentGame(null);
        }
    }

    @Test
    void replayRecordedFromNeitherSideOpensTheLRIGsOfBoth() throws Exception
    {
        Path file = Files.createTempFile("neutral", ".replay");
        // Role -1 is the side recorded in neither player's view. Three RQX lines share order 1.
        Files.writeString(file, "@game=5\n@format=1\n@host=Hana\n@guest=Gus\n@role=-1\n"
                + "1|RQX$c#1|0|1|1|1|1\n1|RQX$c#1|-2~SMP2-001~DL\n1|RQX$c#1|2~SMP1-001~DL\n");
        // Starting the client and playing the replay must happen on the JavaFX thread. The main
        // window is created only when no earlier test has created it.
        Platform.runLater(() -> {
            if (UI.getTabGame() == null)
                new Main().start(new Stage());
            ReplayDataParser parser = new ReplayDataParser(file);
            parser.parse();
            ReplayStartProcedure.play(parser);
        });
        try
        {
            // Maps the roles in declaration order to the image set of each LRIG zone's top card. A
            // missing zone or an empty zone gives "".
            Callable<List<String>> opened = () -> Stream.of(Game.GamePlayerRole.values()).map(role -> FieldData.getZoneByLocation(role, GameConst.CardLocation.LRIG))
                    .map(zone -> zone == null || zone.getTopCard() == null ? "" : zone.getTopCard().getCardIndex().getImageSet()).toList();
            // Polls every 100 ms for up to 20 seconds. On timeout, the failure message shows the
            // LRIGs opened so far.
            for (long end = System.currentTimeMillis() + 20_000; !onFX(opened).equals(List.of("SMP1-001", "SMP2-001")); Thread.sleep(100))
                assertTrue(System.currentTimeMillis() < end, "the LRIGs opened: " + onFX(opened));
        }
        finally
        {
            // Closes the game so that later tests start without it.
            Platform.runLater(() -> UI.getTabGame().closeGame(false));
            waitForFX();
        }
    }
}
