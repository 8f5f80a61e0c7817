package open.batoru.game.gfx;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.game._3d.textures.UtilTextureLayer;

/**
 * A graphical effect that gets attached to a card to show up that it is currently grayscale.
 */
public class GFXCardTextureGrayscale extends GFX {
    private final CardIndex cardIndex;

    /**
     * Creates a new GFXCardTextureGrayscale representing the given CardIndex.
     * @param cardIndex The CardIndex.
     */
    public GFXCardTextureGrayscale(CardIndex cardIndex) {
        this.cardIndex = cardIndex;
    }

    @Override
    protected void onAttached() {
        cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(
                UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.DISABLED));
    }

    @Override
    protected void onDetached() {
        // Removes by the DISABLED type's alias, not by instance, so no reference to the layer
        // added in onAttached has to be kept.
        cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(
                UtilTextureLayer.TextureType.DISABLED.getAlias());
    }
}
