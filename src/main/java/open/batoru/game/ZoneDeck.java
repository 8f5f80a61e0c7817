/*
 * Shows one player's main or LRIG deck, or its trash, chosen by the deck type and the public flag.
 * Deck zones turn cards face down, and trash zones show them face up. A count display is attached
 * to the mesh of the top card and updated from updateZone after each change. Adds and removals
 * also narrow the image-clearing flag and move the count display to whichever card is on top.
 */
package open.batoru.game;

import open.batoru.core.Deck;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;

public class ZoneDeck extends FieldZone {
	
	private static final Vector3D CARD_ROTATION_FACEDOWN = new Vector3D(0d, 180d, 0d);
	
	private final Deck.DeckType deckType;
	private final boolean isPublicZone;
	private final FieldZoneNumbers zoneNumbers;
	
	public ZoneDeck(Deck.DeckType deckType, boolean isPublicZone, double x, double y) {
		// Public MAIN maps to TRASH and public LRIG to TRASH_LRIG, while private decks map to
		// DECK_MAIN and DECK_LRIG; getZoneLocation uses the same mapping.
		super(x, y, 349, 450, isPublicZone ? (deckType == Deck.DeckType.MAIN ? FieldZone.ZoneType.TRASH : FieldZone.ZoneType.TRASH_LRIG) : (deckType == Deck.DeckType.MAIN ? FieldZone.ZoneType.DECK_MAIN : FieldZone.ZoneType.DECK_LRIG));
		zoneNumbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.OUTLINE);
		this.deckType = deckType;
		this.isPublicZone = isPublicZone;
		// Uses the static flip flag as it stands at construction, the same value Zone stores in
		// isFlipped.
		if(getShouldFlip())
			zoneNumbers.setRotateZ(180d);
		zoneNumbers.setScale(1.2d);
		zoneNumbers.setTransZ(-2d);
		zoneNumbers.setValue(0d);
		
	}
	
	@Override
	protected Vector3D getCardRotation(int i) {
		return isPublicZone ? Vector3D.ZERO : CARD_ROTATION_FACEDOWN;
	}
	
	@Override
	public void addCardToZoneList(Card3D card3D, ZonePosition addPosition) {
		super.addCardToZoneList(card3D, addPosition);
		// Keeps the flag from Zone only in a private zone and only for bottom adds or LRIG decks,
		// so top adds to the main deck and every trash add clear it.
		card3D.setShouldClearImageSet(card3D.shouldClearImageSet() && !isPublicZone && (addPosition == ZonePosition.BOTTOM || deckType == Deck.DeckType.LRIG));
		// A JavaFX node has one parent, so adding the display to the new top card moves it off the
		// old one.
		if(addPosition == ZonePosition.TOP || getTotalCards() == 1)	//Card count is shown on the top card
			card3D.getVisibleMesh().getChildren().add(zoneNumbers);
	}
	
	@Override
	public void removeCardFromZoneList(Card3D card3D) {
		super.removeCardFromZoneList(card3D);
		// The recorded index equals the new size only when the removed card was the top one.
		if(getLastModifiedIndex() == getTotalCards()) {
			if(getTotalCards() > 0)
				getTopCard().getVisibleMesh().getChildren().add(zoneNumbers);
			else
				card3D.getVisibleMesh().getChildren().remove(zoneNumbers);
		}
	}
	
	@Override
	public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) {
		zoneNumbers.setValue(getTotalCards());
	}
	
	@Override
	public GameConst.CardLocation getZoneLocation() {
		return isPublicZone ? (deckType == Deck.DeckType.MAIN ? GameConst.CardLocation.TRASH : GameConst.CardLocation.TRASH_LRIG) : (deckType == Deck.DeckType.MAIN ? GameConst.CardLocation.DECK_MAIN : GameConst.CardLocation.DECK_LRIG);
	}
}
