/*
 * Builds and maintains the visual deck editor. Each deck entry becomes a card tile (a StackPane)
 * placed in the deck tab's main or LRIG container, and the card-count and color bars are kept in
 * step with every tile added or removed. initCards draws tiles from the current deck's list, while
 * addNewCardToDeck and removeCard change the deck model first and then the tiles. A map from each
 * tile to its restriction-icon container is shared state; adding or removing a tile refreshes the
 * other icon containers. One pair of hover buttons is reused across all tiles, and an isDisabled
 * flag makes the editing methods return early.
 */
package open.batoru.ui.deck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.core.Deck;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UtilDispose;

public class DeckBuilder
{

    /**
     * Set through setDeckBuildingEnabled; while true, clearing, adding, removing and tile click
     * handling all return without doing anything.
     */
    private boolean isDisabled;

    /**
     * Maps each visible tile to its restriction-icon container, so removeCard can drop that tile's
     * entry and both adding and removing can refresh the remaining containers.
     */
    private final Map<StackPane, RestrictIconsContainer> cardContainerRestrictIcons = new HashMap<>();

    /**
     * A single button shared by every tile: the hover handler adds it to whichever tile the
     * pointer enters and rebinds its action, and a JavaFX node can have only one parent, so at
     * most one tile shows it at a time.
     */
    private final Button buttonImageSet = new Button("\uD83C\uDFA8");
    private final Button buttonDuplicate;

    /**
     * Styles both shared buttons the same way and pins them to the top-left and top-right corners
     * of whatever StackPane they are later added to.
     */
    public DeckBuilder()
    {
        this.buttonImageSet.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 18));
        this.buttonImageSet.setPadding(Insets.EMPTY);
        this.buttonImageSet.setPrefSize(30, 30);
        this.buttonImageSet.getStyleClass().add("ui_deck_panel_button_art");
        StackPane.setAlignment(this.buttonImageSet, Pos.TOP_LEFT);
        StackPane.setMargin(this.buttonImageSet, new Insets(5));

        this.buttonDuplicate = new Button("\u2795");
        this.buttonDuplicate.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 18));
        this.buttonDuplicate.setPadding(Insets.EMPTY);
        this.buttonDuplicate.setPrefSize(30, 30);
        this.buttonDuplicate.getStyleClass().add("ui_deck_panel_button_art");
        StackPane.setAlignment(this.buttonDuplicate, Pos.TOP_RIGHT);
        StackPane.setMargin(this.buttonDuplicate, new Insets(5));
    }

    /**
     * Refreshes the deck status, then appends one tile per entry in the current deck's list, in
     * list order; existing tiles are left in place, so reloadDeck clears them first.
     */
    public void initCards()
    {
        final Deck currentDeck = Settings.INSTANCE.getCurrentDeck();
        UI.getTabDeck().updateDeckStatus();
        final List<String> deckList = currentDeck.getDeckList();
        for (final String imageSet : deckList)
            addNewCardToBuilder(imageSet);
    }

    /**
     * Clearing must run before init, otherwise every card would be drawn twice and the count bars
     * would count each card twice.
     */
    public void reloadDeck()
    {
        clearAllCards();
        initCards();
    }

    public void clearAllCards()
    {
        if (isDisabled)
            return;

        // The bars and the icon map are reset together with the tiles, so no removed tile keeps an
        // icon container in the map.
        UI.getTabDeck().getCardCountBar().clearAll();
        UI.getTabDeck().getColorsCountBar().clearAll();
        this.cardContainerRestrictIcons.clear();
        UI.getTabDeck().getDeckContainerNode(Deck.DeckType.MAIN).getChildren().clear();
        UI.getTabDeck().getDeckContainerNode(Deck.DeckType.LRIG).getChildren().clear();
    }

    public void addNewCardToDeck(final String imageSet)
    {
        if (isDisabled)
            return;

        // addCard returns an index that is reused as the tile's insert position, or -1 when the
        // deck refused the card; in that case no tile is built, but the status is still refreshed.
        final int arrayId = Settings.INSTANCE.getCurrentDeck().addCard(imageSet);
        if (arrayId != -1) // the deck accepted the card
            addNewCardToBuilder(imageSet, arrayId);
        UI.getTabDeck().updateDeckStatus();
    }

    /**
     * Removes one copy of imageSet from the deck model, then this exact tile from its parent pane,
     * then decrements the bars; the color bar only tracks main-deck cards, mirroring
     * addNewCardToBuilder.
     */
    public void removeCard(final StackPane cardContainer, final String imageSet)
    {
        if (isDisabled || cardContainer == null || imageSet == null)
            return;

        Settings.INSTANCE.getCurrentDeck().removeCard(imageSet);
        ((Pane)cardContainer.getParent()).getChildren().remove(cardContainer);
        final Card cardObject = CardLoader.getCardByImageSet(imageSet);
        UI.getTabDeck().getCardCountBar().removeCard(cardObject);
        if (Deck.isMainDeckCard(cardObject))
            UI.getTabDeck().getColorsCountBar().removeCard(cardObject);
        UI.getTabDeck().updateDeckStatus();
        // The tile's own icon container is dropped before the others are refreshed, so the
        // remaining restriction icons reflect the deck without this card.
        this.cardContainerRestrictIcons.remove(cardContainer);
        this.cardContainerRestrictIcons.values().forEach(RestrictIconsContainer::update);
    }

    /**
     * Used by initCards; an index of -1 sends the tile to the end of its container.
     */
    private void addNewCardToBuilder(final String imageSet)
    {
        addNewCardToBuilder(imageSet, -1);
    }

    /**
     * Creates the tile for one card: counts it in the bars, builds the image (split diagonally for
     * double-faced cards), adds guard, life burst and restriction icons, wires the mouse handlers
     * and dispose cleanup, and inserts the tile into the main or LRIG container at arrayId.
     */
    private void addNewCardToBuilder(final String imageSet, int arrayId)
    {
        final Card cardObject = CardLoader.getCardByImageSet(imageSet);
        UI.getTabDeck().getCardCountBar().addCard(cardObject);
        if (Deck.isMainDeckCard(cardObject))
            UI.getTabDeck().getColorsCountBar().addCard(cardObject);

        final StackPane cardContainer = new StackPane();
        cardContainer.getStyleClass().add("ui_deck_panel");
        cardContainer.setPadding(new Insets(5));

        final ImageView cardImage = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));
        cardImage.setFitWidth(100);
        cardImage.setFitHeight(140);
        ImageView cardImage2 = null;
        Polygon clipTriangle = null;
        Line lineClipSeparator = null;
        // The image is dimmed to 0.66 opacity when the game language is not "jp" and the card has
        // an empty translated name; otherwise it stays at full opacity.
        cardImage.setOpacity(!Settings.INSTANCE.getGameLanguage().equals("jp") && cardObject.getTranslatedName().isEmpty() ? 0.66 : 1);

        final StackPane cardImageContainer = new StackPane();
        cardImageContainer.setMinSize(100, 140);
        cardImageContainer.setMaxSize(100, 140);
        cardImageContainer.getChildren().add(cardImage);
        cardContainer.getChildren().add(cardImageContainer);

        // A clip with 11 px rounded corners, sized to the 100x140 image container, so the second
        // face, the separator and the hover buttons are all cut to the card shape.
        final Rectangle clip = new Rectangle(100, 140);
        clip.setArcWidth(11);
        clip.setArcHeight(11);
        cardImageContainer.setClip(clip);

        if (cardObject.getDoubleFacedCardPairObject() != null)
        {
            arrayId = -1; // double faced cards are appended at the end
            cardImage2 = new ImageView(ImageCache.INSTANCE.getCardImage(CardDataImageSet.getDoubleFacedPairImageSet(cardObject, imageSet)));
            cardImage2.fitWidthProperty().bind(cardImage.fitWidthProperty());
            cardImage2.fitHeightProperty().bind(cardImage.fitHeightProperty());
            // The triangle covers the lower-right half (top-right, bottom-right and bottom-left
            // corners), so the paired face shows below the diagonal and the first face above it;
            // the red line below draws that diagonal.
            clipTriangle = new Polygon(100.0, 0.0, 100.0, 140.0, 0.0, 140.0);
            cardImage2.setClip(clipTriangle);

            lineClipSeparator = new Line(100, 0, 0, 140);
            lineClipSeparator.setStroke(Color.RED);

            final AnchorPane anchorSideText = new AnchorPane();
            anchorSideText.setMouseTransparent(true);

            // The top-left label names the face shown above the diagonal: A when this card is the
            // front face, B otherwise; the bottom-right label is always the other letter.
            final Text textA = new Text(cardObject.getCardFace() == CardConst.CardFace.FRONT ? "A" : "B");
            textA.getStyleClass().add("ui_deck_panel_text_red");
            textA.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 24));
            final Text textB = new Text(cardObject.getCardFace() == CardConst.CardFace.FRONT ? "B" : "A");
            textB.getStyleClass().add("ui_deck_panel_text_red");
            textB.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 24));
            anchorSideText.getChildren().addAll(textA, textB);

            AnchorPane.setTopAnchor(textA, 3.0);
            AnchorPane.setLeftAnchor(textA, 6.0);
            AnchorPane.setBottomAnchor(textB, 3.0);
            AnchorPane.setRightAnchor(textB, 6.0);

            cardImageContainer.getChildren().addAll(cardImage2, lineClipSeparator, anchorSideText);
        }

        if (cardObject.canGuard())
        {
            // Icons are added straight to the tile and are mouse-transparent, so hovering over
            // them still reaches the card image underneath.
            final ImageView guardIcon = new ImageView(ImageCache.INSTANCE.getImageIcon("guard"));
            guardIcon.setMouseTransparent(true);
            cardContainer.getChildren().add(guardIcon);
        }

        if (cardObject.hasLifeBurst())
        {
            final ImageView lifeBurstIcon = new ImageView(ImageCache.INSTANCE.getImageIcon("lifeburst"));
            lifeBurstIcon.setMouseTransparent(true);
            cardContainer.getChildren().add(lifeBurstIcon);
        }

        final RestrictIconsContainer restrictIconsContainer = new RestrictIconsContainer(imageSet);
        restrictIconsContainer.update();
        StackPane.setAlignment(restrictIconsContainer, Pos.TOP_RIGHT);
        cardContainer.getChildren().add(restrictIconsContainer);
        // The new container is registered first and skipped in the loop because it was updated
        // just above; every other tile is refreshed so it sees the deck with this card added.
        this.cardContainerRestrictIcons.put(cardContainer, restrictIconsContainer);
        this.cardContainerRestrictIcons.values().forEach(iconsContainer -> {
            if (iconsContainer != restrictIconsContainer)
                iconsContainer.update();
        });

        final ImageView cardImage2F = cardImage2; // we need final variables for the on click lambdas
        cardImage.setOnMouseEntered(e -> {
            cardContainer.setCursor(Cursor.HAND);  // Change cursor to hand
            cardContainer.pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), true);
            // Holding Alt while hovering leaves the preview on whatever card it already shows.
            if (!e.isAltDown())
                UI.getTabDeck().getCardPreview().update(imageSet);
        });

        if (cardImage2F != null)
        {
            // Hovering the second face previews the paired face's image set instead of this tile's
            // own.
            cardImage2F.setOnMouseEntered(e -> {
                cardContainer.setCursor(Cursor.HAND);  // Change cursor to hand
                cardContainer.pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), true);
                if (!e.isAltDown())
                    UI.getTabDeck().getCardPreview().update(CardDataImageSet.getDoubleFacedPairImageSet(cardObject, imageSet));
            });
        }

        // The art button appears only when the card has more than one image set, and the duplicate
        // button only for main-deck cards; their actions are rebound on each entry so they act on
        // the hovered tile's card.
        cardImageContainer.setOnMouseEntered(e -> {
            if (cardObject.getImageSets().getImageSetsNum() > 1)
            {
                cardImageContainer.getChildren().add(this.buttonImageSet);
                this.buttonImageSet.setOnAction(e2 -> changeCardImageSet(cardContainer, cardObject, imageSet));
            }

            if (Deck.isMainDeckCard(cardObject))
            {
                cardImageContainer.getChildren().add(this.buttonDuplicate);
                this.buttonDuplicate.setOnAction(e2 -> addNewCardToDeck(imageSet));
            }
        });

        // removeAll ignores buttons that are not present, so leaving a tile that showed neither
        // button removes nothing.
        cardImageContainer.setOnMouseExited(e -> cardImageContainer.getChildren().removeAll(this.buttonImageSet, this.buttonDuplicate));

        cardContainer.setOnMouseExited(e -> {
            cardContainer.setCursor(Cursor.DEFAULT); // Change cursor to default
            cardContainer.pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), false);
        });

        cardContainer.setOnMouseClicked(e -> {
            if (isDisabled)
                return;

            // A left click removes the tile's card, a Ctrl+left click adds another copy, and a
            // right click opens the image-set picker when alternatives exist; other buttons do
            // nothing.
            switch (e.getButton())
            {
                case PRIMARY:
                    if (!e.isControlDown())
                        removeCard(cardContainer, imageSet);
                    else
                        addNewCardToDeck(imageSet);
                    break;
                case SECONDARY:
                    if (cardObject.getImageSets().getImageSetsNum() > 1)
                        changeCardImageSet(cardContainer, cardObject, imageSet);
                    break;
            }
        });

        if (cardImage2F != null)
        {
            // Copies the current fit size into the triangle and the separator so they match the
            // image; with a 100x140 fit this sets points 0 and 2 to 100 and points 3 and 5 to 140,
            // the same values given at construction.
            clipTriangle.getPoints().set(0, cardImage.getFitWidth());
            clipTriangle.getPoints().set(2, cardImage.getFitWidth());
            clipTriangle.getPoints().set(3, cardImage.getFitHeight());
            clipTriangle.getPoints().set(5, cardImage.getFitHeight());
            lineClipSeparator.setStartX(cardImage.getFitWidth());
            lineClipSeparator.setEndY(cardImage.getFitHeight());
        }

        // On disposal, the images and this tile's handlers are cleared so the tile no longer holds
        // image or lambda references.
        UtilDispose.PERM.setOnDisposed(cardContainer, () -> {
            cardImage.setImage(null);
            cardImage.setOnMouseEntered(null);
            if (cardImage2F != null)
            {
                cardImage2F.setImage(null);
                cardImage2F.setOnMouseEntered(null);
            }
            cardImageContainer.setOnMouseEntered(null);
            cardImageContainer.setOnMouseExited(null);
            cardContainer.setOnMouseExited(null);
            cardContainer.setOnMouseClicked(null);
        });

        // Main-deck cards go to the MAIN container and all other cards to LRIG.
        final Pane deckContainerNode = UI.getTabDeck().getDeckContainerNode(Deck.isMainDeckCard(cardObject) ? Deck.DeckType.MAIN : Deck.DeckType.LRIG);
        // Inserts at arrayId only when it is not -1 and is below the child count; otherwise the
        // tile is appended. Example: with 5 tiles and arrayId 2 the tile becomes the third child,
        // and with arrayId 7 it goes to the end.
        deckContainerNode.getChildren().add(arrayId != -1 && arrayId < deckContainerNode.getChildren().size() ? arrayId : deckContainerNode.getChildren().size(), cardContainer);
    }

    /**
     * Opens a picker over the card's image sets. Picking the same set or null just closes it. A
     * different pick swaps this tile's copy for the chosen set through removeCard and then
     * addNewCardToDeck, so the new tile lands where addCard places it.
     */
    private void changeCardImageSet(final StackPane cardContainer, final Card cardObject, final String imageSet)
    {
        final CardImageSetPicker picker = new CardImageSetPicker(cardObject.getImageSets().getDataArray(), imageSetPicked -> {
            UI.getTabDeck().setCardImageSetPicker(null);
            if (imageSet.equals(imageSetPicked))
                return;
            if (imageSetPicked != null)
            {
                removeCard(cardContainer, imageSet);
                addNewCardToDeck(imageSetPicked);
            }
        });

        UI.getTabDeck().setCardImageSetPicker(picker);
    }

    /**
     * The deck tab's load, save and clear buttons are disabled and enabled together with the flag.
     */
    public void setDeckBuildingEnabled(boolean isEnabled)
    {
        this.isDisabled = !isEnabled;

        UI.getTabDeck().getButtonLoad().setDisable(this.isDisabled);
        UI.getTabDeck().getButtonSave().setDisable(this.isDisabled);
        UI.getTabDeck().getButtonClear().setDisable(this.isDisabled);
    }
}
