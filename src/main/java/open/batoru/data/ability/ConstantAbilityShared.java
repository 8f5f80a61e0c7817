/*
 * Applies the same modifiers to each card a target filter matches, tracking state per card rather
 * than once for the source. Each update first rebuilds the target list by scanning the zones the
 * filter hints at, on the source's side, the opponent's side or both, and disables modifiers on
 * cards that dropped out. It then switches each modifier on or off for every remaining card from a
 * per-card master state, as the base class does for the source card. TrackedCardData keeps each
 * card's last location and indexed instance, so a card that moved or changed instance has its
 * modifiers re-applied.
 */
package open.batoru.data.ability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.Card;
import open.batoru.data.ability.modifiers.ConstantModifier;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;

/**
 * Constant or Static abilities (also called passive abilities) that apply their modifiers to every card matched by a target filter.
 */
public class ConstantAbilityShared extends ConstantAbility {

    /**
     * Linked to this ability in setModifiersSourceAbility; dispose sets it to null.
     */
    private TargetFilter filter;
    /**
     * Cleared and refilled on each updateTargets call; synchronized because it is a shared list.
     */
    private final List<CardIndex> listFilterTargets = Collections.synchronizedList(new ArrayList<>());
    /**
     * Entries are created the first time update sees a card and removed by updateTargets once the
     * card no longer matches.
     */
    private final Map<CardIndex, TrackedCardData> mapTrackedFilterTargets = new ConcurrentHashMap<>();
    /**
     * Starts true, so the first update after construction or enable stamps the time whatever the
     * master state is.
     */
    private boolean mustUpdateLastEnabledTimestamp = true;

    /**
     * Creates a new shareable constant ability.
     * @param filter The filter to find targets.
     * @param listModifiers The modifiers or effects the ability applies to the affected cards.
     */
    public ConstantAbilityShared(TargetFilter filter, ConstantModifier... listModifiers) {
        super(listModifiers);
        this.filter = filter;
    }

    @Override
    public void setModifiersSourceAbility() {
        super.setModifiersSourceAbility();
        filter.setSourceAbility(this);
    }

    @Override
    public void update() {
        // Targets are rebuilt first, so modifiers on cards that no longer match are off before the
        // per-card pass.
        updateTargets();
        if (mustUpdateLastEnabledTimestamp) {
            updateLastEnabledTimestamp();
            mustUpdateLastEnabledTimestamp = false;
        }
        for (CardIndex cardIndex : listFilterTargets) {
            boolean masterState = getState(cardIndex);
            // A newly seen card starts with its current location and instance, so the moved check
            // below does not fire on first sight.
            TrackedCardData data = mapTrackedFilterTargets.computeIfAbsent(cardIndex,
                    k -> new TrackedCardData(false, cardIndex.getLocation(), cardIndex.getIndexedInstance()));
            for (int i = 0; i < getListModifiers().length; i++) {
                boolean state = masterState && getListModifiers()[i].getCondition().getState(cardIndex) != AbilityCondition.ConditionState.BAD;
                boolean lastState = getListModifiers()[i].getLastState(cardIndex);
                if (state && lastState &&
                        (
                                getListModifiers()[i].shouldForceUpdate(cardIndex) ||
                                // Re-apply if the card moved or its indexed instance changed since the last update.
                                cardIndex.getLocation() != data.lastLocation || cardIndex.getIndexedInstance() != data.lastIndexedInstance
                        )
                ) {
                    getListModifiers()[i].disable(cardIndex);
                    lastState = false;
                }
                if (state == lastState)
                    continue;
                if (state)
                    getListModifiers()[i].enable(cardIndex);
                else
                    getListModifiers()[i].disable(cardIndex);
            }
            // The card's master state; each modifier's own state is read from the modifier.
            data.lastState = masterState;
            // Snapshot compared on the next update to detect a move or a new instance.
            data.lastLocation = cardIndex.getLocation();
            data.lastIndexedInstance = cardIndex.getIndexedInstance();
        }
    }

    private void updateTargets() {
        listFilterTargets.clear();
        // Bit 1 of the hint flags selects the source's own side and bit 2 the opponent's; a value
        // of 3 scans both.
        if ((filter.getHintOwnerFlags() & 1) != 0)
            gatherTargetsByRole(filter.getSourceTargetRole());
        if ((filter.getHintOwnerFlags() & 2) != 0)
            gatherTargetsByRole(Game.GamePlayerRole.getOpponentRole(filter.getSourceTargetRole()));
        // Tracked cards that no longer match, or whose 3D card should clear its image set, have
        // each still-on modifier disabled; a still-matching card is then enabled again in the same
        // update.
        for (CardIndex cardIndex : mapTrackedFilterTargets.keySet()) {
            if (!listFilterTargets.contains(cardIndex) || cardIndex.getSourceCard3D().shouldClearImageSet()) {
                for (int i = 0; i < getListModifiers().length; i++) {
                    if (getListModifiers()[i].getLastState(cardIndex))
                        getListModifiers()[i].disable(cardIndex);
                }
            }
        }
        // Keeps the tracked map a subset of the fresh target list.
        mapTrackedFilterTargets.keySet().retainAll(listFilterTargets);
    }

    private void gatherTargetsByRole(Game.GamePlayerRole rolePlayer) {
        for (GameConst.CardLocation location : filter.getHintLocationsData()) {
            Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
            // Missing or empty zones contribute nothing.
            if (zone == null || zone.getZoneCardList().isEmpty())
                continue;
            // A SIGNI zone adds at most its top card: in CARD context the zone must be occupied
            // and the top card must pass the filter, in ZONE context the zone itself must pass.
            if (GameConst.CardLocation.isSIGNI(location)) {
                FieldZone zoneField = (FieldZone) zone;
                if ((filter.getTargetContext() == TargetFilter.TargetContext.CARD &&
                        (!FieldZone.isOccupied(zoneField) || !filter.isPickValid(zoneField.getTopCard()))) ||
                        (filter.getTargetContext() == TargetFilter.TargetContext.ZONE && !filter.isPickValid(zoneField)))
                    continue;
                listFilterTargets.add(zoneField.getTopCard().getCardIndex());
            } else {
                // Other zones add each card that passes: CARD context skips cards with no indexed
                // instance or failing the filter, ZONE context skips them only when the zone is a
                // FieldZone failing the filter.
                for (int i = 0; i < zone.getTotalCards(); i++) {
                    Card3D card3D = zone.getZoneCardList().get(i);
                    if ((filter.getTargetContext() == TargetFilter.TargetContext.CARD &&
                            (card3D.getCardIndex().getIndexedInstance() == null || !filter.isPickValid(card3D))) ||
                            (filter.getTargetContext() == TargetFilter.TargetContext.ZONE && zone instanceof FieldZone && !filter.isPickValid((FieldZone) zone)))
                        continue;
                    listFilterTargets.add(card3D.getCardIndex());
                }
            }
        }
    }

    @Override
    public void enable() {
        // Set before super.enable, so the update it may trigger stamps the enable time.
        mustUpdateLastEnabledTimestamp = true;
        super.enable();
    }

    @Override
    public void disable() {
        // Refreshing first lets updateTargets disable modifiers on cards that no longer match.
        updateTargets();
        for (Map.Entry<CardIndex, TrackedCardData> entry : mapTrackedFilterTargets.entrySet()) {
            CardIndex cardIndex = entry.getKey();
            TrackedCardData data = entry.getValue();
            // Only cards whose last master state was on are visited, and only modifiers that
            // recorded themselves as on are disabled.
            if (data.lastState) {
                for (int i = 0; i < getListModifiers().length; i++) {
                    if (getListModifiers()[i].getLastState(cardIndex))
                        getListModifiers()[i].disable(cardIndex);
                }
                data.lastState = false;
            }
        }
        internalDisable();
    }

    /**
     * Adds two checks to the base checks: the target card must be face up, and its CAN_BE_AFFECTED
     * rule check must return OK for this ability; the condition is read against the target, not
     * the source.
     */
    private boolean getState(CardIndex cardIndex) {
        return isTransientEnabled() && !isMuted() && getSourceCardIndex().isFaceUp() &&
                (!isBonded() || getSourceCardIndex().getIndexedInstance().hasActiveBond()) &&
                cardIndex.isFaceUp() && isInActiveLocation() &&
                getConditionState(cardIndex) != AbilityCondition.ConditionState.BAD &&
                cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(
                        CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(cardIndex, this) == RuleCheck.RuleCheckState.OK;
    }

    public List<CardIndex> getCachedTargetsList() {
        // Returns an unmodifiable copy, so later rebuilds of the list do not show through to
        // callers.
        return List.copyOf(listFilterTargets);
    }

    @Override
    public void dispose() {
        filter = null;
        listFilterTargets.clear();
        mapTrackedFilterTargets.clear();
        super.dispose();
    }

    /**
     * Per-card snapshot from the last update: the master state, which disable reads, plus location
     * and instance for the move check.
     */
    private static class TrackedCardData {
        private boolean lastState;
        private GameConst.CardLocation lastLocation;
        private Card.IndexedInstance lastIndexedInstance;

        public TrackedCardData(boolean state, GameConst.CardLocation location, Card.IndexedInstance indexedInstance) {
            this.lastState = state;
            this.lastLocation = location;
            this.lastIndexedInstance = indexedInstance;
        }
    }

}
