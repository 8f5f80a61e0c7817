package open.batoru.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.core.Game;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;

/**
 * A spectator's receiver past its preloaded data, fed the answers of its polls.
 */
class SpecFakeGameReceiverTest
{
    @BeforeAll
    static void startToolkit()
    {
        try
        {
            Platform.startup(() -> {});
        }
        catch (IllegalStateException ignored)
        {
        }
    }

    private static void waitForFX() throws Exception
    {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> done.complete(null));
        done.get(5, TimeUnit.SECONDS);
    }

    @Test
    void followsTheGameThroughBlankLinesEmptyAnswersAndNewLinesOfAKnownOrder() throws Exception
    {
        // No game 987654 is served, so the receiver's own polls come back empty.
        SpecFakeGameReceiver receiver = new SpecFakeGameReceiver(new ArrayList<>(List.of("1|RQX$c#1|a")), 987654);
        Game game = new Game(0, 987654, Game.GamePlayerRole.HOST, new Room(3, 1, CardConst.PlayFormat.getPlayFormatById(0), Room.StartingPlayer.RANDOM, "Hana"));
        game.setAsNeutralPerspectiveGame();
        game.setFakeReceiver(receiver);
        Game.setCurrentGame(game);
        List<String> replies = new CopyOnWriteArrayList<>();
        receiver.setPacketRedirectByToken("RQX", null, pp -> true, pp -> replies.add(pp.getDataArgument(1)));
        try
        {
            receiver.processRequest(1);
            receiver.processRequest(2);
            waitForFX();
            assertEquals(List.of("a"), replies);

            receiver.onDataReceived("\n2|RQX$c#2|b\n");
            waitForFX();
            receiver.processRequest(2);
            receiver.onDataReceived("");
            waitForFX();
            assertEquals(List.of("a", "b"), replies);

            receiver.onDataReceived("2|RQX$c#2|c\n");
            waitForFX();
            assertEquals(List.of("a", "b", "c"), replies);
        }
        finally
        {
            receiver.end();
            Game.setCurrentGame(null);
        }
    }
}
