/*
 * Asks the server on port 42005 to start a game against the named opponent and waits for an RSX
 * reply, after the fresh-socket public address step.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.Settings;
import open.batoru.core.Player;

public class RoomGameStartAttempt extends ConnectionAttempt {

    public RoomGameStartAttempt(String usernameOP) throws SocketException, UnknownHostException {
        super("RS", 42005);

        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("RSX");
        setData(Player.getUsername() +
                "|" + Player.getKeyHash() +
                "|" + Settings.INSTANCE.getGameVersionClient() +
                "|" + usernameOP);
    }
}
