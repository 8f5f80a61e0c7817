/*
 * Moves one card into its owner's ener zone. dispatch first asks for data over the network when
 * the card is not yet known, and onDataReceived fills in or identifies the card from the packet.
 * Once the card is known, dispatch either records null and completes, or builds a move event and
 * an ener event and offers them to override handlers. When nothing overrides the move, it records
 * the card, processes the triggered abilities and animates the card into the ener zone. The action
 * completes only when that animation finishes.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventEner;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

/**
 * Puts a single card into the ener zone.
 */
public class ActionPutInEner extends TransientCardGameAction {

  /** Constructor. */
  public ActionPutInEner(final CardIndex cardIndex) {
    super(cardIndex);
  }

  /** Constructor. */
  public ActionPutInEner() {
    super();
  }

  @Override
  protected void dispatch() {
    // Data is requested while none has arrived and the card is unknown. It is also requested when
    // the card is part of a batch of more than one in a neutral perspective game; because && binds
    // tighter than ||, that batch test is a single clause.
    if (!isDataReceived() && (getCardIndex() == null || getCardIndex().getIndexedInstance() == null
        || getTotalNumAtOnce() > 1 && Game.getCurrentGame().isNeutralPerspectiveGame())) {
      requestData();
      return;
    }
    // Nothing moves when there is no card, the card is already in ener, CAN_BE_MOVED blocks a move
    // to ENER, or there is a source ability and CAN_BE_AFFECTED blocks it.
    if (getCardIndex() == null || getCardIndex().getLocation() == GameConst.CardLocation.ENER
        || getCardIndex().getIndexedInstance() != null && (getCardIndex().getIndexedInstance()
          .getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
          .check(getCardIndex(), this, GameConst.CardLocation.ENER) == RuleCheck.RuleCheckState.BLOCK
          || getSourceAbility() != null && getCardIndex().getIndexedInstance()
          .getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
          .check(getCardIndex(), this) == RuleCheck.RuleCheckState.BLOCK)) {
      // A null entry marks that no card was put into ener.
      getDataTable().add(null);
      setAsCompleted();
    } else {
      // The move event must stay first, because the log event below casts element 0 to EventMove.
      final GameEvent[] listEvents = new GameEvent[] {
        new EventMove(getCardIndex(), getSourceCardIndex(),
          getSourceAbility(), getSourceCost(), GameConst.CardLocation.ENER),
        new EventEner(getCardIndex(), getSourceCardIndex(), getSourceAbility())};
      setLogEvent(new LogEventMove((EventMove) listEvents[0], AbilityConst.ActionHint.ENER),
        getSourceCardIndex() == null);
      // Each event is tagged with this action so it is handled as part of the same at-once batch.
      for (final GameEvent event : listEvents) {
        event.setAtOnce(this);
      }
      // If an active override action or a leave-field location override takes the events, this
      // action does no move, recording or animation here.
      if (!applyActiveOverrideActions(getCardIndex().getCurrentOwnerSafe(), listEvents)
          && !ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(getCardIndex(), this)) {
        // A card leaving the life cloth also advances the life cloth tracker shown in the game
        // log.
        if (getCardIndex().getLocation() == GameConst.CardLocation.LIFE_CLOTH) {
          UI.getTabGame().getFieldSceneOverlay().getGameLog().getLifeClothTracker(
              getCardIndex().getCurrentOwnerSafe()).moveNext(getCardIndex().getImageSet(), false, getLogEvent());
        }
        addCardIndexData();
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents);
        // Waiting effects are resolved only after the last action of an at-once batch, so effects
        // collected across the batch resolve together.
        if (isLastAtOnce()) {
          Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
        }
        // The count of 1 matches the single move animation below.
        final AnimationTracker tracker = new AnimationTracker(1);
        tracker.setOnTrackerAllFinished(this::setAsCompleted);
        final AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(),
          UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
            getCardIndex().getCurrentOwnerSafe()).getEnerZone());
        aniMove.setAnimationTracker(tracker);
        aniMove.play();
      }
    }
  }

  @Override
  protected void onDataReceived(final PacketParser pp) {
    // With a known card, the packet only assigns the card's identity to its existing 3D card.
    // Otherwise the card is looked up from the packet, and if it is not found the card index stays
    // null, so dispatch takes the record-null branch.
    if (getCardIndex() != null) {
      CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1),
        getCardIndex().getSourceCard3D());
    } else {
      CardIndex.getCardFromPacketData(pp.getDataArgument(1)).ifPresent(
        (final Card3D card3D) -> setCardIndex(card3D.getCardIndex()));
    }
  }
}
