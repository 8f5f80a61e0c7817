/*
 * Plays card moves in a real game tab. A game is opened, and cards are placed in the own deck and
 * in the opponent's trash. Each AnimationCardMove is driven through its own one-animation tracker
 * while the test thread waits for it. The test then checks zone counts, owner zones, parents and
 * transforms. It also checks a flash effect on a hidden card and that closing the game clears the
 * current game and the field scene.
 */
package open.batoru.game.animations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.FXThread;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.game.FieldData;
import open.batoru.game.PlayerField;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.ui.UI;

class AnimationCardMoveTest
{
    @BeforeAll
    static void startUI() throws Exception
    {
        FXThread.startWithTabs();
    }

    private static <T> T fx(Callable<T> task) throws Exception
    {
        // Scene work goes through FXThread.call, and the task's result is handed back to the test
        // thread.
        return FXThread.call(30, task);
    }

    private static Card3D place(PlayerField field, Zone zone, int id)
    {
        Card3D card3D = new Card3D(new CardIndex(zone.getZoneLocation(), id));
        // Read before the add, because adding a card moves the zone's next origin on.
        Vector3D origin = zone.getNextCardOrigin();
        zone.addCardToZoneList(card3D, Zone.ZonePosition.TOP);
        card3D.setTranslate(origin.getX(), origin.getY(), origin.getZ());
        // The card becomes a child of the field, which the stolen-card check later reads through
        // getParent.
        field.getChildren().add(card3D);
        return card3D;
    }

    private static void move(Card3D card3D, Zone zone) throws Exception
    {
        CompletableFuture<Void> arrived = new CompletableFuture<>();
        fx(() -> {
            AnimationTracker tracker = new AnimationTracker(1);
            // The tracker expects one animation, and its all-finished callback completes the
            // future once the move ends.
            tracker.setOnTrackerAllFinished(() -> arrived.complete(null));
            AnimationCardMove aniMove = new AnimationCardMove(card3D, zone);
            aniMove.setAnimationTracker(tracker);
            aniMove.play();
            return null;
        });
        // The wait runs on the test thread after fx has returned, so the FX thread stays free to
        // play the move.
        arrived.get(5, TimeUnit.SECONDS);
    }

    @Test
    void aDrawnCardGlidesIntoTheHandAndAStolenOneChangesSides() throws Exception
    {
        Game game = new Game(0, 9, Game.GamePlayerRole.GUEST, null);
        fx(() -> {
            UI.getTabGame().openGame(game);
            // Durations scale by this multiplier, so a 500 ms step lasts 25 ms.
            game.getGameSpeedController().setMultiplier(0.05);
            return null;
        });
        PlayerField own = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
        PlayerField other = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(true);
        Zone deck = own.getDeckZone(Deck.DeckType.MAIN);
        Zone hand = FieldData.getZoneByLocation(Game.GamePlayerRole.GUEST, GameConst.CardLocation.HAND);
        Card3D first = fx(() -> place(own, deck, -1));
        Card3D second = fx(() -> place(own, deck, -2));
        Card3D stolen = fx(() -> place(other, other.getTrashZone(Deck.DeckType.MAIN), 3));

        move(second, hand);
        assertSame(hand, second.getOwnerZone());
        assertEquals(GameConst.CardLocation.HAND, second.getCardIndex().getLocation());
        // The deck had two cards; with the second moved out, one remains and first is on top
        // again.
        assertEquals(1, deck.getTotalCards());
        assertSame(first, deck.getTopCard());
        // Face up again (it lay face down in the deck), in the single hand slot.
        assertEquals("(0.0, 1250.0, 0.0) (0.0, 0.0, 0.0)",
                new Vector3D(second, Vector3D.VectorType.ORIGIN) + " " + new Vector3D(second, Vector3D.VectorType.ROTATION));

        move(stolen, hand);
        // The stolen card now hangs under the own field instead of the other one.
        assertSame(own, stolen.getParent());
        assertEquals(0, other.getTrashZone(Deck.DeckType.MAIN).getTotalCards());
        // The hand closes up around both cards.
        assertEquals(-second.getTransX(), stolen.getTransX(), 1e-9);
        assertEquals(0, stolen.getRotateZ(), 1e-9);

        // An ability whose card is hidden again flashes the key it remembers, turned as a key is.
        CardIndex hidden = new CardIndex(GameConst.CardLocation.HAND, 7);
        hidden.setTokenImageSet(7, "SMP1-008");
        Ability ability = new Ability() {};
        ability.setSourceCardIndex(hidden);
        // The ability is initialised while the token image is still set; only the clear afterwards
        // hides the card.
        ability.onAbilityInit();
        hidden.clearImageSet();
        assertEquals(-90, (double) fx(() -> {
            new AnimationFlashEffect(ability);
            // The effect is read as the newest child of the overlay node.
            return UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().getLast().getRotate();
        }));

        fx(() -> {
            UI.getTabGame().closeGame(false);
            return null;
        });
        assertNull(Game.getCurrentGame());
        assertNull(UI.getTabGame().getFieldScene());
    }
}
