/*
 * Holds the catalog's current search criteria and recomputes which catalog cards stay listed
 * whenever one of them changes. Each setter stores its value and then calls applyFilter.
 * applyFilter resets the catalog's sorting list and scroll, keeps only the cards that pass every
 * check, and reports the resulting count. applyFiltersInLockedState lets a batch of setters run
 * without refiltering, then filters once at the end. The image-set prefix and the "??" search text
 * also set the catalog's image-set bias.
 */
package open.batoru.catalog;

import java.util.ArrayList;
import java.util.List;

import open.batoru.data.Card;
import open.batoru.data.CardConst.CardColor;
import open.batoru.data.CardConst.CardLRIGType;
import open.batoru.data.CardConst.CardSIGNIClass;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.data.Cost;
import open.batoru.parsers.RestrictedCardsParser.RestrictType;
import open.batoru.parsers.RestrictedCardsParser.SpecialRestrictType;

public class SearchFilter {

    /**
     * Sentinel for level, power and cost meaning the criterion is switched off.
     */
    public static final int ANY_NUMBER = -1;

    @FunctionalInterface
    public interface LockedFiltersAction {

        void exec(SearchFilter filter);
    }

    @FunctionalInterface
    public interface AlternativeCardFilter {

        boolean check(Card c);
    }

    public record AdvancedKeywordFilter(String keywordText, AlternativeCardFilter alternativeCardFilter) {

    }

    private enum SearchMode {
        NAME, DESCRIPTION, IMAGESET
    }

    private final Catalog catalog;
    private String filterSearchText = "";
    private int filterLevel = ANY_NUMBER;
    private int filterPower = ANY_NUMBER;
    private int filterCost = ANY_NUMBER;
    private CardType filterType;
    /**
     * Slot 0 is set by filterColor and slot 1 by filterColor2; null means the slot is unused, and
     * checkFilterColor combines both slots.
     */
    private final CardColor[] filterColor = new CardColor[2];
    private CardLRIGType filterLRIGType;
    private CardSIGNIClass filterClass;
    private String filterSets = "";
    private RestrictType filterRestrict = RestrictType.NONE;
    /**
     * Tri-state: null accepts any card, while true or false requires cards to have or lack a Life
     * Burst.
     */
    private Boolean filterLifeBurst = null;
    private Boolean filterGuard = null;
    private PlayFormat filterFormat = null;
    private final ArrayList<AdvancedKeywordFilter> listAdvancedKeywordFilters = new ArrayList<>();
    private boolean invertKeywordFilters;
    private SpecialRestrictType filterRestrictSpecial;
    private SearchMode filterSearchMode = SearchMode.NAME;
    /**
     * While true, applyFilter returns at once; it is only set inside applyFiltersInLockedState.
     */
    private boolean isLocked;

    public SearchFilter(Catalog catalog) {
        this.catalog = catalog;
    }

    /**
     * Runs the action with applyFilter suppressed, so that several setters called on the filter
     * cost a single filtering pass, which runs after the lock is cleared.
     */
    public void applyFiltersInLockedState(LockedFiltersAction handlerFilters) {
        isLocked = true;
        handlerFilters.exec(this);
        isLocked = false;
        applyFilter();
    }

    /**
     * "!!" selects description search and "??" selects image-set search, with the two-character
     * prefix stripped; any other text is a name search. For example, "!!Draw" searches
     * descriptions for "draw".
     */
    public void search(String newValue) {
        filterSearchText = newValue;
        if (newValue.startsWith("!!")) {
            filterSearchText = filterSearchText.substring(2).toLowerCase();
            filterSearchMode = SearchMode.DESCRIPTION;
            catalog.setImageSetBias(filterSets);
        } else if (newValue.startsWith("??")) {
            // Image-set text is not lowercased, so it is matched case-sensitively and is also
            // passed as the image-set bias.
            filterSearchText = filterSearchText.substring(2);
            filterSearchMode = SearchMode.IMAGESET;
            catalog.setImageSetBias(filterSearchText);
        } else {
            filterSearchText = filterSearchText.toLowerCase();
            filterSearchMode = SearchMode.NAME;
            catalog.setImageSetBias(filterSets);
        }
        applyFilter();
    }

    public void filterToggleKeyword(AdvancedKeywordFilter advancedFilter) {
        // Record equality decides the toggle: an entry with the same keyword text and an equal
        // alternative filter is removed instead of being added twice.
        if (!listAdvancedKeywordFilters.contains(advancedFilter)) {
            listAdvancedKeywordFilters.add(advancedFilter);
        } else {
            listAdvancedKeywordFilters.remove(advancedFilter);
        }
        applyFilter();
    }

    public void filterToggleInvertKeywords() {
        invertKeywordFilters = !invertKeywordFilters;
        applyFilter();
    }

    public void clearKeywordFilter() {
        listAdvancedKeywordFilters.clear();
        invertKeywordFilters = false;
        applyFilter();
    }

    public void filterLevel(int level) {
        filterLevel = level;
        applyFilter();
    }

    public void filterPower(int power) {
        // The value is entered in thousands: 5 becomes 5000, which checkFilterPower matches as the
        // band [5000, 6000).
        filterPower = power == ANY_NUMBER ? ANY_NUMBER : power * 1000;
        applyFilter();
    }

    public void filterCost(int cost) {
        filterCost = cost;
        applyFilter();
    }

    public void filterType(CardType cardType) {
        filterType = cardType;
        applyFilter();
    }

    public void filterColor(CardColor color) {
        filterColor[0] = color;
        applyFilter();
    }

    public void filterColor2(CardColor color) {
        filterColor[1] = color;
        applyFilter();
    }

    public void filterLRIGType(CardLRIGType cardLRIGType) {
        filterLRIGType = cardLRIGType;
        applyFilter();
    }

    public void filterClass(CardSIGNIClass cardSIGNIClass) {
        filterClass = cardSIGNIClass;
        applyFilter();
    }

    public void filterSets(String imageSetPrefix) {
        filterSets = imageSetPrefix;
        catalog.setImageSetBias(filterSets);
        applyFilter();
    }

    public void filterRestrict(RestrictType restrictType, SpecialRestrictType specialRestrictType) {
        filterRestrict = restrictType;
        filterRestrictSpecial = specialRestrictType;
        applyFilter();
    }

    /**
     * An indeterminate state with set false changes nothing and skips refiltering. An
     * indeterminate state with set true clears the criterion, and any other state requires an
     * exact match.
     */
    public void filterLifeBurst(boolean indeterminate, boolean set) {
        if (indeterminate) {
            if (!set) {
                return;
            }
            filterLifeBurst = null;
        } else {
            filterLifeBurst = set;
        }
        applyFilter();
    }

    public void filterGuard(boolean indeterminate, boolean set) {
        if (indeterminate) {
            if (!set) {
                return;
            }
            filterGuard = null;
        } else {
            filterGuard = set;
        }
        applyFilter();
    }

    public void filterFormat(PlayFormat playFormat) {
        filterFormat = playFormat;
        applyFilter();
    }

    public PlayFormat getFilterFormat() {
        return filterFormat;
    }

    private void applyFilter() {
        if (isLocked) {
            return;
        }
        // The sorting list is reset before each pass, so the previous result does not feed into
        // the next pass.
        catalog.resetSortingList();
        catalog.resetCatalogScroll();
        List<Card> listFiltered = new ArrayList<>();
        for (Card c : catalog.getSortingList()) {
            if (checkFilterSearchText(c)
                    && checkFilterAdvancedKeywords(c)
                    && checkFilterLevel(c)
                    && checkFilterPower(c)
                    && checkFilterCost(c)
                    && checkFilterType(c)
                    && checkFilterColor(c)
                    && checkFilterLRIGType(c)
                    && checkFilterClass(c)
                    && checkFilterImageSets(c)
                    && checkFilterRestrict(c)
                    && checkFilterLifeBurst(c)
                    && checkFilterGuard(c)
                    && checkFilterFormat(c)) {
                listFiltered.add(c);
            }
        }
        // The sorting list is replaced only when at least one card was removed; if every card
        // passed, the reset list is kept as is.
        if (listFiltered.size() != catalog.getSortingList().size()) {
            catalog.updateSortingList(listFiltered);
        }
        catalog.updateCardsCountMessage(listFiltered.size());
    }

    private boolean checkFilterSearchText(Card c) {
        // Only the branch for the active mode can be true. Because contains("") is true, an empty
        // search text accepts every card in name and description mode.
        return (filterSearchMode == SearchMode.NAME && (c.getOriginalName().toLowerCase().contains(filterSearchText)
                || c.getName().toLowerCase().contains(filterSearchText) || c.getAltNames().toLowerCase().contains(filterSearchText)))
                || (filterSearchMode == SearchMode.DESCRIPTION && c.getDescription().toLowerCase().contains(filterSearchText))
                || (filterSearchMode == SearchMode.IMAGESET && c.getImageSets().getDataArray().stream().anyMatch(imageSet -> imageSet.contains(filterSearchText)));
    }

    private boolean checkFilterAdvancedKeywords(Card c) {
        // Every toggled keyword must hold. A card satisfies a keyword when its case-sensitive
        // description contains the text, or when the optional alternative filter accepts it.
        // Inversion requires every keyword to fail instead.
        return listAdvancedKeywordFilters.isEmpty()
                || listAdvancedKeywordFilters.stream().allMatch(advancedFilter -> invertKeywordFilters != (c.getDescription().contains(advancedFilter.keywordText())
                || (advancedFilter.alternativeCardFilter() != null && advancedFilter.alternativeCardFilter().check(c))));
    }

    private boolean checkFilterLevel(Card c) {
        // Because && binds tighter than ||, an active level filter also rejects ARTS, SPELL, KEY
        // and PIECE cards, even when their level is equal.
        return filterLevel == ANY_NUMBER || c.getLevel() == filterLevel
                && c.getType() != CardType.ARTS && c.getType() != CardType.SPELL && c.getType() != CardType.KEY && c.getType() != CardType.PIECE;
    }

    private boolean checkFilterPower(Card c) {
        return filterPower == ANY_NUMBER || c.getPower() >= filterPower && c.getPower() < filterPower + 1000
                && CardType.isSIGNI(c.getType());
    }

    private boolean checkFilterCost(Card c) {
        // Only non-SIGNI cards pass. The inversion flag for keywords also flips this test: with
        // filterCost 2, a card costing 3 fails normally and passes when inverted.
        return filterCost == ANY_NUMBER || !CardType.isSIGNI(c.getType())
                && invertKeywordFilters != (Cost.getOriginalCostAsNumber(c) <= filterCost);
    }

    private boolean checkFilterType(Card c) {
        return filterType == null || c.getType() == filterType;
    }

    private boolean checkFilterColor(Card c) {
        // With one slot set, the card must match that colour; with both set, it must match both.
        // COLORLESS in slot 0 additionally accepts any card whose primary colour is colorless,
        // regardless of slot 1.
        return (filterColor[0] == null && filterColor[1] == null)
                || (filterColor[1] == null && c.getColor().matches(filterColor[0]))
                || (filterColor[0] == null && c.getColor().matches(filterColor[1]))
                || (filterColor[0] != null && filterColor[1] != null && c.getColor().matches(filterColor[0]) && c.getColor().matches(filterColor[1]))
                || (filterColor[0] == CardColor.COLORLESS && c.getColor().getPrimaryValue() == CardColor.COLORLESS);
    }

    private boolean checkFilterLRIGType(Card c) {
        // NO_LRIG_LIMIT also accepts cards whose primary LRIG type is NO_LRIG_LIMIT, in addition
        // to those that match() it.
        return filterLRIGType == null || c.getLRIGType().matches(filterLRIGType)
                || (filterLRIGType == CardLRIGType.NO_LRIG_LIMIT && c.getLRIGType().getPrimaryValue() == CardLRIGType.NO_LRIG_LIMIT);
    }

    private boolean checkFilterClass(Card c) {
        return filterClass == null || c.getSIGNIClass().matches(filterClass);
    }

    private boolean checkFilterImageSets(Card c) {
        // The prefix is tested against the primary image set first; the full list is scanned only
        // when a card has more than one set.
        if (filterSets.isEmpty() || c.getImageSets().getPrimaryImageSet().startsWith(filterSets)) {
            return true;
        }
        if (c.getImageSets().getImageSetsNum() > 1) {
            for (String imageSet : c.getImageSets().getDataArray()) {
                if (imageSet.startsWith(filterSets)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkFilterRestrict(Card c) {
        // A special restriction takes over from restrictType. SIMULTANEOUS keeps cards with a
        // positive simultaneous-ban number, and UNRELEASED keeps cards that have a release date.
        return (filterRestrictSpecial == null && (filterRestrict == RestrictType.NONE || c.getBanlistRestriction() == filterRestrict))
                || (filterRestrictSpecial == SpecialRestrictType.SIMULTANEOUS && c.getBanlistSimultaneousNum() > 0)
                || (filterRestrictSpecial == SpecialRestrictType.UNRELEASED && c.getReleaseDate() != null);
    }

    private boolean checkFilterLifeBurst(Card c) {
        return filterLifeBurst == null || c.hasLifeBurst() == filterLifeBurst;
    }

    private boolean checkFilterGuard(Card c) {
        return filterGuard == null || c.canGuard() == filterGuard;
    }

    private boolean checkFilterFormat(Card c) {
        return filterFormat == null || c.isAllowedInPlayFormat(filterFormat);
    }
}
