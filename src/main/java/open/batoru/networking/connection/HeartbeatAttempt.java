/*
 * Resends a timestamped heartbeat with this player's public address every second over the
 * receiver's socket. It refreshes that address through the receiver's STUN resolver every tenth
 * tick.
 */
package open.batoru.networking.connection;

import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetworkReceiver;

public class HeartbeatAttempt extends ConnectionAttempt {

    /**
     * Starts at 0, so the first tick already queries STUN.
     */
    private int ticksToNextSTUNQuery;

    public HeartbeatAttempt(NetworkReceiver receiver) throws UnknownHostException {
        super(receiver.getSocket(), "0", receiver.getSendPort());

        setReceive(ReceiveType.RELIABLE_REQUEST);
        setReceiveRequestPeriod(1_000);
        setReceiveRequestDelay(0);
        setReceiveExpectedToken("0X");

        setOnRequestPreSend(() -> {
            /* Re-query the STUN resolver every 10 ticks */
            if (receiver.getStunResolver() != null && --ticksToNextSTUNQuery <= 0) {
                ticksToNextSTUNQuery = 10;
                receiver.getStunResolver().query(getHostAddress());
            }

            // Until the receiver knows its public address the payload stays empty, and an empty
            // payload is not sent.
            if (receiver.getPublicAddress() == null || receiver.getPublicPort() == 0)
                return;

            setData(Player.getKeyHash() +
                    "|" + System.currentTimeMillis() +
                    "|" + receiver.getPublicAddress() +
                    "|" + receiver.getPublicPort());
        });
    }
}
