/*
 * Runs game actions one at a time in order-id order. Each added action is stored under its order
 * id, and a new ActionTask is submitted to a single-thread executor; a task does not run the
 * action it was created for but whichever action is stored under the last order plus one, and it
 * holds the executor thread ("frozen") until an add wakes it when that id is missing. The action
 * is dispatched on the JavaFX thread through Platform.runLater, while the task waits until the
 * action is completed and setLastActionAsComplete wakes it. Afterwards the task records the id,
 * releases any callback thread, may run the rule processor, honours a requested pause and reports
 * idleness to the game's idle coordinator.
 */
package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionEmpty;
import open.batoru.core.gameplay.callback.CallbackGameAction;
import open.batoru.ui.UI;
import open.batoru.ui.UserAttentionNotifier;

public class ActionQueue implements Disposable {

    /**
     * Keyed by order id; an entry stays until its action completes or is suspended, and hasOrder
     * and the duplicate check rely on that.
     */
    private final Map<Integer, GameAction<?>> mapActions = new ConcurrentHashMap<>();
    private final Map<GameAction<?>, ActionTask> mapActionTasks = new HashMap<>();
    // Written by the executor thread and read by the threads that add actions.
    private final List<Integer> cacheCompletedActions = Collections.synchronizedList(new ArrayList<>());
    private final List<String> cacheActionsClassNames = new ArrayList<>();
    /**
     * Filled by suspendWaitingActions and emptied by resumeSuspendedActions once every entry has
     * been added back.
     */
    private final List<GameAction<?>> suspendedActions = new ArrayList<>();
    /**
     * Tasks waiting for a missing order id; each add polls one and wakes it.
     */
    private final ConcurrentLinkedQueue<ActionTask> frozenActions = new ConcurrentLinkedQueue<>();
    /**
     * A task runs the action stored under this value plus one; only setLastOrder changes it in
     * this class.
     */
    private final AtomicInteger lastOrder = new AtomicInteger(0);
    private boolean isIdle; // in the ui view
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private ActionTask lastTask;
    private int lastProcessedOrder;
    private boolean isStopped;
    private boolean isPaused;
    private boolean shouldPauseNext;
    private OnNextTaskEndHandler handlerOnNextTaskEnd;
    private OnActionDispatchedHandler handlerOnActionDispatched;

    public int addAction(final GameAction<?> action) {
        final int orderId = lastOrder.get() + 1;
        return internalAddAction(orderId, action, false);
    }

    public void addServerAction(final int orderId, final GameAction<?> action) {
        internalAddAction(orderId, action, true);
    }

    /**
     * Returns the order id used, or 0 when the action is null, older than the last order, a server
     * id already queued or completed, or rejected by a stopped executor.
     */
    private int internalAddAction(int orderId, final GameAction<?> action, final boolean isServerOrder) {
        if (action == null) {
            Log.printMessage(true, "Warning: Attempted to add a null action to ActionQueue.");
            return 0;
        }
        final int currentLastOrder = getLastOrder();
        // An id equal to the last order is still accepted; only ids below it are dropped.
        if (orderId < currentLastOrder) {
            Log.printMessage(true, "Warning: Received action out of order: " + orderId + " <= " + currentLastOrder + " | " + action);
            return 0;
        }
        // Example: with last order 5, id 6 queued and 7 completed, a player action steps through 6
        // and 7 and lands on 8, while a server action for 6 is refused.
        while (mapActions.containsKey(orderId) || cacheCompletedActions.contains(orderId)) {
            if (isServerOrder) {
                Log.printMessage(true, "Warning: Received a duplicate action (already completed): " + orderId + " | " + action);
                return 0;
            } else {
                orderId++;
            }
        }
        Log.printMessage(orderId + ". " + action);
        action.setOrderId(orderId);
        if (isServerOrder) {
            action.setAsServerOrder();
        }
        // Storing under the map's lock pairs with the check-and-freeze block in run, which holds
        // the same lock: a task either sees this action or has already offered itself to
        // frozenActions, so the poll below finds it.
        synchronized (mapActions) {
            mapActions.put(orderId, action);
        }
        // free queue if action was frozen (i.e. waiting for later actions to consume)
        final ActionTask lastFrozenAction = frozenActions.poll();
        if (lastFrozenAction != null) {
            // releaseThreadLock is synchronized on the task, and the task keeps its own monitor
            // from the start of run until wait(), so this notify cannot land before the task is
            // waiting.
            lastFrozenAction.releaseThreadLock();
        }
        // Read before the task may run: an action that overrides replace hands its callback on.
        final CallbackGameAction callbackAction = action.getCallbackAction();
        // Each add submits one task, so the executor gets one run per queued action; which action
        // a run takes is decided inside run.
        final ActionTask task = new ActionTask();
        mapActionTasks.put(action, task);
        try {
            // After stop the executor is shut down, so submit throws and the add returns 0.
            exec.submit(task);
        } catch (final RejectedExecutionException ex) {
            Log.printMessage(true, "Warning: Execution of action was rejected: " + orderId + " | " + action);
            return 0;
        }
        if (callbackAction != null) {
            // Locks the callback thread until run() releases it with "completed" once this action
            // finishes; a release that came first lets the lock through at once.
            callbackAction.getCallbackThread().setThreadLock("add");
        }
        return orderId;
    }

    public void addEmptyAction(final String hint) {
        // The id may be 0 if the add failed; the hint is logged against it either way.
        final int orderId = addAction(new ActionEmpty<>());
        Log.printMessage(orderId + " = " + hint);
    }

    public void addEmptyServerAction(final int orderId, final String hint) {
        addServerAction(orderId, new ActionEmpty<>());
        Log.printMessage(orderId + " = " + hint);
    }

    /**
     * Moves every action not yet dispatched whose id is past the last order out of the map into
     * suspendedActions, tracking the highest such id.
     */
    public void suspendWaitingActions() {
        final Iterator<Map.Entry<Integer, GameAction<?>>> iterator = mapActions.entrySet().iterator();
        int maxOrderId = 0;
        while (iterator.hasNext()) {
            final Map.Entry<Integer, GameAction<?>> entry = iterator.next();
            final GameAction<?> actionWaiting = entry.getValue();
            if (!actionWaiting.isDispatched() && actionWaiting.getOrderId() >= getLastOrder() + 1) {
                Log.printMessage("!suspend: " + actionWaiting + " (" + actionWaiting.getOrderId() + ")");
                if (actionWaiting.getOrderId() > maxOrderId) {
                    maxOrderId = actionWaiting.getOrderId();
                }
                suspendedActions.add(actionWaiting);
                iterator.remove();
                // Returning null from computeIfPresent removes the entry; the disabled task still
                // gets its executor run but returns at once.
                mapActionTasks.computeIfPresent(actionWaiting, (key, task) -> {
                    task.disable();
                    return null;
                });
            }
        }
        if (!suspendedActions.isEmpty()) {
            // The cast makes this List.remove(Object), removing that id by value rather than by
            // index.
            cacheCompletedActions.remove((Integer) maxOrderId);
        }
    }

    /**
     * With nothing suspended this only runs the rule processor; otherwise player actions get fresh
     * ids through addAction and server actions are re-added under their own ids.
     */
    public void resumeSuspendedActions() {
        if (suspendedActions.isEmpty()) {
            Game.getCurrentGame().getGameRules().getRuleProcessor().process();
        } else {
            Log.printMessage("!resume: " + suspendedActions.size() + " actions");
            for (final GameAction<?> suspendedAction : suspendedActions) {
                if (!suspendedAction.isServerOrder()) {
                    addAction(suspendedAction);
                } else {
                    addServerAction(suspendedAction.getOrderId(), suspendedAction);
                }
            }
            suspendedActions.clear();
        }
    }

    public void stop() {
        // A second call does nothing.
        if (isStopped) {
            return;
        }
        isStopped = true;
        // Waking the current task lets its wait loop see isStopped and return; shutdownNow then
        // interrupts the executor thread and makes later submits fail.
        setLastActionAsComplete();
        exec.shutdownNow();
    }

    public void togglePause() {
        // The flag takes effect only when the current task ends, where it is copied into isPaused;
        // turning it off while paused wakes the waiting task.
        shouldPauseNext = !shouldPauseNext;
        if (isPaused && !shouldPauseNext) {
            setLastActionAsComplete();
        }
    }

    public void setOnNextTaskEnd(final OnNextTaskEndHandler handler) {
        handlerOnNextTaskEnd = handler;
        if (isPaused) {
            // A paused queue has ended its task, so the handler runs now, and once.
            handlerOnNextTaskEnd = null;
            handler.handle();
        }
    }

    public void setOnActionDispatched(final OnActionDispatchedHandler handler) {
        handlerOnActionDispatched = handler;
    }

    public void setLastOrder(final int orderId) {
        lastOrder.set(orderId);
    }

    public int getLastOrder() {
        return lastOrder.get();
    }

    public int getLastProcessedOrder() {
        return lastProcessedOrder;
    }

    public String getActionClassName(final int orderId) {
        // Order ids start at 1, so id n is at index n - 1; with three names cached, ids 1 to 3
        // resolve and 0 or 4 give "<Unknown>".
        final int arrayId = (orderId - 1);
        return ((arrayId >= 0 && arrayId < cacheActionsClassNames.size()) ? cacheActionsClassNames.get(arrayId) : "<Unknown>");
    }

    public void prepareNextActionClassName(final int nextOrderId, final String className) {
        // Only the very next id is accepted, e.g. with 4 names cached only 5 is added; run uses
        // the same check, so no id gets two names.
        if (nextOrderId == cacheActionsClassNames.size() + 1) {
            cacheActionsClassNames.add(className);
        }
    }

    /**
     * True when the order is already queued or completed.
     */
    public boolean hasOrder(final int orderId) {
        return mapActions.containsKey(orderId) || cacheCompletedActions.contains(orderId);
    }

    public boolean isBusy() {
        // isIdle is false from dispatch until a task ends with no player actions left, so queued
        // server actions alone do not make the queue busy.
        return !this.isIdle;
    }

    public void setLastActionAsComplete() {
        // Wakes whichever wait the current task is in, completion or pause; the completion wait
        // loops on isCompleted, so a wake before the action completes only makes it wait again.
        if (lastTask != null) {
            lastTask.releaseThreadLock();
        }
    }

    private class ActionTask implements Runnable {

        /**
         * Set in run to the action found under the last order plus one, not the one this task was
         * submitted for.
         */
        private GameAction<?> action;
        private boolean isDisabled;

        private ActionTask() {
        }

        private void disable() {
            isDisabled = true;
        }

        @Override
        public synchronized void run() {
            // action is not run as a task on frozen threads (i.e. task is disabled)
            if (isDisabled) {
                return;
            }
            // After each wake the next id is recomputed from the current last order; the task
            // leaves frozenActions only if that id appeared, and otherwise loops and offers itself
            // again.
            while (true) {
                final int nextOrderId;
                // get next action if it exists or freeze thread
                synchronized (mapActions) {
                    nextOrderId = ActionQueue.this.getLastOrder() + 1;
                    action = mapActions.get(nextOrderId);
                    // action is null if waiting on other actions
                    if (action == null && !isStopped) {
                        Log.printMessage("!frozen: " + nextOrderId);
                        frozenActions.offer(this);
                        // freeze ActionTask
                    } else {
                        break;
                    }
                }
                try {
                    wait();
                } catch (final InterruptedException ex) {
                    Log.printMessage(true, "Warning: Interrupt attempt in ActionQueue thread (frozen).");
                }
                // wake up thread and check if correct action is available
                Log.printMessage("!unfrozen: " + nextOrderId);
                synchronized (mapActions) {
                    if (mapActions.containsKey(nextOrderId)) {
                        frozenActions.remove(this);
                    }
                }
            }
            // action guard clauses
            if (isStopped) {
                return;
            }
            // An action already completed is logged and not run again.
            if (action.isCompleted()) {
                Log.printMessage(true, "Warning: Attempted to execute an already completed action (" + action + " -> " + action.getOrderId() + ")");
                return;
            }
            // Recording this task before dispatch lets setLastActionAsComplete and stop reach it
            // while the action runs.
            lastTask = this;
            Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(Game.getCurrentGame().getActionQueue());
            // cache the action class name
            if (action.getOrderId() == cacheActionsClassNames.size() + 1) {
                cacheActionsClassNames.add(action.getClass().getSimpleName());
            }
            // This block runs later on the JavaFX thread, so isIdle and the dispatch handler
            // change there while this thread goes on to wait.
            Platform.runLater(() -> {
                if (isStopped) {
                    return;
                }
                if (handlerOnActionDispatched != null) {
                    handlerOnActionDispatched.handle(action.getOrderId());
                }
                isIdle = false;
                if (action.isServerOrder() && (Game.getCurrentGame().getFakeReceiver() == null)) {
                    UserAttentionNotifier.notifyUser(false, UI.getTabGame());
                }
                Log.printMessage("dispatch: " + action + " (" + action.getOrderId() + ") " + (action.isRuleProcAction() ? "(ruleproc)" : ""));
                action.dispatchInternal();
            });
            // waits for action completion
            while (!action.isCompleted() && !isStopped) {
                try {
                    wait();
                } catch (final InterruptedException ex) {
                    Log.printMessage(true, "Warning: Interrupt attempt in ActionQueue thread.");
                }
            }
            if (isStopped) {
                return;
            }
            // Moving the id from mapActions to the completed list keeps hasOrder and the duplicate
            // check true for it.
            cacheCompletedActions.add(action.getOrderId());
            mapActions.remove(action.getOrderId());
            Log.printMessage("done: " + action + " (!" + action.getOrderId() + ")");
            // free main thread
            if (action.getCallbackAction() != null) {
                action.getCallbackAction().getCallbackThread().releaseThreadLock("completed");
            }
            // rule processor resolution
            if (Game.getCurrentGame().getGameState() != Game.GameState.IN_PROGRESS) {
                return;
            }
            // Rule-processor actions report back to the processor; other actions start a
            // processing pass only when they are not mid-effect and the effect processor is idle.
            if (action.isRuleProcAction()) {
                Game.getCurrentGame().getGameRules().getRuleProcessor().setRuleProcActionAsComplete(action);
            } else if (!action.isMidEffAction() && Game.getCurrentGame().getGameRules().getEffectProcessor().isIdle()) {
                Game.getCurrentGame().getGameRules().getRuleProcessor().process();
            }
            // handle pause
            isPaused = shouldPauseNext;
            if (handlerOnNextTaskEnd != null) {
                handlerOnNextTaskEnd.handle();
                handlerOnNextTaskEnd = null;
                if (isStopped) {
                    return;
                }
            }
            if (isPaused) {
                try {
                    wait();
                } catch (final InterruptedException ex) {
                    Log.printMessage(true, "Warning: Interrupt attempt in ActionQueue thread (pause).");
                }
            }
            // Both flags are cleared after waking, so one toggle pauses one task end; togglePause
            // must be called again to pause the next.
            shouldPauseNext = isPaused = false;
            // if stopped while on pause
            if (isStopped) {
                return;
            }
            // check if all tasks are complete
            lastProcessedOrder = action.getOrderId();
            // Only player actions count, so the queue is reported idle when nothing or only server
            // actions remain.
            final boolean hasPlayerOrders = mapActions.values().stream().anyMatch(remainingAction -> !remainingAction.isServerOrder());
            if (!hasPlayerOrders) {
                isIdle = true;
                Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(Game.getCurrentGame().getActionQueue());
            }
        }

        /**
         * notify needs the task's monitor, hence synchronized; it wakes the one thread waiting in
         * this task's run.
         */
        private synchronized void releaseThreadLock() {
            notify();
        }

    }

    @FunctionalInterface
    public interface OnNextTaskEndHandler {

        void handle();

    }

    @FunctionalInterface
    public interface OnActionDispatchedHandler {

        void handle(int lastDispatchedAction);

    }

    @Override
    public void dispose() {
        // Stopping first wakes and shuts down the executor thread before the maps and handlers are
        // cleared.
        stop();
        mapActions.clear();
        mapActionTasks.clear();
        suspendedActions.clear();
        frozenActions.clear();
        lastTask = null;
        handlerOnNextTaskEnd = null;
        handlerOnActionDispatched = null;
    }

}
