package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Sphere;

import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZoneSpinner;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game.animations.AnimationSpinnerRotate;
import open.batoru.ui.UI;

/**
 * A handler that provides a spinner animation over a given field zone.
 */
public class GFXZoneSpinner extends GFX {
    private final Game.GamePlayerRole rolePlayer;

    private final FieldZoneSpinner spinner;

    /**
     * Creates a new GFXZoneSpinner matching the field zone specified by the role player and locator,
     * with the given spin animation and nodes to rotate.
     * @param rolePlayer The specified role player.
     * @param locator The specified locator.
     * @param aniRotate The rotate animation.
     * @param spinNodes The nodes to rotate.
     */
    public GFXZoneSpinner(Game.GamePlayerRole rolePlayer, GameConst.CardLocation locator, AnimationSpinnerRotate aniRotate, Group3D... spinNodes) {
        //Get zone
        Zone zone = FieldData.getZoneByLocation(rolePlayer, locator);
        // Fails fast when the role and locator map to no zone.
        if(zone==null) throw new IllegalArgumentException();

        //Set role
        this.rolePlayer = rolePlayer;

        //Add
        this.spinner = new FieldZoneSpinner(zone, spinNodes);
        // Only configured here; rotation starts in onAttached.
        this.spinner.setRotateAnimation(aniRotate);
    }

    /**
     * The spinner is added to the field before rotation starts. onDetached reverses the order and
     * stops animations before removal.
     */
    @Override
    protected void onAttached() {
        //Attach
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().add(this.spinner);

        //Run
        this.spinner.startRotation();
    }

    @Override
    protected void onDetached() {
        //Stop
        this.spinner.stopAnimations();

        //Detach
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().remove(this.spinner);
    }








    /**
     * Preset GFX Spherical Spinner object.
     */
    public static class GFXSphericalSpinnerObject extends Group3D {
        /**
         * Creates a new GFXSphericalSpinnerObject with the given radius, glow radius and divisions.
         * @param radius The specified radius.
         * @param glowRadius The specified glow radius.
         * @param divisions The specified divisions.
         */
        public GFXSphericalSpinnerObject(int radius, int glowRadius, int divisions) {
            // A null colour array leaves the sphere with its default material and the glow
            // untinted.
            this(radius, glowRadius, divisions, null);
        }

        /**
         * Creates a new GFXSphericalSpinnerObject with the given radius, glow radius, divisions, and colors.
         * @param radius The specified radius.
         * @param glowRadius The specified glow radius.
         * @param divisions The specified divisions.
         * @param colorsRGB The specified colors.
         */
        public GFXSphericalSpinnerObject(int radius, int glowRadius, int divisions, int[] colorsRGB) {
            Sphere sphere = new Sphere(radius, divisions);
            // colorsRGB needs three entries in 0..255, or Color.rgb throws.
            if(colorsRGB!=null) sphere.setMaterial(new PhongMaterial(Color.rgb(colorsRGB[0], colorsRGB[1], colorsRGB[2])));

            getChildren().add(sphere);

            // A glow exists only when glowRadius exceeds radius. Its plane side is 2*glowRadius,
            // e.g. radius 10 and glow 25 give a 50-unit plane.
            if(glowRadius>radius) {
                // Uses a fixed texture path instead of getGFXTexturePath.
                Plane glow = new Plane(glowRadius*2, ImageCache.INSTANCE.getImage("textures/zones/field_background.png"));
                glow.setRotateX(30);
                if(colorsRGB!=null) glow.getMaterial().setDiffuseColor(Color.rgb(colorsRGB[0], colorsRGB[1], colorsRGB[2]));
                getChildren().add(glow);
            }
        }
    }

    /**
     * Preset GFX Flat Spinner object.
     */
    public static class GFXFlatSpinnerObject extends Group3D {
        /**
         * Creates a new GFXFlatSpinnerObject with the given texture source.
         * @param textureName The specified source.
         */
        public GFXFlatSpinnerObject(String textureName) {
            this(textureName, null);
        }

        /**
         * Creates a new GFXFlatSpinnerObject with the given texture source and colors.
         * @param textureName The specified texture source.
         * @param colorsRGB The specified colors.
         */
        public GFXFlatSpinnerObject(String textureName, int[] colorsRGB) {
            // The name goes to getGFXTexturePath with no subfolder prefix, unlike the zone
            // effects.
            Image texture = ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath(textureName));
            // The plane takes the texture's pixel size, truncated to int.
            Plane plane = new Plane((int)texture.getWidth(), (int)texture.getHeight(), texture);
            if(colorsRGB!=null) plane.getMaterial().setDiffuseColor(Color.rgb(colorsRGB[0], colorsRGB[1], colorsRGB[2]));

            getChildren().add(plane);
        }
    }
}
