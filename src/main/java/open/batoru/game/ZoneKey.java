/*
 * Holds the key cards of one side on a hidden node, each turned 90 degrees about Z. When the
 * game's server port offset is non-zero, every add and removal is mirrored into the owner's room
 * player data as a "~"-joined string of image sets.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.StringProperty;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;

public class ZoneKey extends FieldZone {
	
	private static final Vector3D CARD_ROTATION = new Vector3D(0d, 0d, 90d);
	
	public ZoneKey(double x, double y, boolean isLRIGZone) {
		// The LRIG key zone is 395 by 450, and the other key zone is 349 by 250.
		super(x, y, isLRIGZone ? 395 : 349, isLRIGZone ? 450 : 250, isLRIGZone ? FieldZone.ZoneType.LRIG_KEY : FieldZone.ZoneType.KEY);
		getNode().setVisible(false);
	}
	
	@Override
	public void addCardToZoneList(Card3D card3D, ZonePosition addPosition) {
		super.addCardToZoneList(card3D, addPosition);
		// With a zero port offset the image property is left untouched.
		if(Game.getCurrentGame().getGameServerPortOffset() != 0) {
			StringProperty imageProperty = Game.getCurrentGame().getRoom().getPlayerData(Zone.getZoneOwner(this)).getKeysImagesProperty();
			// The first card replaces the value and later cards are appended: adding a and then b
			// gives "a~b".
			if(getTotalCards() == 1)
				imageProperty.set(card3D.getCardIndex().getImageSet());
			else
				imageProperty.set(imageProperty.get() + "~" + card3D.getCardIndex().getImageSet());
		}
	}
	
	@Override
	public void removeCardFromZoneList(Card3D card3D) {
		super.removeCardFromZoneList(card3D);
		if(Game.getCurrentGame().getGameServerPortOffset() != 0) {
			StringProperty imageProperty = Game.getCurrentGame().getRoom().getPlayerData(Zone.getZoneOwner(this)).getKeysImagesProperty();
			if(getTotalCards() == 0)
				imageProperty.set("");
			else {
				// One entry equal to the image set is dropped: with "a~b~a", removing a leaves
				// "b~a".
				List<String> listImageSets = new ArrayList<>(List.of(imageProperty.get().split("~")));
				listImageSets.remove(card3D.getCardIndex().getImageSet());
				imageProperty.set(String.join("~", listImageSets));
			}
		}
	}
	
	@Override
	protected Vector3D getCardRotation(int i) {
		return CARD_ROTATION;
	}
	
	@Override
	public GameConst.CardLocation getZoneLocation() {
		return GameConst.CardLocation.KEY;
	}
}
