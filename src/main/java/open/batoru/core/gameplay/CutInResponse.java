/*
 * Holds one pending cut-in: the callback thread and ability that raised it, plus flags for waiting
 * on the opponent and for having been answered. The effect bucket, source card and card type are
 * looked up from the ability on every call.
 */
package open.batoru.core.gameplay;

import open.batoru.core.Game;
import open.batoru.core.gameplay.callback.EffectCallbackThread;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;

public class CutInResponse {
	
	private final EffectCallbackThread sourceEffectCallback;
	private final Ability sourceAbility;
	private boolean hasBeenResponded, isWaitingForOpponentResponse;
	
	
	public CutInResponse(EffectCallbackThread sourceEffectCallback, Ability sourceAbility) {
		this.sourceEffectCallback = sourceEffectCallback;
		this.sourceAbility = sourceAbility;
	}
	
	
	public EffectCallbackThread getSourceCallbackThread() {
		return sourceEffectCallback;
	}
	
	/**
	 * Asks the current game's effect processor on each call, so the result follows that
	 * processor's current state.
	 */
	public EffectBucket getSourceEffectBucket() {
		return Game.getCurrentGame().getGameRules().getEffectProcessor().getSourceBucket(sourceAbility);
	}
	
	/**
	 * Expects the source card index to have card data loaded.
	 */
	public CardConst.CardType getCutInCardType() {
		return getSourceCardIndex().getCardReference().getType();
	}
	
	public CardIndex getSourceCardIndex() {
		return sourceAbility.getSourceCardIndex();
	}
	
	public Ability getSourceAbility() {
		return sourceAbility;
	}
	
	public void setIsWaitingForOpponentResponse(boolean set) {
		isWaitingForOpponentResponse = set;
	}
	
	public boolean isWaitingForOpponentResponse() {
		return isWaitingForOpponentResponse;
	}
	
	/**
	 * One-way flag: nothing here resets it to false.
	 */
	public void setHasBeenResponded() {
		hasBeenResponded = true;
	}
	
	public boolean hasBeenResponded() {
		return hasBeenResponded;
	}
	

}
