package open.batoru.core.gameplay;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.phases.PhaseList;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.game.GameField;
import open.batoru.game.overlay.log.events.LogEventAdvancePhase;
import open.batoru.game.overlay.log.events.LogEventAdvanceTurn;
import open.batoru.ui.UI;

/**
 * Controls the game's phases, turns and rule checks.
 */
public class GameRules implements Disposable {

	/** Game turn count, incremented when each turn begins */
	private int turnCount;
	/** The player who is the Turn Player (holds the turn) */
	private Game.GamePlayerRole roleTurnPlayer;
	/** Used to track if the retire was used on the current turn */
	private boolean wasRetireUsed;
	/** Used to track if in the middle of guard step of the turn player's attack phase */
	private boolean isGuardStep;
	/** Number of times the turn player refreshed on the current turn */
	private int countTurnPlayerRefreshes;

	/** Contains the current phase of the turn */
	private final PhaseList phaseList;
	/** Contains the call stack of resolving effects */
	private final EffectProcessing processEffects;
	/** Contains the list of tasks for rule checks by the engine */
	private final RuleProcessing processRules;
	/** Contains a list of player rule checks for each player */
	private final PlayerRuleCheckRegistry ruleChecksHost, ruleChecksGuest;

	/** Set when the turn was forcibly ended */
	private boolean isTurnTerminated;

	/**
	 * Initializes a game rules controller, initializing empty {@link PhaseList},
	 * {@link EffectProcessing} and {@link RuleProcessing}.
	 */
	public GameRules() {
		// Each player gets a separate rule-check registry, selected by role in
		// getPlayerRuleChecks.
		this.phaseList = new PhaseList();
		this.processEffects = new EffectProcessing();
		this.processRules = new RuleProcessing();
		this.ruleChecksHost = new PlayerRuleCheckRegistry();
		this.ruleChecksGuest = new PlayerRuleCheckRegistry();
	}

	/**
	 * Gets the PlayerRuleCheckRegistry for a player of a specified role.
	 *
	 * @param rolePlayer the player role - either host or guest
	 * @return the PlayerRuleCheckRegistry for that player
	 * @throws IllegalArgumentException if the player role is neither host or guest
	 */
	public final PlayerRuleCheckRegistry getPlayerRuleChecks(Game.GamePlayerRole rolePlayer) {
		// Any role other than HOST or GUEST, including null, ends in IllegalArgumentException.
		if (rolePlayer == Game.GamePlayerRole.HOST) {
			return ruleChecksHost;
		}
		else if (rolePlayer == Game.GamePlayerRole.GUEST) {
			return ruleChecksGuest;
		}

		throw new IllegalArgumentException();
	}

	/**
	 * Advances the game to a phase after the current phase.
	 * On the first turn, the main phase is followed directly by the end phase.
	 */
	public void advancePhase() {
		// The test also matches turn 0. However, skipFirstTurnAttackPhase does nothing unless the
		// count is exactly 1, so on turn 0 advancing out of MAIN has no effect.
		if (turnCount <= 1 && phaseList.getCurrentPhase().getId() == GameConst.GamePhase.MAIN) {
			skipFirstTurnAttackPhase();
		}
		else {
			advanceNextPhaseEnd();
		}
	}

	/**
	 * Ends the current phase and consumes any skip phase rule checks to see if and what phase comes next.
	 */
	private void advanceNextPhaseEnd() {
		// The skip decision looks at the phase after the current one, which after END belongs to
		// the next turn's player. It is made before the current phase's end handler runs.
		Game.GamePlayerRole roleNextPhase = phaseList.getCurrentPhase().getId() == GameConst.GamePhase.END ? getTurnPlayerOpponent() : roleTurnPlayer;
		if (getPlayerRuleChecks(roleNextPhase).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.MUST_SKIP_PHASE) //skip ruleCheck
				.check(new PlayerRuleCheckData(roleNextPhase, null, null, phaseList.getNextPhase().getId()))
				== RuleCheck.RuleCheckState.OK) {
			phaseList.skipNextPhase();
		}
		phaseList.getCurrentPhase().internalOnEnd();
	}

	/**
	 * Advances the turn if the end phase is over and starts execution of the next phase.
	 */
	public void advanceNextPhaseStart() {
		// The turn advances before the phase index moves, so the first phase of the new turn
		// already sees the new turn player.
		if (phaseList.getCurrentPhase().getId() == GameConst.GamePhase.END) {
			advanceTurn();
		}

		phaseList.advancePhaseId();
		// After a forced turn end, the phase that starts next does not force-call its next
		// effects.
		if (isTurnTerminated) {
			phaseList.getCurrentPhase().setShouldForceCallNextEffects(false);
		}
		phaseList.getCurrentPhase().internalOnStart();
		// The flag is cleared only after internalOnStart, so that start still observes the
		// terminated turn.
		isTurnTerminated = false;
		UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEventAdvancePhase(phaseList.getCurrentPhase().getId()));
		updatePhaseControls();
	}

	/**
	 * Shows the current phase in the control bar, and flashes the next-phase button while the
	 * local player holds the turn.
	 */
	private void updatePhaseControls() {
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setCurrentPhaseText(phaseList.getCurrentPhase().getId().getLabel());
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(isOwnTurn());
	}

	/**
	 * Advances the turn: swaps turn players and increments the turn count.
	 */
	private void advanceTurn() {
		// Counts turns of both players together; it grows by one per turn regardless of who holds
		// it.
		turnCount++;
		// Room properties are written only when the server port offset is nonzero.
		if(Game.getCurrentGame().getGameServerPortOffset() != 0) {
			Game.getCurrentGame().getRoom().getTurnCountProperty().set(turnCount);
		}
		// The turn passes only when the MUST_PASS_TURN_PLAYER check returns OK; otherwise the same
		// player takes the next turn too.
		if (getPlayerRuleChecks(roleTurnPlayer).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.MUST_PASS_TURN_PLAYER)
				.check(roleTurnPlayer) == RuleCheck.RuleCheckState.OK) {
			roleTurnPlayer = getTurnPlayerOpponent();

			if(Game.getCurrentGame().getGameServerPortOffset() != 0) {
				Game.getCurrentGame().getRoom().getTurnPlayerRoleIdProperty().set(roleTurnPlayer.getId());
			}
		}

		// Per-turn state resets even when the turn player did not change.
		wasRetireUsed = false;
		countTurnPlayerRefreshes = 0;
		UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonRetire().setDisable(false);
		// Only the local player enables the next-phase button, and only while holding the turn.
		UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonNextPhase().setDisable(roleTurnPlayer != Game.getCurrentGame().getPlayerRole());
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setTurnCountNum(turnCount);
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setActiveTurnPlayerArrow(roleTurnPlayer);
		GameField.highlightPlayerField(null);
		UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEventAdvanceTurn(roleTurnPlayer, turnCount));
	}

	/**
	 * If the game has not started yet, sets the starting player of the game.
	 *
	 * @param rolePlayerFirst the starting player's role
	 */
	public void setStartingPlayer(Game.GamePlayerRole rolePlayerFirst) {
		// Ignored once the first turn has been initialized, so the starting player cannot change
		// mid-game.
		if (turnCount != 0) {
			return;
		}

		this.roleTurnPlayer = rolePlayerFirst;
		if(Game.getCurrentGame().getGameServerPortOffset() != 0) {
			Game.getCurrentGame().getRoom().getTurnPlayerRoleIdProperty().set(roleTurnPlayer.getId());
		}
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setActiveTurnPlayerArrow(rolePlayerFirst);
	}

	/**
	 * Initializes the first turn of the game, sets the turn count to one
	 * and sets the initial phase.
	 */
	public void initFirstTurn() {
		// Runs only once; the turn count stays nonzero afterwards.
		if (turnCount != 0) {
			return;
		}

		// The first turn does not go through advanceTurn, so the turn player comes from
		// setStartingPlayer.
		turnCount = 1;
		if(Game.getCurrentGame().getGameServerPortOffset() != 0) {
			Game.getCurrentGame().getRoom().getTurnCountProperty().set(turnCount);
		}
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setTurnCountNum(1);
		UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonNextPhase().setDisable(roleTurnPlayer != Game.getCurrentGame().getPlayerRole());
		GameField.highlightPlayerField(null);
		UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEventAdvanceTurn(roleTurnPlayer, turnCount));
		phaseList.setPhaseId(1);
		updatePhaseControls();
		phaseList.getCurrentPhase().internalOnStart();
		UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEventAdvancePhase(phaseList.getCurrentPhase().getId()));
	}

	/**
	 * Skips the first turn's attack phase.
	 */
	public void skipFirstTurnAttackPhase() {
		// Only the first turn skips its attack phase.
		if (turnCount != 1) {
			return;
		}

		// The current phase's end handler runs before the index moves, so it fires for the phase
		// actually in progress.
		phaseList.getCurrentPhase().internalOnEnd();
		// Positions the list one before the last phase so the following advance continues from
		// there.
		phaseList.setPhaseId(phaseList.getLastPhaseIndex()-1);
	}
	/**
	 * Jumps to the phase before the last and then advances as usual. The end handler therefore
	 * runs for that phase, not for the one that was interrupted.
	 */
	public void forceEndTurn(){
		//set phase to the one before the final phase, then continue advancing phases as usual
		phaseList.setPhaseId(phaseList.getLastPhaseIndex()-1);
		// Forced calls are suppressed on the phase jumped to before advancePhase ends it.
		phaseList.getCurrentPhase().setShouldForceCallNextEffects(false);
		// Set before advancePhase so advanceNextPhaseStart sees it; that method clears it again.
		isTurnTerminated = true;
		advancePhase();
		// Repeated because advancePhase may leave a different phase current.
		phaseList.getCurrentPhase().setShouldForceCallNextEffects(false);
	}
	public boolean isTurnTerminated() {
		return isTurnTerminated;
	}
	/**
	 * Gets the phase list controller.
	 *
	 * @return the phase list
	 */
	public PhaseList getPhaseList() {
		return phaseList;
	}

	/**
	 * Gets the effect processor controller.
	 *
	 * @return the effect processor
	 */
	public EffectProcessing getEffectProcessor() {
		return processEffects;
	}

	/**
	 * Gets the rule processor controller.
	 *
	 * @return the rule processor
	 */
	public RuleProcessing getRuleProcessor() {
		return processRules;
	}

	/**
	 * Sets the retire as used for this turn.
	 */
	public void setRetireAsUsed() {
		this.wasRetireUsed = true;
		UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonRetire().setDisable(true);
	}

	/**
	 * Gets retire mechanic usage.
	 *
	 * @return true if the retire was used on this turn
	 */
	public boolean wasRetireUsed() {
		return this.wasRetireUsed;
	}

	/**
	 * Sets the flag indicating that a guard step is taking place.
	 *
	 * @param set true if the guard step is taking place
	 */
	public void setIsGuardStep(boolean set) {
		this.isGuardStep = set;
	}

	/**
	 * Gets the flag indicating that a guard step is taking place.
	 *
	 * @return true if the guard step is taking place
	 */
	public boolean isGuardStep() {
		return this.isGuardStep;
	}

	/**
	 * Increases the number of turn player's refreshes by 1.
	 */
	public void incrementTurnPlayerRefreshesCount() {
		// There is no upper bound here; callers must compare against GAME_REFRESH_MAX_TURN
		// themselves.
		++countTurnPlayerRefreshes;
	}

	/**
	 * @return the number of turn player's refreshes for this turn
	 */
	public int getTurnPlayerRefreshesCount() {
		return countTurnPlayerRefreshes;
	}

	/**
	 * Gets the turn count.
	 *
	 * @return the number of turns played by both players so far
	 */
	public int getTurnCount() { return turnCount; }

	/**
	 * Gets the turn player's role.
	 *
	 * @return role of the player that is the Turn Player
	 */
	public Game.GamePlayerRole getTurnPlayer() { return roleTurnPlayer; }

	/**
	 * Gets the opposing turn player's role.
	 *
	 * @return role of the player that is not the Turn Player
	 */
	public Game.GamePlayerRole getTurnPlayerOpponent() { return Game.GamePlayerRole.getOpponentRole(roleTurnPlayer); }

	/**
	 * Determines if the local player is the turn player.
	 *
	 * @return true if the local player holds the turn
	 */
	public boolean isOwnTurn() { return this.roleTurnPlayer == Game.getCurrentGame().getPlayerRole(); }

	/**
	 * Disposes every controller this object created: the phase list, both processors and both
	 * registries.
	 */
	@Override
	public void dispose() {
		phaseList.dispose();
		processEffects.dispose();
		processRules.dispose();
		ruleChecksHost.dispose();
		ruleChecksGuest.dispose();
	}
}
