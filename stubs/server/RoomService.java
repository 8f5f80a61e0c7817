// Part of the stand-in for the game server, which can't be had (see StandInServer).
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * The rooms service on 42005: create (RC), join (GJ), leave (GL), game start (RS), the rooms
 * poll (Q) and the heartbeat (0). A poll is answered only when the state has changed since the
 * version it carries.
 */
public class RoomService extends UdpService {

    public RoomService(ServerState state, int port) throws SocketException {
        super(state, port);
    }

    @Override
    protected void tick() {
        state.sweep();
    }

    @Override
    protected void handle(Wire p, InetSocketAddress from) throws IOException {
        String name = p.arg(0);
        switch (p.token) {
            case "0" -> send(from, "0X", p.arg(1));
            case "Q" -> {
                long lastUpdate = Long.parseLong(p.arg(2));
                state.markOnline(name);
                state.acknowledgeStart(name, lastUpdate);
                state.spectate(name, p.arg(3));
                if (lastUpdate != state.getVersion())
                    send(from, "QX", state.buildPollReply(name));
            }
            case "RC" -> {
                // name|key|version|description…|flags|format|startingPlayer|ip|port: the
                // description may hold '|', so it is read from both ends.
                if (!isClientCurrent(p, from, "RCX"))
                    return;
                int n = p.args.length;
                String description = String.join("|", Arrays.copyOfRange(p.args, 3, n - 5)).replaceAll("[\\r\\n]", " ");
                ServerState.Room room = state.createRoom(name, Integer.parseInt(p.arg(n - 5)), Integer.parseInt(p.arg(n - 4)),
                        Integer.parseInt(p.arg(n - 3)), description);
                send(from, "RCX", "!1|" + room.roomId);
            }
            case "GJ" -> {
                if (isClientCurrent(p, from, "GJX"))
                    send(from, "GJX", state.joinRoom(name, Integer.parseInt(p.arg(3))) ? "!1" : "!4");
            }
            case "GL" -> {
                state.leaveRoom(name, Integer.parseInt(p.arg(2)));
                send(from, "GLX", "!1");
            }
            case "RS" -> {
                if (!isClientCurrent(p, from, "RSX"))
                    return;
                ServerState.Game game = state.startGame(name, p.arg(3));
                send(from, "RSX", game == null ? "!4" : "!1|" + game.portOffset + "|" + game.gameId);
            }
            default -> { }
        }
    }

    /** An outdated client is answered "!6". */
    private boolean isClientCurrent(Wire p, InetSocketAddress from, String replyToken) throws IOException {
        if (p.arg(2).equals(state.getRequiredClientVersion()))
            return true;
        send(from, replyToken, "!6");
        return false;
    }
}
