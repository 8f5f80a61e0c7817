package open.batoru.core.gameplay;

import static open.batoru.core.gameplay.GameConst.CardLocation.LOOKED;
import static open.batoru.core.gameplay.GameConst.CardLocation.REVEALED;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst.CardUnderType;
import open.batoru.data.Card;
import open.batoru.data.CardDataColor;
import open.batoru.data.CardDataLRIGType;
import open.batoru.data.CardDataSIGNIClass;
import open.batoru.data.ModifiableDouble;
import open.batoru.data.ModifiableFlag;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ModifiableString;
import open.batoru.data.ability.cost.AbilityCost;

/**
 * A copy of a card's state at one moment, for cost payment and checks after the card has moved or
 * changed.
 */
public class CardIndexSnapshot implements AbilityCost.Payable {
	
	private final CardIndex source;
	private int instanceId;
	
	private final GameConst.CardLocation location, oldLocation;
	
	private final int cardId;
	private final Card idCardRef;
	private CardDataLRIGType idLRIGType;
	private CardDataSIGNIClass idSIGNIClass;
	private CardDataColor idColor;
	
	private ModifiableString idName;
	private ModifiableInteger idLevel;
	private ModifiableDouble idPower;
	private ModifiableFlag idFlagsCardState;
	
	private final CardUnderType idUnderType;
	private final Game.GamePlayerRole idTempOwner;
	
	
	/**
	 * Snapshots the state of the card when it is retrieved.
	 */
	public CardIndexSnapshot(CardIndex source) {
		this.source = source;
		
		// ---- ESSENTIAL ---- //
		this.cardId = source.getId();
		this.location = source.getLocation();
		this.oldLocation = source.getOldLocation();
		this.idCardRef = source.getCardReference();
		idUnderType = source.getUnderType();
		
		// ---- IF INSTANCE IS CREATED ---- //
		if(source.getIndexedInstance() != null) {
			this.instanceId = source.getIndexedInstance().getInstanceId();
			this.idLRIGType = new CardDataLRIGType(source.getIndexedInstance().getLRIGType());
			this.idSIGNIClass = new CardDataSIGNIClass(source.getIndexedInstance().getSIGNIClass());
			this.idColor = new CardDataColor(source.getIndexedInstance().getColor());
			this.idName = new ModifiableString(source.getIndexedInstance().getName().getValue());
			this.idLevel = new ModifiableInteger(source.getIndexedInstance().getLevel().getValue());
			// Level alone also adopts the source's by-reference values and links back to the
			// source index. Name, power and flags take only the current value.
			this.idLevel.adoptByReferenceValues(source.getIndexedInstance().getLevel());
			this.idLevel.setSourceCardIndex(source);
			this.idPower = new ModifiableDouble(source.getIndexedInstance().getPower().getValue());
			this.idFlagsCardState = new ModifiableFlag(source.getIndexedInstance().getCardStateFlags().getValue());
			this.idTempOwner = source.getIndexedInstance().getCurrentOwner();
		
		// ---- VALUES TAKEN BY DEFAULT WITHOUT INTERFERENCES ---- //
		} else {
			this.idTempOwner = source.getCurrentOwnerSafe();
		}
	}
	

	public CardIndex getSourceCardIndex() {
		return source;
	}
	
	public int getInstanceId() {
		return instanceId;
	}
	
	/** @return The card location at snapshot time */
	public GameConst.CardLocation getLocation() {
		return location;
	}
	
	/** @return The previous card location at snapshot time */
	public GameConst.CardLocation getOldLocation() {
		return oldLocation;
	}
	
	/**
	 * Similar to {@link CardIndexSnapshot#getLocation()}, but also matches {@link CardIndexSnapshot#getOldLocation()}
	 * if the location is {@link GameConst.CardLocation#LOOKED} or {@link GameConst.CardLocation#REVEALED}
	 */
	public boolean isEffectivelyAtLocation(GameConst.CardLocation location) {
		return getLocation() == location
				// or if the current location doesn't matter
				|| (getLocation() == REVEALED || getLocation() == LOOKED)
					// and the old location matches
					&& getOldLocation() == location;
	}
	
	public int getId() {
		return cardId;
	}
	
	public Card getCardReference() {
		return idCardRef;
	}
	
	public CardDataLRIGType getLRIGType() {
		return idLRIGType;
	}
	
	public CardDataSIGNIClass getSIGNIClass() {
		return idSIGNIClass;
	}
	
	public CardDataColor getColor() {
		return idColor;
	}
	
	/**
	 * @return A modifiable object holding the name at snapshot time
	 */
	public ModifiableString getName() {
		return idName;
	}
	
	/**
	 * @return A modifiable object holding the level at snapshot time, adopting the source's by-reference values
	 */
	public ModifiableInteger getLevel() {
		return idLevel;
	}
	
	/**
	 * @return A modifiable object holding the power at snapshot time
	 */
	public ModifiableDouble getPower() {
		return idPower;
	}
	
	public ModifiableFlag getCardStateFlags() {
		return idFlagsCardState;
	}
	
	public CardUnderType getUnderType() {
		return idUnderType;
	}
	
	public Game.GamePlayerRole getOwner() {
		return idTempOwner;
	}
	
	public final boolean isState(int flagCardState) {
		// Any overlap counts, so a mask of several flags is true if one of them is set. Throws
		// when the snapshot had no indexed instance, since the flags are then null.
		return (idFlagsCardState.getValue() & flagCardState) != 0;
	}
	
	
}
