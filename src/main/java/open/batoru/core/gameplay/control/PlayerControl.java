/*
 * Turns the local player's clicks on cards, zones and ENER colors, and the Next Phase and Retire
 * buttons, into requests sent to the game server, after checking on the client whether the move
 * fits the current phase, turn and cut-in state. Requests follow one pattern: set the player lock,
 * take the action queue's last order plus one, record the expected action class name for that
 * order, register a redirect for the reply, then send the attempt. The reply handler clears the
 * lock and, unless the reply's first argument is "!4", adds the matching server action at that
 * order; on "!4" it shows a timing alert instead. While a picker is set, card, zone and ENER color
 * clicks go to it, and while the lock is set, card clicks are dropped.
 */
package open.batoru.core.gameplay.control;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.paint.Color;

import open.batoru.Settings;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CutInResponse;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionAttackPre;
import open.batoru.core.gameplay.actions.ActionEffectActivateAction;
import open.batoru.core.gameplay.actions.ActionEffectEndCutInResponse;
import open.batoru.core.gameplay.actions.ActionManualGrow;
import open.batoru.core.gameplay.actions.ActionManualPutOnFieldResona;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.actions.ActionPutOnFieldARTS;
import open.batoru.core.gameplay.actions.ActionPutOnFieldKeyPre;
import open.batoru.core.gameplay.actions.ActionPutOnFieldPiece;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSpell;
import open.batoru.core.gameplay.actions.ActionRetire;
import open.batoru.core.gameplay.phases.AttackPhasePreDef;
import open.batoru.core.gameplay.phases.Phase;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.Picker;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck.RuleCheckState;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry.CardRuleCheckType;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry.PlayerRuleCheckType;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.SpellAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.Zone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.EnerColor;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.game.overlay.window.OverlayWindowChoice;
import open.batoru.game.overlay.window.OverlayWindowEffectActivateAction;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/** Contains all player control logic. */
public class PlayerControl implements Disposable {
    
    /** Current active picker; while set, clicks are forwarded to it. */
    private Picker<?> currentPicker;
    
    /** Blocks input while waiting for a server answer. */
    private boolean isPlayerLocked;
    
    /**
     * Does no setup: the picker field starts null and the lock false, so card clicks are handled
     * from the start until a picker is set or a request is sent.
     */
    public PlayerControl() {
    }
    
    /** Handles a click on a {@link Card3D}.
     * <p>
     * Checks are done in this order:
     * <ol>
     *     <li>An active picker receives the card.</li>
     *     <li>Nothing happens while locked.</li>
     *     <li>The card must have an indexed instance.</li>
     *     <li>Own cards outside a neutral perspective game are handled by phase.
     *         <ol type="a">
     *             <li>MAIN phase.</li>
     *             <li>Attack phases.</li>
     *         </ol>
     *     </li>
     * </ol>
     * 
     * @param source the card which triggered the event
     */
    public void onCardClicked(Card3D source) {
        // A set picker receives every card click first, even while locked and even for the
        // opponent's cards, so target picking works in any phase; normal handling is skipped for
        // that click.
        if (currentPicker != null) {
            currentPicker.pick(source);
            return;
        }
        
        // Reached only with no picker; while a request waits for its reply, card clicks are
        // dropped, not queued, so the player cannot start a second request at the same order.
        if (isPlayerLocked)
            return;
        
        // A card with no indexed instance has no game data to run rule checks or abilities on, so
        // the click ends here.
        CardIndex cardIndex = source.getCardIndex();
        if (cardIndex.getIndexedInstance() == null)
            return;
        
        // location is needed so none of the other actions activate incorrectly
        GameConst.CardLocation location = cardIndex.getLocation();
        
        // action abilities usable from the opponent's trash during the main phase
        if (!CardIndex.isOwnCard(cardIndex) &&
            !Game.getCurrentGame().isNeutralPerspectiveGame() &&
            Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId() == GameConst.GamePhase.MAIN &&
            PlayerControl.getCurrentCutInResponse() == null &&
                location == GameConst.CardLocation.TRASH) {
            // The opponent's trash zone is passed as a whole to the zone overload; the condition
            // requires no cut-in response, so the timing stays MAIN. The return keeps the own-card
            // branch below from running for this click.
            showAvailableActionAbilities(cardIndex.getZoneByLocation(), CardConst.UseTiming.MAIN);
            return;
        }
        
        // Only the phases named in the switch react to own-card clicks; a click in any other
        // phase, or in a neutral perspective game, has no effect.
        if (CardIndex.isOwnCard(cardIndex) && !Game.getCurrentGame().isNeutralPerspectiveGame()) {
            Phase currentPhase = Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase();
            switch (currentPhase.getId()) {
                case ATTACK_SIGNI, ATTACK_LRIG -> {
                    // An attack needs the player's own turn, an idle action queue and a face-up
                    // card in a field zone; clicks on hand, trash or face-down cards end here
                    // without an alert.
                    if (!Game.getCurrentGame().getGameRules().isOwnTurn()
                        || Game.getCurrentGame().getActionQueue().isBusy()
                        || !(source.getOwnerZone() instanceof FieldZone)
                        || !source.getCardIndex().isFaceUp())
                        return;
                    
                    // A click on a card lower in a stack is redirected to the zone's top card,
                    // which is the one that attacks; the location test below uses this top card's
                    // location, while source stays the clicked Card3D.
                    if (source != source.getOwnerZone().getTopCard())
                        cardIndex = source.getOwnerZone().getTopCard().getCardIndex();
                    
                    // verify at click if able to attack
                    if ((currentPhase.getId() == GameConst.GamePhase.ATTACK_SIGNI &&
                            GameConst.CardLocation.isSIGNI(cardIndex.getLocation())) ||
                            (currentPhase.getId() == GameConst.GamePhase.ATTACK_LRIG &&
                                    GameConst.CardLocation.isLRIG(cardIndex.getLocation()))) {
                        // Both the card's and the player's CAN_ATTACK checks must avoid BLOCK; any
                        // other state goes on to the cost check. If either returns BLOCK, the else
                        // branch at the end shows the generic attack alert.
                        if (cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.CAN_ATTACK).
                                check(cardIndex) != RuleCheckState.BLOCK &&
                        Game.getCurrentGame().getGameRules().getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole()).
                                getRuleCheck(PlayerRuleCheckType.CAN_ATTACK).
                                        check(Game.getCurrentGame().getPlayerRole(), cardIndex) != RuleCheckState.BLOCK) {
                            // verify at click if the cost can't be paid so player knows beforehand
                            List<AbilityCostList> dataCostListsAttack = ((AbilityCost) cardIndex.getIndexedInstance().
                                    getRCRegistry().getRuleCheck(CardRuleCheckType.COST_TO_ATTACK).
                                            check(cardIndex)).getSourceCostList().getSourceDataCostLists();
                            
                            // The cost lists come from the COST_TO_ATTACK rule check cast to
                            // AbilityCost; the same list object is captured and later handed to
                            // ActionAttackPre, so the queued attack carries the cost checked here.
                            if (!AbilityCostList.canPayDataCostLists(dataCostListsAttack)) {
                            // The alert returns before the lock is set or any packet is built, so
                            // a failed cost check leaves input open for another choice.
                            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_ATTACK_COST"));
                            return;
                            }
                            
                            // verify at click if another SIGNI is forced to attack
                            if (currentPhase.getId() == GameConst.GamePhase.ATTACK_SIGNI &&
                                    (cardIndex.getIndexedInstance().getAttackModifierFlags().getValue() &
                                    GameConst.AttackModifierFlag.FORCE_ATTACK) == 0) { // if current card is not forced
                                // Scans the local player's SIGNI zones in enum order and stops at
                                // the first blocking SIGNI. For example, with a forced SIGNI A
                                // that can attack at no cost and a normal SIGNI B, clicking B
                                // shows the alert, while clicking A skips this scan because A
                                // itself is forced.
                                PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
                                for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
                                    ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
                                    if (FieldZone.isOccupied(zoneSIGNI)) {
                                        CardIndex cardIndexZone = zoneSIGNI.getTopCard().getCardIndex();
                                        // Another SIGNI blocks this attack only if it carries
                                        // FORCE_ATTACK, passes CAN_ATTACK with OK (its own and the
                                        // player's) and has an empty attack cost. A forced SIGNI
                                        // that cannot attack or has a cost does not block.
                                        if ((cardIndexZone.getIndexedInstance().getAttackModifierFlags().getValue() &
                                                GameConst.AttackModifierFlag.FORCE_ATTACK) != 0 &&
                                        cardIndexZone.getIndexedInstance().getRCRegistry().
                                                getRuleCheck(CardRuleCheckType.CAN_ATTACK).
                                                check(cardIndexZone) == RuleCheckState.OK &&
                                        Game.getCurrentGame().getGameRules().getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole()).
                                                getRuleCheck(PlayerRuleCheckType.CAN_ATTACK).
                                                check(Game.getCurrentGame().getPlayerRole(), cardIndexZone) != RuleCheckState.BLOCK &&
                                        ((AbilityCost) cardIndexZone.getIndexedInstance().getRCRegistry().
                                                getRuleCheck(CardRuleCheckType.COST_TO_ATTACK).
                                                check(cardIndexZone)).getSourceCostList().getSourceDataCostLists().isEmpty()) {
                                            // Shown in red and returned before the lock, so
                                            // nothing is sent and the player can then click the
                                            // forced SIGNI.
                                            OverlayAlertMessage.show(LanguageParser.getString(
                                                "UI_GAME_ALERT_ATTACK_FORCED_OTHER"), Color.RED);
                                            return;
                                        }
                                    }
                                }
                            }
                            
                            // lock input until the server answers
                            isPlayerLocked = true;
                            try {
                                // The order is one past the last queued order, e.g. last order 7
                                // gives 8; that same number is used for the expected class name,
                                // the validator, the packet and the server action, tying the reply
                                // to this attempt.
                                int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
                                // Records "ActionAttackPre" against this order before the packet
                                // goes out, so the expected action type is set before any reply
                                // can arrive.
                                Game.getCurrentGame().getActionQueue().
                                        prepareNextActionClassName(nextOrder, "ActionAttackPre");
                                
                                // send attack request
                                GameSendActionAttempt attempt = new GameSendActionAttempt(
                                    "ATK", nextOrder, String.valueOf(cardIndex.getId()));
                                // register redirect of current attempt action and its validation (error or not)
                                Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                                        RedirectedReceiver.RedirectValidator.ofIdlePlayerAction(nextOrder), (pp) -> {
                                    // The lock is cleared before the reply is examined, so input
                                    // comes back whether the server accepts or refuses the attack.
                                    isPlayerLocked = false;
                                    
                                    // Any first argument other than "!4" counts as acceptance. The
                                    // action is built from the owner zone's top card at reply
                                    // time, together with the cost lists captured at click time.
                                    if (!pp.getDataArgument(0).equals("!4")) {
                                        Game.getCurrentGame().getActionQueue().addServerAction(nextOrder,
                                                new ActionAttackPre(source.getOwnerZone().getTopCard().getCardIndex(),
                                                        dataCostListsAttack));
                                    }
                                    else
                                        PlayerControl.this.showInvalidTimingAlert("Attack");
                                });
                                // Sent only after the redirect is registered, so the handler is
                                // already in place when the reply comes back.
                                attempt.send();
                            }
                            catch (UnknownHostException ex) {
                                // If building or sending the attempt throws UnknownHostException,
                                // only the message is printed; nothing in this block clears the
                                // lock set above.
                                System.err.println(ex.getMessage());
                            }
                        }
                        else
                            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_ATTACK"));
                    }
                }
                // Main-phase clicks need either the player's own turn with no cut-in response, or
                // an opponent's cut-in response; an own pending cut-in, a busy queue or an
                // incomplete effect processor ends every click here.
                case MAIN -> {
                    if ((PlayerControl.getCurrentCutInResponse() == null &&
                            !Game.getCurrentGame().getGameRules().isOwnTurn()) ||
                            (PlayerControl.getCurrentCutInResponse() != null &&
                                    CardIndex.isOwnCard(PlayerControl.getCurrentCutInResponse().getSourceCardIndex())) ||
                            Game.getCurrentGame().getActionQueue().isBusy() ||
                            !Game.getCurrentGame().getGameRules().getEffectProcessor().isComplete())
                        return;
                    
                    // For field cards the owner zone's top card is used, so clicking any card of a
                    // stack offers the abilities of the card on top.
                    if (GameConst.CardLocation.isOnField(location)) {
                        showAvailableActionAbilities(source.getOwnerZone().getTopCard().getCardIndex(), CardConst.UseTiming.MAIN);
                    }
                    else if (location == GameConst.CardLocation.TRASH ||
                             location == GameConst.CardLocation.ENER) {
                        // Trash and ENER clicks pass the zone, not the clicked card, so the zone
                        // overload gathers abilities from that whole zone; unlike the attack
                        // phases, LRIG trash is not handled in the main phase.
                        showAvailableActionAbilities(cardIndex.getZoneByLocation(), CardConst.UseTiming.MAIN);
                    }
                    else if (location == GameConst.CardLocation.DECK_LRIG) {
                        // Every LRIG deck click opens the same list built from the LRIG deck,
                        // whichever card was clicked, since the method receives only the timing.
                        showAvailableLRIGDeckAbilities(CardConst.UseTiming.MAIN);
                    }
                    else if (location == GameConst.CardLocation.HAND) {
                        // Playing from hand needs the player's own turn; an opponent's cut-in
                        // response passes the checks above but is stopped here for hand cards.
                        if (!Game.getCurrentGame().getGameRules().isOwnTurn())
                            return;
                        
                        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
                        // The local LRIG's top card is read here for the spell branch's LRIG type
                        // comparison.
                        CardIndex cardIndexLRIG = field.getLRIGZone().getTopCard().getCardIndex();
                        // A SIGNI in hand first offers its action abilities usable from hand; with
                        // none the window is empty and placement starts at once, otherwise the
                        // window's confirm button is turned into a place-the-SIGNI button.
                        if (cardIndex.getCardReference().getType() == CardConst.CardType.SIGNI) {
                            Optional<OverlayWindowEffectActivateAction> window =
                                    showAvailableActionAbilities(cardIndex, CardConst.UseTiming.MAIN);
                            if (window.isEmpty())
                                ControlPutOnFieldSIGNI.attempt(source);
                            else {
                                window.get().getConfirmButton().setText(LanguageParser.getString(
                                        "UI_GAME_WINDOW_BUTTON_SIGNI_EFF_CANCEL"));
                                // Replaces the close-only handler set in the list overload, so
                                // confirming now closes the ability window and starts placement,
                                // while choosing an ability still activates it instead.
                                window.get().getConfirmButton().setOnAction((event) -> {
                                    OverlayWindow.removeFromFieldOverlay(window.get());
                                    ControlPutOnFieldSIGNI.attempt(source);
                                });
                            }
                        }
                        else if (cardIndex.getCardReference().getType() == CardConst.CardType.SPELL) {
                            // verify at click that the LRIG type allows using the spell
                            if (cardIndex.getIndexedInstance().getLRIGType().getPrimaryValue() !=
                                    CardConst.CardLRIGType.NO_LRIG_LIMIT &&
                            !cardIndex.getIndexedInstance().getLRIGType().matches(
                                    cardIndexLRIG.getIndexedInstance().getLRIGType())) {
                                // A spell with an LRIG limit must match the LRIG's type; the alert
                                // returns before the spell ability is even looked up.
                                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LRIG"));
                                return;
                            }
                            
                            // An empty result, a BAD condition state or a BLOCK from the player's
                            // CAN_USE_SPELL check all lead to the spell-use alert in the else
                            // branch.
                            Optional<SpellAbility> abilitySpell = SpellAbility.findSpellAbility(cardIndex);
                            if (!abilitySpell.isEmpty() &&
                                abilitySpell.get().getConditionState(cardIndex) != AbilityCondition.ConditionState.BAD &&
                            Game.getCurrentGame().getGameRules().getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole()).
                                getRuleCheck(PlayerRuleCheckType.CAN_USE_SPELL).
                                        check(Game.getCurrentGame().getPlayerRole(), cardIndex) != RuleCheckState.BLOCK) {
                                // The cost is checked only after usability is confirmed, so the
                                // cost alert is never shown for a spell that could not be used
                                // anyway.
                                // The spell's own ability lowers the cost first, as it would once used.
                                abilitySpell.get().updateDynamicCost();
                                // The alert returns before any lock or window, so a spell that
                                // cannot be paid for opens nothing.
                                if (!abilitySpell.get().canPayCost()) {
                                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SPELL_COST"));
                                return;
                                }
                                
                                // With auto-confirm set the spell is sent at once; otherwise a
                                // choice window shows the spell ability, whose first button sends
                                // it and whose last button only closes the window.
                                if (Settings.INSTANCE.shouldAutoConfirmSpellUsage())
                                    onManualUseSpell(source);
                                else {
                                    OverlayWindowChoice window = new OverlayWindowChoice(
                                            LanguageParser.getString("UI_GAME_WINDOW_SPELL_TITLE"), abilitySpell.get(), null);
                                    window.setAlias("spell");
                                    window.getButtonsList().getFirst().setOnAction((event) -> {
                                        OverlayWindow.removeFromFieldOverlay(window);
                                        onManualUseSpell(source);
                                    });
                                    window.getButtonsList().getLast().setOnAction((event) -> OverlayWindow.removeFromFieldOverlay(window));
                                    OverlayWindow.addToFieldOverlay(window);
                                }
                            }
                            else {
                                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SPELL_USE"));
                            }
                        }
                    }
                }
                // Both phases are handled through AttackPhasePreDef, whose role user is the player
                // allowed to act; with no cut-in response only that player may click, while an
                // opponent's cut-in response lets the other player answer.
                case ATTACK_PRE, ATTACK_DEF -> {
                    AttackPhasePreDef phaseARTS = (AttackPhasePreDef) currentPhase;
                    if ((PlayerControl.getCurrentCutInResponse() == null &&
                            phaseARTS.getRoleUser() != Game.getCurrentGame().getPlayerRole()) ||
                            (PlayerControl.getCurrentCutInResponse() != null && CardIndex.isOwnCard(
                                    PlayerControl.getCurrentCutInResponse().getSourceCardIndex())) ||
                            Game.getCurrentGame().getActionQueue().isBusy() ||
                            !Game.getCurrentGame().getGameRules().getEffectProcessor().isComplete())
                        return;
                    
                    // Off-field, non-hand clicks are handled only for trash, LRIG trash, ENER and
                    // LRIG deck, all with timing 2. Field clicks use the owner zone's top card,
                    // hand clicks the clicked card. Other locations do nothing.
                    if (!GameConst.CardLocation.isOnField(location) && location != GameConst.CardLocation.HAND) {
                        if (location == GameConst.CardLocation.TRASH ||
                                location == GameConst.CardLocation.TRASH_LRIG ||
                                location == GameConst.CardLocation.ENER) {
                            // LRIG trash joins trash and ENER here, unlike the main phase; the
                            // zone overload replaces the ATTACK timing with SPELLCUTIN during an
                            // opponent's cut-in response.
                            showAvailableActionAbilities(cardIndex.getZoneByLocation(), CardConst.UseTiming.ATTACK);
                        }
                        else if (location == GameConst.CardLocation.DECK_LRIG) {
                            // The LRIG deck list uses the ATTACK timing, switched to SPELLCUTIN
                            // inside the method when answering the opponent's cut-in.
                            showAvailableLRIGDeckAbilities(CardConst.UseTiming.ATTACK);
                        }
                    }
                    else {
                        // The returned window is not used here, since hand clicks in the attack
                        // phases have no follow-up such as SIGNI placement.
                        showAvailableActionAbilities(location == GameConst.CardLocation.HAND ? cardIndex : source.getOwnerZone().getTopCard().getCardIndex(), CardConst.UseTiming.ATTACK);
                    }
                }
            }
        }
    }
    
    /** Handles a click on a {@link FieldZone}.
     * <p>
     * Forwards the click to the current picker, if any.
     * 
     * @param source
     */
    public void onZoneClicked(FieldZone source) {
        // Zone clicks only matter while a picker is active; without one they are ignored, whether
        // locked or not.
        if (currentPicker != null)
            currentPicker.pick(source);
    }
    
    /** Handles a click on an {@link EnerColor}.
     * <p>
     * Forwards the click to the current picker, if any.
     * 
     * @param source
     */
    public void onEnerColorClicked(EnerColor source) {
        // ENER color clicks likewise only feed an active picker and do nothing otherwise.
        if (currentPicker != null)
            currentPicker.pick(source);
    }
    
    /** Use Spell.
     * <p>
     * Called only from {@link #onCardClicked(Card3D)}.
     * 
     * @param source
     */
    private void onManualUseSpell(Card3D source) {
        // The lock is set before anything else so that no card click can start a second request
        // while this one waits.
        isPlayerLocked = true;
        source.getOwnerZone().swapWithKnownAlternativeIfAvailable(source);
        try {
            // One past the last queued order; the same number ties the expected class name, the
            // packet and the queued ActionPutOnFieldSpell together.
            int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
            Game.getCurrentGame().getActionQueue().
                    prepareNextActionClassName(nextOrder, "ActionPutOnFieldSpell");
            
            // Card data goes through getPacketCardData, so a spell in a player-private location is
            // sent with its image set and location, while one elsewhere is sent by id alone.
            GameSendActionAttempt attempt = new GameSendActionAttempt("SPELL", nextOrder,
                    getPacketCardData(source.getCardIndex(), source.getCardIndex().getId()));
            Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                    RedirectedReceiver.RedirectValidator.ofIdlePlayerAction(nextOrder), (pp) -> {
                // The lock is cleared as soon as any reply arrives, before checking whether the
                // spell was accepted.
                isPlayerLocked = false;
                
                // Only a reply whose first argument is not "!4" queues the spell; on "!4" the
                // timing alert is shown and nothing is queued.
                if (!pp.getDataArgument(0).equals("!4")) {
                    Game.getCurrentGame().getActionQueue().addServerAction(nextOrder,
                            new ActionPutOnFieldSpell(source.getCardIndex()));
                }
                else
                    PlayerControl.this.showInvalidTimingAlert("Use spell");
            });
            attempt.send();
        }
        catch (UnknownHostException ex) {
            // On UnknownHostException only the message is printed; the lock set at the start is
            // not cleared in this method.
            System.err.println(ex.getMessage());
        }
    }
    
    /** Action abilities on field.
     * <p>
     * Called only from {@link #onCardClicked(Card3D)}.
     * 
     * @param cardIndex
     * @param useTiming
     * 
     * @return inner window if exists
     */
    private Optional<OverlayWindowEffectActivateAction> showAvailableActionAbilities(CardIndex cardIndex,
            int useTiming) {
        // face-down cards offer no abilities
        if (!cardIndex.isFaceUp())
            return Optional.empty();
        
        // An own pending cut-in response offers nothing from this card; an opponent's one switches
        // the timing so only abilities usable in response are gathered.
        if (PlayerControl.getCurrentCutInResponse () != null) {
            if (CardIndex.isOwnCard(PlayerControl.getCurrentCutInResponse().getSourceCardIndex()))
                return Optional.empty();
            else // responding to the opponent's cut-in uses timing 4
                useTiming = CardConst.UseTiming.SPELLCUTIN;
        }
        
        // Delegates to the list overload with the possibly changed timing, so the window later
        // rechecks that same timing when an ability is chosen.
        return showAvailableActionAbilities(UtilAbilityAvailableControl.getAvailableActionAbilities(useTiming, cardIndex), useTiming);
    }
    
    /** Action abilities on zone.
     * <p>
     * Called only from {@link #onCardClicked(Card3D)}.
     * 
     * @param zone
     * @param useTiming
     */
    private void showAvailableActionAbilities(Zone zone, int useTiming) {
        // Same cut-in rule as the card overload: nothing during an own cut-in response, SPELLCUTIN
        // timing during the opponent's.
        if (PlayerControl.getCurrentCutInResponse() != null) {
            if (CardIndex.isOwnCard(PlayerControl.getCurrentCutInResponse().getSourceCardIndex()))
                return;
            else // responding to the opponent's cut-in uses timing 4
                useTiming = CardConst.UseTiming.SPELLCUTIN;
        }
        
        // The abilities are gathered from the zone; the window this creates is not returned, since
        // zone callers have no follow-up to attach.
        showAvailableActionAbilities(UtilAbilityAvailableControl.getAvailableActionAbilities(useTiming, zone), useTiming);
    }
    
    /** Confirm and activate action ability.
     * 
     * @param cacheActionAbilities
     * @param useTiming timing the abilities were gathered for, rechecked when one is chosen
     * 
     * @return inner window if exists
     */
    private Optional<OverlayWindowEffectActivateAction> showAvailableActionAbilities(List<Ability> cacheActionAbilities,
            int useTiming) {
        // With no abilities no window opens and an empty Optional is returned; the hand SIGNI
        // branch relies on this to start placement directly.
        if (!cacheActionAbilities.isEmpty()) {
            OverlayWindowEffectActivateAction window = new OverlayWindowEffectActivateAction(cacheActionAbilities);
            window.setAlias("action");
            OverlayWindow.addToFieldOverlay(window);
            // By default the confirm button only closes the list; the hand SIGNI branch may
            // replace this handler after the window is returned.
            window.getConfirmButton().setOnAction((event) -> OverlayWindow.removeFromFieldOverlay(window));
            // arrayId indexes cacheActionAbilities, the same list the window was built from, so
            // the chosen entry maps straight to its Ability.
            window.setOnAbilityChosen((arrayId) -> {
                // The game may have moved on while the window was open, so timing is rechecked at
                // choice time; a stale window just closes without sending.
                if (isTimingInvalid(useTiming)) {
                    OverlayWindow.removeFromFieldOverlay(window);
                    return;
                }
                
                Ability ability = cacheActionAbilities.get(arrayId);
                // A WARN condition or auto-confirm activates at once; any other condition state
                // asks for confirmation first.
                if (!Settings.INSTANCE.shouldAutoConfirmActionActivation() &&
                    ability.getConditionState(ability.getSourceCardIndex()) != AbilityCondition.ConditionState.WARN) {
                    OverlayWindow.hideWindow(window); // hidden so it can be shown again on cancel
                    OverlayWindowChoice windowConfirm = new OverlayWindowChoice(
                            LanguageParser.getString("UI_GAME_WINDOW_ACTION_TITLE"), ability, null);
                    windowConfirm.setAlias("action_confirm");
                    // The first button closes the confirmation and sends the activation, keeping
                    // the hidden list window so the reply handler can remove it.
                    windowConfirm.getButtonsList().getFirst().setOnAction((event) -> {
                        OverlayWindow.removeFromFieldOverlay(windowConfirm);
                        onManualActivateAction(window, ability);
                    });
                    // The last button cancels: the list window is unlocked and shown again so
                    // another ability can be chosen.
                    windowConfirm.getButtonsList().getLast().setOnAction((event) -> {
                        OverlayWindow.removeFromFieldOverlay(windowConfirm);
                        window.setLock(false);
                        OverlayWindow.showWindow(window);
                    });
                    OverlayWindow.addToFieldOverlay(windowConfirm);
                }
                else
                    onManualActivateAction(window, ability);
            });
            return Optional.of(window);
        }
        
        return Optional.empty();
    }
    
    /** Activate action ability. Private/inner helper.
     * <p>
     * Called only from {@link #showAvailableActionAbilities(List, int)}.
     * 
     * @param windowEffect
     * @param ability
     */
    private void onManualActivateAction(OverlayWindowEffectActivateAction windowEffect, Ability ability) {
        // The ability window is locked and its confirm button disabled so no second ability can be
        // chosen while this request waits; the reply handler removes the window in both outcomes.
        windowEffect.setLock(true);
        windowEffect.getConfirmButton().setDisable(true);
        isPlayerLocked = true;
        
        try {
            // The next order is shared by the expected class name, the ACT packet and whichever
            // action the reply queues.
            int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
            Game.getCurrentGame().getActionQueue().
                    prepareNextActionClassName(nextOrder, "ActionEffectActivateAction");
            
            // Packet data is the card and the ability id joined by "|". For example, card 12
            // with ability 3 gives "12|3".
            GameSendActionAttempt attempt = new GameSendActionAttempt("ACT", nextOrder,
                    getPacketCardData(ability.getSourceCardIndex(), ability.getSourceCardId()) + "|" + ability.getAbilityId());
            // send action request so it can get approved or rejected
            Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                    RedirectedReceiver.RedirectValidator.ofIdlePlayerAction(nextOrder), (pp) -> {
                // The window is removed and the lock cleared for acceptance and refusal alike,
                // before the reply is examined.
                OverlayWindow.removeFromFieldOverlay(windowEffect);
                isPlayerLocked = false;
                
                if (!pp.getDataArgument(0).equals("!4")) {
                    // abilities flagged to be used as a spell go through the spell action
                    if ((ability.getFlags().getValue() & AbilityConst.AbilityFlag.USE_AS_SPELL) == 0) {
                        // A normal action ability is queued as an activation of this ability id on
                        // its source card.
                        Game.getCurrentGame().getActionQueue().addServerAction(nextOrder,
                                new ActionEffectActivateAction(ability.getSourceCardIndex(),
                                        ability.getAbilityId()));
                    }
                    else {
                        // A USE_AS_SPELL ability is queued as a spell put on the field by the
                        // local player, although it was sent with the same ACT request.
                        Game.getCurrentGame().getActionQueue().addServerAction(nextOrder,
                                new ActionPutOnFieldSpell(ability.getSourceCardIndex(),
                                        Game.getCurrentGame().getPlayerRole()));
                    }
                }
                else
                    PlayerControl.this.showInvalidTimingAlert("Activate action");
            });
            attempt.send();
        }
        catch (UnknownHostException ex) {
            // On UnknownHostException only the message is printed; the window stays locked and the
            // player lock stays set.
            System.err.println(ex.getMessage());
        }
    }
    
    /** Use Action abilities while in LRIG Deck location.
     * <p>
     * Called only from {@link #onCardClicked(Card3D)}.
     * 
     * @param useTiming
     */
    private void showAvailableLRIGDeckAbilities(int useTiming) {
        // Same cut-in rule as the other ability lists: nothing during an own cut-in response,
        // SPELLCUTIN timing during the opponent's.
        if (PlayerControl.getCurrentCutInResponse() != null) {
            if (CardIndex.isOwnCard(PlayerControl.getCurrentCutInResponse().getSourceCardIndex()))
                return;
            else // responding to the opponent's cut-in uses timing 4
                useTiming = CardConst.UseTiming.SPELLCUTIN;
        }
        
        // The list is gathered once when the window opens; later choices index this cached list,
        // and the timing is rechecked at choice time instead.
        List<Ability> cacheLRIGDeckAbilities = UtilAbilityAvailableControl.getAvailableLRIGDeckAbilities(useTiming);
        if (!cacheLRIGDeckAbilities.isEmpty()) {
            OverlayWindowEffectActivateAction window = new OverlayWindowEffectActivateAction(cacheLRIGDeckAbilities);
            window.setAlias("action_lrig");
            OverlayWindow.addToFieldOverlay(window);
            window.getConfirmButton().setOnAction((event) -> OverlayWindow.removeFromFieldOverlay(window));
            
            // effectively final copy for the lambda
            int refUseTiming = useTiming;
            window.setOnAbilityChosen((arrayId) -> {
                // A choice made after the phase, turn or cut-in state changed closes the window
                // without sending anything.
                if (isTimingInvalid(refUseTiming)) {
                    OverlayWindow.removeFromFieldOverlay(window);
                    return;
                }
                
                Ability ability = cacheLRIGDeckAbilities.get(arrayId);
                
                CardIndex cardIndex = ability.getSourceCardIndex();
                // Assist LRIGs skip the confirmation window, going either to the grow target
                // window or straight to the send.
                boolean isAssistLRIG = cardIndex.getCardReference().getType() == CardConst.CardType.LRIG_ASSIST;
                
                // skip the confirmation window for assist LRIGs, when auto-confirm is set or on a WARN condition
                if (isAssistLRIG ||
                Settings.INSTANCE.shouldAutoConfirmUseFromLRIGDeck() ||
                ability.getConditionState(cardIndex) == AbilityCondition.ConditionState.WARN) {
                    // For an assist LRIG, unless MUST_IGNORE_GROW_LRIG_TYPE returns BLOCK, the
                    // player picks the assist zone to grow onto; on BLOCK the use is sent without
                    // a target and the send step finds one by LRIG type.
                    if (isAssistLRIG && cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(
                    CardRuleCheckRegistry.CardRuleCheckType.MUST_IGNORE_GROW_LRIG_TYPE).check(cardIndex)
                            != RuleCheckState.BLOCK) {
                        OverlayWindow.hideWindow(window); // hidden so it can be shown again on cancel
                        // The card window accepts from zero to one pick; picking none and
                        // confirming counts as cancelling the grow.
                        OverlayWindowCard windowChoiceLRIG = new OverlayWindowCard(
                                LanguageParser.getString("UI_GAME_WINDOW_GROW_TITLE"),
                                LanguageParser.getString("UI_GAME_WINDOW_GROW_DESC_CHOICE"), 0, 1);
                        windowChoiceLRIG.setAlias("grow");
                        windowChoiceLRIG.setConfirmButtonText(
                                LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONFIRM"),
                                LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CANCEL"));
                        windowChoiceLRIG.setShowPickedCount(false);
                        windowChoiceLRIG.setAutoConfirm(true);
                        
                        // Only the local player's two assist zones are considered, left first,
                        // then right.
                        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
                        List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
                        List<Card3D> listValidTargets = new ArrayList<>();
                        // only occupied assist zones one level below the card are valid targets
                        if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft()) &&
                        cardIndex.getIndexedInstance().getLevel().getValue() ==
                                field.getLRIGAssistZoneLeft().getTopCard().getCardIndex()
                                        .getIndexedInstance().getLevel().getValue() + 1) {
                            // Marks the left zone as a target; for example, a level 3 card is
                            // offered a level 2 assist LRIG here, while a level 1 or level 3 one
                            // is not.
                            AnimationBorderIcon aniBorder = new AnimationBorderIcon(field.getLRIGAssistZoneLeft(),
                                    TargetFilter.TargetHint.GENERIC);
                            aniBorder.play();
                            listAniBorder.add(aniBorder);
                            listValidTargets.add(field.getLRIGAssistZoneLeft().getTopCard());
                        }
                        if (FieldZone.isOccupied(field.getLRIGAssistZoneRight()) &&
                        cardIndex.getIndexedInstance().getLevel().getValue() ==
                                field.getLRIGAssistZoneRight().getTopCard().getCardIndex()
                                        .getIndexedInstance().getLevel().getValue() + 1) {
                            // Same rule for the right zone, so both zones can be offered when both
                            // hold an LRIG one level below the card.
                            AnimationBorderIcon aniBorder = new AnimationBorderIcon(field.getLRIGAssistZoneRight(),
                                    TargetFilter.TargetHint.GENERIC);
                            aniBorder.play();
                            listAniBorder.add(aniBorder);
                            listValidTargets.add(field.getLRIGAssistZoneRight().getTopCard());
                        }
                        
                        // The picker shows the collected border animations and allows zero or one
                        // pick; its validator admits only the top cards gathered above, so clicks
                        // on any other card are refused.
                        CardPicker picker = new CardPicker(0, 1, listAniBorder);
                        picker.setOnPickValidate((cardTarget) -> listValidTargets.contains(cardTarget));
                        // Each handled pick refreshes the window's picked count so the confirm
                        // button reflects the current choice.
                        picker.setOnPickHandled((card3D, wasPicked) -> {
                            windowChoiceLRIG.updatePickedCount(picker.getPickedCount(), picker);
                        });
                        
                        // setCurrentPicker ignores this picker if another is already active, in
                        // which case card clicks keep going to that one.
                        setCurrentPicker(picker);
                        // Confirming first stops the border animations and closes the grow window,
                        // whatever was picked.
                        windowChoiceLRIG.getConfirmButton().setOnAction((event) -> {
                            AnimationBorderIcon.stopAll(listAniBorder);
                            OverlayWindow.removeFromFieldOverlay(windowChoiceLRIG);
                            
                            // No pick returns to the ability list, unlocked and shown again,
                            // without sending anything.
                            if (picker.getPickedCount() == 0) {
                                window.setLock(false);
                                OverlayWindow.showWindow(window);
                            }
                            else {
                                // With a pick, the selected highlight is removed from that card
                                // before the use is sent with it as the grow target.
                                Card3D card3D = picker.getPickedList().getFirst();
                                card3D.getCardMeshFace().removeTextureLayer(
                                        UtilTextureLayer.TextureType.SELECTED.getAlias());
                                onManualUseCardFromLRIGDeck(window, ability, card3D);
                            }
                            
                            // The picker is cleared, and so disposed, after either branch, so card
                            // clicks go back to normal handling.
                            setCurrentPicker(null);
                        });
                        OverlayWindow.addToFieldOverlay(windowChoiceLRIG);
                    }
                    else
                        onManualUseCardFromLRIGDeck(window, ability);
                }
                else {
                    // Any other LRIG deck use goes through a confirmation window first.
                    OverlayWindow.hideWindow(window); // hidden so it can be shown again on cancel
                    OverlayWindowChoice windowConfirm = new OverlayWindowChoice(
                            LanguageParser.getString("UI_GAME_WINDOW_LRIG_TITLE"), ability, null);
                    windowConfirm.setAlias("action_lrig_confirm");
                    // The first button sends the use without a chosen card; the last button
                    // cancels and shows the ability list again.
                    windowConfirm.getButtonsList().getFirst().setOnAction((event) -> {
                        OverlayWindow.removeFromFieldOverlay(windowConfirm);
                        onManualUseCardFromLRIGDeck(window, ability);
                    });
                    windowConfirm.getButtonsList().getLast().setOnAction((event) -> {
                        OverlayWindow.removeFromFieldOverlay(windowConfirm);
                        window.setLock(false);
                        OverlayWindow.showWindow(window);
                    });
                    OverlayWindow.addToFieldOverlay(windowConfirm);
                }
            });
        }
    }
    
    /** Use card. Private/inner helper.
     * <p>
     * Called only from {@link #showAvailableLRIGDeckAbilities(int)}.
     * 
     * @param window
     * @param ability
     */
    private void onManualUseCardFromLRIGDeck(OverlayWindowEffectActivateAction window, Ability ability) {
        // Passes null, so no card id is appended to the packet and an assist LRIG grow target is
        // found by LRIG type after acceptance.
        onManualUseCardFromLRIGDeck(window, ability, null);
    }
    
    /** Use card. Private/inner helper.
     * <p>
     * Overload with extra parameter for special cases aka Assist Caller. No filtering is done in here, only uses the
     * param if needed.
     * <p>
     * Called only from {@link #showAvailableLRIGDeckAbilities(int)}.
     * 
     * @param window
     * @param ability
     * @param chosenCardExtra
     */
    private void onManualUseCardFromLRIGDeck(OverlayWindowEffectActivateAction window, Ability ability,
            Card3D chosenCardExtra) {
        // The list window is locked and its confirm disabled while the request waits; the reply
        // handler removes it in both outcomes.
        window.setLock(true);
        window.getConfirmButton().setDisable(true);
        isPlayerLocked = true;
        
        try {
            int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
            // One class name is recorded for every card type, while the action queued on
            // acceptance depends on the source card's type.
            Game.getCurrentGame().getActionQueue().
                    prepareNextActionClassName(nextOrder, "ActionPutOnFieldFromLRIGDeck");
            
            // Packet data is the source card, plus "|" and the chosen card id when one was
            // picked. For example, "15" or "15|22".
            String data = getPacketCardData(ability.getSourceCardIndex(), ability.getSourceCardId());
            if (chosenCardExtra != null)
                data += "|" + chosenCardExtra.getCardIndex().getId();
            
            GameSendActionAttempt attempt = new GameSendActionAttempt("ACTLRIG",
                    nextOrder, data);
            // send action request so it can get approved or rejected
            Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                    RedirectedReceiver.RedirectValidator.ofIdlePlayerAction(nextOrder), (pp) -> {
                // Unlike the other handlers, the lock is cleared only at the end, after the action
                // is queued or the timing alert is closed, since showInvalidTimingAlert waits for
                // its dialog.
                OverlayWindow.removeFromFieldOverlay(window);
                
                if (!pp.getDataArgument(0).equals("!4")) {
                    // The source card's type picks the action: SPELL, ARTS, KEY, PIECE and RESONA
                    // each map to their own put-on-field action and LRIG_ASSIST to a grow.
                    CardConst.CardType cardType = ability.getSourceCardIndex().getCardReference().getType();
                    GameAction<?> action = null;
                    switch (cardType) {
                        case SPELL -> {
                            // A spell from the LRIG deck is queued with the local player's role as
                            // its user.
                            action = new ActionPutOnFieldSpell(ability.getSourceCardIndex(),
                                    Game.getCurrentGame().getPlayerRole());
                        }
                        case ARTS -> {
                            action = new ActionPutOnFieldARTS(ability.getSourceCardIndex());
                        }
                        
                        case KEY -> {
                            action = new ActionPutOnFieldKeyPre(ability.getSourceCardIndex());
                        }
                        case PIECE -> {
                            action = new ActionPutOnFieldPiece(ability.getSourceCardIndex());
                        }
                        case RESONA -> {
                            action = new ActionManualPutOnFieldResona(ability.getSourceCardIndex());
                        }
                        case LRIG_ASSIST -> {
                            // without a chosen card, grow onto the first assist LRIG whose LRIG type matches
                            CardIndex cardIndexCurrentAssistLRIG = null;
                            // Without a picked card the left assist zone is tried before the
                            // right, so when both top cards match, the left one is grown onto.
                            if (chosenCardExtra == null) {
                                PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
                                if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft())) {
                                    CardIndex cardIndexLRIGAssistLeft =
                                            field.getLRIGAssistZoneLeft().getTopCard().getCardIndex();
                                    if (ability.getSourceCardIndex().getIndexedInstance().getLRIGType().matches(
                                            cardIndexLRIGAssistLeft.getIndexedInstance().getLRIGType())) {
                                        cardIndexCurrentAssistLRIG = cardIndexLRIGAssistLeft;
                                    }
                                }
                                
                                if (cardIndexCurrentAssistLRIG == null && FieldZone.isOccupied(field.getLRIGAssistZoneRight())) {
                                    CardIndex cardIndexLRIGAssistRight =
                                            field.getLRIGAssistZoneRight().getTopCard().getCardIndex();
                                    if ((ability.getSourceCardIndex().getIndexedInstance().getLRIGType().matches(
                                            cardIndexLRIGAssistRight.getIndexedInstance().getLRIGType()))) {
                                        cardIndexCurrentAssistLRIG = cardIndexLRIGAssistRight;
                                    }
                                }
                                
                                // The break leaves the switch with action still null, so nothing
                                // is queued when neither assist zone holds a matching LRIG.
                                if (cardIndexCurrentAssistLRIG == null)
                                    break;
                            }
                            else // the grow window already limited the pick to valid zones
                                cardIndexCurrentAssistLRIG = chosenCardExtra.getCardIndex();
                            
                            // The third argument is true only when the target came from the grow
                            // window's pick rather than the LRIG type search.
                            action = new ActionManualGrow(cardIndexCurrentAssistLRIG, ability.getSourceCardIndex(),
                                    chosenCardExtra != null);
                        }
                        // Any other card type leaves action null, so an accepted reply queues
                        // nothing.
                        default -> {
                        }
                    }
                    
                    // A null action means no matching case or no grow target, and nothing is added
                    // at this order.
                    if (action != null)
                        Game.getCurrentGame().getActionQueue().addServerAction(nextOrder, action);
                }
                else
                    PlayerControl.this.showInvalidTimingAlert("Use card from LRIG deck");
                
                isPlayerLocked = false;
            });
            attempt.send();
        }
        catch (UnknownHostException ex) {
            // On UnknownHostException only the message is printed; the window stays locked and the
            // player lock stays set.
            System.err.println(ex.getMessage());
        }
    }
    
    /** Handles time validation for actions.
     * <p>
     * Called from {@link #showAvailableActionAbilities(List, int)} and {@link #showAvailableLRIGDeckAbilities(int)}.
     * 
     * @param useTiming
     * 
     * @return true if timing isn't correct false otherwise
     */
    private boolean isTimingInvalid(int useTiming) {
        // True if any holds: MAIN timing with no cut-in outside own turn; an own cut-in pending;
        // busy queue; effect processor incomplete; MAIN timing outside MAIN; ATTACK timing outside
        // both ATTACK_PRE and ATTACK_DEF. Since && binds tighter than ||, the last clause is one
        // group. SPELLCUTIN timing faces none of the phase clauses. Example: ATTACK timing during
        // ATTACK_SIGNI is invalid.
        return ((PlayerControl.getCurrentCutInResponse() == null &&
                useTiming == CardConst.UseTiming.MAIN && // own turn only cases
                !Game.getCurrentGame().getGameRules().isOwnTurn()) ||
            (PlayerControl.getCurrentCutInResponse() != null &&
                    CardIndex.isOwnCard(PlayerControl.getCurrentCutInResponse().getSourceCardIndex())) ||
                Game.getCurrentGame().getActionQueue().isBusy() ||
                !Game.getCurrentGame().getGameRules().getEffectProcessor().isComplete() ||
                useTiming == CardConst.UseTiming.MAIN && Game.getCurrentGame().getGameRules().getPhaseList().
                        getCurrentPhase().getId() != GameConst.GamePhase.MAIN ||
                useTiming == CardConst.UseTiming.ATTACK && Game.getCurrentGame().getGameRules().getPhaseList().
                        getCurrentPhase().getId() != GameConst.GamePhase.ATTACK_PRE &&
                Game.getCurrentGame().getGameRules().getPhaseList().
                        getCurrentPhase().getId() != GameConst.GamePhase.ATTACK_DEF);
    }
    
    /** Handles the Next Phase button.
     * <p>
     * During the opponent's cut-in response (or with a fake receiver) it ends the cut-in response; otherwise it asks
     * the server to advance the phase when it is the player's turn to do so. Passing the SIGNI attack phase is blocked
     * while a SIGNI is forced to attack and able to.
     */
    public void onManualPhaseNext() {
        // The button is ignored while a request waits, while a picker is active, or once the
        // disconnected or win screen is shown.
        if (isPlayerLocked ||
                currentPicker != null ||
                UI.getTabGame().getFieldSceneOverlay().getDisconnectedScreen() != null ||
                UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null)
            return;
        
        // With a cut-in response pending, the button can only end it; the method returns after
        // this block in every case, so no phase advance is sent during a cut-in response.
        if (PlayerControl.getCurrentCutInResponse() != null) {
            // Ending is sent for the opponent's cut-in response, or for any cut-in response when a
            // fake receiver is set.
            if (!CardIndex.isOwnCard(PlayerControl.getCurrentCutInResponse().getSourceCardIndex()) ||
                    Game.getCurrentGame().getFakeReceiver() != null) {
                isPlayerLocked = true;
                try {
                    // The next order ties the recorded class name, the ENDCUT packet and the
                    // queued ActionEffectEndCutInResponse together.
                    int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
                    Game.getCurrentGame().getActionQueue().
                            prepareNextActionClassName(nextOrder, "ActionEffectEndCutInResponse");
                    
                    GameSendActionAttempt attempt = new GameSendActionAttempt("ENDCUT",
                            nextOrder, "");
                    // register redirect of current attempt action and its validation (error or not)
                    Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                            RedirectedReceiver.RedirectValidator.ofIdlePlayerAction(nextOrder), (pp) -> {
                        // The handler acts only while the lock is still set; if it was cleared
                        // first, for example through setPlayerLock(false), the reply is dropped
                        // and nothing is queued.
                        if (!isPlayerLocked) // ignore if the lock was already cleared
                            return;
                        isPlayerLocked = false;
                        
                        if (!pp.getDataArgument(0).equals("!4")) {
                            Game.getCurrentGame().getActionQueue().addServerAction(nextOrder,
                                    new ActionEffectEndCutInResponse());
                        }
                        else
                            PlayerControl.this.showInvalidTimingAlert("End cut-in response");
                    });
                    attempt.send();
                }
                catch (UnknownHostException ex) {
                    System.err.println(ex.getMessage());
                }
            }
            return;
        }
        
        // A busy action queue ignores the button without an alert.
        if (Game.getCurrentGame().getActionQueue().isBusy())
            return;
        
        Phase currentPhase = Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase();
        // Outside ATTACK_PRE and ATTACK_DEF only the turn player may pass; in those two phases the
        // phase's role user passes instead, whoever's turn it is.
        if (currentPhase.getId() != GameConst.GamePhase.ATTACK_PRE &&
                currentPhase.getId() != GameConst.GamePhase.ATTACK_DEF) {
            if (!Game.getCurrentGame().getGameRules().isOwnTurn())
                return;
            
            // block passing while a SIGNI is forced to attack
            if (currentPhase.getId() == GameConst.GamePhase.ATTACK_SIGNI) {
                // Unlike the attack click, no SIGNI is excluded here: the first forced SIGNI found
                // that meets all conditions stops the pass with a red alert.
                PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
                for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
                    ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
                    if (FieldZone.isOccupied(zoneSIGNI)) {
                        CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
                        // Passing is refused only while a SIGNI with FORCE_ATTACK passes both the card
                        // and the player CAN_ATTACK checks with OK and has no attack cost. If any
                        // of these fails, the player may pass.
                        if ((cardIndex.getIndexedInstance().getAttackModifierFlags().getValue() &
                                GameConst.AttackModifierFlag.FORCE_ATTACK) != 0 &&
                        cardIndex.getIndexedInstance().getRCRegistry().
                                getRuleCheck(CardRuleCheckType.CAN_ATTACK).
                                        check(cardIndex) == RuleCheckState.OK &&
                        Game.getCurrentGame().getGameRules().
                                getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole()).
                                    getRuleCheck(PlayerRuleCheckType.CAN_ATTACK).
                                        check(Game.getCurrentGame().getPlayerRole(), cardIndex) == RuleCheckState.OK &&
                        ((AbilityCost) cardIndex.getIndexedInstance().getRCRegistry().
                                getRuleCheck(CardRuleCheckType.COST_TO_ATTACK).
                                        check(cardIndex)).getSourceCostList().getSourceDataCostLists().isEmpty()) {
                            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_ATTACK_FORCED"),
                                    Color.RED);
                            return;
                        }
                    }
                }
            }
        }
        else {
            if (((AttackPhasePreDef) currentPhase).getRoleUser() != Game.getCurrentGame().getPlayerRole())
                return;
        }
        
        // Reached only after all checks passed; the lock keeps further input out until the PASS
        // reply arrives.
        isPlayerLocked = true;
        try {
            // The next order ties the recorded class name, the PASS packet and the queued
            // ActionPhaseAdvanceEnd together.
            int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
            Game.getCurrentGame().getActionQueue().
                    prepareNextActionClassName(nextOrder, "ActionPhaseAdvanceEnd");
            
            GameSendActionAttempt attempt = new GameSendActionAttempt("PASS", nextOrder, "");
            // register redirect of current attempt action and its validation (error or not)
            Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                    RedirectedReceiver.RedirectValidator.ofIdlePlayerAction(nextOrder), (pp) -> {
                // As with ENDCUT, a reply arriving after the lock was cleared elsewhere is ignored
                // and nothing is queued.
                if (!isPlayerLocked) // ignore if the lock was already cleared
                    return;
                
                isPlayerLocked = false;
                if (!pp.getDataArgument(0).equals("!4")) {
                    Game.getCurrentGame().getActionQueue().addServerAction(nextOrder,
                            new ActionPhaseAdvanceEnd());
                }
                else
                    PlayerControl.this.showInvalidTimingAlert("Advance phase");
            });
            attempt.send();
        }
        catch (UnknownHostException ex) {
            System.err.println(ex.getMessage());
        }
    }
    
    /** Handles the Retire button.
     * <p>
     * Only usable once, during the own MAIN phase without a pending cut-in response. Lets the player pick up to 3 own
     * non-RESONA SIGNI and asks the server to retire them.
     */
    public void onManualRetire() {
        // Any pending cut-in response blocks retire, own or opponent's, as do a set lock, an
        // active picker, a busy queue, the opponent's turn, an earlier retire or any phase other
        // than MAIN.
        if (isPlayerLocked || currentPicker != null ||
                Game.getCurrentGame().getActionQueue().isBusy() ||
                PlayerControl.getCurrentCutInResponse() != null ||
                !Game.getCurrentGame().getGameRules().isOwnTurn() ||
                Game.getCurrentGame().getGameRules().wasRetireUsed() ||
                Game.getCurrentGame().getGameRules().getPhaseList().
                        getCurrentPhase().getId() != GameConst.GamePhase.MAIN)
            return;
        
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
        List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
        // Border hints mark each occupied SIGNI zone whose top card is not RESONA; the list
        // doubles as the test for whether anything can be retired.
        for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
            ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
            if (FieldZone.isOccupied(zoneSIGNI) &&
            zoneSIGNI.getTopCard().getCardIndex().getCardReference().getType() != CardConst.CardType.RESONA) {
                AnimationBorderIcon aniBorder = new AnimationBorderIcon(zoneSIGNI, TargetFilter.TargetHint.TRASH);
                aniBorder.play();
                listAniBorder.add(aniBorder);
            }
        }
        
        // With no zone marked the alert shows and the method returns before any window or picker
        // is created.
        if (listAniBorder.isEmpty()) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_RETIRE_ZONE"));
            return;
        }
        
        // The window accepts up to 3 picks, matching the picker created below.
        OverlayWindowCard window = new OverlayWindowCard(LanguageParser.getString("UI_GAME_WINDOW_RETIRE_TITLE"),
                LanguageParser.getString("UI_GAME_WINDOW_RETIRE_DESC"), 0, 3);
        window.setConfirmButtonText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONFIRM"),
                LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CANCEL"));
        
        // This picker gets no border list; the borders above are stopped by the confirm and reply
        // handlers instead.
        CardPicker picker = new CardPicker(0, 3);
        // only own top cards in SIGNI zones that aren't RESONA
        picker.setOnPickValidate((card3D) -> GameConst.CardLocation.isSIGNI(card3D.getCardIndex().getLocation()) &&
        card3D.getCardIndex().getUnderType().getUnderCategory() != GameConst.CardUnderCategory.ZONE &&
                CardIndex.isOwnCard(card3D.getCardIndex()) && card3D.getOwnerZone().getTopCard() == card3D &&
                card3D.getCardIndex().getCardReference().getType() != CardConst.CardType.RESONA);
        // Each handled pick refreshes the window's count so the player sees how many SIGNI are
        // chosen.
        picker.setOnPickHandled((card3D, wasAdded) -> {
            window.updatePickedCount(picker.getPickedCount());
        });
        setCurrentPicker(picker);
        // Confirming with no picks just cancels: the animations stop, the picker is disposed and
        // the window closes with no request sent.
        window.getConfirmButton().setOnAction((event) -> {
            if (picker.getPickedCount() == 0) {
                AnimationBorderIcon.stopAll(listAniBorder);
                setCurrentPicker(null);
                OverlayWindow.removeFromFieldOverlay(window);
            }
            else {
                // currentPicker is this picker here, since the method returned earlier if another
                // one was active; locking it and disabling confirm freeze the choice while the
                // request waits.
                currentPicker.setLock(true);
                window.getConfirmButton().setDisable(true);
                
                // Picked card ids are joined with "|", e.g. picks with ids 4, 9 and 11 give
                // "4|9|11".
                StringJoiner packetData = new StringJoiner("|");
                for (Card3D card3D : picker.getPickedList())
                    packetData.add(String.valueOf(card3D.getCardIndex().getId()));
                isPlayerLocked = true;
                try {
                    // The next order ties the recorded class name, the RET packet and the queued
                    // ActionRetire together.
                    int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
                    Game.getCurrentGame().getActionQueue().
                            prepareNextActionClassName(nextOrder, "ActionRetire");
                    
                    GameSendActionAttempt attempt = new GameSendActionAttempt("RET", nextOrder,
                            packetData.toString());
                    // register redirect of current attempt action and its validation (error or not)
                    Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                            RedirectedReceiver.RedirectValidator.ofIdlePlayerAction(nextOrder), (pp) -> {
                        // The border animations stop and the lock clears for any reply, accepted
                        // or refused.
                        AnimationBorderIcon.stopAll(listAniBorder);
                        isPlayerLocked = false;
                        if (picker.getPickedCount() > 0) {
                            // The picked cards are copied to an array in pick order, clearing each
                            // card's selected highlight on the way, before the reply is checked.
                            CardIndex[] listCardIndexes = new CardIndex[picker.getPickedCount()];
                            for (int i = 0; i < picker.getPickedCount(); ++i) {
                                Card3D card3D = picker.getPickedList().get(i);
                                card3D.getCardMeshFace().removeTextureLayer(
                                        UtilTextureLayer.TextureType.SELECTED.getAlias());
                                listCardIndexes[i] = card3D.getCardIndex();
                            }
                            
                            if (!pp.getDataArgument(0).equals("!4")) {
                                // Retire is marked as used right before queuing and queued only if
                                // not marked yet, so a second accepted reply adds nothing.
                                if (!Game.getCurrentGame().getGameRules().wasRetireUsed()) {
                                    Game.getCurrentGame().getGameRules().setRetireAsUsed();
                                    Game.getCurrentGame().getActionQueue().addServerAction(nextOrder,
                                            new ActionRetire(listCardIndexes));
                                }
                            }
                            else
                                PlayerControl.this.showInvalidTimingAlert("Retire");
                        }
                        
                        // The picker is disposed and the window closed after the reply in every
                        // case, returning card clicks to normal handling.
                        setCurrentPicker(null);
                        OverlayWindow.removeFromFieldOverlay(window);
                    });
                    attempt.send();
                }
                catch (UnknownHostException ex) {
                    // On UnknownHostException only the message is printed; the picker stays locked
                    // and installed, the window stays open with confirm disabled, and the player
                    // lock stays set.
                    System.err.println(ex.getMessage());
                }
            }
        });
        OverlayWindow.addToFieldOverlay(window);
    }
    
    /** Sets the active picker.
     * <p>
     * Ignored while another picker is active; passing null disposes the current one.
     * 
     * @param inputPicker
     */
    public void setCurrentPicker(Picker<?> inputPicker) {
        // While a picker is active a new non-null picker is ignored, so callers must clear with
        // null before installing another.
        if (inputPicker != null && currentPicker != null)
            return;
        // Clearing disposes the old picker; passing null with no picker active just leaves the
        // field null.
        if (inputPicker == null && currentPicker != null)
            currentPicker.dispose();
        
        // The new picker, or null, takes over card, zone and ENER color clicks from here on.
        currentPicker = inputPicker;
        if (currentPicker != null && Game.getCurrentGame().getFakeReceiver() != null) // let the fake receiver handle it
            Game.getCurrentGame().getFakeReceiver().processPicker(currentPicker);
    }
    
    public Picker<?> getCurrentPicker() {
        // Returns the active picker, null when none is set.
        return this.currentPicker;
    }
    
    /**
     * A card the other player cannot see yet (in the hand or the LRIG deck) goes out in full
     * (id~imageSet~location), so the other client can show it; any other card by its id.
     */
    private static String getPacketCardData(CardIndex cardIndex, int cardId) {
        // A null card index, a missing image set or a non-private location falls back to the plain
        // cardId argument; the full form uses the index's own id, e.g. "15~" then the image set,
        // "~" and the location's short label.
        if (cardIndex == null || cardIndex.getImageSet() == null || !GameConst.CardLocation.isPlayerPrivate(cardIndex.getLocation()))
            return String.valueOf(cardId);
        return cardIndex.getId() + "~" + cardIndex.getImageSet() + "~" + cardIndex.getLocation().getShortLabel();
    }
    
    public void setPlayerLock(boolean lock) {
        // Lets other code set or clear the lock; clearing it also makes the ENDCUT and PASS reply
        // handlers drop their replies.
        this.isPlayerLocked = lock;
    }
    
    public void showInvalidTimingAlert(String actionText) {
        // Builds a warning dialog with only an OK button; the header joins the localized header
        // and the action text with " - ".
        Alert alert = new Alert(Alert.AlertType.WARNING,
                LanguageParser.getString("UI_ALERT_TIMING"), ButtonType.OK);
        alert.setHeaderText(LanguageParser.getString("UI_ALERT_TIMING_HEADER") + " - " + actionText);
        // showAndWait blocks until the player closes the dialog, so the code after the call in the
        // reply handler waits too.
        alert.showAndWait();
    }
    
    @Override
    public void dispose() {
        // Disposes any active picker through setCurrentPicker(null); the player lock is left as it
        // is.
        setCurrentPicker(null);
    }
    
    private static CutInResponse getCurrentCutInResponse() {
        // Read from the current game's effect processor on every call; the callers in this class
        // treat null as no cut-in response pending.
        return Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse();
    }
    
    public static boolean isChoosingPlayer(Game.GamePlayerRole rolePlayer) {
        // True only when the role is the local player's role and the game is not a neutral
        // perspective game.
        return Game.getCurrentGame().getPlayerRole() == rolePlayer &&
                !Game.getCurrentGame().isNeutralPerspectiveGame();
    }
}
