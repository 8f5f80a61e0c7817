/*
 * Sprays a random number of emoji planes out of a card: each flies outward on its own evenly
 * spaced angle, arcs up and back down on Z and spins, over one eased-out cycle. The constructor
 * picks every per-emoji value once and stores it in parallel arrays indexed alike. interpolate
 * only reads those arrays. The group node is added to the owning player's field at construction
 * and removed when the animation finishes.
 */
package open.batoru.game.animations;

import java.util.function.Supplier;

import javafx.animation.Interpolator;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.UtilRandom;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

public class AnimationCardEmojiSpray extends TrackableAnimation {
	/**
	 * Parallel arrays: index i in each one describes the same emoji.
	 */
	private final Plane[] listEmojis;
	private final int[] listEmojiSpread;
	private final int[] listEmojiJump;
	private final int[] listEmojiRotate;
	private final double[] listEmojiSpreadAngle;
	private final Group3D node = new Group3D();
	private static final int DURATION = 1000;
	private static final int NUM_EMOJI_TYPES = 10;
	
	public AnimationCardEmojiSpray(
			Card3D card3D,
			int minCount,
			int maxCount,
			int minSpread,
			int maxSpread,
			int minRotate,
			int maxRotate,
			int minJump,
			int maxJump) {
		// The default supplier picks a random emoji texture from NUM_EMOJI_TYPES variants, once
		// for each emoji created.
		this(card3D, minCount, maxCount, minSpread, maxSpread, minRotate, maxRotate, minJump, maxJump,
				() -> ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("vtuber/emojis/" + UtilRandom.getBelow(NUM_EMOJI_TYPES))));
		
		setStaticCycleDuration(DURATION);
	}
	
	public AnimationCardEmojiSpray(
			Card3D card3D,
			int minCount,
			int maxCount,
			int minSpread,
			int maxSpread,
			int minRotate,
			int maxRotate,
			int minJump,
			int maxJump,
			Supplier<Image> imageSupplier) {	
		setCycleDuration(DURATION);
		setInterpolator(Interpolator.EASE_OUT);
		
		// The emoji count is drawn once. All five arrays are sized to it.
		int num = UtilRandom.get(minCount, maxCount);
		listEmojis = new Plane[num];
		listEmojiSpread = new int[num];
		listEmojiJump = new int[num];
		listEmojiRotate = new int[num];
		listEmojiSpreadAngle = new double[num];
		
		for(int i = 0; i < num; i++) {
			Plane emoji = new Plane(72, imageSupplier.get());
			emoji.setMouseTransparent(true);
			emoji.setTransZ(-8);
			node.getChildren().add(emoji);
			listEmojis[i] = emoji;
			listEmojiSpread[i] = UtilRandom.get(minSpread, maxSpread);
			// Stored negated, so the arc heads toward negative Z, the same direction as the -8
			// offsets used here.
			listEmojiJump[i] = -UtilRandom.get(minJump, maxJump);
			listEmojiRotate[i] = UtilRandom.get(minRotate, maxRotate);
			// Angles split the circle evenly. For num = 4 they are 0, 90, 180 and 270 degrees.
			listEmojiSpreadAngle[i] = Math.toRadians(i * (360.0 / num));
		}
		
		Zone zone = card3D.getOwnerZone();
		node.setTranslate(card3D);
		
		// When maxJump is 0 the whole group is lifted by 8 instead.
		if(maxJump == 0)
			node.setTransZ(node.getTransZ() - 8);
		
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Zone.getZoneOwner(zone)).getChildren().add(node);
		// Looks up the same owner's field again to detach the node when the animation ends.
		setOnAnimationFinished(() -> UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Zone.getZoneOwner(zone)).getChildren().remove(node));
	}
	
	/**
	 * Colorize with a specific color this object texture.
	 * 
	 * @param color the color to use to colorize the object texture.
	 */
	public void colorize(Color color) {
		// The cast holds because the constructor adds only Plane children to node.
		node.getChildren().forEach(e -> ((Plane) e).getMaterial().setDiffuseColor(color));
	}
	
	@Override
	protected void interpolate(double frac) {
		for(int i = 0; i < listEmojis.length; i++) {
			Plane emoji = listEmojis[i];
			
			emoji.setTransX(listEmojiSpread[i] * Math.cos(listEmojiSpreadAngle[i]) * frac);
			emoji.setTransY(listEmojiSpread[i] * Math.sin(listEmojiSpreadAngle[i]) * frac);
			// 4·frac·(1−frac) is 0 at the start and end and 1 at frac 0.5. A jump of -50 therefore
			// peaks at z = -50 halfway through. This replaces the -8 set at creation.
			emoji.setTransZ(listEmojiJump[i] * 4 * frac * (1 - frac));
			emoji.setRotateZ(listEmojiRotate[i] * frac);
		}
	}
	
}
