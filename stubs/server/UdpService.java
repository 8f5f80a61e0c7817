// Part of the stand-in for the game server, which can't be had (see StandInServer).
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * One UDP service on 127.0.0.1: a thread that reads packets, answers the "AA" address query
 * itself and hands every other well-formed packet to handle(). tick() runs about once a second.
 */
public abstract class UdpService extends Thread {

    protected final ServerState state;
    protected final DatagramSocket socket;

    protected UdpService(ServerState state, int port) throws SocketException {
        super("standin-" + port);
        this.state = state;
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.socket.setSoTimeout(1000);
        setDaemon(true);
    }

    protected abstract void handle(Wire packet, InetSocketAddress from) throws IOException;

    protected void tick() {
    }

    public void send(InetSocketAddress to, String token, String data) throws IOException {
        byte[] bytes = Wire.build(token, data);
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65535];
        long lastTick = 0;
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                    Wire wire = Wire.parse(packet.getData(), packet.getLength());
                    if (wire != null && wire.token.equals("AA"))
                        send(from, "AAX", from.getAddress().getHostAddress() + "|" + from.getPort());
                    else if (wire != null)
                        handle(wire, from);
                } catch (SocketTimeoutException ex) {
                    // Only time for tick().
                }
                if (System.currentTimeMillis() - lastTick >= 1000) {
                    lastTick = System.currentTimeMillis();
                    tick();
                }
            } catch (IOException | RuntimeException ex) {
                if (!socket.isClosed())
                    System.err.println(getName() + ": " + ex);
            }
        }
    }
}
