/*
 * Exercises the isometric layer: the global projection between 3D iso space and 2D screen points,
 * the placement and back-to-front ordering IsoScene applies on update, and how IsoPhysicsHandler
 * moves a sprite's iso position. The projection is static state on IsoWorld, so tests that switch
 * to the top-down projection rely on the @After method to restore the standard one for the next
 * test.
 */
package com.telsatia.lib.isoengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.opengl.texture.Texture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.junit.After;
import org.junit.Test;

public class IsoEngineTest {

    @After
    public void standardProjection() {
        // Without this reset, a test that switches to TOPDOWN_PROJECTION would leave it in place
        // and change the expected numbers of whatever test runs next.
        IsoWorld.setProjection(IsoWorld.STANDARD_PROJECTION);
    }

    /**
     * Builds a sprite at the given iso x and y with z 0, backed by a 256 by 256 region of a fresh
     * texture.
     */
    private static IsoSprite sprite(float isoX, float isoY) {
        Texture texture = new Texture(new TextureManager(), "zombie.png");
        return new IsoSprite(isoX, isoY, 0, 128, 228,
                new TiledTextureRegion(texture, new TextureRegion(texture, 0, 0, 256, 256)),
                new VertexBufferObjectManager());
    }

    @Test
    public void projectionsMapSpaceToScreenAndBack() {
        // Under the standard projection, a unit step along iso x becomes a unit-length screen
        // vector (0.8944 and -0.4472, whose squares are 0.8 and 0.2). A unit step in z goes
        // straight along screen y.
        assertArrayEquals(new float[] {0.8944f, -0.4472f}, IsoWorld.spaceToScreen(1, 0, 0), 1e-4f);
        assertArrayEquals(new float[] {0, 1}, IsoWorld.spaceToScreen(0, 0, 1), 1e-4f);
        // The two-argument screenToSpace takes the height to be 0 and recovers (1, 0, 0). The
        // looser 1e-3 tolerance absorbs the four-digit rounding of the inputs.
        assertArrayEquals(new float[] {1, 0, 0}, IsoWorld.screenToSpace(0.8944f, -0.4472f), 1e-3f);
        IsoWorld.setProjection(IsoWorld.TOPDOWN_PROJECTION);
        assertArrayEquals(new float[] {3, 2.5f}, IsoWorld.spaceToScreen(3, 1, 0.5f), 1e-6f);
        // The three-argument form is told the height, 0.5, so it can undo the top-down mapping
        // exactly.
        assertArrayEquals(new float[] {3, 1, 0.5f}, IsoWorld.screenToSpace(3, 2.5f, 0.5f), 1e-6f);
    }

    @Test
    public void screenToSpaceAtAHeightInvertsSpaceToScreen() {
        float[] screen = IsoWorld.spaceToScreen(1, 2, 3);
        assertArrayEquals(new float[] {1, 2, 3}, IsoWorld.screenToSpace(screen[0], screen[1], 3), 1e-4f);
    }

    @Test
    public void theSceneDrawsASpriteAndAnotherEntityInTheOrderOfTheirSceneY() {
        IsoWorld.setProjection(IsoWorld.TOPDOWN_PROJECTION);
        IsoScene scene = new IsoScene(240, 400);
        Rectangle nearer = new Rectangle(240, 100, 10, 10, new VertexBufferObjectManager());
        IsoSprite farther = sprite(0, 10);
        scene.attachChild(nearer);
        scene.attachChild(farther);
        // Placement and reordering happen in the update, so a zero-second update is run before the
        // child order is read.
        scene.onUpdate(0);
        assertSame(farther, scene.getChildByIndex(0));
    }

    @Test
    public void theScenePutsRegistrationPointsOnTheProjectionAndDrawsFartherSpritesFirst() {
        IsoWorld.setProjection(IsoWorld.TOPDOWN_PROJECTION);
        IsoScene scene = new IsoScene(240, 400);
        IsoSprite near = sprite(0, 10);
        IsoSprite far = sprite(60, 50);
        scene.attachChild(near);
        scene.attachChild(far);
        scene.onUpdate(0);
        // After the update, the registration point of the sprite at iso (60, 50) lands at (300,
        // 600) in a scene built with 240 and 400.
        assertEquals(300, far.getX(), 1e-4f);
        assertEquals(600, far.getY(), 1e-4f);
        // Local (129, 106) lands at (301, 578), which is one unit right of and 22 lower in scene y
        // than the sprite's position.
        assertArrayEquals(new float[] {301, 578}, far.convertLocalCoordinatesToSceneCoordinates(129, 106), 1e-4f);
        // The farther sprite, with the larger scene y, comes first among the children, so it is
        // drawn before the nearer one.
        assertSame(far, scene.getChildByIndex(0));
        assertSame(near, scene.getChildByIndex(1));
    }

    @Test
    public void physicsMovesTheIsoPositionOnlyWhileEnabledAndResetStopsIt() {
        IsoSprite zombie = sprite(0, 0);
        IsoPhysicsHandler physics = new IsoPhysicsHandler(zombie);
        physics.setVelocityX(15);
        physics.setAccelerationZ(-10);
        // One 0.1 s step: x moves 15 * 0.1 = 1.5, and z velocity becomes -10 * 0.1 = -1. Then z
        // moves -1 * 0.1 = -0.1, so the new velocity already applies in the same step.
        physics.onUpdate(0.1f);
        assertEquals(1.5f, zombie.getIsoX(), 1e-5f);
        assertEquals(-1f, physics.getVelocityZ(), 1e-5f);
        assertEquals(-0.1f, zombie.getIsoZ(), 1e-5f);
        physics.setEnabled(false);
        // While the handler is disabled, an update leaves the position alone.
        physics.onUpdate(0.1f);
        assertEquals(1.5f, zombie.getIsoX(), 1e-5f);
        physics.setEnabled(true);
        // After reset, the next step moves neither x nor z, although velocity x 15 and
        // acceleration z -10 were set before. So x stays 1.5 and z stays -0.1.
        physics.reset();
        physics.onUpdate(0.1f);
        assertEquals(1.5f, zombie.getIsoX(), 1e-5f);
        assertEquals(-0.1f, zombie.getIsoZ(), 1e-5f);
    }
}
