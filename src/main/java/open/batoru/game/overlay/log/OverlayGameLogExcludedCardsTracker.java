/*
 * Narrow column beside the game log that collects thumbnails of excluded cards in two boxes. The
 * top box takes cards whose original owner is not the local user, and the bottom box takes the
 * user's own. Each box starts as only an exclude icon and grows by one thumbnail per card.
 * Hovering a thumbnail updates the card preview, and clicking it scrolls the game log to the event
 * that excluded the card.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.game.overlay.log.events.LogEvent;
import open.batoru.ui.UI;
import open.batoru.ui.UtilDispose;

public class OverlayGameLogExcludedCardsTracker extends StackPane
{
    private final ExcludedCardsBox boxTop;
    private final ExcludedCardsBox boxBottom;

    public OverlayGameLogExcludedCardsTracker()
    {
        boxTop = new ExcludedCardsBox(true);
        boxBottom = new ExcludedCardsBox(false);

        setMinWidth(26);
        setMaxWidth(26);
        setAlignment(boxTop, Pos.TOP_CENTER);
        setMargin(boxTop, new Insets(40, 0, 0, 0));

        setAlignment(boxBottom, Pos.BOTTOM_CENTER);
        setMargin(boxBottom, new Insets(0, 0, 40, 0));
        getChildren().addAll(boxTop, boxBottom);

        UtilDispose.TEMP.attachChildDisposeListener(boxTop);
        UtilDispose.TEMP.attachChildDisposeListener(boxBottom);
    }

    public void addExcludedCard(final CardIndex cardIndex, final LogEvent sourceLogEvent)
    {
        final ExcludedCardsBox box = (CardIndex.getOriginalOwner(cardIndex.getId()) != Game.getCurrentGame().getPlayerRole()) ? boxTop : boxBottom;
        box.addCardImage(cardIndex.getImageSet(), sourceLogEvent);
        setVisible(true);
        setManaged(true);
    }

    private static class ExcludedCardsBox extends VBox implements Disposable
    {
        /**
         * True for the top box, which appends thumbnails under its icon; the bottom box inserts
         * them at the front so that its icon stays last.
         */
        private final boolean isTop;

        public ExcludedCardsBox(final boolean isTop)
        {
            this.isTop = isTop;
            setVisible(false);
            setManaged(false);
            setAlignment(Pos.CENTER);
            setSpacing(5);

            final ImageView icon = new ImageView(ImageCache.INSTANCE.getImage(ImageCache.getBorderIconTexturePath(TargetFilter.TargetHint.EXCLUDE)));
            icon.setFitWidth(24);
            icon.setFitHeight(24);
            icon.setBlendMode(BlendMode.SCREEN);
            getChildren().add(icon);
            // The max height tracks the content: 24 for the icon, plus the height and the 5
            // spacing of each thumbnail that addCardImage adds.
            setMaxHeight(24);
        }

        public void addCardImage(final String imageSet, final LogEvent sourceLogEvent)
        {
            if (imageSet == null)
                return;

            final ImageView image = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));
            image.setFitWidth(21);
            image.setFitHeight(29);

            // A portrait card adds 29+5=34 to the max height. A landscape type is rotated 90
            // degrees and adds its 21 width plus 5, which is 26. The icon plus one portrait and
            // one landscape card gives 24+34+26=84.
            if (!CardConst.CardType.isCardInHorizontalOrientation(CardLoader.getCardByImageSet(imageSet).getType()))
            {
                setMaxHeight(getMaxHeight() + image.getFitHeight() + 5);
            }
            else
            {
                image.setRotate(90);
                setMaxHeight(getMaxHeight() + image.getFitWidth() + 5);
            }

            image.setCursor(Cursor.HAND);
            image.setOnMouseEntered(e -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet));
            image.setOnMouseClicked(e -> UI.getTabGame().getFieldSceneOverlay().getGameLog().scrollTo(sourceLogEvent));

            // In both boxes the newest thumbnail ends up farthest from the icon: at the bottom of
            // the top box and at the top of the bottom box.
            if (isTop)
                getChildren().add(image);
            else
                getChildren().addFirst(image);

            setVisible(true);
            setManaged(true);
        }

        @Override
        public void dispose()
        {
            // Clears the image and mouse handlers of every ImageView child, the icon included,
            // which drops the handlers' references to the log event and the image set.
            for (Node node : getChildren())
            {
                if (node instanceof ImageView)
                {
                    ((ImageView) node).setImage(null);
                    node.setOnMouseEntered(null);
                    node.setOnMouseClicked(null);
                }
            }
        }
    }

}
