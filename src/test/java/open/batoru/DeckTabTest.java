/*
 * Drives the deck tab of a real client window on the FX thread. One test builds a deck, saves it
 * to a temporary file, clears it and loads it back. One checks that loading a play deck shows its
 * file name in the rooms tab. One checks that each catalog check box cycles through three states.
 * The first two tests finish by loading a shipped deck again, so later tests start from a known
 * deck.
 */
package open.batoru;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import open.batoru.core.Deck;
import open.batoru.ui.TabDeck;
import open.batoru.ui.UI;

class DeckTabTest
{
    @BeforeAll
    static void startUI() throws Exception
    {
        FXThread.start();
        // Another test of this run may have opened the window already.
        onFX(() -> {
            if (UI.getTabDeck() == null)
                UI.init(new Stage());
        });
        // An empty step finishes only after the FX thread has run the tasks queued before it.
        onFX(() -> {});
    }

    private static void onFX(Runnable action) throws Exception
    {
        // Each step has 20 seconds. An exception thrown inside the step comes back out of
        // FXThread.call and fails the test.
        FXThread.run(20, action);
    }

    @Test
    void builderEditsSaveAndLoadBackTheSameDeck(@TempDir Path folder) throws Exception
    {
        TabDeck tab = UI.getTabDeck();
        Path file = folder.resolve("edited.deck");
        onFX(() -> {
            // Clearing first means the deck holds only the four cards added below.
            tab.getButtonClear().fire();
            tab.getDeckBuilder().addNewCardToDeck("SMP1-004");
            tab.getDeckBuilder().addNewCardToDeck("SMP1-011");
            tab.getDeckBuilder().addNewCardToDeck("SMP1-014");
            tab.getDeckBuilder().addNewCardToDeck("PR-011");
            // The expected order differs from the order of addition, so the builder orders the
            // list itself.
            assertEquals(List.of("SMP1-011", "PR-011", "SMP1-014", "SMP1-004"), Settings.INSTANCE.getCurrentDeck().getDeckList());
            // Only three of the four cards show in the main deck. The fourth appears in the LRIG
            // container after the reload below.
            assertEquals(3, tab.getDeckContainerNode(Deck.DeckType.MAIN).getChildren().size());
            assertEquals("SIGNI: 3", tab.getCardCountBar().getChildren().stream()
                    .map(node -> ((javafx.scene.text.Text) node).getText()).filter(text -> text.startsWith("SIGNI")).findFirst().orElseThrow());
            // save throws IOException, which a Runnable cannot throw, so it is wrapped.
            try
            {
                Settings.INSTANCE.getCurrentDeck().save(file);
            }
            catch (java.io.IOException ex)
            {
                throw new RuntimeException(ex);
            }
            tab.getButtonClear().fire();
            assertEquals(0, tab.getDeckContainerNode(Deck.DeckType.MAIN).getChildren().size());

            // Loading through the BUILDER source must give back the same list and the same split
            // between the main and LRIG decks.
            Settings.INSTANCE.loadDeckFile(Settings.DeckSource.BUILDER, file);
            assertEquals(List.of("SMP1-011", "PR-011", "SMP1-014", "SMP1-004"), Settings.INSTANCE.getCurrentDeck().getDeckList());
            assertEquals(1, tab.getDeckContainerNode(Deck.DeckType.LRIG).getChildren().size());
            Settings.INSTANCE.loadDeckFile(Settings.DeckSource.BUILDER, Path.of("decks/ember.deck"));
        });
    }

    @Test
    void loadChoosesThePlayDeckShownInTheRoomsTab() throws Exception
    {
        onFX(() -> {
            Settings.INSTANCE.loadDeckFile(Settings.DeckSource.PLAY, Path.of("decks/tide.deck"));
            assertEquals("tide.deck", Settings.INSTANCE.getCurrentPlayDeck().getSourceFileName());
            // The rooms tab shows the play deck's name in a text field that cannot be edited. The
            // first disabled text field is taken to be that one.
            TextField field = (TextField) UI.getTabRooms().getContent().lookupAll(".text-field").stream()
                    .filter(node -> ((TextField) node).isDisabled()).findFirst().orElseThrow();
            assertEquals("tide.deck", field.getText());
            Settings.INSTANCE.loadDeckFile(Settings.DeckSource.PLAY, Path.of("decks/ember.deck"));
        });
    }

    @Test
    void eachBoxCyclesThroughWithWithoutAndAnyAgain() throws Exception
    {
        onFX(() -> {
            // The catalog size with no box set, used as the total.
            int all = UI.getTabDeck().getCardCatalog().getSortingList().size();
            for (String label : List.of("Life Burst", "Guard"))
            {
                CheckBox box = (CheckBox) UI.getTabDeck().getContent().lookupAll(".check-box").stream()
                        .filter(node -> ((CheckBox) node).getText().equals(label)).findFirst().orElseThrow();
                box.fire();
                int with = UI.getTabDeck().getCardCatalog().getSortingList().size();
                box.fire();
                // The first press keeps the cards with the feature and the second keeps those
                // without, so the two sizes add up to the total. For example, 5 with and 15
                // without make 20. The third press returns to any.
                assertEquals(all, with + UI.getTabDeck().getCardCatalog().getSortingList().size());
                box.fire();
                assertEquals(all, UI.getTabDeck().getCardCatalog().getSortingList().size());
            }
        });
    }
}
