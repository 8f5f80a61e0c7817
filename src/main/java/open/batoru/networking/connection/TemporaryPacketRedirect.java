/*
 * Borrows packets with one token from a NetworkReceiver for up to 20 seconds. It hands the first
 * one, or a timeout, to a response handler on the JavaFX application thread. The packet path and
 * the timer race each other; the handled flag lets only the winner call the handler, and both
 * paths remove the redirect.
 */
package open.batoru.networking.connection;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import open.batoru.networking.NetworkReceiver;
import open.batoru.networking.PacketParser;

public class TemporaryPacketRedirect {

    public enum RedirectResponseStatus {
        TIMEOUT,
        INVALID,
        SUCCESS
    }

    @FunctionalInterface
    public interface ResponseHandler {
        void handle(PacketParser packetParser, RedirectResponseStatus status);
    }

    //==================================================================================================================

    private final NetworkReceiver receiver;

    private final String token;

    private final ResponseHandler handlerOnReceived;

    //==================================================================================================================

    private final Timer timer = new Timer(true);

    /**
     * Set by whichever comes first, the packet or the timeout, so the handler runs once.
     */
    private final AtomicBoolean handled = new AtomicBoolean();

    //==================================================================================================================

    public TemporaryPacketRedirect(NetworkReceiver receiver, String token, ResponseHandler handlerResponse) {
        this.receiver = receiver;

        this.token = token;

        this.handlerOnReceived = handlerResponse;
    }

    //==================================================================================================================

    public void activate() {
        // Call this once: after a packet arrives the timer is cancelled, and a second activate()
        // would make timer.schedule throw IllegalStateException.
        receiver.setCustomPacketRedirectByToken(token, pp -> {
            receiver.stopPacketRedirectByToken(token);
            timer.cancel();
            if (handled.getAndSet(true))
                return;
            // A reply flagged as a response code is INVALID unless its data is exactly "!1";
            // unlike RunnableConnection, the first argument is not checked.
            Platform.runLater(() -> handlerOnReceived.handle(pp, (!pp.getPacketData().equals("!1") &&
                    pp.isDataResponseCode() ?
                    RedirectResponseStatus.INVALID :
                    RedirectResponseStatus.SUCCESS)));
        });

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                receiver.stopPacketRedirectByToken(token);
                if (handled.getAndSet(true))
                    return;
                // On timeout the parser passed is null, so handlers must check the status before
                // using it.
                Platform.runLater(() -> handlerOnReceived.handle(null, RedirectResponseStatus.TIMEOUT));
            }
        }, 20_000);
    }
}
