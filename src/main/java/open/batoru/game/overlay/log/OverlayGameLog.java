/*
 * Slide-in side panel that lists game log events in a ListView, between two life cloth trackers
 * and beside an excluded-cards column. Events are the list items, and the cell factory turns each
 * one into a LogEntry on first display and caches it, so reused cells never rebuild an entry.
 * addEntry appends and auto-scrolls, and toggle opens or closes the panel through a side-panel
 * animation. dispose releases the events, the entries, the tracker contents and the animation.
 */
package open.batoru.game.overlay.log;

import java.util.Map;
import java.util.WeakHashMap;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.game.animations.AnimationOverlayGameSidePanelToggle;
import open.batoru.game.overlay.log.events.LogEvent;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

public class OverlayGameLog extends StackPane implements Disposable
{
    private final ListView<LogEvent> listView;
    /**
     * The keys are weak, so an entry stays cached only while its event is strongly held elsewhere,
     * for example in the list's items.
     */
    private final Map<LogEvent, LogEntry> cachedEntries;
    private LogEvent lastLogEvent;
    /**
     * Index that addEntry last scrolled to; it starts at 0 and is used to throttle scrolling at
     * the slowest game speed.
     */
    private int lastScrolledItem;
    private boolean toggled;
    private AnimationOverlayGameSidePanelToggle aniToggle;

    private final OverlayGameLogExcludedCardsTracker trackerExcludedCards;
    private final OverlayGameLogLifeClothTracker trackerTopLC;
    private final OverlayGameLogLifeClothTracker trackerBottomLC;

    public OverlayGameLog()
    {
        listView = new ListView();
        cachedEntries = new WeakHashMap<>();
        trackerExcludedCards = new OverlayGameLogExcludedCardsTracker();
        // trackerTopLC is placed above the title and trackerBottomLC below the list;
        // getLifeClothTracker maps the opponent to the top one and the user to the bottom one.
        trackerTopLC = new OverlayGameLogLifeClothTracker(true);
        trackerBottomLC = new OverlayGameLogLifeClothTracker(false);

        setMinWidth(340);
        setMaxWidth(getMinWidth());
        ImageView borderTop = new ImageView(ImageCache.INSTANCE.getImage("overlay/border0.png"));
        ImageView borderBottom = new ImageView(ImageCache.INSTANCE.getImage("overlay/border0.png"));
        borderBottom.setRotate(180);
        borderBottom.setMouseTransparent(true);

        VBox content = new VBox();
        content.setAlignment(Pos.TOP_CENTER);
        content.setBorder(UIConst.Style.BORDER_OVERLAY);
        content.setBackground(UIConst.Style.BACKGROUND_OVERLAY);
        trackerTopLC.setBorder(new Border(new BorderStroke(null,  null,
                Color.GREY,  null, BorderStrokeStyle.NONE, BorderStrokeStyle.NONE,
                BorderStrokeStyle.SOLID,  BorderStrokeStyle.NONE, null, BorderWidths.DEFAULT, null)));
        trackerBottomLC.setBorder(new Border(new BorderStroke(Color.GREY,  null,
                null,  null, BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE,
                BorderStrokeStyle.NONE,  BorderStrokeStyle.NONE, null, BorderWidths.DEFAULT, null)));

        Text textTitle = new Text(LanguageParser.getString("UI_GAME_LOG"));
        textTitle.setTextAlignment(TextAlignment.CENTER);
        textTitle.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 16));
        textTitle.setFill(Color.KHAKI);

        listView.setStyle("-fx-background-color: transparent; -fx-control-inner-background: transparent;");
        listView.setFocusTraversable(false);
        listView.setSelectionModel(null);
        listView.setCellFactory(list -> new ListCell<>()
        {
            // Event this cell last displayed, used to skip resetting the graphic when the cell is
            // updated again with the same item.
            private LogEvent lastItem;

            {
                setStyle("-fx-background-color: transparent;");
                setPadding(Insets.EMPTY);
                setFocusTraversable(false);
            }

            @Override
            protected void updateItem(final LogEvent item, final boolean empty)
            {
                super.updateItem(item, empty);

                if (empty || item == null)
                {
                    setGraphic(null);
                    lastItem = null;
                }
                else if (item != lastItem)
                {
                    // computeIfAbsent yields exactly one LogEntry per event, however many cells
                    // show it over time. The entry is built on first display, dimmed to 0.6 for
                    // rule checks and linked back to its event.
                    setGraphic(cachedEntries.computeIfAbsent(item, logEvent ->
                    {
                        final LogEntry entry = logEvent.createNewLogEntry();
                        if (logEvent.isRuleCheck())
                            entry.setOpacity(0.6);
                        logEvent.setSourceEntry(entry);
                        return entry;
                    }));
                    lastItem = item;
                }
            }
        });
        VBox.setVgrow(listView, Priority.ALWAYS);

        content.getChildren().addAll(trackerTopLC, textTitle, listView, trackerBottomLC);
        setMargin(content, new Insets(20, 0, 20, 0));
        getChildren().addAll(content, trackerExcludedCards, borderTop, borderBottom);
        setAlignment(borderTop, Pos.TOP_CENTER);
        setAlignment(borderBottom, Pos.BOTTOM_CENTER);
        VBox.setMargin(listView, new Insets(20, 0, 0, 0));

        // The excluded-cards column stays hidden and out of layout until its first card arrives,
        // and it sits 32 to the left of the panel's left edge.
        trackerExcludedCards.setVisible(false);
        trackerExcludedCards.setManaged(false);
        setMargin(trackerExcludedCards, new Insets(0, 0, 0, -32));
        setAlignment(trackerExcludedCards, Pos.CENTER_LEFT);

        setVisible(false);
        setManaged(false);
    }

    public void addEntry(final LogEvent logEvent)
    {
        this.addEntry(logEvent, false);
    }

    public void addEntry(final LogEvent logEvent, final boolean isRuleCheckEntry)
    {
        if (logEvent == null)
            return;
        
        listView.getItems().add(logEvent);
        lastLogEvent = logEvent;
        // The rule-check flag is kept on the event, where the cell factory reads it when it first
        // builds the entry.
        logEvent.setIsRuleCheck(isRuleCheckEntry);

        // There is no auto-scroll while the panel is hidden or the pointer is over it; instead,
        // toggle jumps to the end when it opens the panel.
        if (!isVisible() || isHover())
            return;

        // Example at multiplier 0.01: with lastScrolledItem at 10, a list of 29 items gives 19 and
        // returns. At 30 items the difference is 20, so the view scrolls to index 29 and records
        // it.
        if (Game.getCurrentGame().getGameSpeedController().getMultiplier() == 0.01)
        {
            // At this speed multiplier, only scroll once 20 new entries have been added.
            if (listView.getItems().size() - lastScrolledItem < 20)
                return;
        }

        lastScrolledItem = listView.getItems().size() - 1;
        listView.scrollTo(lastScrolledItem);
    }

    public LogEvent getLastLogEvent()
    {
        return lastLogEvent;
    }

    /**
     * Scrolls to a specific event log.
     */
    public void scrollTo(final LogEvent logEvent)
    {
        listView.scrollTo(logEvent);
    }

    public void toggle()
    {
        // Any running animation is stopped before a new one is created for the other direction.
        if (aniToggle != null)
            aniToggle.stop();

        toggled = !toggled;

        // The report button is shown only while the panel is closed, and it is touched only when
        // the game's server port offset is non-zero.
        if (Game.getCurrentGame().getGameServerPortOffset() != 0)
            UI.getTabGame().getFieldSceneOverlay().setReportButtonVisible(!toggled);

        aniToggle = new AnimationOverlayGameSidePanelToggle(this, toggled);

        // Opening makes the panel visible and managed before the animation plays, then jumps to
        // the newest row. Closing keeps the panel shown until the animation finishes, then hides
        // it.
        if (toggled)
        {
            setVisible(true);
            setManaged(true);
            listView.scrollTo(listView.getItems().size() - 1);
        }
        else
        {
            aniToggle.setOnFinished(e -> {
                setVisible(false);
                setManaged(false);
            });
        }
        aniToggle.play();
    }

    public OverlayGameLogExcludedCardsTracker getExcludedCardsTracker()
    {
        return trackerExcludedCards;
    }

    public OverlayGameLogLifeClothTracker getLifeClothTracker(Game.GamePlayerRole rolePlayer)
    {
        return (rolePlayer != Game.getCurrentGame().getPlayerRole()) ? trackerTopLC : trackerBottomLC;
    }

    @Override
    public void dispose()
    {
        UtilDispose.TEMP.attachChildDisposeListener(trackerExcludedCards);
        trackerExcludedCards.getChildren().clear();

        // Both life cloth trackers must hold a Pane as their content for these casts to succeed.
        Pane trackerTopLCContent = (Pane)trackerTopLC.getContent();
        UtilDispose.TEMP.attachChildDisposeListener(trackerTopLCContent);
        trackerTopLCContent.getChildren().clear();

        Pane trackerBottomLCContent = (Pane)trackerBottomLC.getContent();
        UtilDispose.TEMP.attachChildDisposeListener(trackerBottomLCContent);
        trackerBottomLCContent.getChildren().clear();

        listView.getItems().forEach(LogEvent::dispose);
        listView.getItems().clear();

        cachedEntries.values().forEach(entry -> {
            if (entry instanceof Disposable)
                ((Disposable) entry).dispose();
        });
        cachedEntries.clear();
        lastLogEvent = null;

        // The finished handler is detached before stopping, so the animation no longer holds code
        // that changes this pane.
        if (aniToggle != null)
        {
            aniToggle.setOnFinished(null);
            aniToggle.stop();
            aniToggle = null;
        }
    }

}
