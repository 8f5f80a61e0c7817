package open.batoru.game.gfx;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.CullFace;
import javafx.util.Duration;

import open.batoru.ImageCache;
import open.batoru.UtilRandom;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

/**
 * Graphic effect that simulates continuously falling sprites.
 */
public class GFXZoneSpriteFall extends GFX {
    private final Game.GamePlayerRole rolePlayer;

    private final Group3D node = new Group3D();

    /**
     * Read by every AnimationSpriteFall through the enclosing instance.
     */
    private final double fallHeight;
    private final double fallDuration;

    private final Zone zone;

    private final List<TrackableAnimation> animations = new ArrayList<>();

    /**
     * Creates a new GFXZoneSpriteFall with the given specifications.
     * @param rolePlayer The specified role player.
     * @param locator The specified locator.
     * @param textureName The specified sprite texture.
     * @param count The total sprites.
     * @param width The specified sprite's width.
     * @param height The specified sprite's height.
     * @param fallHeight The fall height.
     * @param fallDuration The fall duration.
     * @param colorRGB The colors.
     */
    public GFXZoneSpriteFall(Game.GamePlayerRole rolePlayer, GameConst.CardLocation locator, String textureName, int count, int width, int height, int fallHeight, int fallDuration, int[] colorRGB) {
        //Get zone
        zone = FieldData.getZoneByLocation(rolePlayer, locator);
        // Fails fast on an unknown zone. The field is also read by each sprite's play.
        if(zone==null) throw new IllegalArgumentException();

        //Parameters
        this.fallHeight = fallHeight;
        // Must be set before the loop, because AnimationSpriteFall reads fallDuration in its
        // constructor.
        this.fallDuration = fallDuration;

        Image texture = ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath(textureName));

        //Render
        for(int i=0 ; i<count ; i++) {
            //Create
            Plane fallNode = new Plane(width, height, texture);

            //Attributes
            if(colorRGB!=null) fallNode.getMaterial().setDiffuseColor(Color.rgb(colorRGB[0], colorRGB[1], colorRGB[2]));
            // Both faces are drawn, so a sprite stays visible while it spins.
            fallNode.getRender().setCullFace(CullFace.NONE);

            //Hide
            fallNode.setVisible(false);

            //Animate
            AnimationSpriteFall aniFall = new AnimationSpriteFall(fallNode);
            // A random first delay in 0..fallDuration staggers the sprites. Later cycles restart
            // with no delay.
            aniFall.setDelay(Duration.millis(UtilRandom.get(0, fallDuration)));
            // Sprites start animating in the constructor, before the group is attached.
            aniFall.play();

            animations.add(aniFall);

            //Add
            node.getChildren().add(fallNode);
        }

        //Set translate
        node.setTranslate(zone.getNode());

        node.setMouseTransparent(true);

        //Set role
        this.rolePlayer = rolePlayer;
    }

    @Override
    protected void onAttached() {
        // Sprites stopped by an earlier detach start falling again.
        for(TrackableAnimation ani : animations) if(ani.getStatus() == Animation.Status.STOPPED) ani.play();
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().addLast(node);
    }

    @Override
    protected void onDetached() {
        // Stops every sprite's loop before the group leaves the field.
        for(TrackableAnimation ani : animations) ani.stop();
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().remove(node);
    }






    /**
     * Non-static, so it reads fallDuration, fallHeight and zone from the enclosing effect.
     */
    public class AnimationSpriteFall extends TrackableAnimation {
        private final Group3D fallNode;

        private Vector3D startPos, rot;

        public AnimationSpriteFall(Group3D fallNode) {
            setInterpolator(Interpolator.EASE_OUT);
            // The cycle length is fixed from fallDuration when the sprite is created.
            setCycleDuration(Duration.millis(fallDuration));

            this.fallNode = fallNode;

            //Play next
            setOnAnimationFinished(() -> {
                // Replays with no delay when finished, so each sprite loops until stopped.
                setDelay(Duration.ZERO);
                play();
            });
        }

        /**
         * Each cycle picks a new X/Y within the zone's half-size, starts at Z -fallHeight and
         * picks a new spin of up to 360 degrees per axis.
         */
        @Override
        public void play() {
            //Set new pos
            fallNode.setTranslate(UtilRandom.get(-zone.getWidth()/2, zone.getWidth()/2), UtilRandom.get(-zone.getHeight()/2, zone.getHeight()/2), -fallHeight);

            //Get pos
            startPos = new Vector3D(fallNode, Vector3D.VectorType.ORIGIN);

            //Get rot
            rot = new Vector3D(UtilRandom.get(-360, 360), UtilRandom.get(-360, 360), UtilRandom.get(-360, 360));

            super.play();
        }

        @Override
        public void interpolate(double frac) {
            // Shown only from the first frame, so the sprite stays hidden during its start delay.
            fallNode.setVisible(true);

            // Moves from the start Z to 0, e.g. a start of -200 gives -100 at frac 0.5.
            fallNode.setTransZ(startPos.getZ() - (startPos.getZ()*frac));
            fallNode.setRotate(rot, frac);
        }
    }
}
