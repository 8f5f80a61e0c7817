package open.batoru.game.animations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.ui.UI;

/**
 * A bordering animation for a {@link Card3D} or a {@link Zone} (with custom size and offset).
 * It'd be used to display a border of animated icons around a card/zone to show to the user
 * something is happening to the card/zone.
 */
public class AnimationBorderIcon extends Transition {
	/**
	 * OUTER grows the bordered area by the border offset, INNER shrinks it.
	 */
	public enum BorderType {
		INNER,
		OUTER;
	}
	
	/**
	 * An icon that loops clockwise around a rectangle of half-size (w - offset, h - offset),
	 * centered on the border group. The fields are read while the icon is built, so w, h and
	 * offset must already be set.
	 */
	public class BorderIcon extends Plane {
		private final double WIDTH  = (w - offset) * 2;
		private final double HEIGHT = (h - offset) * 2;
		private final double PERIMETER = (WIDTH + HEIGHT) * 2;
		
		private final double idOffset;
		
		public BorderIcon(int iconSize, Image texture, int id) {
			super(iconSize, texture);
			// Called after the constructor's optional 180° flip of border, so that rotation is
			// already in place here.
			setRotate(border);
			// Icons are spaced one icon size apart along the perimeter.
			idOffset = id * iconSize;
		}
		
		/**
		 * The path starts at the top-left corner. It runs along the top edge left to right, down
		 * the right edge, right to left along the bottom, then up the left edge. With y pointing
		 * down, -h is the top. Example for a card: w=145, h=194 and offset=24 give WIDTH=242,
		 * HEIGHT=340 and PERIMETER=1164.
		 */
		public void move(double frac) {
			double x, y;
			double position = (frac * PERIMETER + idOffset) % PERIMETER;
			
			if (position < WIDTH) {
				x = -w + offset + position;
				y = -h + offset;
			}
			else if (position < WIDTH + HEIGHT) {
				x = w - offset;
				y = -h + offset + (position - WIDTH);
			}
			else if (position < 2.0 * WIDTH + HEIGHT) {
				x = w - offset - (position - WIDTH - HEIGHT);
				y = h - offset;
			}
			else {
				x = -w + offset;
				y = h - offset - (position - 2.0 * WIDTH - HEIGHT);
			}
			
			setTranslate(x, y);
		}
	}
	
	private static final int DURATION = 7500;
	
	private final Group3D border = new Group3D();
	private final List<BorderIcon> listIcons = new ArrayList<>();
	private Group3D root;
	private Zone zone;
	private Card3D card3D;
	private final int w, h, offset;
	
	private Group3D.OnVectorChangedHandler handlerTranslate;
	
	/**
	 * Creates a new {@link AnimationBorderIcon} on a specific zone (with its size) with
	 * a texture from the target hint type.
	 * 
	 * @param zone the zone to add a bordering animation.
	 * @param hintTargetType the target hint type, used to determinate the right texture to use.
	 */
	public AnimationBorderIcon(Zone zone, TargetFilter.TargetHint hintTargetType) {
		this(
				zone.isFlipped(),
				zone.getWidth(),
				zone.getHeight(),
				hintTargetType,
				48,
				BorderType.INNER,
				0);
		
		this.zone = zone;
		if(zone instanceof FieldZone && FieldZone.isOccupied((FieldZone) zone))
			card3D = zone.getTopCard();
			
		border.setTranslate(zone.getNode());
		border.setTransZ(border.getTransZ() - 8);
		border.setRotate(zone.getNode());
	}
	
	/**
	 * Creates a new {@link AnimationBorderIcon} on a specific card with a texture from
	 * the target hint type.
	 * 
	 * @param card3D the card to add a bordering animation.
	 * @param hintTargetType the target hint type, used to determinate the right texture to use.
	 */
	public AnimationBorderIcon(Card3D card3D, TargetFilter.TargetHint hintTargetType) {
		this(
				card3D.getOwnerZone().isFlipped(),
				Card3D.WIDTH,
				Card3D.HEIGHT,
				hintTargetType,
				48,
				BorderType.OUTER,
				40);
		
		this.card3D = card3D;
		
		border.setTranslate(card3D);
		border.setTransZ(card3D.getTransZ() - 6);
		border.setRotate(card3D);
		
		if(card3D.getOwnerZone().isFlipped() && card3D.getOwnerZone().getZoneLocation() == GameConst.CardLocation.HAND) {
			// a flipped hand card stands up: rotate the border the same way and shift it by 6 on Y and Z
			border.setRotateX(-90);
			border.setTransY(border.getTransY() - 6);
			
			// Keeps the border following the card while it moves, with the same Y and Z shifts as
			// above. stop() removes this handler.
			handlerTranslate = (x, y, z) -> {
				border.setTranslate(x, y - 6, z - 6);
			};
			
			card3D.setOnTranslated(handlerTranslate);
		}
		else {
			handlerTranslate = (x, y, z) -> {
				border.setTranslate(x, y, z - 6);
			};
			
			card3D.setOnTranslated(handlerTranslate);
		}
	}
	
	public AnimationBorderIcon(
			boolean isFlipped,
			int areaWidth, 
			int areaHeight, 
			TargetFilter.TargetHint hintTargetType, 
			int iconSize, 
			BorderType borderType, 
			int borderOffset) {
		setCycleDuration(Duration.millis(DURATION));
		setInterpolator(Interpolator.LINEAR);
		setCycleCount(INDEFINITE);
		
		// centered in order to move border icons with the same distance of border width and height
		if(borderType == BorderType.OUTER) {
			areaWidth  += borderOffset;
			areaHeight += borderOffset;
		}
		else {
			areaWidth  -= borderOffset;
			areaHeight -= borderOffset;
		}

		// Integer halves: 290 becomes 145 and 389 becomes 194.
		w = areaWidth / 2;
		h = areaHeight / 2;
		
		// remove an offset to begin to draw borders just a bit more center than the zone or card
		offset = iconSize / 2;
		
		if(isFlipped)
			border.setRotateZ(border.getRotateZ() + 180);
		
		Image texture = ImageCache.INSTANCE.getImage(ImageCache.getBorderIconTexturePath(hintTargetType));
		createBorderIcons(iconSize, texture);
		border.setMouseTransparent(true);
		
		// The border is added to the scene here, before play() is called.
		root = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(isFlipped);
		root.getChildren().add(border);
	}
	
	private void createBorderIcons(int iconSize, Image texture) {
		// Roughly one icon per iconSize of perimeter. For a card, 4 * (145 + 194) / 48 = 28 in
		// integer division, minus 4 gives 24 icons covering 1152 of the 1164 perimeter.
		int totalIcons = 4 * (w + h) / iconSize - 4;

		for(int i = 0; i < totalIcons; i++)
			listIcons.add(new BorderIcon(iconSize, texture, i));
	
		border.getChildren().addAll(listIcons);
	}
	
	@Override
	protected void interpolate(double frac) {
		for(BorderIcon icon : listIcons)
			icon.move(frac);
	}
	
	@Override
	public void play() {
		AnimationTracker.addRunningAnimation(this);
		super.play();
	}
	
	/**
	 * Leaves the instance empty and detached: the icons are cleared, the handler is removed and
	 * the sources become null. Playing it again shows nothing.
	 */
	@Override
	public void stop() {
		AnimationTracker.removeRunningAnimation(this);
		super.stop();
		
		listIcons.clear();
		if(card3D != null && handlerTranslate != null)
			card3D.removeOnTranslatedHandler(handlerTranslate);
		border.getChildren().clear();
	
		if(root != null)
			root.getChildren().remove(border);
		
		card3D = null;
		zone = null;
		root = null;
	}
	
	/**
	 * Gives the zone source this object is currently targetting.
	 * 
	 * @return the source {@link Zone} this object is targetting.
	 */
	public Zone getSourceZone() {
		return zone;
	}
	
	/**
	 * Gives the card source this object is currently targetting.
	 * 
	 * @return the source {@link Card3D} this object is targetting.
	 */
	public Card3D getSourceCard3D() {
		return card3D;
	}
	
	/**
	 * Colorize with a specific color this object texture.
	 * 
	 * @param color the color to use to colorize the object texture.
	 */
	public void colorize(Color color) {
		for(BorderIcon icon : listIcons)
			icon.getMaterial().setDiffuseColor(color);
	}
	
	/**
	 * Helper function to find a {@link AnimationBorderIcon} bordered to a {@link Card3D}.
	 * <p>Usefull to locate a card border icon with the card source automatically.
	 * 
	 * @param listAniBorder the list to read in with all border animations.
	 * @param card3D the card source to use to find back the border animation bordered to.
	 * @return the border animation bordered to the card, or {@code null} if it was not found.
	 */
	public static AnimationBorderIcon findBorderByCard3D(List<AnimationBorderIcon> listAniBorder, Card3D card3D) {
		return listAniBorder.stream().filter(aniBorder -> aniBorder.getSourceCard3D() == card3D).findFirst().orElse(null);
	}
	
	/**
	 * Stops all given animations.
	 * 
	 * @param listAniBorder the list to iterate to stop all icon animations.
	 */
	public static void stopAll(List<AnimationBorderIcon> listAniBorder) {
		// Stopped animations remain in the list.
		for(AnimationBorderIcon aniBorder : listAniBorder)
			aniBorder.stop();
	}
	
	public static void stopAll(Map<?, AnimationBorderIcon> mapAniBorder) {
		mapAniBorder.values().forEach(AnimationBorderIcon::stop);
		
	}
	
}
