package open.batoru.game;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;

/**
 * The hand: a row of cards centred on the zone, closing up as cards come and go. The opponent's
 * hand cards stand up.
 */
public class ZoneHand extends FieldZone {
	
	private static final Vector3D CARD_ROTATION_STANDING = new Vector3D(-90d, 0d, 0d);
	
	public ZoneHand(double x, double y) {
		super(x, y, 2400, 400, ZoneType.HAND);
	}
	
	@Override
	protected Vector3D getCardOriginOffset(int i) {
		int n = Math.max(getTotalCards(), i + 1);
		double step = getSpreadStep(n, getWidth() - Card3D.WIDTH, Card3D.WIDTH + 10);
		return new Vector3D((i - (n - 1) * 0.5) * step, 0, -i * 4.0);
	}
	
	@Override
	protected Vector3D getCardRotation(int i) {
		return isFlipped() ? CARD_ROTATION_STANDING : Vector3D.ZERO;
	}
	
	@Override
	public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition) {
		prepareSpreadRearrange(rearrangeType, true);
	}
	
	@Override
	public GameConst.CardLocation getZoneLocation() {
		return GameConst.CardLocation.HAND;
	}
}
