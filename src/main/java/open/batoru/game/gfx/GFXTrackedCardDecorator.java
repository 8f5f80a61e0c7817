package open.batoru.game.gfx;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.DataTable;
import open.batoru.ui.UI;

/**
 * The handler that tracks indexed card.
 */
public class GFXTrackedCardDecorator extends GFX {
    private final Game.GamePlayerRole rolePlayer;

    private final GFXTracker gfxTracker;

    /**
     * Creates a new GFXTrackedCardDecorator to attach a GFX handler which belongs to the given role player
     * @param rolePlayer The specified role player.
     * @param filter The specified filter.
     * @param handlerSample The sample handler to create for every unique card encountered in the tracked card matrix.
     *                      Suggested usage: card -> new GFX[FilterName]Tracker(card).
     */
    public GFXTrackedCardDecorator(Game.GamePlayerRole rolePlayer, TargetFilter filter, Function<CardIndex, GFX> handlerSample) {
        this.rolePlayer = rolePlayer;

        //Set owner
        filter.setTargetRole(rolePlayer);
        // The role is set on the caller's filter in place, while ownedBy's result replaces the
        // local reference, so the tracker gets the owned-by filter.
        filter = filter.ownedBy(rolePlayer);

        this.gfxTracker = new GFXTracker(filter, handlerSample);
    }

    @Override
    protected void onAttached() {
        // Registers the same tracker instance that onDetached removes, on the field of this
        // decorator's role.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getVisualStateCoordinator().addGFXTracker(gfxTracker);
    }

    @Override
    protected void onDetached() {
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getVisualStateCoordinator().removeGFXTracker(gfxTracker);
    }









    /**
     * A tracker that attaches the sample handler to every tracked card until it moves location (including sub location),
     * and ends the attached handler.
     */
    public static class GFXTracker {
        private final TargetFilter filter;
        private final Function<CardIndex, GFX> handlerSample;

        /**
         * Weak keys: an entry can disappear once its CardIndex is no longer reachable elsewhere,
         * without its GFX being detached here.
         */
        private final Map<CardIndex, TrackedCardData> map = new WeakHashMap<>();

        /**
         * Creates a new GFXTracker that tracks all indexed card in the filter matrix and applies the GFX sample to them.
         * @param filter The specified filter.
         * @param handlerSample The sample handler to create for every unique card encountered in the tracked card matrix.
         *                      Suggested usage: card -> new GFX[FilterName]Tracker(card).
         */
        public GFXTracker(TargetFilter filter, Function<CardIndex, GFX> handlerSample) {
            this.filter = filter;
            this.handlerSample = handlerSample;
        }

        /**
         * Updates this tracker to attach the sample handler to every tracked card until it moves location (including sub location),
         * and ends the attached handler.
         */
        public void update() {
            // Re-read on every update; this table is the full set of cards that should carry a
            // GFX.
            DataTable<CardIndex> data = this.filter.getExportedData(true);
            for(int i=0 ; i<data.size() ; i++) {
                CardIndex cardIndex = data.get(i);

                // On first sight the GFX is created and attached and the current location and
                // instance are recorded, so the change check below is false on that pass.
                TrackedCardData trackedCardData = map.computeIfAbsent(cardIndex, k -> {
                    GFX gfx = handlerSample.apply(cardIndex);
                    gfx.attach();

                    return new TrackedCardData(gfx, cardIndex.getLocation(), cardIndex.getIndexedInstance());
                });

                //If location changes
                if(trackedCardData.lastLocation != cardIndex.getLocation() ||
                        //OR if indexed instance of the same card changes
                        //NOTE: the GFX itself is kept, only re-attached to the new indexed instance
                        trackedCardData.lastIndexedInstance != cardIndex.getIndexedInstance()
                ) {
                    //Re-attach
                    trackedCardData.gfx.detach();
                    // Re-attaches the same GFX object so its onAttached runs against the card's
                    // current state; no new GFX is created.
                    trackedCardData.gfx.attach();

                    //Update
                    trackedCardData.lastLocation = cardIndex.getLocation();
                    trackedCardData.lastIndexedInstance = cardIndex.getIndexedInstance();
                }
            }

            //Remove unneeded data
            Iterator<CardIndex> it = map.keySet().iterator();
            // Removal goes through the iterator, because removing from the map during iteration
            // otherwise throws ConcurrentModificationException.
            while(it.hasNext()) {
                CardIndex cardIndex = it.next();
                // Any tracked card missing from this update's table loses its GFX and its entry.
                if(!data.contains(cardIndex)) {
                    //Detach GFX
                    map.get(cardIndex).gfx.detach();

                    //Remove
                    it.remove();
                }
            }
        }

        /**
         * Clears all tracking and detaches the GFX from all cards that are being tracked.
         */
        public void clearAll() {
            // Detach happens before clear, because after clear these GFX instances are no longer
            // reachable from here.
            map.values().forEach(trackedCardData -> trackedCardData.gfx.detach());
            map.clear();
        }









        /**
         * Holds the GFX and the location and indexed instance seen at the last attach. Both are
         * compared by reference.
         */
        private static class TrackedCardData {
            private final GFX gfx;

            private GameConst.CardLocation lastLocation;
            private Card.IndexedInstance lastIndexedInstance;

            public TrackedCardData(GFX gfx, GameConst.CardLocation location, Card.IndexedInstance indexedInstance) {
                this.gfx = gfx;

                this.lastLocation = location;
                this.lastIndexedInstance = indexedInstance;
            }
        }
    }
}
