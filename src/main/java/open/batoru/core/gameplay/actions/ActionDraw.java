package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Game;
import open.batoru.core.gameplay.ActionQueue;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.PacketParser;

/**
 * A player draws cards from the top of the main deck; only the drawing player learns what they
 * are, from the server.
 */
public class ActionDraw extends GameAction<CardIndex> {

	private final Game.GamePlayerRole rolePlayer;
	private final int numCards;

	public ActionDraw(Game.GamePlayerRole rolePlayer, int numCards) {
		this.rolePlayer = rolePlayer;
		this.numCards = numCards;
	}

	private int getNumToDraw() {
		return Math.min(numCards, UtilCardMove.getZone(rolePlayer, GameConst.CardLocation.DECK_MAIN).getTotalCards());
	}

	@Override
	protected String getDataRequest() {
		return "DRAW|" + rolePlayer.getId() + "|" + getNumToDraw();
	}

	@Override
	protected void dispatch() {
		if (!isDataReceived() && getNumToDraw() > 0 && PlayerControl.isChoosingPlayer(rolePlayer)) {
			requestData();
			return;
		}
		Zone zoneDeck = UtilCardMove.getZone(rolePlayer, GameConst.CardLocation.DECK_MAIN);
		List<Card3D> listCards = UtilCardMove.getTopCards(zoneDeck, getNumToDraw());
		List<GameEvent> listEvents = new ArrayList<>();
		for (Card3D card3D : listCards) {
			getDataTable().add(card3D.getCardIndex());
			listEvents.add(new GameEvent(GameConst.GameEventId.DRAW, card3D.getCardIndex(), getSourceCardIndex(), getSourceAbility(), null));
		}
		UtilCardMove.moveCards(listCards, UtilCardMove.getZone(rolePlayer, GameConst.CardLocation.HAND), () -> {
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents.toArray(new GameEvent[0]));
			Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
			drawRestAfterRefresh(numCards - listCards.size());
			setAsCompleted();
		});
	}

	/**
	 * A deck that ran out during the draw is refreshed by the rule processing that follows: the
	 * actions waiting in the queue are put aside until the rest is drawn from the new deck.
	 */
	private void drawRestAfterRefresh(int numRest) {
		if (numRest == 0 || UtilCardMove.getZone(rolePlayer, GameConst.CardLocation.TRASH).getTotalCards() == 0) {
			return;
		}
		final ActionQueue queue = Game.getCurrentGame().getActionQueue();
		queue.suspendWaitingActions();
		Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
			ActionDraw actionRest = new ActionDraw(rolePlayer, numRest);
			actionRest.setOnActionCompleted(queue::resumeSuspendedActions);
			queue.addAction(actionRest);
		});
	}

	@Override
	protected void onDataReceived(PacketParser pp) {
		for (int i = 1; i < pp.getDataArgsNum(); i++) {
			CardIndex.getCardFromPacketData(pp.getDataArgument(i));
		}
	}
}
