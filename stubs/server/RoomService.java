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
    protected void handle(Wire packet, InetSocketAddress from) throws IOException {
        String name = packet.arg(0);
        switch (packet.token) {
            case "0" -> send(from, "0X", packet.arg(1));
            case "Q" -> {
                long lastUpdate = Long.parseLong(packet.arg(2));
                state.markOnline(name);
                state.acknowledgeStart(name, lastUpdate);
                state.spectate(name, packet.arg(3));
                if (lastUpdate != state.getVersion())
                    send(from, "QX", state.buildPollReply(name));
            }
            case "RC" -> {
                // name|key|version|description…|flags|format|startingPlayer|ip|port: the
                // description may hold '|', so it is read from both ends.
                if (!isClientCurrent(packet, from, "RCX"))
                    return;
                int n = packet.args.length;
                String description = String.join("|", Arrays.copyOfRange(packet.args, 3, n - 5)).replaceAll("[\\r\\n]", " ");
                ServerState.Room room = state.createRoom(name, Integer.parseInt(packet.arg(n - 5)), Integer.parseInt(packet.arg(n - 4)),
                        Integer.parseInt(packet.arg(n - 3)), description);
                send(from, "RCX", "!1|" + room.roomId);
            }
            case "GJ" -> {
                if (isClientCurrent(packet, from, "GJX"))
                    send(from, "GJX", state.joinRoom(name, Integer.parseInt(packet.arg(3))) ? "!1" : "!4");
            }
            case "GL" -> {
                state.leaveRoom(name, Integer.parseInt(packet.arg(2)));
                send(from, "GLX", "!1");
            }
            case "RS" -> {
                if (!isClientCurrent(packet, from, "RSX"))
                    return;
                ServerState.Game game = state.startGame(name, packet.arg(3));
                send(from, "RSX", game == null ? "!4" : "!1|" + game.portOffset + "|" + game.gameId);
            }
            default -> { }
        }
    }

    /** An outdated client is answered "!6". */
    private boolean isClientCurrent(Wire packet, InetSocketAddress from, String replyToken) throws IOException {
        if (packet.arg(2).equals(state.getRequiredClientVersion()))
            return true;
        send(from, replyToken, "!6");
        return false;
    }
}
