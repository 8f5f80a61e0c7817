package open.batoru;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import open.batoru.ui.UI;

/**
 * Test steps on the JavaFX application thread: the toolkit starts once per test run, and each
 * step is waited for within the seconds given.
 */
public final class FXThread
{
    private FXThread()
    {
    }

    /** Starts the toolkit, unless another test of this run did. */
    public static void start()
    {
        try
        {
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
        }
    }

    /** Starts the toolkit and, unless another test of this run did, the client's tabs. */
    public static void startWithTabs() throws Exception
    {
        start();
        run(30, () -> {
            if (UI.getTabGame() == null)
                UI.init(new Stage());
        });
    }

    /** The task's result on the FX thread; a task already on it runs at once. */
    public static <T> T call(int seconds, Callable<T> task) throws Exception
    {
        if (Platform.isFxApplicationThread())
            return task.call();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try
            {
                result.complete(task.call());
            }
            catch (Throwable ex)
            {
                result.completeExceptionally(ex);
            }
        });
        return result.get(seconds, TimeUnit.SECONDS);
    }

    public static void run(int seconds, Runnable task) throws Exception
    {
        call(seconds, () -> {
            task.run();
            return null;
        });
    }
}
