package open.batoru.game.gfx;

import javafx.scene.image.Image;

import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.textures.UtilTexture;

/**
 * A handler that provides a cutout effect over the top card.
 */
public class GFXZoneCutout extends GFX {
    private final Zone zone;
    private final Plane node;

    /**
     * Kept so onDetached can remove exactly the handler registered in onAttached.
     */
    private Zone.OnCardMovedHandler handler;

    /**
     * Creates a new GFXZoneCutout matching the field zone specified by the role player and locator,
     * with the given texture name.
     * @param rolePlayer The specified rolePlayer.
     * @param locator The specified locator.
     * @param textureName The given texture name.
     */
    public GFXZoneCutout(Game.GamePlayerRole rolePlayer, GameConst.CardLocation locator, String textureName) {
        //Get zone
        Zone zone = FieldData.getZoneByLocation(rolePlayer, locator);
        if(zone==null) throw new IllegalArgumentException();

        //Set zone
        this.zone = zone;

        //Create node
        Image texture = ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/overlay/card/%s".formatted(textureName)));
        // The plane takes the texture's pixel size, truncated to int, and shows its cutout
        // version. Mouse transparency lets clicks reach what lies beneath.
        this.node = new Plane((int)texture.getWidth(), (int)texture.getHeight(), UtilTexture.cutout(texture));
        this.node.setMouseTransparent(true);
    }

    @Override
    protected void onAttached() {
        //Attach
        this.zone.getNode().getChildren().add(node);

        //Update
        updateNode();

        //Register handler
        this.handler = (card3D, rearrangeType) -> updateNode();
        // updateNode has already run once above, so the cutout is placed correctly before the
        // first move event.
        this.zone.setOnCardMoved(handler);
    }

    private void updateNode() {
        // An empty zone hides the plane, so getTopCard is read only when cards exist.
        if(this.zone.getTotalCards()!=0) {
            this.node.setVisible(true);
            // Kept 5 units lower in Z than the current top card, and re-placed after every card
            // move.
            this.node.setTransZ(zone.getTopCard().getTransZ() - 5.0);
        } else {
            this.node.setVisible(false);
        }
    }

    @Override
    protected void onDetached() {
        //Detach
        this.zone.getNode().getChildren().remove(node);

        //Detach handler
        this.zone.removeCardMovedHandler(handler);
    }
}
