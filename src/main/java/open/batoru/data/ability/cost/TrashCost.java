/*
 * Lets an ability's cost be paid by putting a set number of its owner's cards from one location
 * into the trash. getFilter limits targets to the owner's cards in that location.
 * canBePaidWithResult counts those cards against the minimum. internalPay has the cards chosen
 * through a game action and then trashes them.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityConst;

/**
 * Cost paid by putting cards of one's own from a location into the trash, e.g. a card from the
 * hand.
 */
public class TrashCost extends AbilityCost {
    /**
     * The location that is searched for cards to trash, such as the hand; it is fixed for the life
     * of the cost.
     */
    private final GameConst.CardLocation location;

    public TrashCost(GameConst.CardLocation location, int count) {
        super(count, count);
        this.location = location;
    }

    @Override
    public TargetFilter getFilter() {
        return new TargetFilter(TargetFilter.TargetHint.TRASH, getOwner()).own().fromLocation(location);
    }

    /**
     * Hidden cards count too: only their owner knows them.
     */
    @Override
    public boolean canBePaidWithResult() {
        // The cost can be paid only if enough cards are there. For example, a cost of 2 with one
        // card in the hand gives false.
        return getFilter().getValidTargetsCount(true) >= getCostMinCount();
    }

    @Override
    protected int internalPay() {
        // The choosing player picks exactly getCostMinCount cards, since it is both the lower and
        // upper bound. Otherwise an ActionPlayerChoiceCard with the same filter supplies the
        // choice.
        GameAction<CardIndex> action = PlayerControl.isChoosingPlayer(getOwner()) ?
                new ActionManualTargetCard(getCostMinCount(), getCostMinCount(), getFilter(), null, AbilityConst.ChoiceLogic.DEFAULT) :
                new ActionPlayerChoiceCard(getFilter());
        addActionAndWait(action);
        // The table is read only after addActionAndWait returns, and then trashPaidCards gives the
        // result.
        DataTable<CardIndex> data = action.getDataTable();
        return trashPaidCards(data);
    }
}
