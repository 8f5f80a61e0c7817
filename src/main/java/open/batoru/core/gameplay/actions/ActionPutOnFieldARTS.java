/*
 * Moves an ARTS card into its owner's check zone with an animation. When the animation finishes,
 * it refreshes the card's ARTS ability dynamic cost, processes a use-ARTS event carrying the
 * source ability, and completes.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.ARTSAbility;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.events.EventUseARTS;
import open.batoru.game.PlayerField;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.ui.UI;

/**
 * Puts and activates an ARTS card on field.
 */
public class ActionPutOnFieldARTS extends GameAction<CardIndex> {
  private final CardIndex cardIndex;

  public ActionPutOnFieldARTS(final CardIndex cardIndex) {
    this.cardIndex = cardIndex;
  }

  @Override
  protected void dispatch() {
    // The field comes from the indexed instance's owner, so the card must already be resolved to
    // an instance.
    final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
        cardIndex.getIndexedInstance().getCurrentOwner());
    // The card preview is updated only for cards that CardIndex.isOwnCard reports as not owned.
    if (!CardIndex.isOwnCard(cardIndex)) {
      UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
    }
    final AnimationTracker tracker = new AnimationTracker(1);
    tracker.setOnTrackerAllFinished(() -> {
      // The dynamic cost is refreshed before the use event is processed, and only if the card has
      // an ARTS ability.
      ARTSAbility.findARTSAbility(cardIndex).ifPresent(CheckZoneAbility::updateDynamicCost);
      Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(
          new EventUseARTS(cardIndex, getSourceAbility()));
      setAsCompleted();
    });
    final AnimationCardMove aniMove = new AnimationCardMove(
        cardIndex.getSourceCard3D(), field.getCheckZone());
    aniMove.setAnimationTracker(tracker);
    aniMove.play();
  }

}
