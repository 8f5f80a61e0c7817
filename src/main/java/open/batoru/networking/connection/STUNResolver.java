/*
 * Finds the public address and port of a UDP socket. It uses either a standard STUN Binding
 * request or, when the direct-connect setting is on, a short checksummed text exchange with the
 * game server. query() only sends; the caller reads the reply on the same socket, checks it with
 * isStunResponse and decodes it with parseStunResponse.
 */
package open.batoru.networking.connection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import open.batoru.Log;
import open.batoru.Settings;
import open.batoru.networking.PacketParser;
import open.batoru.networking.UtilHash;

public class STUNResolver {

    private final DatagramSocket socket;
    private int sendPort = 3478;

    public STUNResolver(DatagramSocket socket) {
        this.socket = socket;
    }

    //==================================================================================================================

    public void setSendPort(int sendPort) {
        this.sendPort = sendPort;
    }

    /**
     * Send errors are logged and swallowed, so a lost query shows up only as a receive timeout at
     * the caller.
     */
    public void query(InetAddress address) {
        byte[] buffer = buildStunRequest();

        DatagramPacket packet = new DatagramPacket(
                buffer, buffer.length,
                address, sendPort);
        try {
            socket.send(packet);
        } catch (IOException ex) {
            Log.printMessage(ex);
        }
    }

    //==================================================================================================================

    public InetSocketAddress parseStunResponse(byte[] response) throws UnknownHostException {
        if (Settings.INSTANCE.isConnectNewDirect()) {
            // In direct mode the reply carries the address and port as its first two data
            // arguments; a bad checksum or fewer arguments yields null.
            var pp = new PacketParser(new String(response).trim());
            if (!pp.isChecksumCorrect()
                    || pp.getDataArgsNum() < 2)
                return null;

            return new InetSocketAddress(pp.getDataArgument(0), Integer.parseInt(pp.getDataArgument(1)));
        }

        ByteBuffer buffer = ByteBuffer.wrap(response);
        buffer.order(ByteOrder.BIG_ENDIAN);

        // Skips the message type, length and magic cookie; the transaction id is read but not
        // compared with the request.
        buffer.getShort();
        buffer.getShort();
        buffer.getInt();
        byte[] transactionId = new byte[12];
        buffer.get(transactionId);

        // Attributes are walked to the end of the buffer, not to the header's length. Zero padding
        // after the message reads as type 0, length 0 and is skipped four bytes at a time.
        while (buffer.remaining() > 4) {
            int type = buffer.getShort();
            int length = buffer.getShort();

            // Only an 8-byte MAPPED-ADDRESS (reserved byte, family, port, IPv4 address) is
            // decoded. XOR-MAPPED-ADDRESS and other attributes are skipped, and null comes back if
            // none matches.
            if (type == 0x0001 && length == 8) {
                buffer.get();
                byte family = buffer.get();

                int port = buffer.getShort() & 0xFFFF;

                byte[] ipBytes = new byte[family == 0x01 ? 4 : 16];
                buffer.get(ipBytes);

                return new InetSocketAddress(InetAddress.getByAddress(ipBytes), port);
            } else {
                // Values are padded to a multiple of 4 bytes.
                buffer.position(buffer.position() + ((length + 3) & ~3));
            }
        }

        return null;
    }

    private byte[] buildStunRequest() {
        // Direct mode sends token AA with the checksum of empty data and no payload.
        if (Settings.INSTANCE.isConnectNewDirect())
            return ("AA$" + UtilHash.generateChecksum("") + "#").getBytes();

        // 20-byte Binding Request header: type 0x0001, body length 0, magic cookie, then a 96-bit
        // transaction id from three random non-negative ints.
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.order(ByteOrder.BIG_ENDIAN);

        buffer.putShort((short) 0x0001);
        buffer.putShort((short) 0x0000);

        buffer.putInt(0x2112A442);
        buffer.putInt((int) (Math.random() * Integer.MAX_VALUE));
        buffer.putInt((int) (Math.random() * Integer.MAX_VALUE));
        buffer.putInt((int) (Math.random() * Integer.MAX_VALUE));

        return buffer.array();
    }

    //==================================================================================================================

    public static boolean isStunResponse(byte[] data) {
        // Direct-mode replies need at least 4 bytes and start with AAX.
        if (Settings.INSTANCE.isConnectNewDirect())
            return data.length > 3
                    && data[0] == 'A'
                    && data[1] == 'A'
                    && data[2] == 'X';

        if (data.length < 20)
            return false;

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);

        short messageType = buffer.getShort(0);
        int magicCookie = buffer.getInt(4);

        // 0x0101 is a Binding Success Response; the magic cookie tells STUN apart from other
        // traffic on the same socket.
        return messageType == 0x0101 && magicCookie == 0x2112A442;
    }
}
