/*
 * Defines the card vocabulary shared by the data layer and the JavaFX interface. It holds nested
 * enums for card type, color, LRIG type, SIGNI class and family, and play format, a few plain
 * value sets, and int bit-flag holders for card flags and use timing. Most enums pass a
 * localization key to their constructor, which resolves it through LanguageParser once, when the
 * enum is first initialized, and keeps only the translated text. The enums that offer a lookup
 * index their constants by that translated text in a static map, so reverse lookups expect display
 * strings in the language loaded at that moment.
 */
package open.batoru.data;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

import open.batoru.parsers.LanguageParser;

/**
 * Card enums and general card data for JavaFX graphical interface.
 */
public final class CardConst {

    /**
     * Private so the class is never instantiated; it only serves as a namespace for the nested
     * types.
     */
    private CardConst() {

    }

    /**
     * Enum for card types.
     */
    public enum CardType {

        /** LRIG card type. */
        LRIG("CARD_TYPE_LRIG"),
         /** LRIG assist card type. */
        LRIG_ASSIST("CARD_TYPE_ASSIST_LRIG"),
        /** SIGNI card type. */
        SIGNI("CARD_TYPE_SIGNI"),
        /** Resona card type. */
        RESONA("CARD_TYPE_RESONA"),
        /** Spell card type. */
        SPELL("CARD_TYPE_SPELL"),
        /** Arts card type. */
        ARTS("CARD_TYPE_ARTS"),
        /** Key card type. */
        KEY("CARD_TYPE_KEY"),
        /** Piece card type. */
        PIECE("CARD_TYPE_PIECE"),
        /** Token card type. */
        TOKEN("CATALOG_FILTER_RESTRICT_TOKEN");

        /**
         * Holds the translated text, not the key; the key passed to the constructor is not kept
         * after the lookup.
         */
        private final String label;
        private CardType(String label) {
            this.label = LanguageParser.getString(label);
        }

        public String getLabel() {
            return label;
        }

        /**
         * Built during static initialization, which for an enum runs after every constant is
         * constructed, so getLabel already returns each translated text here. Collectors.toMap
         * rejects duplicate keys with IllegalStateException, so two types that translate to the
         * same text would make the enum fail to initialize.
         */
        private static final Map<String, CardType> mapLabels =
                Arrays.stream(CardType.values()).collect(Collectors.toMap(CardType::getLabel, Function.identity()));
        /**
         * Expects the translated label, that is, whatever CARD_TYPE_SIGNI or a similar key
         * resolved to. A raw key or unknown text gets null from the map.
         */
        public static CardType getTypeByLabel(String label) {
            return mapLabels.get(label);
        }

        /**
         * RESONA counts as SIGNI here, so callers that treat both alike should use this check
         * rather than comparing with SIGNI alone; null returns false.
         */
        public static boolean isSIGNI(CardType cardType) {
            return cardType == SIGNI || cardType == RESONA;
        }

        /**
         * Covers both LRIG and LRIG_ASSIST; null returns false.
         */
        public static boolean isLRIG(CardType cardType) {
            return cardType == LRIG || cardType == LRIG_ASSIST;
        }

        /**
         * Only PIECE and KEY are laid out sideways; every other type, and null, reports false.
         */
        public static boolean isCardInHorizontalOrientation(CardType cardType) {
            return cardType == PIECE || cardType == KEY;
        }

    }

    /**
     * Enum for card colors.
     */
    public enum CardColor {

        /** White card color. */
        WHITE("CARD_COLOR_WHITE", 'W'),
        /** Red card color. */
        RED("CARD_COLOR_RED", 'R'),
        /** Blue card color. */
        BLUE("CARD_COLOR_BLUE", 'B'),
        /** Green card color. */
        GREEN("CARD_COLOR_GREEN", 'G'),
        /** Black card color. */
        BLACK("CARD_COLOR_BLACK", 'K'),
        /** Colorless card color. */
        COLORLESS("CARD_COLOR_NONE", 'X');

        /**
         * The five real colors in declaration order, leaving out COLORLESS, for code that iterates
         * over actual colors only.
         */
        public final static CardColor[] UTIL_COLORS = new CardColor[] { WHITE, RED, BLUE, GREEN, BLACK };

        private final String label;
        /**
         * Fixed letter used by getColorByShortLabel. BLACK uses K while BLUE uses B, which keeps
         * all six letters distinct, as the short-label map requires.
         */
        private final char shortLabel;
        /**
         * Text shown to the user for the short form; it may differ from the lookup letter when a
         * translation exists.
         */
        private final String displayShortLabel;
        private CardColor(String label, char shortLabel) {
            this.label = LanguageParser.getString(label);
            this.shortLabel = shortLabel;
            // Here label is still the constructor parameter, the raw key, so the check looks for
            // the key with _SHORT appended, such as CARD_COLOR_RED_SHORT. If that key is undefined
            // the letter R itself is shown; otherwise the translated short text is used.
            this.displayShortLabel = LanguageParser.isStringUndefined(label + "_SHORT") ?
                    String.valueOf(shortLabel) : LanguageParser.getString(label + "_SHORT");
        }

        public String getLabel() {
            return label;
        }

        public char getShortLabel() {
            return shortLabel;
        }

        public String getDisplayShortLabel() {
            return displayShortLabel;
        }

        /**
         * Keyed by the fixed letters, so this lookup does not depend on the loaded language. The
         * char is boxed to Character, and an unknown char such as 'Z' gives null.
         */
        private static final Map<Character, CardColor> mapLabelsShort =
                Arrays.stream(CardColor.values()).collect(Collectors.toMap(CardColor::getShortLabel, Function.identity()));
        /**
         * Same rules as in CardType: it is keyed by translated text and built after the constants,
         * and duplicate translations would break enum initialization.
         */
        private static final Map<String, CardColor> mapLabels =
                Arrays.stream(CardColor.values()).collect(Collectors.toMap(CardColor::getLabel, Function.identity()));
        public static CardColor getColorByLabel(String label) {
            return mapLabels.get(label);
        }

        public static CardColor getColorByShortLabel(char shortLabel) {
            return mapLabelsShort.get(shortLabel);
        }

        /**
         * Returns colors in Java FX format.
         * @param color Card color.
         * @param saturation Saturation.
         * @param brightness Brightness.
         * @return The matching JavaFX color built from hue, saturation and brightness.
         */
        public static Color utilCardColorToJavaFXColor(CardColor color, double saturation, double brightness) {
            // Maps each real color to a fixed hue in degrees and passes saturation and brightness
            // through. Color.hsb rejects saturation or brightness outside 0 to 1 with
            // IllegalArgumentException, and a null color makes the switch throw
            // NullPointerException.
            return switch (color) {
                // White gets a warm hue with its saturation cut to a fifth, so a saturation of 1.0
                // becomes 0.2 and the result stays close to white.
                case WHITE -> Color.hsb(45, saturation * 0.2, brightness);
                case RED -> Color.hsb(0, saturation, brightness);
                case BLUE -> Color.hsb(240, saturation, brightness);
                case GREEN -> Color.hsb(120, saturation, brightness);
                // Black uses hue 300, so at full saturation it renders magenta-toned rather than
                // dark.
                case BLACK -> Color.hsb(300, saturation, brightness);
                // Only COLORLESS reaches this branch. Saturation is dropped and brightness is
                // halved, so a brightness of 0.8 yields a grey of 0.4.
                default -> Color.hsb(0, 0, brightness / 2);
            };
        }

    }

    /**
     * Enum for card LRIG type.
     */
    public enum CardLRIGType {

        /** No limit type. Valid for any LRIG. */
        NO_LRIG_LIMIT("CARD_LRIG_TYPE_NO_LIMIT"),
        /** Aiyai type. */
        AIYAI("CARD_LRIG_TYPE_AIYAI"),
        /** Akino type. */
        AKINO("CARD_LRIG_TYPE_AKINO"),
        /** Akira type. */
        AKIRA("CARD_LRIG_TYPE_AKIRA"),
        /** Alfou type. */
        ALFOU("CARD_LRIG_TYPE_ALFOU"),
        /** Ange type. */
        ANGE("CARD_LRIG_TYPE_ANGE"),
        /** Ann type. */
        ANN("CARD_LRIG_TYPE_ANN"),
        /** AT type. */
        AT("CARD_LRIG_TYPE_AT"),
        /** Aya type. */
        AYA("CARD_LRIG_TYPE_AYA"),
        /** Azaela type. */
        AZAELA("CARD_LRIG_TYPE_AZAELA"),
        /** Azusa type. */
        AZUSA("CARD_LRIG_TYPE_AZUSA"),
        /** Bang type. */
        BANG("CARD_LRIG_TYPE_BANG"),
        /** Carnival type. */
        CARNIVAL("CARD_LRIG_TYPE_CARNIVAL"),
        /** CC type. */
        CC("CARD_LRIG_TYPE_CC"),
        /** Chiyori type. */
        CHIYORI("CARD_LRIG_TYPE_CHIYORI"),
        /** Deus type. */
        DEUS("CARD_LRIG_TYPE_DEUS"),
        /** Dona type. */
        DONA("CARD_LRIG_TYPE_DONA"),
        /** Eldora type. */
        ELDORA("CARD_LRIG_TYPE_ELDORA"),
        /** Emma type. */
        EMMA("CARD_LRIG_TYPE_EMMA"),
        /** Foreclosure - Task Force type. */
        FORECLOSURE_TASK_FORCE("CARD_LRIG_TYPE_FORECLOSURE_TASK_FORCE"),
        /** EX type. */
        EX("CARD_LRIG_TYPE_EX"),
        /** Futase type. */
        FUTASE("CARD_LRIG_TYPE_FUTASE"),
        /** Gabriela type. */
        GABRIELA("CARD_LRIG_TYPE_GABRIELA"),
        /** Guzuko type. */
        GUZUKO("CARD_LRIG_TYPE_GUZUKO"),
        /** Haity type. */
        HAITY("CARD_LRIG_TYPE_HAITY"),
        /** Hanare type. */
        HANARE("CARD_LRIG_TYPE_HANARE"),
        /** Hanayo type. */
        HANAYO("CARD_LRIG_TYPE_HANAYO"),
        /** Hina type. */
        HINA("CARD_LRIG_TYPE_HINA"),
        /** Hirana type. */
        HIRANA("CARD_LRIG_TYPE_HIRANA"),
        /** Hitoe type. */
        HITOE("CARD_LRIG_TYPE_HITOE"),
        /** Hoshino type. */
        HOSHINO("CARD_LRIG_TYPE_HOSHINO"),
        /** Iona type. */
        IONA("CARD_LRIG_TYPE_IONA"),
        /** Lalaru type. */
        LALARU("CARD_LRIG_TYPE_LALARU"),
        /** Layla type. */
        LAYLA("CARD_LRIG_TYPE_LAYLA"),
        /** Lion type. */
        LION("CARD_LRIG_TYPE_LION"),
        /** Lize type. */
        LIZE("CARD_LRIG_TYPE_LIZE"),
        /** Lov type. */
        LOV("CARD_LRIG_TYPE_LOV"),
        /** Lovit type. */
        LOVIT("CARD_LRIG_TYPE_LOVIT"),
        /** Machina type. */
        MACHINA("CARD_LRIG_TYPE_MACHINA"),
        /** Madoka type. */
        MADOKA("CARD_LRIG_TYPE_MADOKA"),
        /** Mahomaho type. */
        MAHOMAHO("CARD_LRIG_TYPE_MAHOMAHO"),
        /** Makeup Work Club type. */
        MAKEUP_WORK_CLUB("CARD_LRIG_TYPE_MAKEUP_WORK_CLUB"),
        /** Mama type. */
        MAMA("CARD_LRIG_TYPE_MAMA"),
        /** Mel type. */
        MEL("CARD_LRIG_TYPE_MEL"),
        /** Michaela type. */
        MICHAELA("CARD_LRIG_TYPE_MICHAELA"),
        /** Midoriko type. */
        MIDORIKO("CARD_LRIG_TYPE_MIDORIKO"),
        /** MikoMiko type. */
        MIKOMIKO("CARD_LRIG_TYPE_MIKOMIKO"),
        /** Milulun type. */
        MILULUN("CARD_LRIG_TYPE_MILULUN"),
        /** Mito type. */
        MITO("CARD_LRIG_TYPE_MITO"),
        /** Miyako type. */
        MIYAKO("CARD_LRIG_TYPE_MIYAKO"),
        /** Mugen type. */
        MUGEN("CARD_LRIG_TYPE_MUGEN"),
        /** Muzica type. */
        MUZICA("CARD_LRIG_TYPE_MUZICA"),
        /** Myu type. */
        MYU("CARD_LRIG_TYPE_MYU"),
        /** Nanashi type. */
        NANASHI("CARD_LRIG_TYPE_NANASHI"),
        /** Neru type. */
        NERU("CARD_LRIG_TYPE_NERU"),
        /** Nijisanji type. */
        NIJISANJI("CARD_LRIG_TYPE_NIJISANJI"),
        /** Nova type. */
        NOVA("CARD_LRIG_TYPE_NOVA"),
        /** Piruluk type. */
        PIRULUK("CARD_LRIG_TYPE_PIRULUK"),
        /** Prefect Team type. */
        PREFECT_TEAM("CARD_LRIG_TYPE_PREFECT_TEAM"),
        /** Rei type. */
        REI("CARD_LRIG_TYPE_REI"),
        /** Remember type. */
        REMEMBER("CARD_LRIG_TYPE_REMEMBER"),
        /** Ril type. */
        RIL("CARD_LRIG_TYPE_RIL"),
        /** Ruuko type. */
        RUUKO("CARD_LRIG_TYPE_RUUKO"),
        /** Sanga type. */
        SANGA("CARD_LRIG_TYPE_SANGA"),
        /** Saori type. */
        SAORI("CARD_LRIG_TYPE_SAORI"),
        /** Sashe type. */
        SASHE("CARD_LRIG_TYPE_SASHE"),
        /** Shiroko type. */
        SHIROKO("CARD_LRIG_TYPE_SHIROKO"),
        /** Shun type. */
        SHUN("CARD_LRIG_TYPE_SHUN"),
        /** Soui type. */
        SOUI("CARD_LRIG_TYPE_SOUI"),
        /** Tama type. */
        TAMA("CARD_LRIG_TYPE_TAMA"),
        /** Tamago type. */
        TAMAGO("CARD_LRIG_TYPE_TAMAGO"),
        /** Tawil type. */
        TAWIL("CARD_LRIG_TYPE_TAWIL"),
        /** Toko type. */
        TOKO("CARD_LRIG_TYPE_TOKO"),
        /** Umr type. */
        UMR("CARD_LRIG_TYPE_UMR"),
        /** Urith type. */
        URITH("CARD_LRIG_TYPE_URITH"),
        /** Wolf type. */
        WOLF("CARD_LRIG_TYPE_WOLF"),
        /** Yamino type. */
        YAMINO("CARD_LRIG_TYPE_YAMINO"),
        /** Yukari type. */
        YUKARI("CARD_LRIG_TYPE_YUKARI"),
        /** YukaYuka type. */
        YUKAYUKA("CARD_LRIG_TYPE_YUKAYUKA"),
        /** Yukime type. */
        YUKIME("CARD_LRIG_TYPE_YUKIME"),
        /** Yuzuki type. */
        YUZUKI("CARD_LRIG_TYPE_YUZUKI"),
        /** White Room type. */
        WHITE_ROOM("CARD_LRIG_TYPE_WHITE_ROOM");

        /**
         * Translated LRIG type name; the key itself is not kept.
         */
        private final String label;
        private CardLRIGType(String label) {
            this.label = LanguageParser.getString(label);
        }

        public String getLabel() {
            return label;
        }

        /**
         * Reverse map over translated LRIG type names. As with the other enums, unknown text
         * returns null, and two constants that translate identically would make initialization
         * fail with IllegalStateException.
         */
        private static final Map<String, CardLRIGType> mapLabels =
                Arrays.stream(CardLRIGType.values()).collect(Collectors.toMap(CardLRIGType::getLabel, Function.identity()));

        public static CardLRIGType getLRIGTypeByLabel(String label) {
            return mapLabels.get(label);
        }

    }

    /**
     * Plain constants with no localization key or label, so there is no translated text and no
     * lookup by display string; only name() and valueOf() relate teams to strings.
     */
    public enum CardLRIGTeam {
        DREAM_TEAM, ANCIENT_SURPRISE, SANBAKA, NO_LIMIT,
        CARD_JOCKEY, UNIVERSE_BEGINNING, DIAGRAM,
        DEUS_EX_MACHINA, KYURUKYURUN, MUGEN_SHOUJO
    }

    /**
     * Enum for card SIGNI class.
     */
    public enum CardSIGNIClass {

        /**
         * Each class is bound to exactly one family, which getClassFamily reads back. Referencing
         * CardSIGNIClassFamily constants here initializes that enum, including its label lookups,
         * before the first SIGNI class is built.
         */
        ANCIENT_WEAPON("CARD_SIGNI_CLASS_ANCIENT_WEAPON", CardSIGNIClassFamily.MACHINE),
        ANGEL("CARD_SIGNI_CLASS_ANGEL", CardSIGNIClassFamily.IMAGE),
        APPARITION("CARD_SIGNI_CLASS_APPARITION", CardSIGNIClassFamily.LIVING),
        ARM("CARD_SIGNI_CLASS_ARM", CardSIGNIClassFamily.WAR),
        ATOM("CARD_SIGNI_CLASS_ATOM", CardSIGNIClassFamily.NATURE),
        BACTERIA("CARD_SIGNI_CLASS_BACTERIA", CardSIGNIClassFamily.NATURE),
        BEAUTY("CARD_SIGNI_CLASS_BEAUTY", CardSIGNIClassFamily.IMAGE),
        BLUE_ARCHIVE("CARD_SIGNI_CLASS_BLUE_ARCHIVE", CardSIGNIClassFamily.WAR),
        COOKING("CARD_SIGNI_CLASS_COOKING", CardSIGNIClassFamily.MACHINE),
        DENONBU("CARD_SIGNI_CLASS_DENONBU", CardSIGNIClassFamily.IMAGE),
        DEVIL("CARD_SIGNI_CLASS_DEVIL", CardSIGNIClassFamily.IMAGE),
        DRAGON_BEAST("CARD_SIGNI_CLASS_DRAGON_BEAST", CardSIGNIClassFamily.LIVING),
        EARTH_BEAST("CARD_SIGNI_CLASS_EARTH_BEAST", CardSIGNIClassFamily.LIVING),
        ELECTRIC_MACHINE("CARD_SIGNI_CLASS_ELECTRIC_MACHINE", CardSIGNIClassFamily.MACHINE),
        GEM("CARD_SIGNI_CLASS_GEM", CardSIGNIClassFamily.NATURE),
        LABYRINTH("CARD_SIGNI_CLASS_LABYRINTH", CardSIGNIClassFamily.MACHINE),
        INSECT("CARD_SIGNI_CLASS_INSECT", CardSIGNIClassFamily.LIVING),
        ORE("CARD_SIGNI_CLASS_ORE", CardSIGNIClassFamily.NATURE),
        /**
         * ORIGIN is both a class and the name of its own family, and it is the only class in that
         * family.
         */
        ORIGIN("CARD_SIGNI_CLASS_ORIGIN", CardSIGNIClassFamily.ORIGIN),
        PLANT("CARD_SIGNI_CLASS_PLANT", CardSIGNIClassFamily.NATURE),
        PLAYGROUND("CARD_SIGNI_CLASS_PLAYGROUND", CardSIGNIClassFamily.WAR),
        PRIPARA("CARD_SIGNI_CLASS_PRIPARA", CardSIGNIClassFamily.IMAGE),
        RIDING_MACHINE("CARD_SIGNI_CLASS_RIDING_MACHINE", CardSIGNIClassFamily.MACHINE),
        SELENE_GIRLS_ACADEMY("CARD_SIGNI_CLASS_SELENE_GIRLS_ACADEMY", CardSIGNIClassFamily.MACHINE),
        SKY_BEAST("CARD_SIGNI_CLASS_SKY_BEAST", CardSIGNIClassFamily.LIVING),
        SPACE("CARD_SIGNI_CLASS_SPACE", CardSIGNIClassFamily.NATURE),
        TRICK("CARD_SIGNI_CLASS_TRICK", CardSIGNIClassFamily.WAR),
        VALOR("CARD_SIGNI_CLASS_VALOR", CardSIGNIClassFamily.IMAGE),
        VENOM_FANG("CARD_SIGNI_CLASS_VENOM_FANG", CardSIGNIClassFamily.WAR),
        VERMILION("CARD_SIGNI_CLASS_VERMILION", CardSIGNIClassFamily.MACHINE),
        VIRTUAL("CARD_SIGNI_CLASS_VIRTUAL", CardSIGNIClassFamily.MACHINE),
        WATER_BEAST("CARD_SIGNI_CLASS_WATER_BEAST", CardSIGNIClassFamily.LIVING),
        WEAPON("CARD_SIGNI_CLASS_WEAPON", CardSIGNIClassFamily.WAR),
        WISDOM("CARD_SIGNI_CLASS_WISDOM", CardSIGNIClassFamily.IMAGE),

        /**
         * The three faction classes make up the FACTION family, and they are the only classes
         * assigned to it.
         */
        DEFENSE_FACTION("CARD_SIGNI_CLASS_DEFENSE_FACTION", CardSIGNIClassFamily.FACTION),
        STRUGGLE_FACTION("CARD_SIGNI_CLASS_STRUGGLE_FACTION", CardSIGNIClassFamily.FACTION),
        LIBERATION_FACTION("CARD_SIGNI_CLASS_LIBERATION_FACTION", CardSIGNIClassFamily.FACTION);

        private final String label;
        private final CardSIGNIClassFamily family;
        private CardSIGNIClass(String label, CardSIGNIClassFamily family) {
            this.label = LanguageParser.getString(label);
            this.family = family;
        }

        public String getLabel() {
            return label;
        }

        public CardSIGNIClassFamily getClassFamily() {
            return this.family;
        }

        /**
         * Keyed by translated class names; an unknown name returns null, and duplicate
         * translations would stop the enum from initializing.
         */
        private static final Map<String, CardSIGNIClass> mapLabels =
                Arrays.stream(CardSIGNIClass.values()).collect(Collectors.toMap(CardSIGNIClass::getLabel, Function.identity()));
        public static CardSIGNIClass getSIGNIClassByLabel(String label) {
            return mapLabels.get(label);
        }

    }

    /**
     * Enum for card SIGNI class family
     */
    public enum CardSIGNIClassFamily {

        /**
         * Groups SIGNI classes for display. Unlike the class enum, it has no map from label back
         * to a constant.
         */
        IMAGE("CARD_SIGNI_CLASS_FAMILY_IMAGE"),
        LIVING("CARD_SIGNI_CLASS_FAMILY_LIVING"),
        MACHINE("CARD_SIGNI_CLASS_FAMILY_MACHINE"),
        NATURE("CARD_SIGNI_CLASS_FAMILY_NATURE"),
        WAR("CARD_SIGNI_CLASS_FAMILY_WAR"),
        ORIGIN("CARD_SIGNI_CLASS_FAMILY_ORIGIN"),
        FACTION("CARD_SIGNI_CLASS_FAMILY_FACTION");

        private final String label;
        private CardSIGNIClassFamily(String label) {
            this.label = LanguageParser.getString(label);
        }

        public String getLabel() {
            return label;
        }

    }

    /**
     * Tags a class with a generation. CardDataSIGNIClass pairs the two in a record, so the same
     * class with different generations compares as different values.
     */
    public enum CardSIGNIClassGeneration {
        SPIRIT("CARD_SIGNI_CLASS_GENERATION_SPIRIT"),
        PERFORMER("CARD_SIGNI_CLASS_GENERATION_PERFORMER");

        /**
         * Translated text only; this enum has no reverse lookup.
         */
        private final String label;
        private CardSIGNIClassGeneration(String label) {
            this.label = LanguageParser.getString(label);
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Side of a card; it carries no label.
     */
    public enum CardFace {
        FRONT, BACK
    }

    /**
     * The values are distinct powers of two, so several flags fit in one int. For example,
     * LIFEBURST | TRAP = 5, and (5 & TRAP) != 0 detects the trap flag. NONE is the empty set.
     */
    public static class CardFlag {
        public static final int NONE = 0;
        public static final int LIFEBURST = 1;
        public static final int GUARD = 2;
        public static final int TRAP = 4;
        public static final int CRAFT = 8;
        public static final int RELAY = 16;
        public static final int DISSONA = 32;
    }

    /**
     * Bit flags for use timing.
     */
    public static class UseTiming {

        /**
         * Bit values in the same style as CardFlag, so one int can allow several timings. For
         * example, MAIN | ATTACK = 3, and (3 & SPELLCUTIN) == 0 shows that spell cut-in is not
         * included.
         */
        public static final int NONE = 0;
        public static final int MAIN = 1;
        public static final int ATTACK = 2;
        public static final int SPELLCUTIN = 4;

    }

    /**
     * Enum for play format.
     */
    public enum PlayFormat {

        /**
         * The numeric id is separate from the ordinal. KEY_CLASSIC is declared third but has id 5,
         * and each id from 0 to 5 is used exactly once, so getId, not ordinal(), gives the stable
         * number for a format.
         */
        ALLSTAR(0, "FORMAT_ALLSTAR", "allstar"),
        KEY(1, "FORMAT_KEY", "key"),
        KEY_CLASSIC(5, "FORMAT_KEY_CLASSIC", "key_classic"),
        DIVA(2, "FORMAT_DIVA", "diva"),
        ENGLISH(3, "FORMAT_ENGLISH", "english"),
        CHINESE(4, "FORMAT_CHINESE", "chinese");

        private final int id;
        private final String label;
        /**
         * Kept untranslated, as a fixed lowercase token, unlike the localized label.
         */
        private final String shortLabel;
        private PlayFormat(int id, String label, String shortLabel) {
            this.id = id;
            this.label = LanguageParser.getString(label);
            this.shortLabel = shortLabel;
        }

        public int getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getShortLabel() {
            return shortLabel;
        }

        /**
         * Keyed by translated format names; unknown text returns null rather than throwing.
         */
        private static final Map<String, PlayFormat> mapLabels =
                Arrays.stream(PlayFormat.values()).collect(Collectors.toMap(PlayFormat::getLabel, Function.identity()));
        public static PlayFormat getPlayFormatByLabel(String label) {
            return mapLabels.get(label);
        }

        /**
         * Scans all constants for the matching id and returns the first match. Unlike the label
         * lookups, it throws IllegalArgumentException for an unknown id such as 6 or -1 instead of
         * returning null.
         */
        public static PlayFormat getPlayFormatById(int id) {
            return Arrays.stream(PlayFormat.values()).filter(playFormat -> playFormat.getId() == id).findFirst()
                    .orElseThrow(IllegalArgumentException::new);
        }

    }

}
