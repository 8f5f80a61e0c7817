/*
 * Lays out the life cloth cards in a column along the zone's height. Every card has the same
 * face-down, sideways rotation. Later indices go 4 further in depth, and the spacing comes from
 * the shared spread step.
 */
package open.batoru.game;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;

/**
 * The life cloth: a column of face-down cards lying sideways.
 */
public class ZoneLifeCloth extends FieldZone {
	
	private static final Vector3D CARD_ROTATION = new Vector3D(0d, 180d, 90d);
	
	public ZoneLifeCloth(double x, double y) {
		super(x, y, 395, 960, ZoneType.LIFE_CLOTH);
	}
	
	@Override
	protected Vector3D getCardOriginOffset(int i) {
		// n is at least i + 1, so a card being placed past the current total still gets a slot in
		// the spread.
		int n = Math.max(getTotalCards(), i + 1);
		// The first card's centre lies half a card width in from the zone's edge, so its edge is
		// flush with that edge. Each later card moves by a step over the length that remains,
		// height minus card width, with 100 as the target step.
		return new Vector3D(0, (Card3D.WIDTH - getHeight()) * 0.5 + i * getSpreadStep(n, getHeight() - Card3D.WIDTH, 100), -i * 4.0);
	}
	
	@Override
	protected Vector3D getCardRotation(int i) {
		return CARD_ROTATION;
	}
	
	@Override
	public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition) {
		prepareSpreadRearrange(rearrangeType, false);
	}
	
	@Override
	public GameConst.CardLocation getZoneLocation() {
		return GameConst.CardLocation.LIFE_CLOTH;
	}
}
