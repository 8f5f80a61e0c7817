package open.batoru.game.gfx;

import javafx.scene.image.ImageView;

import open.batoru.ImageCache;

/**
 * A handler that creates a texture from static canvas.
 */
public class GFXTextureCardCanvas {
    private final ImageView imageView;

    /**
     * Creates a new GFXTextureCardCanvas from the given texture name.
     * @param textureName The specified texture name.
     * @param alpha The alpha value.
     * @param scale The scale.
     */
    public GFXTextureCardCanvas(String textureName, double alpha, double scale) {
        // Builds the path directly as textures/<name>.png instead of going through
        // getGFXTexturePath like the GFX classes.
        imageView = new ImageView(ImageCache.INSTANCE.getImage("textures/%s.png".formatted(textureName)));
        // One factor for both axes keeps the aspect ratio. JavaFX treats opacity outside 0..1 as
        // the nearest bound.
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        imageView.setOpacity(alpha);
    }

    /**
     * Returns the ImageView containing this GFXTextureCardCanvas texture.
     * @return The ImageView.
     */
    public ImageView getImageView() {
        return imageView;
    }
}
