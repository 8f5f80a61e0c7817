package open.batoru.catalog.description;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import open.batoru.data.CardLoader;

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
        assertEquals(DescriptionParser.countOccurrences(html, "<div"), DescriptionParser.countOccurrences(html, "</div>"));
    }

    @Test
    void modifiersBoxTheAbilityText()
    {
        String disabled = new DisabledDescriptionModifier().processModifier(null, "@C: text");
        assertEquals("@!@C: text@@", disabled);
        assertTrue(DescriptionParser.DEFAULT.parseDescription(disabled).contains("opacity(30%);\">"));
        assertEquals("@?@U: text@@", new UnbondedDescriptionModifier().processModifier(null, "@U: text"));
        assertEquals("@?@A: text@@", new UnfulfilledRecollectDescriptionModifier().processModifier(null, "@A: text"));
    }
}
