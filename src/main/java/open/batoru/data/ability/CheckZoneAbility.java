package open.batoru.data.ability;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.modifiers.CostModifier;

/**
 * Checking Zone ability or State ability. Includes the common mechanics that are shared by S-ability type abilities.
 */
public class CheckZoneAbility extends ModalAbility {

    /**
     * Runs in onActivatedPreTarget to set the targets; null means the ability has no pre-target
     * step.
     */
    private CheckZoneFunctionalHandler handlerPreTarget;

    private final List<CardIndex> targets = new ArrayList<>();
    private final List<GameConst.CardLocation> cacheTargetsLocations = new ArrayList<>();
    /**
     * Instance ids of targets added while the source card's instance is STOLEN. Created on
     * first use and set back to null once its last id is removed, so readers must null-check it.
     */
    private List<Integer> cacheTargetsWhileStolen;

    private CheckZoneCostModifierHandler handlerCostModifier;
    private CostModifier lastCostModifier;

    private final List<AbilityCostList> listCostsAdditional = new ArrayList<>();
    private boolean hasPaidAdditional;

    private final List<AbilityCostList> listCostsBet = new ArrayList<>();
    private boolean hasUsedBet;
    private CheckZoneFunctionalHandler handlerOnUsedBet;

    private CheckZoneOnAbilityEndHandler handlerOnAbilityEnd;

    /**
     * Reduction settings written by setReductionCost and read by canPayCost; only one reduction
     * can be set at a time.
     */
    private AbilityCostList reductionPayCostList;
    private String reductionEnerCostString;
    private CostModifier.ModifierMode reductionCostModifierMode;
    private CostModifier reductionCostModifier;
    /**
     * Minimum number of times the reduction pay cost must be paid. It is 0 when nothing is forced,
     * set by canPayCost and reset when the ability ends.
     */
    private int reductionForcedPaymentMinCount;
    private boolean isBetReductionCost;

    /**
     * Creates a new Checking Zone ability.
     * @param effect The effect that will be applied when the ability resolves.
     */
    public CheckZoneAbility(AbilityEffectNoSource effect) {
        // With no pre-target handler, onActivatedPreTarget does nothing.
        this(null, effect);
    }

    /**
     * Creates a new Checking Zone ability.
     * @param handlerPreTarget The target requirements handler executed during parameter selection to set the targets.
     * @param effect The effect that will be applied when the ability resolves.
     */
    public CheckZoneAbility(CheckZoneFunctionalHandler handlerPreTarget, AbilityEffectNoSource effect) {
        super();
        setEffect(effect);
        this.handlerPreTarget = handlerPreTarget;
        // Only the card's own use or burst sets it off, while the card sits in the check zone.
        getFlags().addValue(AbilityConst.AbilityFlag.SELF_SOURCE_ONLY);
        setActiveLocations(GameConst.CardLocation.CHECK_ZONE);
    }

    /**
     * Runs the pre-target handler, if any, to set the Targets.
     */
    public void onActivatedPreTarget() {
        if (handlerPreTarget == null)
            return;
        // Sets this ability and its source card as TargetFilter defaults before the handler builds
        // its filters.
        TargetFilter.setDefaultSources(getSourceCardIndex(), this);
        handlerPreTarget.handle();
    }

    /**
     * The targets are set just before the effect takes place.
     */
    @Override
    protected void resolveEffect() {
        onActivatedPreTarget();
        super.resolveEffect();
    }

    /**
     * Sets the targets of the ability.
     * @param data The target array.
     */
    public void setTargets(DataTable<CardIndex> data) {
        // Null or empty input adds nothing. Entries are appended to the current targets, not
        // swapped in for them.
        if (data == null || data.isEmpty() || data.get() == null)
            return;
        for (int i = 0; i < data.size(); i++) {
            addTarget(data.get(i));
        }
    }

    /**
     * Null targets are stored too, with a null location so that locations keep the targets'
     * indexes; getTarget returns null for them before reading a location.
     */
    public void addTarget(CardIndex target) {
        targets.add(target);
        cacheTargetsLocations.add(target != null ? target.getLocation() : null);
        if (target != null) {
            // The callback drops a target's old id when its instance id changes, so only ids that
            // are still current remain.
            if (getSourceCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.STOLEN)) {
                if (cacheTargetsWhileStolen == null)
                    cacheTargetsWhileStolen = new ArrayList<>();
                cacheTargetsWhileStolen.add(target.getIndexedInstance().getInstanceId());
                target.getIndexedInstance().setOnInstanceIdUpdated(oldInstanceId -> {
                    // The callback stays set after the last id has gone.
                    if (cacheTargetsWhileStolen == null)
                        return;
                    cacheTargetsWhileStolen.remove(oldInstanceId);
                    if (cacheTargetsWhileStolen.isEmpty())
                        cacheTargetsWhileStolen = null;
                });
            }
        }
    }

    /**
     * Gets the targets of the ability, if any.
     * @return The array with the target cards, empty if no targets.
     */
    public DataTable<CardIndex> getTargets() {
        // Each entry goes through getTarget, so a target that no longer validates is passed as
        // null.
        DataTable<CardIndex> data = new DataTable<>();
        for (int i = 0; i < targets.size(); i++) {
            data.add(getTarget(i));
        }
        return data;
    }

    /**
     * Gets the first target in the array, if any, and check if it's a valid target.
     */
    public CardIndex getTarget() {
        return getTarget(0);
    }

    /**
     * Gets the target at a determined array position, if any, and check if it's a valid target.
     * @param arrayId The array position.
     */
    public CardIndex getTarget(int arrayId) {
        // Returns null for an out-of-range index, a null target, a target without an indexed
        // instance, a moved target or a failed rule check.
        if (targets.isEmpty() || arrayId < 0 || arrayId >= targets.size())
            return null;
        CardIndex target = targets.get(arrayId);
        if (target == null || target.getIndexedInstance() == null)
            return null;
        // A target that changed location is lost, except a move from one SIGNI location to
        // another.
        if (target.getLocation() != cacheTargetsLocations.get(arrayId)) {
            if (!(GameConst.CardLocation.isSIGNI(target.getLocation()) && GameConst.CardLocation.isSIGNI(cacheTargetsLocations.get(arrayId))))
                return null;
        }
        // CAN_BE_TARGETED is checked on every call, so the same index can give a card on one call
        // and null on a later one.
        return (target.getIndexedInstance().getRCRegistry().getRuleCheck(
                CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_TARGETED).check(target, getSourceCardIndex(), this, getAbilityOwner()) == RuleCheck.RuleCheckState.OK
        ) ? target : null;
    }

    public boolean wasTargetedWhileStolen(int instanceId) {
        return cacheTargetsWhileStolen != null && cacheTargetsWhileStolen.contains(instanceId);
    }

    /**
     * Resets per-activation state. Restoring the reduction modifier makes the next activation
     * start from the unreduced cost.
     */
    @Override
    public void onAbilityEnd(boolean wasResolved) {
        targets.clear();
        cacheTargetsLocations.clear();
        hasPaidAdditional = false;
        hasUsedBet = false;
        if (reductionCostModifier != null)
            reductionCostModifier.restore(getCostLists());
        reductionForcedPaymentMinCount = 0;
        // The end handler runs once, after the state reset, and is then cleared; it must be set
        // again for each activation.
        if (handlerOnAbilityEnd != null) {
            handlerOnAbilityEnd.handle(wasResolved);
            handlerOnAbilityEnd = null;
        }
    }

    public void setOnAbilityEnd(CheckZoneOnAbilityEndHandler handlerOnAbilityEnd) {
        this.handlerOnAbilityEnd = handlerOnAbilityEnd;
    }

    /**
     * Sets the handler to apply cost modifiers to the ability cost, if any.
     * @param handlerCostModifier The handler.
     */
    public void setCostModifier(CheckZoneCostModifierHandler handlerCostModifier) {
        this.handlerCostModifier = handlerCostModifier;
    }

    /**
     * Updates the ability cost if there are cost modifiers. Must be called during the appropriate timing.
     */
    public void updateDynamicCost() {
        // Restoring the previous modifier first keeps repeated calls from stacking reductions. If
        // the handler returns null, the cost stays unmodified.
        if (handlerCostModifier != null) {
            if (lastCostModifier != null)
                lastCostModifier.restore(getCostLists());
            TargetFilter.setDefaultSources(getSourceCardIndex(), this);
            lastCostModifier = handlerCostModifier.getCostModifier();
            if (lastCostModifier != null)
                lastCostModifier.modify(getCostLists(), getSourceCardIndex(), this);
        }
    }

    /**
     * Sets the additional cost of the ability, if any.
     * @param cost The Data Cost.
     */
    public void setAdditionalCost(AbilityCost cost) {
        // Each call appends another cost list rather than replacing the previous one.
        AbilityCostList costList = new AbilityCostList(cost);
        costList.setSourceAbility(this);
        listCostsAdditional.add(costList);
    }

    /**
     * Gets an array with the additional costs of the ability.
     * @return The array.
     */
    public final List<AbilityCostList> getAdditionalCostLists() {
        return listCostsAdditional;
    }

    /**
     * Sets the / Bet / special cost of the ability, if any.
     * @param cost The Data Cost.
     */
    public void setBetCost(AbilityCost cost) {
        setBetCost(cost, null, null);
    }

    /**
     * Sets the / Bet / special cost of the ability, if any.
     * @param cost The Data Cost.
     * @param reductionEnerCostString The operation to do on the original energy cost to reduce it, if any.
     * @param reductionCostModifierMode Whether to set, reduce or increase the cost value.
     */
    public void setBetCost(AbilityCost cost, String reductionEnerCostString, CostModifier.ModifierMode reductionCostModifierMode) {
        // With a reduction string, this bet cost also becomes the reduction pay cost. A null
        // string leaves the current reduction untouched.
        AbilityCostList costList = new AbilityCostList(cost);
        costList.setSourceAbility(this);
        listCostsBet.add(costList);
        if (reductionEnerCostString != null) {
            isBetReductionCost = true;
            setReductionCost(cost, reductionEnerCostString, reductionCostModifierMode);
        }
    }

    /**
     * Gets an array with the bet costs of the ability.
     * @return The array.
     */
    public final List<AbilityCostList> getBetCostLists() {
        return listCostsBet;
    }

    public void setOnUsedBet(CheckZoneFunctionalHandler handlerOnUsedBet) {
        this.handlerOnUsedBet = handlerOnUsedBet;
    }

    /**
     * Sets a reduction cost. The pay cost must be one of the costs in the ability cost list/s.
     * @param payCost The ability cost to pay to activate/play the reduction.
     * @param reductionEnerCostString The operation to do on the original energy cost to reduce it.
     */
    public void setReductionCost(AbilityCost payCost, String reductionEnerCostString) {
        setReductionCost(payCost, reductionEnerCostString, CostModifier.ModifierMode.REDUCE);
    }

    /**
     * Sets a reduction cost. The pay cost must be one of the costs in the ability cost list/s.
     * @param payCost The ability cost to pay to activate/play the reduction.
     * @param reductionEnerCostString The operation to do on the original energy cost to reduce it.
     * @param reductionCostModifierMode Whether to set, reduce or increase the cost value. Default is reduce.
     */
    public void setReductionCost(AbilityCost payCost, String reductionEnerCostString, CostModifier.ModifierMode reductionCostModifierMode) {
        // Replaces any earlier reduction pay cost.
        reductionPayCostList = new AbilityCostList(payCost);
        reductionPayCostList.setSourceAbility(this);
        this.reductionEnerCostString = reductionEnerCostString;
        this.reductionCostModifierMode = reductionCostModifierMode;
    }

    public AbilityCostList getReductionPayCostList() {
        return reductionPayCostList;
    }

    public String getReductionEnerCostString() {
        return reductionEnerCostString;
    }

    public CostModifier.ModifierMode getReductionCostModifierMode() {
        return reductionCostModifierMode;
    }

    /**
     * Applies the modifier to the cost lists at once; onAbilityEnd restores it.
     */
    public void setReductionCostModifier(CostModifier costModifier) {
        this.reductionCostModifier = costModifier;
        if (reductionCostModifier != null)
            reductionCostModifier.modify(getCostLists(), getSourceCardIndex(), this);
    }

    public int getReductionForcedPaymentMinCount() {
        return reductionForcedPaymentMinCount;
    }

    public boolean isBetReductionCost() {
        return isBetReductionCost;
    }

    /**
     * True when the normal cost can be paid, or when some reduction makes it payable. On success,
     * reductionForcedPaymentMinCount holds how many times the pay cost must be paid (0 if none).
     */
    public boolean canPayCost() {
        boolean canPayNormalCost = AbilityCostList.canPayDataCostLists(getCostLists());
        if (reductionPayCostList == null)
            return canPayNormalCost;
        AbilityCost reductionPayCost = reductionPayCostList.getDataArray().getFirst();
        // Clears the minimum counts forced by an earlier call before checking again.
        reductionPayCost.getModifiableCostMinCount().resetValue();
        reductionForcedPaymentMinCount = 0;
        if (canPayNormalCost)
            return true;
        if (reductionCostModifierMode == CostModifier.ModifierMode.REDUCE)
            reductionPayCost.getModifiableCostMinCount().setBaseValue(1); // Unforced reduction, only force to pay 1 if reducing the cost.
        // A null private-payment result counts as payable.
        if (!(reductionPayCost.canBePaidWithResult() && (reductionPayCost.getCanBePaidPrivately() == null || reductionPayCost.getCanBePaidPrivately())))
            return false;
        // SET replaces the cost outright, so a single check is enough and the pay cost's own
        // minimum becomes the forced count.
        if (reductionCostModifierMode == CostModifier.ModifierMode.SET) {
            reductionForcedPaymentMinCount = reductionPayCost.getCostMinCount();
            return true;
        }
        int countMax = reductionPayCost.getCostMaxCount();
        // 100 stands for "all", so the real maximum is the number of valid targets.
        if (countMax == 100)
            countMax = reductionPayCost.getFilter().getValidTargetsCount();
        // Finds the smallest count i that makes the cost payable. The reduction string is repeated
        // i times; for example, a string S with i = 3 gives SSS. If countMax is 0, the loop never
        // runs and the result is false.
        for (int i = 1; i <= countMax; i++) {
            String reducedEnerCostString = reductionEnerCostString.repeat(i);
            CostModifier costModifier = new CostModifier(() -> new EnerCost(reducedEnerCostString), reductionCostModifierMode);
            setReductionCostModifier(costModifier);
            if (AbilityCostList.canPayDataCostListsPrivately(getCostLists())) {
                // Each trial modifier is restored whatever the result, so the cost lists are left
                // as they were found.
                costModifier.restore(getCostLists());
                if (i > 1) {
                    ModifiableVariable.ModifiableValueReference<Integer> valueReference =
                            reductionPayCost.getModifiableCostMinCount().setBaseValue(i); // Forced reduction, force to pay more if reduced more.
                    if (!reductionPayCost.canBePaidWithResult() || reductionPayCost.getCanBePaidPrivately() != null && !reductionPayCost.getCanBePaidPrivately()) {
                        // Rolls back the raised minimum before failing, so the pay cost is not
                        // left demanding i payments.
                        reductionPayCost.getModifiableCostMinCount().removeBaseValue(valueReference);
                        return false;
                    }
                }
                // When i > 1, the raised minimum stays on the pay cost until the next call resets
                // it.
                reductionForcedPaymentMinCount = i;
                return true;
            }
            costModifier.restore(getCostLists());
        }
        return false;
    }

    /**
     * The bet handler runs on every call, including repeat calls.
     */
    public void setHasUsedBet() {
        hasUsedBet = true;
        if (handlerOnUsedBet != null)
            handlerOnUsedBet.handle();
    }

    public boolean hasUsedBet() {
        return hasUsedBet;
    }

    @Override
    public void onAbilityInit() {
        // The ability's cost comes from the source card's own cost and is set before the parent
        // init runs.
        setCost(getSourceCardIndex().getIndexedInstance().getCost());
        super.onAbilityInit();
    }

    /**
     * Sets the additional cost as paid, done outside the Ability class.
     */
    public void setHasPaidAdditionalCost() {
        hasPaidAdditional = true;
    }

    public boolean hasPaidAdditionalCost() {
        return hasPaidAdditional;
    }

    @Override
    public void dispose() {
        listCostsAdditional.forEach(AbilityCostList::dispose);
        listCostsAdditional.clear();
        listCostsBet.forEach(AbilityCostList::dispose);
        listCostsBet.clear();
        handlerPreTarget = null;
        targets.clear();
        handlerCostModifier = null;
        lastCostModifier = null;
        handlerOnUsedBet = null;
        handlerOnAbilityEnd = null;
        if (reductionPayCostList != null) {
            reductionPayCostList.dispose();
            reductionPayCostList = null;
        }
        reductionCostModifier = null;
        super.dispose();
    }

    @FunctionalInterface
    public interface CheckZoneFunctionalHandler {
        void handle();
    }

    @FunctionalInterface
    public interface CheckZoneOnAbilityEndHandler {
        void handle(boolean wasResolved);
    }

    @FunctionalInterface
    public interface CheckZoneCostModifierHandler {
        CostModifier getCostModifier();
    }

}
