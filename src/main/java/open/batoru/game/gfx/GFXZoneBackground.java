package open.batoru.game.gfx;

import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.ui.UI;

/**
 * A handler that provides fixed zone-based background to player field, underneath the actual zones.
 */
public class GFXZoneBackground extends GFX {
    private final Game.GamePlayerRole rolePlayer;

    private final Group3D node = new Group3D();

    /**
     * Creates a new GFXZoneBackground that matches the field zone specified by the role player and locator, with the given texture name,
     * multiplied scale factor, and colors.
     * @param rolePlayer The specified role player.
     * @param locator The specified locator.
     * @param textureName The texture.
     * @param scale The scale.
     * @param colorsRGB The colors.
     */
    public GFXZoneBackground(Game.GamePlayerRole rolePlayer, GameConst.CardLocation locator, String textureName, double scale, int[] colorsRGB) {
        // The single scale is used for both width and height.
        this(rolePlayer, locator, textureName, scale, scale, colorsRGB);
    }

    /**
     * Creates a new GFXZoneBackground that matches the field zone specified by the role player and locator, with the given texture name,
     * multiplied scale width and height factor, and colors.
     * @param rolePlayer The specified role player.
     * @param locator The specified locator.
     * @param textureName The texture.
     * @param scaleX The scaleX.
     * @param scaleY The scaleY.
     * @param colorsRGB The colors.
     */
    public GFXZoneBackground(Game.GamePlayerRole rolePlayer, GameConst.CardLocation locator, String textureName, double scaleX, double scaleY, int[] colorsRGB) {
        //Get zone
        Zone zone = FieldData.getZoneByLocation(rolePlayer, locator);
        // Fails fast when the role and locator map to no zone.
        if(zone==null) throw new IllegalArgumentException();

        //Set role
        this.rolePlayer = rolePlayer;

        //Compare
        int dimension = Math.max(zone.getWidth(), zone.getHeight());

        //Create node
        Plane plane = new Plane((int)(dimension *scaleX), (int)(dimension *scaleY), ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/%s".formatted(textureName))));
        // The plane is sized from the zone's larger side, e.g. a 100x140 zone with scaleX 1.2 and
        // scaleY 1 gives 168x140, truncated to int. colorsRGB needs three entries in 0..255, or
        // Color.rgb throws.
        plane.getMaterial().setDiffuseColor(Color.rgb(colorsRGB[0], colorsRGB[1], colorsRGB[2]));
        node.getChildren().add(plane);

        //Set translate
        node.setTranslate(zone.getNode());
        // Must come after setTranslate, which would otherwise overwrite the Z offset of 2 from the
        // zone node.
        node.setTransZ(zone.getNode().getTransZ() + 2);
    }

    @Override
    protected void onAttached() {
        // Placed first in the field's child list, before the zone nodes.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().addFirst(node);
    }

    @Override
    protected void onDetached() {
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().remove(node);
    }
}
