package open.batoru.core.gameplay.actions;

import java.util.List;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;

/**
 * Card moves shared by the engine's actions: the zone lists change at once, and the handler runs
 * when every card has arrived.
 */
public final class UtilCardMove {

	private UtilCardMove() {
	}

	public static Zone getZone(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location) {
		return FieldData.getZoneByLocation(rolePlayer, location);
	}

	public static void moveCards(List<Card3D> listCards, Zone zoneTarget, Runnable handlerDone) {
		if (listCards.isEmpty()) {
			handlerDone.run();
			return;
		}
		AnimationTracker tracker = new AnimationTracker(listCards.size());
		tracker.setOnTrackerAllFinished(handlerDone);
		for (Card3D card3D : listCards) {
			AnimationCardMove aniMove = new AnimationCardMove(card3D, zoneTarget);
			aniMove.setAnimationTracker(tracker);
			aniMove.play();
		}
	}

	/**
	 * Where a card goes when it is put into the trash: LRIG deck cards into the LRIG trash.
	 */
	public static GameConst.CardLocation getTrashLocation(CardIndex cardIndex) {
		if (cardIndex.getCardReference() == null) {
			return GameConst.CardLocation.TRASH;
		}
		return switch (cardIndex.getCardReference().getType()) {
			case LRIG, LRIG_ASSIST, ARTS, KEY, PIECE, RESONA -> GameConst.CardLocation.TRASH_LRIG;
			default -> GameConst.CardLocation.TRASH;
		};
	}

	/**
	 * The top cards of a zone, top first.
	 */
	public static List<Card3D> getTopCards(Zone zone, int num) {
		List<Card3D> listCards = new java.util.ArrayList<>();
		for (int i = 0; i < num && zone.getTopCard(i) != null; i++) {
			listCards.add(zone.getTopCard(i));
		}
		return listCards;
	}
}
