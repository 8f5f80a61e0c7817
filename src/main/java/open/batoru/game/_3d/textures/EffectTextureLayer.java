package open.batoru.game._3d.textures;

import javafx.scene.effect.Effect;

/**
 * Texture layer whose content is a JavaFX Effect instead of an image or a color.
 */
public class EffectTextureLayer extends TextureLayer<Effect> {
	/**
	 * Creates a new {@link EffectTextureLayer}: a layer with an {@link Effect}.
	 * 
	 * @param alias this layer's name.
	 * @param effect the layer's effect.
	 */
	public EffectTextureLayer(String alias, Effect effect) {
		super(alias, effect);
	}
}
