/*
 * Adds one handler to a chosen rule check on each card while the modifier is enabled, and removes
 * it on disable. All cards share the same handler object, so no per-card state is stored. The type
 * chooses which rule check in each card's registry is changed.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;

/**
 * Adds an answer to one of the rule checks of each modified card while enabled.
 */
public class RuleCheckModifier extends ConstantModifier {
    private final CardRuleCheckRegistry.CardRuleCheckType type;
    private final RuleCheck.RuleCheckHandler handler;

    public RuleCheckModifier(CardRuleCheckRegistry.CardRuleCheckType type, RuleCheck.RuleCheckHandler handler) {
        this.type = type;
        this.handler = handler;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        // Adding and removing go through the same registry lookup, so disable undoes exactly this
        // enable.
        cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(type).addHandler(handler);
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(type).removeHandler(handler);
    }
}
