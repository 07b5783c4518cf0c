/*
 * Full-screen canvas where the user picks a language code with up/down, then one of two handlers
 * with left/right, and the choice is passed to Launcher.startHandler. start() parses the
 * comma-separated code list, runs setState(INITIALIZING) to load images and measure the screen,
 * then loops at about 20 frames per second, repainting only when flags[0] is set. keyPressed runs
 * on the event thread, changes the selection or state and sets flags[0]. When paint draws the
 * FINISHED state it clears flags[1], which ends the loop so start() can hand over. Selection state
 * is split between static arrays and the per-instance values array.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class LanguageSelectCanvas extends Canvas {
	
	/**
	 * Pairs of code then display name; paint finds the selected code and shows the entry after it.
	 */
	private static final String[] languageNames = new String[] {
		"en", "English",
		"fr", "French",
		"it", "Italian",
		"de", "German",
		"es", "Spanish",
	};
	/* 0..4: soft key icon shown in state, 5..9: title image shown in state */
	private static final boolean visibility[] = new boolean[] {
		false, false, true, true, false, false, false, true, true, true
	};
	/* 0: repaint requested, 1: selection running, 2: soft key on the right */
	private static final boolean flags[] = new boolean[3];
	/**
	 * -1 means no key has been pressed yet, so the first press is never debounced.
	 */
	private static long lastKeyTime = -1;
	private static final int INITIALIZING = 1;
	private static final int SELECT_LANGUAGE = 2;
	private static final int SELECT_HANDLER = 3;
	private static final int FINISHED = 4;
	/**
	 * start() shortens languageList as it parses it.
	 */
	private static String languageList = "en, fr, it, de, es", separator = ",", languageCodes[];
	private static int languageCount;
	/* 4: bottom line, 7/8: width and center x, 9/10: height and center y,
	   11: title height, 12: soft key icon height, 13: selected handler, 14: selected language */
	private int values[] = new int[15];
	private static MIDlet midlet;
	private static Image icons[], handlerImages[];
	private int state;
	private static final String[] handlerNames = new String[2];

	/**
	 * State 0 makes keyPressed ignore keys and paint only clear the screen.
	 */
	public LanguageSelectCanvas() {
		super();
		state = 0;
		setFullScreenMode(true);
	}
	
	/**
	 * Blocks the calling thread until the user confirms both choices.
	 */
	public final void start(MIDlet midlet) {
		String skPos;
		// An app property value of "1" moves the soft key icon to the right corner.
		if ((skPos = midlet.getAppProperty("ms-skPos")) != null && skPos.equals("1"))
		flags[2] = true;
		// retrieve list of available languages.
		int sepCount = 0, strLen = languageList.length();
		String separator = LanguageSelectCanvas.separator;
		char sepChar = separator.charAt(0);
		for (int charIndex = 0; charIndex < strLen; charIndex++)
			if (languageList.charAt(charIndex) == sepChar)
				sepCount++;
		// Items equal separators plus one, e.g. "en, fr, it, de, es" has 4 commas and gives 5
		// codes.
		languageCount = sepCount + 1;
		languageCodes = new String[sepCount + 1];
		int sepIndex;
		// Each pass takes the text before the first separator and keeps the rest, so "en, fr"
		// yields "en", then " fr" is trimmed to "fr" on the last pass.
		for (int c = languageCount; c > 0; c--) {
			if ((sepIndex = languageList.indexOf(separator)) > 0) {
				languageCodes[languageCount - c] = languageList.substring(0, sepIndex).trim();
				languageList = languageList.substring(sepIndex + 1);
				continue;
			}
			languageCodes[languageCount - c] = languageList.trim();
		}
		handlerImages = new Image[2];
		LanguageSelectCanvas.midlet = midlet;
		setState(INITIALIZING);
		// SELECT_LANGUAGE needs no setup beyond setState requesting a repaint.
		setState(SELECT_LANGUAGE);
		// flags[1] is set by INITIALIZING and cleared by paint in the FINISHED state.
		while (flags[1]) {
			long lastIterationStartTime = System.currentTimeMillis();
			int singlePassToRenderResources = 0, consumed = 0;
			if (flags[0]) {
				flags[0] = false;
				singlePassToRenderResources |= 1;
			}
			boolean renderNow = (singlePassToRenderResources | consumed) != 0;
			if (renderNow) {
				this.repaint();
				// serviceRepaints waits for paint to finish, so a FINISHED paint has cleared
				// flags[1] before the loop condition is checked again.
				this.serviceRepaints();
			}
			// Targets 50 ms per pass, e.g. a 12 ms pass sleeps 38 ms; when 10 ms or less remain,
			// the pass does not sleep.
			int slept = 1000 / 20 - (int)(System.currentTimeMillis() - lastIterationStartTime);
			if (slept > 10) {
				try {
					Thread.sleep(slept);
				} catch (Throwable tt) {
					throw new RuntimeException(tt.getMessage());
				}
			}
		}
		// Launcher.startHandler reads the handler index first and the language code second.
		Object[] args = new Object[] { new Integer(values[13]), languageCodes[values[14]], };
		((Launcher)midlet).startHandler(args);
	}
	
	/**
	 * Every state change requests a repaint.
	 */
	private void setState(int state) {
		this.state = state;
		flags[0] = true;
		switch (state) {
		case INITIALIZING:
			try {
				Image im = Image.createImage("/g.png");
				Image il = Image.createImage("/l.png");
				Image ir = Image.createImage("/r.png");
				Image iy = Image.createImage("/y.png");
				Image in = Image.createImage("/n.png");
				Image iu = Image.createImage("/u.png");
				Image id = Image.createImage("/d.png");
				// Used as: 0 title, 1 and 2 arrows beside the handler name, 3 soft key, 4 only for
				// its height, 5 and 6 arrows above and below the language name.
				icons = new Image[] { im, il, ir, iy, in, iu, id, };
				int i = 0;
				char prefix = 'a';
				// Handler i gets image "/ip.png" and the name from property "a-MIDlet-Name" or
				// "b-MIDlet-Name"; a failure leaves that slot null.
				do {
					try { handlerImages[i] = Image.createImage("/" + i + "p.png"); } catch (Throwable t) {/* IGNORE */};
					try { handlerNames[i] = midlet.getAppProperty(prefix + "-MIDlet-Name"); } catch (Throwable t) {/* IGNORE */};
					prefix++;
				} while (++i < 2);
			} catch (Throwable t) {
				throw new RuntimeException(t.getMessage());
			}
			values[11] = icons[0].getHeight();
			int yesIconHeight = icons[3].getHeight(), noIconHeight = icons[4].getHeight();
			// The soft key band is sized to the taller of icons 3 and 4.
			values[12] = yesIconHeight >= noIconHeight ? yesIconHeight : noIconHeight;
			// A width of 240 gives a center x of 120.
			values[8] = (values[7] = this.getWidth()) >>> 1;
			values[10] = (values[9] = this.getHeight()) >>> 1;
			values[4] = values[9] - 2;
			flags[1] = true;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Content is centered in the area between the title band and the soft key band, e.g. height
	 * 320, title 20 and soft key 16 give offset 28, bottomY 300 and centerY 28 + 136 = 164.
	 */
	protected final void paint(Graphics g) {
		g.setClip(0, 0, values[7], values[9]);
		g.setColor(0x00000000);
		g.fillRect(0, 0, values[7], values[9]);
		if (state <= INITIALIZING)
			return;
		boolean showSoftKey = visibility[0 + state];
		int offset = 0, bottomOffset = 0;
		if (visibility[5 + state]) {
			g.drawImage(icons[0], values[8], 4, Graphics.HCENTER | Graphics.TOP);
			offset += 4 + values[11] + 4;
		}
		if (showSoftKey) {
			boolean useR = flags[2];
			g.drawImage(icons[3], useR ? values[7] - 1 : 1, values[9] - 2 + 1, Graphics.BOTTOM | (useR ? Graphics.RIGHT : Graphics.LEFT));
			bottomOffset += 2 + values[12] + 2;
		}
		int topOffset = offset;
		int bottomY = values[9] - bottomOffset;
		int areaHeight = bottomY - topOffset;
		int centerY = topOffset + areaHeight / 2;
		int fontHeight = g.getFont().getHeight();
		int halfFontHeight = fontHeight >>> 1;
		Font f = g.getFont();
		switch (state) {
		// The up arrow appears only when a code exists above the selection, and the down arrow
		// only when one exists below it.
		case SELECT_LANGUAGE: {
			int langIndex = values[14];
			String langCode = languageCodes[langIndex];
			for (int i = 0, iRange = languageNames.length; i < iRange; i++)
				if (languageNames[i].equals(langCode)) {
					String langNameNearScreenCenter = languageNames[i + 1];
					int sW = f.stringWidth(langNameNearScreenCenter);
					int boxY = centerY - halfFontHeight - 4;
					drawPanel(g, values[8] - sW / 2 - 4, boxY, sW + 4 + 4, fontHeight + 4 + 4);
					g.setColor(0x00ffffff);
					if (langIndex > 0)
						g.drawImage(icons[5], values[8], boxY - 4 + 1, Graphics.HCENTER | Graphics.BOTTOM);
					if (langIndex < languageCount - 1)
						g.drawImage(icons[6], values[8], centerY + halfFontHeight + 4 + 4, Graphics.HCENTER | Graphics.TOP);
					// Subtracting the descent from centerY plus half the font height puts the
					// text's vertical middle on centerY.
					g.drawString(langNameNearScreenCenter, values[8], centerY + halfFontHeight - (fontHeight - f.getBaselinePosition()), Graphics.HCENTER | Graphics.BASELINE);
					return;
				}
			// Reached when the selected code has no entry in languageNames.
			throw new RuntimeException();
		}
		case SELECT_HANDLER: {
			Image im = handlerImages[values[13]];
			int h = im.getHeight();
			// Centers the stack of handler image, gaps and name panel within the free area.
			int topToElementOffsetDifference = topOffset + ((areaHeight - (h + 12 + 4 + 4 + fontHeight)) >>> 1) + 4;
			g.drawImage(im, values[8], topToElementOffsetDifference, Graphics.HCENTER | Graphics.TOP);
			topToElementOffsetDifference += h + 4;
			String s = handlerNames[values[13]];
			int sW = f.stringWidth(s);
			drawPanel(g, values[8] - sW / 2 - 4, topToElementOffsetDifference, sW + 4 + 4, fontHeight + 4 + 4);
			g.setColor(0x00ffffff);
			g.drawString(s, values[8], topToElementOffsetDifference + (fontHeight + 6) / 2 + halfFontHeight - (fontHeight - f.getBaselinePosition()), Graphics.HCENTER | Graphics.BASELINE);
			// The arrows point toward the other handler: the left one shows only for handler 1 and
			// the right one only for handler 0.
			if (values[13] > 0)
				g.drawImage(icons[1], values[8] - sW / 2 - 4 - 4, topToElementOffsetDifference + halfFontHeight + 4, Graphics.RIGHT | Graphics.VCENTER);
			if (values[13] < 1)
				g.drawImage(icons[2], values[8] + sW / 2 + 4 + 4, topToElementOffsetDifference + halfFontHeight + 4, Graphics.LEFT | Graphics.VCENTER);
			break;
		}
		// Clearing flags[1] here ends the loop in start(), so the handoff happens only after "..."
		// is on screen.
		case FINISHED:
			g.setColor(0x00ffffff);
			g.drawString("...", values[8], values[10], Graphics.HCENTER | Graphics.TOP);
			flags[1] = false;
			break;
		default:
			break;
		}
	}

	/**
	 * A press within 500 ms of the previous one is ignored and still restarts the 500 ms window.
	 */
	protected final void keyPressed(int keyCode) {
		if (state == 0 || state == INITIALIZING || state == FINISHED)
			return;
		long currentTime = System.currentTimeMillis();
		// debounce code...
		if (lastKeyTime != -1 && (currentTime - lastKeyTime) < 500) {
			lastKeyTime = currentTime;
			return;
		}
		lastKeyTime = currentTime;
		// ...end.
		boolean action = keyCode == -6;
		int gameAction;
		boolean up = (gameAction = getGameAction(keyCode)) == UP || keyCode == 50;
		boolean left = gameAction == LEFT || keyCode == 52;
		boolean down = gameAction == DOWN || keyCode == 56;
		boolean right = gameAction == RIGHT || keyCode == 54;
		int oldSelVal;
		if (state == SELECT_LANGUAGE) {
			if (action) {
				setState(SELECT_HANDLER);
				return;
			}
			oldSelVal = values[14];
			// The selection stops at the ends, e.g. up from 0 stays 0.
			if (up)
				values[14] = clamp(--values[14], 0, false);
			else if (down)
				values[14] = clamp(++values[14], languageCount - 1, true);
			if (oldSelVal != values[14])
				flags[0] = true;
			return;
		}
		if (state == SELECT_HANDLER) {
			if (action) {
				setState(FINISHED);
				return;
			}
			oldSelVal = values[13];
			if (left)
				values[13] = clamp(--values[13], 0, false);
			else if (right)
				values[13] = clamp(++values[13], 1, true);
			if (oldSelVal != values[13])
				flags[0] = true;
		}
	}

	/**
	 * One-sided bound: a lower bound when maxLimit is false, an upper bound when it is true, e.g.
	 * clamp(-1, 0, false) is 0 and clamp(5, 4, true) is 4.
	 */
	private static int clamp(int value, int limit, boolean maxLimit) {
		int target = value;
		if (maxLimit) {
			if (value > limit)
				target = limit;
		} else {
			if (value < limit)
				target = limit;
		}
		return target;
	}

	/**
	 * Fills a rounded box and draws two outline rings inside the given bounds.
	 */
	private static void drawPanel(Graphics g, int x, int y, int width, int height) {
		g.setColor(0x00445566);
		g.fillRoundRect(x + 1, y + 1, width - 1, height - 1, 6, 6);
		g.setColor(0x00ffca66);
		g.drawRoundRect(x, y, width - 1, height - 1, 6, 6);
		g.setColor(0x00fdb331);
		g.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 6, 6);
	}

}
