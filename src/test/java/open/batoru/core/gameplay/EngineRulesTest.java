/*
 * Drives the live game engine through FieldFixture for rule scenarios. Each test opens a match
 * whose server answers come from recorded lines keyed by action order, puts cards straight into
 * zones, then queues actions or calls rule processors. It then polls with waitFor until the engine
 * reaches the expected state. Engine objects are read and changed inside onFX, on the JavaFX
 * thread started once in startToolkit, while actions are queued from the test thread. closeGame
 * after each test stops the action queue and closes the game tab, so the next openGame starts
 * empty.
 */
package open.batoru.core.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static open.batoru.core.gameplay.FieldFixture.onFX;
import static open.batoru.core.gameplay.FieldFixture.put;
import static open.batoru.core.gameplay.FieldFixture.waitFor;
import static open.batoru.core.gameplay.FieldFixture.zone;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.FXThread;
import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.actions.ActionAttackBattlePre;
import open.batoru.core.gameplay.actions.ActionAttackPre;
import open.batoru.core.gameplay.actions.ActionDamage;
import open.batoru.core.gameplay.actions.ActionDraw;
import open.batoru.core.gameplay.actions.ActionEffectActivateAction;
import open.batoru.core.gameplay.actions.ActionEmpty;
import open.batoru.core.gameplay.actions.ActionGrow;
import open.batoru.core.gameplay.actions.ActionManualGrow;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSIGNIPre;
import open.batoru.data.ability.events.EventAttack;
import open.batoru.game.overlay.log.OverlayGameLogLifeClothTracker;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

/**
 * The rules a match rests on, run through the real engine on a field. The server's part comes
 * from recorded lines ("order|TOKEN$checksum#data") read by a FakeGameReceiver.
 */
class EngineRulesTest {

	/**
	 * Short aliases for the two roles, used both as the client's own role and as the owner of the
	 * cards put into zones.
	 */
	private static final Game.GamePlayerRole HOST = Game.GamePlayerRole.HOST, GUEST = Game.GamePlayerRole.GUEST;

	@BeforeAll
	static void startToolkit() throws Exception {
		// The JavaFX toolkit and tab UI must be running before any FieldFixture call, since onFX
		// and UI.getTabGame depend on them.
		FXThread.startWithTabs();
	}

	/**
	 * A live match of this client's role, with the server's answers from the given lines. Both
	 * centers hold a level 3 LRIG, as the rules need one.
	 */
	private static void openGame(Game.GamePlayerRole role, Game.GamePlayerRole roleTurnPlayer, String... lines) throws Exception {
		// The game is opened and set to IN_PROGRESS in one FX call, before any card is put into a
		// zone.
		onFX(() -> {
			FieldFixture.openGame(role, roleTurnPlayer, List.of(lines)).setGameState(Game.GameState.IN_PROGRESS);
			return null;
		});
		// Throughout these tests host cards take positive ids and guest cards negative ones; the
		// LRIG ids 90 and -90 stay clear of the ids the tests use.
		put(HOST, GameConst.CardLocation.LRIG, 90, "SMP1-004");
		put(GUEST, GameConst.CardLocation.LRIG, -90, "SMP2-004");
	}

	@AfterEach
	void closeGame() throws Exception {
		// Runs after a failed assertion too, so a queue still busy from one test can't carry into
		// the next.
		FieldFixture.closeGame();
	}

	@Test
	void turnOneSkipsUpAndAttackAndTheNextTurnBelongsToTheOpponent() throws Exception {
		// The host plays turn 1 on this guest client: no ener charged (4), no grow (7), two passes.
		openGame(GUEST, HOST, "4|RQX$x#4|0", "7|GROW$x#7|0", "8|PASS$x#8", "10|PASS$x#10");
		// Four hidden cards give the host's draw phase a deck to draw from; afterwards the host's
		// hand is expected to hold one card.
		for (int i = 0; i < 4; i++) {
			put(HOST, GameConst.CardLocation.DECK_MAIN, 0, null);
		}
		// The phase each Next Phase step ends.
		List<GameConst.GamePhase> listPhases = new ArrayList<>();
		onFX(() -> {
			// The listener is set in the same FX call as initFirstTurn and before it, so no phase
			// advance of the first turn is dispatched unseen.
			Game.getCurrentGame().getActionQueue().setOnActionDispatched(order -> {
				if (Game.getCurrentGame().getActionQueue().getActionClassName(order).equals("ActionPhaseAdvanceEnd")) {
					listPhases.add(Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId());
				}
			});
			Game.getCurrentGame().getGameRules().initFirstTurn();
			return null;
		});
		// A turn count of 2 means turn 1 has ended; only then are the turn player and the recorded
		// phases checked.
		waitFor(() -> Game.getCurrentGame().getGameRules().getTurnCount() == 2);
		assertEquals(GUEST, Game.getCurrentGame().getGameRules().getTurnPlayer());
		assertEquals(1, zone(HOST, GameConst.CardLocation.HAND).getTotalCards());
		// Only the first five entries are compared, because the listener keeps recording while the
		// guest's turn goes on.
		assertEquals(List.of(GameConst.GamePhase.DRAW, GameConst.GamePhase.ENER, GameConst.GamePhase.GROW, GameConst.GamePhase.MAIN,
			GameConst.GamePhase.END), listPhases.subList(0, 5));
	}

	@Test
	void rulesBanishZeroPowerSIGNIAndPutDecidedCheckZoneCardsIntoEner() throws Exception {
		openGame(HOST, HOST);
		CardIndex signi = put(GUEST, GameConst.CardLocation.SIGNI_CENTER, -2, "SMP2-013");
		CardIndex crushed = put(HOST, GameConst.CardLocation.CHECK_ZONE, 3, "SMP1-013");
		onFX(() -> {
			// A base power of 0 and the KILL_ME flag are the two conditions for the single
			// process() pass to act on, both set on the FX thread.
			signi.getIndexedInstance().getPower().setBaseValue(0.0);
			crushed.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.KILL_ME);
			Game.getCurrentGame().getGameRules().getRuleProcessor().process();
			return null;
		});
		// The crushed card belongs to the host, so one card in the guest's ener means it holds
		// only the banished SIGNI and the crushed card went to the host's ener.
		waitFor(() -> signi.getLocation() == GameConst.CardLocation.ENER && crushed.getLocation() == GameConst.CardLocation.ENER);
		assertEquals(1, zone(GUEST, GameConst.CardLocation.ENER).getTotalCards());
	}

	@Test
	void damageCrushesLifeClothAndTheChosenLifeBurstResolvesBeforeTheCardGoesToEner() throws Exception {
		// The guest's top life cloth is a life burst card; the guest activates it (decision 1).
		openGame(HOST, HOST, "1|RQX$x#1|-5~SMP2-011~LC", "2|RQX$x#2|1");
		// Three hidden deck cards and two life cloth cards; one crush leaves one life cloth, and
		// the hand assertion of 2 relies on these deck cards.
		for (int i = 0; i < 3; i++) {
			put(GUEST, GameConst.CardLocation.DECK_MAIN, 0, null);
		}
		put(GUEST, GameConst.CardLocation.LIFE_CLOTH, 0, null);
		put(GUEST, GameConst.CardLocation.LIFE_CLOTH, 0, null);
		ActionDamage actionDamage = new ActionDamage(GUEST);
		// Queued from the test thread; waitFor then polls on the FX thread until the crushed card
		// has reached the guest's ener.
		Game.getCurrentGame().getActionQueue().addAction(actionDamage);
		waitFor(() -> zone(GUEST, GameConst.CardLocation.ENER).getTotalCards() == 1);
		assertTrue(actionDamage.isSuccessful());
		assertEquals(1, zone(GUEST, GameConst.CardLocation.LIFE_CLOTH).getTotalCards());
		// Id -5 is the card the recorded line revealed, so the top of the ener is the crushed life
		// cloth card and not a deck card.
		assertEquals(-5, zone(GUEST, GameConst.CardLocation.ENER).getTopCard().getCardIndex().getId());
		assertEquals(2, zone(GUEST, GameConst.CardLocation.HAND).getTotalCards());
	}

	@Test
	void aReplayedDeclinedLifeBurstPutsTheCrushedCardIntoEnerWithoutItsEffect() throws Exception {
		// This guest client declined the burst of its crushed card: the mask 0, posted at 2.
		openGame(GUEST, HOST, "1|RQX$x#1|-5~SMP2-015~LC", "2|SEL$x#0");
		// One deck card that must still be in the deck at the end, showing that the declined burst
		// took nothing from it.
		put(GUEST, GameConst.CardLocation.DECK_MAIN, 0, null);
		put(GUEST, GameConst.CardLocation.LIFE_CLOTH, 0, null);
		Game.getCurrentGame().getActionQueue().addAction(new ActionDamage(GUEST));
		// Also waiting for an idle queue lets anything the declined burst could have queued run
		// before the deck is counted.
		waitFor(() -> zone(GUEST, GameConst.CardLocation.ENER).getTotalCards() == 1 && !Game.getCurrentGame().getActionQueue().isBusy());
		assertEquals(-5, zone(GUEST, GameConst.CardLocation.ENER).getTopCard().getCardIndex().getId());
		assertEquals(1, zone(GUEST, GameConst.CardLocation.DECK_MAIN).getTotalCards());
	}

	@Test
	void replayedChoicesOfThisClientEndAsTheyDidLive() throws Exception {
		// This host client answered No to the Flame Lancer's "Pay the cost?" (0, posted at 4).
		openGame(HOST, HOST, "4|SEL$x#0");
		// The recorded No means the ener card is never paid and stays in ENER, and the guest's
		// SIGNI stays on its field.
		CardIndex lancer = put(HOST, GameConst.CardLocation.HAND, 20, "SMP1-014");
		CardIndex ener = put(HOST, GameConst.CardLocation.ENER, 21, "SMP1-011");
		CardIndex target = put(GUEST, GameConst.CardLocation.SIGNI_LEFT, -22, "SMP2-013");
		Game.getCurrentGame().getActionQueue().addAction(new ActionPutOnFieldSIGNIPre(lancer, GameConst.CardLocation.SIGNI_LEFT));
		// Both the queue and the effect processor must be idle, so the on-play question has been
		// answered from the recording before locations are read.
		waitFor(() -> lancer.getLocation() == GameConst.CardLocation.SIGNI_LEFT && !Game.getCurrentGame().getActionQueue().isBusy()
			&& Game.getCurrentGame().getGameRules().getEffectProcessor().isIdle());
		assertEquals(GameConst.CardLocation.ENER, ener.getLocation());
		assertEquals(GameConst.CardLocation.SIGNI_LEFT, target.getLocation());
		// Each scenario closes its game, so the next openGame starts with only its own recorded
		// lines.
		closeGame();
		// It paid the Ancient Oak's second cost option, B (1 at 4), with card 41 (at 5).
		openGame(HOST, HOST, "4|SEL$x#1", "5|SEL$x#41");
		put(HOST, GameConst.CardLocation.DECK_MAIN, 0, null);
		CardIndex green = put(HOST, GameConst.CardLocation.ENER, 40, "SMP2-012");
		CardIndex blue = put(HOST, GameConst.CardLocation.ENER, 41, "SMP2-011");
		CardIndex oak = put(HOST, GameConst.CardLocation.SIGNI_LEFT, 42, "SMP2-018");
		Game.getCurrentGame().getActionQueue().addAction(new ActionEffectActivateAction(oak, 0));
		// A power of 15000 shows the ability resolved; the ener chosen as 41 at 5 went to trash
		// while the other ener card stayed.
		waitFor(() -> oak.getIndexedInstance().getPower().getValue() == 15000);
		assertEquals(GameConst.CardLocation.TRASH, blue.getLocation());
		assertEquals(GameConst.CardLocation.ENER, green.getLocation());
		closeGame();
		// It put the LRIG's ability, the second, ahead of the pup's draw (1 at 1).
		openGame(HOST, HOST, "1|SEL$x#1", "8|RQX$x#8|43~SMP2-011~D");
		// A second LRIG goes on top, whose ability and the pup's draw trigger from the same attack
		// event.
		put(HOST, GameConst.CardLocation.LRIG, 91, "SMP1-003");
		put(HOST, GameConst.CardLocation.DECK_MAIN, 0, null);
		CardIndex pup = put(HOST, GameConst.CardLocation.SIGNI_LEFT, 44, "SMP2-017");
		onFX(() -> {
			// Processing the attack event triggers both abilities at once, which is why the
			// recorded order choice at 1 is needed.
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(new EventAttack(pup));
			return null;
		});
		waitFor(() -> zone(HOST, GameConst.CardLocation.HAND).getTotalCards() == 1);
		assertEquals(12000, pup.getIndexedInstance().getPower().getValue());
		// A draw at order 8, where the recording reveals the drawn card, confirms the draw ran
		// after the LRIG's ability.
		assertEquals("ActionDraw", Game.getCurrentGame().getActionQueue().getActionClassName(8));
	}

	@Test
	void aCardCrushedEarlierAndPutOnTheFieldLaterStaysThere() throws Exception {
		// The crushed life cloth card is revealed as -5, lands in the guest's ener, and is then
		// put onto the field from there.
		openGame(HOST, HOST, "1|RQX$x#1|-5~SMP2-012~LC");
		put(GUEST, GameConst.CardLocation.LIFE_CLOTH, 0, null);
		Game.getCurrentGame().getActionQueue().addAction(new ActionDamage(GUEST));
		waitFor(() -> zone(GUEST, GameConst.CardLocation.ENER).getTotalCards() == 1);
		CardIndex crushed = zone(GUEST, GameConst.CardLocation.ENER).getTopCard().getCardIndex();
		Game.getCurrentGame().getActionQueue().addAction(new ActionPutOnFieldSIGNIPre(crushed, GameConst.CardLocation.SIGNI_LEFT));
		// Rule processing runs once the SIGNI is on the field.
		waitFor(() -> crushed.getLocation() == GameConst.CardLocation.SIGNI_LEFT && !Game.getCurrentGame().getActionQueue().isBusy());
		// Read only once the queue is idle, so any rule processing triggered by the move has
		// already run.
		assertEquals(GameConst.CardLocation.SIGNI_LEFT, crushed.getLocation());
	}

	@Test
	void damageToAPlayerWithoutLifeClothEndsTheGameWithTheirLoss() throws Exception {
		// No life cloth is put into the guest's zones, so the damage has nothing to crush.
		openGame(HOST, HOST);
		ActionDamage actionDamage = new ActionDamage(GUEST);
		Game.getCurrentGame().getActionQueue().addAction(actionDamage);
		// The win screen appearing marks the end of the game; the state is checked as POST_GAME
		// after it.
		waitFor(() -> UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null);
		assertTrue(actionDamage.isSuccessful());
		assertEquals(Game.GameState.POST_GAME, Game.getCurrentGame().getGameState());
	}

	@Test
	void aDrawThatEmptiesTheDeckGoesOnAfterTheRefreshThatMakesTheTrashTheDeckAndTrashesTheTopLifeCloth() throws Exception {
		// The draw (1) takes the last card, and the step queued behind it waits: the refresh (2-4,
		// the life cloth card told at 4) and the rest of the draw (5) come first.
		openGame(HOST, HOST, "4|RQX$x#4|-9~SMP2-014~LC");
		// One deck card and three trash cards: the draw of 2 takes the last deck card, and the
		// refresh turns the three trash cards into the deck.
		put(GUEST, GameConst.CardLocation.DECK_MAIN, 0, null);
		for (int i = 0; i < 3; i++) {
			put(GUEST, GameConst.CardLocation.TRASH, -20 - i, "SMP2-013");
		}
		put(GUEST, GameConst.CardLocation.LIFE_CLOTH, 0, null);
		put(GUEST, GameConst.CardLocation.LIFE_CLOTH, 0, null);
		// The tracker is advanced twice, once for each of the two life cloth cards; after the
		// refresh exactly one slot still shows the card back, matching the one life cloth left.
		HBox tracker = onFX(() -> {
			OverlayGameLogLifeClothTracker lifeClothTracker = UI.getTabGame().getFieldSceneOverlay().getGameLog().getLifeClothTracker(GUEST);
			lifeClothTracker.moveNext(null, true, null);
			lifeClothTracker.moveNext(null, true, null);
			return (HBox) lifeClothTracker.getContent();
		});
		Game.getCurrentGame().getActionQueue().addAction(new ActionDraw(GUEST, 2));
		// An empty action queued behind the draw; at order 6 it shows it ran only after the rest
		// of the draw at 5.
		Game.getCurrentGame().getActionQueue().addAction(new ActionEmpty<>());
		waitFor(() -> Game.getCurrentGame().getActionQueue().getLastProcessedOrder() >= 6);
		assertEquals("ActionDraw", Game.getCurrentGame().getActionQueue().getActionClassName(5));
		assertEquals("ActionEmpty", Game.getCurrentGame().getActionQueue().getActionClassName(6));
		assertEquals(2, zone(GUEST, GameConst.CardLocation.HAND).getTotalCards());
		assertEquals(1, zone(GUEST, GameConst.CardLocation.LIFE_CLOTH).getTotalCards());
		assertEquals(1, onFX(() -> tracker.getChildren().stream().filter(slot -> ((ImageView) slot).getImage() == ImageCache.INSTANCE.getMainCardBackImage()).count()));
		// Three refreshed cards minus the one drawn from them leave 2 in the deck, and they stay
		// hidden, with no image set on top.
		assertEquals(2, zone(GUEST, GameConst.CardLocation.DECK_MAIN).getTotalCards());
		assertNull(zone(GUEST, GameConst.CardLocation.DECK_MAIN).getTopCard().getCardIndex().getImageSet());
		// The trashed life cloth card, revealed as -9 at 4, is on top of the trash after the
		// refresh emptied it.
		assertEquals(-9, zone(GUEST, GameConst.CardLocation.TRASH).getTopCard().getCardIndex().getId());
		// Only the turn player's refreshes count towards ending the turn.
		assertEquals(0, Game.getCurrentGame().getGameRules().getTurnPlayerRefreshesCount());
	}

	@Test
	void growPaysItsEnerAndPutsTheNextLRIGOnTopOneLevelUpOfTheSameType() throws Exception {
		// The guest grows on this host client; the server tells which LRIG.
		openGame(HOST, GUEST, "1|RQX$x#1|-31~SMP2-002~DL");
		// The guest's current LRIG and ener, with one hidden LRIG deck card that the server's line
		// reveals as -31.
		CardIndex current = put(GUEST, GameConst.CardLocation.LRIG, -30, "SMP2-001");
		CardIndex ener = put(GUEST, GameConst.CardLocation.ENER, -32, "SMP2-011");
		put(GUEST, GameConst.CardLocation.DECK_LRIG, 0, null);
		// These two host cards are used only with canGrowInto, and both are refused against the
		// current LRIG.
		CardIndex levelTwo = put(HOST, GameConst.CardLocation.DECK_LRIG, 33, "SMP2-003");
		CardIndex otherType = put(HOST, GameConst.CardLocation.DECK_LRIG, 34, "SMP1-002");
		assertFalse(ActionGrow.canGrowInto(current, levelTwo));
		assertFalse(ActionGrow.canGrowInto(current, otherType));
		// The grow is a server action tied to order 1, and its data names the ener card -32 that
		// ends in trash.
		Game.getCurrentGame().getActionQueue().addServerAction(1, new ActionGrow(new PacketParser("GROW$x#1|-32|B")));
		// Three LRIG cards means -90 from openGame, then -30, then the grown -31 on top.
		waitFor(() -> zone(GUEST, GameConst.CardLocation.LRIG).getTotalCards() == 3);
		CardIndex next = zone(GUEST, GameConst.CardLocation.LRIG).getTopCard().getCardIndex();
		assertEquals(-31, next.getId());
		assertTrue(ActionGrow.canGrowInto(current, next));
		assertEquals(GameConst.CardLocation.TRASH, ener.getLocation());
	}

	@Test
	void aReplayedGrowPaidWithItsSecondCostOptionPaysAllOfIt() throws Exception {
		// This host client grew into a LRIG of costs RRX and WWX, paying W, W and X.
		openGame(HOST, HOST, "1|PAY$x#51|W|52|W|53|X", "1|PAYX$x#1");
		// As in a replay, the pay request goes through the replay's receiver.
		Player.getNetworkFrame().startGameReceiver(Game.getCurrentGame().getFakeReceiver());
		// The grow goes from 91 to 92, and the three ener ids 51 to 53 match those in the recorded
		// pay line; afterwards 0 are left in ener and 3 are in trash.
		CardIndex current = put(HOST, GameConst.CardLocation.LRIG, 91, "SMP1-003");
		CardIndex next = put(HOST, GameConst.CardLocation.DECK_LRIG, 92, "SMP1-004");
		put(HOST, GameConst.CardLocation.ENER, 51, "SMP1-012");
		put(HOST, GameConst.CardLocation.ENER, 52, "SMP1-012");
		put(HOST, GameConst.CardLocation.ENER, 53, "SMP1-011");
		// The pay request from this grow is answered by the replay's receiver started above, not
		// by a live player.
		Game.getCurrentGame().getActionQueue().addAction(new ActionManualGrow(current, next));
		waitFor(() -> next.getLocation() == GameConst.CardLocation.LRIG);
		assertEquals(0, zone(HOST, GameConst.CardLocation.ENER).getTotalCards());
		assertEquals(3, zone(HOST, GameConst.CardLocation.TRASH).getTotalCards());
	}

	@Test
	void battleBanishesTheWeakerSIGNIAndDownsTheAttacker() throws Exception {
		openGame(HOST, HOST);
		// Of the two guest SIGNI only defender is expected in ener, while stronger must stay in
		// the center zone.
		CardIndex attacker = put(HOST, GameConst.CardLocation.SIGNI_LEFT, 40, "SMP1-014");
		CardIndex defender = put(GUEST, GameConst.CardLocation.SIGNI_RIGHT, -41, "SMP2-011");
		CardIndex stronger = put(GUEST, GameConst.CardLocation.SIGNI_CENTER, -42, "SMP2-018");
		// The attack is queued with an empty list as its second argument.
		Game.getCurrentGame().getActionQueue().addAction(new ActionAttackPre(attacker, List.of()));
		waitFor(() -> defender.getLocation() == GameConst.CardLocation.ENER);
		assertTrue(attacker.getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED));
		assertEquals(GameConst.CardLocation.SIGNI_CENTER, stronger.getLocation());
	}

	@Test
	void anAttackWhoseAttackerHasLeftTheFieldStillEnds() throws Exception {
		openGame(HOST, HOST);
		// The attacker is put in ener, off the field, before its attack is processed.
		CardIndex attacker = put(HOST, GameConst.CardLocation.ENER, 40, "SMP1-014");
		EventAttack eventAttack = new EventAttack(attacker);
		// A one-element array lets the trigger lambda set the flag, since captured locals must be
		// effectively final.
		boolean[] hasEnded = new boolean[1];
		eventAttack.addPostAttackTrigger(didAttackDealDamage -> hasEnded[0] = true);
		// The battle action gets null as its first argument and its source card set separately;
		// hasEnded shows the post-attack triggers still fire.
		ActionAttackBattlePre action = new ActionAttackBattlePre(null, eventAttack);
		action.setSourceCardIndex(attacker);
		Game.getCurrentGame().getActionQueue().addAction(action);
		waitFor(() -> hasEnded[0]);
	}

	@Test
	void anAttackThatCrushedALifeClothWithoutLifeBurstIsLoggedOnceAndTheReplayGoesOn() throws Exception {
		// The attack's end waits for the next idle; the recorded pass (6) must still be fed after it.
		openGame(HOST, HOST, "4|RQX$x#4|-5~SMP2-012~LC", "6|PASS$x#6");
		// One hidden life cloth card for the attack to crush, revealed at 4 as -5.
		put(GUEST, GameConst.CardLocation.LIFE_CLOTH, 0, null);
		CardIndex attacker = put(HOST, GameConst.CardLocation.SIGNI_LEFT, 40, "SMP1-014");
		Game.getCurrentGame().getActionQueue().addAction(new ActionAttackPre(attacker, List.of()));
		// Order 6 is the recorded PASS, so reaching it proves the replay went on after the attack
		// ended.
		waitFor(() -> Game.getCurrentGame().getActionQueue().getLastProcessedOrder() >= 6);
		assertEquals("ActionPhaseAdvanceEnd", Game.getCurrentGame().getActionQueue().getActionClassName(6));
		// The attack's line is set after its action has completed, and still shows once, before the damage.
		assertEquals(List.of("LogEventAttackSIGNI", "LogEventDamage"), onFX(() -> ((ListView<?>) UI.getTabGame().getFieldSceneOverlay().getGameLog()
			.lookup(".list-view")).getItems().stream().map(event -> event.getClass().getSimpleName())
			.filter(name -> name.startsWith("LogEventAttack") || name.equals("LogEventDamage")).toList()));
	}
}
