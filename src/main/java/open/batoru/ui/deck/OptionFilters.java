/*
 * Supplies the option lists for the catalog filter controls and converts a chosen label back into
 * a filter value. Every list starts with the localized "any" entry, which the set and restriction
 * parsers detect by comparing first characters. Labels come from CardConst enums, the set parser
 * and language strings, so each parse method only works with the same localized strings used to
 * build its list.
 */
package open.batoru.ui.deck;

import java.util.Arrays;
import java.util.function.UnaryOperator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TextFormatter;

import open.batoru.catalog.SearchFilter;
import open.batoru.data.CardConst;
import open.batoru.parsers.CardSetsParser;
import open.batoru.parsers.LanguageParser;
import open.batoru.parsers.RestrictedCardsParser;

public class OptionFilters
{

    /**
     * Rejects any edit whose inserted text contains a non-digit; deletions pass because their
     * inserted text is empty. Pasting "12a" is refused and "12" is accepted.
     */
    public static TextFormatter<UnaryOperator<TextFormatter.Change>> formatterNumerical()
    {
        return new TextFormatter<>(change -> (change.getText().matches("[0-9]*")) ? change : null);
    }

    /**
     * TOKEN is left out of the type choices.
     */
    public static ObservableList<String> getTypeList()
    {
        final ObservableList<String> options = FXCollections.observableArrayList();
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        for (final CardConst.CardType cardType : CardConst.CardType.values())
            if (cardType != CardConst.CardType.TOKEN)
                options.add(cardType.getLabel());
        return options;
    }

    public static ObservableList<String> getColorList()
    {
        final ObservableList<String> options = FXCollections.observableArrayList();
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        for (final CardConst.CardColor cardColor : CardConst.CardColor.values())
            options.add(cardColor.getLabel());
        return options;
    }

    public static ObservableList<String> getLRIGTypeList()
    {
        final ObservableList<String> options = FXCollections.observableArrayList();
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        for (final CardConst.CardLRIGType cardLRIGType : CardConst.CardLRIGType.values())
            options.add(cardLRIGType.getLabel());

        FXCollections.sort(options, (s1, s2) -> { // place translated "any"/"no limit" and "White Room" options at the start and end of the list respectively
            // The resulting order is any, no limit, the remaining types by collator, then white
            // room. For example, comparing no limit with any falls through to the next branch and
            // returns 1, so any stays first.
            if (s1.equals(LanguageParser.getString("CATALOG_FILTER_ANY")) || (s1.equals(LanguageParser.getString("CARD_LRIG_TYPE_NO_LIMIT")) && !s2.equals(LanguageParser.getString("CATALOG_FILTER_ANY"))))
                return -1;
            else if (s2.equals(LanguageParser.getString("CATALOG_FILTER_ANY")) || s2.equals(LanguageParser.getString("CARD_LRIG_TYPE_NO_LIMIT")) || s1.equals(LanguageParser.getString("CARD_LRIG_TYPE_WHITE_ROOM")))
                return 1;
            else if (s2.equals(LanguageParser.getString("CARD_LRIG_TYPE_WHITE_ROOM")))
                return -1;
            // Only labels that are none of the special entries reach this step, and they are
            // ordered by the current language's collator rather than by raw character codes.
            return LanguageParser.getCollator().compare(s1, s2);
        });

        return options;
    }

    public static ObservableList<String> getSIGNIClassList()
    {
        final ObservableList<String> options = FXCollections.observableArrayList();
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        for (final CardConst.CardSIGNIClass cardSIGNIClass : CardConst.CardSIGNIClass.values())  // Fetch CARD_SIGNI_CLASS list
            options.add(cardSIGNIClass.getLabel());

        FXCollections.sort(options, (s1, s2) -> { // place translated "any" option at the start of the list
            if (s1.equals(LanguageParser.getString("CATALOG_FILTER_ANY")))
                return -1;
            else if (s2.equals(LanguageParser.getString("CATALOG_FILTER_ANY")))
                return 1;
            return LanguageParser.getCollator().compare(s1, s2);
        });

        return options;
    }

    public static ObservableList<String> getSetsList()
    {
        final ObservableList<String> options = FXCollections.observableArrayList();
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        // Set options follow "any" in the order the set parser returns them, without sorting.
        options.addAll(CardSetsParser.getSetsAsOptionArray());
        return options;
    }

    /**
     * The simultaneous and unreleased entries are resolved by parseSpecialRestrictOptionFilter;
     * the remaining entries go through the RestrictType label lookup in parseRestrictOptionFilter.
     */
    public static ObservableList<String> getRestrictList()
    {
        final ObservableList<String> options = FXCollections.observableArrayList();
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        options.add(LanguageParser.getString("CATALOG_FILTER_RESTRICT_UP_TO_TWO"));
        options.add(LanguageParser.getString("CATALOG_FILTER_RESTRICT_SIMULTANEOUS"));
        options.add(LanguageParser.getString("CATALOG_FILTER_RESTRICT_DISABLED"));
        options.add(LanguageParser.getString("CATALOG_FILTER_RESTRICT_UNRELEASED"));
        options.add(LanguageParser.getString("CATALOG_FILTER_RESTRICT_TOKEN"));
        return options;
    }

    public static ObservableList<String> getFormatList()
    {
        final ObservableList<String> options = FXCollections.observableArrayList();
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        for (final CardConst.PlayFormat playFormat : CardConst.PlayFormat.values())
            options.add(playFormat.getLabel());
        return options;
    }

    public static int parseNumberOptionFilter(String value)
    {
        // Empty text means no number constraint and maps to SearchFilter.ANY_NUMBER; other text
        // goes to Integer.parseInt, which throws NumberFormatException for text outside the int
        // range.
        return value.isEmpty() ? SearchFilter.ANY_NUMBER : Integer.parseInt(value);
    }

    public static String parseSetOptionFilter(String value)
    {
        // Any label whose first character differs from that of the "any" label is treated as a set
        // and reduced to its prefix; a match returns the empty string. An empty value throws from
        // charAt.
        return value.charAt(0) != LanguageParser.getString("CATALOG_FILTER_ANY").charAt(0) ? CardSetsParser.getSetPrefix(value) : "";
    }

    public static RestrictedCardsParser.RestrictType parseRestrictOptionFilter(String value)
    {
        if (value.charAt(0) == LanguageParser.getString("CATALOG_FILTER_ANY").charAt(0))
            return RestrictedCardsParser.RestrictType.NONE;
        else if (value.equals(LanguageParser.getString("CATALOG_FILTER_RESTRICT_SIMULTANEOUS")) || value.equals(LanguageParser.getString("CATALOG_FILTER_RESTRICT_UNRELEASED")))
            return RestrictedCardsParser.RestrictType.NONE; // handled separately

        // Scans RestrictType values from index 1 for a label equal to value; if several labels
        // matched, the last one would win.
        int arrayId = 0;
        // the first restrict type is the fallback when no label matches
        for (int i = 1; i < RestrictedCardsParser.RestrictType.values().length; i++)
            if (value.equals(RestrictedCardsParser.RestrictType.values()[i].getLabel()))
                arrayId = i;
        return RestrictedCardsParser.RestrictType.values()[arrayId];
    }

    /**
     * Returns a special type exactly for the two labels that parseRestrictOptionFilter maps to
     * NONE, and null for everything else, including the "any" entry.
     */
    public static RestrictedCardsParser.SpecialRestrictType parseSpecialRestrictOptionFilter(String value)
    {
        if (value.charAt(0) == LanguageParser.getString("CATALOG_FILTER_ANY").charAt(0))
            return null;
        else if (value.equals(LanguageParser.getString("CATALOG_FILTER_RESTRICT_SIMULTANEOUS")))
            return RestrictedCardsParser.SpecialRestrictType.SIMULTANEOUS;
        else if (value.equals(LanguageParser.getString("CATALOG_FILTER_RESTRICT_UNRELEASED")))
            return RestrictedCardsParser.SpecialRestrictType.UNRELEASED;
        return null;
    }

    public static CardConst.PlayFormat parseFormatOptionFilter(String value)
    {
        // Exact label match over the PlayFormat values, first match wins; the "any" entry or any
        // unknown text gives null.
        return Arrays.stream(CardConst.PlayFormat.values()).filter(playFormat -> playFormat.getLabel().equals(value)).findFirst().orElse(null);
    }
}
