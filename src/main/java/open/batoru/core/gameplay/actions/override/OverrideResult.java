/*
 * Chooses and runs one of several replacement ("override") actions that stand in for a source game
 * action, then reports whether the source was replaced. execThreadedActionOverride is the entry
 * point: with one candidate it is used directly, otherwise a queued integer choice picks one by
 * index, with owner-field highlighting and border animations around the choice. The chosen
 * OverrideAction builds an OverrideActionList, whose actions are queued in order by
 * execThreadedOverrideActionList. The outcome then re-queues the source action, runs a blocked
 * override's fallback, tries the next candidate, or schedules the overridden notification.
 * currentOverrideAction and previousBlockedOverrideResult are state shared between these steps.
 */
package open.batoru.core.gameplay.actions.override;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionEmpty;
import open.batoru.core.gameplay.actions.ActionManualChoiceAbility;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceInteger;
import open.batoru.core.gameplay.callback.CallbackGameAction;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.DataTable;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.FieldData;
import open.batoru.game.GameField;
import open.batoru.game.Zone;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.ui.UI;

public class OverrideResult {
	
	/**
	 * SUCCESS replaces the source; INTERRUPTED means a mandatory action failed;
	 * INTERRUPTED_BLOCKED means a queued action was blocked by an override that has a fallback;
	 * DONT_BLOCK means the list ran but the source should still happen.
	 */
	public enum OverrideExecResult {
		SUCCESS, INTERRUPTED, INTERRUPTED_BLOCKED, DONT_BLOCK;
	}
	
	/**
	 * Kept in insertion order, because the integer picked by the choice action is used directly as
	 * an index into this list.
	 */
	private final List<OverrideAction> overrideActions = new ArrayList<>();
	/**
	 * Set by execThreadedActionOverride, and advanced by switchToFallbackAction; the list runner
	 * reads its ability and flags.
	 */
	private OverrideAction currentOverrideAction;
	/**
	 * Written when a queued override action reports it was blocked, so the INTERRUPTED_BLOCKED
	 * branch can reach that other result's fallback action.
	 */
	private OverrideResult previousBlockedOverrideResult;
	/**
	 * Read from another OverrideResult's instance, which is why it is public.
	 */
	public GameAction<?> blockedOverrideFallbackAction;
	private final Game.GamePlayerRole roleOwner;
	private final GameAction<?> sourceAction;
	
	@SuppressWarnings("deprecation")
	public OverrideResult(Game.GamePlayerRole roleOwner, GameAction<?> sourceAction) {
		this.roleOwner = roleOwner;
		this.sourceAction = sourceAction;
	}
	
	public void addOverrideAction(OverrideAction action, GameEvent sourceEvent) {
		action.setSourceEvent(sourceEvent);
		overrideActions.add(action);
	}
	
	public List<OverrideAction> getOverrideActions() {
		return Collections.unmodifiableList(overrideActions);
	}
	
	@Deprecated
	public void setCurrentOverrideAction(OverrideAction overrideAction) {
		currentOverrideAction = overrideAction;
	}
	
	public OverrideAction getCurrentOverrideAction() {
		return currentOverrideAction;
	}
	
	public GameAction<?> getSourceOriginalAction() {
		return sourceAction;
	}
	
	/**
	 * Builds the choice between several candidates. Bit 1 of the override flags marks a skippable
	 * candidate: skipping is offered only if every candidate has it, else the bit is cleared on
	 * all. Example: flags 1, 1, 0 become 0, 0, 0 with no skip; flags 1, 1 keep their bits and
	 * allow skip.
	 */
	private GameAction<Integer> prepareOverrideActionChoice() {
		
		boolean allowSkip = false;
		
		Set<GameConst.CardLocation> sourceLocations;
		List<AnimationBorderIcon> listAniBorder;
		
		if (overrideActions.size() > 1) {
			if (overrideActions.stream().anyMatch(action -> (action.getOverrideFlags() & 1) == 0)) {
				overrideActions.forEach(action -> action.setOverrideFlags(action.getOverrideFlags() & ~1));
			} else {
				allowSkip = true;
			}
			
			sourceLocations = new HashSet<>();
			listAniBorder = new ArrayList<>();
			
			// Collects the distinct source zones once, so each zone gets a single border animation
			// even when several candidates share it.
			overrideActions.forEach(action -> sourceLocations.add(action.getSourceAbilityRC().getSourceCardIndex().getLocation()));
		} else {
			sourceLocations = null;
			listAniBorder = null;
		}
		
		GameAction<Integer> action;
		// The choosing player gets a manual ability choice; otherwise an ActionPlayerChoiceInteger
		// supplies the index.
		if (PlayerControl.isChoosingPlayer(roleOwner)) {
			action = new ActionManualChoiceAbility(overrideActions.stream().map(OverrideAction::getSourceAbilityRC).toList(), allowSkip,
				overrideActions.getFirst().getSourceEvent());
		} else {
			action = new ActionPlayerChoiceInteger();
		}
		
		// Highlights the owner's field and plays an ACTIVATE border on each zone that exists;
		// zones that resolve to null are skipped.
		action.setOnActionDispatched(() -> {
			GameField.highlightPlayerField(roleOwner);
			if (sourceLocations != null) {
				for (var location : sourceLocations) {
					Zone zone = FieldData.getZoneByLocation(roleOwner, location);
					if (zone == null) {
						continue;
					}
					AnimationBorderIcon aniBorder = new AnimationBorderIcon(
						zone, TargetFilter.TargetHint.ACTIVATE
					);
					aniBorder.play();
					listAniBorder.add(aniBorder);
				}
			}
		});
		
		// Undoes the dispatch visuals: clears the field highlight and stops every border animation
		// started above.
		action.setOnActionCompleted(() -> {
			GameField.highlightPlayerField(null);
			if (listAniBorder != null) {
				AnimationBorderIcon.stopAll(listAniBorder);
			}
		});
		
		action.treatAsMidEffAction();
		return action;
	}
	
	/**
	 * Steps to the next candidate, wrapping around. Example: three candidates with index 2 current
	 * gives index 0. With one or no candidate there is nothing to switch to, so it returns null.
	 */
	@Deprecated
	private OverrideAction switchToFallbackAction() {
		if (overrideActions.size() <= 1) {
			return null;
		}
		currentOverrideAction = overrideActions.get(
			(overrideActions.indexOf(currentOverrideAction) + 1) % overrideActions.size()
		);
		return currentOverrideAction;
	}
	
	public boolean isEmpty() {
		return overrideActions.isEmpty();
	}
	
	/**
	 * Returns true when the source action counts as replaced (or handed to a blocked override's
	 * fallback), false when the source was re-queued or nothing ran. Source actions tied to an
	 * ABILITY event are never re-queued.
	 */
	public boolean execThreadedActionOverride(CallbackGameAction callbackAction) {
		if (overrideActions.size() == 1) {
			currentOverrideAction = overrideActions.getFirst();
		} else {
			GameAction<Integer> actionChoice = prepareOverrideActionChoice();
			actionChoice.setCallbackAction(callbackAction);
			Game.getCurrentGame().getActionQueue().addAction(actionChoice);
		
			final int arrayId = actionChoice.getDataTable().get();
			// An index of -1 means the choice was skipped, so the source action is reset and
			// queued to run normally.
			if (arrayId == -1) {
				if (overrideActions.getFirst().getActionEvent() != GameConst.GameEventId.ABILITY) {
					sourceAction.reset();
					Game.getCurrentGame().getActionQueue().addAction(sourceAction);
				}
				return false;
			}
			currentOverrideAction = overrideActions.get(arrayId);
		}
		
		OverrideActionList list = currentOverrideAction.prepareOverrideActionList(this);
		OverrideExecResult execResult = execThreadedOverrideActionList(list, callbackAction);
		if (execResult != OverrideExecResult.SUCCESS) {
			if (execResult == OverrideExecResult.DONT_BLOCK) {
				if (currentOverrideAction.getActionEvent() != GameConst.GameEventId.ABILITY) {
					sourceAction.reset();
					Game.getCurrentGame().getActionQueue().addAction(sourceAction);
				}
			} else if (execResult == OverrideExecResult.INTERRUPTED_BLOCKED) {
				
				// Queue two empty filler actions ahead of the blocked override's fallback action.
				for (int i = 0; i < 2; i++) {
					GameAction<?> filler = new ActionEmpty<>();
					filler.setCallbackAction(callbackAction);
					Game.getCurrentGame().getActionQueue().addAction(filler);
				}
				
				GameAction<?> action = previousBlockedOverrideResult.blockedOverrideFallbackAction;
				action.setAsNonOverridableAction();
				action.setCallbackAction(callbackAction);
				
				// The fallback runs as non-overridable, so it cannot trigger another override, and
				// the CardIndex it produces is added to the source action's data so the source
				// shows that result.
				Game.getCurrentGame().getActionQueue().addAction(action);
				((DataTable) sourceAction.getDataTable()).add((CardIndex)
					action.getDataTable().get()
				);
				
				return true;
			} else if (switchToFallbackAction() != null) {
				// On INTERRUPTED, the next candidate is tried once; its own outcome is not
				// checked, and false is returned either way.
				list = currentOverrideAction.prepareOverrideActionList(this);
				execThreadedOverrideActionList(list, callbackAction);
			} else if (currentOverrideAction.getActionEvent() != GameConst.GameEventId.ABILITY) {
				sourceAction.reset();
				Game.getCurrentGame().getActionQueue().addAction(sourceAction);
			}
			return false;
		}
		
		// Damage and crush overrides flash the owner's life cloth zone green; the UI call goes
		// through Platform.runLater because it must run on the JavaFX thread.
		if (
			currentOverrideAction.getSourceEvent().getId() == GameConst.GameEventId.DAMAGE ||
			currentOverrideAction.getSourceEvent().getId() == GameConst.GameEventId.CRUSH
		) {
			Platform.runLater(() -> UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
				roleOwner).getLifeClothZone().flashZoneMesh(Color.GREEN)
			);
		}
		
		// Deferred until rule processing finishes, so the source action is told it was overridden
		// and waiting effects resolve only after the current rules pass.
		Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
			sourceAction.callOnActionOverridden();
			Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
		});
		
		return true;
	}
	
	/**
	 * Queues each list action in turn and stops at the first blocked action whose override has a
	 * fallback, or at the first mandatory action that did not succeed.
	 */
	private OverrideExecResult execThreadedOverrideActionList(
	OverrideActionList list, CallbackGameAction callbackAction) {
		for (int i = 0; i < list.getTotalActions(); i++) {
			GameAction<?> action = list.getAction(i, 0);
			// When the list preserves sources, the action is credited to the list's source event;
			// otherwise to the chosen override's ability and its card.
			action.setSourceAbility(list.shouldPreserveSources() ?
				list.getSourceEvent().getSourceAbility() :
				currentOverrideAction.getSourceAbilityRC()
			);
			action.setSourceCardIndex(list.shouldPreserveSources() ?
				list.getSourceEvent().getSourceCardIndex() :
				currentOverrideAction.getSourceAbilityRC().getSourceCardIndex()
			);
			action.setSourceCost(list.getSourceEvent().getSourceCost());
			
			action.setCallbackAction(callbackAction);
			Game.getCurrentGame().getActionQueue().addAction(action);
			
			if (action.isBlocked()) {
				previousBlockedOverrideResult = action.getSourceOverrideResult();
				if (previousBlockedOverrideResult.blockedOverrideFallbackAction != null) {
					return OverrideExecResult.INTERRUPTED_BLOCKED;
				}
			}
			
			if (!action.isNonMandatoryAction() && !action.isSuccessful()) {
				return OverrideExecResult.INTERRUPTED;
			}
		}
		
		// With preserved sources, a CardIndex produced by the first action is copied into the
		// source action's data table.
		if (list.shouldPreserveSources() &&
		list.getAction(0) != null &&
		list.getAction(0).getDataTable().get() instanceof CardIndex cardIndex) {
			((DataTable) sourceAction.getDataTable()).add(cardIndex);
		}
		
		// Bit 2 of the override flags turns a completed run into DONT_BLOCK, so the source action
		// is still queued afterwards.
		return (currentOverrideAction.getOverrideFlags() & 2) == 0 ?
		OverrideExecResult.SUCCESS :
		OverrideExecResult.DONT_BLOCK;
	}
}
