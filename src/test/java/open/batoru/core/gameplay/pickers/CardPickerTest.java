/*
 * Checks how CardPicker handles the trash zone. Picking the top card of a two-card trash opens a
 * list window and picks nothing. Clicking the lower entry and pressing confirm picks that card and
 * closes the window. Everything runs in one FXThread.run call because the game tab, zones and
 * overlay windows are JavaFX objects.
 */
package open.batoru.core.gameplay.pickers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.FXThread;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.game.PlayerField;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.ui.UI;

class CardPickerTest
{
    @BeforeAll
    static void startUI() throws Exception
    {
        // The toolkit and tabs must be up before UI.getTabGame is used.
        FXThread.startWithTabs();
    }

    private static void fx(Runnable task) throws Exception
    {
        FXThread.run(30, task);
    }

    @Test
    void aClickOnTheTrashListsItsCardsAndTheListPicksForThePicker() throws Exception
    {
        // A guest game with no room, opened on the FX thread inside the task.
        Game game = new Game(0, 9, Game.GamePlayerRole.GUEST, null);
        fx(() -> {
            UI.getTabGame().openGame(game);
            PlayerField own = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
            Zone trash = own.getTrashZone(Deck.DeckType.MAIN);
            // Two hidden cards with negative ids; under is added first, so top ends on top of the
            // trash.
            Card3D under = new Card3D(new CardIndex(trash.getZoneLocation(), -1)), top = new Card3D(new CardIndex(trash.getZoneLocation(), -2));
            trash.addCardToZoneList(under, Zone.ZonePosition.TOP);
            trash.addCardToZoneList(top, Zone.ZonePosition.TOP);
            CardPicker picker = new CardPicker(1, 1);
            picker.pick(top);
            Pane windows = UI.getTabGame().getFieldSceneOverlay().getWindowsNode();
            // Zero picked and one window show that picking the trash card opened a list instead of
            // picking it.
            assertEquals(0, picker.getPickedCount());
            assertEquals(1, windows.getChildren().size());

            // The card under the top one is picked in the list, and confirming picks it.
            Node frame = windows.getChildren().getFirst();
            List<Node> entries = ((Pane) ((ScrollPane) frame.lookup(".scroll-pane")).getContent()).getChildren();
            assertEquals(2, entries.size());
            // The click handler is called directly with a null event; the last entry is the card
            // under the top one.
            entries.getLast().getOnMouseClicked().handle(null);
            // The confirm button is found by its text from OverlayConst among the window's
            // buttons.
            frame.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(button -> button.getText().equals(OverlayConst.BUTTON_TEXT_CONFIRM)).findFirst().orElseThrow().fire();
            assertEquals(List.of(under), picker.getPickedList());
            assertTrue(windows.getChildren().isEmpty());
        });
    }
}
