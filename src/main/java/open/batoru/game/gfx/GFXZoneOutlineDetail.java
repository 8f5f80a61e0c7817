package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.UtilRandom;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.ui.UI;

/**
 * A handler that provides a detail randomized outline over player field
 */
public class GFXZoneOutlineDetail extends GFX {
    private final Game.GamePlayerRole rolePlayer;

    /**
     * Positions.
     */
    public enum BorderPosition {
        /**
         * On the top border.
         */
        TOP,

        /**
         * On the right border.
         */
        RIGHT,

        /**
         * On the left border.
         */
        LEFT,

        /**
         * On the bottom border.
         */
        BOTTOM
    }

    /**
     * Types.
     */
    public enum BorderType {
        /**
         * Inside the border (ie. the detail lies fully inside the zone)
         */
        INNER,
        /**
         * Outside the border (ie. the detail lies fully outside the zone)
         */
        OUTER
    }

    /**
     * Holds one plane per requested border position.
     */
    private final Group3D node = new Group3D();
    private final Image texture;

    /**
     * Creates a new GFXZoneOutlineDetail matching the field zone specified by the role player and locator, with the given texture name.
     * @param rolePlayer The specified role player.
     * @param locator The specified locator.
     * @param textureName The texture.
     */
    public GFXZoneOutlineDetail(Game.GamePlayerRole rolePlayer, GameConst.CardLocation locator, String textureName) {
        // Defaults to OUTER details on all four borders with no Z offset.
        this(rolePlayer, locator, textureName, BorderType.OUTER);
    }

    /**
     * Creates a new GFXZoneOutlineDetail matching the field zone specified by the role player and locator, with the given texture name
     * and border type.
     * @param rolePlayer The specified role player.
     * @param locator The specified locator.
     * @param textureName The texture.
     * @param borderType The specified border type.
     */
    public GFXZoneOutlineDetail(Game.GamePlayerRole rolePlayer, GameConst.CardLocation locator, String textureName, BorderType borderType) {
        this(rolePlayer, locator, textureName, 0, borderType, BorderPosition.TOP, BorderPosition.RIGHT, BorderPosition.LEFT, BorderPosition.BOTTOM);
    }

    /**
     * Creates a new GFXZoneOutlineDetail matching the field zone specified by the role player and locator, with the given texture name,
     * border type and border position.
     * @param rolePlayer The specified role player.
     * @param locator The specified locator.
     * @param textureName The texture.
     * @param offsetZ The offsetZ.
     * @param borderType The specified border type.
     * @param borderPositions The specified position(s).
     */
    public GFXZoneOutlineDetail(Game.GamePlayerRole rolePlayer, GameConst.CardLocation locator, String textureName, int offsetZ, BorderType borderType, BorderPosition... borderPositions) {
        //Get zone
        Zone zone = FieldData.getZoneByLocation(rolePlayer, locator);
        // Fails fast when the role and locator map to no zone.
        if(zone==null) throw new IllegalArgumentException();

        //Set role
        this.rolePlayer = rolePlayer;

        // One texture is shared by every detail. Its pixel size drives both the plane size and the
        // padding.
        this.texture =ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/overlay/outline/%s".formatted(textureName)));

        //Add positions
        for (BorderPosition pos : borderPositions) {
            // A repeated position gives several details on that border, each at its own random
            // spot. No positions leaves the group empty.
            node.getChildren().add(createDetail(zone, pos, borderType));
        }

        // Moves the whole group, on top of the +1 Z each plane already has relative to its zone.
        node.setTransZ(offsetZ);
    }

    private Plane createDetail(Zone zone, BorderPosition pos, BorderType borderType) {
        Plane plane = new Plane((int) texture.getWidth(), (int) texture.getHeight(), texture);

        //Padding
        double paddingWidth, paddingHeight;
        // OUTER pushes the detail out by half its size and INNER pulls it in by the same amount.
        // E.g. a 20 px tall texture on the TOP border of a 140 tall zone at Y 0 is centered at -80
        // when OUTER and -60 when INNER.
        if(borderType==BorderType.OUTER) {
            paddingWidth = texture.getWidth() / 2;
            paddingHeight = texture.getHeight() / 2;
        } else {
            paddingWidth = -texture.getWidth() / 2;
            paddingHeight = -texture.getHeight() / 2;
        }

        switch(pos) {
            // The random offset stays within plus or minus (zone width - texture width)/2, e.g.
            // zone 100 and texture 40 give -30..30, so the detail does not run past the corners.
            case TOP:
                //Random X along the border
                plane.setTransX(zone.getNode().getTransX() + UtilRandom.get(-zone.getWidth()*.5 + texture.getWidth()/2, zone.getWidth()*.5 - texture.getWidth()/2));
                //Top edge, with padding
                plane.setTransY(zone.getNode().getTransY() - (zone.getHeight()*.5) - paddingHeight);

                // On each border, INNER and OUTER differ by 180 degrees, and opposite borders of
                // the same type also differ by 180.
                if(borderType==BorderType.INNER) plane.setRotateZ(180);

                break;
            case RIGHT:
                //Right edge, with padding
                plane.setTransX(zone.getNode().getTransX() + (zone.getWidth()*.5) + paddingWidth);
                //Random Y along the border
                plane.setTransY(zone.getNode().getTransY() + UtilRandom.get(-zone.getHeight()*.5 + texture.getHeight()/2, zone.getHeight()*.5 - texture.getHeight()/2));

                plane.setRotateZ(borderType==BorderType.OUTER ? 90 : 270);

                break;
            case LEFT:
                //Left edge, with padding
                plane.setTransX(zone.getNode().getTransX() - (zone.getWidth()*.5) - paddingWidth);
                //Random Y along the border
                plane.setTransY(zone.getNode().getTransY() - UtilRandom.get(-zone.getHeight()*.5 + texture.getHeight()/2, zone.getHeight()*.5 - texture.getHeight()/2));

                plane.setRotateZ(borderType==BorderType.OUTER ? 270 : 90);

                break;
            case BOTTOM:
                //Random X along the border
                plane.setTransX(zone.getNode().getTransX() - UtilRandom.get(-zone.getWidth()*.5 + texture.getWidth()/2, zone.getWidth()*.5 - texture.getWidth()/2));
                //Bottom edge, with padding
                plane.setTransY(zone.getNode().getTransY() + (zone.getHeight()*.5) + paddingHeight);

                if(borderType==BorderType.OUTER) plane.setRotateZ(180);

                break;
        }

        // Sits 1 unit from the zone node in Z, before the group's offsetZ is added.
        plane.setTransZ(zone.getNode().getTransZ() + 1.0);

        // Each detail gets its own random tint, independent of the others.
        plane.getMaterial().setDiffuseColor(Color.rgb(UtilRandom.getBelow(256), UtilRandom.getBelow(256), UtilRandom.getBelow(256)));
        plane.setMouseTransparent(true);

        return plane;
    }

    @Override
    protected void onAttached() {
        // Placed last in the field's child list, while the zone background goes first.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().addLast(node);
    }

    @Override
    protected void onDetached() {
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().remove(node);
    }
}
