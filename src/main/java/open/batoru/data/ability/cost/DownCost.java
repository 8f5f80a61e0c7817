package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.animations.AnimationCardRotate;
import open.batoru.ui.FX;

/**
 * Cost paid by downing the ability's own card, which must be up.
 */
public class DownCost extends AbilityCost {

    @Override
    public boolean canBePaidWithResult() {
        CardIndex cardIndex = getSourceCardIndex();
        return cardIndex != null && cardIndex.getIndexedInstance() != null && !cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED);
    }

    @Override
    protected int internalPay() {
        down(getSourceCardIndex());
        return 1;
    }

    /**
     * Turns the card sideways, as an attack does.
     */
    public static void down(CardIndex cardIndex) {
        FX.run(() -> {
            cardIndex.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.DOWNED);
            new AnimationCardRotate(cardIndex.getSourceCard3D(), 90).play();
        });
    }
}
