/*
 * Flashes a card image on the game overlay. The image is clipped to a 250×349 rounded rectangle,
 * and a white gradient band slants across it and sweeps from top to bottom over one linear cycle.
 * The same card is shown in the overlay's card preview. The overlay node is removed when the
 * animation finishes.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Rectangle;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.data.ability.Ability;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

public class AnimationFlashEffect extends TrackableAnimation {
	public final static int DURATION = 1000;
	private final AnchorPane node = new AnchorPane();
	private final ImageView image;
	private final Rectangle separator;
	private final int separatorStartY;
	private final int separatorDistanceY;
	
	public AnimationFlashEffect(Ability ability) {
		// Passes the ability's cached image set as the fallback for when the card index has none.
		this(ability.getSourceCardIndex(), ability.getCachedSourceCardImageSet());
	}
	
	public AnimationFlashEffect(CardIndex cardIndex) {
		// No fallback here, so the image set comes only from the card index.
		this(cardIndex, null);
	}
	
	private AnimationFlashEffect(CardIndex cardIndex, String imageSetFallback) {
		setCycleDuration(DURATION);
		setInterpolator(Interpolator.LINEAR);
		
		node.setMinSize(250, 349);
		node.setMaxSize(250, 349);

		String imageSet = cardIndex.getImageSet() != null ? cardIndex.getImageSet() : imageSetFallback;
		image = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));
		separator = new Rectangle(500, 80);
		// The band moves separatorDistanceY down from its start: it sweeps
		// from -254 down to 524.
		separatorStartY = -254;
		separatorDistanceY = 778;
		
		Card card = CardLoader.getCardByImageSet(imageSet);
		// Horizontal card types and vertical-mask image sets turn the pane by -90 and the image by
		// -180, and tilt the band the other way (54 instead of -54).
		if(card != null && 
				(CardConst.CardType.isCardInHorizontalOrientation(card.getType()) ||
				CardLoader.getImageSetMaskType(imageSet) == CardDataImageSet.MaskType.VERTICAL)) 
		{
			separator.setRotate(54);
			image.setRotate(-180);
			node.setRotate(-90);
		}
		else {
			separator.setRotate(-54);
		}
		
		separator.setStyle("-fx-fill: linear-gradient(transparent 0%, white 40%, white 60%, transparent 100%);");
		Rectangle clip = new Rectangle(250, 349);
		clip.setArcWidth(26);
		clip.setArcHeight(26);
		node.setClip(clip);
		node.setMouseTransparent(true);
		node.getChildren().addAll(image, separator);
		
		// Centers the 500-wide band over the 250-wide pane: (250 − 500) / 2 = −125.
		AnchorPane.setLeftAnchor(separator, -125.0);
		
		UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().add(node);
		UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
		setOnAnimationFinished(() -> UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().remove(node));
	}
	
	@Override
	protected void interpolate(double frac) {
		// At frac 0.5 the band's top sits at -254 + 389 = 135.
		AnchorPane.setTopAnchor(separator, separatorStartY + separatorDistanceY * frac);
	}

	public final int getSeparatorStartY() {
		return separatorStartY;
	}

	public final int getSeparatorDistanceY() {
		return separatorDistanceY;
	}

	public final ImageView getNodeImage() {
		return image;
	}

	public final Rectangle getNodeSeparator() {
		return separator;
	}

	public final AnchorPane getNode() {
		return node;
	}
}
