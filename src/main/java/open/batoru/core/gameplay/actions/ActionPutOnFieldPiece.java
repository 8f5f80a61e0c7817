/*
 * Moves a Piece card into its owner's check zone with an animation. When the animation finishes,
 * it refreshes the card's Piece ability dynamic cost, processes a use-Piece event, and completes.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.PieceAbility;
import open.batoru.data.ability.events.EventUsePiece;
import open.batoru.game.PlayerField;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.ui.UI;

/**
 * Puts and activates a Piece card on field.
 */
public class ActionPutOnFieldPiece extends GameAction<CardIndex> {
  private final CardIndex cardIndex;

  public ActionPutOnFieldPiece(final CardIndex cardIndex) {
    this.cardIndex = cardIndex;
  }

  @Override
  protected void dispatch() {
    // The field comes from the indexed instance's owner, so the card must already be resolved to
    // an instance.
    final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
        cardIndex.getIndexedInstance().getCurrentOwner());
    if (!CardIndex.isOwnCard(cardIndex)) {
      UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
    }
    // The count of 1 matches the single move animation below.
    final AnimationTracker tracker = new AnimationTracker(1);
    tracker.setOnTrackerAllFinished(() -> {
      // The dynamic cost is refreshed before the use event, and only if a Piece ability is found.
      // Unlike the ARTS case, the event carries no source ability.
      PieceAbility.findPieceAbility(cardIndex).ifPresent(CheckZoneAbility::updateDynamicCost);
      Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(
          new EventUsePiece(cardIndex));
      setAsCompleted();
    });
    final AnimationCardMove aniMove = new AnimationCardMove(
        cardIndex.getSourceCard3D(), field.getCheckZone());
    aniMove.setAnimationTracker(tracker);
    aniMove.play();
  }

}
