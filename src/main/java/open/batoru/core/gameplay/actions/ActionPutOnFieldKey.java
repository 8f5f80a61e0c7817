/*
 * Plays a Key card from validation to field entry. dispatch drops unresolved or non-Key cards and
 * rejects a Key whose LRIG type does not fit the top LRIG. It applies any cost modifier, checks
 * that some cost list is affordable, then queues a cost choice and completes at once. When a
 * choice succeeds, a payment action is queued, and its all-handled callback restores the modifier
 * and calls dispatchActivate. dispatchActivate flashes the Key, moves it to the key zone, then
 * runs rule processing followed by the enter event. A fake receiver, if present, has its data
 * requests locked from payment until activation ends.
 */
package open.batoru.core.gameplay.actions;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.data.CardConst;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.events.EventEnter;
import open.batoru.data.ability.modifiers.CostModifier;
import open.batoru.game.PlayerField;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationFlashKey;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Puts a Key card on field.
 */
public class ActionPutOnFieldKey extends GameAction<CardIndex> {
  private final CardIndex cardIndex;
  /**
   * May be null; every modify and restore call is guarded by a null check.
   */
  private final CostModifier costModifier;

  protected ActionPutOnFieldKey(final CardIndex cardIndex, final CostModifier costModifier) {
    this.cardIndex = cardIndex;
    this.costModifier = costModifier;
  }

  @Override
  protected void dispatch() {
    if (cardIndex == null || cardIndex.getIndexedInstance() == null
        || cardIndex.getCardReference().getType() != CardConst.CardType.KEY) {
      setAsCompleted();
      return;
    }

    // check LRIG limitation
    final PlayerField field = UI.getTabGame().getFieldScene().getGameField()
        .getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe());
    // Assumes the owner's LRIG zone has a top card.
    final CardIndex cardIndexLRIG = field.getLRIGZone().getTopCard().getCardIndex();
    // The Key passes if its primary LRIG type is NO_LRIG_LIMIT, or if its LRIG type matches that
    // of the top LRIG.
    if (cardIndex.getIndexedInstance().getLRIGType().getPrimaryValue()
        != CardConst.CardLRIGType.NO_LRIG_LIMIT && !cardIndex.getIndexedInstance().getLRIGType()
        .matches(cardIndexLRIG.getIndexedInstance().getLRIGType())) {
      OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LRIG"), Color.RED, 600);
      setAsCompleted();
      return;
    }

    // check costs
    if (costModifier != null) {
      // The modifier changes the cost lists in place before the affordability check. It is
      // restored in the all-costs-handled callback, or once the key is not paid for.
      costModifier.modify(cardIndex.getIndexedInstance().getCost(), cardIndex, null);
    }
    if (!AbilityCostList.canPayDataCostLists(cardIndex.getIndexedInstance().getCost())) {
      if (costModifier != null) {
        costModifier.restore(cardIndex.getIndexedInstance().getCost());
      }
      OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SPELL_COST"), Color.RED, 600);
      setAsCompleted();
      return;
    }
    // The card is recorded as this action's result before any cost is chosen or paid.
    getDataTable().add(cardIndex);

    // select cost
    final GameAction<Integer> action;
    // The choosing player picks among the card's cost lists. Otherwise an integer choice action
    // supplies the index.
    if (PlayerControl.isChoosingPlayer(cardIndex.getCurrentOwnerSafe())) {
      action = new ActionManualChoiceCost(cardIndex.getIndexedInstance().getCost());
    } else {
      action = new ActionPlayerChoiceInteger();
    }
    action.setOnActionCompleted(() -> {
      if (action.isSuccessful()) {
        // The chosen integer indexes the card's cost lists, so a value of 1 selects the second
        // alternative cost list.
        final AbilityCostList costListChosen = cardIndex.getIndexedInstance().getCost()
            .get(action.getDataTable().get());
        // The callback is set before the payment is queued, so activation only follows once every
        // cost in the chosen list is handled.
        costListChosen.setOnCostHandledAll(() -> {
          if (costModifier != null) {
            costModifier.restore(cardIndex.getIndexedInstance().getCost());
          }
          dispatchActivate();
        });
        final ActionPayCost actionPayCost = new ActionPayCost(costListChosen);
        // Data requests stay locked until dispatchActivate's finish callback unlocks them and
        // resumes idle processing.
        if (Game.getCurrentGame().getFakeReceiver() != null) {
          Game.getCurrentGame().getFakeReceiver().setLockNextDataRequests(true);
        }
        Game.getCurrentGame().getActionQueue().addAction(actionPayCost);
      } else if (costModifier != null) {
        costModifier.restore(cardIndex.getIndexedInstance().getCost());
      }
    });
    action.treatAsMidEffAction();
    Game.getCurrentGame().getActionQueue().addAction(action);

    // completes right away; cost payment and activation continue in the queued actions
    setAsCompleted();
  }

  private void dispatchActivate() {
    if (!CardIndex.isOwnCard(cardIndex)) {
      UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
    }

    // The count of 2 matches the flash and move animations registered on this tracker.
    final AnimationTracker tracker = new AnimationTracker(2);

    // The game stays marked busy, keyed by this tracker, until both animations finish.
    Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(tracker);
    tracker.setOnTrackerAllFinished(() -> {
      Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(tracker);

      // refresh constant abilities before the enter event is processed
      Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();

      // The ENTERED_FIELD_ATONCE state flag is held only while rules are processed and is
      // removed before EventEnter is processed.
      final ModifiableVariable.ModifiableValueReference<Integer> valueFlag =
          cardIndex.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.ENTERED_FIELD_ATONCE);
      // The callback is registered before process() is called, so it runs when this round of rule
      // processing finishes.
      Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
        cardIndex.getIndexedInstance().getCardStateFlags().removeValue(valueFlag);
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(
            new EventEnter(cardIndex, getSourceCardIndex(), getSourceAbility()));
      });
      Game.getCurrentGame().getGameRules().getRuleProcessor().process();

      if (Game.getCurrentGame().getFakeReceiver() != null) {
        Game.getCurrentGame().getFakeReceiver().setLockNextDataRequests(false);
        // Idle processing resumes from the order right after the last processed action.
        Game.getCurrentGame().getFakeReceiver().processIdle(
            Game.getCurrentGame().getActionQueue().getLastProcessedOrder() + 1);
      }
    });

    // Two sequential steps: step 0 plays the flash, then step 1 moves the card.
    final TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, 2);
    final AnimationFlashKey aniFlash = new AnimationFlashKey(cardIndex, true);
    aniFlash.setAnimationTracker(tracker);
    seqAni.getAnimationList(0).add(aniFlash);

    final AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(),
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
            cardIndex.getCurrentOwnerSafe()).getKeyZone());
    aniMove.setAnimationTracker(tracker);
    seqAni.getAnimationList(1).add(aniMove);

    seqAni.play();
  }

}
