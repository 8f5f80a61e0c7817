/*
 * Builds the framed dialog panels shown over the game field and keeps a static registry of the
 * ones currently added there. A subclass fills the content box and may add buttons below the
 * confirm button, which is created first. addToFieldOverlay registers a window under its alias,
 * wraps it in a WindowFrame that carries a fade toggle, and attaches that frame to the field
 * overlay's windows node. removeFromFieldOverlay detaches the frame using the same alias. The
 * static helpers build the card images, texts and buttons used inside the windows.
 */
package open.batoru.game.overlay.window;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.FX;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

public abstract class OverlayWindow extends StackPane implements Disposable {

    /**
     * Registry keyed by getAlias(). It blocks a second add of the same alias, and
     * removeFromFieldOverlay uses it to decide whether to detach the window or only dispose it.
     */
    private static final Map<String, OverlayWindow> mapAddedWindows = new HashMap<>();

    /**
     * Set on the first add to the field overlay and reused after that. It stays null until then,
     * so hideWindow and showWindow do nothing before the first add.
     */
    private WindowFrame frame;

    private String alias;

    /**
     * When set, addToFieldOverlay does not hand the window to the game's fake receiver for an
     * automatic confirm.
     */
    private boolean isInformationWindow;

    private final VBox content = new VBox();
    private final FlowPane containerButtons = new FlowPane();
    private final Button buttonConfirm;

    /**
     * Stays null when the window is built without a description, so updateDescriptionText then has
     * nothing to change.
     */
    private Text textDescription;

    public OverlayWindow(String title, String description) {
        this(title, description, "border", "border2");
    }

    public OverlayWindow(String title, String description, String borderImageTop, String borderImageBottom) {

        // The inner panel and its wrapped texts are capped at 660, below this outer width of 700.
        setMaxWidth(700.0);

        ImageView borderTop = new ImageView(ImageCache.INSTANCE.getImage("overlay/" + borderImageTop + ".png"));
        ImageView borderBottom = new ImageView(ImageCache.INSTANCE.getImage("overlay/" + borderImageBottom + ".png"));
        borderBottom.setRotate(180.0);

        VBox container = new VBox();
        container.setPadding(new Insets(25, 0, 7, 0));
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10.0);
        container.setMaxWidth(660.0);

        container.setBackground(UIConst.Style.BACKGROUND_OVERLAY);
        container.setBorder(UIConst.Style.BORDER_OVERLAY);

        content.setAlignment(Pos.CENTER);
        content.setSpacing(10.0);

        if (title != null && !title.isEmpty()) {
            Text textTitle = new Text(title);
            textTitle.setTextAlignment(TextAlignment.CENTER);
            textTitle.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 16));
            textTitle.setFill(Color.KHAKI);
            textTitle.setWrappingWidth(660.0);

            container.getChildren().add(textTitle);
        }

        if (description != null && !description.isEmpty()) {
            textDescription = new Text(description);
            textDescription.setTextAlignment(TextAlignment.CENTER);
            textDescription.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
            textDescription.setFill(Color.WHITE);
            textDescription.setWrappingWidth(660.0);

            container.getChildren().add(textDescription);
        }

        container.getChildren().add(content);

        containerButtons.setAlignment(Pos.TOP_CENTER);
        containerButtons.setOrientation(Orientation.VERTICAL);
        containerButtons.setColumnHalignment(HPos.CENTER);
        containerButtons.setVgap(10.0);
        containerButtons.setHgap(10.0);
        // The height starts at 0 and grows by each button's height plus one gap in
        // addWindowButton. A vertical flow starts a new column once its children overflow its
        // height, so this sizing keeps the buttons in one column.
        containerButtons.setPrefHeight(0);

        // Added before any subclass button, so confirm is first in the column. With the pref
        // height of 28 from createButton and the gap of 10, the column height becomes 38.
        buttonConfirm = createButton(OverlayConst.BUTTON_TEXT_CONFIRM);

        addWindowButton(buttonConfirm);

        container.getChildren().add(containerButtons);

        // The top and bottom margins of 20 leave room within this stack for the border images,
        // which are aligned to its top and bottom edges.
        setMargin(container, new Insets(20, 0, 20, 0));

        setAlignment(borderTop, Pos.TOP_CENTER);
        setAlignment(borderBottom, Pos.BOTTOM_CENTER);

        this.getChildren().addAll(container, borderTop, borderBottom);
    }

    private void setFrame(WindowFrame frame) {
        this.frame = frame;
    }

    private WindowFrame getFrame() {
        return frame;
    }

    public void updateDescriptionText(String text) {
        if (textDescription != null)
            textDescription.setText(text);
    }

    @Override
    public void dispose() {
        if (frame != null)
            frame.dispose();

        for (Node node : containerButtons.getChildren()) {
            if (node instanceof Button) {
                ((Button) node).setOnAction(null);
            }
        }
    }

    public final VBox getContentNode() {
        return content;
    }

    public final Button getConfirmButton() {
        return buttonConfirm;
    }

    public final void hideConfirmButton() {
        // The guard stops a second call from subtracting the height twice.
        if (!buttonConfirm.isVisible())
            return;

        // Undoes what addWindowButton added for this button: with only confirm present, 38 − (28 +
        // 10) = 0.
        containerButtons.setPrefHeight(containerButtons.getPrefHeight() - (buttonConfirm.getPrefHeight() + containerButtons.getVgap()));

        buttonConfirm.setVisible(false);
        // Unmanaged so that the flow stops reserving a slot for it.
        buttonConfirm.setManaged(false);
    }

    public void addWindowButton(Button button) {
        // Grows the column by the button's pref height plus one gap, so the vertical flow keeps
        // the new button in the same column.
        containerButtons.setPrefHeight(containerButtons.getPrefHeight() + button.getPrefHeight() + containerButtons.getVgap());
        containerButtons.getChildren().add(button);
    }

    @Deprecated
    public void addTextToButtonsContainer(Text text) {
        // A fixed 28 stands in for the text's height, matching the button height from
        // createButton. The text goes first, above the confirm button.
        containerButtons.setPrefHeight(containerButtons.getPrefHeight() + 28 + containerButtons.getVgap());
        containerButtons.getChildren().addFirst(text);
    }

    public void forceFakeChoice(List<String> choices) {
        // Fires confirm as a click would. A disabled confirm ignores fire(), which is why
        // OverlayWindowCard enables it first.
        buttonConfirm.fire();
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        // Without an alias, the window's toString() is its registry key, so isAddedToFieldOverlay
        // with a chosen alias only finds windows that were given one through setAlias.
        return alias != null ? alias : toString();
    }

    public void setIsInformationWindow() {
        isInformationWindow = true;
    }

    public void toggleVisibility() {
        // Alternates between full opacity and 0.2. Mouse transparency flips at the same time, so a
        // faded window lets clicks reach whatever lies beneath it.
        setOpacity(getOpacity() == 1 ? 0.2 : 1);
        setMouseTransparent(!isMouseTransparent());
    }

    public static ImageView createCardImage(CardIndex cardIndex) {
        return createCardImage(cardIndex, true);
    }

    public static ImageView createCardImage(CardIndex cardIndex, boolean shouldRotate) {
        String imageSet = cardIndex.getImageSet();

        // Starts from the image set's picture. When the index points to a live instance, the
        // texture of the card's 3D face replaces it.
        ImageView cardImage = createCardImage(imageSet);

        if (cardIndex.getIndexedInstance() != null)
            cardImage.setImage(cardIndex.getSourceCard3D().getCardMeshFace().getTexture());

        // Turned 90 degrees when the card's type is drawn horizontally, or when the image set's
        // mask is VERTICAL.
        if (shouldRotate && ((cardIndex.getCardReference() != null && CardConst.CardType.isCardInHorizontalOrientation(cardIndex.getCardReference().getType()))
                || CardLoader.getImageSetMaskType(imageSet) == CardDataImageSet.MaskType.VERTICAL)) {

            cardImage.setRotate(90.0);
        }

        // Replaces the handler set by createCardImage(String). A live card is previewed through
        // its index, otherwise by image set, and nothing happens when both are missing.
        cardImage.setOnMouseEntered(e -> {
            if (cardIndex.getIndexedInstance() != null) {
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
            } else if (imageSet != null) {
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet);
            }
        });

        return cardImage;
    }

    public static ImageView createCardImage(String imageSet) {
        // A 63 by 87 view with corners rounded by a clip of arc 9. Hovering over it previews the
        // image set on the field overlay.
        ImageView cardImage = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));
        cardImage.setFitWidth(63.0);
        cardImage.setFitHeight(87.0);

        Rectangle clip = new Rectangle(63.0, 87.0);
        clip.setArcWidth(9); // TODO: value based on resolution?
        clip.setArcHeight(9);
        cardImage.setClip(clip);

        cardImage.setOnMouseEntered(e -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet));

        return cardImage;
    }

    public static Text createText() {
        Text text = new Text();
        text.setFill(Color.WHITE);
        return text;
    }

    public static Text createText(Color color, int fontSize, String string) {
        Text text = new Text(string);
        text.setFill(color);
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, fontSize));
        return text;
    }

    public static Button createButton(String text) {
        Button button = new Button(text);
        button.setMinWidth(200.0);
        button.setPrefHeight(28.0);
        button.getStyleClass().add("button_game_ui");
        return button;
    }

    // -------- Custom Window Logic ---------------------------------

    public static void addToFieldOverlay(OverlayWindow window) {
        // Ignored when the alias is already registered or the game is in POST_GAME, so adding
        // twice never builds a second frame.
        if (mapAddedWindows.containsKey(window.getAlias()) || Game.getCurrentGame().getGameState() == Game.GameState.POST_GAME)
            return;

        // Registered before the FX.run block is handed off, so a repeat call made in between is
        // still turned away.
        mapAddedWindows.put(window.getAlias(), window);

        FX.run(() -> {
            // The frame is built once and kept, so a window that is removed and added again comes
            // back in the same frame.
            if (window.getFrame() == null)
                window.setFrame(new WindowFrame(window));

            UI.getTabGame().getFieldSceneOverlay().getWindowsNode().getChildren().add(window.getFrame());
        });

        // Runs after the attach is scheduled. Information windows are left for the viewer to
        // close.
        if (Game.getCurrentGame().getFakeReceiver() != null && !window.isInformationWindow)
            Game.getCurrentGame().getFakeReceiver().forceConfirmWindow(window);
    }

    public static void removeFromFieldOverlay(OverlayWindow window) {
        // A registered window is only detached here, not disposed. A window that was never added,
        // or was already removed, is disposed instead.
        if (mapAddedWindows.remove(window.getAlias()) != null) {
            FX.run(() -> UI.getTabGame().getFieldSceneOverlay().getWindowsNode().getChildren().remove(window.getFrame()));
        } else {
            FX.run(() -> window.dispose());
        }
    }

    public static void hideWindow(OverlayWindow window) {
        if (window.getFrame() == null)
            return;

        // Hiding the frame and unmanaging it lets the windows node lay out as if the frame were
        // absent.
        window.getFrame().setVisible(false);
        window.getFrame().setManaged(false);
    }

    public static void showWindow(OverlayWindow window) {
        if (window.getFrame() == null)
            return;

        window.getFrame().setVisible(true);
        window.getFrame().setManaged(true);
    }

    public static boolean isAddedToFieldOverlay(String alias) {
        return mapAddedWindows.containsKey(alias);
    }

    public static void clearWindows() {
        // Only forgets the registry; frames already attached stay in the scene.
        mapAddedWindows.clear();
    }

    // -------- Window Container -------------------------------------

    private static class WindowFrame extends StackPane implements Disposable {

        /**
         * A small toggle in the frame's top-right corner, inset 40 from the top and 30 from the
         * right, that fades the window in and out.
         */
        private final Button buttonToggleVisibility = new Button("\u2796");

        public WindowFrame(OverlayWindow window) {
            buttonToggleVisibility.setFont(Font.font(10.0));
            buttonToggleVisibility.setMinSize(25.0, 25.0);
            buttonToggleVisibility.setMaxSize(25.0, 25.0);
            buttonToggleVisibility.getStyleClass().add("button_game_ui");

            setAlignment(buttonToggleVisibility, Pos.TOP_RIGHT);
            setMargin(buttonToggleVisibility, new Insets(40, 30, 0, 0));

            buttonToggleVisibility.setOnAction(e -> window.toggleVisibility());

            // Lets clicks on the frame's empty area pass through to the field, so only its
            // children receive them.
            setPickOnBounds(false);
            getChildren().addAll(window, buttonToggleVisibility);
        }

        @Override
        public void dispose() {
            // Drops the toggle's handler, which holds a reference to the window.
            buttonToggleVisibility.setOnAction(null);
        }
    }
}
