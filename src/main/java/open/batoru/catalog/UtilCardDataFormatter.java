/*
 * Turns card data into display text and JavaFX cost icons for the catalog. The text helpers wrap
 * values in localized labels and brackets taken from LanguageParser. Power and limit values render
 * as the infinity sign when they are positive infinity. formatCostIcons compares each card's
 * modified cost with its default cost and tints icons to show reductions and increases, with
 * separators between alternative cost lists.
 */
package open.batoru.catalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.data.Card;
import open.batoru.data.CardConst.CardColor;
import open.batoru.data.CardConst.CardLRIGType;
import open.batoru.data.CardConst.CardSIGNIClass;
import open.batoru.data.CardConst.CardSIGNIClassFamily;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardDataColor;
import open.batoru.data.CardDataLRIGType;
import open.batoru.data.CardDataSIGNIClass;
import open.batoru.data.Cost;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ModifiableString;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

public class UtilCardDataFormatter {

    public static String formatType(CardType cardType) {
        return LanguageParser.getString("CARD_INFO_BRACKET_1L")
                + cardType.getLabel()
                + LanguageParser.getString("CARD_INFO_BRACKET_1R");
    }

    public static String formatLevel(int cardLevel) {
        return LanguageParser.getString("CARD_INFO_LEVEL")
                + " "
                + cardLevel;
    }

    /**
     * Finite values are rounded with no decimals, so 12000.0 prints as "12000"; positive infinity
     * prints as the infinity sign.
     */
    public static String formatPower(double cardPower) {
        return LanguageParser.getString("CARD_INFO_POWER")
                + " "
                + (cardPower != Double.POSITIVE_INFINITY ? String.format("%.0f", cardPower) : "\u221E");
    }

    public static String formatCoins(int cardCoins) {
        return LanguageParser.getString("CARD_INFO_COINS")
                + " +"
                + cardCoins;
    }

    public static String formatCost(int cardCost) {
        return LanguageParser.getString("CARD_INFO_COST")
                + " "
                + cardCost;
    }

    /**
     * showSign adds "+" only to finite values: 3 with showSign true gives "+3", and infinity never
     * gets a sign.
     */
    public static String formatLimit(double cardLimit, boolean showSign) {
        return LanguageParser.getString("CARD_INFO_LIMIT")
                + " "
                + (cardLimit != Double.POSITIVE_INFINITY ? (!showSign ? "" : "+") + String.format("%.0f", cardLimit) : "\u221E");
    }

    /**
     * Entry 0 of extraColorsText mirrors the leading label and is skipped when joining. Two
     * colours join with their full labels; from the third colour on, every label longer than one
     * character is shortened. Trace for [A, B, C]: at i=1, B is added; at i=2, the lead is rebuilt
     * from A's short label, entry 1 becomes B's short label, and C's short label follows.
     */
    public static String formatColor(CardDataColor dataCardColor) {
        List<CardColor> value = dataCardColor.getValue();
        CardColor primaryColor = dataCardColor.getPrimaryValue();
        ArrayList<String> extraColorsText = new ArrayList<>();
        StringBuilder stringColor = new StringBuilder();
        // A colorless primary is left out when other colours follow; a card that is only colorless
        // still shows it.
        if (primaryColor != CardColor.COLORLESS || value.size() == 1) {
            stringColor.append(primaryColor.getLabel());
            extraColorsText.add(stringColor.toString());
        }
        for (int i = 1; i < value.size(); i++) {
            CardColor color = value.get(i);
            // When the primary was left out, the first following colour becomes the lead. Its
            // entry in extraColorsText lands at index 0 and is therefore not repeated. For
            // example, [COLORLESS, A, B] gives "A / B".
            if (stringColor.isEmpty()) {
                stringColor.append(color.getLabel());
            }
            switch (extraColorsText.size()) {
                case 1:
                    extraColorsText.add(color.getLabel());
                    break;
                case 2:
                    // Rebuilding the lead discards any earlier text and restarts from the primary
                    // colour, now in short form.
                    stringColor = new StringBuilder(primaryColor.getLabel().length() > 1 ? primaryColor.getDisplayShortLabel() : primaryColor.getLabel());
                    extraColorsText.set(1, value.get(1).getDisplayShortLabel());
                    // falls through: from the third color on, short labels are used
                default:
                    extraColorsText.add(color.getLabel().length() > 1 ? color.getDisplayShortLabel() : color.getLabel());
                    break;
            }
        }
        for (int i = 1; i < extraColorsText.size(); i++) {
            stringColor.append(" / ").append(extraColorsText.get(i));
        }
        return stringColor.toString();
    }

    /**
     * Returns an empty string when the primary type is NO_LRIG_LIMIT. Otherwise the primary type
     * comes first, followed by every other type that matches, in enum declaration order, inside
     * the second bracket pair. The localized "limited" note is appended after the bracket when
     * requested.
     */
    public static String formatLRIGType(CardDataLRIGType dataCardLRIGType, boolean isLimitedText) {
        CardLRIGType primaryLRIGType = dataCardLRIGType.getPrimaryValue();
        if (primaryLRIGType != CardLRIGType.NO_LRIG_LIMIT) {
            StringBuilder stringLRIGType = new StringBuilder(LanguageParser.getString("CARD_INFO_BRACKET_2L")
                    + primaryLRIGType.getLabel());
            for (CardLRIGType cardLRIGType : CardLRIGType.values()) {
                if (dataCardLRIGType.matches(cardLRIGType) && cardLRIGType != primaryLRIGType) {
                    stringLRIGType.append(" / ").append(cardLRIGType.getLabel());
                }
            }
            stringLRIGType.append(LanguageParser.getString("CARD_INFO_BRACKET_2R"));
            if (isLimitedText) {
                stringLRIGType.append(" ").append(LanguageParser.getString("CARD_INFO_LRIG_LIMITED"));
            }
            return stringLRIGType.toString();
        }
        return "";
    }

    /**
     * Lists only the classes that belong to the primary value's generation, each in brackets. A
     * newline precedes every entry other than the primary. Returns an empty string when there is
     * no primary class.
     */
    public static String formatSIGNIClass(CardDataSIGNIClass dataCardSIGNIClass) {
        CardDataSIGNIClass.CardSIGNIClassValue primarySIGNIClass = dataCardSIGNIClass.getPrimaryValue();
        if (primarySIGNIClass == null) {
            return "";
        }
        StringBuilder stringSIGNIClass = new StringBuilder();
        for (CardDataSIGNIClass.CardSIGNIClassValue cardSIGNIClassValue : dataCardSIGNIClass.getValue()) {
            if (dataCardSIGNIClass.matchesExact(primarySIGNIClass.generation(), cardSIGNIClassValue.cardSIGNIClass())) {
                if (!cardSIGNIClassValue.equals(primarySIGNIClass)) {
                    stringSIGNIClass.append("\n");
                }
                stringSIGNIClass.append(LanguageParser.getString("CARD_INFO_BRACKET_2L"))
                        .append(cardSIGNIClassValue.cardSIGNIClass().getLabel())
                        .append(LanguageParser.getString("CARD_INFO_BRACKET_2R"));
            }
        }
        return stringSIGNIClass.toString();
    }

    /**
     * Emits one bracketed family per distinct family label within the primary generation.
     * Duplicates are skipped by searching the text built so far for the label. Every family except
     * FACTION is followed by the generation label.
     */
    public static String formatSIGNIClassFamily(CardDataSIGNIClass dataCardSIGNIClass) {
        CardDataSIGNIClass.CardSIGNIClassValue primarySIGNIClass = dataCardSIGNIClass.getPrimaryValue();
        if (primarySIGNIClass == null) {
            return "";
        }
        StringBuilder stringSIGNIClassFamily = new StringBuilder();
        for (CardDataSIGNIClass.CardSIGNIClassValue cardSIGNIClassValue : dataCardSIGNIClass.getValue()) {
            CardSIGNIClassFamily family = cardSIGNIClassValue.cardSIGNIClass().getClassFamily();
            if (dataCardSIGNIClass.matchesExact(primarySIGNIClass.generation(), cardSIGNIClassValue.cardSIGNIClass())
                    && !stringSIGNIClassFamily.toString().contains(family.getLabel())) {
                if (!cardSIGNIClassValue.equals(primarySIGNIClass)) {
                    stringSIGNIClassFamily.append("\n");
                }
                stringSIGNIClassFamily.append(LanguageParser.getString("CARD_INFO_BRACKET_3L"))
                        .append(family.getLabel());
                if (family != CardSIGNIClassFamily.FACTION) {
                    stringSIGNIClassFamily.append(" ").append(primarySIGNIClass.generation().getLabel());
                }
                stringSIGNIClassFamily.append(LanguageParser.getString("CARD_INFO_BRACKET_3R"));
            }
        }
        return stringSIGNIClassFamily.toString();
    }

    /**
     * Gives "family : class", except for ORIGIN, which is shown by its label alone.
     */
    public static String formatSIGNIClassMaskedSingle(CardSIGNIClass cardSIGNIClass) {
        if (cardSIGNIClass != CardSIGNIClass.ORIGIN) {
            return cardSIGNIClass.getClassFamily().getLabel() + " : " + cardSIGNIClass.getLabel();
        } else {
            return CardSIGNIClass.ORIGIN.getLabel();
        }
    }

    /**
     * Appends icons for each modified cost list to the shared container. An ener cost shows one
     * icon per character of its modified string. When a colour's total count fell below the
     * default, every icon of that colour is light green. Otherwise the icons beyond the default
     * count are deep red; for example, default "RR" modified to "RRR" turns only the third icon
     * red.
     */
    public static void formatCostIcons(TilePane containerIcons, Card cardObject, List<AbilityCostList> dataCostListsModified) {
        List<AbilityCostList> dataCostListsDefault = cardObject.getCostAsDataCostLists();
        for (int i = 0; i < dataCostListsModified.size(); i++) {
            AbilityCostList costList = dataCostListsModified.get(i);
            for (AbilityCost cost : costList.getDataArray()) {
                if (cost instanceof EnerCost enerCost) {
                    ModifiableString modCost = enerCost.getCostString();
                    String costStringDefault = modCost.getDefaultValue();
                    String costStringModified = modCost.getValue();
                    Map<CardColor, Integer> mapDefault = Cost.getMappedColorsCount(costStringDefault);
                    Map<CardColor, Integer> mapModified = Cost.getMappedColorsCount(costStringModified);
                    Map<CardColor, Integer> mapCounted = new HashMap<>();
                    for (char c : costStringModified.toCharArray()) {
                        CardColor color = CardColor.getColorByShortLabel(c);
                        Background background = null;
                        if (mapModified.get(color) < mapDefault.get(color)) {
                            background = UIConst.Style.BACKGROUND_GREEN_LIGHT;
                        } else {
                            int count = mapCounted.merge(color, 1, Integer::sum);
                            if (count > mapDefault.get(color)) {
                                background = UIConst.Style.BACKGROUND_RED_DEEP;
                            }
                        }
                        addEnerIcon(containerIcons, background, ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(color)));
                    }
                    // A colour removed entirely (modified count 0, default count nonzero) still
                    // shows a light-green icon from its "0" variant, marking the reduction.
                    mapModified.entrySet().stream()
                            .filter(entry -> entry.getValue() == 0 && mapDefault.get(entry.getKey()) != 0)
                            .forEach(entry -> addEnerIcon(containerIcons, UIConst.Style.BACKGROUND_GREEN_LIGHT, ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(entry.getKey()) + "0")));
                } else if (cost instanceof CoinCost) {
                    ModifiableInteger modCost = cost.getModifiableCostMinCount();
                    int tempDefault = modCost.getDefaultValue();
                    int tempModified = modCost.getValue();
                    // A positive minimum count shows that many coin icons. A count of zero shows a
                    // single "coin0" icon on light green.
                    if (cost.getCostMinCount() > 0) {
                        for (int j = 0; j < cost.getCostMinCount(); j++) {
                            containerIcons.getChildren().add(new ImageView(ImageCache.INSTANCE.getImageIcon("coin")));
                        }
                    } else {
                        StackPane containerIcon = new StackPane();
                        containerIcon.setBackground(UIConst.Style.BACKGROUND_GREEN_LIGHT);
                        containerIcon.getChildren().add(new ImageView(ImageCache.INSTANCE.getImageIcon("coin0")));
                        containerIcons.getChildren().add(containerIcon);
                    }
                }
            }
            // Emptiness is checked on the whole container, which is shared by all lists. Once any
            // icon exists, a separator follows every list except the last.
            if (!containerIcons.getChildren().isEmpty()) {
                if (i != dataCostListsModified.size() - 1) {
                    addSeparator(containerIcons);
                }
            } else {
                // An empty container means there is nothing to display yet, so a zero-cost icon is
                // shown in the card's primary colour. LRIG_ASSIST cards use colorless instead.
                CardColor color = cardObject.getType() != CardType.LRIG_ASSIST
                        ? cardObject.getColor().getPrimaryValue()
                        : CardColor.COLORLESS;
                containerIcons.getChildren().add(new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(color) + "0")));
                // A card with two default cost lists and two base colours gets a second zero icon,
                // in its last base colour, after a separator.
                if (dataCostListsDefault.size() == 2 && cardObject.getColor().getBaseValue().size() == 2) {
                    addSeparator(containerIcons);
                    containerIcons.getChildren().add(new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(cardObject.getColor().getBaseValue().getLast()) + "0")));
                }
            }
        }
    }

    private static void addSeparator(TilePane containerIcons) {
        Text textSeparator = new Text(" / ");
        // Separators in the container with id "game" are drawn white; elsewhere the Text default
        // fill is kept.
        if ("game".equals(containerIcons.getId())) {
            textSeparator.setFill(Color.WHITE);
        }
        containerIcons.getChildren().add(textSeparator);
    }

    private static void addEnerIcon(TilePane containerIcons, Background background, Image icon) {
        StackPane containerIcon = new StackPane();
        if (background != null) {
            containerIcon.setBackground(background);
        }
        ImageView imageIcon = new ImageView(icon);
        // Ener icons are fixed at 20×20, while the coin icons above keep the image's own size.
        imageIcon.setFitWidth(20);
        imageIcon.setFitHeight(20);
        containerIcon.getChildren().add(imageIcon);
        containerIcons.getChildren().add(containerIcon);
    }
}
