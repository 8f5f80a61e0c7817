package open.batoru.game._3d.textures;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;

/**
 * Static class containing all texture data and handles the creation of new {@link TextureLayer}.
 */
public final class UtilTextureLayer {
	/**
	 * The texture layer type, used to manage every texture aliases.
	 */
	public static enum TextureType {
		/* Card boolean states.
		 */
		
		FROZEN("frozen"),
		AWAKENED("awakened"),
		CANTATK("cantatk"),
		LANCER("lancer"),
		SLANCER("slancer"),
		MULTIENER("multiener"),
		
		/* Card 'one-time' abilities.
		 */
	
		DISABLEATK("disableatk"),
		SHOOT("shoot"),
		TANABATA("tanabata"),
		
		/* Card 'perpetual' abilities.
		 */
		
		DRIVE("drive"),
		
		/* Miscellaneous card 3d states.
		 */
		
		SHADOW("shadow"),
		
		/* Miscellaneous card states.
		 */

		SELECTED("selected"),
		DISABLED("disabled");
					
		private final String alias;
		
		private TextureType(String alias) {
			this.alias = alias;
		}
		
		/**
		 * Gets this type alias.
		 * 
		 * @return the type alias as a {@link String}.
		 */
		public String getAlias() {
			return alias;
		}
	};
	
	/**
	 * Stores suppliers rather than layers, so every getTexture call builds a fresh layer instance.
	 */
	private static final Map<TextureType, Supplier<TextureLayer<?>>> textures = new EnumMap<>(UtilTextureLayer.TextureType.class);
	
	static {
		textures.put(TextureType.FROZEN,		() -> createNewSelfIlluminationImageTexture(TextureType.FROZEN));
		textures.put(TextureType.AWAKENED,		() -> createNewSelfIlluminationImageTexture(TextureType.AWAKENED));
		textures.put(TextureType.CANTATK,		() -> createNewSelfIlluminationImageTexture(TextureType.CANTATK));
		textures.put(TextureType.LANCER,		() -> createNewSelfIlluminationImageTexture(TextureType.LANCER));
		textures.put(TextureType.SLANCER,		() -> createNewSelfIlluminationImageTexture(TextureType.SLANCER));
		textures.put(TextureType.MULTIENER,		() -> createNewSelfIlluminationImageTexture(TextureType.MULTIENER));
		
		textures.put(TextureType.DISABLEATK,	() -> createNewDiffuseImageTexture(TextureType.DISABLEATK));
		textures.put(TextureType.SHOOT,			() -> createNewDiffuseImageTexture(TextureType.SHOOT));
		textures.put(TextureType.TANABATA,		() -> createNewDiffuseImageTexture(TextureType.TANABATA));
		
		textures.put(TextureType.DRIVE,			() -> createNewDiffuseImageTexture(TextureType.DRIVE));
		
		textures.put(TextureType.SHADOW,		() -> createNewColorTexture(TextureType.SHADOW, Color.DIMGREY));
		textures.put(TextureType.SELECTED,		() -> createNewColorTexture(TextureType.SELECTED, Color.GREY));
		
		textures.put(TextureType.DISABLED, () -> createNewPostProcessPixelTextureLayer(TextureType.DISABLED, (x, y, color) -> color.grayscale()));
	}
	
	/**
	 * Gives a new {@link TextureLayer} instance based on the type argument.
	 * 
	 * @param textureType the type to get.
	 * @return the new {@link TextureLayer} instance of the type given.
	 */
	public static TextureLayer<?> getTexture(TextureType textureType) {
		return textures.get(textureType).get();
	}
	
	// Diffuse texture layers.
	
	private static ImageTextureLayer createNewDiffuseImageTexture(TextureType textureType) {
		return new ImageTextureLayer(
				textureType.getAlias(),
				ImageCache.INSTANCE.getImage("textures/zones/overlay/card/" + textureType.getAlias() + ".png"));
	}
	
	// Self-illum texture layers.
	
	private static ImageTextureLayer createNewSelfIlluminationImageTexture(TextureType textureType) {
		return new ImageTextureLayer(
				textureType.getAlias(),
				ImageCache.INSTANCE.getImage("textures/zones/overlay/card/" + textureType.getAlias() + ".png"), 
				ImageTextureLayer.ImageLayerType.SELF_ILLUMINATION);
	}
	
	/// Other texture layers.
	
	private static ColorTextureLayer createNewColorTexture(TextureType textureType, Color color) {
		return new ColorTextureLayer(textureType.getAlias(), color);
	}
	
	private static EffectTextureLayer createNewEffectTexture(TextureType textureType, Effect effect) {
		return new EffectTextureLayer(textureType.getAlias(), effect);
	}
	
	private static PostProcessPixelTextureLayer createNewPostProcessPixelTextureLayer(
			TextureType textureType,
			PostProcessPixelTextureLayer.PostProcessPixelHandler postProcessPixelHandler) {
		return new PostProcessPixelTextureLayer(textureType.getAlias(), postProcessPixelHandler);
	}
	
	private UtilTextureLayer() {}
}
