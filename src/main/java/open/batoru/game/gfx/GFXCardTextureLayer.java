package open.batoru.game.gfx;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.game._3d.textures.ImageTextureLayer;
import open.batoru.game._3d.textures.TextureLayer;
import open.batoru.game._3d.textures.UtilTextureLayer;

/**
 * A graphical effect that gets activated to a card to draw a texture over it.
 */
public class GFXCardTextureLayer extends GFX {
    private final CardIndex cardIndex;

    /**
     * Built once in the constructor; the same instance is added in onAttached and removed in
     * onDetached.
     */
    private final TextureLayer<?> layer;

    /**
     * Creates a new GFXCardTextureLayer drawing a texture from GFX source over the given CardIndex with the specified texture name.
     * @param cardIndex The CardIndex.
     * @param textureName The specified texture name.
     */
    public GFXCardTextureLayer(CardIndex cardIndex, String textureName) {
        this.cardIndex = cardIndex;
        // The name is inserted as it stands, e.g. "x" asks getGFXTexturePath for
        // zones/overlay/card/x.
        layer = new ImageTextureLayer("GFX",
                ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/overlay/card/%s".formatted(textureName))));
    }

    /**
     * Creates a new GFXCardTextureLayer drawing the texture found on the given GFXTextureCardCanvas.
     * @param cardIndex The CardIndex.
     * @param textureCanvas The GFXTextureCardCanvas.
     */
    public GFXCardTextureLayer(CardIndex cardIndex, GFXTextureCardCanvas textureCanvas) {
        this.cardIndex = cardIndex;
        // Passes the canvas's own ImageView instance, the one its getter returns, rather than an
        // image taken from it.
        layer = new ImageTextureLayer("GFX", textureCanvas.getImageView());
    }

    /**
     * Creates a new GFXCardTextureLayer drawing the texture with the specified type.
     * @param cardIndex The CardIndex.
     * @param textureType The specified texture type.
     */
    public GFXCardTextureLayer(CardIndex cardIndex, UtilTextureLayer.TextureType textureType) {
        this.cardIndex = cardIndex;
        layer = UtilTextureLayer.getTexture(textureType);
    }

    @Override
    protected void onAttached() {
        cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(layer);
    }

    @Override
    protected void onDetached() {
        // Removal is by the stored layer object, unlike the grayscale effect, which removes by
        // alias.
        cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(layer);
    }
}
