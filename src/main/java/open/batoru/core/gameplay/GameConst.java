package open.batoru.core.gameplay;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.parsers.LanguageParser;

/**
 * A collection of game-specific enumerations and types.
 */
public final class GameConst {

	/**
	 * Holds only constants and nested types, so it is never instantiated.
	 */
	private GameConst() {}

	//
	// player rule limits and set req-s
	//

	public static final int DECK_CARDLIMIT_MAIN = 40;
	/**
	 * The LRIG deck limit is 10, or 12 for the DIVA variant; both are card counts.
	 */
	public static final int DECK_CARDLIMIT_LRIG = 10;
	public static final int DECK_CARDLIMIT_LRIG_DIVA = 12;
	public static final int DECK_CARDLIMIT_LIFEBURST = 20;
	public static final int DECK_CARDLIMIT_PIECE_TEAM = 1;
	/**
	 * Maximum copies of a single card allowed in the main deck; the LRIG deck allows only one
	 * copy.
	 */
	public static final int DECK_DUPLICATE_MAX_MAIN = 4;
	public static final int DECK_DUPLICATE_MAX_LRIG = 1;

	public static final int GAME_LIFECLOTH_START = 7;
	public static final int GAME_HAND_START = 5;
	public static final int GAME_HAND_MAX = 6;
	public static final int GAME_HAND_TURNDRAW_FIRST = 1;
	public static final int GAME_HAND_TURNDRAW = 2;
	public static final int GAME_REFRESH_MAX_TURN = 2;
	public static final int GAME_MAX_LEVEL = 5;
	public static final int GAME_MAX_COINS = 5;
	public static final int GAME_MAX_SIGNI_ON_FIELD = 4;

	//
	// animation and room const
	//

	public static final int ANI_PSEUDO_REVEAL_DELAY = 300;
	public static final int ROOM_MAX_DESCRIPTION_LEN = 32;
	public static final int ROOM_MAX_PASSWORD_LEN = 12;

	//
	// enums
	//

	/**
	 * An enumeration of game-relevant player card locations.
	 */
	public static enum CardLocation {
		/** The main deck */
		DECK_MAIN("D"),
		/** The LRIG deck */
		DECK_LRIG("DL"),
		/** Trash from the main deck */
		TRASH("T"),
		/** Trash from the LRIG deck */
		TRASH_LRIG("TL"),
		/** Player's hand */
		HAND("H"),
		/** Ener zone */
		ENER("E"),
		/** Check zone */
		CHECK_ZONE("CZ"),
		/** Lifecloth zone */
		LIFE_CLOTH("LC"),
		/** Active LRIG field zone */
		LRIG("L"),
		/** Left LRIG Assist field zone*/
		LRIG_ASSIST_LEFT("LL"),
		/** Right LRIG Assist field zone */
		LRIG_ASSIST_RIGHT("LR"),
		/** Left main SIGNI field zone */
		SIGNI_LEFT("SL"),
		/** Center main SIGNI field zone */
		SIGNI_CENTER("SC"),
		/** Right main SIGNI field zone */
		SIGNI_RIGHT("SR"),
		/** Key field zone */
		KEY("K"),
		/** Cheer field zone */
		CHEER("C"),
		/** Temporary zone for revealing cards */
		REVEALED("R"),
		/** Temporary zone for looking at cards */
		LOOKED("O"),
		/** Beat zone */
		BEAT("B"),
		/** Cards that are not relevant to the game */
		EXCLUDED("X");

		/**
		 * Must be unique across all constants, because the lookup map below is keyed by it.
		 */
		private final String shortLabel;

		CardLocation(String shortLabel) {
			this.shortLabel = shortLabel;
		}

		/**
		 * Returns the short label of this card location.
		 *
		 * @return the short label
		 */
		public String getShortLabel() {
			return shortLabel;
		}

		private static final Map<String, CardLocation> mapLabelsShort;

		static {
			// Collectors.toMap throws IllegalStateException on a duplicate key. A repeated short
			// label would therefore fail class initialization and make the whole enum unusable.
			mapLabelsShort = Arrays.stream(values()).collect(Collectors.toMap(CardLocation::getShortLabel, Function.identity()));
		}

		/**
		 * Returns the corresponding location from the specified short label.
		 *
		 * @param shortLabel the short label
		 * @return the player card location
		 */
		public static CardLocation getLocationByShortLabel(String shortLabel) {
			// Lookup is exact and case-sensitive. An unknown label returns null rather than
			// throwing.
			return mapLabelsShort.get(shortLabel);
		}

		/**
		 * Determines if the specified location is a SIGNI zone.
		 *
		 * @param location the player card location
		 * @return true if the location is a SIGNI zone
		 */
		public static boolean isSIGNI(CardLocation location) {
			// CHEER counts as a SIGNI zone here. The left, right and opposite helpers below still
			// return null for it, since it is not a main SIGNI zone.
			return location == SIGNI_LEFT || location == SIGNI_CENTER || location == SIGNI_RIGHT || location == CHEER;
		}

		/**
		 * Determines if the specified location is a LRIG zone.
		 *
		 * @param location the player card location
		 * @return true if the location is a LRIG zone
		 */
		public static boolean isLRIG(CardLocation location) {
			return location == LRIG || location == LRIG_ASSIST_LEFT || location == LRIG_ASSIST_RIGHT;
		}

		/**
		 * Determines if the specified location belongs to the player's game field.
		 *
		 * @param location the player card location
		 * @return true if the location is on the game field
		 */
		public static boolean isOnField(CardLocation location) {
			// ENER, LIFE_CLOTH and BEAT are not field zones, while CHEER is, through isSIGNI.
			return location == CHECK_ZONE || isLRIG(location) || location == KEY || isSIGNI(location);
		}

		/**
		 * Determines if the specified location is one of the decks or trashes.
		 *
		 * @param location the player card location
		 * @return true if the location is a deck or a trash
		 */
		public static boolean isDeck(CardLocation location) {
			// Trashes count as decks here, so callers that want draw piles only must also exclude
			// TRASH and TRASH_LRIG.
			return location == DECK_MAIN || location == DECK_LRIG || location == TRASH || location == TRASH_LRIG;
		}

		/**
		 * Determines if the specified location is public to both players.
		 *
		 * @param location the player card location
		 * @return true if the location is public
		 */
		public static boolean isPublic(CardLocation location) {
			// Field zones, ener, both trashes and REVEALED are public. LIFE_CLOTH, HAND, both
			// decks, LOOKED, BEAT and EXCLUDED are not.
			return isOnField(location) || location == ENER || location == TRASH || location == TRASH_LRIG || location == REVEALED;
		}

		/**
		 * Determines if the specified location holds cards that are private
		 * to the player they belong to (hand, LRIG deck and looked-at cards).
		 *
		 * @param location the player card location
		 * @return true if the location is private to the player
		 */
		public static boolean isPlayerPrivate(CardLocation location) {
			// Disjoint from isPublic. DECK_MAIN, LIFE_CLOTH, BEAT and EXCLUDED are neither public
			// nor player-private.
			return location == HAND || location == DECK_LRIG || location == LOOKED;
		}

		/**
		 * Returns the SIGNI zone opposite of the one specified.
		 *
		 * @param location the SIGNI zone location
		 * @return the opposite SIGNI zone location or null if {@code location} was not a main SIGNI zone
		 */
		public static CardLocation getOppositeSIGNILocation(CardLocation location) {
			CardLocation result = null;
			// Switching on a null location throws NullPointerException. Any location without a
			// case leaves the result null.
			switch (location) {
				case SIGNI_LEFT -> result = SIGNI_RIGHT;
				// The center zone faces itself, so it maps to itself.
				case SIGNI_CENTER -> result = SIGNI_CENTER;
				case SIGNI_RIGHT -> result = SIGNI_LEFT;
			}
			return result;
		}

		/**
		 * Returns the SIGNI zone left of the one specified.
		 *
		 * @param location the SIGNI zone location
		 * @return the left SIGNI zone location or null if a SIGNI zone does not exist
		 */
		public static CardLocation getLeftSIGNILocation(CardLocation location) {
			CardLocation result = null;
			// SIGNI_LEFT has no left neighbour, so it falls through to null along with all
			// non-SIGNI zones.
			switch (location) {
				case SIGNI_CENTER -> result = SIGNI_LEFT;
				case SIGNI_RIGHT -> result = SIGNI_CENTER;
			}
			return result;
		}
		
		/**
		 * Returns the SIGNI zone right of the one specified.
		 *
		 * @param location the SIGNI zone location
		 * @return the right SIGNI zone location or null if a SIGNI zone does not exist
		 */
		public static CardLocation getRightSIGNILocation(CardLocation location) {
			CardLocation result = null;
			// SIGNI_RIGHT has no right neighbour and yields null.
			switch (location) {
				case SIGNI_LEFT -> result = SIGNI_CENTER;
				case SIGNI_CENTER -> result = SIGNI_RIGHT;
			}
			return result;
		}

		/**
		 * Returns the corresponding icon string for the specified location.
		 *
		 * @param location the player card location
		 * @return the icon string
		 */
		public static String getIconByLocation(CardLocation location) {
			// This switch expression must cover every constant, so adding a location without a
			// case here stops compilation.
			return switch (location) {
				case DECK_MAIN, DECK_LRIG -> "\uD83D\uDCDA";
				case TRASH, TRASH_LRIG -> "\uD83D\uDDD1";
				case HAND -> "\u270B";
				case ENER -> "\uD83D\uDDF2";
				case CHECK_ZONE -> "\u2714";
				case LIFE_CLOTH -> "\uD83D\uDDA4";
				case LRIG -> "\uD83D\uDC83";
				case LRIG_ASSIST_LEFT -> "\u269E\uD83D\uDC6F";
				case LRIG_ASSIST_RIGHT -> "\uD83D\uDC6F\u269F";
				case SIGNI_LEFT -> "\uD83C\uDC62\uD83C\uDC63\uD83C\uDC63";
				case SIGNI_CENTER -> "\uD83C\uDC63\uD83C\uDC62\uD83C\uDC63";
				case SIGNI_RIGHT -> "\uD83C\uDC63\uD83C\uDC63\uD83C\uDC62";
				case KEY -> "\uD83D\uDD11";
				case CHEER -> "\uD83D\uDCE3";
				case REVEALED, LOOKED -> "\uD83D\uDC41";
				case BEAT -> "\uD83C\uDFB6";
				case EXCLUDED -> "\uD83D\uDEAB";
			};
		}
	}

	/**
	 * The list of recognized engine phases.
	 */
	public static enum GamePhase {
		/** Up phase */
		UP("UI_GAME_PHASE_UP"),
		/** Draw phase */
		DRAW("UI_GAME_PHASE_DRAW"),
		/** Ener phase */
		ENER("UI_GAME_PHASE_ENER"),
		/** Grow phase */
		GROW("UI_GAME_PHASE_GROW"),
		/** Main phase */
		MAIN("UI_GAME_PHASE_MAIN"),
		/** Pre-attack step of the attack phase */
		ATTACK_PRE("UI_GAME_PHASE_ATTACK_PREATK"),
		/** Defense step of the attack phase */
		ATTACK_DEF("UI_GAME_PHASE_ATTACK_DEF"),
		/** SIGNI attack step of the attack phase */
		ATTACK_SIGNI("UI_GAME_PHASE_ATTACK_SIGNI"),
		/** LRIG attack step of the attack phase */
		ATTACK_LRIG("UI_GAME_PHASE_ATTACK_LRIG"),
		/** End phase */
		END("UI_GAME_PHASE_END");

		private final String longLabel;
		private final String label;

		/**
		 * Each key yields two strings; for example, UP reads "UI_GAME_PHASE_UP" and
		 * "UI_GAME_PHASE_UP_LONG".
		 */
		private GamePhase(String label) {
			// Labels are resolved once, when the enum is initialized, and stored. Text looked up
			// later is not reflected here.
			this.longLabel = LanguageParser.getString(label + "_LONG");
			this.label = LanguageParser.getString(label);
		}

		/**
		 * Gets this phase's long label.
		 *
		 * @return the UI label
		 */
		public String getLongLabel() {
			return longLabel;
		}

		/**
		 * Gets this phase's short label.
		 *
		 * @return the UI label
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * Determines if the specified phase is a part of the attack phase.
		 *
		 * @param gamePhase the game phase
		 * @return true if it's part of attack phase
		 */
		public static boolean isAttackPhase(GamePhase gamePhase) {
			return gamePhase == ATTACK_PRE || gamePhase == ATTACK_DEF || gamePhase == ATTACK_SIGNI || gamePhase == ATTACK_LRIG;
		}
	}

	/**
	 * An enumeration of game event IDs used internally by the engine.
	 */
	public static enum GameEventId {
		ABILITY,
		ABILITY_ACTION,
		ABILITY_DELAYED,
		ABILITY_LIFEBURST,
		LIFEBURST,
		ENTER,
		GROW,
		ATTACK,
		ATTACK_BATTLE,
		BANISH,
		TRASH,
		FREEZE,
		DRAW,
		DISCARD,
		ENER,
		CRUSH,
		DAMAGE,
		GUARD,
		REVEAL,
		MOVE,
		MOVE_UNDER,
		PLACE,
		RISE,
		HEAVEN,
		DRIVE,
		EXCEED,
		POWER_CHANGED,
		UP,
		DOWN,
		ATTACH,
		TARGET,
		ABILITY_GAIN,
		USE_SPELL,
		USE_ARTS,
		USE_PIECE,
		PHASE_START,
		PHASE_END,
		REFRESH,
		TRANSFORM,
		COIN,
	}

	/**
	 * An enumeration of flags used internally by the engine
	 * to track card states.
	 */
	public static class CardStateFlag {
		/** Bitflag */
		public static final int NONE = 	0;
		/** Bitflag: The card has a lifeburst */
		public static final int HAS_LIFEBURST = 			1 << 0;
		/** Bitflag: The card can be used to guard */
		public static final int CAN_GUARD = 				1 << 1;
		/** Bitflag: The card has a trap */
		public static final int HAS_TRAP = 					1 << 2;
		/** Bitflag: The card is a craft */
		public static final int IS_CRAFT = 					1 << 3;
		/** Bitflag: The card is a relay */
		public static final int IS_RELAY = 					1 << 4;
		/** Bitflag: The card is a Dissona */
		public static final int IS_DISSONA = 				1 << 5;
		/** Bitflag: The card's lifeburst state has not yet been decided */
		public static final int UNDECIDED_LIFEBURST = 		1 << 6;
		/** Bitflag: The card must be destroyed */
		public static final int KILL_ME = 					1 << 8;
		/** Bitflag: The card has been stolen */
		public static final int STOLEN = 					1 << 9;
		/** Bitflag: The card entered the field at once */
		public static final int ENTERED_FIELD_ATONCE = 		1 << 10;
		/** Bitflag: The card's effects persist transiently */
		public static final int TRANSIENT_PERSIST_EFFECT = 	1 << 11;
		/** Bitflag: The card's stats are not reset */
		public static final int DONT_RESET_STATS = 			1 << 12;
		/** Bitflag: The card is downed */
		public static final int DOWNED = 					1 << 14;
		/** Bitflag: The card is attacking */
		public static final int ATTACKING = 				1 << 15;
		/** Bitflag: The card is frozen */
		public static final int FROZEN = 					1 << 16;
		/** Bitflag: The card is crossed with its left neighbour */
		public static final int CROSSED_LEFT = 				1 << 17;
		/** Bitflag: The card is crossed with its right neighbour */
		public static final int CROSSED_RIGHT = 			1 << 18;
		/** Bitflag: The card is armed with a blood crystal */
		public static final int BLOOD_CRYSTAL_ARMED = 		1 << 19;
		/** Bitflag: The card is awakened */
		public static final int AWAKENED = 					1 << 20;
		/** Bitflag: The card is in drive */
		public static final int IN_DRIVE = 					1 << 21;

		/** Bitmask */
		public static final int MASK_RETAIN_FLAGS =
				IS_CRAFT |
				STOLEN |
				TRANSIENT_PERSIST_EFFECT |
				DONT_RESET_STATS
		;

		/** Bitmask */
		public static final int MASK_STATE_FLAGS =
				IS_CRAFT |
				DOWNED |
				FROZEN |
				BLOOD_CRYSTAL_ARMED |
				AWAKENED
		;
	}

	/**
	 * An enumeration of attack-related modifier flags.
	 */
	public static class AttackModifierFlag {

		/** Bitflag: no modifiers */
		public static final int DEFAULT = 			0;
		/** Bitflag: cannot attack */
		public static final int CANT_ATTACK = 		1 << 0;
		/** Bitflag: assassin */
		public static final int ASSASSIN = 			1 << 1;
		/** Bitflag: double crush */
		public static final int DOUBLE_CRUSH = 		1 << 2;
		/** Bitflag: triple crush */
		public static final int TRIPLE_CRUSH = 		1 << 3;
		/** Bitflag: forced attack */
		public static final int FORCE_ATTACK = 		1 << 4;
		/** Bitflag: assist attack */
		public static final int ASSIST_ATTACK = 	1 << 5;
	}

	/**
	 * Represents a condition under which a card is used.
	 */
	public static enum UseCondition {
		/** Rise */
		RISE,
		/** Resona */
		RESONA,
		/** Grow */
		GROW
	}

	//
	// underset zones
	//

	/**
	 * The categories a card placed under another card can belong to.
	 */
	public static enum CardUnderCategory {
		/**
		 * Category flags use bits 0x1 to 0x4. Type flags start at 0x8, so the two never overlap
		 * when combined.
		 */
		NONE(0, "", TargetFilter.TargetHint.GENERIC),
		ATTACHED(0x1, "UNDER_CATEGORY_INFO_ATTACHED", TargetFilter.TargetHint.ATTACH),
		UNDER(0x2, "UNDER_CATEGORY_INFO_UNDER", TargetFilter.TargetHint.UNDER),
		ZONE(0x4, "UNDER_CATEGORY_INFO_ZONE", TargetFilter.TargetHint.ZONE),
		;

		private final int flags;
		private final String label;
		private final TargetFilter.TargetHint targetHint;

		private CardUnderCategory(int flags, String label, TargetFilter.TargetHint targetHint) {
			this.flags = flags;
			// The label is resolved once at enum initialization, like the phase labels.
			this.label = LanguageParser.getString(label);
			this.targetHint = targetHint;
		}

		/**
		 * Gets the engine-relevant flags that represent this category.
		 *
		 * @return a bitmask
		 */
		public int getFlags() {
			return flags;
		}

		/**
		 * Gets this category's text label, shown to the player in UI.
		 *
		 * @return a text label
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * Gets this category's default target hint, to help visually distinguish
		 * a player's target for a category which receives a card under.
		 *
		 * @return a target hint
		 */
		public TargetFilter.TargetHint getTargetHint() {
			return targetHint;
		}
	}

	/**
	 * The type of a card placed under another card; each type belongs to
	 * a {@link CardUnderCategory}.
	 */
	public static enum CardUnderType {
		/** Placeholder type used to indicate "no card" */
		NONE(0, CardUnderCategory.NONE, null, null),
		/** Generic attached card */
		ATTACHED_GENERIC(0, CardUnderCategory.ATTACHED, Color.rgb(80, 100, 80), "attach_generic"),
		/** A charm */
		ATTACHED_CHARM(0x8, CardUnderCategory.ATTACHED, Color.rgb(140, 0, 140), "charm"),
		/** An accessory */
		ATTACHED_ACCESSORY(0x10, CardUnderCategory.ATTACHED, Color.rgb(40, 120, 80), "accessory"),
		/** A soul */
		ATTACHED_SOUL(0x20, CardUnderCategory.ATTACHED, Color.rgb(110, 100, 0), "soul"),
		/** Generic card under another card */
		UNDER_GENERIC(0, CardUnderCategory.UNDER, Color.rgb(80, 80, 80), "under_generic"),
		/** A card under a risen SIGNI */
		UNDER_RISE(0x40, CardUnderCategory.UNDER, Color.rgb(125, 110, 100), "rise"),
		/** A blood crystal arm */
		UNDER_BLOOD_CRYSTAL_ARM(0x80, CardUnderCategory.UNDER, Color.rgb(140, 0, 0), "blood"),
		/** Generic zone card */
		ZONE_GENERIC(0, CardUnderCategory.ZONE, Color.rgb(140, 140, 200), "zone_generic"),
		/** A virus */
		ZONE_VIRUS(0x100, CardUnderCategory.ZONE, Color.rgb(125, 140, 90), "virus"),
		/** A trap */
		ZONE_TRAP(0x200, CardUnderCategory.ZONE, Color.rgb(120, 80, 255), "trap"),
		/** A seed */
		ZONE_SEED(0x400, CardUnderCategory.ZONE, Color.rgb(170, 150, 80), "seed"),
		/** A gate */
		ZONE_GATE(0x800, CardUnderCategory.ZONE, Color.rgb(0, 128, 255), "gate"),
		/** A Hastalyk */
		ZONE_HASTALYK(0x1000, CardUnderCategory.ZONE, Color.rgb(0, 0, 255), "hastalyk"),
		/** A magic box */
		ZONE_MAGIC_BOX(0x2000, CardUnderCategory.ZONE, Color.rgb(180, 180, 0), "magic_box");

		private final int flags;
		private final CardUnderCategory underCategory;
		private final Color color;
		private final String textureName;

		private CardUnderType(int flags,
										 CardUnderCategory underCategory,
										 Color color,
										 String textureName) {
			// A type's flags are its own bit ORed with its category's bit. For example,
			// ATTACHED_CHARM is 0x8 | 0x1 = 0x9 and ZONE_GENERIC is 0 | 0x4 = 0x4. A null category
			// would throw during enum initialization.
			this.flags = flags | underCategory.getFlags();
			this.underCategory = underCategory;
			// Only NONE has a null color and texture name, so callers must handle null for it.
			this.color = color;
			this.textureName = textureName;
		}

		/**
		 * Gets the engine-relevant flags that this under-type has.
		 *
		 * @return a bitmask
		 */
		public int getFlags() {
			return flags;
		}

		/**
		 * Gets the {@link CardUnderCategory} to which this type belongs.
		 *
		 * @return a {@link CardUnderCategory}
		 */
		public CardUnderCategory getUnderCategory() {
			return underCategory;
		}

		/**
		 * Gets the distinguishing label color associated with this type.
		 *
		 * @return a {@link Color}
		 */
		public Color getColor() {
			return color;
		}

		/**
		 * Gets the texture asset name.
		 *
		 * @return a texture asset name
		 */
		public String getTextureName() {
			return textureName;
		}
	}
	
	/**
	 * An enumeration of SIGNI field zone positions used for passing
	 * simple position info between the engine and the player.
	 */
	public static enum SIGNIZonePosition {
		/**
		 * Ids are list indices 0 to 2 and must stay unique for the id map below.
		 */
		LEFT(0, CardLocation.SIGNI_LEFT),
		CENTER(1, CardLocation.SIGNI_CENTER),
		RIGHT(2, CardLocation.SIGNI_RIGHT)
		;
		
		private final int id;
		private final CardLocation location;

		private SIGNIZonePosition(int id, CardLocation location) {
			this.id = id;
			this.location = location;
		}

		/**
		 * Retrieves position's list index.
		 *
		 * @return integer value of position
		 */
		public int getId() {
			return id;
		}

		/**
		 * Retrieves associated location.
		 *
		 * @return associated location
		 */
		public CardLocation getLocation() {
			return location;
		}

		private static final Map<Integer,SIGNIZonePosition> mapId;

		static {
			// A duplicate id would make toMap throw and fail class initialization.
			mapId = Arrays.stream(SIGNIZonePosition.values()).collect(Collectors.toMap(SIGNIZonePosition::getId,Function.identity()));
		}

		/**
		 * Retrieves enum object associated with given integer ID.
		 *
		 * @param id position's list index
		 * @return enum object associated with given ID
		 */
		public static SIGNIZonePosition getSIGNIPositionById(int id) {
			// Any id outside 0 to 2 returns null.
			return mapId.get(id);
		}

		/**
		 * Retrieves the SIGNI zone that corresponds to a given cardLocation.
		 *
		 * @param cardLocation the zone in question
		 * @return the SIGNI zone
		 */
		public static SIGNIZonePosition getSIGNIPositionByCardLocation(CardLocation cardLocation){
			SIGNIZonePosition position = null;
			// A null location throws NullPointerException. Non-SIGNI locations, including CHEER,
			// return null.
			switch (cardLocation) {
				case SIGNI_LEFT -> position = LEFT;
				case SIGNI_CENTER -> position = CENTER;
				case SIGNI_RIGHT -> position = RIGHT;
			}
			return position;
		}

		/**
		 * Retrieves position that represents opposite position of given position.
		 * If provided position is CENTER, it returns same position.
		 *
		 * @param position original position in question
		 * @return opposite position object
		 */
		public static SIGNIZonePosition getOppositeSIGNIPosition(SIGNIZonePosition position){
			// Exhaustive over the three positions; a null position throws NullPointerException.
			return switch (position){
				case RIGHT -> LEFT;
				case LEFT -> RIGHT;
				case CENTER -> CENTER;
			};
		}
	}
}
