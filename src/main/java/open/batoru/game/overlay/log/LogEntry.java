/*
 * Base pane for game log rows: a bordered box at most 315 wide, plus static helpers that
 * subclasses use to build tinted side gradients, card thumbnails and rendered ability text.
 * disable dims every current child and lays a large red cross over them, and enable restores the
 * stored opacities and removes the cross. The isDisabled flag makes a repeated call to either
 * method do nothing.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.ui.UIConst;

/**
 * The log entry displayed in the game log panel.
 */
public abstract class LogEntry extends StackPane
{
    private Text textDisabled;
    private boolean isDisabled;

    public LogEntry()
    {
        setBorder(UIConst.Style.BORDER_GAME_LOG_ENTRY);
        setMaxWidth(315);
    }

    public void disable()
    {
        if (isDisabled)
            return;

        isDisabled = true;
        // Each child's opacity is kept in its user data so that enable can restore it exactly; for
        // example, a child at 0.6 goes back to 0.6, not 1.
        getChildren().forEach(node -> {
            node.setUserData(node.getOpacity());
            node.setOpacity(0.75);
        });
        textDisabled = new Text("✘");
        textDisabled.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 84));
        textDisabled.setFill(Color.RED);
        textDisabled.setStroke(Color.DARKRED);
        textDisabled.setStrokeWidth(3);
        getChildren().add(textDisabled);
        setAlignment(textDisabled, Pos.CENTER);
    }

    public void enable()
    {
        if (!isDisabled)
            return;

        isDisabled = false;
        getChildren().forEach(node -> {
            // Nodes with no stored value keep their current opacity, such as the cross that
            // disable adds after its loop.
            if (node.getUserData() != null)
                node.setOpacity((double)node.getUserData());
        });
        getChildren().remove(textDisabled);
    }

    public static StackPane createGradientBackground(boolean isLeft, boolean isGreen)
    {
        StackPane containerBackground = new StackPane();
        containerBackground.setMaxWidth(51.580000000000005);
        // The gradient is proportional along x. With isLeft it runs from 0 to 1, so the green or
        // red at 25% alpha sits at the left edge and fades to transparent at the right; otherwise
        // it is mirrored.
        containerBackground.setBackground(new Background(new BackgroundFill(
                new LinearGradient(isLeft ? 0 : 1, 0, isLeft ? 1 : 0, 0, true, CycleMethod.NO_CYCLE,
                new Stop(0,isGreen ? Color.rgb(0, 255, 0, 0.25) : Color.rgb(255, 0,0, 0.25)),
                new Stop(1, Color.TRANSPARENT)), null, null)));
        StackPane.setAlignment(containerBackground, isLeft ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);
        return containerBackground;
    }

    public static ImageView createCardImage(final String imageSet)
    {
        return OverlayWindow.createCardImage(imageSet);
    }

    public static StackPane createCardAbilityDescription(final String description)
    {
        final StackPane container = new StackPane();
        container.setPadding(new Insets(5));
        container.setAlignment(Pos.BOTTOM_CENTER);
        container.setMinHeight(80);
        container.setMaxHeight(80);
        // The game parser turns the description into HTML, which is shown in a WebView inside a
        // box fixed at 80 high, with its context menu and JavaScript turned off.
        final WebView webView = new WebView();
        webView.setContextMenuEnabled(false);
        webView.getEngine().setJavaScriptEnabled(false);
        webView.getEngine().loadContent(DescriptionParser.GAME.parseDescription(description));
        container.getChildren().add(webView);
        return container;
    }
}
