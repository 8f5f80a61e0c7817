package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.RuleCheckCanAttackSIGNIZone;
import open.batoru.data.ability.events.EventAttack;
import open.batoru.data.ability.events.EventAttackBattle;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game.overlay.log.events.LogEventAttackSIGNI;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class ActionAttackBattlePre extends GameAction<CardIndex> {
	private final RuleCheckCanAttackSIGNIZone.SIGNIZoneAttackPositionGroup groupAtkTargets;
	private final EventAttack eventAttack;
	
	private boolean shouldDoDamage;
	
	public ActionAttackBattlePre(RuleCheckCanAttackSIGNIZone.SIGNIZoneAttackPositionGroup groupAtkTargets,
			EventAttack eventAttack) {
		this.groupAtkTargets = groupAtkTargets;
		this.eventAttack = eventAttack;
	}
	
	@Override
	protected void dispatch() {
		GameConst.SIGNIZonePosition zonePositionOwn = GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(
				getSourceCardIndex().getLocation());
						
		// The attacker must still be in a SIGNI zone on the field. Otherwise the attack ends with
		// no battle and no damage.
		if (zonePositionOwn == null || !getSourceCardIndex().isSIGNIOnField()) {
			eventAttack.callOnAttackEnd(false);
			setAsCompleted();
			return;
		}

		Game.GamePlayerRole rolePlayerOpponent = Game.GamePlayerRole.getOpponentRole(
				getSourceCardIndex().getIndexedInstance().getCurrentOwner());
		
		List<CardIndex> cardsToBattle = new ArrayList<>();
		// Every allowed zone is visited, so one attack can battle several SIGNI.
		Arrays.stream(GameConst.SIGNIZonePosition.values())
				.filter(zonePosition -> groupAtkTargets.getState(zonePosition)
				== SIGNIZoneRuleCheck.SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW)
				.forEach(zonePosition -> {
			ZoneSIGNI zoneSIGNIOP = UI.getTabGame().getFieldScene().getGameField()
					.getPlayerFieldByRole(rolePlayerOpponent).getSIGNIZone(zonePosition);
			Card3D card3DOP = zoneSIGNIOP.getTopCard();
			boolean isOppositeZone = zonePosition
					== GameConst.SIGNIZonePosition.getOppositeSIGNIPosition(zonePositionOwn);
			
			// With the ASSASSIN attack modifier flag set, a card in the opposite zone is passed
			// over. That zone is then treated as empty, so damage can follow.
			if (Card3D.isFaceUpOnField(card3DOP)
					&& ((getSourceCardIndex().getIndexedInstance().getAttackModifierFlags().getValue()
					& GameConst.AttackModifierFlag.ASSASSIN) == 0
					|| !isOppositeZone)) {
				// Can battle with this card
				
				// Before the battle actually resolves, update the log
				setLogEvent(new LogEventAttackSIGNI(getSourceCardIndex(), card3DOP.getCardIndex()));

				Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(
						new EventAttackBattle(getSourceCardIndex(), card3DOP.getCardIndex()),
						new EventAttackBattle(card3DOP.getCardIndex(), getSourceCardIndex()));
				// Don't wait for the battle to fully resolve yet to perform more than 1 battle in sequence
				cardsToBattle.add(card3DOP.getCardIndex());
			}
			else if (isOppositeZone) {
				// Nothing to battle in the opposite zone
				if (groupAtkTargets.getAttackState(zonePosition)
						== RuleCheckCanAttackSIGNIZone.SIGNIZoneAttackPositionGroup.AttackZoneState.DEFAULT) {
					// Shall do damage
					shouldDoDamage = true;
				}
				else {
					// Cannot do damage
					zoneSIGNIOP.flashZoneMesh(Color.RED);
				}
			}
		});
		
		Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() ->
				Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
			// Battle actions and ActionDamage should be added as soon as the creation of effects is finished
			ActionAttackBattle prevAction = null;
			// Battles are chained through setAtOnce with their index and count. All but the last
			// are mid-effect actions.
			if (!cardsToBattle.isEmpty()) {
				for (int i = 0; i < cardsToBattle.size(); i++) {
					ActionAttackBattle action = new ActionAttackBattle(getSourceCardIndex(), cardsToBattle.get(i));
					action.setAtOnce(prevAction, i, cardsToBattle.size());
					
					prevAction = action; // Just do these actions one after the other
					
					if (i != cardsToBattle.size() - 1) {
						action.treatAsMidEffAction();
					}
					
					Game.getCurrentGame().getActionQueue().addAction(action);
				}
			}
			
			// When damage is queued, attack end is reported only by the damage action, even if
			// battles were queued too.
			if (shouldDoDamage) {
				// Log the attack on the player
				LogEventAttackSIGNI logEventAttackSIGNI = new LogEventAttackSIGNI(getSourceCardIndex());
				FX.run(() -> setLogEvent(logEventAttackSIGNI));

				ActionDamage action = new ActionDamage(rolePlayerOpponent);
				action.setSourceCardIndex(getSourceCardIndex()); // Preserve the source card of this action
				action.setOnActionCompleted(() -> Game.getCurrentGame().getIdleStateCoordinator().setOnNextIdle(() ->
						eventAttack.callOnAttackEnd(action.isSuccessful())));
				action.setOnActionOverridden(() -> eventAttack.callOnAttackEnd(false));
				Game.getCurrentGame().getActionQueue().addAction(action);
			}
			else {
				// Every path reports callOnAttackEnd exactly once. With no battle and no damage,
				// it is reported now.
				if (prevAction == null) {
					eventAttack.callOnAttackEnd(false);
				}
				else {
					// There was a battle
					prevAction.setOnActionCompleted(() -> Game.getCurrentGame().getIdleStateCoordinator().setOnNextIdle(() ->
							eventAttack.callOnAttackEnd(false)));
					prevAction.setOnActionOverridden(() -> eventAttack.callOnAttackEnd(false));
				}
			}
		}));
		
		// The callback above is registered before waiting effects are resolved, so it is in place
		// when processing finishes.
		Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
		
		setAsCompleted();
	}
}
