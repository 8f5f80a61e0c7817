/*
 * Unit checks of board zones and card textures on the JavaFX toolkit, which is started once for
 * the class. The helpers build each Card3D from a CardIndex whose id comes from a shared counter,
 * and put stacks it on top of a zone. The tests then read back origins, rotations, under types,
 * owner zones and locations. They cover stacking, face-down decks, draws from either end or at
 * random, swapping SIGNI stacks and blending texture layers.
 */
package open.batoru.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.LayeredTexturedMesh;
import open.batoru.game._3d.Vector3D;
import open.batoru.game._3d.textures.ColorTextureLayer;
import open.batoru.game._3d.textures.UtilTexture;

class ZoneTest
{
    /**
     * Shared by every test in the class, so each card built here gets a distinct id, counting up
     * from 1.
     */
    private static int nextId = 1;

    @BeforeAll
    static void startToolkit()
    {
        try
        {
            // Starts the toolkit that the nodes, meshes and images below use. If another class in
            // the same JVM has already started it, the call throws IllegalStateException, which is
            // ignored here.
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
        }
    }

    private static Card3D card(GameConst.CardUnderType underType)
    {
        CardIndex cardIndex = new CardIndex(GameConst.CardLocation.DECK_MAIN, nextId++);
        // Set before wrapping in Card3D so a test can build zone cards, under cards and top cards
        // directly.
        cardIndex.setUnderType(underType);
        return new Card3D(cardIndex);
    }

    private static Card3D put(Zone zone)
    {
        Card3D card3D = card(GameConst.CardUnderType.NONE);
        zone.addCardToZoneList(card3D, Zone.ZonePosition.TOP);
        return card3D;
    }

    @Test
    void stacksRiseTowardTheCameraAndTheLastCardIsOnTop()
    {
        ZoneSIGNI zone = new ZoneSIGNI(440, 270, GameConst.CardLocation.SIGNI_RIGHT);
        // An empty zone at (440, 270) puts its first card at y 246, 24 above the zone's y, and at
        // z 0; the vectors are compared through toString.
        assertEquals(new Vector3D(440, 246, 0).toString(), zone.getNextCardOrigin().toString());
        Card3D bottom = put(zone);
        Card3D top = put(zone);
        // Two cards moved z from 0 to -8, so each card added steps the next origin 4 along
        // negative z.
        assertEquals(new Vector3D(440, 246, -8).toString(), zone.getNextCardOrigin().toString());
        assertSame(top, zone.getTopCard());
        assertSame(bottom, zone.getTopCard(1));
        // Adding on top turns the card that was the top into an under card.
        assertEquals(GameConst.CardUnderType.UNDER_GENERIC, bottom.getCardIndex().getUnderType());
        assertEquals(2, zone.getTotalCards());
    }

    @Test
    void aBottomAddIntoAnEmptySIGNIZoneMakesTheTopCard()
    {
        ZoneSIGNI zone = new ZoneSIGNI(0, 0, GameConst.CardLocation.SIGNI_LEFT);
        Card3D card3D = card(GameConst.CardUnderType.NONE);
        zone.addCardToZoneList(card3D, Zone.ZonePosition.BOTTOM);
        // Nothing lies above a card added at the bottom of an empty zone, so its under type stays
        // NONE.
        assertEquals(GameConst.CardUnderType.NONE, card3D.getCardIndex().getUnderType());
    }

    @Test
    void privateDecksLieFaceDownAndShowTheirCountOnTheTopCard()
    {
        ZoneDeck deck = new ZoneDeck(Deck.DeckType.MAIN, false, 0, 0);
        ZoneDeck trash = new ZoneDeck(Deck.DeckType.MAIN, true, 0, 0);
        // The false flag gives a 180 degree turn about Y, so cards lie face down; the true flag
        // leaves them face up.
        assertEquals(180d, deck.getNextCardRotation().getY());
        assertEquals(0d, trash.getNextCardRotation().getY());
        put(deck);
        Card3D top = put(deck);
        // The count rides on the side that faces the camera: the back of a face-down card.
        assertSame(top.getVisibleMesh(), top.getChildren().get(1));
        assertEquals(1, top.getVisibleMesh().getChildren().stream().filter(FieldZoneNumbers.class::isInstance).count());
        Card3D trashed = put(trash);
        // Face up, the trashed card's visible side is its face mesh.
        assertSame(trashed.getCardMeshFace(), trashed.getVisibleMesh());
    }

    @Test
    void privateCardsAreTakenFromTheRequestedEnd()
    {
        ZoneDeck deck = new ZoneDeck(Deck.DeckType.MAIN, false, 0, 0);
        Card3D bottom = put(deck);
        put(deck);
        Card3D top = put(deck);
        // With no identity (null and 0) the card is taken by position: TOP gives the last card
        // put, BOTTOM the first.
        assertSame(top, deck.getPrivateCard(null, 0, Zone.ZonePosition.TOP));
        assertSame(bottom, deck.getPrivateCard(null, 0, Zone.ZonePosition.BOTTOM));
    }

    @Test
    void randomPrivateCardsHandOutChosenCardsFirstAndEveryCardOnce()
    {
        ZoneDeck deck = new ZoneDeck(Deck.DeckType.LRIG, false, 0, 0);
        List<Card3D> cards = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            cards.add(put(deck));
        // The chosen card must come out of the first random draw.
        deck.markCardAsChosen(cards.get(2));
        Set<Card3D> handedOut = new HashSet<>();
        assertSame(cards.get(2), deck.getRandomPrivateCard(null, 0));
        handedOut.add(cards.get(2));
        for (int i = 1; i < 4; i++)
            handedOut.add(deck.getRandomPrivateCard(null, 0));
        // Four draws yield all four cards, so each comes out once and none twice.
        assertEquals(new HashSet<>(cards), handedOut);

        // Asked for by its identity after it was handed out, a card sends the scan to the front.
        ZoneDeck lrig = new ZoneDeck(Deck.DeckType.LRIG, false, 0, 0);
        put(lrig);
        put(lrig);
        // A current game is set around the identity draw and cleared straight after, so no other
        // test sees it.
        Game.setCurrentGame(new Game(0, 9, Game.GamePlayerRole.GUEST, null));
        Card3D given = lrig.getRandomPrivateCard(null, 0);
        given.getCardIndex().setTokenImageSet(given.getCardIndex().getId(), "SMP1-007");
        Card3D next = lrig.getRandomPrivateCard("SMP1-007", given.getCardIndex().getId());
        Game.setCurrentGame(null);
        // Set.of throws on a duplicate, so this also shows the second draw is a different card;
        // both draws leave their cards in the zone list.
        assertEquals(Set.of(given, next), new HashSet<>(lrig.getZoneCardList()));
    }

    @Test
    void swappingSIGNIZonesKeepsEachZoneCardInPlace()
    {
        ZoneSIGNI zone1 = new ZoneSIGNI(-440, 0, GameConst.CardLocation.SIGNI_LEFT);
        ZoneSIGNI zone2 = new ZoneSIGNI(0, 0, GameConst.CardLocation.SIGNI_CENTER);
        Card3D zoneCard1 = card(GameConst.CardUnderType.ZONE_GENERIC);
        Card3D zoneCard1b = card(GameConst.CardUnderType.ZONE_GENERIC);
        Card3D signi1 = card(GameConst.CardUnderType.NONE);
        Card3D zoneCard2 = card(GameConst.CardUnderType.ZONE_GENERIC);
        Card3D signi2 = card(GameConst.CardUnderType.UNDER_GENERIC);
        Card3D signi2Top = card(GameConst.CardUnderType.NONE);
        // Lists run from bottom to top: ZONE_GENERIC cards first, then the SIGNI stack; zone1 has
        // two zone cards and zone2 has one.
        zone1.setZoneListData(new ArrayList<>(List.of(zoneCard1, zoneCard1b, signi1)));
        zone2.setZoneListData(new ArrayList<>(List.of(zoneCard2, signi2, signi2Top)));

        // Only the stacks above the zone cards change places.
        ZoneSIGNI.transferCardListData(zone1, zone2);

        // zone1 keeps both its zone cards and takes zone2's under card and top card, in their
        // order.
        assertEquals(List.of(zoneCard1, zoneCard1b, signi2, signi2Top), zone1.getZoneCardList());
        assertEquals(List.of(zoneCard2, signi1), zone2.getZoneCardList());
        assertSame(zone1, signi2Top.getOwnerZone());
        // Moved cards take the destination zone as owner and its location in their CardIndex.
        assertEquals(GameConst.CardLocation.SIGNI_CENTER, signi1.getCardIndex().getLocation());

        // A zone holding only its zone card takes the other stack whole.
        ZoneSIGNI.transferCardListData(zone2, zone1);
        // After the swap back, zone2 again holds zoneCard2, signi2 and signi2Top, while zone3
        // starts with only its zone card.
        ZoneSIGNI zone3 = new ZoneSIGNI(440, 0, GameConst.CardLocation.SIGNI_RIGHT);
        zone3.setZoneListData(new ArrayList<>(List.of(card(GameConst.CardUnderType.ZONE_GENERIC))));
        ZoneSIGNI.transferCardListData(zone3, zone2);
        // Index 0 is zone3's own zone card; the whole stack follows it at 1 and 2.
        assertEquals(List.of(signi2, signi2Top), zone3.getZoneCardList().subList(1, 3));
        assertEquals(List.of(zoneCard2), zone2.getZoneCardList());
    }

    @Test
    void theOverImageLiesOnTopAndARemovedColorStopsTinting()
    {
        WritableImage below = new WritableImage(1, 1), over = new WritableImage(1, 1);
        below.getPixelWriter().setColor(0, 0, Color.RED);
        over.getPixelWriter().setColor(0, 0, Color.BLUE);
        // On a 1x1 image, an opaque blue pixel over red gives blue.
        assertEquals(Color.BLUE, UtilTexture.combine(below, over).getPixelReader().getColor(0, 0));

        LayeredTexturedMesh mesh = new LayeredTexturedMesh(null);
        ColorTextureLayer blue = new ColorTextureLayer("b", Color.BLUE);
        mesh.addTextureLayer(new ColorTextureLayer("r", Color.RED));
        mesh.addTextureLayer(blue);
        mesh.removeTextureLayer(blue);
        // Removing the blue layer leaves plain red, not a mix that still holds blue.
        assertEquals(Color.RED, ((PhongMaterial) ((MeshView) mesh.getChildren().getFirst()).getMaterial()).getDiffuseColor());

        LayeredTexturedMesh fromWhite = new LayeredTexturedMesh(null);
        fromWhite.addTextureLayer(new ColorTextureLayer("w", Color.WHITE));
        fromWhite.addTextureLayer(new ColorTextureLayer("b", Color.BLUE));
        // White and then blue give the colour halfway between them, with the two layers weighted
        // equally.
        assertEquals(Color.WHITE.interpolate(Color.BLUE, 0.5), ((PhongMaterial) ((MeshView) fromWhite.getChildren().getFirst()).getMaterial()).getDiffuseColor());
    }
}
