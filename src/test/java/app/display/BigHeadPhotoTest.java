/*
 * Drives the game by key codes from launch to the photo menu once in the class setup, then takes
 * two snapshots whose picture file is named by the camera.image system property. The first
 * snapshot points at a file that does not exist and expects the photo menu back with no head
 * image. The second writes a 40x50 picture filled with one colour. It checks that this colour
 * reaches the head sprite and that the move and resize keys change PuzzleCanvas's private circle
 * fields, read by reflection. After confirming through the reset and category menus, it checks
 * that the played scene paints that colour. The two tests share photoMenu and the running game's
 * statics.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MidpTestSupport;

/**
 * B9: the big-head photo through the camera stand-in (stubs/, camera.image names its picture).
 * Both tests start on the photo menu; the failed one must leave the game there, so it runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BigHeadPhotoTest {

    /**
     * Every pixel of the written picture has this RGB value; reads are masked to 24 bits, because
     * getRGB returns alpha in the top byte.
     */
    private static final int FACE = 0x2a6fd0;
    /**
     * Captured once so that the failed snapshot can be checked by identity against the menu it
     * must return to.
     */
    private static Record photoMenu;

    @BeforeClass
    public static void toThePhotoMenu() throws Exception {
        // The same launch that GameB.start makes for language 0.
        MidpTestSupport.startGame(0, 1);
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return Engine.currentMenu != null && Engine.gameState == 60; } });
        MidpTestSupport.key(-6);                          // music menu
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return Engine.gameState == 20; } });
        MidpTestSupport.key(-5);                          // splash
        waitMenu(Engine.mainMenu);
        MidpTestSupport.key(-2);                          // New game
        MidpTestSupport.key(-6);
        MidpTestSupport.key(-6);                          // first play mode
        MidpTestSupport.key(-2);                          // Big head
        MidpTestSupport.key(-6);
        // The names are compared with ==, so the menu name must be the very String held in
        // Engine.texts[45].
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return Engine.currentMenu.name == Engine.texts[45]; } });
        photoMenu = Engine.currentMenu;
    }

    @Test
    public void aFailedSnapshotGoesBackToThePhotoMenu() throws Exception {
        // An absolute path under target that no step creates, so the snapshot has no picture to
        // read.
        System.setProperty("camera.image", new File("target/no-such-picture.png").getAbsolutePath());
        takePhoto();
        waitMenu(photoMenu);
        assertNull(PuzzleCanvas.bigheadImage);
    }

    @Test
    public void bSnapshotBecomesTheHeadOfSceneOne() throws Exception {
        File picture = File.createTempFile("face", ".png");
        picture.deleteOnExit();
        BufferedImage face = new BufferedImage(40, 50, BufferedImage.TYPE_INT_RGB);
        // Filling the whole picture means any pixel sampled from it equals FACE.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 50; y++) face.setRGB(x, y, FACE);
        ImageIO.write(face, "png", picture);
        System.setProperty("camera.image", picture.getAbsolutePath());
        takePhoto();
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return Engine.gameState == 120; } });
        // (88, 110) is the centre of a 176x220 frame, so the sprite drawn at the origin must cover
        // the middle of the screen.
        assertEquals(FACE, pixelOf(PuzzleCanvas.bigheadImage, 88, 110));
        // Read before any key is held, so the later checks compare against these starting values.
        int x = circle("circleX"), y = circle("circleY"), r = circle("radius");
        MidpTestSupport.key(-5);                          // resize -> move
        hold(54);                                         // 6: right
        hold(56);                                         // 8: down
        assertTrue(circle("circleX") > x && circle("circleY") > y);
        MidpTestSupport.key(-5);                          // move -> resize
        hold(50);                                         // 2: bigger
        assertTrue(circle("radius") > r);
        MidpTestSupport.key(-6);                          // confirm: background photo? (on "No")
        waitMenu(Engine.resetMenu);
        MidpTestSupport.key(-6);
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return Engine.currentMenu == Engine.categoryMenu && Engine.gameState == 60; } });
        MidpTestSupport.key(-6);
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return Engine.gameState == 120; } });
        assertEquals(1, PuzzleCanvas.currentLevel);
        assertEquals(19, PuzzleCanvas.characterId);
        assertNull(PuzzleCanvas.bigheadOverlay);
        // Lets the game loop run for 300 ms before the frame is painted here.
        Thread.sleep(300);
        Image frame = Image.createImage(176, 220);
        Bootstrap.instance.engine.paint(frame.getGraphics());
        // 176 * 220 = 38720 ints, read row by row with a scan length of 176.
        int[] rgb = new int[176 * 220];
        frame.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        int faces = 0;
        // Any single matching pixel is enough to pass.
        for (int i = 0; i < rgb.length; i++) if ((rgb[i] & 0xffffff) == FACE) faces++;
        assertTrue("the head shows the snapshot", faces > 0);
    }

    /** From the photo menu: pick the photo entry, wait for the camera, shoot with the left soft key. */
    private static void takePhoto() throws Exception {
        // The first left soft key picks the photo entry; the 200 ms pause lets the game settle in
        // state 110 before the second press shoots.
        MidpTestSupport.key(-6);
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return Engine.gameState == 110; } });
        Thread.sleep(200);
        MidpTestSupport.key(-6);
    }

    /**
     * Draws the sprite at the origin of a blank 176x220 image and reads back one pixel, so x and y
     * must lie inside that size.
     */
    private static int pixelOf(Sprite2 sprite, int x, int y) {
        Image shot = Image.createImage(176, 220);
        sprite.drawClipped(shot.getGraphics(), 0, 0);
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    /** Holds a key for about eight frames. */
    private static void hold(int code) throws Exception {
        // Press and release go straight to the display with a 500 ms gap, so the game sees the key
        // held across several frames.
        MidpTestSupport.display().keyPressed(code);
        Thread.sleep(500);
        MidpTestSupport.display().keyReleased(code);
        // The 120 ms pause lets the game handle the release before the next key or assertion.
        Thread.sleep(120);
    }

    private static int circle(String name) throws Exception {
        // Fields are read with a null owner, so only static int fields of PuzzleCanvas work here.
        Field field = PuzzleCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    private static void waitMenu(final Record menu) throws Exception {
        // Passes only once that exact menu object is current and the state is 60.
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return Engine.currentMenu == menu && Engine.gameState == 60; } });
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Fails if the condition is still false after 5000 ms.
        assertTrue(MidpTestSupport.waitFor(condition, 5000));
    }
}
