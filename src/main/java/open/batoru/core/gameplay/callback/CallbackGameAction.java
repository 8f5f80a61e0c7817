/*
 * Mid-effect game action that owns a CallbackThread and can halt a previous callback action, then
 * later release that action's thread lock.
 */
package open.batoru.core.gameplay.callback;

import open.batoru.core.gameplay.GameAction;

public abstract class CallbackGameAction extends GameAction<Void> {
	
	private CallbackThread threadCallback;
	private CallbackGameAction oldActionCallback;
	public CallbackGameAction() {
		treatAsMidEffAction();
	}

	public void startCallbackThread(CallbackThread threadCallback) {
		this.threadCallback = threadCallback;
		this.threadCallback.start();
	}
	
	/**
	 * Remembers the given action and clears this action's own callback link; resumeHaltedCallback
	 * later wakes the remembered action's thread.
	 */
	public void haltCurrentCallbackAction(CallbackGameAction callbackAction) {
		oldActionCallback = callbackAction;
		setCallbackAction(null);
	}
	
	public void resumeHaltedCallback() {
		if (oldActionCallback != null) {
			oldActionCallback.getCallbackThread().releaseThreadLock("old");
		}
	}
	
	public CallbackThread getCallbackThread() {
		return threadCallback;
	}
}
