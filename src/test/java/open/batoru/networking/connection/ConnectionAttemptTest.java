/*
 * Checks that a ConnectionAttempt in reliable receive mode ignores a reply whose token differs
 * from the one it expects. It keeps waiting and delivers only the matching reply. A thread on a
 * loopback socket plays the server and answers the attempt's first datagram with two packets. Each
 * packet is built as token$checksum#data.
 */
package open.batoru.networking.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import open.batoru.networking.UtilHash;

class ConnectionAttemptTest
{
    @Test
    void aReliableAttemptWaitsPastAPacketWithAnotherToken() throws Exception
    {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress()); DatagramSocket client = new DatagramSocket())
        {
            // The empty braces create an anonymous subclass. The port is that of the loopback
            // server bound to an ephemeral port.
            ConnectionAttempt attempt = new ConnectionAttempt(client, "T", server.getLocalPort()) {};
            attempt.setReceive(ConnectionAttempt.ReceiveType.RELIABLE);
            attempt.setReceiveExpectedToken("TX");
            attempt.setData("x");
            List<String> received = new ArrayList<>();
            attempt.setOnConnectionReceived(pp -> received.add(pp.getPacketData()));

            Thread answer = new Thread(() -> {
                try
                {
                    DatagramPacket request = new DatagramPacket(new byte[256], 256);
                    server.receive(request);
                    // The stray ZX packet comes first, so a non-blocking or token-blind receive
                    // would record "stray" instead.
                    for (String packet : new String[] {"ZX$" + UtilHash.generateChecksum("stray") + "#stray", "TX$" + UtilHash.generateChecksum("!1") + "#!1"})
                        server.send(new DatagramPacket(packet.getBytes(StandardCharsets.UTF_8), packet.length(), request.getSocketAddress()));
                }
                catch (Exception ex)
                {
                    throw new RuntimeException(ex);
                }
            });
            answer.start();
            attempt.send();

            // Checked right after send returns, so the test relies on send waiting until the
            // expected reply's callback has run.
            assertEquals(List.of("!1"), received);
        }
    }
}
