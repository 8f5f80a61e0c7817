/*
 * Pays an ability's costs on a callback thread. When a source event is given, optional costs are
 * settled first: reduction, bet and additional costs for CheckZoneAbility, encore for ARTSAbility,
 * then the mode choice for ModalAbility. Each one queues a choice action, manual for the choosing
 * player and ActionPlayerChoiceInteger otherwise, and pays when its data is 1. The main cost list
 * is then paid and, with a source event, an ActionEffectActivateResolve is queued. The run ends by
 * clearing the cost-paying state and resuming the halted callback. Sidebar updates go through
 * Platform.runLater because this is not the JavaFX thread.
 */
package open.batoru.core.gameplay.callback;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.ActionEffectActivateResolve;
import open.batoru.core.gameplay.actions.ActionManualChoice;
import open.batoru.core.gameplay.actions.ActionManualChoiceMode;
import open.batoru.core.gameplay.actions.ActionPayCost;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceInteger;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceMode;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.data.ability.ARTSAbility;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.ModalAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.modifiers.CostModifier;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class CostCallbackThread extends CallbackThread {

	private final AbilityCostList costList;
	private final GameEvent sourceEvent;
	
	public CostCallbackThread(ActionPayCost sourceAction, AbilityCostList costList, GameEvent sourceEvent) {
		super(sourceAction);
		this.costList  = costList;
		this.sourceEvent = sourceEvent;
	}
	
	@Override
	public void run() {
		Ability ability = getSourceAction().getSourceAbility();
		
		if (sourceEvent != null) {
			if (ability instanceof CheckZoneAbility checkZoneAbility) {
				payReductionCost(checkZoneAbility);
				payBetCost(checkZoneAbility);
				payAdditionalCost(checkZoneAbility);
			}
			if (ability instanceof ARTSAbility artsAbility) {
				payEncoreCost(artsAbility);
			}
			if (ability instanceof ModalAbility modalAbility) {
				chooseEffectModes(modalAbility);
			}
		}
		
		// A null or empty cost list pays nothing, but the cleanup below still runs.
		if (costList != null && !costList.getDataArray().isEmpty()) {
			costList.payAll();
		}
		
		// Clears the callback action that AbilityCost holds statically, so it does not carry over
		// to later cost payments.
		AbilityCost.setCallbackAction(null);
		
		if (sourceEvent != null) {
			ability.setLastCostCallbackAction(null);
			Game.getCurrentGame().getActionQueue().addAction(new ActionEffectActivateResolve(ability, sourceEvent));
		}
		
		// Runs last, after the resolve action has been queued, and then wakes the callback that
		// was halted for this payment.
		ActionPayCost.resetIsPayingCostsState();
		getSourceAction().resumeHaltedCallback();
	}
	
	/**
	 * A minimum forced payment count of 0 makes the reduction or bet-as-reduction cost optional
	 * and asks the player; any other count pays it without asking.
	 */
	private void payReductionCost(CheckZoneAbility ability) {
		AbilityCostList reductionPayCostList = ability.getReductionPayCostList();
		if (reductionPayCostList == null) {
			return;
		}
		
		boolean mustPayReductionCost;
		if (ability.getReductionForcedPaymentMinCount() == 0) {
			GameAction<Integer> action;
			
			if (PlayerControl.isChoosingPlayer(ability.getSourceCardIndex().getCurrentOwnerSafe())) {
				action = new ActionManualChoice(
					ability, LanguageParser.getString(
						!ability.isBetReductionCost() ? "UI_GAME_WINDOW_PAY_TITLE_REDUCTION" : "UI_GAME_WINDOW_TITLE_BET"
					)
				);
				
				// Lock the choice when the reduction/Bet cost cannot be paid.
				if (!reductionPayCostList.canBePaid()) {
					((ActionManualChoice) action).setLocked(true);
				}
			} else {
				action = new ActionPlayerChoiceInteger();
			}
			
			action.treatAsMidEffAction();
			action.setCallbackAction(getSourceAction());
			
			Game.getCurrentGame().getActionQueue().addAction(action);
			mustPayReductionCost = action.getDataTable().get() == 1;
		} else {
			mustPayReductionCost = true;
		}
		
		if (mustPayReductionCost) {
			Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(
				ability, LanguageParser.getString(
					!ability.isBetReductionCost() ? 
						"UI_GAME_SIDEBAR_CHOICE_COST_REDUCTION" : "UI_GAME_SIDEBAR_CHOICE_COST_BET"
				)
			));
			
			reductionPayCostList.payAll();
			
			if (ability.isBetReductionCost()) {
				ability.setHasUsedBet();
			}
			
			// The paid count comes from the first cost in the list. In REDUCE mode the reduction
			// string is repeated once per payment, so 3 payments give it three times; in any other
			// mode it appears once. With 0 payments no modifier is set.
			int numPaid = reductionPayCostList.getDataArray().getFirst().getPaidNumWithResult();
			if (numPaid > 0) {
				String reducedEnerCostString = ability.getReductionEnerCostString().repeat(
					ability.getReductionCostModifierMode() == CostModifier.ModifierMode.REDUCE ? numPaid : 1
				);
					
				CostModifier costModifier = new CostModifier(() -> {
					return new EnerCost(reducedEnerCostString);
				}, ability.getReductionCostModifierMode());
				
				ability.setReductionCostModifier(costModifier);
			}
		}
	}
	
	/**
	 * Only the first additional cost list is offered, and only when it can be paid; nothing is
	 * asked otherwise.
	 */
	private void payAdditionalCost(CheckZoneAbility ability) {
		if (ability.getAdditionalCostLists().isEmpty()) {
			return;
		}
		
		final AbilityCostList costListAdditional = ability.getAdditionalCostLists().getFirst();
		if (!costListAdditional.canBePaid()) {
			return;
		}
		
		GameAction<Integer> action;
		if (PlayerControl.isChoosingPlayer(ability.getSourceCardIndex().getCurrentOwnerSafe())) {
			action = new ActionManualChoice(ability, LanguageParser.getString("UI_GAME_WINDOW_PAY_TITLE_ADDITIONAL"));
		} else {
			action = new ActionPlayerChoiceInteger();
		}
		
		action.treatAsMidEffAction();
		action.setCallbackAction(getSourceAction());
		
		Game.getCurrentGame().getActionQueue().addAction(action);
		
		if (action.getDataTable().get() == 1) {
			Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(
				ability, LanguageParser.getString("UI_GAME_SIDEBAR_CHOICE_COST_ADDITIONAL")
			));
			costListAdditional.payAll();
			ability.setHasPaidAdditionalCost();
		}
	}
	
	/**
	 * Skipped when the bet is the reduction cost, since payReductionCost already handled it. After
	 * paying, updateDynamicCost recomputes the ability's cost.
	 */
	private void payBetCost(CheckZoneAbility ability) {
		if (ability.isBetReductionCost() || ability.getBetCostLists().isEmpty()) {
			return;
		}
		
		final AbilityCostList costListBet = ability.getBetCostLists().getFirst();
		if (!costListBet.canBePaid()) {
			return;
		}
		
		GameAction<Integer> action;
		if (PlayerControl.isChoosingPlayer(ability.getSourceCardIndex().getCurrentOwnerSafe())) {
			action = new ActionManualChoice(ability, LanguageParser.getString("UI_GAME_WINDOW_PAY_TITLE_BET"));
		} else {
			action = new ActionPlayerChoiceInteger();
		}
		
		action.treatAsMidEffAction();
		action.setCallbackAction(getSourceAction());
		
		Game.getCurrentGame().getActionQueue().addAction(action);
		
		if (action.getDataTable().get() == 1) {
			Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(
				ability, LanguageParser.getString("UI_GAME_SIDEBAR_CHOICE_COST_BET")
			));
			costListBet.payAll();
			ability.setHasUsedBet();
			ability.updateDynamicCost();
		}
	}
	
	/**
	 * Only the first encore cost list is offered, and only if it can be paid; choosing 1 pays it
	 * and marks encore as used.
	 */
	private void payEncoreCost(ARTSAbility ability) {
		if (ability.getEncoreCostLists().isEmpty()) {
			return;
		}
		
		final AbilityCostList costListEncore = ability.getEncoreCostLists().getFirst();
		if (!costListEncore.canBePaid()) {
			return;
		}
		
		GameAction<Integer> action;
		if (PlayerControl.isChoosingPlayer(ability.getSourceCardIndex().getCurrentOwnerSafe())) {
			action = new ActionManualChoice(ability, LanguageParser.getString("UI_GAME_WINDOW_PAY_TITLE_ENCORE"));
		} else {
			action = new ActionPlayerChoiceInteger();
		}
		
		action.treatAsMidEffAction();
		action.setCallbackAction(getSourceAction());
		
		Game.getCurrentGame().getActionQueue().addAction(action);
		
		if (action.getDataTable().get() == 1) {
			Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(
				ability, LanguageParser.getString("UI_GAME_SIDEBAR_CHOICE_COST_ENCORE")
			));
			costListEncore.payAll();
			ability.setHasUsedEncore();
		}
	}
	
	/**
	 * A null minimum pick count means there are no modes to choose. onModesChosenPre runs before
	 * the choice, and the chosen modes are stored before the sidebar shows them with the repeat
	 * tracker.
	 */
	private void chooseEffectModes(ModalAbility ability) {
		if (ability.getModeChoiceMinPicks() == null) {
			return;
		}
		
		ability.onModesChosenPre();
		
		GameAction<Integer> action;
		if (PlayerControl.isChoosingPlayer(ability.getSourceCardIndex().getCurrentOwnerSafe())) {
			action = new ActionManualChoiceMode(ability);
		} else {
			action = new ActionPlayerChoiceMode(ability);
		}
		
		action.treatAsMidEffAction();
		action.setCallbackAction(getSourceAction());
		Game.getCurrentGame().getActionQueue().addAction(action);
		
		ability.setChosenModes(action.getDataTable().get());
		Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenModes(
			ability, ability.getChosenModes(), ability.getModalChoiceRepeatTracker()
		));
	}
}
