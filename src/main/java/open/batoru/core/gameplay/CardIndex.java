/*
 * Tracks one card's identity and position in a game: its id, image set, card data and per-game
 * indexed instance, plus its current and earlier locations, face, under-type and whether both
 * players know it. setImageSet builds the indexed instance and clearImageSet or dispose releases
 * it, so calls pair up over the card's life. Ownership comes from the indexed instance, then the
 * linked Card3D, then the sign of the id. The static helpers parse "~"-separated packet strings to
 * find or fill a Card3D in a zone, and keep the game's index registry mapping ids to these
 * objects.
 */
package open.batoru.core.gameplay;

import static open.batoru.core.gameplay.GameConst.CardLocation.CHECK_ZONE;
import static open.batoru.core.gameplay.GameConst.CardLocation.KEY;
import static open.batoru.core.gameplay.GameConst.CardLocation.LOOKED;
import static open.batoru.core.gameplay.GameConst.CardLocation.LRIG;
import static open.batoru.core.gameplay.GameConst.CardLocation.LRIG_ASSIST_LEFT;
import static open.batoru.core.gameplay.GameConst.CardLocation.LRIG_ASSIST_RIGHT;
import static open.batoru.core.gameplay.GameConst.CardLocation.REVEALED;
import static open.batoru.core.gameplay.GameConst.CardLocation.TRASH_LRIG;
import static open.batoru.core.gameplay.GameConst.CardLocation.isSIGNI;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import open.batoru.Log;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst.CardUnderType;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardConst.CardFace;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game.Zone.ZonePosition;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.FX;

/**
 * One object per card slot; a Card3D points at it and the game's index registry maps its id back
 * to it.
 */
public class CardIndex implements TargetFilter.Targetable, Disposable {
	
	/**
	 * Id 0 marks an index with no card identity; clearImageSet resets to it and getOriginalOwner
	 * rejects it.
	 */
	public static final int UNKNOWN_INDEX = 0;
	
	/**
	 * The 3D card this index belongs to; getCurrentOwnerSafe falls back to it, and single-id
	 * packet lookups return it.
	 */
	private Card3D sourceCard3D;
	
	private int idCard;
	private String imageSet;
	private Card cardReference;
	private Card.IndexedInstance indexedInstance;
	
	/**
	 * location is current and oldLocation the one before; oldEffectiveLocation skips LOOKED and
	 * REVEALED, preTransientLocation is a manual snapshot, and overrideLocation feeds
	 * wasMovedByOverride.
	 */
	private GameConst.CardLocation location, oldLocation, oldEffectiveLocation, preTransientLocation, overrideLocation;
	private CardFace face = CardFace.FRONT;
	private CardUnderType underType = CardUnderType.NONE;
	private boolean isKnownByBothPlayers;
	
	
	public CardIndex(GameConst.CardLocation location) {
		this.location = location;
	}
	
	public CardIndex(GameConst.CardLocation location, int idCard) {
		this.location = location;
		this.idCard = idCard;
	}
	
	
	
	public void setSourceCard3D(Card3D card3D) {
		this.sourceCard3D = card3D;
	}
	
	public Card3D getSourceCard3D() {
		return sourceCard3D;
	}
	
	/**
	 * On an unknown image set it queues an error dialog that ends the application and returns
	 * early, leaving id and image set assigned but no card reference or instance; otherwise it
	 * builds a fresh indexed instance and initializes its abilities.
	 */
	public void setImageSet(int idCard, String imageSet) {
		this.idCard = idCard;
		this.imageSet = imageSet;
		cardReference = CardLoader.getCardByImageSet(imageSet);
		
		if(cardReference == null) {
			FX.run(() -> {
				Alert alert = new Alert(AlertType.ERROR,
						"Fatal Error!\nAttempted to create an index of an unknown card.\n#(" + idCard + ") ImageSet: \"" + imageSet + "\"\nPlease, update the game!");
				
				alert.showAndWait();
				Platform.exit();
			});
			
			return;
		}
		
		// A previous indexedInstance is still assigned and gets replaced without being disposed
		if(indexedInstance != null) {
			System.out.println(">>> POTENTIAL UNDISPOSED CARD INDEX INSTANCE: " + indexedInstance);
		}
		
		TargetFilter.setDefaultSources(this, null);
		
		indexedInstance = cardReference.newIndexedInstance(idCard);
		indexedInstance.initCardAbilities();
	}
	
	/**
	 * Only resolves the card data; no indexed instance is built, so ownership falls back to the
	 * Card3D or the id sign.
	 */
	public void setTokenImageSet(int idCard, String imageSet) {
		this.idCard = idCard;
		this.imageSet = imageSet;
		cardReference = CardLoader.getCardByImageSet(imageSet);
	}
	
	/**
	 * Location history, face, under-type and the Card3D link are kept; only identity, instance and
	 * the known flag are reset.
	 */
	public void clearImageSet() {
		idCard = 0;
		imageSet = null;
		cardReference = null;
		
		if(indexedInstance != null) {
			indexedInstance.dispose();
			indexedInstance = null;
		}
		
		isKnownByBothPlayers = false;
	}
	
	/**
	 * Example: moving A to LOOKED then to B leaves oldLocation LOOKED but oldEffectiveLocation A,
	 * so the real origin survives a peek or reveal.
	 */
	public void setLocation(GameConst.CardLocation location) {
		oldLocation = this.location;
		
		// If the previous location was somewhere other than LOOKED or REVEALED
		if(oldLocation != LOOKED && oldLocation != REVEALED)
			// Update oldEffectiveLocation
			oldEffectiveLocation = oldLocation;
		
		this.location = location;
	}
	
	/**
	 * Changes only the id; the caller must register the index under the new id itself, as
	 * getCardFromPacketData does.
	 */
	void updateId(int id) {
		this.idCard = id;
	}
	
	/**
	 * Overwrites oldLocation alone; location and oldEffectiveLocation stay as they are.
	 */
	public void setOldLocation(GameConst.CardLocation location) {
		this.oldLocation = location;
	}
	
	public void updatePreTransientLocation() {
		preTransientLocation = location;
	}
	
	/**
	 * While the card is in LOOKED or REVEALED the previous override is kept.
	 */
	public void updateOverrideLocation() {
		if(location == LOOKED || location == REVEALED) {
			return;
		}
		
		overrideLocation = location;
	}
	
	/**
	 * The override survives only while it equals oldLocation, that is, right after the card left
	 * the overridden location; any other move clears it.
	 */
	public void resetOverrideLocation() {
		if(overrideLocation == null
				|| location == LOOKED || location == REVEALED)
			return;
		
		if(overrideLocation != oldLocation) {
			overrideLocation = null;
		}
	}
	
	@Deprecated
	public void clearOverrideLocation() {
		overrideLocation = null;
	}
	
	/**
	 * Example: override X, card moved from X to Y gives oldLocation X, so this is true until
	 * resetOverrideLocation runs after a later move.
	 */
	public boolean wasMovedByOverride() {
		return overrideLocation != null && (overrideLocation == oldLocation || overrideLocation == location);
	}
	
	public void setCardFace(CardFace face) {
		this.face = face;
	}
	
	/**
	 * Any face other than FRONT counts as face down.
	 */
	public boolean isFaceUp() {
		return face == CardFace.FRONT;
	}
	
	public final void setUnderType(CardUnderType underType) {
		this.underType = underType;
	}
	
	public final CardUnderType getUnderType() {
		return underType;
	}
	
	public void markAsKnownByBothPlayers(boolean isKnown) {
		this.isKnownByBothPlayers = isKnown;
	}
	
	public boolean isKnownByBothPlayers() {
		return isKnownByBothPlayers;
	}
	
	public int getId() {
		return idCard;
	}
	
	public String getImageSet() {
		return imageSet;
	}
	
	public Card getCardReference() {
		return cardReference;
	}
	
	public Card.IndexedInstance getIndexedInstance() {
		return indexedInstance;
	}
	
	public GameConst.CardLocation getLocation() {
		return location;
	}
	
	public GameConst.CardLocation getOldLocation() {
		return oldLocation;
	}
	
	public GameConst.CardLocation getOldEffectiveLocation() {
		return oldEffectiveLocation;
	}
	
	public GameConst.CardLocation getPreTransientLocation() {
		return preTransientLocation;
	}
	
	/**
	 * The top-card identity check makes a card lying under another in the same SIGNI zone return
	 * false.
	 */
	public boolean isSIGNIOnField() {
		return isFaceUp()
				&& isSIGNI(location)
				&& (getZoneByLocation().getTopCard() != null)
				&& getZoneByLocation().getTopCard().getCardIndex() == this;
	}
	
	public Zone getZoneByLocation() {
		return FieldData.getZoneByLocation(getCurrentOwnerSafe(), getLocation());
	}
	
	// get current owner without requiring Indexed Instance
	public Game.GamePlayerRole getCurrentOwnerSafe() {
		return indexedInstance != null ?
				indexedInstance.getCurrentOwner() :
					sourceCard3D != null ?
				            Card3D.getCurrentOwner(sourceCard3D) :
				            getOriginalOwner(idCard);
	}
	
	// Accepts negative cardID values for guest
	public static Game.GamePlayerRole getOriginalOwner(int idCard) {
		// Example: id 5 gives HOST, id -5 gives GUEST.
		if(idCard == CardIndex.UNKNOWN_INDEX)
			throw new IllegalArgumentException();
		
		return idCard > 0 ?
				Game.GamePlayerRole.HOST :
					Game.GamePlayerRole.GUEST;
	}
	
	/**
	 * Compares the current owner, not the original one, with the local player's role.
	 */
	public static boolean isOwnCard(CardIndex cardIndex) {
		return cardIndex.getCurrentOwnerSafe() == Game.getCurrentGame().getPlayerRole();
	}
	
	/**
	 * Similar to {@link CardIndex#getLocation()}, but also matches {@link CardIndex#getOldLocation()}
	 * if the current location is {@link GameConst.CardLocation#LOOKED} or {@link GameConst.CardLocation#REVEALED}
	 */
	public boolean isEffectivelyAtLocation(GameConst.CardLocation location) {
		// The && binds tighter than ||, so LOOKED or REVEALED only counts with a matching old
		// location; example: LOOKED with old KEY matches KEY.
		return getLocation() == location
				// or if the current location doesn't matter
				|| (getLocation() == REVEALED || getLocation() == LOOKED)
					// and the old location matches
					&& getOldLocation() == location;
	}
	
	/**
	 * @return Whether this object is in its default location,
	 * such as a <code>Key</code> in Key zone,
	 * or a <code>SIGNI</code> in a SIGNI zone.
	 */
	public boolean isInDefaultExpectedLocation() {
		return isInDefaultExpectedLocation(
				location
			);
	}
	
	/**
	 * @param location The location to be used. Ignores the actual card location.
	 * @return Whether this object is in its default location,
	 * such as a <code>SIGNI</code> in a SIGNI zone,
	 * or a <code>Spell</code> in Check Zone.
	 */
	public boolean isInDefaultExpectedLocation(GameConst.CardLocation location) {
		// Without card data the answer is always false.
		if(cardReference == null)
			return false;
		
		return switch(cardReference.getType()) {
		
			// A LRIG also counts as in place in either assist slot, and an assist LRIG also counts
			// in TRASH_LRIG.
			case LRIG ->
				location == LRIG
				|| location == LRIG_ASSIST_LEFT
				|| location == LRIG_ASSIST_RIGHT;
				
			case LRIG_ASSIST ->
				location == LRIG_ASSIST_LEFT
				|| location == LRIG_ASSIST_RIGHT
				|| location == TRASH_LRIG;
			
			case SIGNI, RESONA ->
				isSIGNI(location);
			
			case SPELL, ARTS, PIECE ->
				location == CHECK_ZONE;
			
			case KEY ->
				location == KEY;
				
			// Tokens can always return true to this method
			case TOKEN -> true;
		};
	}
	
	/**
	 * Expects card data and an indexed instance. Example: limit 0, level 3 gives 3; limit 1, level
	 * 3 gives 1; non-SIGNI gives 0.
	 */
	public double getSIGNILimitConsumption() {
		if(!CardConst.CardType.isSIGNI(cardReference.getType()))
			return 0;
		
		return indexedInstance.getLimit().getValue() == 0 ?
				indexedInstance.getLevel().getValue() :
					indexedInstance.getLimit().getValue();
	}
	
	/**
	 * Clears the image set and releases the references held by this object.
	 */
	@Override
	public void dispose() {
		clearImageSet();
		
		this.sourceCard3D = null;
		this.underType = null;
	}
	
	public static Optional<Card3D> getCardFromPacketData(String data) {
		return getCardFromPacketData(data, ZonePosition.TOP);
	}
	
	/**
	 * Empty or "0" gives empty. Three fields (id, compressed image set, location label) name a
	 * public card; two (player role id, location label) a hidden card; one field not starting with
	 * '!' looks up the id in the registry. Any other form gives empty.
	 */
	public static Optional<Card3D> getCardFromPacketData(String data, ZonePosition zonePosition) {
		if(data.isEmpty() || data.equals(String.valueOf(0))) {
			return Optional.empty();
			
		} else {
			String[] args = data.split("~");
			
			// Public zone data
			if(args.length == 3) {
				int cardId = Integer.parseInt(args[0]);
				String imageSet = CardDataImageSet.decompressImageSetData(args[1]);
				// The zone's owner comes from the id sign, not from the packet.
				Zone zone = FieldData.getZoneByLocation(getOriginalOwner(cardId),
						GameConst.CardLocation.getLocationByShortLabel(args[2]));
				
				if(zone == null) {
					// "Empty optional"
					return Optional.empty();
				}
				
				Card3D card3D = zone.getPrivateCard(imageSet, cardId, zonePosition);
				Log.printMessage("REQUEST PUBLIC <<< " + card3D + " " + imageSet + " " + cardId);
				
				String oldImageSet = card3D.getCardIndex().getImageSet();
				
				// If the zone array arrangement is consistent between the interpreters,
				// use the already built indexed instance data.
				if(card3D.getCardIndex().getIndexedInstance() != null
						&& imageSet.equals(oldImageSet)) {
					// Example: local index id 12 but packet id 15 with the same image set: the id
					// becomes 15 and the registry maps 15 to this index.
					if(card3D.getCardIndex().getId() != cardId) {
						card3D.getCardIndex().updateId(cardId);
						Game.getCurrentGame().getIndexRegistry().addIndex(cardId, card3D.getCardIndex());
					}
				} else {
					if(oldImageSet != null && !imageSet.equals(oldImageSet)) {
						Log.printMessage(true,
								"Warning: Direct CardIndex/imageSet replacement! This shouldn't happen!! ("
								+ oldImageSet + " -> " + imageSet	+ ")");
					}
					
					// Registration comes before the image set is applied to the Card3D.
					Game.getCurrentGame().getIndexRegistry().addIndex(cardId, card3D.getCardIndex());
					card3D.setImageSet(cardId, imageSet);
				}
				
				return Optional.of(card3D);
			
			// Private zone data
			} else if(args.length == 2) {
				Game.GamePlayerRole rolePlayer = Game.GamePlayerRole.getRoleById(Integer.parseInt(args[0]));
				Zone zone = FieldData.getZoneByLocation(rolePlayer, GameConst.CardLocation.getLocationByShortLabel(args[1]));
				
				if(zone == null) {
					// "Empty optional"
					return Optional.empty();
				}
				
				// A hidden card is requested with no image set and id 0.
				Card3D card3D = zone.getPrivateCard(null, 0, zonePosition);
				Log.printMessage("REQUEST PRIVATE >>> " + card3D);
				
				return Optional.of(card3D);
			
			} else if(args.length == 1 && args[0].charAt(0) != '!') {
				int cardId = Integer.parseInt(args[0]);
				
				CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(cardId);
				// An unknown id, or an index without a Card3D, both yield empty.
				return Optional.ofNullable(cardIndex)
						.map(CardIndex::getSourceCard3D);
			}
		}
		
		return Optional.empty();
	}
	
	/**
	 * Assigns the card ID, and the image set if present, from short packet data to the given card.
	 */
	public static void assignCardFromShortPacketData(String data, Card3D card3D) {
		// Data is an id, optionally followed by "~" and a compressed image set; null card, empty
		// data or "0" are ignored.
		if(card3D == null || data.isEmpty() || data.equals(String.valueOf(0)))
			return;
		
		String[] args = data.split("~");
		
		int cardId = Integer.parseInt(args[0]);
		
		// If card has Image Set
		if(args.length > 1) {
			String imageSet = CardDataImageSet.decompressImageSetData(args[1]);
			CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(cardId);
			
			// Nothing to do when the registry already maps this id to this card's index with the
			// same image set.
			if(cardIndex != null && imageSet.equals(cardIndex.getImageSet())) {
				if(card3D.getCardIndex() == cardIndex) {
					return;
				}
			}
			
			Game.getCurrentGame().getIndexRegistry().addIndex(cardId, card3D.getCardIndex());
			FX.run(() -> card3D.setImageSet(cardId, imageSet));
		} else {
			// Without an image set in the data, the one already registered under the id is reused,
			// so that id must be in the registry when the queued task runs.
			FX.run(() ->card3D.setImageSet(cardId, Game.getCurrentGame().getIndexRegistry().getIndex(cardId).getImageSet()));
		}
	}

}
