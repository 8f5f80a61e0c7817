package standin;

import java.nio.file.Path;

/**
 * A STAND-IN for the game server, which can't be had: a small local program that answers the
 * client on 127.0.0.1 in the wire format the client's code implies. It shares no code with the
 * client and judges no game rule.
 *
 * How services plug in: a service is one class started from start() below. A UDP service extends
 * UdpService (its own thread and port; "AA" address queries are answered for it) and implements
 * handle(); an HTTP path is added with http.getServer().createContext(...). All shared state
 * (players online, rooms and their guests, running games with their ids and port offsets, recent
 * games) lives in ServerState, whose methods lock it; a service that needs a port per game
 * registers state.addGameStartListener(game -> ...) and ends a game with state.endGame(...).
 *
 * Start: javac -d /tmp/standin stubs/server/*.java && java -cp /tmp/standin standin.StandInServer
 * Options: --data DIR (where reports are kept; default stand-in-data), --client-version V.
 */
public class StandInServer {

    public final ServerState state = new ServerState();
    public final Path dataDir;
    private StunService stun;
    private LoginService login;
    private RoomService rooms;
    private HttpService http;
    private GameService games;

    public StandInServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public void start() throws Exception {
        stun = new StunService(3478);
        login = new LoginService(state, 42001);
        rooms = new RoomService(state, 42005);
        http = new HttpService(state, 42080, dataDir);
        stun.start();
        login.start();
        rooms.start();
        games = new GameService(state, http);
        http.start();
    }

    public void stop() {
        stun.close();
        login.close();
        rooms.close();
        games.stop();
        http.stop();
    }

    public static void main(String[] args) throws Exception {
        Path dataDir = Path.of("stand-in-data");
        String clientVersion = "1";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--data" -> dataDir = Path.of(args[i + 1]);
                case "--client-version" -> clientVersion = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        StandInServer server = new StandInServer(dataDir);
        server.state.setRequiredClientVersion(clientVersion);
        server.start();
        System.out.println("Stand-in server on 127.0.0.1 (UDP 3478, 42001, 42005; HTTP 42080); data in " + dataDir.toAbsolutePath());
        Thread.currentThread().join();
    }
}
