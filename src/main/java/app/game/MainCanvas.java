/*
 * Full-screen canvas that turns device key codes into the game's action bits, tracks visibility
 * for pausing, and gives the game static hooks for sounds, platform requests, a sound setting and
 * vibration. The constructor probes for the optional file API and reads the platform name.
 * keyToGameAction checks fixed key codes first and falls back to the device's game actions, while
 * hideNotify and showNotify set Game's pause and hidden flags.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Launcher;

public class MainCanvas extends GameCanvas {

	public static boolean lowEndDevice = false;
	public static boolean fileApiAvailable = false;
	public static boolean paused = false;

    public static final int[] defaultKeyMap = new int[]{
        1, 10, 1, 0, 0, 0, 0, 0
    };
    
    public static boolean soundEnabled;
    
    public static int[] fontStyles = new int[] {
        Font.STYLE_PLAIN,Font.STYLE_PLAIN,Font.STYLE_PLAIN,Font.STYLE_PLAIN,
        Font.STYLE_PLAIN,Font.STYLE_BOLD,Font.STYLE_BOLD,Font.STYLE_BOLD
    };
    
    public static boolean[] keyPressed = new boolean [] { false, false, false, false, false, false, false, false };

    public static final Font[] fonts = {
        Font.getFont(0,0,Font.SIZE_SMALL),Font.getFont(0,0,0),Font.getFont(0,0,Font.SIZE_SMALL),Font.getFont(0,1,0),
        Font.getFont(0,0,Font.SIZE_SMALL),Font.getFont(0,1,0),Font.getFont(0,0,0),Font.getFont(0,0,0)
    };
    
    public static final int[] tileData = {
        12,0,0,2,15,0,0,2,12,0,0,2,
        15,0,0,2,12,0,0,2,15,0,0,2,
        15,0,0,2,15,0,0,2
    };

    public static final int[] colorTable = {
        0, 0x000000, 1, 0xFFFFFF, 2, 0xFFFFFF, 3, 0x000000,
        4, 0x000000, 5, 0xFFFFFF, 6, 0xFFFFFF, 7, 0xFFFFFF
    };

    public static final int[] imageIds = { 0x1003D, 0x1003E, 0x1003F, 0x10040,
        0x10041, 0x10042, 0x10043, 0x10044, 0x10045, 0x10046
    };

    public static final int[] keyMappings = {  0, -1, 1, -1, 2, -1, 3, 
        -1, 4, -1, 5, -1, 6, -1, 7, -1 };

    static {
        String[] directionKeys = new String[] {
            "2", "8", "4", "6", "1", "3", "7", "9"
        };
    }

    public MainCanvas () {
        super(false);
        setFullScreenMode(true);

        // Probe for the optional file API by loading its class; a loaded class sets
        // fileApiAvailable, a missing one leaves it false.
        try {
            Launcher.loadClass("javax.microedition.io.file.FileConnection");
            fileApiAvailable = true;
        }
        catch (Exception e) {
            fileApiAvailable = false;
        }
        
        String platform = Launcher.getSystemProperty("microedition.platform");
        // A platform name containing "600" forces the file API flag off even when the class
        // loaded.
        if (platform != null && platform.indexOf("600") != -1) {
            lowEndDevice = false;
            fileApiAvailable = false;
        }
    }
    
    public void paint (Graphics g) {}
    
    /**
     * Set by the special keys -36 and -37 so the hide they cause does not pause the game; it is
     * cleared by the next hide.
     */
    private static boolean ignoreNextHide = false;
    
    public final void hideNotify () {
        if (ignoreNextHide) {
            ignoreNextHide = false;
            return;
        }
        Game.pauseRequested = true;
        Game.hidden = true;
    }
    
    public final void showNotify () {
        Game.hidden = false;
    }

    public final int keyToGameAction (int keyCode) {
        if ((keyCode == -36) || (keyCode == -37)) {
            // On screen state 100, unless Game.current has type 3, these keys are ignored without
            // arming ignoreNextHide.
            if((Game.screenState == 100) && (!(Game.current != null && Game.current.type == 3))) return 0;
            ignoreNextHide = true;
            return 0;
        }
        
        // Fixed codes come first, so they work whatever the device maps to game actions: '5' is
        // fire; '2', '8', '4' and '6' are up, down, left and right; codes -6 and -7 give 64 and
        // 128, or the reverse when Game.swapSoftKeys is set; and '1', '3', '7', '9', '*' and '#'
        // have their own bits.
        if (keyCode == 53) return 16;
        if (keyCode == -6) { if (Game.swapSoftKeys) return 128; else return 64; }
        if (keyCode == -7) { if (Game.swapSoftKeys) return 64; else return 128; }
        if (keyCode == 50) return 1;
        if (keyCode == 56) return 2;
        if (keyCode == 52) return 4;
        if (keyCode == 54) return 8;
        if (keyCode == 49) return 256;
        if (keyCode == 51) return 512;
        if (keyCode == 55) return 1024;
        if (keyCode == 57) return 2048;
        if (keyCode == 42) return 4096;
        if (keyCode == 35) return 16384;

        try {
            // Other codes go through the device's game action; unmapped ones and codes the canvas
            // rejects both give 8192.
            keyCode = getGameAction(keyCode);

            switch (keyCode) {
                case UP:
                    return 1;

                case DOWN:
                    return 2;

                case LEFT:
                    return 4;

                case RIGHT:
                    return 8;

                case FIRE:
                    return 16;

                default:
                    return 8192;
            }
        } catch (Exception e) {
        	return 8192;
        }

    } 
    
    /**
     * Same as handleActionWithArg with cue 0.
     */
    public final static int handleAction (int action) { return handleActionWithArg(action, 0); }
    
    /**
     * Sound dispatch: 0 load sounds, 1 stop sound, 2 is a sound playing (1 or 0), 3 play sound cue;
     * unknown actions return 0 and do nothing.
     */
    public final static int handleActionWithArg(final int action, final int cue) {
        switch (action) {
            case 0:
                Game.loadSounds();
                break;
                
            case 1:
                Game.stopSound();
                break;
                
            case 2:
                if (Game.isSoundPlaying())
                    return 1;
                return 0;
                
            case 3:
                Game.playSound(cue);
                break;
        }
        return 0;
    }
    
    public final static int handleStringAction (final int action, String str) {
        switch (action) {
            case 0:
                Launcher.requestPlatform(str);
                break;

            case 1:
                // Any string other than "1" turns sound off; str must not be null here.
                soundEnabled = str.equals("1");
                break;
        }

        return 0;
    }

    public final static void vibrate (final int timeout) {
     	// The timeout is passed to Display.vibrate in milliseconds, and only when
     	// Game.vibrateEnabled is set.
     	if(Game.vibrateEnabled) {
     		Launcher.getDisplay().vibrate(timeout);
     	}
    }

    
}
