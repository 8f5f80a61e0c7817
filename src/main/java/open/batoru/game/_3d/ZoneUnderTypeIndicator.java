/*
 * Draws a plane that cannot be clicked as an overlay for a card-under type and keeps a counter for
 * it. add and remove change the counter by one without changing what is drawn.
 */
package open.batoru.game._3d;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.GameConst;

public class ZoneUnderTypeIndicator extends Plane {
	
	private GameConst.CardUnderType underType;
	private int count;
	
	public ZoneUnderTypeIndicator(GameConst.CardUnderType underType) {
		// Builds the texture path from the type's texture name and tints the plane with the type's
		// colour.
		this(ImageCache.INSTANCE.getImage("textures/zones/overlay/" + underType.getTextureName() + ".png"),
				underType.getColor());
		this.underType = underType;
	}

	/**
	 * Built this way, underType stays null, and a null colour keeps the material's default diffuse
	 * colour.
	 */
	public ZoneUnderTypeIndicator(Image texture, Color color) {
		super(349, 450, texture);
		
		if (color != null) {
			this.getMaterial().setDiffuseColor(color);
		}

		this.setMouseTransparent(true);
	}
	
	public int add() {
		return ++count;
	}
	
	public int remove() {
		// There is no floor, so the count can fall below zero.
		return --count;
	}
	
	public GameConst.CardUnderType getUnderType() {
		return underType;
	}

	public int getCount() {
		return count;
	}
	
}
