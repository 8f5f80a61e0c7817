/*
 * Asks the server on port 42005 to create a room and waits for an RCX reply. It uses a fresh
 * socket, so the public address step runs first.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.Settings;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;

public class RoomCreateAttempt extends ConnectionAttempt {

    public RoomCreateAttempt(String description, int flags, CardConst.PlayFormat playFormat, Room.StartingPlayer startingPlayer)
            throws SocketException, UnknownHostException {
        super("RC", 42005);

        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("RCX");
        // The public address and port are appended after the starting player's id before this goes
        // out.
        setData(Player.getUsername() +
                "|" + Player.getKeyHash() +
                "|" + Settings.INSTANCE.getGameVersionClient() +
                "|" + description +
                "|" + flags +
                "|" + playFormat.getId() +
                "|" + startingPlayer.getId());
    }
}
