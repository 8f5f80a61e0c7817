/*
 * Sends one token-tagged, checksummed UDP packet to the configured server. Depending on the
 * receive type, it then closes the socket, waits on it for a matching reply, or keeps resending on
 * a timer. Subclasses set the token, port, payload and receive settings in their constructors,
 * then a caller runs send(). An attempt that owns a fresh socket first learns its public address
 * through STUN inside receive(), appends it to the payload, and only then transmits. For a
 * RELIABLE attempt, the reply and timeout handlers run on the thread that is blocked in receive().
 */
package open.batoru.networking.connection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import open.batoru.Log;
import open.batoru.Settings;
import open.batoru.networking.PacketParser;
import open.batoru.networking.UtilHash;

public abstract class ConnectionAttempt {

    /**
     * NONE sends once and closes the socket. RELIABLE blocks in receive() with retries.
     * RELIABLE_REQUEST resends on a timer and reads nothing itself; it stops once
     * setReceivedPacketAsSatisfying is called or the socket closes.
     */
    public enum ReceiveType {
        NONE,
        RELIABLE,
        RELIABLE_REQUEST
    }

    //==================================================================================================================

    @FunctionalInterface
    public interface OnConnectionReceivedHandler {
        void handle(PacketParser packetParser);
    }

    @FunctionalInterface
    public interface OnConnectionTimedOutHandler {
        void handle();
    }

    @FunctionalInterface
    public interface OnRequestPreSendHandler {
        void handle();
    }

    //==================================================================================================================

    // Required
    private final String token;

    // Optional
    private String data;

    // Optional / Receive
    private ReceiveType receiveType;
    /**
     * Request timer period in milliseconds, 1000 by default; scheduleAtFixedRate in request()
     * needs it above zero.
     */
    private int receiveRequestTime;
    /**
     * Delay before the first timed send in milliseconds. -1 means wait one full period, so with
     * the defaults the first packet leaves after 1000 ms.
     */
    private long receiveRequestDelay;
    /**
     * Token a reply must carry; null or empty accepts any checksum-valid reply from the server
     * address.
     */
    private String receiveExpectedToken;

    // State
    private int receiveRetries;

    private boolean isReceiveSatisfying;

    private Timer receiveRequestTimer;

    // Networking
    private final DatagramSocket socket;
    private final InetAddress address;
    private final int sendPort;

    // Internal
    private STUNResolver receiveStunResolver;

    // Handlers
    private OnConnectionReceivedHandler handlerReceived;
    private OnConnectionTimedOutHandler handlerTimedOut;
    private OnRequestPreSendHandler handlerRequestPreSend;

    //==================================================================================================================

    public ConnectionAttempt(String token, int sendPort) throws SocketException, UnknownHostException {
        this(new DatagramSocket(), token, sendPort);

        // Only this constructor creates a resolver, so only attempts with their own fresh socket
        // go through the public address step.
        receiveStunResolver = new STUNResolver(socket);

        // In direct mode the STUN query goes to the same server port as the payload instead of the
        // resolver's default.
        if (Settings.INSTANCE.isConnectNewDirect())
            receiveStunResolver.setSendPort(sendPort);
    }

    public ConnectionAttempt(DatagramSocket socket, String token, int sendPort) throws UnknownHostException {
        receiveType = ReceiveType.NONE;
        receiveRequestTime = 1000;
        receiveRequestDelay = -1;

        data = "";

        address = InetAddress.getByName(Settings.INSTANCE.getServerAddress());
        this.token = token;
        this.socket = socket;
        this.sendPort = sendPort;
    }

    //==================================================================================================================

    public final void setData(String data) {
        // null becomes empty, and an empty payload makes internalSend skip the packet while still
        // reporting success.
        this.data = (data != null ? data : "");
    }

    public final void setOnConnectionReceived(OnConnectionReceivedHandler handlerReceived) {
        this.handlerReceived = handlerReceived;
    }

    public final void setOnConnectionTimedOut(OnConnectionTimedOutHandler handlerTimeOut) {
        this.handlerTimedOut = handlerTimeOut;
    }

    public final void setOnRequestPreSend(OnRequestPreSendHandler handlerRequestPreSend) {
        this.handlerRequestPreSend = handlerRequestPreSend;
    }

    //==================================================================================================================

    public final void setReceive(ReceiveType receiveType) {
        this.receiveType = receiveType;
    }

    public final void setReceiveExpectedToken(String token) {
        this.receiveExpectedToken = token;
    }

    public final void setReceiveRequestPeriod(int period) {
        int oldPeriod = this.receiveRequestTime;
        this.receiveRequestTime = period;
        // Restarts a running timer so the new period takes effect; before the first request() the
        // value is only stored.
        if (oldPeriod > 0 && period != oldPeriod && receiveType == ReceiveType.RELIABLE_REQUEST && receiveRequestTimer != null)
            request();
    }

    public final void setReceiveRequestDelay(long delay) {
        this.receiveRequestDelay = delay;
    }

    public void setReceivedPacketAsSatisfying() {
        this.isReceiveSatisfying = true;
    }


    //==================================================================================================================

    public String getToken() {
        return token;
    }

    //==================================================================================================================

    public void send() {
        // A failed send of a RELIABLE attempt still waits, so that it retries or times out, and a
        // NONE attempt still closes its socket.
        if (!internalSend() && (receiveType == ReceiveType.RELIABLE_REQUEST || socket == null))
            return;

        if (receiveType == ReceiveType.NONE)
            socket.close();
        else if (receiveType == ReceiveType.RELIABLE_REQUEST) {
            request();
        } else {
            receive();
        }
    }

    /**
     * Returns false only when there is no socket or the packet failed to send. While a resolver is
     * still set on a receiving attempt, it sends nothing, because the public address must first be
     * appended to data in receive().
     */
    private boolean internalSend() {
        if (socket == null)
            return false;
        if (receiveType != ReceiveType.NONE && receiveStunResolver != null)
            return true;
        // Runs before the packet is built, so a handler that calls setData changes this very
        // packet.
        if (handlerRequestPreSend != null)
            handlerRequestPreSend.handle();
        if (data.isEmpty())
            return true;

        String packetContent = token + "$" + UtilHash.generateChecksum(data) + "#" + data;
        byte[] buffer = packetContent.getBytes(StandardCharsets.UTF_8);
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, sendPort);
        try {
            socket.send(packet);
            return true;
        } catch (IOException ex) {
            Log.printMessage(ex);
            return false;
        }
    }

    /**
     * Cancelling the earlier timer keeps at most one resend loop per attempt.
     */
    private void request() {
        if (receiveRequestTimer != null)
            receiveRequestTimer.cancel();

        receiveRequestTimer = new Timer(true);
        receiveRequestTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stop conditions are checked per tick, so a satisfied attempt or a closed socket
                // ends the loop at most one period later.
                if (isReceiveSatisfying || socket == null || socket.isClosed())
                    receiveRequestTimer.cancel();
                else
                    internalSend();
            }
        }, (receiveRequestDelay == -1 ? receiveRequestTime : receiveRequestDelay), receiveRequestTime);
    }

    private void receive() {
        try {
            // Each wait lasts at most one second. A silent server is given up on after 20 counted
            // retries, about 20 seconds.
            socket.setSoTimeout(1_000);

            // The query is repeated on every pass while the public address is unknown, so a lost
            // query or reply is retried too.
            if (receiveStunResolver != null)
                receiveStunResolver.query(address);

            // The buffer is zero-filled and 256 bytes long. Bytes beyond it in a longer datagram
            // are dropped, and the trailing zeros after a shorter one are removed by trim() below.
            byte[] buffer = new byte[256];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            socket.receive(packet);

            // A packet from another host, or one that is not the awaited reply, uses up a retry
            // and the wait goes on.
            if (!packet.getAddress().equals(address)) {
                waitAgain();
                return;
            }

            if (receiveStunResolver != null) {
                InetSocketAddress address = STUNResolver.isStunResponse(buffer) ? receiveStunResolver.parseStunResponse(buffer) : null;
                if (address == null) {
                    waitAgain();
                    return;
                }
                String publicAddress = address.getAddress().getHostAddress();
                int publicPort = address.getPort();

                // Clearing the resolver ends the STUN step. The nested send() then transmits data
                // with |address|port appended and waits for the real reply without querying again.
                receiveStunResolver = null;
                data += "|" + publicAddress + "|" + publicPort;
                send();
                return;
            }

            PacketParser receivedPacketParser = new PacketParser(new String(buffer).trim());
            if (!receivedPacketParser.isChecksumCorrect()) {
                // A corrupted reply counts as a retry and sends the whole request again, rather
                // than only waiting.
                receiveRetries++;
                send();
                return;
            }

            if (receiveExpectedToken != null && !receiveExpectedToken.isEmpty()) {
                if (!receivedPacketParser.getPacketDataToken().equals(receiveExpectedToken)) {
                    waitAgain();
                    return;
                }
            }

            if (handlerReceived != null)
                handlerReceived.handle(receivedPacketParser);
        } catch (SocketTimeoutException ex) {
            // Timeouts, stray packets and bad checksums share receiveRetries, and each retry nests
            // one more receive() call on the stack.
            if (++receiveRetries < 20) {
                send();
            } else {
                socket.close();
                if (handlerTimedOut != null)
                    handlerTimedOut.handle();
            }
        } catch (IOException ex) {
            // Any other socket error ends the attempt at once, without retries, and reports it
            // through the timeout handler.
            Log.printMessage(ex);
            socket.close();
            if (handlerTimedOut != null)
                handlerTimedOut.handle();
        }
    }

    /**
     * Waits again without resending; the twentieth counted retry closes the socket and reports a
     * timeout.
     */
    private void waitAgain() {
        if (++receiveRetries < 20) {
            receive();
        } else {
            socket.close();
            if (handlerTimedOut != null)
                handlerTimedOut.handle();
        }
    }

    //==================================================================================================================

    public final DatagramSocket getSocket() {
        return socket;
    }

    public final InetAddress getHostAddress() {
        return address;
    }

    public static int utilGetHeaderLength(String token) {
        // Length of the token and the '$' and '#' separators, plus 32 for the checksum field; for
        // token RC that is 4 + 32 = 36.
        return (token + "$" + "#").length() + 32;
    }
}
