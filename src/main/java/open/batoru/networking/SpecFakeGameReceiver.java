package open.batoru.networking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import open.batoru.Log;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.gameplay.pickers.Picker;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * Replays a spectated game. Preloaded data is used until processEnd, then the replay file for
 * gameId is polled over HTTP.
 */
public class SpecFakeGameReceiver extends FakeGameReceiver {

    /**
     * Delay in milliseconds before retrying after an empty or failed download. It is also the
     * minimum spacing between such retries.
     */
    private static final int DATA_REQUEST_PERIOD = 3000;

    private long lastRequest;

    private final int gameId;
    private boolean hasFFended;

    private ProcessWrapper lastProcess;
    private ScheduledExecutorService executor;

    public SpecFakeGameReceiver(List<String> data, int gameId) {
        super(data, null, 0);
        this.gameId = gameId;
    }

    //==================================================================================================================

    public void onDataReceived(String data) {
        // Downloads finish on background threads, so a response can arrive after another receiver
        // has taken over the game. Such responses are dropped.
        if (Game.getCurrentGame() == null ||
                Game.getCurrentGame().getFakeReceiver() != this)
            return;

        System.out.println(">>> RQ: " + data);

        // Lines starting with a digit are action data. Lines starting with "DC" or "RC" show or
        // hide the disconnected overlay. Any other line, blank ones too, is ignored.
        if (!data.isEmpty()) {
            final boolean[] hasNewEntries = {false};

            data.lines().forEach(rawData -> {
                if (rawData.isEmpty())
                    return;
                if (Character.isDigit(rawData.charAt(0)))
                    hasNewEntries[0] |= addData(rawData) != 0;
                else if (rawData.startsWith("DC"))
                    FX.run(() -> UI.getTabGame().getFieldSceneOverlay().showDisconnectedScreen());
                else if (rawData.startsWith("RC"))
                    FX.run(() -> UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen());
            });

            // Any new entry, also one for an order already stored, counts as progress. Progress
            // re-runs the last stalled step on the FX thread; otherwise the file is fetched again
            // at once.
            if (hasNewEntries[0])
                FX.run(lastProcess::process);
            else
                requestData();
        } else {
            // This branch runs on an empty download or a failed one. At most one delayed retry is
            // scheduled per 3000 ms window. executor already exists here because polling only
            // starts after processEnd. The window is stamped before the retry is scheduled, so the
            // retry's own answer always comes 3000 ms or more after the stamp.
            if (Instant.now().toEpochMilli() - lastRequest < DATA_REQUEST_PERIOD)
                return;
            lastRequest = Instant.now().toEpochMilli();
            executor.schedule(this::requestData, DATA_REQUEST_PERIOD, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public String getNextData(int orderId, RemoveOrderCondition removeCondition) {
        // Until the preloaded data runs out, the parent's lookup is used unchanged.
        if (!hasFFended)
            return super.getNextData(orderId, removeCondition);

        var list = actionData.get(orderId);
        // Nothing is stored for this order yet. A fetch is started and null makes the caller wait;
        // the stored step is replayed when data arrives.
        if (list == null) {
            requestData();
            return null;
        }

        // This order's data is used up. A fetch is needed only if the next order has not arrived
        // yet.
        if (list.isEmpty()) {
            if (!actionData.containsKey(orderId + 1))
                requestData();
            return null;
        }

        // The first entry is kept, not removed, when the condition says not to remove it. With no
        // condition it is always consumed.
        return removeCondition != null
                && !removeCondition.shouldRemove(list.getFirst())
                ? list.getFirst()
                : list.removeFirst();
    }

    private void requestData() {
        // The target path and the URL share the same gameId-based file name.
        var pathTemp = Path.of("downloads/temp/spec/" + gameId + ".replay");
        var requestThread = new Thread(() -> {
            var outputStream = new ByteArrayOutputStream();
            var downloader = new HTTPFileDownloader(outputStream);

            // The callback runs on the download thread, not the FX thread.
            downloader.setOnDownloadCompleted(() -> onDataReceived(outputStream.toString()));

            try {
                downloader.download(Settings.INSTANCE.getReplaysURL() + "/game/downloads/temp/spec/" + gameId + ".replay", pathTemp);
            } catch (IOException | InterruptedException ex) {
                Log.printMessage(ex);
                // An empty result routes the failure into the throttled retry path.
                onDataReceived("");
            }
        });
        requestThread.setDaemon(true);
        requestThread.start();
    }

    //==================================================================================================================

    @Override
    public void processRequest(int orderId) {
        // The step is stored so that onDataReceived can run it again once new data arrives. The
        // same applies to the three methods below.
        lastProcess = () -> super.processRequest(orderId);
        lastProcess.process();
    }

    @Override
    public void processIdle(int orderId) {
        lastProcess = () -> super.processIdle(orderId);
        lastProcess.process();
    }

    @Override
    public void processPicker(Picker<?> picker) {
        lastProcess = () -> super.processPicker(picker);
        lastProcess.process();
    }

    @Override
    public void forceConfirmWindow(OverlayWindow window) {
        lastProcess = () -> super.forceConfirmWindow(window);
        lastProcess.process();
    }

    @Override
    public void processEnd() {
        // Runs once. A second end of the preloaded data is ignored.
        if (hasFFended)
            return;
        hasFFended = true;

        executor = Executors.newSingleThreadScheduledExecutor();

        FX.run(() -> {
            UI.getTabGame().getFieldSceneOverlay().showGameMessage(null);
            UI.getTabGame().getFieldSceneOverlay().showBlackScreen(false);
            if (isPlayerDisconnected())
                UI.getTabGame().getFieldSceneOverlay().showDisconnectedScreen();
        });

        Game.getCurrentGame().getGameSpeedController().setMultiplier(-1);

        Log.printMessage(">>>>>>>>> FAKE END? (preloaded)");
        // Repeats the step that hit the end, now answered from polled data. Without one, polling
        // starts with the next step that finds no data.
        if (lastProcess != null)
            lastProcess.process();
    }

    @Override
    public void end() {
        // executor is null if processEnd never ran.
        if (executor != null)
            executor.shutdownNow();
        super.end();
    }

    //==================================================================================================================

    @FunctionalInterface
    private interface ProcessWrapper {
        void process();
    }
}
