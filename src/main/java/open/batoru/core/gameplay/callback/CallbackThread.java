/*
 * Thread with a one-shot latch: setThreadLock waits until releaseThreadLock has been called, then
 * resets the flag for the next wait.
 */
package open.batoru.core.gameplay.callback;

import open.batoru.Log;

public abstract class CallbackThread extends Thread {
	
	private final CallbackGameAction sourceAction;
	private boolean isThreadUnlocked;
	
	public CallbackThread(CallbackGameAction sourceAction) {
		// Named "callback" and non-daemon, so the JVM does not exit while one is still running.
		super("callback");
		setDaemon(false);
		this.sourceAction = sourceAction;
	}
	
	public final CallbackGameAction getSourceAction() {
		return sourceAction;
	}
	
	/**
	 * If release came first, the flag is already set and this returns at once. On interrupt it
	 * re-sets the interrupt status and returns without consuming the flag.
	 */
	public final synchronized void setThreadLock(String hint) {
		Log.printMessage(">>>CB: wait ["+hint+"]");
		while (!isThreadUnlocked){
			try {
				wait();
			} catch (InterruptedException ex) {
				Log.printMessage(true, "Warning: Interrupt attempt in Callback thread ("+this+").");
				this.interrupt();
				return;
			}
		}
		isThreadUnlocked = false;
	}
	
	public final synchronized void releaseThreadLock(String hint) {
		Log.printMessage(">>>CB: ok! ["+hint+"]");
		isThreadUnlocked = true;
		notify();
	}
}
