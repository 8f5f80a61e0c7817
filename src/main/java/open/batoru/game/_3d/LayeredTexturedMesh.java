/*
 * Keeps a 3D mesh's Phong material in sync with a changing stack of texture layers. Each added
 * layer is sorted by its runtime type into one of several lists or panes, and each change reruns
 * only the update for the material property it touches: the diffuse map, the self-illumination map
 * or the diffuse colour. The diffuse map is the default image itself while nothing else is
 * stacked. Otherwise it is rebuilt by snapshotting the diffuse pane with its blended effects,
 * running pixel post-processors over that, then merging composite layers in the order they were
 * added.
 */
package open.batoru.game._3d;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.effect.Blend;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import open.batoru.core.Disposable;
import open.batoru.game._3d.textures.ColorTextureLayer;
import open.batoru.game._3d.textures.CompositeTextureLayer;
import open.batoru.game._3d.textures.EffectTextureLayer;
import open.batoru.game._3d.textures.ImageTextureLayer;
import open.batoru.game._3d.textures.PostProcessPixelTextureLayer;
import open.batoru.game._3d.textures.TextureLayer;
import open.batoru.game._3d.textures.UtilTexture;

public class LayeredTexturedMesh extends Group3D implements Disposable {
    
    /**
     * Starts with no geometry; subclasses reach it through getMesh to supply points, texture
     * coordinates and faces.
     */
    private final TriangleMesh mesh = new TriangleMesh();
    private final PhongMaterial material = new PhongMaterial();
    /**
     * Added as the first child of layersDiffuse, so a pane with exactly one child means only the
     * default texture is present.
     */
    private final ImageView defaultTexture = new ImageView();
    /**
     * Image layers stack above the default view in insertion order; its preferred size matches the
     * 250x349 snapshot used to bake it.
     */
    private final StackPane layersDiffuse = new StackPane();
    private final StackPane layersSelfIllumination = new StackPane();
    private final List<Color> layersColors = new ArrayList<>();
    private final List<Effect> layersEffects = new ArrayList<>();
    private final List<CompositeTextureLayer> layersComposites = new ArrayList<>();
    private final List<PostProcessPixelTextureLayer.PostProcessPixelHandler> layersPostProcess = new ArrayList<>();
    /**
     * Records every added layer, including one that matches no branch, so removal can check
     * membership and alias lookup can find it.
     */
    private final List<TextureLayer<?>> layers = new ArrayList<>();
    
    public LayeredTexturedMesh(Image texture) {
        var render = new MeshView();
        render.setMesh(mesh);
        render.setMaterial(material);
        
        layersDiffuse.getChildren().add(defaultTexture);
        
        // With a null texture the material keeps no diffuse map until a later call sets one.
        if (texture != null) {
            this.setDefaultTexture(texture);
        }
        
        layersDiffuse.setPrefSize(250.0, 349.0);
        layersSelfIllumination.setPrefSize(250.0, 349.0);
        
        getChildren().add(render);
    }
    
    public final void setDefaultTexture(Image texture) {
        defaultTexture.setImage(texture);
        updateMaterialTextureDiffuse();
    }

    /**
     * Layers of any other type are only recorded in layers and change nothing that is drawn.
     */
    public void addTextureLayer(TextureLayer<?> layer) {
        if (layer instanceof ImageTextureLayer imageTextureLayer) {
            if (imageTextureLayer.getImageLayerType() == ImageTextureLayer.ImageLayerType.DIFFUSE) {
                layersDiffuse.getChildren().add(imageTextureLayer.getProvided());
                updateMaterialTextureDiffuse();
            } else {
                layersSelfIllumination.getChildren().add(imageTextureLayer.getProvided());
                updateMaterialTextureSelfIllumination();
            }
        } else if (layer instanceof CompositeTextureLayer compositeTextureLayer) {
            layersComposites.add(compositeTextureLayer);
            updateMaterialTextureDiffuse();
        } else if (layer instanceof EffectTextureLayer effectTextureLayer) {
            layersEffects.add(effectTextureLayer.getProvided());
            updateMaterialTextureDiffuse();
        } else if (layer instanceof ColorTextureLayer colorTextureLayer) {
            layersColors.add(colorTextureLayer.getProvided());
            updateMaterialColor();
        } else if (layer instanceof PostProcessPixelTextureLayer postProcessTextureLayer) {
            layersPostProcess.add(postProcessTextureLayer.getProvided());
            updateMaterialTextureDiffuse();
        }
        
        layers.add(layer);
    }
    
    public void removeTextureLayer(TextureLayer<?> layer) {
        // An unknown layer returns here, so the per-type lists and panes are touched only for
        // layers this object holds.
        if (!layers.remove(layer)) {
            return;
        }
        if (layer instanceof ImageTextureLayer imageTextureLayer) {
            if (imageTextureLayer.getImageLayerType() == ImageTextureLayer.ImageLayerType.DIFFUSE) {
                // Rebakes only if the node was actually in the pane.
                if (layersDiffuse.getChildren().remove(imageTextureLayer.getProvided())) {
                    updateMaterialTextureDiffuse();
                }
            } else {
                if (layersSelfIllumination.getChildren().remove(imageTextureLayer.getProvided())) {
                    updateMaterialTextureSelfIllumination();
                }
            }
        } else if (layer instanceof CompositeTextureLayer compositeTextureLayer) {
            layersComposites.remove(compositeTextureLayer);
            updateMaterialTextureDiffuse();
        } else if (layer instanceof EffectTextureLayer effectTextureLayer) {
            layersEffects.remove(effectTextureLayer.getProvided());
            updateMaterialTextureDiffuse();
        } else if (layer instanceof ColorTextureLayer colorTextureLayer) {
            layersColors.remove(colorTextureLayer.getProvided());
            updateMaterialColor();
        } else if (layer instanceof PostProcessPixelTextureLayer postProcessPixelTextureLayer) {
            layersPostProcess.remove(postProcessPixelTextureLayer.getProvided());
            updateMaterialTextureDiffuse();
        }
    }
    
    /**
     * Removes only the first layer with this alias, in insertion order; with no match nothing
     * happens.
     */
    public void removeTextureLayer(String alias) {
        layers.stream().filter(layer -> layer.getAlias().equals(alias))
        .findFirst().ifPresent(this::removeTextureLayer);
    }
    
    public void clearTextureLayers() {
        layers.clear();
        layersColors.clear();
        layersEffects.clear();
        layersPostProcess.clear();
        layersComposites.clear();
        // Keeps only the default view, so the diffuse update falls back to using the default image
        // directly.
        layersDiffuse.getChildren().retainAll(List.of(defaultTexture));
        layersSelfIllumination.getChildren().clear();
        updateMaterialTextureDiffuse();
        updateMaterialTextureSelfIllumination();
        updateMaterialColor();
    }
    
    /**
     * With only the default view and no effects, post-processors or composites, the image is used
     * as is and no snapshot is taken.
     */
    private void updateMaterialTextureDiffuse() {
        if (layersDiffuse.getChildren().size() == 1 && layersEffects.isEmpty() &&
                layersPostProcess.isEmpty() && layersComposites.isEmpty()) {
            material.setDiffuseMap(defaultTexture.getImage());
        } else {
            if (layersEffects.isEmpty()) {
                // Drops any effect left from earlier layers once the last effect layer is gone.
                layersDiffuse.setEffect(null);
            } else {
                // Effects fold into nested Blends with each newer effect on top: E1, E2, E3 give
                // Blend(Blend(E1, E2), E3).
                Effect first = layersEffects.getFirst();
                for (int i = 1; i < layersEffects.size(); i++) {
                    final var blend = new Blend();
                    blend.setBottomInput(first);
                    blend.setTopInput(layersEffects.get(i));
                    first = blend;
                }
                layersDiffuse.setEffect(first);
            }
            WritableImage snapshot = new WritableImage(250, 349);
            // Default snapshot parameters fill uncovered pixels with white, so the baked diffuse
            // map is opaque.
            layersDiffuse.snapshot(new SnapshotParameters(), snapshot);
            
            for (var postProcessPixelHandler : layersPostProcess) {
                // Each handler gets the previous handler's output, so handlers apply in the order
                // their layers were added.
                snapshot = PostProcessPixelTextureLayer.apply(snapshot, postProcessPixelHandler);
            }
            
            for (var compositeTextureLayer : layersComposites) {
                WritableImage snapshotComposite = new WritableImage(250, 349);
                SnapshotParameters params = new SnapshotParameters();
                // A transparent fill keeps uncovered pixels see-through, so combine lays only the
                // composite's drawn pixels over the base.
                params.setFill(Color.TRANSPARENT);
                // Wrap the layer in a parent and lay it out before taking the snapshot
                final var wrapper = new StackPane(compositeTextureLayer.getProvided());
                wrapper.layout();
                compositeTextureLayer.getProvided().snapshot(params, snapshotComposite);
                // Composites are merged after post-processing, so no pixel handler ever alters
                // them.
                snapshot = UtilTexture.combine(snapshot, snapshotComposite);
            }
            
            material.setDiffuseMap(snapshot);
        }
    }
    
    /**
     * No children clears the map, and one child has its image used directly with no snapshot; the
     * cast expects every child to be an ImageView.
     */
    private void updateMaterialTextureSelfIllumination() {
        if (layersSelfIllumination.getChildren().isEmpty()) {
            material.setSelfIlluminationMap(null);
        } else if (layersSelfIllumination.getChildren().size() == 1) {
            material.setSelfIlluminationMap(((ImageView) layersSelfIllumination
                    .getChildren().getFirst()).getImage());
        } else {
            WritableImage snapshot = new WritableImage(250, 349);
            SnapshotParameters params = new SnapshotParameters();
            params.setFill(Color.TRANSPARENT);
            // Two or more images are flattened onto a transparent background so their alpha
            // survives.
            layersSelfIllumination.snapshot(params, snapshot);
            material.setSelfIlluminationMap(snapshot);
        }
    }
    
    private void updateMaterialColor() {
        // Pure white leaves the diffuse map untinted.
        if (layersColors.isEmpty()) {
            material.setDiffuseColor(Color.WHITE);
        } else {
            // The first color is taken as it is, even white, and each later color is mixed 50/50.
            // Colors A and B give (A+B)/2.
            Color color = null;
            for (Color c : layersColors) {
                // Each step halves the earlier weight: A, B, C give ((A+B)/2 + C)/2, so C counts
                // for half and A and B a quarter each.
                color = color == null ? c : color.interpolate(c, 0.5);
            }
            material.setDiffuseColor(color);
        }
    }
    
    public Image getDefaultTexture() {
        return defaultTexture.getImage();
    }
    
    public Image getTexture() {
        // Returns either the default image or the last baked snapshot, and may be null.
        return material.getDiffuseMap();
    }
    
    protected TriangleMesh getMesh() {
        return mesh;
    }
    
    @Override
    public void dispose() {
        // Lets go of the layers and image references; the mesh view stays in the group and the
        // default view is no longer in the diffuse pane afterwards.
        layers.clear();
        layersColors.clear();
        layersEffects.clear();
        layersPostProcess.clear();
        layersDiffuse.getChildren().clear();
        layersSelfIllumination.getChildren().clear();
        defaultTexture.setImage(null);
        material.setDiffuseMap(null);
        material.setSelfIlluminationMap(null);
    }
    
}
