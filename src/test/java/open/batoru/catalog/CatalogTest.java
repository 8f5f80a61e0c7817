/*
 * Tests the catalog's search filter against the sample card data. It covers text search and the
 * filters for type, color, level, power, restriction, LRIG type, format, life burst and guard.
 * Each result is checked by the names left in the sorting list. Filters stack until they are
 * reset, so most blocks reset their own filters before the next block starts.
 */
package open.batoru.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.data.Card;
import open.batoru.data.CardConst.CardColor;
import open.batoru.data.CardConst.CardLRIGType;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.parsers.RestrictedCardsParser.RestrictType;
import open.batoru.parsers.RestrictedCardsParser.SpecialRestrictType;
import open.batoru.ui.deck.OptionFilters;

class CatalogTest
{
    @BeforeAll
    static void startToolkit()
    {
        try
        {
            // The toolkit may already be running from another test class in the same run, and a
            // second startup throws IllegalStateException.
            Platform.startup(() -> {});
        }
        catch (IllegalStateException ignored)
        {
        }
    }

    private static List<String> names(Catalog catalog)
    {
        // Names are kept in sorting-list order, so the list assertions also check the order.
        return catalog.getSortingList().stream().map(Card::getName).toList();
    }

    @Test
    void searchByNameTextAndImageSetNarrowsTheSampleCatalog()
    {
        Catalog catalog = new Catalog();
        SearchFilter filter = catalog.getSearchFilter();
        // The unfiltered size, used to check that an empty search restores everything.
        int all = catalog.getSortingList().size();

        // "CROWN" matches "Crimson Crown", so name search ignores case.
        filter.search("CROWN");
        assertEquals(List.of("Akino, Crimson Crown"), names(catalog));
        // Per the test's name, the "!!" and "??" prefixes move the search from names to card text
        // and to image sets. Four sample cards match "PR-0".
        filter.search("!!freeze all");
        assertEquals(List.of("Aiyai, Abyssal Queen"), names(catalog));
        filter.search("??PR-0");
        assertEquals(4, catalog.getSortingList().size());
        filter.search("");
        assertEquals(all, catalog.getSortingList().size());

        // Type, color and level combine, and only one green level-3 SIGNI remains.
        filter.filterType(CardType.SIGNI);
        filter.filterColor(CardColor.GREEN);
        filter.filterLevel(3);
        assertEquals(List.of("Ancient Oak"), names(catalog));
    }

    @Test
    void filterBranches()
    {
        Catalog catalog = new Catalog();
        SearchFilter filter = catalog.getSearchFilter();

        // Two colors must both be held; COLORLESS in slot 1 also admits colorless-primary cards.
        filter.filterColor(CardColor.RED);
        filter.filterColor2(CardColor.WHITE);
        // Only one sample card holds both red and white.
        assertEquals(List.of("Akino, Crimson Crown"), names(catalog));
        filter.filterColor(CardColor.COLORLESS);
        assertTrue(names(catalog).contains("Tidal Convergence"));
        // Slot 2 is cleared before slot 1, which leaves no color filter.
        filter.filterColor2(null);
        filter.filterColor(null);

        // Level 0 holds the level-0 LRIGs and assists, never the ARTS or keys.
        filter.filterLevel(0);
        // Every card left is an LRIG type according to CardType.isLRIG.
        assertTrue(catalog.getSortingList().stream().allMatch(c -> CardType.isLRIG(c.getType())));
        filter.filterLevel(SearchFilter.ANY_NUMBER);

        // Power is given in thousands.
        filter.filterPower(7);
        // 7 selects cards with power 7000, and two sample cards have it.
        assertEquals(List.of("Halo Sentinel", "Forest Warden"), names(catalog));
        filter.filterPower(SearchFilter.ANY_NUMBER);

        // The first argument filters by restriction type and the second by special restriction.
        // Each of the next pairs is set together and then checked.
        filter.filterRestrict(RestrictType.UP_TO_TWO, null);
        assertEquals(List.of("Pact Blade"), names(catalog));
        filter.filterRestrict(RestrictType.NONE, SpecialRestrictType.SIMULTANEOUS);
        // SIMULTANEOUS keeps Forbidden Relic as well as Pact Blade.
        assertEquals(List.of("Pact Blade", "Forbidden Relic"), names(catalog));
        filter.filterRestrict(RestrictType.NONE, SpecialRestrictType.UNRELEASED);
        assertEquals(List.of("Gilded Idol"), names(catalog));
        filter.filterRestrict(RestrictType.TOKEN, null);
        assertEquals(List.of("Seedling"), names(catalog));
        filter.filterRestrict(RestrictType.NONE, null);

        // LRIG type and format combine. In DIVA the key card is left out and Flare Burst remains.
        filter.filterLRIGType(CardLRIGType.AKINO);
        filter.filterFormat(PlayFormat.DIVA);
        assertTrue(!names(catalog).contains("Key of the Ember Gate") && names(catalog).contains("Flare Burst"));
        filter.filterFormat(null);

        filter.filterLifeBurst(false, true);
        filter.filterGuard(false, false);
        // Together with the AKINO type, this life burst and guard setting leaves no cards.
        assertEquals(List.of(), names(catalog));
        filter.filterLRIGType(null);
        // With the LRIG type cleared, the two settings keep only cards that have a life burst and
        // cannot guard.
        assertTrue(catalog.getSortingList().stream().allMatch(c -> c.hasLifeBurst() && !c.canGuard()));
    }

    @Test
    void optionListsStartWithAny()
    {
        // Each option list begins with "Any". The LRIG type list has "No Limit" next and ends with
        // "White Room".
        List<String> lrigTypes = OptionFilters.getLRIGTypeList();
        assertEquals(List.of("Any", "No Limit"), List.of(lrigTypes.get(0), lrigTypes.get(1)));
        assertEquals("White Room", lrigTypes.getLast());
        assertEquals("Any", OptionFilters.getSIGNIClassList().getFirst());
    }
}
