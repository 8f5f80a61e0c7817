/*
 * Polls the server for room updates every two seconds, starting at once, on a passed-in socket, so
 * no STUN step runs.
 */
package open.batoru.networking.connection;

import java.net.DatagramSocket;
import java.net.UnknownHostException;

import open.batoru.core.Player;

public class RoomQueryAttempt extends ConnectionAttempt {

    public RoomQueryAttempt(DatagramSocket socket, long lastUpdate) throws UnknownHostException {
        super(socket, "Q", 42005);

        setReceive(ReceiveType.RELIABLE_REQUEST);
        setReceiveRequestPeriod(2_000);
        setReceiveRequestDelay(0);

        updateData(lastUpdate, 0);
    }

    public final void updateData(long lastUpdate, int specRoomId) {
        var data = Player.getUsername() +
                "|" + Player.getKeyHash() +
                "|" + lastUpdate;
        // 0 means no spectated room and adds no field; a changed payload goes out on the next
        // timer tick.
        if (specRoomId != 0)
            data += "|" + specRoomId;

        setData(data);
    }
}
