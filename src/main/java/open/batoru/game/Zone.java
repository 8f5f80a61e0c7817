/*
 * Keeps the ordered cards of one board zone, with index 0 as the bottom card and the last index as
 * the top, and drives the 3D placement and card-identity swaps for that zone. Adding or removing a
 * card records the affected index, calls the updateZone hook and then notifies every registered
 * card-moved handler in that order. Subclasses supply the location, per-index offset and rotation,
 * and any refresh in updateZone. getPrivateCard and getRandomPrivateCard pick which physical card
 * receives a revealed identity, using a shuffled cache in which cards marked as chosen come first.
 * The static flip flag is read once in the constructor, so it must be set before creating the
 * zones of a side.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javafx.geometry.Point2D;

import open.batoru.Log;
import open.batoru.UtilRandom;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Vector3D;

public abstract class Zone implements Disposable {
	
	private final int width, height;
	
	@FunctionalInterface
	public interface OnRearrangeAnimationInterpolateHandler {
		void interpolate(double frac);
		
		enum RearrangeType {
			CARD_ADDED, CARD_REMOVED;
		}
	}
	
	@FunctionalInterface
	public interface OnCardMovedHandler {
		void handle(Card3D card3D, OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType);
	}
	
	protected record RearrangeAnimationData(Card3D card3D, double start, double diff) { }
	
	public enum ZonePosition {
		TOP, BOTTOM;
	}
	
	/**
	 * Bottom-to-top order; setZoneListData can replace the whole list.
	 */
	private List<Card3D> listCards = new ArrayList<>();
	private List<OnCardMovedHandler> listHandlersCardMoved;
	private OnRearrangeAnimationInterpolateHandler handlerAni;
	/**
	 * Index of the card last added or removed, or a value set through prepareNextModifiedIndex; it
	 * stays -1 until the first change. getNextCardOriginAbsolute reads it on the start zone to
	 * pick that zone's depth offset.
	 */
	private int lastModifiedIndex = -1;
	private ArrayList<Card3D> cacheRandomizedCards;
	/**
	 * Set by adds and by the first chosen mark; getRandomPrivateCard rebuilds the shuffled cache
	 * only while it is set.
	 */
	private boolean shouldUpdateRandomizedCache;
	private ArrayList<Card3D> cacheChosenCards;
	/**
	 * Read position in cacheRandomizedCards; removals reset it to 0.
	 */
	private int currentCachePos;
	private static boolean shouldFlip;
	private final boolean isFlipped;
	private final Group3D node = new Group3D();
	
	public Zone(int width, int height) {
		// The static value at construction is kept, so later calls to setShouldFlip leave existing
		// zones unchanged.
		isFlipped = shouldFlip;
		this.width = width;
		this.height = height;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * Hook with no behaviour here.
	 */
	public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition) {}
	
	public void interpolateRearrangeAnimation(double frac) {
		if(handlerAni != null)
			handlerAni.interpolate(frac);
	}
	
	public void setOnRearrangeAnimationInterpolate(OnRearrangeAnimationInterpolateHandler handler) {
		handlerAni = handler;
	}
	
	public void addCardToZoneList(Card3D card3D, ZonePosition addPosition) {
		card3D.setOwnerZone(this);
		if(addPosition == ZonePosition.TOP)		//Top add or bottom add?
			listCards.add(card3D);
		else {
			int pos = 0;
			//Bottom add goes above any zone-under cards
			while(!listCards.isEmpty() && pos < listCards.size() && listCards.get(pos).getCardIndex().getUnderType().getUnderCategory() == GameConst.CardUnderCategory.ZONE) {
				pos++;
				continue;
			}
			listCards.add(pos, card3D);
		}
		// indexOf returns the first occurrence, so this is the insert position only while a card
		// appears once in the list.
		lastModifiedIndex = listCards.indexOf(card3D);
		shouldUpdateRandomizedCache = true;
		updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED);
		// The flag is true only for a card that has an indexed instance and lands in a non-public
		// zone that is either not player-private or not the viewer's own. A known card moved
		// face-down into the opponent's private zone is flagged, but one moved into the viewer's
		// own private zone is not.
		card3D.setShouldClearImageSet(card3D.getCardIndex().getIndexedInstance() != null && !GameConst.CardLocation.isPublic(getZoneLocation()) && (!GameConst.CardLocation.isPlayerPrivate(getZoneLocation()) || !CardIndex.isOwnCard(card3D.getCardIndex())));	//Cards in zones will be cleared when replaced later
		if(listHandlersCardMoved != null)
			for(OnCardMovedHandler handler : listHandlersCardMoved)
				handler.handle(card3D, OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED);
	}
	
	public void prepareNextModifiedIndex(int lastModifiedIndex) {
		this.lastModifiedIndex = lastModifiedIndex;
	}
	
	public void removeCardFromZoneList(Card3D card3D) {
		// Taken before the removal; it is -1 when the card was not in the list.
		lastModifiedIndex = listCards.indexOf(card3D);
		listCards.remove(card3D);
		if(cacheChosenCards != null)
			cacheChosenCards.remove(card3D);
		if(cacheRandomizedCards != null)
			cacheRandomizedCards.remove(card3D);
		// Removal does not flag a cache rebuild; the card is dropped from both caches directly and
		// the cursor restarts at the front.
		currentCachePos = 0;
		updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED);
		if(listHandlersCardMoved != null)
			for(OnCardMovedHandler handler : listHandlersCardMoved)
				handler.handle(card3D, OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED);
	}
	
	public final void setOnCardMoved(OnCardMovedHandler handler) {
		if(listHandlersCardMoved == null)
			listHandlersCardMoved = new ArrayList<>();
		listHandlersCardMoved.add(handler);
	}
	
	public final void removeCardMovedHandler(OnCardMovedHandler handler) {
		// The list goes back to null when the last handler is removed, so the notify loops skip
		// it.
		if(listHandlersCardMoved != null && listHandlersCardMoved.remove(handler) && listHandlersCardMoved.isEmpty())
			listHandlersCardMoved = null;
	}
	
	public final Card3D getTopCard() {
		return getTopCard(0);
	}
	
	/**
	 * Offset counts down from the top: with 5 cards, offset 0 gives index 4 and offset 4 gives
	 * index 0; offset 5 or more gives null.
	 */
	public final Card3D getTopCard(int offset) {
		int arrayId = getTotalCards() - 1 - offset;
		return arrayId >= 0 ? getZoneCardList().get(arrayId) : null;
	}
	
	public final Card3D getBottomCard() {
		return getBottomCard(0);
	}
	
	public final Card3D getBottomCard(int offset) {
		return offset >= 0 && offset < getTotalCards() ? getZoneCardList().get(offset) : null;
	}
	
	/**
	 * Only the CardIndex objects are exchanged; both Card3D objects keep their positions. The
	 * match must share the image set, be known to both players and not be marked as chosen.
	 */
	public void swapWithKnownAlternativeIfAvailable(Card3D chosenCard3D) {
		if(chosenCard3D.getCardIndex().isKnownByBothPlayers())
			return;
		getZoneCardList().stream().filter(card3D -> card3D.getCardIndex().getImageSet().equals(chosenCard3D.getCardIndex().getImageSet()) && card3D.getCardIndex().isKnownByBothPlayers() && !isCardMarkedAsChosen(card3D)).findFirst().ifPresent(altCard3D -> {
			CardIndex cardIndexAlt = altCard3D.getCardIndex();
			CardIndex cardIndexChosen = chosenCard3D.getCardIndex();
			chosenCard3D.setCardIndex(cardIndexAlt);
			altCard3D.setCardIndex(cardIndexChosen);
			Log.printMessage("!swapped: " + chosenCard3D.getCardIndex().getId() + " -> " + altCard3D.getCardIndex().getId());
		});
	}
	
	public void markCardAsChosen(Card3D card3D) {
		Log.printMessage("MARKED AS CHOSEN >>> " + card3D);
		if(cacheChosenCards == null)
			cacheChosenCards = new ArrayList<>();
		if(!cacheChosenCards.contains(card3D)) {
			cacheChosenCards.add(card3D);
			// Only the first mark flags a rebuild; marks added while the list is non-empty wait
			// for the next add or first mark.
			if(cacheChosenCards.size() == 1)
				 shouldUpdateRandomizedCache = true;
		}
	}
	
	private boolean isCardMarkedAsChosen(Card3D card3D) {
		return cacheChosenCards != null && cacheChosenCards.contains(card3D);
	}
	
	/**
	 * An exact match on image set and id wins, unless the card is flagged to have its image
	 * cleared. Otherwise the cards are walked from the requested end until one has no indexed
	 * instance. If none qualifies, the last card checked is returned: with 3 indexed cards and
	 * TOP, offsets 0, 1 and 2 are tried and the bottom card comes back.
	 */
	public Card3D getPrivateCard(String imageSet, int cardId, ZonePosition zonePosition) {
		Card3D card3D = null;
		if(imageSet != null) {
			card3D = getZoneCardList().stream().filter(c -> imageSet.equals(c.getCardIndex().getImageSet()) && c.getCardIndex().getId() == cardId && !c.shouldClearImageSet()).findAny().orElse(null);
		}
		if(card3D == null) {		//Fallback to either top or bottom
			int i = 0;
			do {
				card3D = zonePosition == ZonePosition.TOP ? getTopCard(i++) : getBottomCard(i++);
			} while(card3D != null && card3D.getCardIndex().getIndexedInstance() != null && i < getTotalCards());
			return card3D;
		} else
			return card3D;
	}
	
	protected Card3D getRandomPrivateCard(String imageSet, int cardId) {	//Randomizes private cards peacefully
		if(shouldUpdateRandomizedCache) {
			// Rebuild: the chosen cards are taken out of the shuffled copy and put back at the
			// front in the order they were marked, so with chosen [c1, c2] the cache reads [c1,
			// c2, shuffled rest].
			cacheRandomizedCards = new ArrayList<>(getZoneCardList());
			Collections.shuffle(cacheRandomizedCards);
			if(cacheChosenCards != null)
				cacheRandomizedCards.removeAll(cacheChosenCards);
			if(cacheChosenCards != null)
				for(int i = cacheChosenCards.size() - 1; i >= 0; i--)
					cacheRandomizedCards.addFirst(cacheChosenCards.get(i));
			shouldUpdateRandomizedCache = false;
			currentCachePos = 0;
		}
		// A uniform random card from the zone, or null for an empty zone.
		if(cacheRandomizedCards == null || cacheRandomizedCards.isEmpty())
			return getTotalCards() > 0 ? getZoneCardList().get(UtilRandom.getBelow(getTotalCards())) : null;	//Theoretically shouldn't get here if getPrivateCard() works expectedly
		Card3D card3D = null;
		if(imageSet != null) {
			card3D = getZoneCardList().stream().filter(c -> imageSet.equals(c.getCardIndex().getImageSet()) && c.getCardIndex().getId() == cardId && !c.shouldClearImageSet()).findAny().orElse(null);
			if(card3D == null && Game.getCurrentGame().isNeutralPerspectiveGame()) {
				// In a neutral-perspective game without an exact match, any unindexed card may be
				// used.
				List<Card3D> listPrivateCards = getZoneCardList().stream().filter(c -> c.getCardIndex().getIndexedInstance() == null).toList();	//Choose from private cards in neutral mode
				card3D = !listPrivateCards.isEmpty() ? listPrivateCards.get(ThreadLocalRandom.current().nextInt(listPrivateCards.size())) : null;
				
			}
		}
		// A matched card moves the cursor to that card, or to 0 when it was already handed out. With
		// no match, a request without an image set keeps the cursor and a request with one restarts
		// at 0.
		currentCachePos = card3D == null ? (imageSet == null ? currentCachePos : 0) : Math.max(0, cacheRandomizedCards.indexOf(card3D));
		// In a normal game, even a matched card only sets the start point for this walk. Cards are
		// taken from the cursor until one is unindexed or already flagged to clear, wrapping to 0
		// once; after a full pass the last card taken is used.
		if(card3D == null || !Game.getCurrentGame().isNeutralPerspectiveGame()) {
			boolean hasLooped = false;
			do {
				if(currentCachePos >= cacheRandomizedCards.size()) {
					if(hasLooped)
						break;
					currentCachePos = 0;
					hasLooped = true;
				}
				card3D = cacheRandomizedCards.get(currentCachePos++);
			} while(card3D.getCardIndex().getIndexedInstance() != null && !card3D.shouldClearImageSet());
			// The flag is reset before clearImageSet so that the image is not cleared again later,
			// and updateImageSet then redraws the card.
			if(card3D.getCardIndex().getIndexedInstance() != null) {	//No unindexed card available, so an indexed one gets cleared
				if(!card3D.shouldClearImageSet())
					Log.printMessage(true, "Warning: Replacing a card that shouldn't be cleared! No other options available. (" + card3D + " : " + card3D.getCardIndex().getImageSet() + ")");
				else
					card3D.setShouldClearImageSet(false);	//Private since don't want to clear the image at this point
				card3D.getCardIndex().clearImageSet();
				card3D.updateImageSet();
			}
		}
		// The card is not handed out again until the next rebuild.
		cacheRandomizedCards.remove(card3D);
		return card3D;
	}
	
	public int getTotalCards() {
		return listCards.size();
	}
	
	public List<Card3D> getZoneCardList() {
		return listCards;
	}
	
	public int getLastModifiedIndex() {
		return lastModifiedIndex;
	}
	
	public Vector3D getNextCardOrigin() {
		return getNextCardOrigin(ZonePosition.TOP);
	}
	
	/**
	 * Node origin plus the subclass offset at the slot the new card will take: the current size
	 * for TOP, 0 for BOTTOM.
	 */
	public Vector3D getNextCardOrigin(ZonePosition addPosition) {
		Vector3D origin = new Vector3D(node, Vector3D.VectorType.ORIGIN);
		Vector3D offset = getCardOriginOffset(addPosition == ZonePosition.TOP ? listCards.size() : 0);
		return Vector3D.add(origin, offset);
	}

	public Vector3D getNextCardRotation() {
		return getNextCardRotation(ZonePosition.TOP);
	}
	
	public Vector3D getNextCardRotation(ZonePosition addPosition) {
		return getCardRotation(addPosition == ZonePosition.TOP ? listCards.size() : 0);
	}
	
	public Vector3D getNextCardOriginAbsolute(Zone zoneStart, ZonePosition addPosition) {	//Mostly same as above, but origin math is from scene parent instead of end zone being origin:  originEnd + offset - originStart
		Point2D zoneStartScenePos = zoneStart.getNode().localToScene(0d, 0d);
		Vector3D originStart = new Vector3D(zoneStartScenePos.getX(), zoneStartScenePos.getY(), zoneStart.getCardOriginOffset(zoneStart.getLastModifiedIndex()).getZ());	//Uses the start zone's overridden offset
		Point2D zoneEndScenePos = node.localToScene(0d, 0d);
		Vector3D originEnd = new Vector3D(zoneEndScenePos.getX(), zoneEndScenePos.getY(), 0d);
		Vector3D offset = getCardOriginOffset(addPosition == ZonePosition.TOP ? listCards.size() : 0);
		// With the start zone at scene (100, 50) and start depth s, the end zone at (300, 80) and
		// offset (0, 0, -2), the result is (200, 30, -2 - s).
		return Vector3D.subtract(Vector3D.add(originEnd, offset), originStart);
	}
	
	/**
	 * Zero in this class, so every card sits on the node origin unless a subclass overrides it.
	 */
	protected Vector3D getCardOriginOffset(int i) {
		return Vector3D.ZERO;
	}
	
	protected Vector3D getCardRotation(int i) {
		return Vector3D.ZERO;
	}
	
	public abstract GameConst.CardLocation getZoneLocation();
	
	public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) {
		
	}
	
	/**
	 * The caches and lastModifiedIndex are left as they are.
	 */
	final void setZoneListData(List<Card3D> listCards) {
		this.listCards = listCards;
	}
	
	@Override
	public void dispose() {
		listCards = null;
		cacheRandomizedCards = null;
		cacheChosenCards = null;
		listHandlersCardMoved = null;
		handlerAni = null;
	}
	
	public final boolean isFlipped() {
		return isFlipped;
	}
	
	public static boolean getShouldFlip() {
		return shouldFlip;
	}
	
	public static void setShouldFlip(boolean flip) {
		shouldFlip = flip;
	}
	
	public final Group3D getNode() {
		return node;
	}
	
	public static Game.GamePlayerRole getZoneOwner(Zone zone) {
		return getZoneOwner(zone.isFlipped());
	}
	
	/**
	 * A flipped zone belongs to the opposite role of the current game's player.
	 */
	public static Game.GamePlayerRole getZoneOwner(boolean isFlipped) {
		return isFlipped ? Game.GamePlayerRole.getOpponentRole(Game.getCurrentGame().getPlayerRole()) : Game.getCurrentGame().getPlayerRole();
	}
}
