// Part of the stand-in for the game server, which can't be had (see StandInServer).
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * The account service on 42001. There is no sign-in (the client takes its name from its
 * settings); a logout (LO name|key) takes the player offline with their room.
 */
public class LoginService extends UdpService {

    public LoginService(ServerState state, int port) throws SocketException {
        super(state, port);
    }

    @Override
    protected void handle(Wire packet, InetSocketAddress from) throws IOException {
        if (packet.token.equals("LO"))
            state.logout(packet.arg(0));
    }
}
