/*
 * Resolves a Key card and hands it to ActionPutOnFieldKey on the action queue. A card known at
 * construction is queued at once. Otherwise data is requested, and onDataReceived looks the card
 * up from the packet.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.modifiers.CostModifier;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.PacketParser;

/**
 * Puts a Key card on field.
 * @deprecated {@link ActionPutOnFieldKey} should be used instead
 */
@Deprecated
public class ActionPutOnFieldKeyPre extends GameAction<CardIndex> {
  /**
   * Not final, because onDataReceived assigns the card found in the packet.
   */
  private CardIndex cardIndex;
  private final CostModifier costModifier;

  /** Constructor. */
  public ActionPutOnFieldKeyPre(final CardIndex cardIndex) {
    this(cardIndex, null);
  }

  /** Constructor. */
  public ActionPutOnFieldKeyPre(final CardIndex cardIndex, final CostModifier costModifier) {
    this.cardIndex = cardIndex;
    this.costModifier = costModifier;
  }

  @Override
  protected void dispatch() {
    // A resolved card is recorded, its put action is queued, and this action completes
    // immediately.
    if (cardIndex != null && cardIndex.getIndexedInstance() != null) {
      getDataTable().add(cardIndex);
      // if cardIndex is known, proceed directly as ActionPutOnFieldKey
      dispatchPutKey();
      setAsCompleted();
      return;
    }
    // When data has already been received and the card is still unresolved, the action completes
    // without queuing anything.
    if (!isDataReceived()) {
      requestData();
    } else {
      setAsCompleted();
    }
  }

  private void dispatchPutKey() {
    final ActionPutOnFieldKey actionPutKey = new ActionPutOnFieldKey(cardIndex, costModifier);
    // A source ability takes precedence, and the source card is passed only when there is no
    // source ability.
    if (getSourceAbility() == null) {
      actionPutKey.setSourceCardIndex(getSourceCardIndex());
    } else {
      actionPutKey.setSourceAbility(getSourceAbility());
    }
    Game.getCurrentGame().getActionQueue().addAction(actionPutKey);
  }

  @Override
  protected void onDataReceived(final PacketParser pp) {
    CardIndex.getCardFromPacketData(pp.getDataArgument(1)).ifPresent(
      (final Card3D card3D) -> cardIndex = card3D.getCardIndex());
  }
}
