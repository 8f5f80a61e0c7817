/*
 * Runs an attack by a SIGNI or LRIG. It marks the attacker ATTACKING, reads the cost lists for
 * landing the attack and the SIGNI zones it may hit, and fires the attack event, first resolving
 * crossed heaven if it applies. The attack only lands after effect processing finishes, then rule
 * processing, then the next idle state. A landing attack is queued as ActionAttackBattlePre for a
 * SIGNI or ActionAttackLRIG for an LRIG, sometimes after a cost is chosen and paid. Every failure
 * path goes through dispatchAttackDisable. The deferred callbacks share cardIndex, instanceId and
 * groupAtkTargets and may rewrite them.
 */
package open.batoru.core.gameplay.actions;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.card.RuleCheckCanAttackSIGNIZone;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventAttack;
import open.batoru.data.ability.events.EventHeaven;
import open.batoru.game.FieldZoneCrossIndicator;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneLRIG;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game.animations.AnimationCardRotate;
import open.batoru.game.animations.AnimationHeaven;
import open.batoru.game.animations.AnimationTexturedMeshFlash;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.ui.UI;

public class ActionAttack extends GameAction<CardIndex> {
	/**
	 * Replaced inside the deferred callback when the event's active attacker is another card. Used
	 * afterwards by dispatchAttack and dispatchAttackDisable.
	 */
	private CardIndex cardIndex;
	/**
	 * Instance seen at dispatch time. A different instance at idle time means the card was
	 * replaced, and the attack is dropped.
	 */
	private int instanceId;

	private final EventAttack eventAttack;
	private RuleCheckCanAttackSIGNIZone.SIGNIZoneAttackPositionGroup groupAtkTargets;
	private Game.GamePlayerRole rolePlayer, rolePlayerOpponent;

	public ActionAttack(CardIndex cardIndex, EventAttack eventAttack) {
		this.cardIndex = cardIndex;
		this.eventAttack = eventAttack;
	}
	
	@Override
	protected void dispatch() {
		rolePlayer = cardIndex.getIndexedInstance().getCurrentOwner();
		rolePlayerOpponent = Game.GamePlayerRole.getOpponentRole(rolePlayer);
		
		// When an override action takes the event, the method returns before the flag is set or
		// any callback is registered.
		if (applyActiveOverrideActions(cardIndex.getCurrentOwnerSafe(), eventAttack)) {
			return;
		}
		// The ATTACKING flag stays on the attacker for the whole attack, and only dispatchAttackDisable
		// removes it. Constant abilities are recomputed so they see the flag.
		cardIndex.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.ATTACKING);
		Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
		
		// Cost lists the attacker must choose from to land the attack. An empty list lets the
		// attack land with no payment.
		List<AbilityCostList> dataCostListsLandAttack = ((AbilityCost) cardIndex.getIndexedInstance()
				.getRCRegistry()
				.getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_LAND_ATTACK)
				.check(cardIndex))
				.getSourceCostList()
				.getSourceDataCostLists();
		RuleCheckCanAttackSIGNIZone ruleCheckCanAttackSIGNIZone = (RuleCheckCanAttackSIGNIZone) cardIndex.getIndexedInstance()
				.getRCRegistry()
				.getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.MUST_ATTACK_SIGNI_ZONE);
		// Zones the attacker may target. Recomputed at idle time only if the card's location has
		// changed by then.
		groupAtkTargets = ruleCheckCanAttackSIGNIZone.check(cardIndex);
		
		instanceId = cardIndex.getIndexedInstance().getInstanceId();
		// Location at declaration, compared at idle time to detect a zone move during event
		// processing.
		GameConst.CardLocation location = cardIndex.getLocation();
		
		// Registered before processAbilities below, so these callbacks wait for the processing
		// that the attack event itself triggers.
		Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() ->
				Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
					
			CardIndex activeAttacker = eventAttack.getActiveAttacker();
			// Effects may redirect the attack to another card through the event. Later checks and
			// actions then follow that card.
			if (cardIndex != activeAttacker) {
				cardIndex = activeAttacker;
				
				// With no instance, instanceId keeps the old value. The idle check then drops the
				// attack because getIndexedInstance is null.
				if (activeAttacker.getIndexedInstance() != null) {
					instanceId = activeAttacker.getIndexedInstance().getInstanceId();
				}
			}
			
			Game.getCurrentGame().getIdleStateCoordinator().setOnNextIdle(() -> {
				// The attack is dropped without a red flash, and the ATTACKING flag stays set, if the
				// attacker left the SIGNI/LRIG zones, is face down, or is now a different
				// instance.
				if ((!GameConst.CardLocation.isSIGNI(cardIndex.getLocation())
					&& !GameConst.CardLocation.isLRIG(cardIndex.getLocation()))
					|| !cardIndex.isFaceUp()
					|| cardIndex.getIndexedInstance() == null
					|| cardIndex.getIndexedInstance().getInstanceId() != instanceId) {
					return;
				}
				if (cardIndex.getLocation() != location) {
					// Zone change during event processing -- recheck attack targets
					groupAtkTargets = ruleCheckCanAttackSIGNIZone.check(cardIndex);
				}
				
				// All three must pass: the turn is not terminated, the opponent can be attacked by
				// this card, and the card can land its attack. Any failure clears the flag with a
				// red flash.
				if (!Game.getCurrentGame().getGameRules().isTurnTerminated()
						&& Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerOpponent).getRuleCheck(
								PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_BE_ATTACKED).check(rolePlayerOpponent, cardIndex)
						== RuleCheck.RuleCheckState.OK
						&& cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_LAND_ATTACK)
						.check(cardIndex)
						== RuleCheck.RuleCheckState.OK) {
					// Attack is OK

					if (dataCostListsLandAttack.isEmpty()) {
						dispatchAttack();
					}
					else {
						GameAction<Integer> action;
						// The choosing player picks a cost list in a manual dialog. Otherwise an
						// ActionPlayerChoiceInteger supplies the chosen index.
						if (PlayerControl.isChoosingPlayer(rolePlayer)) {
							action = new ActionManualChoiceCost(dataCostListsLandAttack);
						}
						else {
							action = new ActionPlayerChoiceInteger();
						}
						action.setOnActionCompleted(() -> {
							if (ActionPayCost.isCostActionSuccessful(action)) {
								// The action's data table holds the index into
								// dataCostListsLandAttack. For example, 1 picks the second cost
								// list.
								AbilityCostList costListChosen = dataCostListsLandAttack.get(action.getDataTable().get());

								// A chosen list that cannot be paid cancels the attack without
								// queuing a payment.
								if (costListChosen.canBePaid()) {
									// Runs after payment is handled. Only a fully paid list lets
									// the attack proceed.
									costListChosen.setOnCostHandledAll(() -> {
										if (costListChosen.isPaid()) {
											dispatchAttack();
										}
										else {
											dispatchAttackDisable();
										}
									});
									Game.getCurrentGame().getActionQueue().addAction(new ActionPayCost(costListChosen));
								}
								else {
									dispatchAttackDisable();
								}
							}
							else {
								dispatchAttackDisable();
							}
						});
						action.treatAsMidEffAction();
						Game.getCurrentGame().getActionQueue().addAction(action);
					}
				}
				else {
					dispatchAttackDisable();
				}
			});
		}));
		
		// A crossed SIGNI resolves heaven first. That path then fires the attack event itself once
		// any rotation animations end.
		if (cardIndex.getZoneByLocation() instanceof ZoneSIGNI && cardIndex.getIndexedInstance().isCrossed()) {
			dispatchAttackCheckCrossedHeaven();
		}
		else {
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(eventAttack);
		}
		
		// Completes at once. Landing, cost payment and battle run later in the registered
		// callbacks.
		setAsCompleted();
	}
	
	/**
	 * Heaven is reached on a side where the attacker has that side's cross flag and the
	 * neighbouring top card is DOWNED. Both indicators become HEAVEN, and EventHeaven fires
	 * once per card.
	 */
	private void dispatchAttackCheckCrossedHeaven() {
		// The set keeps each card once, in insertion order. A SIGNI crossed on both sides with
		// both neighbours downed yields three cards (attacker, left, right), so EventHeaven fires
		// three times, not four.
		Set<CardIndex> listCardsToReachHeaven = new LinkedHashSet<>();

		// Field of the attacking card's current owner
		PlayerField field = UI.getTabGame().getFieldScene().getGameField()
				.getPlayerFieldByRole(cardIndex.getIndexedInstance().getCurrentOwner());
		
		// Counts the rotation animations added below. Each goes into the sequence slot at the
		// current count, and the count then grows by one.
		AnimationTracker tracker = new AnimationTracker(0);
		TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, 2);
		
		for (FieldZoneCrossIndicator.CrossPosition position : FieldZoneCrossIndicator.CrossPosition.values()) {
			// LEFT checks CROSSED_LEFT; every other position checks CROSSED_RIGHT.
			int flagCrossedState = position == FieldZoneCrossIndicator.CrossPosition.LEFT ? GameConst.CardStateFlag.CROSSED_LEFT
					: GameConst.CardStateFlag.CROSSED_RIGHT;
			if (cardIndex.getIndexedInstance().isState(flagCrossedState)) {
				GameConst.CardLocation locationOther = position == FieldZoneCrossIndicator.CrossPosition.LEFT ? GameConst.CardLocation.getLeftSIGNILocation(cardIndex.getLocation())
						: GameConst.CardLocation.getRightSIGNILocation(cardIndex.getLocation());
				GameConst.SIGNIZonePosition zonePosOther = GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(locationOther);
				ZoneSIGNI zoneSIGNIOther = field.getSIGNIZone(zonePosOther);
				// The neighbour's top card is the card whose DOWNED state decides heaven on that
				// side.
				CardIndex cardIndexOther = zoneSIGNIOther.getTopCard().getCardIndex();
				
				if (cardIndexOther.getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED)) {
					ZoneSIGNI zoneSIGNIOwn = (ZoneSIGNI) cardIndex.getZoneByLocation();
					zoneSIGNIOwn.getZoneCrossIndicator(position).setState(FieldZoneCrossIndicator.CrossState.HEAVEN);
					// The neighbour's indicator on the side facing the attacker also turns HEAVEN.
					// The attacker's LEFT pairs with the neighbour's RIGHT, and the reverse.
					zoneSIGNIOther.getZoneCrossIndicator(position == FieldZoneCrossIndicator.CrossPosition.LEFT ? FieldZoneCrossIndicator.CrossPosition.RIGHT : FieldZoneCrossIndicator.CrossPosition.LEFT)
							.setState(FieldZoneCrossIndicator.CrossState.HEAVEN);
					AnimationHeaven aniHeaven = new AnimationHeaven(zoneSIGNIOwn, position);
					aniHeaven.play();
					
					// The downed neighbour should sit at 90 degrees on the left, or -90 on the
					// right. Only a card at another angle gets a rotation animation.
					int expectedAngle = position == FieldZoneCrossIndicator.CrossPosition.LEFT ? 90 : -90;
					if (cardIndexOther.getSourceCard3D().getRotateZ() != expectedAngle) {
						AnimationCardRotate aniFixAngle = new AnimationCardRotate(cardIndexOther.getSourceCard3D(), expectedAngle);
						aniFixAngle.setAnimationTracker(tracker);
						seqAni.getAnimationList(tracker.getMaxCount()).add(aniFixAngle);
						tracker.setMaxCount(tracker.getMaxCount() + 1);
					}
					
					listCardsToReachHeaven.add(cardIndex);
					listCardsToReachHeaven.add(cardIndexOther);
				}
			}
		}
		
		// Each heaven event is processed and waited for before the attack event is fired.
		listCardsToReachHeaven.forEach(cardIndex -> {
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(new EventHeaven(cardIndex));
			
			ZoneSIGNI zoneSIGNI = (ZoneSIGNI) cardIndex.getZoneByLocation();
			AnimationTexturedMeshFlash aniFlash = new AnimationTexturedMeshFlash(
					zoneSIGNI.getZoneMesh(), zoneSIGNI.getDefaultColor(), Color.GOLD, true, 275);
			aniFlash.play();
		});
		
		// A count of zero means no card needed rotating, so the attack event fires at once.
		if (tracker.getMaxCount() == 0) {
			// No rotation animations -- proceed with the attack
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(eventAttack);
		}
		else {
			// Marking the game busy holds back idle callbacks until the rotations finish and the
			// attack event fires.
			Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(seqAni);
			tracker.setOnTrackerAllFinished(() -> {
				Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(seqAni);
				Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(eventAttack);
			});
			seqAni.play();
		}
	}
	
	/**
	 * Clears the ATTACKING flag, which was set in dispatch.
	 */
	private void dispatchAttackDisable() {
		// Removing this flag ends the attack state set in dispatch. The flash only shows the
		// player that the attack failed.
		cardIndex.getIndexedInstance().getCardStateFlags().removeValue(GameConst.CardStateFlag.ATTACKING);
		
		if (!Game.getCurrentGame().getGameRules().isTurnTerminated()) { // No flashes if the turn was terminated
			if (GameConst.CardLocation.isSIGNI(cardIndex.getLocation())) {
				((ZoneSIGNI) cardIndex.getZoneByLocation()).getZoneArrow().flash(Color.RED);
			}
			else if (GameConst.CardLocation.isLRIG(cardIndex.getLocation())) {
				((ZoneLRIG) cardIndex.getZoneByLocation()).flashZoneMesh(Color.RED);
			}
			
		}
	}
	
	/**
	 * Queues ActionAttackBattlePre for a SIGNI, carrying the target group, or ActionAttackLRIG for
	 * an LRIG. A card in neither zone gets nothing queued.
	 */
	private void dispatchAttack() {
		if (GameConst.CardLocation.isSIGNI(cardIndex.getLocation())) {
			ActionAttackBattlePre actionBattle = new ActionAttackBattlePre(groupAtkTargets, eventAttack);
			actionBattle.setSourceCardIndex(cardIndex);
			Game.getCurrentGame().getActionQueue().addAction(actionBattle);
		}
		else if (GameConst.CardLocation.isLRIG(cardIndex.getLocation())) {
			ActionAttackLRIG actionAttackLRIG = new ActionAttackLRIG(eventAttack);
			actionAttackLRIG.setSourceCardIndex(cardIndex);
			Game.getCurrentGame().getActionQueue().addAction(actionAttackLRIG);
		}
	}
}
