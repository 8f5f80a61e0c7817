/*
 * Resolves one battle between an attacking SIGNI and an opposing SIGNI. It queues an ActionBanish
 * on the opponent when both are still SIGNI on the field, the attacker's power is at least the
 * opponent's, and the opponent can be banished by the attacker. The attacker itself is never
 * banished by this action.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;

public class ActionAttackBattle extends GameAction<Void> {
	private final CardIndex cardIndex, cardIndexOP;
	
	public ActionAttackBattle(CardIndex cardIndex, CardIndex cardIndexOP) {
		this.cardIndex = cardIndex;
		this.cardIndexOP = cardIndexOP;
	}
	
	@Override
	protected void dispatch() {
		// Equal power is enough. For example, 5000 against 5000 banishes the opposing card, while
		// 4000 against 5000 banishes nothing.
		if (cardIndex.isSIGNIOnField() && cardIndexOP.isSIGNIOnField()
				&& cardIndex.getIndexedInstance().getPower().getValue()
				>= cardIndexOP.getIndexedInstance().getPower().getValue()
				&& cardIndexOP.getIndexedInstance().getRCRegistry()
				.getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_BANISHED)
				.check(cardIndexOP, cardIndex, null)
				== RuleCheck.RuleCheckState.OK) {
			ActionBanish action = new ActionBanish(cardIndexOP);
			action.setSourceCardIndex(cardIndex); // Preserve the source of this banish
			Game.getCurrentGame().getActionQueue().addAction(action);
		}
		
		setAsCompleted();
	}
}
