/*
 * Builds a ConnectionAttempt, wires its reply and timeout handlers to one response handler run on
 * the JavaFX application thread, and sends it.
 */
package open.batoru.networking.connection;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javafx.application.Platform;

import open.batoru.networking.PacketParser;

public record RunnableConnection(
        RunnableConnection.SampleConnectionHandler handlerSample,
        RunnableConnection.OnResponseReceivedHandler handlerOnReceived) implements Runnable {

    public enum ResponseStatus {
        ERROR,
        TIMEOUT,
        INVALID,
        SUCCESS
    }

    @FunctionalInterface
    public interface SampleConnectionHandler {
        ConnectionAttempt getConnection() throws SocketException, UnknownHostException;
    }

    @FunctionalInterface
    public interface OnResponseReceivedHandler {
        void handle(DatagramSocket socket, PacketParser packetParser, ResponseStatus status);
    }

    //==================================================================================================================

    @Override
    public void run() {
        try {
            var attempt = handlerSample.getConnection();
            attempt.setOnConnectionTimedOut(() -> callHandler(attempt.getSocket(), null, ResponseStatus.TIMEOUT));
            // A reply is INVALID when its parser flags a response code and neither the whole data
            // nor the first argument is "!1"; any other reply counts as SUCCESS.
            attempt.setOnConnectionReceived(pp -> callHandler(attempt.getSocket(), pp,
                    (!pp.getPacketData().equals("!1") &&
                            !pp.getDataArgument(0).equals("!1") &&
                            pp.isDataResponseCode())
                            ? ResponseStatus.INVALID : ResponseStatus.SUCCESS));
            // For a RELIABLE attempt this blocks the calling thread until a reply arrives or up to
            // 20 one-second timeouts pass.
            attempt.send();
        } catch (SocketException | UnknownHostException ex) {
            System.err.println(ex.getMessage());
            // Socket creation or address lookup failed, so the handler gets ERROR with no socket
            // and no parser.
            callHandler(null, null, ResponseStatus.ERROR);
        }
    }

    //==================================================================================================================

    private void callHandler(DatagramSocket socketReceiver, PacketParser pp, ResponseStatus status) {
        // Posted to the JavaFX application thread, so handlers may update the UI even though the
        // attempt ran on another thread.
        Platform.runLater(() -> handlerOnReceived.handle(socketReceiver, pp, status));
    }

}
