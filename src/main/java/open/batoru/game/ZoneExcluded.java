package open.batoru.game;

import open.batoru.core.gameplay.GameConst;

/**
 * The pile of cards excluded from the game, face up beside the field.
 */
public class ZoneExcluded extends FieldZone {
	
	public ZoneExcluded(double x, double y) {
		super(x, y, 349, 450, ZoneType.EXCLUDED);
	}
	
	@Override
	public GameConst.CardLocation getZoneLocation() {
		return GameConst.CardLocation.EXCLUDED;
	}
}
