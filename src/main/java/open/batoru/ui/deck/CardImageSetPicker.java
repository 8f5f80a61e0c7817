/*
 * Shows a horizontally scrolling strip of card art, one entry per image set, above which sits a
 * close button. Hovering an entry updates the deck tab's card preview. A left click passes that
 * image set to the handler, while the close button or Escape pass null. Each entry registers its
 * own cleanup with UtilDispose. dispose() removes the picker's handlers, then clears the children
 * while the child-dispose listener is attached.
 */
package open.batoru.ui.deck;

import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UtilDispose;

public class CardImageSetPicker extends StackPane implements Disposable
{
	private OnResultPickedHandler handler;
	private final HBox content = new HBox();
	private final ScrollPane scroll;
	private final Button buttonClose;

	/**
	 * Kept so that dispose() can remove this same filter instance from the scroll pane.
	 */
	private EventHandler<ScrollEvent> eventFilterScroll;


	public CardImageSetPicker(List<String> imageSets, OnResultPickedHandler handler)
	{
		this.handler = handler;

		this.setAlignment(Pos.BOTTOM_CENTER);

		this.getStyleClass().add("ui_deck_panel_window_art_header");

		double width = 677.5d;
		double height = 225.d;
		// The extra 20 pixels above the scroll area leave room for the close button, which is
		// aligned top-right while the scroll pane sits at the bottom.
		this.setMinSize(width, height + 20.d);
		this.setMaxSize(this.getMinWidth(), this.getMinHeight());

		scroll = new ScrollPane(content);
		scroll.setMaxSize(width, height);
		scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scroll.addEventFilter(ScrollEvent.SCROLL, (eventFilterScroll = event -> {
			if (event.getDeltaY() != 0){
				// Shifts hvalue by deltaY divided by content width. For example, deltaY −40 on
				// 1000-pixel-wide content raises hvalue by 0.04, so a downward wheel moves the
				// strip right.
				scroll.setHvalue(scroll.getHvalue() - event.getDeltaY() / content.getWidth());   // Horizontal Scroll instead
			}
		}));


		this.getChildren().add(scroll);

		for (String imageSet : imageSets){
			this.addCard(imageSet);
		}


		buttonClose = new Button("✖");
		buttonClose.setFont(Font.font(10.d));
		buttonClose.getStyleClass().add("ui_deck_panel_window_art_button");
		StackPane.setAlignment(buttonClose, Pos.TOP_RIGHT);
		StackPane.setMargin(buttonClose, new Insets(0.d, 0.d, 16.d, 0.d));
		this.getChildren().add(buttonClose);

		buttonClose.setOnAction(event -> {
			// Null tells the handler that the picker was closed without a pick.
			handler.handle(null);
		});


		// When clicked, transfer focus to this StackPane, so its KeyEvent fires
		this.setOnMouseClicked(event -> {
			this.requestFocus();
		});


		// Escape only reaches this handler while the picker has focus, which the click handler
		// above requests.
		this.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ESCAPE){   // ESC exits
				handler.handle(null);
			}
		});
	}

	private void addCard(String imageSet)
	{
		VBox cardContainer = new VBox();
		cardContainer.setPadding(new Insets(10.d));
		cardContainer.setAlignment(Pos.CENTER);
		cardContainer.setSpacing(10.d);

		ImageView cardImage = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));
		cardImage.setFitWidth(125.d);
		cardImage.setFitHeight(175.d);
		Rectangle clip = new Rectangle(125.d, 175.d);
		clip.setArcWidth(15.d);
		clip.setArcHeight(15.d);
		cardImage.setClip(clip);

		String imageSetText;
		// For a double-faced UR set, the art is overlaid with a red "UR" text, and the caption
		// drops the first character of the set string.
		if (CardLoader.getImageSetMaskType(imageSet) != CardDataImageSet.MaskType.DOUBLE_FACED_UR)
		{
			cardContainer.getChildren().add(cardImage);
			imageSetText = imageSet;
		}
		else {
			StackPane imageContainer = new StackPane();
			Text textUR = new Text("UR");
			textUR.getStyleClass().add("ui_deck_panel_text_red");
			textUR.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 48.d));
			imageContainer.getChildren().addAll(cardImage, textUR);

			cardContainer.getChildren().add(imageContainer);
			imageSetText = imageSet.substring(1);
		}

		Text cardText = new Text(imageSetText);
		cardText.getStyleClass().add("ui_deck_panel_window_art_text");
		cardContainer.getChildren().add(cardText);

		cardContainer.setOnMouseEntered(event -> {
			cardContainer.setCursor(Cursor.HAND);
			cardContainer.getStyleClass().add("ui_deck_panel_window_art_highlight");
			UI.getTabDeck().getCardPreview().update(imageSet);
		});
		cardContainer.setOnMouseExited(event -> {
			cardContainer.setCursor(Cursor.DEFAULT);
			cardContainer.getStyleClass().remove("ui_deck_panel_window_art_highlight");
		});
		cardContainer.setOnMouseClicked(event -> {
			// Non-primary clicks are ignored, so only a left click reports this image set.
			if (event.getButton() != MouseButton.PRIMARY) return;   // Only OK on Left-click
			this.handler.handle(imageSet);
		});

		// Cleanup runs when the entry is disposed: it releases the image and removes all three
		// mouse handlers.
		UtilDispose.PERM.setOnDisposed(cardContainer, () -> {
			cardImage.setImage(null);

			cardContainer.setOnMouseEntered(null);
			cardContainer.setOnMouseExited(null);
			cardContainer.setOnMouseClicked(null);
		});

		content.getChildren().add(cardContainer);
	}

	@Override
	public void dispose()
	{
		this.setOnMouseClicked(null);
		this.setOnKeyPressed(null);
		buttonClose.setOnAction(null);
		scroll.removeEventFilter(ScrollEvent.SCROLL, eventFilterScroll);
		eventFilterScroll = null;
		handler = null;

		// The children are cleared between attaching and detaching the child-dispose listener, so
		// the removal happens while UtilDispose is listening. The order of these three calls
		// matters.
		UtilDispose.PERM.attachChildDisposeListener(this);
		this.getChildren().clear();
		UtilDispose.PERM.detachChildDisposeListener(this);
	}



	/**
	 * Receives the chosen image set string, or null when the picker is closed by the button or
	 * Escape.
	 */
	@FunctionalInterface
	public interface OnResultPickedHandler
	{
		void handle(String imageSet);
	}
}
