// Part of the stand-in for the game server, which can't be had (see StandInServer).
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * The classic STUN binding on 3478: answers a binding request with a MAPPED-ADDRESS attribute
 * that holds the sender's address.
 */
public class StunService extends Thread {

    private final DatagramSocket socket;

    public StunService(int port) throws SocketException {
        super("standin-stun");
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setDaemon(true);
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                ByteBuffer request = ByteBuffer.wrap(buffer, 0, packet.getLength());
                if (packet.getLength() < 20 || request.getShort(0) != 0x0001)
                    continue;

                ByteBuffer reply = ByteBuffer.allocate(32);
                reply.putShort((short) 0x0101).putShort((short) 12);
                reply.put(buffer, 4, 16); // the magic cookie and the transaction id
                reply.putShort((short) 0x0001).putShort((short) 8);
                reply.put((byte) 0).put((byte) 0x01).putShort((short) packet.getPort());
                reply.put(packet.getAddress().getAddress());
                socket.send(new DatagramPacket(reply.array(), reply.position(), packet.getSocketAddress()));
            } catch (Exception ex) {
                if (!socket.isClosed())
                    System.err.println("stun: " + ex);
            }
        }
    }
}
