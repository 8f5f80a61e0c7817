/*
 * Builds a game log on the FX thread, adds events, lays it out in a scene and checks the entries
 * that its list cells create. The checks cover order, dimmed rule checks, crossed-out disabled
 * events, reuse of a cell's entry and clearing on dispose.
 */
package open.batoru.game.overlay.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.FXThread;
import open.batoru.game.overlay.log.events.LogEvent;

class OverlayGameLogTest
{
    @BeforeAll
    static void startToolkit()
    {
        FXThread.start();
    }

    private static class TestEvent extends LogEvent
    {
        /**
         * Keeps the entry this event made so the test can inspect it.
         */
        private LogEntry entry;

        @Override
        public LogEntry createNewLogEntry()
        {
            entry = new LogEntry() {{ getChildren().add(new Text("line")); }};
            return entry;
        }
    }

    @Test
    void entriesKeepTheirOrderDimRuleChecksAndCrossOutDisabledEvents() throws Exception
    {
        final CompletableFuture<Void> done = new CompletableFuture<>();
        // All the work runs on the FX thread, and any failure goes into the future, so done.get
        // rethrows it on the test thread.
        Platform.runLater(() -> {
            try
            {
                final OverlayGameLog log = new OverlayGameLog();
                final TestEvent first = new TestEvent(), ruleCheck = new TestEvent(), undone = new TestEvent();
                log.addEntry(first);
                // A null event adds no item, so the list below holds three.
                log.addEntry(null);
                // The true flag marks a rule check, whose entry is dimmed to 0.6.
                log.addEntry(ruleCheck, true);
                log.addEntry(undone);
                // Disabled before its entry exists: the entry starts crossed out.
                undone.disable();
                // Giving the log a scene, CSS and a layout pass makes the list create its entries.
                new Scene(log, 340, 800);
                log.applyCss();
                log.layout();

                @SuppressWarnings("unchecked")
                final ListView<LogEvent> listView = (ListView<LogEvent>) log.lookup(".list-view");
                assertEquals(List.of(first, ruleCheck, undone), listView.getItems());
                assertSame(undone, log.getLastLogEvent());
                assertEquals(1, first.entry.getOpacity());
                assertEquals(0.6, ruleCheck.entry.getOpacity());
                // A disabled event's entry carries one extra child, and its first child is dimmed
                // to 0.75.
                assertEquals(2, undone.entry.getChildren().size());
                assertEquals(0.75, undone.entry.getChildren().getFirst().getOpacity());

                // A cell emptied while scrolling shows its old event again when given it back.
                final ListCell<LogEvent> cell = listView.getCellFactory().call(listView);
                cell.updateListView(listView);
                cell.updateIndex(0);
                // Index -1 empties the cell as scrolling does; index 0 then gives the same event
                // back.
                cell.updateIndex(-1);
                cell.updateIndex(0);
                assertSame(first.entry, cell.getGraphic());

                undone.enable();
                // Enabling takes the extra child away and restores full opacity.
                assertEquals(1, undone.entry.getChildren().size());
                assertEquals(1, undone.entry.getChildren().getFirst().getOpacity());
                first.disable();
                first.disable();
                // A second disable adds no second extra child.
                assertEquals(2, first.entry.getChildren().size());

                log.dispose();
                assertNull(log.getLastLogEvent());
                done.complete(null);
            }
            catch (Throwable t)
            {
                done.completeExceptionally(t);
            }
        });
        done.get(20, TimeUnit.SECONDS);
    }
}
