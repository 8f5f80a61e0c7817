package open.batoru.core.gameplay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import open.batoru.FXThread;
import open.batoru.core.Game;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.FakeGameReceiver;
import open.batoru.ui.UI;

/**
 * A match on the real engine with no server, for the engine tests: the lines given answer the
 * data requests as the server would, and cards are put straight into the zones.
 */
public final class FieldFixture {
    private FieldFixture() {
    }

    /** The match of this client's role, with the turn player who starts it. */
    public static Game openGame(Game.GamePlayerRole role, Game.GamePlayerRole roleTurnPlayer, List<String> lines) throws Exception {
        return onFX(() -> {
            Game game = new Game(0, 1, role, new Room(0, 0, CardConst.PlayFormat.values()[0], Room.StartingPlayer.RANDOM, "Alice"));
            UI.getTabGame().openGame(game);
            List<String> data = new ArrayList<>(lines);
            data.add("1000|END$x#1000");
            game.setFakeReceiver(new FakeGameReceiver(data, null, 0));
            game.getGameRules().setStartingPlayer(roleTurnPlayer);
            return game;
        });
    }

    public static void closeGame() throws Exception {
        Game.getCurrentGame().getActionQueue().stop();
        FXThread.run(30, () -> UI.getTabGame().closeGame(false));
    }

    public static <T> T onFX(Callable<T> callable) throws Exception {
        return FXThread.call(30, callable);
    }

    public static Zone zone(Game.GamePlayerRole role, GameConst.CardLocation location) {
        return FieldData.getZoneByLocation(role, location);
    }

    /** A known card, or a hidden one without an image set, put straight into a zone. */
    public static CardIndex put(Game.GamePlayerRole role, GameConst.CardLocation location, int id, String imageSet) throws Exception {
        return onFX(() -> {
            CardIndex cardIndex = new CardIndex(location, id);
            Card3D card3D = new Card3D(cardIndex);
            if (imageSet != null) {
                Game.getCurrentGame().getIndexRegistry().addIndex(id, cardIndex);
                card3D.setImageSet(id, imageSet);
            }
            zone(role, location).addCardToZoneList(card3D, Zone.ZonePosition.TOP);
            return cardIndex;
        });
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !onFX(condition); i++)
            Thread.sleep(100);
        assertTrue(onFX(condition));
    }
}
