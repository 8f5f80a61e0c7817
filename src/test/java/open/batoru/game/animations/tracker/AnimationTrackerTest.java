/*
 * Checks that trackable animations take their length from the current game's speed multiplier. It
 * also checks that a sequential transition plays its lists in order, with the tracker's callback
 * firing once after every tracked step has finished.
 */
package open.batoru.game.animations.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.core.Game;

class AnimationTrackerTest
{
    /**
     * An animation that draws nothing and logs its name when it finishes.
     */
    private static class Step extends TrackableAnimation
    {
        Step(int durationMillis, List<String> log, String name)
        {
            setCycleDuration(durationMillis);
            setOnAnimationFinished(() -> log.add(name));
        }

        @Override
        protected void interpolate(double frac)
        {
        }
    }

    @BeforeAll
    static void startToolkit()
    {
        try
        {
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
        }
        // The steps read the speed multiplier from this current game, which is cleared after all
        // tests.
        Game.setCurrentGame(new Game(0, 1, Game.GamePlayerRole.HOST, null));
    }

    @AfterAll
    static void endGame()
    {
        Game.setCurrentGame(null);
    }

    @Test
    void durationsFollowTheGameSpeed()
    {
        Game.getCurrentGame().getGameSpeedController().setMultiplier(0.01);
        // At multiplier 0.01 a 500 ms step lasts 5 ms; at multiplier 2 it lasts 1000 ms.
        assertEquals(5, new Step(500, List.of(), "").getCycleDuration().toMillis(), 1e-9);
        Game.getCurrentGame().getGameSpeedController().setMultiplier(2);
        assertEquals(1000, new Step(500, List.of(), "").getCycleDuration().toMillis(), 1e-9);
    }

    @Test
    void stepsPlayInOrderAndTheTrackerFiresOnceAfterTheLast() throws InterruptedException
    {
        Game.getCurrentGame().getGameSpeedController().setMultiplier(1);
        // Written from finish callbacks on the FX thread and read by the test thread.
        List<String> log = new CopyOnWriteArrayList<>();
        CountDownLatch latch = new CountDownLatch(1);
        // Three tracked steps, so the callback waits for all three.
        AnimationTracker tracker = new AnimationTracker(3);
        tracker.setOnTrackerAllFinished(() -> {
            log.add("all");
            latch.countDown();
        });
        // Two lists: both steps in list 0 run together, so the short one logs first, and list 1
        // starts once both are done.
        TrackableSequentialTransition sequence = new TrackableSequentialTransition(tracker, 2);
        for (Step step : List.of(new Step(500, log, "long"), new Step(100, log, "short")))
        {
            step.setAnimationTracker(tracker);
            sequence.getAnimationList(0).add(step);
        }
        Step last = new Step(100, log, "last");
        last.setAnimationTracker(tracker);
        sequence.getAnimationList(1).add(last);

        Platform.runLater(sequence::play);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("short", "long", "last", "all"), log);
    }
}
