/*
 * Full-screen GameCanvas that holds layout, font and colour tables read by other classes, turns
 * device key codes into the game's bit mask, and forwards numbered commands to SoundPlayer,
 * Launcher and CameraPreview. hideNotify and showNotify set and clear Engine.frozen, and
 * SoundPlayer will not start a track while that flag is set. The font tables are indexed by font
 * slot: fontMetrics holds four entries per slot, and fontColors, fontSources and fontImageIds hold
 * two each.
 */
package app.display;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Launcher;

public class MainCanvas extends GameCanvas
{
	public static boolean running = true;

	public static final int[] screenIds = 
	{
		0,
		1,
		3,
		4,
		5
	};

	public static final int[] backdropPromptOffsets = 
	{
		0,
		0,
		0
	};
	
	public static final int[] puzzlePromptOffsets = 
	{
		0,
		0,
		0
	};

	public static final int[] palette = 
	{
		0xF65423, 1,
		
		0xF7E846, 1,

		0xFFFFFF, 1,

		0xF7E846, 19,

		0xF65423, 1
	};
	
	public static boolean touchEnabled = false;
	public static boolean hintsEnabled = false;
	public static boolean vibrateEnabled = false;
	
	public static boolean customFonts = false;
	
	// 0: bitmap font, -1: system default font (not drawn), otherwise device font
	public static int[] fontModes = { 0, 0, 1 };
	
	public static final Font fonts[] = 
	{
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
	};
	
	/**
	 * Four values per device font, which TextRenderer reads as x offset, y offset, minimum and
	 * maximum; drawText also subtracts the fourth value from y when it draws with a device font.
	 */
	public static final int[] fontMetrics = 
	{
		0x0A, 0x03, 0x02, -0x02,
		0x0A, 0x03, 0x02, -0x02,
		0x0A, 0x03, 0x02, -0x02,
	};
	
	// Pairs of device font index and text color (-1: keep current color)
	public static final int[] fontColors = 
	{
		0x000001, 0xFFFFFF, 
		0x000001, -1,
		0x000001, -1 
	};
	
	// Font image and glyph table resource ids
	public static final int[] fontSources = 
	{
		0x100A1, 0x100A2, 0x1009F, 0x100A0, 0x1009F, 0x100A0
	};
	
	// Resource mask destination
	public static final int[] fontImageIds = 
	{
		0x000, -(0x001), 0x000, -(0x001), 0x000, -(0x01)
	};
	
	public static final int[] buttonColors = 
	{
		0xF65423,
		0xF7E846,
		0xFFFFFF,
		0xF7E846
	};
	
	public static final int[] buttonShadows = 
	{
		0xF65423,
		0xF7E846,
		0xF7E846,
		0xF7E846
	};
	
	public static final int[] partnerOffsets = 
	{
		-9, -118,
		20, -110,
		31, -92,
		26, -71,
		-24, -54,
		-42, -71,
		-43, -93,
		-33, -110,
		6, -53,
		3, -87
	};

	public static final int[] arrowOffsets = 
	{
		7, 8,
		8, -15,
		8, -15,
		8, -15,
		-4, -10,
		-4, -10,
		-4, -10,
		-4, -10,
		8, -15,
		8, -15
	};
	
	public static final int[] partnerAnims = 
	{		
		0, 5, 2, 7,
		6, 6, 3, 4, 
		7, 5
	};
	
	public static final int travelLimitX = Engine.scaleX(20);
	public static final int[] layoutOffsets = 
	{ 
		Engine.scaleX(-3),
		Engine.scaleX(-2),
		Engine.scaleX(-3),
		Engine.scaleX(-5),
		Engine.scaleX(-5),
		Engine.scaleX(-6),
		Engine.scaleX(-1),
		Engine.scaleX(1),
		Engine.scaleX(1),
		Engine.scaleX(0)
	};
	
	public static final int[] layoutDeltas = { 0, 0, 0, -1, -1, 0, -1, -3 };
	
	/**
	 * 176 is the same screen width that Sprite2's scaling constructor stretches images to.
	 */
	public static final int rightPanelX = 176 - Engine.scaleX(50);
	
	public static final int letterOffsetX = Engine.scaleX(-4);
	
	public static final int letterOffsetY = Engine.scaleX(9);

	// Inputs ----------

	public static int softKeyLeft = -11;

	public static int softKeyRight = -8;
	
	static
	{
		int[] clearOffsets = { 2 };
		
		final int BUTTONS_X[] = 
		{
			-13, -147,
			 10, -143,
			 22, -132,
			 21, -114,
			 12,  -97,
			 -4,  -91,
			-25,  -89,
			-41, -100,
			-45, -119,
			-33, -136
		};
		
		final int FRAMES_X[] = 
		{
			20,  -9,
			38,  -7,
			51,   6,
			46,  21,
			29,  34,
			 9,  37,
			-6,  32,
			-12, 20,
			-6,   4,
		     6,  -4
		};
		
		final int FRAMES_Y[] = 
		{
			 0,   10,
			 0,    5,
		    -5,    0,
		    -5,    0,
		     0,   -5,
             0,  -10,
             0,  -10,
             5,  -5,
             5,   0,
             5,   5,
             5,   5
		};
		
		String[] keyLabels = { "2", "8", "4", "6", "1", "3", "7", "9" };
	}

	/**
	 * Creates the canvas and the sound player.
	 */
	public MainCanvas()
	{
		// key events are not suppressed
		super(false);
		new SoundPlayer();
		this.setFullScreenMode(true);
	}

	/**
	 * Shorthand for runCommand with argument 0.
	 */
	public static int runCommand(int cmd)
	{
		return runCommand(cmd, 0);
	}
	
	/**
	 * Sound dispatcher: 0 builds the players and 1 stops the current track. 2 returns 1 when music
	 * is playing or needs no restart, and 0 when a restart failed. 3 plays track arg. Any other
	 * command does nothing and returns 0.
	 */
	public static int runCommand(int cmd, int arg)
	{
		int res = 0;
		
		switch (cmd)
		{
		case 0:
			SoundPlayer.loadTracks();
			break;
			
		case 1:
			SoundPlayer.stopTrack();
			break;
			
		case 2:
			res = (SoundPlayer.ensurePlaying() ? 1 : 0);
			break;
			
		case 3:
			SoundPlayer.playTrack(arg);
			break;
		}
		
		return res;
	}
	
	/**
	 * Always returns 0. Command 0 passes param to Launcher. Command 1 turns customFonts on only
	 * when param is exactly "1", so param must not be null there. Commands 22 to 24 go to
	 * CameraPreview with the command number.
	 */
	public static int systemCommand(int cmd, String param)
	{
		int r = 0;
		
		switch(cmd)
		{
		case 0:
			Launcher.requestPlatform(param);
			break;
			
		case 1:
			// Custom fonts on/off
			customFonts = (param.equals("1") ? true : false);
			break;
			
		case 22:
		case 23:
		case 24:
			CameraPreview.handleCameraEvent(cmd);
			break;
		}
		
		return r;
	}
	
	public static int[] getScreenData()
	{
		return CameraPreview.displayPosition();
	}
	
	public void hideNotify()
	{
		// While frozen is set, SoundPlayer.playTrack will not start music, so nothing plays while
		// the canvas is hidden.
		Engine.pauseRequested = true;
		Engine.frozen = true;
	}
	
	public void showNotify()
	{
		// Only frozen is cleared; pauseRequested keeps the value hideNotify gave it.
		Engine.frozen = false;
		System.out.println("Engine.state: " + Engine.gameState);
	}

	// Maps a key code to the game's key bit mask
	public final int mapKey(int keyevent)
	{
		// Result bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 for key 1, 64 and 128 for codes
		// -6 and -7 (swapped when softKeysSwapped is set), 4096 for star, and 8192 when nothing
		// matches. Key 5 (code 53) gives 64 only in game state 60 when menuTransition is not 2.
		if(keyevent == 53 && Engine.gameState == 60 && Engine.menuTransition != 2)
			return 64;
		else if (keyevent == -6)
			return Engine.softKeysSwapped ? 128 : 64;
		else if (keyevent == -7)
			return Engine.softKeysSwapped ? 64 : 128;
		else if(keyevent == 50)
			return 1;
		else if(keyevent == 56)
			return 2;
		else if(keyevent == 52)
			return 4;
		else if(keyevent == 54)
			return 8;
		else if(keyevent == 42) // *
			return 4096;
		else if(keyevent == 49)
			return 32;
		else
		{
			// Number keys 2, 4, 6 and 8 were handled above; any other key falls back to the
			// device's game action mapping.
			int gameAction = this.getGameAction(keyevent);
			
			switch (gameAction)
			{
			case Canvas.LEFT:
				return 4;
				
			case Canvas.RIGHT:
				return 8;
				
			case Canvas.UP:
				return 1;
				
			case Canvas.DOWN:
				return 2;
			
			case Canvas.FIRE:
				// A FIRE action that comes from key 5 falls through to 8192, so key 5 never yields
				// the fire bit.
				if (keyevent != 53)
					return 16;
			}
			
			return (1 << 13);
		}
	}
	
	public void paint(Graphics g)
	{
	}
}
