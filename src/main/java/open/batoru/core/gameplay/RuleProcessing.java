package open.batoru.core.gameplay;

import static open.batoru.core.gameplay.control.PlayerControl.isChoosingPlayer;
import static open.batoru.ui.FX.run;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import open.batoru.Log;
import open.batoru.core.Deck.DeckPosition;
import open.batoru.core.Deck.DeckType;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.CardUnderCategory;
import open.batoru.core.gameplay.GameConst.CardUnderType;
import open.batoru.core.gameplay.GameConst.SIGNIZonePosition;
import open.batoru.core.gameplay.actions.ActionBanish;
import open.batoru.core.gameplay.actions.ActionEffectDecideLifeBurst;
import open.batoru.core.gameplay.actions.ActionEffectManualDecideLifeBurst;
import open.batoru.core.gameplay.actions.ActionExclude;
import open.batoru.core.gameplay.actions.ActionForceTurnEnd;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPayCost;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionPutInEner;
import open.batoru.core.gameplay.actions.ActionRefresh;
import open.batoru.core.gameplay.actions.ActionShuffleDeck;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideActionList;
import open.batoru.core.gameplay.actions.override.OverrideResult;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.pickers.TargetFilter.TargetHint;
import open.batoru.core.gameplay.rulechecks.RuleCheck.RuleCheckState;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry.CardRuleCheckType;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry.PlayerRuleCheckType;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry.PlayerRuleValueType;
import open.batoru.data.CardConst;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityConst.ChoiceLogic;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.events.EventRefresh;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneCheck;
import open.batoru.game.ZoneDeck;
import open.batoru.game.ZoneSIGNI;
import open.batoru.ui.UI;

/**
 * Handles processing automatic procedures enforced by the game rules.
 * 
 *
 */
public class RuleProcessing implements Disposable
{
	private final List<OnRuleProcessingFinishedHandler> listHandlers = Collections.synchronizedList(new ArrayList<>());
	private final List<GameAction<?>> listRuleProcActions = new ArrayList<>();
	
	//-- Cached field states --//
	//Step of the values exceed check: 0 trashes SIGNI above the LRIG level; 1 trashes SIGNI whose level changed; 2 trashes any SIGNI
	private final Map<GamePlayerRole, Integer> stepLRIGCheckValuesExceed = new EnumMap<>(GamePlayerRole.class);
	private final Map<CardIndex, Integer> cacheLRIGCheckSIGNILevels = new HashMap<>();
	
	private final List<AbilityCostList> costLists = new ArrayList<>();

	private int waitingCosts;
	private boolean wasEffectActivatedByWaitingCosts;
	

    /**
     * Starts processing rule procedure. Each rule procedure will add actions to be executed into the game's
     * <code>ActionQueue</code> and add a rule processing finished handler so that rule processing can continue.
     */
    public synchronized void process()
    {
		// A non-empty list means an earlier pass is still waiting on its actions. Running again
		// would queue duplicate actions.
		if (!listRuleProcActions.isEmpty()) return; //Rule processing already started; return without processing again
		Log.printMessage(">>> rule processing");

		GamePlayerRole turnPlayer = Game.getCurrentGame().getGameRules().getTurnPlayer();
		GamePlayerRole turnPlayerOpponent = Game.getCurrentGame().getGameRules().getTurnPlayerOpponent();

		// The checks run in a fixed order, turn player before opponent, and the chain stops at the
		// first one that queues actions. Later checks wait for a later pass, which starts when the
		// last queued action completes through setRuleProcActionAsComplete.
		if (!processZeroPowerSIGNI(turnPlayer) || !processZeroPowerSIGNI(turnPlayerOpponent) ||
			!processLRIGValuesExceed(turnPlayer) || !processLRIGValuesExceed(turnPlayerOpponent) ||
			!processOrphanedUnderCards(turnPlayer) || !processOrphanedUnderCards(turnPlayerOpponent) ||
			!processLifeBurst(turnPlayer) || !processLifeBurst(turnPlayerOpponent) ||
			!processRefresh(turnPlayer) || !processRefresh(turnPlayerOpponent) ||
			!processKeys(turnPlayer) || !processKeys(turnPlayerOpponent) ||
			!processSIGNINumLimits(turnPlayer) || !processSIGNINumLimits(turnPlayerOpponent) ||
			!processAssistLRIGTypeConflicts(turnPlayer) || !processAssistLRIGTypeConflicts(turnPlayerOpponent))
		{
			Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(this);
			return;
		}

		// Even with no actions pending, handlers must wait while costs are still being paid.
		if(listRuleProcActions.isEmpty() && waitingCosts == 0) //If no rule procedure actions required
		{
			//Inform registered event handlers that rule processing has finished
			synchronized(listHandlers) {
				if(!listHandlers.isEmpty())
				{
					listHandlers.forEach(OnRuleProcessingFinishedHandler::handle);
					listHandlers.clear();
					Log.printMessage(">>> handled");
				}
			}
			Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(this);
		}
    }

    /**
     * Banishes SIGNI with 0 or less power
     * 
     * @param rolePlayer the player's field will be examined
     * @return <code>true</code> if no SIGNI with 0 or less power on that player's field can be banished
     */
    private boolean processZeroPowerSIGNI(GamePlayerRole rolePlayer)
    {
		List<ActionBanish> cacheActions = new ArrayList<>();

		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
	
		for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values())
		{
		    ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
	
		    if(FieldZone.isOccupied(zoneSIGNI))
		    {
				CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
		
				if(CardConst.CardType.isSIGNI(cardIndex.getCardReference().getType()) &&
				  cardIndex.getIndexedInstance().getPower().getValue() <= 0 &&
				  cardIndex.getIndexedInstance().getRCRegistry().
				  		getRuleCheck(CardRuleCheckType.CAN_BE_BANISHED).check(cardIndex) == RuleCheckState.OK)
				{
				    cacheActions.add(new ActionBanish(cardIndex));
				}
		    }
		}
	
		if (!cacheActions.isEmpty())
		{
		    addActions(cacheActions);
		    
		    return false;
		}

		return true;
    }

    /**
     * Trashes SIGNI while the sum of the SIGNI limits exceeds the LRIG's limit or a SIGNI's level exceeds
     * the LRIG's level
     *
     * @param rolePlayer the player's field will be examined
     * @return <code>false</code> if there are any SIGNI to be trashed
     */
    private boolean processLRIGValuesExceed(GamePlayerRole rolePlayer)
    {
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		int level = field.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLevel().getValue();
		double limit = field.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLimit().getValue();
		// Example: an LRIG of level 2 asks for SIGNI from level 3 (withLevel(3, 0)).
		TargetFilter filterLevelExceed = new TargetFilter(TargetHint.TRASH, rolePlayer).own().SIGNI().
						withLevel(level + 1, 0);

		if (field.getSIGNILimitSum() > limit ||	filterLevelExceed.getValidTargetsCount(true) > 0)
		{
			int step = stepLRIGCheckValuesExceed.getOrDefault(rolePlayer, 0);
			
			switch (step)
			{
				// The cases fall through on purpose. When a step finds nothing to trash, it
				// advances the stored step and the next case runs in the same pass. The stored
				// step lasts across passes, so after a trash the next pass resumes at the same
				// step.
				case 0:
					for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
					{
					    ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
		
					    if (FieldZone.isOccupied(zoneSIGNI))
					    {
							CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
		
							// The first level seen is cached for each SIGNI and never overwritten
							// while the violation lasts. Step 1 compares against this cached level
							// to find SIGNI whose level changed since then.
							if (cacheLRIGCheckSIGNILevels.get(cardIndex) == null)
							{
							    cacheLRIGCheckSIGNILevels.put(cardIndex, cardIndex.getIndexedInstance().
							    		getLevel().getValue());
							}
					    }
					}
					
					// With no SIGNI above the LRIG's level, only the limit sum is exceeded, and the
					// check moves on to level-changed SIGNI.
					if (filterLevelExceed.getValidTargetsCount() <= 0)
					{
						stepLRIGCheckValuesExceed.put(rolePlayer, step + 1);
					}
					else
					{
						GameAction<CardIndex> actionChoice;
						
						if(isChoosingPlayer(rolePlayer))
							actionChoice = new ActionManualTargetCard(1, 1, filterLevelExceed, null, ChoiceLogic.DEFAULT);
						else actionChoice = new ActionPlayerChoiceCard(filterLevelExceed);
						addAction(actionChoice);
						addAction(new ActionTrash());
						
						return false;
					}
					
				case 1:
					DataTable<CardIndex> dataLevelChanged = new DataTable<>();
					
					for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
					{
					    ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
		
					    if (FieldZone.isOccupied(zoneSIGNI))
					    {
							CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
		
							// SIGNI without a cached level arrived after step 0 ran, so they never
							// count as changed.
							if (cacheLRIGCheckSIGNILevels.get(cardIndex) != null)
							{
								if (!(Objects.equals(cardIndex.getIndexedInstance().getLevel().getValue(),
							    		cacheLRIGCheckSIGNILevels.get(cardIndex))))
								{
									dataLevelChanged.add(cardIndex);
								}
							}
					    }
					}
					
					if (!dataLevelChanged.isEmpty())
					{
						TargetFilter filterLevelChanged = new TargetFilter(TargetHint.TRASH, rolePlayer).own().
								SIGNI().match(dataLevelChanged);
						GameAction<CardIndex> actionChoice;
						
						if(isChoosingPlayer(rolePlayer))
							actionChoice = new ActionManualTargetCard(1, 1, filterLevelChanged, null, ChoiceLogic.DEFAULT);
						else actionChoice = new ActionPlayerChoiceCard(filterLevelChanged);
						addAction(actionChoice);
						addAction(new ActionTrash());
						
						return false;
					}
					else
					{
						stepLRIGCheckValuesExceed.put(rolePlayer, step + 1);
					}
					
				case 2:
					if (field.getSIGNICount(true) > 0)
					{
						TargetFilter filterTrashGeneric = new TargetFilter(TargetHint.TRASH, rolePlayer).own().SIGNI();
						GameAction<CardIndex> actionChoice;
						
						if(isChoosingPlayer(rolePlayer))
							actionChoice = new ActionManualTargetCard(1, 1, filterTrashGeneric, null, ChoiceLogic.DEFAULT);
						else actionChoice = new ActionPlayerChoiceCard(filterTrashGeneric);
						addAction(actionChoice);
						addAction(new ActionTrash());
						
						return false;
					}
					else
					{
						// With no SIGNI left, nothing more can be trashed, so the step is cleared
						// even though the limit may still be exceeded.
						stepLRIGCheckValuesExceed.remove(rolePlayer);
					}
			}
			
	    }
		else
		{
		    // Once neither limit is exceeded, the step is reset and this player's cached levels
		    // are dropped. A later violation then starts at step 0 with fresh levels.
		    stepLRIGCheckValuesExceed.remove(rolePlayer);
		    
		    cacheLRIGCheckSIGNILevels.entrySet().removeIf(
		    		entry -> entry.getKey().getCurrentOwnerSafe() == rolePlayer);
		}

		return true;
    }

    /**
     * Removes under cards not in correspondence with the rules for under cards
     * 
     * @param rolePlayer the player's field will be examined
     * @return <code>true</code> if all cards have correspondence with the rules;
     * <code>false</code> if some card is not correspondent to the rules
     */
	private boolean processOrphanedUnderCards(GamePlayerRole rolePlayer)
    {
		List<TransientCardGameAction> cacheActions = new ArrayList<>();
	
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);

		for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values())
		{
		    ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
	
		    if (zoneSIGNI.getTopCard() != null)
		    {
				CardIndex cardIndexTop = zoneSIGNI.getTopCard().getCardIndex();
		
				// Cards are scanned from the highest index down, and the top card is checked along
				// with those under it.
				for (int i = zoneSIGNI.getTotalCards() - 1; i >= 0; i--)
				{
				    CardIndex cardIndex = zoneSIGNI.getZoneCardList().get(i).getCardIndex();
				    
				    if (cardIndex.getUnderType().getUnderCategory() != CardUnderCategory.ZONE &&
					    (cardIndex.getIndexedInstance() != null && cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.KILL_ME) ||
					    cardIndexTop.getIndexedInstance().isState(GameConst.CardStateFlag.KILL_ME) ||
					    cardIndexTop.getUnderType().getUnderCategory() == CardUnderCategory.ZONE &&
					    cardIndex.getUnderType().getUnderCategory() != CardUnderCategory.UNDER ||
					    !CardConst.CardType.isSIGNI(cardIndexTop.getCardReference().getType()) ||
					    cardIndex != cardIndexTop && cardIndex.getUnderType() == CardUnderType.NONE &&
					    !CardConst.CardType.isSIGNI(cardIndex.getCardReference().getType())))
				    {
						TransientCardGameAction action;
						// Depending on the card's state, a card is either trashed or excluded.
						action = cardIndex.getIndexedInstance() == null || !cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.IS_CRAFT) ?
								new ActionTrash(cardIndex) : new ActionExclude(cardIndex);
		
						cacheActions.add(action);
				    }
				}
		    }
		}
	
		if (!cacheActions.isEmpty())
		{
		    addActions(cacheActions);
		    
		    return false;
		}

		return true;
    }
	
    /**
     * Puts cards in the check zone into the ener zone or lets the player decide their LIFE BURST,
     * then pays pending costs
     * 
     * @param rolePlayer the player's field will be examined
     * @return <code>true</code> if nothing in the check zone or pending costs has to be handled
     */
    private boolean processLifeBurst(GamePlayerRole rolePlayer)
    {
		List<ActionPutInEner> cacheActions = new ArrayList<>();
		List<CardIndex> cacheUndecidedLBCards = new ArrayList<>();
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		ZoneCheck zoneCheck = field.getCheckZone();
	
		// The check zone is scanned from the highest index down. Cards in one state go to the ener
		// zone, while cards in the other state wait for a LIFE BURST decision.
		for (int i = zoneCheck.getTotalCards() - 1; i >= 0; i--)
		{
		    CardIndex cardIndex = zoneCheck.getZoneCardList().get(i).getCardIndex();
	
		    if (cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.KILL_ME))
		    {
				cacheActions.add(new ActionPutInEner(cardIndex));
		    }
		    else if (cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.UNDECIDED_LIFEBURST))
		    {
				cacheUndecidedLBCards.add(cardIndex);
		    }
		}
	
		if (!cacheActions.isEmpty() || !cacheUndecidedLBCards.isEmpty())
		{
		    if (!cacheActions.isEmpty()) addActions(cacheActions);
	
		    if (!cacheUndecidedLBCards.isEmpty())
		    {
		    	GameAction<Integer> actionDecideLB;
	
		    	if (isChoosingPlayer(rolePlayer))
		    	{
		    		actionDecideLB = new ActionEffectManualDecideLifeBurst(cacheUndecidedLBCards);
		    	}
		    	else
		    	{
		    		actionDecideLB = new ActionEffectDecideLifeBurst(rolePlayer, cacheUndecidedLBCards);
		    	}
	
		    	addAction(actionDecideLB);
		    }
		    
		    return false;
		}
	
		// Costs are paid only once the check zone needs no more handling. waitingCosts blocks the
		// finish handlers in process() until markCostAsHandled has counted down every queued
		// payment.
		if (!costLists.isEmpty())
		{
		    waitingCosts = costLists.size();
	
		    for (AbilityCostList costList : costLists)
		    {
		    	addAction(new ActionPayCost(costList));
		    }
	
		    costLists.clear();
	
		    return false; //Costs have to be paid before rule processing can continue
		}

		return true;
    }

    public void addCostList(AbilityCostList costList)
    {
    	// Costs start out optional. Anything that must make them mandatory has to change this
    	// after adding.
    	costList.setForcedMandatoryState(false); //By default, costs are optional
    	costLists.add(costList);
    }

    public void markCostAsHandled(boolean wasEffectActivated)
    {
    	if (waitingCosts <= 0) return; //No costs are waiting to be handled

		if (wasEffectActivated)
		{
		    wasEffectActivatedByWaitingCosts = true;
		}
	
		// Rule processing or effect resolution resumes only after every cost of the batch is
		// handled. If any cost in the batch activated an effect, waiting effects resolve instead
		// of rule processing resuming. The flag is reset for the next batch.
		if (--waitingCosts == 0)
		{
		    if (!wasEffectActivatedByWaitingCosts)
		    {
				process(); //Resume rule processing
		    }
		    else
		    {
				Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects(); //Resume resolution of waiting effects
		    }
		    
		    wasEffectActivatedByWaitingCosts = false;
		}
    }
    
    /**
     * Refreshes the deck from the trash when the main deck is empty
     * 
     * @param rolePlayer the player's field will be examined
     * @return <code>true</code> if no refresh operation is in process
     */
    private boolean processRefresh(GamePlayerRole rolePlayer)
    {
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		ZoneDeck zoneDeck = field.getDeckZone(DeckType.MAIN);
		ZoneDeck zoneTrash = field.getTrashZone(DeckType.MAIN);

		if (zoneDeck.getZoneCardList().isEmpty() && !zoneTrash.getZoneCardList().isEmpty())
		{
		    // Only the turn player's refreshes are counted. At a count of 2 the turn is forced to
		    // end and no refresh abilities are processed.
		    if (rolePlayer == Game.getCurrentGame().getGameRules().getTurnPlayer())
		    {
		    	Game.getCurrentGame().getGameRules().incrementTurnPlayerRefreshesCount();
		    }
	
			ActionRefresh actionRefresh = new ActionRefresh(rolePlayer);
			addAction(actionRefresh);
			// lastRefreshAction always points at the last queued refresh step. The refresh event
			// or the forced turn end therefore follows every step, including override actions.
			GameAction<?> lastRefreshAction = new ActionShuffleDeck(rolePlayer, -1, DeckPosition.TOP);
			addAction(lastRefreshAction);
			
			EventRefresh eventRefresh = new EventRefresh(rolePlayer);
			OverrideResult overrideResult = OverrideAction.findActiveOverrideActions(rolePlayer,
					actionRefresh, eventRefresh);
			
			if (overrideResult.isEmpty())
			{
				if (!field.getLifeClothZone().getZoneCardList().isEmpty() &&
					Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).
						getRuleCheck(PlayerRuleCheckType.MUST_TRASH_LC_ON_REFRESH).check(rolePlayer) ==
					RuleCheckState.OK)
				{
					lastRefreshAction = new ActionTrash();
					addAction(lastRefreshAction);
				}
			}
			else
			{
				// Only the first active override is applied. Its actions replace the LIFE cloth
				// trash.
				OverrideAction overrideAction = overrideResult.getOverrideActions().getFirst();
				
				overrideResult.setCurrentOverrideAction(overrideAction);
				
				OverrideActionList list = overrideAction.prepareOverrideActionList(overrideResult);

				for (int i = 0; i < list.getTotalActions(); i++)
				{
					lastRefreshAction = list.getAction(i, 0);
					addAction(lastRefreshAction);
				}
			}
			
			if (rolePlayer != Game.getCurrentGame().getGameRules().getTurnPlayer() || Game.getCurrentGame().getGameRules().getTurnPlayerRefreshesCount() < GameConst.GAME_REFRESH_MAX_TURN)
			{
				lastRefreshAction.setOnActionCompleted(() ->
					Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(eventRefresh));
			}
			else
			{
				addAction(new ActionForceTurnEnd());
			}
			
		    return false;
		}

		return true;
    }
    
    /**
     * Trash keys
     * 
     * @param rolePlayer the player's field will be examined
     * @return <code>true</code> if current number of keys in the key zone is equal to or less than current keys limit
     */
    private boolean processKeys(GamePlayerRole rolePlayer)
    {
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		
		if(field.getKeyZone().getTotalCards() == 0) return true;
		
		int max = Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).
				getRuleValue(PlayerRuleValueType.MAX_ALLOWED_KEYS).getValue();
		// Example: 3 keys with a maximum of 1 gives 2 keys to trash. One ActionTrash is queued per
		// chosen key.
		int numToTrash = field.getKeyZone().getTotalCards() - max;

		if (numToTrash > 0)
		{
			TargetFilter filter = new TargetFilter(TargetHint.TRASH, rolePlayer).own().key().
					not(new TargetFilter().withState(GameConst.CardStateFlag.ENTERED_FIELD_ATONCE));
			DataTable<CardIndex> data = filter.getExportedData(true);
			
			// With exactly one eligible key, it is trashed directly without asking for a choice.
			if (data.size() == 1) addAction(new ActionTrash(data.get()));
			else
			{
				GameAction<CardIndex> actionChoice;
				
				if(isChoosingPlayer(rolePlayer))
					actionChoice = new ActionManualTargetCard(numToTrash, numToTrash, filter, null,
							ChoiceLogic.DEFAULT);
				else actionChoice = new ActionPlayerChoiceCard(filter);
				addAction(actionChoice);

				for (int i = 0; i < numToTrash; i++)
				{
					addAction(new ActionTrash());
				}
			}
			
			return false;
		}
		
		return true;
    }

    /**
     * Trash SIGNI
     * 
     * @param rolePlayer the player's field will be examined
     * @return <code>true</code> if no SIGNI zone on player's field holds more than one SIGNI that is not an
     * under card and their current number is equal to or less than current SIGNI limit
     */
    private boolean processSIGNINumLimits(GamePlayerRole rolePlayer)
    {
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);

		for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values())
		{
		    ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
	
		    if (ZoneSIGNI.isOccupied(zoneSIGNI))
		    {
				CardIndex cardIndexTop = zoneSIGNI.getTopCard().getCardIndex();
				TargetFilter filter = new TargetFilter(TargetHint.TRASH, rolePlayer).own().
						fromLocation(zoneSIGNI.getZoneLocation()).withUnderType(CardUnderType.NONE);
				
				// More than one non-under card in one zone means a stack that must be cut. One
				// card is trashed per pass until a single one remains.
				if (filter.getValidTargetsCount(true) > 1)
				{
					GameAction<CardIndex> actionChoice;
					
					if(isChoosingPlayer(rolePlayer))
						actionChoice = new ActionManualTargetCard(1, 1, filter, null, ChoiceLogic.DEFAULT);
					else actionChoice = new ActionPlayerChoiceCard(filter);
					addAction(actionChoice);
	
					ActionTrash actionTrash = new ActionTrash();
					
					//If top SIGNI will be trashed
					actionTrash.setOnActionCompleted(() ->
					{
						// When the top card is the one trashed, the zone's listeners are rebuilt
						// after constant updates are applied. The rebuild is passed to run, so it
						// executes through FX rather than on the calling thread.
						if (actionTrash.getCardIndex() == cardIndexTop)
						{
							Game.getCurrentGame().getGameRules().getEffectProcessor().
									addConstantUpdatePostProcessingJob(() -> run(() ->
							{
								zoneSIGNI.resetListeners();
								zoneSIGNI.updateZone(null);
							}));
						}
					});
					
					addAction(actionTrash);
					
					return false;
				}
		    }
		}
		
		int max = Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).
				getRuleValue(PlayerRuleValueType.MAX_ALLOWED_SIGNI).getValue();
		// Example: 4 SIGNI with a maximum of 3 gives 1 card to choose and trash.
		int numToTrash = field.getSIGNICount(true) - max;

		if (numToTrash > 0)
		{
			TargetFilter filter = new TargetFilter(TargetHint.TRASH, rolePlayer).own().SIGNI();
			GameAction<CardIndex> actionChoice;
			
			if(isChoosingPlayer(rolePlayer))
				actionChoice = new ActionManualTargetCard(numToTrash, numToTrash, filter, null, ChoiceLogic.DEFAULT);
			else actionChoice = new ActionPlayerChoiceCard(filter);
			addAction(actionChoice);
			
			for (int i = 0; i < numToTrash; i++)
			{
				addAction(new ActionTrash());
			}

			return false;
		}

		return true;
    }

    /**
     * Trash Assist LRIGs when there are 2 of a same type or same as the center LRIG
     * 
     * @param rolePlayer the player's field will be examined
     * @return <code>true</code> if all Assist LRIGs are of different type than center LRIG and
     * than each other
     */
    private boolean processAssistLRIGTypeConflicts(GamePlayerRole rolePlayer)
    {
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		
		if (!FieldZone.isOccupied(field.getLRIGAssistZoneLeft()) &&
				!FieldZone.isOccupied(field.getLRIGAssistZoneRight()))
		{
			return true; //There are no Assist LRIGs to process
		}
	
		List<CardConst.CardLRIGType> centerLRIGTypes = field.getLRIGZone().getTopCard().
				getCardIndex().getIndexedInstance().getLRIGType().getValue();
		List<CardConst.CardLRIGType> assistLRIGTypes = null;
		List<FieldZone> cacheLRIGToTrash = null;
	
		if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft()))
		{
		    CardIndex cardIndex = field.getLRIGAssistZoneLeft().getTopCard().getCardIndex();
	
		    if (cardIndex.getIndexedInstance().getLRIGType().getValue().equals(centerLRIGTypes))
		    {
				cacheLRIGToTrash = new ArrayList<>();
				cacheLRIGToTrash.add(field.getLRIGAssistZoneLeft());
		    }
		    else
		    {
				assistLRIGTypes = cardIndex.getIndexedInstance().getLRIGType().getValue();
		    }
		}
	
		if (FieldZone.isOccupied(field.getLRIGAssistZoneRight()))
		{
		    CardIndex cardIndex = field.getLRIGAssistZoneRight().getTopCard().getCardIndex();
	
		    if (cardIndex.getIndexedInstance().getLRIGType().getValue().equals(centerLRIGTypes))
		    {
				if (cacheLRIGToTrash == null)
				{
				    cacheLRIGToTrash = new ArrayList<>();
				}
		
				cacheLRIGToTrash.add(field.getLRIGAssistZoneRight());
		    } else if (cardIndex.getIndexedInstance().getLRIGType().getValue().equals(assistLRIGTypes))
		    {
				cacheLRIGToTrash = new ArrayList<>();
				cacheLRIGToTrash.add(field.getLRIGAssistZoneLeft());
				cacheLRIGToTrash.add(field.getLRIGAssistZoneRight());
		    }
		}
	
		if(cacheLRIGToTrash != null)
		{
			if (cacheLRIGToTrash.size() == 1)
			{
				List<ActionTrash> cacheActions = new ArrayList<>();
				FieldZone zone = cacheLRIGToTrash.getFirst();
	
				// Cards are taken from the highest index down, so the whole stack of the
				// conflicting zone is trashed.
				for (int i = zone.getTotalCards() - 1; i >= 0; i--)
				{
					cacheActions.add(new ActionTrash(zone.getZoneCardList().get(i).getCardIndex()));
				}
	
				addActions(cacheActions);
			}
			else
			{
				TargetFilter filterTrashLRIG = new TargetFilter(TargetHint.TRASH, rolePlayer).own().anyLRIG().
						except(new CardLocation[]{CardLocation.LRIG});
				// One trash action is queued per card of the larger stack. Example: stacks of 2
				// and 3 cards give 3 trash actions.
				int maxNumToTrash = Math.max(cacheLRIGToTrash.getFirst().getTotalCards(),
						cacheLRIGToTrash.getLast().getTotalCards());
				GameAction<CardIndex> actionChoice;
				
				if(isChoosingPlayer(rolePlayer))
					actionChoice = new ActionManualTargetCard(1, 1, filterTrashLRIG, null, ChoiceLogic.DEFAULT);
				else actionChoice = new ActionPlayerChoiceCard(filterTrashLRIG);
				addAction(actionChoice);
		
				for (int i = 0; i < maxNumToTrash; i++)
				{
					addAction(new ActionTrash());
				}
			}
		    
		    return false;
		}
	
		return true;
    }
    
    /**
     * Adds a list of actions to the action queue as rule processing actions that are executed at once,
     * linking each action to the previous one.
     * 
     * @param cacheActions the list of actions to be added
     * 
     * @param <T> the action's type
     */
    private <T> void addActions(List<? extends GameAction<T>> cacheActions)
    {
    	GameAction<T> prevAction = null;
    	
		for (int i = 0; i < cacheActions.size(); i++)
		{
		    GameAction<T> action = cacheActions.get(i);

		    // Each action is linked to the one before it, with its position and the total count,
		    // so the batch runs as a single simultaneous step.
		    action.setAtOnce(prevAction, i, cacheActions.size());
		    prevAction = action;
		    
		    addAction(action);
		}
    }

    private void addAction(GameAction<?> action)
    {
		// Tracking the action is what makes its completion trigger the next pass.
		action.setAsRuleProcAction();
		listRuleProcActions.add(action);
		Game.getCurrentGame().getActionQueue().addAction(action);
    }
    
	/**
	 * @param handler a <code>OnRuleProcessingFinishedHandler</code> to handle event when rule processing
	 * has finished.
	 */
	public void setOnRuleProcessingFinished(OnRuleProcessingFinishedHandler handler)
	{
		if(handler != null)
		{
			synchronized(listHandlers) { listHandlers.add(handler); }
		}
	}
	
    public void purgeRuleProcAction(GameAction<?> action)
    {
    	// Purging drops the action without starting a new pass, unlike completing it.
    	if (!listRuleProcActions.remove(action))
		{
			Log.printMessage(true, "Warning: Attempted to purge an action not in rule processing list. "
					+ "(" + action + ")");
		}
    }
	
    /**
     * @param action executed by <code>ActionQueue</code> and that belongs to the current rule processing
     * procedure. It is removed from the pending rule processing actions and processing starts again once
     * none remain
     */
    public void setRuleProcActionAsComplete(GameAction<?> action)
    {
		// A new pass starts only when the last pending rule action completes.
		if (listRuleProcActions.remove(action))
		{
		    if (listRuleProcActions.isEmpty())
		    {
				process();
		    }
		}
		else
		{
		    Log.printMessage(true, "Warning: Attempted to complete an action not in rule processing list. "
		    		+ "(" + action + ")");
		}
    }
    
	@Override
	public void dispose() 
	{
		// Clearing the per-player steps and cached levels keeps state from leaking into another
		// game.
		listHandlers.clear();
		listRuleProcActions.clear();
		
		stepLRIGCheckValuesExceed.clear();
		cacheLRIGCheckSIGNILevels.clear();
	}
	
	/**
	 * Handles a possible action to perform when rule processing has finished
	 *
	 */
	@FunctionalInterface
	public static interface OnRuleProcessingFinishedHandler 
	{
	    public void handle();
	}
}
