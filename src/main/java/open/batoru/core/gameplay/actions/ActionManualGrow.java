/*
 * Runs the player's manual grow step. It collects the ener cost options of the next LRIG and may
 * first slide ener substitute cards into the bottom player's ener zone. It then opens a grow
 * window whose ener picker lets the player mark colors on ener cards that can pay. Both the skip
 * and confirm buttons go through sendAttempt, which sends a PAY attempt. On the redirected reply
 * it either dispatches ActionGrow with the paid colors, or clears the ener groups, animates any
 * substitutes back out and completes. listEnerGroups, currentCostString and listEnerSubstitutes
 * are shared across these steps, and resetEnerGroups fills the groups before the picker is built
 * on them.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.Log;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.EnerColorPicker;
import open.batoru.core.gameplay.rulechecks.DataTableRuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.data.Cost;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.game.FieldZoneEnerGroup;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneEner;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game._3d.EnerColor;
import open.batoru.game.animations.AnimationCardMoveInsertEnerSubstitute;
import open.batoru.game.animations.AnimationCardMoveRemoveEnerSubstitute;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowGrow;
import open.batoru.game.overlay.window.OverlayWindowWarnConfirmation;
import open.batoru.networking.PacketParser;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionManualGrow extends GameAction<CardIndex> {

    /**
     * The LRIG being grown from. Its level decides the automatic skip, and its id may be appended
     * to the packet.
     */
    private final CardIndex cardIndexCurrentLRIG;
    /**
     * The LRIG to grow into. When it is null, no cost options are collected, the cost list is just
     * the empty string, and the confirm button is hidden.
     */
    private final CardIndex cardIndexNextLRIG;
    /**
     * When true, the current LRIG id is appended to confirm packets and its 3D card is handed to
     * ActionGrow.
     */
    private final boolean shouldSendCurrentLRIGData;

    private OverlayWindowGrow window;
    /**
     * Ener groups currently attached to ener cards for the selected cost option. resetEnerGroups
     * rebuilds them, and the reply handler detaches them.
     */
    private final List<FieldZoneEnerGroup> listEnerGroups = new ArrayList<>();
    /**
     * Maps each cost string to its cost so the skip button can ask whether the selected option is
     * payable. If two cost lists have equal strings, the later cost is kept.
     */
    private final Map<String, AbilityCost> mapCostStrings = new HashMap<>();
    /**
     * The cost option the ener groups were built for. It stays null when the next LRIG has no ener
     * cost, and in that case the skip warning never shows.
     */
    private String currentCostString;
    /**
     * Stays null unless dispatch inserted substitutes. The skip reply animates these back out
     * before completing.
     */
    private List<Card3DSubstitute> listEnerSubstitutes;

    public ActionManualGrow(CardIndex cardIndexCurrentLRIG, CardIndex cardIndexNextLRIG) {
        this(cardIndexCurrentLRIG, cardIndexNextLRIG, false);
    }

    public ActionManualGrow(CardIndex cardIndexCurrentLRIG, CardIndex cardIndexNextLRIG, boolean shouldSendCurrentLRIGData) {
        this.cardIndexCurrentLRIG = cardIndexCurrentLRIG;
        this.cardIndexNextLRIG = cardIndexNextLRIG;
        this.shouldSendCurrentLRIGData = shouldSendCurrentLRIGData;
    }

    @Override
    protected void dispatch() {
        // Always holds at least one entry, so get() has a first option to test. An empty first
        // option means there is no ener cost to pay.
        DataTable<String> dataCostStrings = getDataCostStrings();
        if (!dataCostStrings.get().isEmpty()) {
            // Substitutes are only looked up when there is a cost to pay, using the local player's
            // DATA_CARDS_ENER_SUBSTITUTE rule check.
            @SuppressWarnings("unchecked")
            DataTableRuleCheck<CardIndex> ruleCheckDataEnerSubstitute = (DataTableRuleCheck<CardIndex>) Game.getCurrentGame().getGameRules()
                    .getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.DATA_CARDS_ENER_SUBSTITUTE);
            DataTable<CardIndex> cardsEnerSubstitute = ruleCheckDataEnerSubstitute.check(Game.getCurrentGame().getPlayerRole(), this);
            if (!cardsEnerSubstitute.isEmpty()) {
                listEnerSubstitutes = new ArrayList<>();
                // The tracker expects one finish per substitute, so dispatchGrow starts only after
                // the last insert animation ends.
                AnimationTracker tracker = new AnimationTracker(cardsEnerSubstitute.size());
                tracker.setOnTrackerAllFinished(() -> dispatchGrow(dataCostStrings));
                TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
                for (int i = 0; i < cardsEnerSubstitute.size(); i++) {
                    Card3D card3D = cardsEnerSubstitute.get(i).getSourceCard3D();
                    Card3DSubstitute card3DSubstitute = new Card3DSubstitute(card3D);
                    listEnerSubstitutes.add(card3DSubstitute);
                    AnimationCardMoveInsertEnerSubstitute aniInsert = new AnimationCardMoveInsertEnerSubstitute(card3DSubstitute, UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone());
                    aniInsert.setAnimationTracker(tracker);
                    seqAni.getAnimationList().add(aniInsert);
                }
                seqAni.play();
                // Returning here keeps dispatchGrow from running twice. On this path, the tracker
                // callback is its only caller.
                return;
            }
        }
        dispatchGrow(dataCostStrings);
    }

    private void dispatchGrow(DataTable<String> dataCostStrings) {
        // Groups are built for the first option. With several options, the handler below rebuilds
        // them when the player switches.
        if (!dataCostStrings.get().isEmpty()) {
            this.resetEnerGroups(dataCostStrings.get());
        }
        this.window = new OverlayWindowGrow(
                LanguageParser.getString("UI_GAME_WINDOW_GROW_TITLE"),
                !dataCostStrings.get().isEmpty() ? LanguageParser.getString("UI_GAME_WINDOW_GROW_DESC") : null,
                listEnerGroups,
                dataCostStrings,
                this.cardIndexCurrentLRIG,
                this.cardIndexNextLRIG);
        this.window.setAlias("grow");
        // Without a next LRIG, the window can only skip.
        if (this.cardIndexNextLRIG == null) {
            this.window.hideConfirmButton();
        } else {
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(this.cardIndexNextLRIG);
        }

        EnerColorPicker picker = new EnerColorPicker(dataCostStrings.get(), listEnerGroups);
        // Switching is only wired when there are at least two options. Each switch retargets the
        // picker and rebuilds the groups, and resetEnerGroups toggles off any colors picked so
        // far.
        if (dataCostStrings.size() > 1) {
            OverlayWindowGrow.OnPayCostChangedHandler handlerPayCostChanged = costString -> {
                picker.setCostString(costString);
                ActionManualGrow.this.resetEnerGroups(costString);
                this.window.updateEnerGroups();
            };
            this.window.setOnPayCostChanged(handlerPayCostChanged);
            // A replay switches no option: it pays with the one that the recorded colors fit.
            if (Game.getCurrentGame().getFakeReceiver() != null) {
                // This action's recorded data is matched against the options by getPaidCostString.
                // A null record falls back to the first option.
                handlerPayCostChanged.handle(getPaidCostString(dataCostStrings, Game.getCurrentGame().getFakeReceiver().getNextData(this.getOrderId(), data -> false)));
            }
        }
        picker.setOnPickHandled((enerColor, wasAdded) -> this.window.updatePickedCount(picker.getPickedCount(), enerColor.getColor(), picker));
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

        // Skip sends "!1". Outside a replay, when the next card is an LRIG and the current option
        // can be paid, a warning window replaces the grow window first. Cancelling the warning
        // shows the grow window again without sending anything.
        this.window.getSkipButton().setOnAction(e -> {
            if (Game.getCurrentGame().getFakeReceiver() == null && this.cardIndexNextLRIG != null && this.cardIndexNextLRIG.getCardReference().getType() == CardConst.CardType.LRIG
                    && this.currentCostString != null && this.mapCostStrings.get(this.currentCostString).canBePaid()) {
                OverlayWindowWarnConfirmation windowWarn = new OverlayWindowWarnConfirmation(LanguageParser.getString("UI_GAME_WINDOW_GROW_DESC_WARN"));
                windowWarn.setAlias("warn");
                windowWarn.setOnConfirm(isConfirmed -> {
                    OverlayWindow.removeFromFieldOverlay(windowWarn);
                    if (isConfirmed) {
                        this.sendAttempt("!1");
                    } else {
                        OverlayWindow.showWindow(this.window);
                    }
                });
                OverlayWindow.hideWindow(this.window);
                OverlayWindow.addToFieldOverlay(windowWarn);
            } else {
                this.sendAttempt("!1");
            }
        });

        // Each pick becomes "id|color|". For example, picks of cards 4 and 9 give
        // "4|<color>|9|<color>|". The trailing bar is cut off, or, when shouldSendCurrentLRIGData
        // is set, followed by the current LRIG id, as in "4|<color>|9|<color>|12". With no picks
        // it sends "!2", optionally followed by "|" and that id.
        this.window.getConfirmButton().setOnAction(e -> {
            StringBuilder packetData = new StringBuilder();
            if (picker.getPickedCount() > 0) {
                for (EnerColor enerColor : picker.getPickedList()) {
                    packetData.append(enerColor.getSourceEnerGroup().getSourceCard3D().getCardIndex().getId()).append("|")
                            .append(enerColor.getColor().getShortLabel()).append("|");
                }
                if (!shouldSendCurrentLRIGData) {
                    this.sendAttempt(packetData.substring(0, packetData.length() - 1));
                } else {
                    this.sendAttempt(packetData.append(cardIndexCurrentLRIG.getId()).toString());
                }
            } else {
                packetData.append("!2");
                if (shouldSendCurrentLRIGData) {
                    packetData.append("|").append(cardIndexCurrentLRIG.getId());
                }
                this.sendAttempt(packetData.toString());
            }
        });

        // Replays never auto-skip. In live play, when existsHigherLevelGrowCandidate finds
        // nothing, the skip handler runs at once instead of the window being added.
        if (Game.getCurrentGame().getFakeReceiver() == null && !existsHigherLevelGrowCandidate(this.cardIndexCurrentLRIG)) {
            this.window.getSkipButton().fire();  // No target for grow exists; skip automatically
        } else {
            OverlayWindow.addToFieldOverlay(this.window);
        }
    }

    /**
     * Locks the picker and disables both buttons so no second attempt can be sent. It then sends a
     * PAY attempt whose reply for this action's order id is handled by the redirect below.
     */
    private void sendAttempt(String packetData) {
        Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLock(true);
        this.window.getSkipButton().setDisable(true);
        this.window.getConfirmButton().setDisable(true);
        try {
            GameSendActionAttempt attempt = new GameSendActionAttempt("PAY", this, packetData);
            Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                    RedirectedReceiver.RedirectValidator.ofGameAction(this.getOrderId()), pp -> {
                        // Anything but a skip, "!2" included, grows. Every group is detached from
                        // its card, groups without a selected color are dropped, and the rest
                        // become paid ener entries. So "!2" grows with an empty payment.
                        if (!packetData.equals("!1")) {
                            List<ActionEnerPay.PaidEnerData> listPaidEnerData = new ArrayList<>();
                            for (int i = 0; i < this.listEnerGroups.size(); i++) {
                                FieldZoneEnerGroup enerGroup = this.listEnerGroups.get(i);
                                enerGroup.getSourceCard3D().getChildren().remove(enerGroup);
                                if (enerGroup.getSelectedEnerColor() == null) {
                                    // Decrementing i keeps the loop on the element that shifted
                                    // into this slot.
                                    this.listEnerGroups.remove(i--);
                                } else {
                                    listPaidEnerData.add(new ActionEnerPay.PaidEnerData(
                                            new CardIndexSnapshot(enerGroup.getSourceCard3D().getCardIndex()),
                                            enerGroup.getSelectedEnerColor().getColor()));
                                }
                            }
                            ActionGrow actionGrow = new ActionGrow(this.cardIndexNextLRIG, listPaidEnerData);
                            if(shouldSendCurrentLRIGData) {
                                actionGrow.setCard3DCurrentLRIG(this.cardIndexCurrentLRIG.getSourceCard3D());
                            }
                            actionGrow.dispatchAsChild(this);
                        } else {
                            // On a skip, selected colors are toggled off before the groups are
                            // detached, so no card keeps a selection.
                            for (FieldZoneEnerGroup enerGroup : this.listEnerGroups) {
                                if (enerGroup.getSelectedEnerColor() != null) {
                                    enerGroup.toggleSelect(enerGroup.getSelectedEnerColor());
                                }
                                enerGroup.getSourceCard3D().getChildren().remove(enerGroup);
                            }
                            this.listEnerGroups.clear();
                            // When dispatch inserted substitutes, completion waits until every one
                            // of them has finished its remove animation.
                            if (listEnerSubstitutes == null || listEnerSubstitutes.isEmpty()) {
                                this.setAsCompleted();
                            } else {
                                AnimationTracker tracker = new AnimationTracker(listEnerSubstitutes.size());
                                tracker.setOnTrackerAllFinished(ActionManualGrow.this::setAsCompleted);
                                TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
                                for (Card3DSubstitute card3DSubstitute : listEnerSubstitutes) {
                                    AnimationCardMoveRemoveEnerSubstitute aniMove = new AnimationCardMoveRemoveEnerSubstitute(card3DSubstitute, UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone());
                                    aniMove.setAnimationTracker(tracker);
                                    seqAni.getAnimationList().add(aniMove);
                                }
                                seqAni.play();
                            }
                        }
                        // Runs on both branches: after the reply, the picker is released and the
                        // grow window is taken down.
                        Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                        OverlayWindow.removeFromFieldOverlay(this.window);
                    });
            attempt.send();
        } catch (UnknownHostException ex) {
            Log.printMessage(ex);
        }
    }

    /**
     * Takes the first cost of each cost list of the next LRIG, which the cast expects to be an
     * EnerCost, and records its string. It falls back to a single empty string when there is no
     * next LRIG or no cost lists, so callers can always read a first entry.
     */
    private DataTable<String> getDataCostStrings() {
        DataTable<String> dataCostStrings = new DataTable<>();
        if (this.cardIndexNextLRIG != null) {
            List<AbilityCostList> dataCostLists = this.cardIndexNextLRIG.getIndexedInstance().getCost();
            for (AbilityCostList costList : dataCostLists) {
                EnerCost cost = (EnerCost) costList.getDataArray().getFirst();
                dataCostStrings.add(cost.getCostString().getValue());
                this.mapCostStrings.put(cost.getCostString().getValue(), cost);
            }
        }
        if (dataCostStrings.isEmpty()) {
            dataCostStrings.add("");
        }
        return dataCostStrings;
    }

    /**
     * The first cost option that holds every color of a recorded payment ("id|color|id|color"),
     * or the first option.
     */
    private static String getPaidCostString(DataTable<String> dataCostStrings, String recorded) {
        PacketParser pp = recorded != null ? new PacketParser(recorded) : null;
        for (int i = 0; pp != null && i < dataCostStrings.size(); i++) {
            StringBuilder colorsLeft = new StringBuilder(dataCostStrings.get(i));
            int j = 1;
            // Recorded colors sit at odd argument indices. Each one found removes one matching
            // character from a copy of the option, so repeated colors must be covered by repeats.
            // For example, an option with two of one color and one of another fits a recording
            // that pays the first color twice, but not one that pays it three times.
            for (; j < pp.getDataArgsNum() && colorsLeft.indexOf(pp.getDataArgument(j)) >= 0; j += 2) {
                colorsLeft.deleteCharAt(colorsLeft.indexOf(pp.getDataArgument(j)));
            }
            // j only reaches the argument count if every color was found, so a recording with no
            // colors fits the first option tried.
            if (j >= pp.getDataArgsNum()) {
                return dataCostStrings.get(i);
            }
        }
        return dataCostStrings.get();
    }

    /**
     * Rebuilds the ener groups for one cost option. Old groups are deselected and detached. Then
     * each card in the bottom player's ener zone gets a group holding each color of
     * Cost.getUniqueCostString that the card's CAN_PAY_COLOR rule check allows. Cards that can pay
     * none of these colors get no group.
     */
    private void resetEnerGroups(String costString) {
        if (!this.listEnerGroups.isEmpty()) {
            for (FieldZoneEnerGroup enerGroup : this.listEnerGroups) {
                if (enerGroup.getSelectedEnerColor() != null) {
                    enerGroup.toggleSelect(enerGroup.getSelectedEnerColor());
                }
                enerGroup.getSourceCard3D().getChildren().remove(enerGroup);
            }
            this.listEnerGroups.clear();
        }

        // Set before the groups are built, so the skip warning checks this option.
        this.currentCostString = costString;
        String costStringUnique = Cost.getUniqueCostString(costString);
        ZoneEner zoneEner = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone();
        for (Card3D card3D : zoneEner.getZoneCardList()) {
            CardIndex cardIndex = card3D.getCardIndex();
            FieldZoneEnerGroup enerGroup = new FieldZoneEnerGroup(card3D);
            // Colors of the cost are checked in reverse order
            for (int i = costStringUnique.length() - 1; i >= 0; i--) {
                CardConst.CardColor color = CardConst.CardColor.getColorByShortLabel(costStringUnique.charAt(i));
                if (cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_PAY_COLOR).check(cardIndex, this, color) == RuleCheck.RuleCheckState.OK) {
                    enerGroup.addEnerColor(color);
                }
            }
            if (!enerGroup.getEnerColorsList().isEmpty()) {
                this.listEnerGroups.addFirst(enerGroup);  // Reverses the ener zone order
                card3D.getChildren().addFirst(enerGroup);
            }
        }
    }

    /**
     * Only levels from 3 up to below GAME_MAX_LEVEL are really checked: lower levels always report
     * a candidate and the maximum level never does. The LRIG deck is only tested for being empty,
     * and the search runs over all loaded card data. A match needs one level higher (level 3 looks
     * for level 4), a matching LRIG type, no double-faced pair, a primary image set not ending in
     * "B", and permission in the room's play format.
     */
    private boolean existsHigherLevelGrowCandidate(CardIndex cardIndexCurrentLRIG) {
        int level = cardIndexCurrentLRIG.getIndexedInstance().getLevel().getValue();
        if (level < 3) {
            return true;  // Lower levels are not checked
        } else if (level == GameConst.GAME_MAX_LEVEL) {
            return false;
        }
        if (UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndexCurrentLRIG.getCurrentOwnerSafe()).getDeckZone(Deck.DeckType.LRIG).getTotalCards() == 0) {
            return false;  // LRIG deck is empty
        }
        return CardLoader.getDataCardObjects().stream().anyMatch(c -> c.getType() == CardConst.CardType.LRIG && c.getLevel() == level + 1
                && c.getLRIGType().matches(cardIndexCurrentLRIG.getCardReference().getLRIGType())
                && c.getDoubleFacedCardPairObject() == null  // Excludes double-faced cards
                && !c.getImageSets().getPrimaryImageSet().endsWith("B")  // Excludes B-side images
                && c.isAllowedInPlayFormat(Game.getCurrentGame().getRoom().getPlayFormat()));
    }

    /**
     * Walks the bottom player's LRIG deck zone in order and returns the first LRIG card that
     * ActionGrow.canGrowInto accepts from the top card of the LRIG zone.
     */
    public static CardIndex getNextGrowCandidateLRIG() {
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
        CardIndex cardIndexCurrentLRIG = field.getLRIGZone().getTopCard().getCardIndex();
        for (Card3D card3D : field.getDeckZone(Deck.DeckType.LRIG).getZoneCardList()) {
            CardIndex cardIndex = card3D.getCardIndex();
            if (cardIndex.getCardReference().getType() == CardConst.CardType.LRIG && ActionGrow.canGrowInto(cardIndexCurrentLRIG, cardIndex)) {
                return cardIndex;
            }
        }
        return null;  // No valid grow candidate
    }
}
