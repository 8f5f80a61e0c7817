/*
 * Runs the sample cards' abilities through the live game engine on a JavaFX field with no server.
 * Each test builds a board on the FX thread with put, queues engine actions or fires game events,
 * then polls with waitFor until the expected zone, power, state or overlay node appears. The order
 * is fixed: the toolkit starts once, each test opens a fresh host game, and teardown waits for the
 * effect processor to go idle before the game closes. Tests that need the guest's choices close
 * the default game and open another with scripted reply lines. All tests share the single current
 * Game reached through Game.getCurrentGame().
 */
package open.batoru.data.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static open.batoru.core.gameplay.GameConst.CardLocation.*;
import static open.batoru.core.gameplay.FieldFixture.onFX;
import static open.batoru.core.gameplay.FieldFixture.put;
import static open.batoru.core.gameplay.FieldFixture.waitFor;
import static open.batoru.core.gameplay.FieldFixture.zone;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import open.batoru.FXThread;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.EffectProcessing;
import open.batoru.core.gameplay.FieldFixture;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.GameConst.GameEventId;
import open.batoru.core.gameplay.actions.ActionBanish;
import open.batoru.core.gameplay.actions.ActionEffectActivateAction;
import open.batoru.core.gameplay.actions.ActionEffectEndCutInResponse;
import open.batoru.core.gameplay.actions.ActionEmpty;
import open.batoru.core.gameplay.actions.ActionGrow;
import open.batoru.core.gameplay.actions.ActionPutOnFieldARTS;
import open.batoru.core.gameplay.actions.ActionPutOnFieldKeyPre;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSpell;
import open.batoru.core.gameplay.actions.ActionUseCardFromLRIGDeck;
import open.batoru.core.gameplay.callback.CallbackGameAction;
import open.batoru.core.gameplay.callback.CallbackThread;
import open.batoru.core.gameplay.control.UtilAbilityAvailableControl;
import open.batoru.data.CardConst;
import open.batoru.networking.PacketParser;
import open.batoru.parsers.LanguageParser;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.events.EventAttack;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.modifiers.CostModifier;
import open.batoru.game.FieldStackZone;
import open.batoru.game.FieldZoneAttachedAbilitiesIndicator;
import open.batoru.game.overlay.log.events.LogEventAbilityGained;
import open.batoru.game.overlay.log.events.LogEventAbilityLost;
import open.batoru.game.overlay.log.events.LogEventPayEner;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.ui.UI;

/**
 * Abilities of the sample cards used through the real engine on a field with no server: the host
 * plays here, so only the guest's hidden draws need no data.
 */
class EngineAbilitiesTest {
    /**
     * Short names for the two roles passed to put, zone and the fixture's openGame.
     */
    private static final Game.GamePlayerRole HOST = Game.GamePlayerRole.HOST, GUEST = Game.GamePlayerRole.GUEST;

    @BeforeAll
    static void startToolkit() throws Exception {
        // Started once for the whole class, because every test reads or changes scene nodes
        // through onFX.
        FXThread.startWithTabs();
    }

    @BeforeEach
    void openGame() throws Exception {
        // Each test gets a fresh game with no scripted replies. Tests that need replies close this
        // one and reopen with their own lines.
        openGame(List.of());
    }

    /** The host's match; the lines answer its data requests as the server would. */
    private static void openGame(List<String> lines) throws Exception {
        // Called by the per-test setup with an empty list, and again by tests that have just
        // closed the default game.
        FieldFixture.openGame(HOST, HOST, lines);
    }

    @AfterEach
    void closeGame() throws Exception {
        // Waits for the effect processor to go idle before closing, so effects still resolving are
        // not cut off or carried into the next test's game.
        waitFor(() -> Game.getCurrentGame().getGameRules().getEffectProcessor().isIdle());
        FieldFixture.closeGame();
    }

    @Test
    void autoAbilityTriggeredByABanishResolvesItsEffect() throws Exception {
        // A null card code places a hidden card. The three hidden cards give the guest's deck
        // something to lose to the triggered effect.
        CardIndex signi = onFX(() -> {
            put(GUEST, LRIG, -1, "SMP2-004");
            for (int i = 0; i < 3; i++)
                put(GUEST, DECK_MAIN, 0, null);
            return put(HOST, SIGNI_LEFT, 11, "SMP1-016");
        });
        // The banish is queued rather than run inline, so the test polls for its outcome.
        Game.getCurrentGame().getActionQueue().addAction(new ActionBanish(signi));
        // Waits on the guest's hand rather than on the banish itself, so the triggered effect has
        // finished too. One card moves from the deck (3 - 1 = 2) while the banished SIGNI lands in
        // ener.
        waitFor(() -> zone(GUEST, HAND).getTotalCards() == 1);
        assertEquals(ENER, signi.getLocation());
        assertEquals(2, zone(GUEST, DECK_MAIN).getTotalCards());
    }

    @Test
    void sharedConstantAbilityFollowsTheCardsItMatches() throws Exception {
        CardIndex[] cards = onFX(() -> new CardIndex[] {
                put(HOST, KEY, 1, "SMP1-008"),
                put(HOST, SIGNI_LEFT, 2, "SMP1-011"),
                put(HOST, SIGNI_CENTER, 3, "SMP1-013"),
                put(HOST, SIGNI_RIGHT, 4, "SMP1-012")});
        // Constant abilities are recomputed only on request here, so every board change is
        // followed by updateConstants before any power is read.
        updateConstants();
        // Two of the three SIGNI are expected 1000 above the centre one, so the key's shared
        // ability reaches exactly those two.
        assertEquals(3000, cards[1].getIndexedInstance().getPower().getValue());
        assertEquals(2000, cards[2].getIndexedInstance().getPower().getValue());
        assertEquals(3000, cards[3].getIndexedInstance().getPower().getValue());

        // The key's ability loses one of its two cards, then is disabled for the other.
        Game.getCurrentGame().getActionQueue().addAction(new ActionBanish(cards[2]));
        // Waits on the banished card reaching ener before recomputing. Otherwise the update could
        // run against the old board.
        waitFor(() -> cards[2].getLocation() == ENER);
        updateConstants();
        assertEquals(3000, cards[1].getIndexedInstance().getPower().getValue());
        // No updateConstants follows the disable, so the power falling back to 2000 shows that
        // disabling alone withdraws the ability's effect.
        cards[0].getIndexedInstance().getAbilityList().getFirst().disable();
        assertEquals(2000, cards[1].getIndexedInstance().getPower().getValue());
    }

    /**
     * Runs the constant-ability pass on the FX thread. It returns null only to fit onFX's
     * value-returning shape.
     */
    private static void updateConstants() throws Exception {
        onFX(() -> {
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
            return null;
        });
    }

    @Test
    void lifeBurstsResolveForFreeOneAfterAnother() throws Exception {
        // The first one gives back its reorder lock, so the second one queues and resolves too.
        for (int burst = 1; burst <= 2; burst++) {
            // Gives -6 on the first pass and -7 on the second, so each pass places a distinct
            // card.
            int id = -5 - burst;
            CardIndex card = onFX(() -> {
                // Two hidden cards are added on each pass, so the deck always has what the burst
                // takes into the hand.
                for (int i = 0; i < 2; i++)
                    put(GUEST, DECK_MAIN, 0, null);
                return put(GUEST, CHECK_ZONE, id, "SMP2-011");
            });
            onFX(() -> {
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(
                        new GameEvent(GameEventId.LIFEBURST, card, null, null, null));
                return null;
            });
            // Each burst adds two cards to the hand: 2 after the first pass, 4 after the second.
            // Waiting also for isComplete ensures the first burst is fully done before the second
            // is fired.
            int numCards = 2 * burst;
            waitFor(() -> zone(GUEST, HAND).getTotalCards() == numCards
                    && Game.getCurrentGame().getGameRules().getEffectProcessor().isComplete());
        }
    }

    @Test
    void aBucketEndedWhileALifeBurstHoldsItsReorderLockTakesTheNextOne() throws Exception {
        CardIndex card = onFX(() -> put(GUEST, CHECK_ZONE, -6, "SMP2-011"));
        GameEvent event = new GameEvent(GameEventId.LIFEBURST, card, null, null, null);
        // Everything runs in one onFX block, so both events, the terminations and the count happen
        // with no other FX work in between.
        assertEquals(1, (int) onFX(() -> {
            EffectProcessing processing = Game.getCurrentGame().getGameRules().getEffectProcessor();
            // This first event leaves the Life Burst holding its bucket's reorder lock.
            processing.processAbilitiesAndWait(event);
            // The bucket is found through the card's LifeBurstAbility. orElseThrow fails the test
            // if the card has none.
            EffectBucket bucket = processing.getSourceBucket(card.getIndexedInstance().getAbilityList().stream()
                    .filter(LifeBurstAbility.class::isInstance).findFirst().orElseThrow());
            // Ending the bucket while the lock is held is the case under test. The second event
            // must still land in this same bucket object.
            bucket.terminate();
            processing.processAbilitiesAndWait(event);
            // The count is taken before the bucket is ended a second time.
            int numAbilities = bucket.getAbilitiesNum();
            bucket.terminate();
            return numAbilities;
        }));
    }

    @Test
    void spellWithItsCostReducedToNothingWaitsForTheCutInResolvesAndIsTrashed() throws Exception {
        CardIndex spell = onFX(() -> {
            put(HOST, DECK_MAIN, 20, "SMP2-011");
            put(HOST, DECK_MAIN, 21, "SMP2-011");
            put(HOST, SIGNI_LEFT, 22, "SMP2-012");
            put(HOST, SIGNI_CENTER, 23, "SMP2-015");
            put(HOST, SIGNI_RIGHT, 24, "SMP2-018");
            return put(HOST, HAND, 25, "SMP2-020");
        });
        Game.getCurrentGame().getActionQueue().addAction(new ActionPutOnFieldSpell(spell));
        // The spell halts at the cut-in step until ActionEffectEndCutInResponse is queued, so its
        // reduced cost can be read while it waits.
        waitFor(() -> Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() != null);
        // The cost is read as the first entry of the card's first cost list, cast to EnerCost. The
        // cast fails the test if that entry is another kind of cost.
        assertEquals("", ((EnerCost) spell.getIndexedInstance().getCost().getFirst().getDataArray().getFirst()).getCostString().getValue());
        Game.getCurrentGame().getActionQueue().addAction(new ActionEffectEndCutInResponse());
        // Waiting for the trash covers both resolution and the spell's removal. The two cards in
        // the host's ener zone then show the effect ran.
        waitFor(() -> spell.getLocation() == TRASH);
        assertEquals(2, zone(HOST, ENER).getTotalCards());
    }

    @Test
    void aSpellClickedInHandIsAcceptedWhenItsOwnAbilityLowersItsCostToWhatCanBePaid() throws Exception {
        CardIndex spell = onFX(() -> {
            put(GUEST, LRIG, -26, "SMP1-003");
            put(HOST, LRIG, 26, "SMP2-003");
            put(HOST, ENER, 27, "SMP2-015");
            return put(HOST, HAND, 25, "SMP2-020");
        });
        // Clicks count once the queue has run idle in the main phase.
        Game.getCurrentGame().setGameState(Game.GameState.IN_PROGRESS);
        // An empty action gives the queue one pass to run, and waiting until it is not busy leaves
        // it idle before the click.
        Game.getCurrentGame().getActionQueue().addAction(new ActionEmpty<>());
        waitFor(() -> !Game.getCurrentGame().getActionQueue().isBusy());
        onFX(() -> {
            // The phase is set by ordinal, in the same FX block as the click.
            Game.getCurrentGame().getGameRules().getPhaseList().setPhaseId(GameConst.GamePhase.MAIN.ordinal());
            Game.getCurrentGame().getPlayerControl().onCardClicked(spell.getSourceCard3D());
            return null;
        });
        // With no green SIGNI, G of GGG is refused.
        assertTrue(onFX(() -> UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().stream()
                .anyMatch(node -> node instanceof Text text && text.getText().equals(LanguageParser.getString("UI_GAME_ALERT_SPELL_COST")))));
        onFX(() -> {
            // Both green SIGNI are placed and the spell is clicked again in one FX block, so the
            // second click sees the new board.
            put(HOST, SIGNI_LEFT, 28, "SMP2-015");
            put(HOST, SIGNI_CENTER, 29, "SMP2-015");
            Game.getCurrentGame().getPlayerControl().onCardClicked(spell.getSourceCard3D());
            return null;
        });
        // Two green SIGNI lower it to G.
        assertTrue(onFX(() -> OverlayWindow.isAddedToFieldOverlay("spell")));
        // The cost that the card shares with its Life Burst is paid, and logged, for the spell.
        assertTrue(spell.getIndexedInstance().getCost().getFirst().getDataArray().getFirst().getSourceAbility() instanceof SpellAbility);
    }

    @Test
    void theOwnerPicksOneOfSeveralOverrides() throws Exception {
        // The guest picks the second override, the Coral Guard's (data "1" for the choice, order 2).
        closeGame();
        openGame(List.of("2|RQX$x#2|1"));
        CardIndex[] cards = onFX(() -> new CardIndex[] {
                put(GUEST, SIGNI_CENTER, -31, "SMP2-007"),
                put(GUEST, SIGNI_LEFT, -30, "SMP2-012")});
        updateConstants();
        // The banish is given an ActionAbility as its source, so it comes from an effect rather
        // than from a rule.
        ActionBanish banish = new ActionBanish(cards[0]);
        banish.setSourceAbility(new ActionAbility(null));
        Game.getCurrentGame().getActionQueue().addAction(banish);
        // Waits on the second SIGNI reaching the trash, the override's outcome, and then checks
        // that the banished card never left the centre.
        waitFor(() -> cards[1].getLocation() == TRASH);
        assertEquals(SIGNI_CENTER, cards[0].getLocation());
    }

    @Test
    void theLocalOwnerPicksAnOverrideInAWindowShowingTheCardAndTheEffect() throws Exception {
        CardIndex[] cards = onFX(() -> new CardIndex[] {
                put(HOST, SIGNI_CENTER, 30, "SMP2-007"),
                put(HOST, SIGNI_LEFT, 31, "SMP2-012"),
                put(GUEST, SIGNI_LEFT, -32, "SMP2-012")});
        updateConstants();
        ActionBanish banish = new ActionBanish(cards[0]);
        banish.setSourceAbility(new ActionAbility(null));
        // The source card is one of the guest's, so the banish comes from the host's opponent
        // without setting a player role directly.
        banish.getSourceAbility().setSourceCardIndex(cards[2]);
        Game.getCurrentGame().getActionQueue().addAction(banish);
        // Because the host is local here, the choice appears in the window keyed choice_ability
        // instead of being read from a scripted reply.
        waitFor(() -> OverlayWindow.isAddedToFieldOverlay("choice_ability"));
        onFX(() -> {
            // Options are labelled with a number and a dot. Firing the button that starts with
            // "2." picks the second option, the same one the guest's reply picks in the previous
            // test.
            UI.getTabGame().getFieldSceneOverlay().getWindowsNode().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(button -> button.getText().startsWith("2.")).findFirst().orElseThrow().fire();
            return null;
        });
        waitFor(() -> cards[1].getLocation() == TRASH);
        assertEquals(SIGNI_CENTER, cards[0].getLocation());
    }

    @Test
    void overrideReplacesABanishByTheOpponentsEffect() throws Exception {
        CardIndex resona = onFX(() -> put(HOST, SIGNI_CENTER, 30, "SMP2-007"));
        updateConstants();
        // banishByTheGuests returns only after the banish completes, so isBlocked can be read at
        // once.
        ActionBanish banish = banishByTheGuests(new ActionAbility(null), resona);
        assertTrue(banish.isBlocked());
        assertEquals(SIGNI_CENTER, resona.getLocation());
    }

    @Test
    void anEffectWhoseBanishIsReplacedGoesOnAfterTheReplacement() throws Exception {
        // The effect goes on once the Coral Guard has taken the scout's place, so both clients queue its next actions after the override's.
        CardIndex[] cards = onFX(() -> new CardIndex[] {
                put(HOST, SIGNI_LEFT, 120, "SMP2-012"),
                put(HOST, SIGNI_CENTER, 121, "SMP2-011")});
        updateConstants();
        // A one-slot array lets the anonymous thread hand its reading back to the test. Null means
        // the thread has not reached that point yet.
        GameConst.CardLocation[] locationGuard = new GameConst.CardLocation[1];
        CallbackGameAction effect = new CallbackGameAction() {
            @Override
            protected void dispatch() {
                // The action marks itself completed as soon as it is dispatched. The test's work
                // happens in the callback thread below.
                setAsCompleted();
            }
        };
        effect.startCallbackThread(new CallbackThread(effect) {
            @Override
            public void run() {
                ActionBanish banish = new ActionBanish(cards[1]);
                banish.setSourceAbility(new ActionAbility(null));
                banish.setCallbackAction(effect);
                Game.getCurrentGame().getActionQueue().addAction(banish);
                // Read on the callback thread straight after addAction returns. Finding the guard
                // already in the trash shows the override ran before control came back to the
                // effect.
                locationGuard[0] = cards[0].getLocation();
            }
        });
        waitFor(() -> locationGuard[0] != null);
        assertEquals(TRASH, locationGuard[0]);
        // The scout stays in the centre, so the replaced banish moved only the guard.
        assertEquals(SIGNI_CENTER, cards[1].getLocation());
    }

    /** Banishes the card by an ability of the guest's and waits until the banish has run. */
    private static ActionBanish banishByTheGuests(Ability ability, CardIndex cardIndex) throws Exception {
        // Sets the guest role on the ability before the banish is queued. Callers pass an
        // ActionAbility or a SpellAbility to see how each kind of source is treated.
        ability.setSourceAttachPlayerRole(GUEST);
        ActionBanish banish = new ActionBanish(cardIndex);
        banish.setSourceAbility(ability);
        Game.getCurrentGame().getActionQueue().addAction(banish);
        // Waits on isCompleted rather than on a location, because a blocked banish moves nothing.
        waitFor(banish::isCompleted);
        return banish;
    }

    @Test
    void actionAbilityPaysTheChosenOfItsOrCostsThenTakesEffect() throws Exception {
        // The guest chooses the blue cost (1), pays it with card -41, and the oak gets +3000.
        closeGame();
        openGame(List.of("4|RQX$x#4|1", "5|RQX$x#5|-41"));
        CardIndex[] cards = onFX(() -> new CardIndex[] {
                put(GUEST, ENER, -40, "SMP2-012"),
                put(GUEST, ENER, -41, "SMP2-011"),
                put(GUEST, SIGNI_LEFT, -42, "SMP2-018")});
        Game.getCurrentGame().getActionQueue().addAction(new ActionEffectActivateAction(cards[2], 0));
        // Power reaching 15000 marks the effect as resolved. Only the card chosen for payment goes
        // to the trash, and the other ener card stays.
        waitFor(() -> cards[2].getIndexedInstance().getPower().getValue() == 15000);
        assertEquals(TRASH, cards[1].getLocation());
        assertEquals(ENER, cards[0].getLocation());
        // The payment is logged with the paid card.
        assertTrue(onFX(() -> ((ListView<?>) UI.getTabGame().getFieldSceneOverlay().getGameLog().lookup(".list-view")).getItems()
                .stream().anyMatch(LogEventPayEner.class::isInstance)));
    }

    @Test
    void artsPaysItsCostResolvesTheChosenModeAndGoesToTheLRIGTrash() throws Exception {
        // The guest chooses mode 2 (draw two) and pays RR with cards -50 and -51.
        closeGame();
        openGame(List.of("4|RQX$x#4|2", "5|RQX$x#5|-50|-51"));
        CardIndex arts = onFX(() -> {
            put(GUEST, ENER, -50, "SMP1-011");
            put(GUEST, ENER, -51, "SMP1-013");
            for (int i = 0; i < 3; i++)
                put(GUEST, DECK_MAIN, 0, null);
            return put(GUEST, DECK_LRIG, -52, "SMP1-007");
        });
        Game.getCurrentGame().getActionQueue().addAction(new ActionPutOnFieldARTS(arts));
        // The LRIG trash is the ARTS's last stop, so both payment and mode have resolved. The two
        // paid ener cards reach the main trash, and two of the three hidden deck cards reach the
        // hand.
        waitFor(() -> arts.getLocation() == TRASH_LRIG);
        assertEquals(2, zone(GUEST, HAND).getTotalCards());
        assertEquals(2, zone(GUEST, TRASH).getTotalCards());
    }

    @Test
    void resonaUsedFromTheLRIGDeckTrashesItsPicksAndTakesAZone() throws Exception {
        // The guest's "ACTLRIG" names the Resona; its picks (SELC) come as the order's data.
        closeGame();
        openGame(List.of("1|RQX$x#1|-61|-62"));
        CardIndex[] cards = onFX(() -> new CardIndex[] {
                put(GUEST, DECK_LRIG, -60, "SMP2-007"),
                put(GUEST, SIGNI_LEFT, -61, "SMP2-012"),
                put(GUEST, SIGNI_CENTER, -62, "SMP2-011")});
        // Queued as server order 1, built from a parsed packet, the way the guest's request would
        // arrive. The reply line then supplies its picks.
        Game.getCurrentGame().getActionQueue().addServerAction(1, new ActionUseCardFromLRIGDeck(new PacketParser("ACTLRIG$x#1|-60")));
        // The Resona ends in the left SIGNI zone, freed once both picked SIGNI were sent to the
        // trash.
        waitFor(() -> cards[0].getLocation() == SIGNI_LEFT);
        assertEquals(TRASH, cards[1].getLocation());
        assertEquals(TRASH, cards[2].getLocation());
    }

    @Test
    void downedLRIGTurnsOverToItsOtherFace() throws Exception {
        CardIndex lrig = onFX(() -> put(GUEST, LRIG, -70, "SMP2-021"));
        // Waiting on the image set switching to the B face, then checking DOWNED, confirms that
        // the one activation did both.
        Game.getCurrentGame().getActionQueue().addAction(new ActionEffectActivateAction(lrig, 0));
        waitFor(() -> "SMP2-021B".equals(lrig.getImageSet()));
        assertTrue(lrig.getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED));
    }

    @Test
    void coinsPayTheFreezeOfTheOpponentsSIGNI() throws Exception {
        CardIndex[] cards = onFX(() -> new CardIndex[] {
                put(GUEST, LRIG, -80, "SMP2-003"),
                put(GUEST, LRIG, -81, "SMP2-004"),
                put(HOST, SIGNI_LEFT, 82, "SMP2-012")});
        // Activates the guest's second LRIG with index 1. The host's SIGNI becoming FROZEN is the
        // only outcome checked.
        Game.getCurrentGame().getActionQueue().addAction(new ActionEffectActivateAction(cards[1], 1));
        waitFor(() -> cards[2].getIndexedInstance().isState(GameConst.CardStateFlag.FROZEN));
    }

    @Test
    void aKeyPaidWithCoinsGoesFromTheLRIGDeckIntoTheKeyZone() throws Exception {
        // The guest chooses the key's only cost list; its two LRIGs hold a coin each.
        closeGame();
        openGame(List.of("3|RQX$x#3|0"));
        CardIndex[] cards = onFX(() -> new CardIndex[] {
            put(HOST, LRIG, 93, "SMP2-001"),
            put(GUEST, LRIG, -90, "SMP1-003"),
            put(GUEST, LRIG, -91, "SMP1-004"),
            put(GUEST, SIGNI_LEFT, -93, "SMP1-011"),
            put(GUEST, DECK_LRIG, -92, "SMP1-008")});
        // Starts playing the key from the LRIG deck. The scripted reply answers its cost-list
        // choice.
        Game.getCurrentGame().getActionQueue().addAction(new ActionPutOnFieldKeyPre(cards[4]));
        // Once its move into the key zone has ended, its constant ability lifts the red SIGNI.
        waitFor(() -> cards[3].getIndexedInstance().getPower().getValue() == 3000);
        assertEquals(KEY, cards[4].getLocation());
    }

    @Test
    void aKeyThatItsRaisedCostMakesTooDearKeepsItsOwnCost() throws Exception {
        CardIndex key = onFX(() -> {
            put(HOST, LRIG, 93, "SMP2-001");
            put(GUEST, LRIG, -90, "SMP1-003");
            put(GUEST, LRIG, -91, "SMP1-004");
            return put(GUEST, DECK_LRIG, -92, "SMP1-008");
        });
        // The queue counts its orders as processed while the game is in progress.
        Game.getCurrentGame().setGameState(Game.GameState.IN_PROGRESS);
        // The modifier adds one CoinCost for this play. The printed cost is 2 coins, so the raised
        // cost is 3, and the two LRIGs hold only one coin each.
        Game.getCurrentGame().getActionQueue().addAction(new ActionPutOnFieldKeyPre(key, new CostModifier(() -> new CoinCost(1), CostModifier.ModifierMode.INCREASE)));
        // A refused play moves nothing, so the test waits on the queue's processed-order counter
        // instead of on a location.
        waitFor(() -> Game.getCurrentGame().getActionQueue().getLastProcessedOrder() >= 2);
        // The key's cost still has a minimum of 2 after the refusal, so the increase did not stay
        // on the card.
        assertEquals(2, key.getIndexedInstance().getCost().getFirst().getDataArray().getFirst().getCostMinCount());
        assertEquals(DECK_LRIG, key.getLocation());
    }

    @Test
    void constantAbilitiesAddAColorAndKeepTheOpponentsSpellsOff() throws Exception {
        CardIndex[] cards = onFX(() -> new CardIndex[] {
                put(HOST, LRIG, 90, "SMP1-001"),
                put(HOST, SIGNI_LEFT, 91, "SMP1-021")});
        updateConstants();
        // The red on the LRIG comes from the SIGNI. Once the SIGNI leaves for ener, the next
        // update removes it.
        assertTrue(cards[0].getIndexedInstance().getColor().matches(CardConst.CardColor.RED));
        // A guest's spell ability fails to banish the SIGNI. The plain ActionBanish after it, with
        // no source ability, does move it.
        banishByTheGuests(new SpellAbility(null), cards[1]);
        assertEquals(SIGNI_LEFT, cards[1].getLocation());
        Game.getCurrentGame().getActionQueue().addAction(new ActionBanish(cards[1]));
        waitFor(() -> cards[1].getLocation() == ENER);
        updateConstants();
        assertFalse(cards[0].getIndexedInstance().getColor().matches(CardConst.CardColor.RED));
    }

    @Test
    void onlyTheTopCardOfAnLRIGOrSIGNIZoneHasItsAbilitiesInPlay() throws Exception {
        // Blazing Step grown over First Light: First Light's colour no longer applies, Blazing Step's attack bonus does.
        CardIndex[] cards = onFX(() -> new CardIndex[] {
                put(HOST, LRIG, 110, "SMP1-001"),
                put(HOST, SIGNI_LEFT, 111, "SMP1-011"),
                put(HOST, LRIG, 112, "SMP1-003")});
        updateConstants();
        // With the second LRIG placed on top, the first LRIG no longer adds red.
        assertFalse(cards[0].getIndexedInstance().getColor().matches(CardConst.CardColor.RED));
        onFX(() -> {
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(new EventAttack(cards[1]));
            return null;
        });
        // The attack raises the SIGNI from its starting power to 4000 through the top LRIG's
        // ability.
        waitFor(() -> cards[1].getIndexedInstance().getPower().getValue() == 4000);
        // Grown over in turn, Blazing Step is out of play, and so is a SIGNI beneath another.
        CardIndex[] covering = onFX(() -> new CardIndex[] {
                put(HOST, LRIG, 113, "SMP1-004"),
                put(HOST, SIGNI_CENTER, 114, "SMP2-015"),
                put(HOST, SIGNI_CENTER, 115, "SMP1-011")});
        // The new LRIG and the last SIGNI are placed on top of cards already in those zones. Only
        // the top card of each zone reports isInActiveLocation as true.
        assertFalse(cards[2].getIndexedInstance().getAbilityList().getFirst().isInActiveLocation());
        assertTrue(covering[0].getIndexedInstance().getAbilityList().getFirst().isInActiveLocation());
        assertFalse(covering[1].getIndexedInstance().getAbilityList().getFirst().isInActiveLocation());
    }

    @Test
    void resonaIsOfferedOnlyWithTwoSIGNIToTrash() throws Exception {
        onFX(() -> put(HOST, DECK_LRIG, 100, "SMP2-007"));
        onFX(() -> put(HOST, SIGNI_LEFT, 101, "SMP2-012"));
        // The offered list is empty with one SIGNI on the field. It has one entry once a second
        // SIGNI gives the Resona two to trash.
        assertTrue(onFX(() -> UtilAbilityAvailableControl.getAvailableLRIGDeckAbilities(1)).isEmpty());
        onFX(() -> put(HOST, SIGNI_CENTER, 102, "SMP2-011"));
        assertEquals(1, onFX(() -> UtilAbilityAvailableControl.getAvailableLRIGDeckAbilities(1)).size());
    }

    @Test
    void anAssistLRIGIsOfferedOnlyWithEnerForItsPrintedCostAndGrowsOverTheAssistLRIG() throws Exception {
        CardIndex assist = onFX(() -> {
            put(HOST, LRIG, 105, "SMP1-001");
            put(HOST, LRIG_ASSIST_LEFT, 106, "SMP1-005");
            return put(HOST, DECK_LRIG, 103, "SMP1-006");
        });
        // The list stays empty until an ener card is placed, then offers one entry.
        assertTrue(onFX(() -> UtilAbilityAvailableControl.getAvailableLRIGDeckAbilities(1)).isEmpty());
        onFX(() -> put(HOST, ENER, 104, "SMP1-012"));
        assertEquals(1, onFX(() -> UtilAbilityAvailableControl.getAvailableLRIGDeckAbilities(1)).size());
        // Grown by LRIG type, with no current LRIG named, it goes over the assist and not the centre.
        Game.getCurrentGame().getActionQueue().addAction(new ActionGrow(assist, List.of()));
        waitFor(() -> assist.getLocation() == LRIG_ASSIST_LEFT);
    }

    @Test
    void theOwnerReordersTwoTriggeredAbilities() throws Exception {
        // Both trigger on the pup's attack; the guest puts the LRIG's (second) ahead of the draw.
        closeGame();
        openGame(List.of("1|RQX$x#1|1"));
        CardIndex pup = onFX(() -> {
            put(GUEST, LRIG, -1, "SMP1-003");
            put(GUEST, DECK_MAIN, 0, null);
            return put(GUEST, SIGNI_LEFT, -2, "SMP2-017");
        });
        onFX(() -> {
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(new EventAttack(pup));
            return null;
        });
        // One drawn card and 12000 power show that both triggered abilities resolved.
        waitFor(() -> zone(GUEST, HAND).getTotalCards() == 1);
        assertEquals(12000, pup.getIndexedInstance().getPower().getValue());
        // The queue's class names at positions 1 and 8 pin the order: a reorder wait comes first
        // and the draw later.
        assertEquals("ActionEffectWaitReorder", Game.getCurrentGame().getActionQueue().getActionClassName(1));
        assertEquals("ActionDraw", Game.getCurrentGame().getActionQueue().getActionClassName(8));
    }

    @Test
    void aSIGNIShowsTheAbilityItGainsOnItsZoneUntilItLeaves() throws Exception {
        CardIndex sprite = onFX(() -> {
            put(HOST, SIGNI_LEFT, 110, "SMP1-016");
            return put(HOST, SIGNI_CENTER, 111, "SMP1-013");
        });
        updateConstants();
        // The indicator belongs to the centre SIGNI zone where the sprite sits. It is visible only
        // while that SIGNI holds a gained ability.
        FieldZoneAttachedAbilitiesIndicator indicator = ((FieldStackZone) zone(HOST, SIGNI_CENTER)).getZoneAttachedAbilitiesIndicator();
        assertTrue(onFX(indicator::isVisible));
        // The gained ability is the sprite's own now, with its text: its attack triggers it.
        assertTrue(sprite.getIndexedInstance().getAbilityList().get(1).getCachedAbilityDescription().contains("+1000 power"));
        onFX(() -> {
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(new EventAttack(sprite));
            return null;
        });
        // Power reaching 2000 shows the gained ability fired on the sprite's own attack.
        waitFor(() -> sprite.getIndexedInstance().getPower().getValue() == 2000);
        Game.getCurrentGame().getActionQueue().addAction(new ActionBanish(sprite));
        waitFor(() -> !indicator.isVisible());
        // The items are copied on the FX thread, so the stream checks below read a snapshot rather
        // than the live list.
        List<?> items = onFX(() -> List.copyOf(((ListView<?>) UI.getTabGame().getFieldSceneOverlay().getGameLog().lookup(".list-view")).getItems()));
        // Both a gained and a lost entry must be in the log: the gain when the constant ability
        // applied, the loss when the banish took the sprite away.
        assertTrue(items.stream().anyMatch(LogEventAbilityGained.class::isInstance) && items.stream().anyMatch(LogEventAbilityLost.class::isInstance));
    }
}
