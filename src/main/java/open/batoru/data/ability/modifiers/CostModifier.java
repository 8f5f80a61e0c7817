package open.batoru.data.ability.modifiers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.AbilityORCost;
import open.batoru.data.ability.cost.EnerCost;

/**
 * Modifies the matching existing costs of a card, inserts a new cost when none matches,<br>
 * or adds an extra cost list as an alternative choice.
 */
public class CostModifier extends ConstantModifier
{
    /*** ----------------------------------------------------------------------------------------------- ***/
    /*** ------------------------------------- SAMPLE COST HANDLER ------------------------------------- ***/
    /*** ----------------------------------------------------------------------------------------------- ***/

    /**
     * Internal marker interface.
     */
    private interface SampleCostHandler
    {
        /**
         * Base default only; both public sub-interfaces override getCost, so a handler is always
         * one of those two lambdas.
         */
        default AbilityCost getCost(CardIndex sourceCardIndex)
        {
            return null;
        }
    }

    /**
     * Interface that returns the desired cost when the source card is irrelevant to the cost.
     */
    @FunctionalInterface
    public interface SampleCostHandlerNoSource extends SampleCostHandler
    {
        @Override
        default AbilityCost getCost(CardIndex sourceCardIndex)
        {
            return handle();
        }

        AbilityCost handle();
    }

    /**
     * Interface that returns the desired cost when the source card is relevant to the cost.
     */
    @FunctionalInterface
    public interface SampleCostHandlerWithSource extends SampleCostHandler
    {
        @Override
        default AbilityCost getCost(CardIndex sourceCardIndex)
        {
            return handle(sourceCardIndex);
        }

        AbilityCost handle(CardIndex sourceCardIndex);
    }

    /*** ------------------------------------- MODIFIER WORK MODES ------------------------------------- ***/

    public enum ModifierMode
    {
        /**
         * Increase modifier mode.
         */
        INCREASE,
        /**
         * Reduce modifier mode.
         */
        REDUCE,
        /**
         * Set modifier mode. Overrides existing value for the cost.
         */
        SET,
        /**
         * Alternative modifier mode. Inserts an extra cost list as alternative choice.
         */
        ALTERNATIVE
    }

    /*** ------------------------------------------ FIELDS ------------------------------------------ ***/
    private SampleCostHandler handlerSample;
    /**
     * Built lazily from the first source card index seen and reused for every later call. Only its
     * class and value are read; it is never inserted into a cost list.
     */
    private AbilityCost costSample;

    private final ModifierMode mode;

    /**
     * Cost list count per card, taken when the modifier is enabled; shouldForceUpdate compares the
     * card's current count against it.
     */
    private final Map<CardIndex, Integer> cacheOldCostListsNum = new HashMap<>();
    /**
     * Reference returned by each string modification, keyed by cost, so restore can remove exactly
     * that contribution.
     */
    private final Map<AbilityCost, ModifiableVariable.ModifiableValueReference<String>> mapStringValueReferences = new HashMap<>();
    private final Map<AbilityCost, ModifiableVariable.ModifiableValueReference<Integer>> mapIntegerValueReferences = new HashMap<>();
    /**
     * Costs this modifier inserted. Modify skips them when matching, and restore removes them
     * rather than undoing a value.
     */
    private final List<AbilityCost> cacheNewlyAddedCosts = new ArrayList<>();
    /**
     * Costs whose value this modifier changed. Restore only undoes values for costs listed here.
     */
    private final List<AbilityCost> cacheModifiedCosts = new ArrayList<>();
    /**
     * Alternative lists appended by this modifier. Restore removes all of them before touching
     * costs.
     */
    private final List<AbilityCostList> cacheNewlyAddedCostLists = new ArrayList<>();

    /*** --------------------------------------- CONSTRUCTORS --------------------------------------- ***/

    /**
     * Constructor for constant modifier that handles ability cost and doesn't care about <b>source card</b> parameter
     * when generating the desired ability cost.
     *
     * @param handlerSample Sample cost handler to generate a cost object that is either used to directly
     *                      replace the existing cost or be used to retrieve the cost value for modification.<br>
     *                      <b>NEVER reuse a sample cost for another modifier.</b>
     * @param mode          Cost modification mode
     */
    public CostModifier(SampleCostHandlerNoSource handlerSample, ModifierMode mode)
    {
        this(AbilityConditionWithSource.ALWAYS_TRUE, handlerSample, mode);
    }

    /**
     * Constructor for constant modifier that handles ability cost and doesn't care about <b>source card</b> parameter
     * when generating the desired ability cost.
     *
     * @param condition     Condition that restricts the modifier.
     * @param handlerSample Sample cost handler to generate a cost object that is either used to directly
     *                      replace the existing cost or be used to retrieve the cost value for modification.<br>
     *                      <b>NEVER reuse a sample cost for another modifier.</b>
     * @param mode          Cost modification mode
     */
    public CostModifier(AbilityConditionWithSource condition, SampleCostHandlerNoSource handlerSample, ModifierMode mode)
    {
        super(condition);

        this.handlerSample = handlerSample;

        this.mode = mode;
    }

    /**
     * Constructor for constant modifier that handles ability cost and needs to use CardIndex of the <b>source card</b>
     * when generating the desired ability cost.
     *
     * @param handlerSample Sample cost handler to generate a cost object that is either used to directly
     *                      replace the existing cost or be used to retrieve the cost value for modification.<br>
     *                      <b>NEVER reuse a sample cost for another modifier.</b>
     * @param mode          Cost modification mode
     */
    public CostModifier(SampleCostHandlerWithSource handlerSample, ModifierMode mode)
    {
        this(AbilityConditionWithSource.ALWAYS_TRUE, handlerSample, mode);
    }

    /**
     * Constructor for constant modifier that handles ability cost and needs to use CardIndex of the <b>source card</b>
     * when generating the desired ability cost.
     *
     * @param condition     Condition that restricts the modifier.
     * @param handlerSample Sample cost handler to generate a cost object that is either used to directly
     *                      replace the existing cost or be used to retrieve the cost value for modification.<br>
     *                      <b>NEVER reuse a sample cost for another modifier.</b>
     * @param mode          Cost modification mode
     */
    public CostModifier(AbilityConditionWithSource condition, SampleCostHandlerWithSource handlerSample, ModifierMode mode)
    {
        super(condition);

        this.handlerSample = handlerSample;

        this.mode = mode;
    }

    /*** --------------------------------- GENERATE SAMPLE INSTANCES --------------------------------- ***/

    private AbilityCost getCostSample(CardIndex sourceCardIndex)
    {
        // Whatever source index reaches this first decides the sample for all cards.
        if (costSample == null)
            costSample = handlerSample.getCost(sourceCardIndex);

        return costSample;
    }

    /*** --------------------------------------- MODIFIER LOGIC --------------------------------------- ***/

    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex)
    {
        // cost changes are detected by comparing the number of cost lists
        return cardIndex.getIndexedInstance().getCost().size() !=
                cacheOldCostListsNum.getOrDefault(cardIndex, 0);
    }

    @Override
    void internalEnable(CardIndex cardIndex)
    {
        // No source ability is passed, so costs inserted from here have a null source ability.
        // shouldModifyCardDescription then adds no description modifier for them.
        modify(cardIndex.getIndexedInstance().getCost(), cardIndex, null);
        // The count is taken after modify runs, so a list it appended counts as no change.
        cacheOldCostListsNum.put(cardIndex, cardIndex.getIndexedInstance().getCost().size());
    }

    @Override
    void internalDisable(CardIndex cardIndex)
    {
        cacheOldCostListsNum.remove(cardIndex);
        // Lists that existed before enabling are kept; only this modifier's additions and value
        // changes are undone.
        restore(cardIndex.getIndexedInstance().getCost());
    }

    /**
     * Handle modification of cost.
     *
     * @param dataCostLists    Costs list
     * @param sourceCardIndex  Source card index
     * @param sourceAbility    Ability set as source of newly added costs.
     */
    public void modify(List<AbilityCostList> dataCostLists, CardIndex sourceCardIndex, Ability sourceAbility)
    {
        // Modes other than ALTERNATIVE act on costs whose class equals the sample's class.
        if (mode != ModifierMode.ALTERNATIVE)
        {
            // match by cost type
            boolean isInsertionNec = false;
            boolean isModified = false;
            AbilityCost costFound;
            AbilityCostList costsList;

            // check the specified cost if it's in the list
            //      if no, insert a new cost to the list
            //      if yes, modify it with this modifier
            for (int i = 0, clCount = dataCostLists.size(); i < clCount; i++)
            {
                costsList = dataCostLists.get(i);
                for (int j = 0, cCount = costsList.getDataArray().size(); j < cCount; j++)
                {
                    costFound = costsList.getDataArray().get(j);
                    // Exact class equality, not instanceof, so a subclass of the sample's class is
                    // not matched.
                    if (costFound.getClass().equals(getCostSample(sourceCardIndex).getClass()))
                    {
                        // Skipping own insertions keeps a re-enable from stacking a modification
                        // onto a cost this modifier added.
                        if (!cacheNewlyAddedCosts.contains(costFound))
                        {
                            modifyExistingCost(costFound);
                            isModified = true;
                        }
                    }
                }
            }

            // One match anywhere suppresses insertion. With no match, only INCREASE inserts the
            // sample into every list; REDUCE and SET then change nothing.
            if (isModified)
                return;
            else if (mode == ModifierMode.INCREASE)
                isInsertionNec = true;

            if (isInsertionNec)
                addNewCost(dataCostLists, sourceCardIndex, sourceAbility);
        }
        else
        {
            addAlternativeCost(dataCostLists, sourceCardIndex, sourceAbility);
        }
    }

    /** Modify existing cost. */
    private void modifyExistingCost(AbilityCost cost)
    {
        if (cost instanceof EnerCost enerCost)
        {
            // The cast holds because the matched cost has exactly the sample's class.
            String sampleCostString = ((EnerCost) getCostSample(cost.getSourceCardIndex())).getCostString().getValue();

            // ALTERNATIVE never reaches here, since modify routes it elsewhere. The default branch
            // only completes the switch with a reference that is not attached to the cost.
            mapStringValueReferences.put(enerCost, switch (mode)
            {
                case INCREASE -> enerCost.getCostString().addValue(sampleCostString);
                case SET -> enerCost.getCostString().setBaseValue(sampleCostString);
                case REDUCE -> enerCost.getCostString().removeValue(sampleCostString);
                default -> new ModifiableVariable.ModifiableValueReference<>(enerCost.getCostString().getValue());
            });

            if (shouldModifyCardDescription(enerCost))
                cost.getSourceAbility().addEnerCostDescriptionModifier();
        }
        else
        {
            int sampleCostInteger = getCostSample(cost.getSourceCardIndex()).getCostMinCount();

            mapIntegerValueReferences.put(cost, switch (mode)
                    {
                        case INCREASE -> cost.getModifiableCostMinCount().addValue(sampleCostInteger);
                        case SET -> cost.getModifiableCostMinCount().setBaseValue(sampleCostInteger);
                        // Reduction adds a negative amount. With a minimum count of 3 and a sample
                        // count of 1, the added reference is -1 and the count reads 2.
                        case REDUCE -> cost.getModifiableCostMinCount().addValue(-sampleCostInteger);
                        default -> new ModifiableVariable.ModifiableValueReference<>(cost.getCostMinCount());
                    }
            );
        }

        // Registers the cost so restore will undo its recorded reference.
        cacheModifiedCosts.add(cost);
    }

    /** Add new cost. */
    private void addNewCost(List<AbilityCostList> dataCostLists, CardIndex sourceCardIndex, Ability sourceAbility)
    {
        AbilityCost costAdded;
        for (AbilityCostList costsList : dataCostLists)
        {
            // The handler is called again for each list, so each list gets the handler's result
            // for that call rather than the cached sample.
            costAdded = handlerSample.getCost(sourceCardIndex);
            // skip when the handler provides no cost
            if (costAdded == null)
                continue;
            costAdded.setSourceAbility(sourceAbility);
            costAdded.setSourceCardIndex(sourceCardIndex);
            costAdded.setSourceCostList(costsList);
            // Each inserted cost gets the source ability, card, owning list and added flag before
            // it joins the list.
            costAdded.setIsAddedCost();
            costsList.getDataArray().add(costAdded);
            // Tracked so later matching ignores it and restore removes it.
            cacheNewlyAddedCosts.add(costAdded);

            if (costAdded instanceof EnerCost enerCost && shouldModifyCardDescription(enerCost))
                costAdded.getSourceAbility().addEnerCostDescriptionModifier();
        }
    }

    /** Add alternative cost choice. */
    private void addAlternativeCost(List<AbilityCostList> dataCostLists, CardIndex sourceCardIndex, Ability sourceAbility)
    {
        // Appended as a new list at the end, so indexes of existing lists stay unchanged.
        AbilityCostList costsListAlt = new AbilityCostList();
        AbilityCost costAdded = handlerSample.getCost(sourceCardIndex);

        // nothing to add when the handler provides no cost
        if (costAdded == null)
            return;

        // an OR cost is unpacked into its component costs
        if (costAdded instanceof AbilityORCost costOR)
            costsListAlt.getDataArray().addAll(List.of(costOR.getCostsList()));
        else
            costsListAlt.getDataArray().add(costAdded);

        // Only the list gets source ability and card here; the component costs keep whatever the
        // handler gave them.
        costsListAlt.setSourceAbility(sourceAbility);
        costsListAlt.setSourceCardIndex(sourceCardIndex);
        dataCostLists.add(costsListAlt);
        cacheNewlyAddedCostLists.add(costsListAlt);
    }

    /*** ------------------------------------------- RESTORE ------------------------------------------- ***/

    public void restore(List<AbilityCostList> dataCostLists)
    {
        AbilityCost costFound;
        AbilityCostList costsList;

        // remove all inserted alternative cost lists first
        dataCostLists.removeAll(cacheNewlyAddedCostLists);

        // if cost class matched
        //      if cost is newly-added, remove the new one
        //      if cost is in-list, restore its value
        for (int i = 0, clCount = dataCostLists.size(); i < clCount; i++)
        {
            costsList = dataCostLists.get(i);
            // iterate in reverse in case removing new costs is necessary
            for (int j = costsList.getDataArray().size() - 1; j >= 0; j--)
            {
                costFound = costsList.getDataArray().get(j);
                // Uses the same exact-class match as modify. The cached sample ignores this cost's
                // own source index.
                if (costFound.getClass().equals(getCostSample(costFound.getSourceCardIndex()).getClass()))
                    restoreCost(costFound, costsList, j);
            }
        }
    }

    /** Restore cost to value before modifying. */
    private void restoreCost(AbilityCost cost, AbilityCostList costsList, int arrayId)
    {
        // Costs neither inserted nor modified by this modifier return here without any change.
        if (!cacheNewlyAddedCosts.contains(cost))
        {
            if (!cacheModifiedCosts.contains(cost))
                return;

            if (cost instanceof EnerCost enerCost)
            {
                ModifiableVariable.ModifiableValueReference<String> valueReference = mapStringValueReferences.get(enerCost);
                if (valueReference != null)
                {
                    // undo the recorded modification
                    if (enerCost.getCostString().containsBaseValue(valueReference))
                        enerCost.getCostString().removeBaseValue(valueReference);
                    else if (enerCost.getCostString().containsAddedValue(valueReference))
                        enerCost.getCostString().removeValue(valueReference);
                }
                else // no recorded reference, remove the cost
                {
                    costsList.getDataArray().remove(arrayId);
                }
            }
            else
            {
                ModifiableVariable.ModifiableValueReference<Integer> valueReference = mapIntegerValueReferences.get(cost);
                if (valueReference != null)
                {
                    // undo the recorded modification
                    if (cost.getModifiableCostMinCount().containsBaseValue(valueReference))
                        cost.getModifiableCostMinCount().removeBaseValue(valueReference);
                    else if (cost.getModifiableCostMinCount().containsAddedValue(valueReference))
                        cost.getModifiableCostMinCount().removeValue(valueReference);
                }
                else // no recorded reference, remove the cost
                {
                    costsList.getDataArray().remove(arrayId);
                }
            }

            // Dropped from tracking so a later restore does not undo the same reference twice.
            cacheModifiedCosts.remove(cost);
        }
        else // if it's newly added, remove it from the list
        {
            costsList.getDataArray().remove(arrayId);
            cacheNewlyAddedCosts.remove(cost);
        }

        // Mirrors the description modifier added on insertion or modification, for both added and
        // modified costs.
        if (cost instanceof EnerCost enerCost && shouldModifyCardDescription(enerCost))
            cost.getSourceAbility().removeEnerCostDescriptionModifier();
    }

    // only add description modifiers for card abilities that are not zone checks or player-attached
    private boolean shouldModifyCardDescription(EnerCost enerCost)
    {
        // A null source ability counts as not a card ability, so no description modifier is added
        // or removed.
        return enerCost.getSourceAbility() != null &&
                !(enerCost.getSourceAbility() instanceof CheckZoneAbility) &&
                enerCost.getSourceAbility().getSourceAttachPlayerRole() == null;
    }

    /*** ---------------------------------------- DISPOSE LOGIC ---------------------------------------- ***/

    @Override
    public void dispose()
    {
        // The sample, inserted costs and appended lists are disposed before the base class cleans
        // up; the modified costs are the card's own and are only let go.
        handlerSample = null;
        if (costSample != null)
        {
            costSample.dispose();
            costSample = null;
        }
        cacheOldCostListsNum.clear();
        mapStringValueReferences.clear();
        mapIntegerValueReferences.clear();
        cacheNewlyAddedCosts.forEach(AbilityCost::dispose);
        cacheNewlyAddedCosts.clear();
        cacheModifiedCosts.clear();
        cacheNewlyAddedCostLists.forEach(AbilityCostList::dispose);
        cacheNewlyAddedCostLists.clear();

        super.dispose();
    }
}
