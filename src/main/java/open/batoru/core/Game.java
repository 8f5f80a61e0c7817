/*
 * Holds one match's state for this client: the player's role, game id, room, port, lifecycle
 * state, and one instance of each gameplay service (rules, index registry, scheduler, idle
 * coordinator, log, action queue, player control, shared and per-role data). A single static
 * current game is the access point other code uses; the action queue, for example, reaches rules,
 * idle coordinator and fake receiver through getCurrentGame. dispose tears the owned services down
 * one by one, and setCurrentGame(null) triggers it for the game being cleared.
 */
package open.batoru.core;

import open.batoru.core.gameplay.ActionQueue;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameLog;
import open.batoru.core.gameplay.GameRules;
import open.batoru.core.gameplay.IdleStateCoordinator;
import open.batoru.core.gameplay.IndexRegistry;
import open.batoru.core.gameplay.actions.ActionOpenHand;
import open.batoru.core.gameplay.actions.ActionOpenLRIG;
import open.batoru.core.gameplay.actions.ActionOpenMulligan;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.rooms.Room;
import open.batoru.game.animations.tracker.GameSpeedController;
import open.batoru.networking.FakeGameReceiver;

public class Game implements Disposable {

    private static Game currentGame;

    private final int gamePort;
    private final int gameId;
    private final Room room;
    private final GamePlayerRole rolePlayer;
    private GameState state = GameState.CONNECTING;
    /**
     * Set only through setAsNeutralPerspectiveGame; nothing in this class turns it back off.
     */
    private boolean isNeutralPerspectiveGame;

    private final GameRules rules = new GameRules();
    private final IndexRegistry indexRegistry = new IndexRegistry();
    private final ChronoRecordScheduler chronoScheduler = new ChronoRecordScheduler();
    private final IdleStateCoordinator idleStateCoordinator = new IdleStateCoordinator();
    private final GameLog log = new GameLog();
    private final ActionQueue queue = new ActionQueue();
    private final PlayerControl control = new PlayerControl();
    private final GameData data = new GameData();
    private final PlayerGameData dataHost = new PlayerGameData();
    private final PlayerGameData dataGuest = new PlayerGameData();
    private FakeGameReceiver fakeReceiver;
    private String sourceReplayChecksum;
    private GameSpeedController gameSpeedController = new GameSpeedController();

    public enum GameState {
        CONNECTING,
        DECIDE_STARTING_PLAYER,
        GAME_SETUP,
        IN_PROGRESS,
        POST_GAME,
    }

    /**
     * Role ids are the enum ordinals, so HOST is 0 and GUEST is 1; getRoleById with any other id
     * throws ArrayIndexOutOfBoundsException.
     */
    public enum GamePlayerRole {
        HOST,
        GUEST;

        public int getId() {
            return ordinal();
        }

        public static GamePlayerRole getRoleById(final int id) {
            return values()[id];
        }

        public static GamePlayerRole getOpponentRole(final GamePlayerRole role) {
            // XOR with 1 flips the lowest bit, mapping 0 to 1 and 1 to 0, so each role yields the
            // other; this holds only because there are exactly two roles.
            return values()[role.ordinal() ^ 1];
        }
    }

    public Game(final int portOffset, final int gameId, final GamePlayerRole rolePlayer, final Room room) {
        // The port is a fixed base plus the offset, e.g. offset 3 gives 42010;
        // getGameServerPortOffset subtracts the same base to get the offset back.
        this.gamePort = 42007 + portOffset;
        this.gameId = gameId;
        this.rolePlayer = rolePlayer;
        this.room = room;
    }

    public void setAsNeutralPerspectiveGame() {
        this.isNeutralPerspectiveGame = true;
    }

    public boolean isNeutralPerspectiveGame() {
        return this.isNeutralPerspectiveGame;
    }

    public void initStartActions() {
        // The opening actions are queued only while the last order is 0 or below, so a later call
        // adds nothing; added in this order they take consecutive ids, e.g. 1, 2 and 3 when the
        // last order is 0 and no id is taken.
        if (queue.getLastOrder() <= 0) {
            queue.addAction(new ActionOpenLRIG());
            queue.addAction(new ActionOpenHand());
            queue.addAction(new ActionOpenMulligan());
        }
    }

    public void setFakeReceiver(final FakeGameReceiver fakeReceiver) {
        this.fakeReceiver = fakeReceiver;
    }

    public FakeGameReceiver getFakeReceiver() {
        return fakeReceiver;
    }

    public void setSourceReplayChecksum(final String checksum) {
        this.sourceReplayChecksum = checksum;
    }

    public String getSourceReplayChecksum() {
        return sourceReplayChecksum;
    }

    public GameSpeedController getGameSpeedController() {
        return gameSpeedController;
    }

    public int getGameServerPort() {
        return gamePort;
    }

    public int getGameServerPortOffset() {
        return gamePort - 42007;
    }

    public GamePlayerRole getPlayerRole() {
        return rolePlayer;
    }

    public Room getRoom() {
        return room;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameState(final GameState newState) {
        this.state = newState;
    }

    public GameState getGameState() {
        return state;
    }

    public GameRules getGameRules() {
        return rules;
    }

    public IndexRegistry getIndexRegistry() {
        return indexRegistry;
    }

    public ChronoRecordScheduler getChronoScheduler() {
        return chronoScheduler;
    }

    public IdleStateCoordinator getIdleStateCoordinator() {
        return idleStateCoordinator;
    }

    public GameLog getGameLog() {
        return log;
    }

    public ActionQueue getActionQueue() {
        return queue;
    }

    public PlayerControl getPlayerControl() {
        return control;
    }

    public GameData getGameData() {
        return data;
    }

    public PlayerGameData getOwnPlayerData() {
        // Uses the role fixed at construction, so it always returns the same one of the two data
        // objects.
        return getPlayerGameData(rolePlayer);
    }

    public PlayerGameData getPlayerGameData(final GamePlayerRole rolePlayer) {
        // A null role matches neither branch and reaches the IllegalArgumentException.
        if (rolePlayer == GamePlayerRole.HOST) {
            return dataHost;
        }
        if (rolePlayer == GamePlayerRole.GUEST) {
            return dataGuest;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void dispose() {
        // Each owned service is disposed; the fake receiver and speed controller are only dropped,
        // so their getters return null afterwards, while room, ids and state keep their values.
        rules.dispose();
        indexRegistry.dispose();
        chronoScheduler.dispose();
        idleStateCoordinator.dispose();
        log.dispose();
        queue.dispose();
        control.dispose();
        data.dispose();
        dataHost.dispose();
        dataGuest.dispose();
        fakeReceiver = null;
        gameSpeedController = null;
    }


    public static void setCurrentGame(final Game game) {
        // Only clearing with null disposes the previous game; replacing it with another game
        // leaves the old one undisposed.
        if (game == null && currentGame != null) {
            currentGame.dispose();
        }
        currentGame = game;
    }

    public static Game getCurrentGame() {
        return currentGame;
    }

}
