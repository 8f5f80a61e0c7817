// Part of the stand-in for the game server, which can't be had (see StandInServer).
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Everything the services share: the players online, the open rooms with their waiting guests,
 * the running games with their port offsets, and the recent games. Every change bumps the version
 * that the rooms poll compares. All methods lock this object.
 */
public class ServerState {

    /** How long a player stays online without polling the rooms. */
    static final long ONLINE_TIMEOUT = 10_000;
    static final int RECENT_GAMES_MAX = 20;

    public static class Room {
        public final int roomId;
        public final String hostName;
        public final int flags;
        public final int playFormatId;
        public final int startingPlayerId;
        public final String description;
        public final List<String> guests = new ArrayList<>();

        Room(int roomId, String hostName, int flags, int playFormatId, int startingPlayerId, String description) {
            this.roomId = roomId;
            this.hostName = hostName;
            this.flags = flags;
            this.playFormatId = playFormatId;
            this.startingPlayerId = startingPlayerId;
            this.description = description;
        }
    }

    public static class Game {
        public final int gameId;
        public final int portOffset;
        public final Room room;
        public final String guestName;
        /** The version at which the guest was told of the start; 0 once the guest has seen it. */
        long pendingStartVersion;

        Game(int gameId, int portOffset, Room room, String guestName) {
            this.gameId = gameId;
            this.portOffset = portOffset;
            this.room = room;
            this.guestName = guestName;
        }

        public int getGamePort() {
            return 42007 + portOffset;
        }
    }

    private volatile String requiredClientVersion = "1";
    private long version = 1;
    private int nextRoomId = 1;
    private int nextGameId = 1;
    private final Map<String, Long> playersSeen = new HashMap<>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final Map<Integer, Game> games = new LinkedHashMap<>();
    private final Deque<String[]> recentGames = new ArrayDeque<>();
    private final List<Consumer<Game>> gameStartListeners = new ArrayList<>();
    private GameRecords gameRecords;

    /** What the game service adds to the rooms poll (GameService). */
    public interface GameRecords {
        String liveStatus(int gameId);
        String records(String name);
        void spectate(String name, int roomId);
    }

    public synchronized void setGameRecords(GameRecords records) {
        gameRecords = records;
    }

    /** A poll that names a live game's room (its 4th field) watches that game. */
    public void spectate(String name, String roomId) {
        GameRecords records;
        synchronized (this) {
            records = gameRecords;
        }
        if (records != null && !roomId.isEmpty())
            records.spectate(name, Integer.parseInt(roomId));
    }

    /** Something the poll shows has changed outside this state. */
    public synchronized void touch() {
        changed();
    }

    public String getRequiredClientVersion() {
        return requiredClientVersion;
    }

    public void setRequiredClientVersion(String version) {
        requiredClientVersion = version;
    }

    /** A game service registers here to open each game's port when the game starts. */
    public synchronized void addGameStartListener(Consumer<Game> listener) {
        gameStartListeners.add(listener);
    }

    public synchronized long getVersion() {
        return version;
    }

    private void changed() {
        version++;
    }

    public synchronized void markOnline(String name) {
        if (playersSeen.put(name, System.currentTimeMillis()) == null)
            changed();
    }

    public synchronized void logout(String name) {
        if (playersSeen.remove(name) != null)
            removePlayerFromRooms(name);
        changed();
    }

    /** Players who stopped polling go offline, with their room and their place as guest. */
    public synchronized void sweep() {
        long now = System.currentTimeMillis();
        List<String> gone = playersSeen.entrySet().stream().filter(e -> now - e.getValue() > ONLINE_TIMEOUT).map(Map.Entry::getKey).toList();
        for (String name : gone) {
            playersSeen.remove(name);
            removePlayerFromRooms(name);
            changed();
        }
    }

    private void removePlayerFromRooms(String name) {
        rooms.values().removeIf(room -> room.hostName.equals(name));
        rooms.values().forEach(room -> room.guests.remove(name));
    }

    public synchronized int getPlayersOnline() {
        return playersSeen.size();
    }

    public synchronized Room getHostedRoom(String hostName) {
        return rooms.values().stream().filter(room -> room.hostName.equals(hostName)).findFirst().orElse(null);
    }

    /** A host who already has a room gets it again, so a resent request makes no second room. */
    public synchronized Room createRoom(String hostName, int flags, int playFormatId, int startingPlayerId, String description) {
        Room room = getHostedRoom(hostName);
        if (room != null)
            return room;
        rooms.values().forEach(other -> other.guests.remove(hostName));
        room = new Room(nextRoomId++, hostName, flags, playFormatId, startingPlayerId, description);
        rooms.put(room.roomId, room);
        changed();
        return room;
    }

    public synchronized boolean joinRoom(String name, int roomId) {
        Room room = rooms.get(roomId);
        if (room == null || room.hostName.equals(name) || getHostedRoom(name) != null)
            return false;
        if (!room.guests.contains(name)) {
            rooms.values().forEach(other -> other.guests.remove(name));
            room.guests.add(name);
            changed();
        }
        return true;
    }

    public synchronized void leaveRoom(String name, int roomId) {
        Room room = rooms.get(roomId);
        if (room != null && room.guests.remove(name))
            changed();
    }

    /**
     * Closes the host's room and starts its game against a waiting guest; null when the guest is
     * not waiting there. A resent request gets the game already started.
     */
    public synchronized Game startGame(String hostName, String guestName) {
        for (Game game : games.values())
            if (game.room.hostName.equals(hostName) && game.guestName.equals(guestName))
                return game;

        Room room = getHostedRoom(hostName);
        if (room == null || !room.guests.contains(guestName))
            return null;

        int offset = 1;
        while (hasPortOffset(offset))
            offset++;
        rooms.remove(room.roomId);
        Game game = new Game(nextGameId++, offset, room, guestName);
        games.put(game.gameId, game);
        changed();
        game.pendingStartVersion = version;
        gameStartListeners.forEach(listener -> listener.accept(game));
        return game;
    }

    private boolean hasPortOffset(int offset) {
        return games.values().stream().anyMatch(game -> game.portOffset == offset);
    }

    public synchronized Game getGame(int gameId) {
        return games.get(gameId);
    }

    /** Ends a game; the record (19 fields, see the rooms tab) joins the recent games, newest first. */
    public synchronized void endGame(int gameId, String[] recentRecord) {
        if (games.remove(gameId) == null)
            return;
        if (recentRecord != null) {
            recentGames.addFirst(recentRecord);
            while (recentGames.size() > RECENT_GAMES_MAX)
                recentGames.removeLast();
        }
        changed();
    }

    /** A poll that carries the version of a reply with the guest's game start has seen it. */
    public synchronized void acknowledgeStart(String name, long lastUpdate) {
        for (Game game : games.values())
            if (game.guestName.equals(name) && game.pendingStartVersion != 0 && lastUpdate >= game.pendingStartVersion)
                game.pendingStartVersion = 0;
    }

    /**
     * The poll reply for one player: "version|playersOnline", then one record per line: "R" open
     * rooms, "W" the guests waiting in the player's room, "S" the start of the player's game as
     * guest, "L" live games and "G" recent games.
     */
    public synchronized String buildPollReply(String name) {
        StringBuilder reply = new StringBuilder(version + "|" + playersSeen.size());
        for (Room room : rooms.values()) {
            reply.append("\nR|").append(room.roomId).append('|').append(room.flags).append('|').append(room.playFormatId)
                    .append('|').append(room.startingPlayerId).append('|').append(room.hostName).append('|').append(room.description);
            if (room.hostName.equals(name))
                room.guests.forEach(guest -> reply.append("\nW|").append(guest));
        }
        for (Game game : games.values()) {
            if (game.guestName.equals(name) && game.pendingStartVersion != 0)
                reply.append("\nS|").append(game.portOffset).append('|').append(game.gameId).append('|').append(game.room.roomId);
            reply.append("\nL|").append(game.room.roomId).append('|').append(game.room.flags).append('|').append(game.room.playFormatId)
                    .append('|').append(game.room.hostName).append('|').append(game.guestName)
                    .append(gameRecords == null ? "" : gameRecords.liveStatus(game.gameId));
        }
        for (String[] record : recentGames)
            reply.append("\nG|").append(String.join("|", record));
        if (gameRecords != null)
            reply.append(gameRecords.records(name));
        return reply.toString();
    }
}
