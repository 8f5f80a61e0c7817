/*
 * Draws one half of a two-part lid over a magic-box zone as a tinted, double-sided plane. The
 * right half mirrors the texture horizontally. addToZone places the half beside the zone's centre
 * on its owner's field, and removeFromZone takes it off that field.
 */
package open.batoru.game._3d;

import javafx.scene.shape.CullFace;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.Zone;
import open.batoru.ui.UI;

public class MagicBoxLid extends Plane {
	
	private final boolean isLeft;
	private Zone zone;
	
	public MagicBoxLid(boolean isLeft) {
		super(175, 450, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("magic_box/lid_half")));

		this.getMaterial().setDiffuseColor(GameConst.CardUnderType.ZONE_MAGIC_BOX.getColor());
		// The left half gets a pivot x of -87.5 and the right half +87.5.
		this.setPivot(175 * 0.5 * (isLeft ? -1 : 1), 0, 0);
		if (!isLeft) {
			// Swaps u between 0 and 1 on each corner, mirroring the image for the right half.
			this.getMesh().getTexCoords().setAll(new float[] { 1.0F, 0, 0, 0, 1.0F, 1.0F, 0, 1.0F });
		}
		// Culling is off, so the lid is visible from both sides.
		this.getRender().setCullFace(CullFace.NONE);
		
		this.isLeft = isLeft;
	}
	
	public void addToZone(Zone zone) {
		// The left half's centre sits 87.5 left of the zone's centre and the right half's 87.5
		// right, so the two halves meet at the centre.
		this.setTransX(zone.getNode().getTransX() - 175 * (isLeft ? +1 : -1) * 0.5);
		this.setTransY(zone.getNode().getTransY());
		// Just above the zone plane, under the cards.
		this.setTransZ(zone.getNode().getTransZ() - 2);
		UI.getTabGame().getFieldScene().getGameField()
				.getPlayerFieldByRole(Zone.getZoneOwner(zone)).getChildren().add(this);
		this.zone = zone;
	}
	
	public void removeFromZone() {
		// Uses the zone stored by addToZone, so it only works after that call.
		UI.getTabGame().getFieldScene().getGameField()
				.getPlayerFieldByRole(Zone.getZoneOwner(zone)).getChildren().remove(this);
	}
	
	public boolean isLeft() {
		return isLeft;
	}
	
}
