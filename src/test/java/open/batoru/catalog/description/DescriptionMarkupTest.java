/*
 * Checks how DescriptionParser turns card description markup into HTML and how description
 * modifiers wrap ability text in box markers. Cards come from CardLoader by image set. The
 * nested-block test swaps a loaded card's private description through reflection and builds a
 * CardIndex for that card. DescriptionParser.assignCardAbilityDescriptions then fills its first
 * ability's nested descriptions, and the printed text is put back afterwards.
 */
package open.batoru.catalog.description;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.Card;
import open.batoru.data.CardLoader;
import open.batoru.data.ability.Ability;

class DescriptionMarkupTest
{
    @Test
    void cardTextRendersWithItsHeaderAndBoxes()
    {
        String html = DescriptionParser.DEFAULT.parseDescription(CardLoader.getCardByImageSet("SMP1-007"), true);
        assertTrue(html.contains("Main Phase") && html.contains("Attack Phase"));
        assertTrue(html.contains("Banish target <b>&lt;SIGNI&gt;</b> of your opponent"));

        html = DescriptionParser.DEFAULT.parseDescription(CardLoader.getCardByImageSet("SMP1-011").getDescription());
        assertTrue(html.contains("Life Burst</b> Banish"));
        // Equal counts of opening and closing div tags show that the boxes the parser emits stay
        // balanced when a life burst block is present.
        assertEquals(DescriptionParser.countOccurrences(html, "<div"), DescriptionParser.countOccurrences(html, "</div>"));
    }

    @Test
    void modifiersBoxTheAbilityText()
    {
        String disabled = new DisabledDescriptionModifier().processModifier(null, "@C: text");
        // The disabled modifier wraps the text in "@!" and "@@", which the parser renders as a box
        // dimmed to 30% opacity; the other two modifiers use "@?" instead.
        assertEquals("@!@C: text@@", disabled);
        assertTrue(DescriptionParser.DEFAULT.parseDescription(disabled).contains("opacity(30%);\">"));
        assertEquals("@?@U: text@@", new UnbondedDescriptionModifier().processModifier(null, "@U: text"));
        assertEquals("@?@A: text@@", new UnfulfilledRecollectDescriptionModifier().processModifier(null, "@A: text"));
    }

    @Test
    void aBlockNestedInANestedBlockKeepsItsText() throws Exception
    {
        // Each list holds the outer block's nested text first and the inner block's second, so the
        // innermost "@C: More" survives two levels deep; the second case shows the same with plain
        // text inside.
        assertEquals(List.of("@U: Gain:@>@C: More@@ Then@@", "@C: More"), nestedDescriptions("@C: Gain:@>@U: Gain:@>@C: More@@ Then@@"));
        assertEquals(List.of("@U: Gain:@>More@@ Then@@", "More"), nestedDescriptions("@C: Gain:@>@U: Gain:@>More@@ Then@@"));
    }

    private static List<String> nestedDescriptions(String text) throws Exception
    {
        Card card = CardLoader.getCardByImageSet("SMP1-016");
        Field description = Card.class.getDeclaredField("description");
        description.setAccessible(true);
        String printed = card.getDescription();
        // The Card from CardLoader is reused by other tests loading the same image set, so the
        // swapped text must be undone in finally even when an assertion or the parser throws.
        description.set(card, text);
        try
        {
            CardIndex cardIndex = new CardIndex(GameConst.CardLocation.DECK_MAIN, 1);
            cardIndex.setImageSet(1, "SMP1-016");
            // Descriptions are assigned from the card's current description field, which is why
            // the swap has to happen before this call.
            DescriptionParser.assignCardAbilityDescriptions(cardIndex);
            Ability ability = cardIndex.getIndexedInstance().getAbilityList().getFirst();
            return IntStream.range(0, ability.getTotalNestedAbilityDescriptions()).mapToObj(ability::getNestedAbilityDescription).toList();
        }
        finally
        {
            description.set(card, printed);
        }
    }
}
