/*
 * Asks the server on port 42005 to join the room with the given id and waits for a GJX reply; the
 * public address is appended to the payload first.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.Settings;
import open.batoru.core.Player;

public class RoomGuestJoinAttempt extends ConnectionAttempt {

    public RoomGuestJoinAttempt(int roomId) throws SocketException, UnknownHostException {
        super("GJ", 42005);

        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("GJX");
        setData(Player.getUsername() +
                "|" + Player.getKeyHash() +
                "|" + Settings.INSTANCE.getGameVersionClient() +
                "|" + roomId);
    }
}
