/*
 * Collects the abilities triggered for one player role, each paired with the event that triggered
 * it, and resolves them one at a time through the game's action queue. prepareAbilities asks the
 * effect processor for candidate abilities, filters each one, and appends those that pass; check
 * zone abilities are inserted ahead of the rest and hold reorder locks. resolveNext either queues
 * a pay-cost action for the next entry or first queues a reorder wait action whose completion
 * calls resolveNext again. setEffectAsCompleted advances the counter and resets the bucket once
 * every entry is done. The static fields hold the last processed ability and event and the
 * currently resolving ones, and all buckets share them.
 */
package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionEffectActivatePayCost;
import open.batoru.core.gameplay.actions.ActionEffectManualWaitReorder;
import open.batoru.core.gameplay.actions.ActionEffectWaitReorder;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.ActionAbility;
import open.batoru.data.ability.AutoAbility;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.overlay.log.events.LogEventEffectTrigger;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class EffectBucket implements Disposable
{
	private final Game.GamePlayerRole rolePlayer;
	private final List<Ability> listAbilities = new ArrayList<>();
	private final List<GameEvent> listEvents = new ArrayList<>();
	private final List<CardIndex> cacheToClear = new ArrayList<>();
	private boolean shouldReorderEffects;
	/**
	 * Number of check zone entries queued and not yet released by resetReorderLock. While it is
	 * nonzero, no reorder is requested, and resolveNext takes the entry at
	 * numCompletedReorderLockEffects.
	 */
	private int numReorderLocks;
	/**
	 * Number of locked entries already released. Added to numReorderLocks, it gives the index
	 * where the next check zone ability is inserted.
	 */
	private int numCompletedReorderLockEffects;
	private int numCompletedEffects;
	private Ability currentAbility;
	private GameEvent currentEvent;
	
	/**
	 * Static, so these are shared by every bucket. processAbility overwrites them for each
	 * candidate ability.
	 */
	private static Ability lastAbility;
	private static GameEvent lastEvent;
	private static Ability currentResolvingAbility;
	private static GameEvent currentResolvingEvent;

	
	public EffectBucket(Game.GamePlayerRole rolePlayer)
	{
		this.rolePlayer = rolePlayer;
	}

	public static void setLastAbilityAndEvent(Ability ability, GameEvent event)
	{
		lastAbility = ability;
		lastEvent = event;
	}

	public static Ability getLastAbility()
	{
		return lastAbility;
	}

	public static GameEvent getLastEvent()
	{
		return lastEvent;
	}
	
	/**
	 * Moves one lock into the released count. It does nothing when no lock is held.
	 */
	public void resetReorderLock()
	{
		if (numReorderLocks > 0)
		{
			numReorderLocks--;
			numCompletedReorderLockEffects++;
		}
	}
	
	public void prepareAbilities(GameEvent event)
	{
		if (event == null)
			return;
		
		// The resolving ability and event are saved and set to null while candidates are filtered,
		// so anything reading getCurrentResolvingAbility during filtering gets null. The saved
		// values are restored at the end.
		final Ability cacheCurrentResolvingAbility = currentResolvingAbility;
		final GameEvent cacheCurrentResolvingEvent = currentResolvingEvent;
		setCurrentResolvingAbilityAndEvent(null, null);
		currentEvent = event;
		final List<Ability> cacheAvailableAbilities = new ArrayList<>();
		Game.getCurrentGame().getGameRules().getEffectProcessor().cacheAvailableAbilities(cacheAvailableAbilities, rolePlayer);
		cacheAvailableAbilities.forEach(this::processAbility);
		setCurrentResolvingAbilityAndEvent(cacheCurrentResolvingAbility, cacheCurrentResolvingEvent);
	}

	private void processAbility(Ability ability)
	{
		currentAbility = ability;
		setLastAbilityAndEvent(ability, currentEvent);
		TargetFilter.setDefaultSources(ability.getSourceCardIndex(), ability);
		// The ability passes only if all of these hold: it is not disabled or is always active; it
		// is not muted; it is active for this event; its bond is held if it is bonded; the caller
		// is its own source if it is self-source-only; it is in an active location; and its
		// condition is not BAD. A once-per-effect ability also fails if its stored callback
		// actions both equal the current ones.
		if ((!ability.isDisabled() || ability.isAlwaysActive()) && !ability.isMuted() && ability.isActiveDuringEvent(currentEvent) &&
				(!ability.isBonded() || ability.getSourceCardIndex().getIndexedInstance().hasActiveBond()) && (!ability.isActiveBySelfSourceOnly() || currentEvent.getCallerCardIndex() == ability.getSourceCardIndex()) &&
				ability.isInActiveLocation() &&	ability.getConditionState(currentEvent.getCallerCardIndex()) != AbilityCondition.ConditionState.BAD && !(ability.isActiveOncePerEffect() &&
						ability.getLastCostCallbackAction() == AbilityCost.getCallbackAction() && ability.getLastEffectCallbackAction() == CardAbilities.getEffectCallbackAction()))
		{
			// Use-limited abilities pass the filter but are never queued. They still feed their
			// event accumulator below.
			if (!ability.isUseLimited()) {
				if (ability.isActiveOncePerEffect()) {
					// Storing the current callback actions makes this ability fail the filter
					// again until either callback action changes.
					ability.setLastCostCallbackAction(AbilityCost.getCallbackAction());
					ability.setLastEffectCallbackAction(CardAbilities.getEffectCallbackAction());
				}
				Log.printMessage(">>> added: " + ability);
				addEffectToBucket(ability);
				ability.onAbilityAddedToBucket();
			}
			if (ability instanceof AutoAbility autoAbility && autoAbility.getEventAccumulator() != null)
				autoAbility.getEventAccumulator().process(currentEvent);
		}
	}

	private void addEffectToBucket(Ability ability)
	{
		final LogEventEffectTrigger logEventEffectTrigger = new LogEventEffectTrigger(ability);
		if (!(ability instanceof CheckZoneAbility))
		{
			listAbilities.add(ability);
			listEvents.add(currentEvent);
			FX.run(() -> {
				UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().addEffect(ability);
				UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEventEffectTrigger);
			});

			// A reorder is requested only while no check zone lock is held.
			if (numReorderLocks == 0)
				shouldReorderEffects = true;
		}
		else
		{
			// Check zone abilities are queued ahead of the others, after the locked ones already
			// resolved, and hold a reorder lock
			listAbilities.add(numCompletedReorderLockEffects + numReorderLocks, ability);
			listEvents.add(numCompletedReorderLockEffects + numReorderLocks, currentEvent);
			// The post-increment hands the sidebar the lock count from before this entry. Example:
			// with 1 released and 2 held, the entry goes to index 3, the sidebar gets 2, and the
			// locks become 3.
			final int prevReorderLocks = numReorderLocks++;
			FX.run(() -> {
				UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().addEffect(ability, prevReorderLocks);
				UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEventEffectTrigger);
			});
		}
	}
	
	public void resolveNext()
	{
		// Resolves directly when a lock is held, when no reorder is pending, or when exactly one
		// entry is unresolved (completed == size - 1). With locks held, the first unreleased
		// locked entry is taken. Otherwise the entry at numCompletedEffects is taken.
		if (numReorderLocks > 0 || !shouldReorderEffects || numCompletedEffects == listAbilities.size() - 1)
		{
			currentAbility = listAbilities.get(numReorderLocks == 0 ? numCompletedEffects : numCompletedReorderLockEffects);
			currentEvent = listEvents.get(numReorderLocks == 0 ? numCompletedEffects : numCompletedReorderLockEffects);
			Game.getCurrentGame().getActionQueue().addAction(new ActionEffectActivatePayCost(currentAbility, currentEvent));
			// Unless the player reorders everything at once, a reorder is requested again before
			// the following entry.
			if (!(Game.getCurrentGame().getPlayerGameData(rolePlayer).shouldReorderEffectsAtOnce()))
				shouldReorderEffects = true;
		}
		else
		{
			// In at-once mode with at most one entry left, the flag is dropped and the recursive
			// call takes the direct branch. Otherwise a reorder action is queued.
			final int remainingEffects = getAbilitiesNum() - getCompletedEffectsNum();
			if (remainingEffects <= 1 && Game.getCurrentGame().getPlayerGameData(rolePlayer).shouldReorderEffectsAtOnce())
			{
				shouldReorderEffects = false;
				resolveNext();
			}
			else
				reorderEffects();
		}
	}

	private void reorderEffects()
	{
		final GameAction<?> action;
		// The choosing player gets the manual reorder action; otherwise the automatic one is used.
		// Either way, completion clears the flag, so the next resolveNext resolves directly.
		if (PlayerControl.isChoosingPlayer(getOwner()))
			action = new ActionEffectManualWaitReorder(this);
		else
			action = new ActionEffectWaitReorder(this);
		action.setOnActionCompleted(() -> {
			shouldReorderEffects = false;
			resolveNext();
		});

		Game.getCurrentGame().getActionQueue().addAction(action);
	}

	public void setEffectAsCompleted()
	{
		// When no entry remains, clear resets the bucket and clears every queued card index.
		numCompletedEffects++;
		if (hasNextAbility())
		{
			// A source card queued for clearing is cleared once none of its entries is left.
			cacheToClear.removeIf(cardIndex -> {
				if (!hasNoAwaitingAbilities(cardIndex))
					return false;
				cardIndex.getSourceCard3D().clearCardIndex();
				return true;
			});
		}
		else
			clear();
	}
	
	public boolean hasNextAbility()
	{
		return numCompletedEffects < listAbilities.size();
	}

	public Ability getNextAbility()
	{
		return hasNextAbility() ? listAbilities.get(numCompletedEffects) : null;
	}

	public boolean hasNoAwaitingAbilities(CardIndex cardIndex)
	{
		// A null index counts as having nothing awaiting. Only entries from numCompletedEffects
		// onward are checked, compared by reference.
		return cardIndex == null || listAbilities.stream().skip(numCompletedEffects).noneMatch(ability -> ability.getSourceCardIndex() == cardIndex);
	}

	public void setClearCardIndexAfterFinalResolution(CardIndex cardIndex)
	{
		// Adding the same index twice has no effect.
		if (!(cacheToClear.contains(cardIndex)))
			cacheToClear.add(cardIndex);
	}

	public void terminate()
	{
		// Every entry, resolved or not, gets onAbilityEnd(false) before the reset.
		for (Ability ability : listAbilities)
			ability.onAbilityEnd(false);

		clear();
	}
	
	/**
	 * Unlike dispose, this resets the counters and clears the queued card indices before
	 * forgetting them.
	 */
	void clear()
	{
		shouldReorderEffects = false;
		numReorderLocks = 0;
		numCompletedReorderLockEffects = 0;
		numCompletedEffects = 0;
		listAbilities.clear();
		listEvents.clear();
		for (CardIndex cardIndex : cacheToClear)
			cardIndex.getSourceCard3D().clearCardIndex();
		cacheToClear.clear();
	}
	
	public int getAbilitiesNum()
	{
		return listAbilities.size();
	}
	
	public int getCompletedEffectsNum()
	{
		return numCompletedEffects;
	}
		
	/**
	 * Returns the backing list itself, so any change made through it alters the order that
	 * resolveNext reads.
	 */
	public List<Ability> getAbilityList()
	{
		return listAbilities;
	}
	
	public List<GameEvent> getEventList()
	{
		return listEvents;
	}

	public Game.GamePlayerRole getOwner()
	{
		return rolePlayer;
	}

	@Override
	public void dispose()
	{
		listAbilities.clear();
		listEvents.clear();
		cacheToClear.clear();
		currentAbility = null;
		currentEvent = null;
	}

	public static Ability getCurrentResolvingAbility()
	{
		return currentResolvingAbility;
	}

	public static GameEvent getCurrentResolvingEvent()
	{
		return currentResolvingEvent;
	}

	public static void setCurrentResolvingAbilityAndEvent(Ability ability, GameEvent event)
	{
		currentResolvingAbility = ability;
		currentResolvingEvent = event;
	}

	public static boolean isAbilityMandatory(Ability ability)
	{
		// An ability is mandatory if it has no cost lists, if it is a check zone or life burst
		// ability, or if it is an action ability whose data cost lists can be paid.
		return ability.getCostLists().isEmpty() || ability instanceof CheckZoneAbility || ability instanceof LifeBurstAbility ||
		(ability instanceof ActionAbility && AbilityCostList.canPayDataCostLists(ability.getCostLists()));
	}
}
