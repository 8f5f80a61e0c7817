/*
 * Handles putting a Resona onto the field by hand. The card is moved to its owner's check zone if
 * it is elsewhere, then valid targets of its use condition are highlighted and a card picker asks
 * for exactly the required number of picks. Confirming sends a SELC attempt. The redirected reply
 * clears the highlights and hands the card and its picks to ActionPutOnFieldResona as a child
 * action.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionManualPutOnFieldResona extends GameAction<CardIndex> {

    /**
     * The Resona to place. A null value completes the action at once.
     */
    private final CardIndex cardIndex;

    public ActionManualPutOnFieldResona(CardIndex cardIndex) {
        this.cardIndex = cardIndex;
    }

    @Override
    protected void dispatch() {
        if (this.cardIndex == null) {
            this.setAsCompleted();
        } else {
            // The tracker waits for the single move animation before the picking step starts.
            if (this.cardIndex.getLocation() != GameConst.CardLocation.CHECK_ZONE) {
                AnimationTracker tracker = new AnimationTracker(1);
                tracker.setOnTrackerAllFinished(this::dispatchPlayCondition);
                AnimationCardMove aniMove = new AnimationCardMove(this.cardIndex.getSourceCard3D(),
                        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(this.cardIndex.getIndexedInstance().getCurrentOwner()).getCheckZone());
                aniMove.setAnimationTracker(tracker);
                aniMove.play();
            } else {
                this.dispatchPlayCondition();
            }
        }
    }

    private void dispatchPlayCondition() {
        // The first border marks the Resona's own zone and goes into the list, so it stops
        // together with the target borders.
        AnimationBorderIcon aniBorder = new AnimationBorderIcon(this.cardIndex.getSourceCard3D().getOwnerZone(), TargetFilter.TargetHint.RESONA);
        aniBorder.play();

        // Minimum and maximum picks are both the use condition's count, so the window needs
        // exactly that many.
        OverlayWindowCard window = new OverlayWindowCard(TargetFilter.TargetHint.RESONA.getActionDescription(), LanguageParser.getString("UI_GAME_WINDOW_RESONA_DESC"),
                this.cardIndex.getIndexedInstance().getUseConditionNumPicks(), this.cardIndex.getIndexedInstance().getUseConditionNumPicks());
        OverlayWindowCard.addToFieldOverlay(window);

        List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
        listAniBorder.add(aniBorder);

        // Only the owner's zones named by the filter's hint locations are searched. Null or empty
        // zones are skipped.
        for (GameConst.CardLocation location : this.cardIndex.getIndexedInstance().getUseConditionTargetFilter().getHintLocationsData()) {
            Zone zone = FieldData.getZoneByLocation(this.cardIndex.getIndexedInstance().getCurrentOwner(), location);
            if (zone != null && !zone.getZoneCardList().isEmpty()) {
                // SIGNI, LRIG and check zones are judged by their top card and highlighted as a
                // whole zone. Other zones get a border for each valid card.
                if (GameConst.CardLocation.isSIGNI(location) || GameConst.CardLocation.isLRIG(location) || location == GameConst.CardLocation.CHECK_ZONE) {
                    FieldZone zoneField = (FieldZone) zone;
                    if (FieldZone.isOccupied(zoneField) && this.cardIndex.getIndexedInstance().getUseConditionTargetFilter().isPickValid(zoneField.getTopCard())) {
                        aniBorder = new AnimationBorderIcon(zone, TargetFilter.TargetHint.RESONA);
                        aniBorder.play();
                        listAniBorder.add(aniBorder);
                    }
                } else {
                    for (Card3D card3D : zone.getZoneCardList()) {
                        if (this.cardIndex.getIndexedInstance().getUseConditionTargetFilter().isPickValid(card3D)) {
                            aniBorder = new AnimationBorderIcon(card3D, TargetFilter.TargetHint.RESONA);
                            aniBorder.play();
                            listAniBorder.add(aniBorder);
                        }
                    }
                }
            }
        }

        // The picker gets the same exact pick count, the full border list and the filter's
        // validator for each pick.
        CardPicker picker = new CardPicker(this.cardIndex.getIndexedInstance().getUseConditionNumPicks(), this.cardIndex.getIndexedInstance().getUseConditionNumPicks(), listAniBorder);
        picker.setOnPickValidate(this.cardIndex.getIndexedInstance().getUseConditionTargetFilter().getCardValidator());
        picker.setOnPickHandled((pickedCard, wasAdded) -> window.updatePickedCount(picker.getPickedCount()));
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

        window.getConfirmButton().setOnAction(e -> {
            window.getConfirmButton().setDisable(true);
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLock(true);
            // Picked card ids are joined with "|"; for example, cards 3 and 8 give "3|8".
            StringJoiner packetData = new StringJoiner("|");
            for (Card3D card3D : picker.getPickedList()) {
                packetData.add(String.valueOf(card3D.getCardIndex().getId()));
            }
            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("SELC", this, packetData.toString());
                // A child action matches the reply by the action queue's last order id instead of
                // its own.
                Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt, RedirectedReceiver.RedirectValidator.ofGameAction(
                        !this.isChildAction() ? this.getOrderId() : Game.getCurrentGame().getActionQueue().getLastOrder()), pp -> {
                            AnimationBorderIcon.stopAll(listAniBorder);
                            for (Card3D pickedCard : picker.getPickedList()) {
                                // The selected texture is removed from each picked card before the
                                // placement runs.
                                pickedCard.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());
                            }
                            // The picked cards are passed on in pick order as an array.
                            new ActionPutOnFieldResona(this.cardIndex, picker.getPickedList().toArray(new Card3D[0])).dispatchAsChild(this);
                            Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                            OverlayWindow.removeFromFieldOverlay(window);
                        });
                attempt.send();
            } catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });

        // In a replay, the fake receiver is told to end, and confirm fires at once with whatever
        // the picker holds instead of waiting for the player.
        if (Game.getCurrentGame().getFakeReceiver() != null) {
            Game.getCurrentGame().getFakeReceiver().processEnd();
            window.getConfirmButton().fire();
        }
    }
}
