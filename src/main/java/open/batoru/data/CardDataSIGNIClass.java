package open.batoru.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.parsers.LanguageParser;

/**
 * Card data class for SIGNI class.
 */
public class CardDataSIGNIClass extends ModifiableList<CardDataSIGNIClass.CardSIGNIClassValue>
        implements CardData<CardDataSIGNIClass.CardSIGNIClassValue> {

    /**
     * Starts with an empty list of classes.
     */
    public CardDataSIGNIClass() {
        super(List.of());
    }

    /**
     * Creates a copy holding the SIGNI classes of another instance.
     * @param dataSIGNIClass Source data.
     */
    public CardDataSIGNIClass(CardDataSIGNIClass dataSIGNIClass) {
        // Built from the source's getValue(), not from getBaseValue().
        super(dataSIGNIClass.getValue());
    }

    public CardDataSIGNIClass(List<CardSIGNIClassValue> listSIGNIClasses) {
        super(listSIGNIClasses);
    }

    /**
     * Sets the SIGNI class of this card.
     * @param generation SIGNI class generation.
     * @param cardSIGNIClasses List of SIGNI classes.
     */
    public void set(CardConst.CardSIGNIClassGeneration generation, CardConst.CardSIGNIClass... cardSIGNIClasses) {
        // Every class is paired with the same generation. Passing no classes sets an empty base
        // list, which replaces any previous base value.
        List<CardSIGNIClassValue> list = new ArrayList<>();
        for(CardConst.CardSIGNIClass cardSIGNIClass : cardSIGNIClasses) {
            list.add(new CardSIGNIClassValue(generation, cardSIGNIClass));
        }
        setBaseValue(list);
    }

    /**
     * Verifies if this SIGNI card has a certain SIGNI class.
     * @param cardSIGNIClass The target SIGNI class.
     * @return True if the card has this SIGNI class.
     */
    public boolean matches(CardConst.CardSIGNIClass cardSIGNIClass) {
        // Compares the class only, ignoring generation.
        return getValue().stream().anyMatch(v -> v.cardSIGNIClass() == cardSIGNIClass);
    }

    public boolean matches(CardConst.CardSIGNIClass... cardSIGNIClasses) {
        // True if any one of the given classes is present, regardless of generation. Passing no
        // classes always yields false.
        return getValue().stream().map(CardSIGNIClassValue::cardSIGNIClass).anyMatch(List.of(cardSIGNIClasses)::contains);
    }

    /**
     * Only values of the given generation are considered, so a class held under the other
     * generation does not count.
     */
    public boolean matchesExact(CardConst.CardSIGNIClassGeneration generation, CardConst.CardSIGNIClass... cardSIGNIClasses) {
        return getValue().stream().filter(v -> v.generation() == generation).map(CardSIGNIClassValue::cardSIGNIClass)
                .anyMatch(List.of(cardSIGNIClasses)::contains);
    }

    /**
     * Verifies if this SIGNI card has a certain SIGNI class.
     * @param dataSIGNIClass The target SIGNI class.
     * @return True if the card has this SIGNI class.
     */
    public boolean matches(CardDataSIGNIClass dataSIGNIClass) {
        // Compares whole records, so generation and class must both match. If either side is
        // empty, the result is false.
        return this.getValue().stream().anyMatch(dataSIGNIClass.getValue()::contains);
    }

    @Override
    public CardSIGNIClassValue getPrimaryValue() {
        // Reads the base value, not getValue(), and returns null when no class has been set.
        return !getBaseValue().isEmpty() ? getBaseValue().get(0) : null;
    }

    /**
     * Checks if the given list contains two SIGNI cards that share no class.
     * @param data List of SIGNI cards.
     * @return True if at least two cards of the list have no class in common.
     */
    public static boolean containsTwoWithoutCommonClass(DataTable<CardIndex> data) {
        // Fewer than two cards cannot form a pair. Each unordered pair is checked once, in O(n²)
        // comparisons.
        if(data == null || data.size() < 2) return false;
        for(int i = 0; i < data.size() - 1; i++) {
            CardDataSIGNIClass first = data.get(i).getIndexedInstance().getSIGNIClass();
            for(int j = i + 1; j < data.size(); j++) {
                CardDataSIGNIClass second = data.get(j).getIndexedInstance().getSIGNIClass();
                // Uses the record-equality match, so two cards with the same class but different
                // generations count as having nothing in common.
                if(!first.matches(second)) return true;
            }
        }
        return false;
    }

    /**
     * Checks if any two of the given SIGNI cards share at least one class.
     * @param data List of SIGNI cards.
     * @return True if two cards of the list have a common class.
     */
    public static boolean shareCommonClass(DataTable<CardIndex> data) {
        // Fewer than two cards cannot form a pair.
        if(data == null || data.size() < 2) return false;
        for(int i = 0; i < data.size() - 1; i++) {
            // Set membership uses record equality, so a shared class only counts if its generation
            // also matches.
            Set<CardSIGNIClassValue> first = new HashSet<>(data.get(i).getIndexedInstance().getSIGNIClass().getValue());
            for(int j = i + 1; j < data.size(); j++) {
                Set<CardSIGNIClassValue> second = new HashSet<>(data.get(j).getIndexedInstance().getSIGNIClass().getValue());
                for(CardSIGNIClassValue cardSIGNIClassValue : first) {
                    if(second.contains(cardSIGNIClassValue)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the number of different SIGNI classes in a given list of SIGNI cards.
     * @param data List of SIGNI cards.
     * @return Number of different SIGNI classes.
     */
    public static int getClassesCount(DataTable<CardIndex> data) {
        // Null or empty input counts as zero classes.
        if(data == null || data.isEmpty() || data.get() == null) return 0;
        // Holds distinct (generation, class) pairs. For example, one card with (SPIRIT, ANGEL) and
        // another with (PERFORMER, ANGEL) give 2.
        Set<CardSIGNIClassValue> unique = new HashSet<>();
        for(int i = 0; i < data.size(); i++) {
            CardIndex cardIndex = data.get(i);
            unique.addAll(cardIndex.getIndexedInstance().getSIGNIClass().getValue());
        }
        return unique.size();
    }

    /**
     * Record equality and hashing cover both fields, which is what the set and match checks above
     * rely on.
     */
    public record CardSIGNIClassValue(CardConst.CardSIGNIClassGeneration generation,
                                      CardConst.CardSIGNIClass cardSIGNIClass) implements Comparable<CardSIGNIClassValue> {

        @Override
        public int compareTo(CardSIGNIClassValue o) {
            // Sorts by translated class label using the language collator, so the order can change
            // with the language. Ties are broken by generation in declaration order, SPIRIT before
            // PERFORMER.
            return Comparator.comparing((CardSIGNIClassValue t) -> t.cardSIGNIClass().getLabel(), LanguageParser.getCollator())
                    .thenComparing(t -> t.generation)
                    .compare(this, o);
        }
    }

}
