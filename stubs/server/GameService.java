// Part of the stand-in for the game server, which can't be had (see StandInServer).
package standin;

import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;

/**
 * The games part of the stand-in: a GameSession on its own port for each game that starts, the
 * replays over HTTP (/game/downloads/replays/CHECKSUM.replay for a player's or the neutral replay,
 * /game/downloads/temp/spec/GAMEID.replay for spectators; both honour "Range: bytes=N-"), and what
 * the rooms poll shows of the games: the live status, the spectators, the recent games as each
 * player saw them ("G") and a running game to rejoin ("J").
 */
public class GameService implements ServerState.GameRecords {

    static final long SPECTATOR_TIMEOUT = 6_000;
    static final long CLOSE_AFTER_END = 3_000;

    private final ServerState state;
    private final Map<Integer, GameSession> running = new LinkedHashMap<>();
    private final Deque<GameSession> finished = new ArrayDeque<>();
    /** Spectator name to {roomId, last poll time}. */
    private final Map<String, long[]> spectators = new HashMap<>();
    private final Timer timer = new Timer("standin-games", true);

    public GameService(ServerState state, HttpService http) {
        this.state = state;
        state.setGameRecords(this);
        state.addGameStartListener(this::open);
        http.getServer().createContext("/game/downloads/replays/", exchange -> serve(exchange, findLog(fileName(exchange))));
        http.getServer().createContext("/game/downloads/temp/spec/", exchange -> {
            GameSession session = findSession(fileName(exchange));
            serve(exchange, session == null ? null : session.getNeutralLog());
        });
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sweepSpectators();
            }
        }, 2_000, 2_000);
    }

    public void stop() {
        timer.cancel();
        synchronized (this) {
            running.values().forEach(GameSession::close);
        }
    }

    private void open(ServerState.Game game) {
        try {
            GameSession[] session = new GameSession[1];
            session[0] = new GameSession(state, game, () -> onSessionChanged(session[0]));
            synchronized (this) {
                running.put(game.gameId, session[0]);
            }
            session[0].start();
        } catch (SocketException ex) {
            System.err.println("game " + game.gameId + ": " + ex);
        }
    }

    private void onSessionChanged(GameSession session) {
        state.touch();
        if (session.getResult() == null)
            return;
        // The port stays open a moment for the last pushes; then the game is a recent game.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                session.close();
                synchronized (GameService.this) {
                    running.remove(session.game.gameId);
                    finished.addFirst(session);
                    while (finished.size() > ServerState.RECENT_GAMES_MAX)
                        finished.removeLast();
                }
                state.endGame(session.game.gameId, null);
            }
        }, CLOSE_AFTER_END);
    }

    @Override
    public void spectate(String name, int roomId) {
        boolean isNew;
        synchronized (this) {
            long[] old = spectators.put(name, new long[] {roomId, System.currentTimeMillis()});
            isNew = old == null || old[0] != roomId;
        }
        if (isNew) {
            updateSpectatorCounts();
            state.touch();
        }
    }

    private void sweepSpectators() {
        boolean isChanged;
        synchronized (this) {
            long now = System.currentTimeMillis();
            isChanged = spectators.values().removeIf(s -> now - s[1] > SPECTATOR_TIMEOUT);
        }
        if (isChanged) {
            updateSpectatorCounts();
            state.touch();
        }
    }

    private synchronized void updateSpectatorCounts() {
        for (GameSession session : running.values())
            session.setSpectators(spectators.entrySet().stream().filter(e -> e.getValue()[0] == session.game.room.roomId)
                    .map(Map.Entry::getKey).collect(Collectors.toSet()));
    }

    @Override
    public synchronized String liveStatus(int gameId) {
        GameSession session = running.get(gameId);
        return session == null ? "" : session.getLiveStatus();
    }

    @Override
    public synchronized String records(String name) {
        StringBuilder records = new StringBuilder();
        for (GameSession session : running.values()) {
            String rejoin = session.getRejoinRecord(name);
            if (rejoin != null)
                records.append('\n').append(rejoin);
        }
        for (GameSession session : finished)
            records.append("\nG|").append(String.join("|", session.getRecentRecord(name)));
        return records.toString();
    }

    private synchronized String findLog(String checksum) {
        for (GameSession session : running.values()) {
            String log = session.getLog(checksum);
            if (log != null)
                return log;
        }
        for (GameSession session : finished) {
            String log = session.getLog(checksum);
            if (log != null)
                return log;
        }
        return null;
    }

    private synchronized GameSession findSession(String gameId) {
        for (GameSession session : running.values())
            if (String.valueOf(session.game.gameId).equals(gameId))
                return session;
        for (GameSession session : finished)
            if (String.valueOf(session.game.gameId).equals(gameId))
                return session;
        return null;
    }

    private static String fileName(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1).replace(".replay", "");
    }

    /** The whole file, or with "Range: bytes=N-" the part from N on (416 when there is none). */
    private static void serve(HttpExchange exchange, String log) throws IOException {
        if (log == null) {
            HttpService.reply(exchange, 404, "");
            return;
        }
        byte[] bytes = log.getBytes(StandardCharsets.UTF_8);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, bytes);
            return;
        }
        int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        if (from >= bytes.length) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        send(exchange, 206, Arrays.copyOfRange(bytes, from, bytes.length));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
