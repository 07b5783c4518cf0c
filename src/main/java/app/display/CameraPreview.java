/*
 * Shows a live camera preview on the engine canvas and turns a still from it into an image for the
 * puzzle screens. handleCameraEvent is the only public entry: one event code builds the preview,
 * another closes it, and a third takes a snapshot, stores it in PuzzleCanvas fields and hands
 * control to the engine. The single live preview is kept in the static instance, so the snapshot
 * and close codes need the create code to have run first.
 */
package app.display;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraPreview {

    /**
     * Shared by every preview and handed out as-is by displayPosition, so callers see the same
     * array rather than a copy.
     */
    private static int[] bounds = new int[4]; // x, y, width, height
    private static CameraPreview instance;
    private Canvas canvas;
    private VideoControl videoControl;
    private Player player;

    private CameraPreview(Canvas _canvas) {
        instance = this;
        canvas = _canvas;

        // Create the VideoControl
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl == null) {
                throw new RuntimeException("Could not get VideoControl instance.");
            }
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);

            // Set the video position and size
            final int desiredW = 150;
            final int desiredH = 150;

            bounds[2] = desiredW;
            bounds[3] = desiredH;
            // Centres the box in a 176 by 220 area: x = (176 - 150) >>> 1 = 13 and y = (220 - 150)
            // >>> 1 = 35.
            bounds[0] = (176 - bounds[2]) >>> 1;
            bounds[1] = (220 - bounds[3]) >>> 1;
            videoControl.setDisplaySize(bounds[2], bounds[3]);
            videoControl.setDisplayLocation(bounds[0], bounds[1]);
            // Show the video on the canvas
            videoControl.setVisible(true);
            player.start();
        } catch (Throwable t) {
            // Any failure while opening the camera ends the constructor silently, leaving
            // whichever of player and videoControl were already set.
            return;
        }
    }

    private Sprite2 takeSnapshot() {
        byte[] rawImage;

        try {
            // A null type asks the video control for its default snapshot encoding; the player is
            // then stopped but not closed, which is left to destruct.
            rawImage = videoControl.getSnapshot(null);

            videoControl.setVisible(false);
            player.stop();

            return new Sprite2(rawImage, 176, 220);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void handleCameraEvent(int eventType) {
        switch (eventType) {
            case 22:
                instance = new CameraPreview(Bootstrap.instance.engine);

                break;

            case 23:
                instance.destruct();
                instance = null;
                break;

            case 24:
                // Both overlay fields get the same snapshot, or null if capture failed, in which
                // case the current menu is shown again.
                PuzzleCanvas.overlayB = PuzzleCanvas.overlayA = instance.takeSnapshot();

                if (PuzzleCanvas.overlayA == null) {
                    Engine.setMenu(Engine.currentMenu);
                    return;
                }

                if (!Engine.editingHighScore) {
                    PuzzleCanvas.bigheadImage = PuzzleCanvas.overlayB;
                    Bootstrap.instance.engine.openPuzzle(100);
                } else {
                    PuzzleCanvas.bigheadOverlay = PuzzleCanvas.overlayB;
                    Bootstrap.instance.engine.onGameEnd();
                }

                break;
        }
    }

    public static int[] displayPosition() {
        return bounds;
    }

    private void destruct() {
        try {
            player.close();
        } catch (Throwable t) {
        }

        player = null;
        videoControl = null;
        canvas = null;
        System.gc();
    }
}
