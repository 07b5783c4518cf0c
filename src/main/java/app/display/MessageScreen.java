/*
 * Shows a full-screen message, with a banner image, a title and a body chosen by mode, and reacts
 * to the two soft keys. setMode must run first: it builds the wrapped title and body lines that
 * paintScreen draws and sets the engine state. handleKey then either starts a round, opens a web
 * address taken from a setting, or goes back to a menu. Mode 2 uses one set of texts and actions,
 * and modes 3 and 4 share another.
 */
package app.display;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen {

    private static int mode;
    private static Sprite2 image;
    private static String[] lines;
    private static String[] titleLines;

    public static void setMode(final int mode) {
        MessageScreen.mode = mode;

        // The banner is only taken from the engine when none is held; reset clears it so the next
        // setMode picks it up again.
        if (image == null) {
            image = Engine.titleImage;
        }

        titleLines = Engine.wrapText(Engine.texts[1], 172, 1);
        
        String text = null;
        
        // Mode 2 joins text 275, a blank line and text 283 filled with the number 60; modes 3 and
        // 4 take text 284 plus text 285 wrapped to width 88 one line at a time. Any other mode
        // leaves text null before the final wrap to 165.
        if (mode == 2) {
            text = Engine.texts[275] + "\n\n" + Engine.formatText(283, new String[] { Integer.toString(60) });
        } else {
            if ((mode == 3) || (mode == 4)) {
                 text = Engine.texts[284] + "\n";
                 final String[] wrapped = Engine.wrapText(Engine.texts[285], 88, 1);
                 
                 for (int i = 0; i < wrapped.length; i++) {
                     text += wrapped[i] + "\n";
                 }
            }
        }
        
        lines = Engine.wrapText(text, 88 + 77, 1);
        // The state is set to 90 (GS_DEMO) on each setMode.
        Engine.gameState = 90;
    }

    private static void reset(final boolean z) {
        image = null;
        lines = null;
    }

    public static Object getLabel(final int key) {
        switch (key) {
            case 0:
                return Engine.texts[284];
        }
        return null;
    }

    public static void handleSoftKey(final int key) {
        switch (key) {
            case 0:
                openUrl();
                break;
        }
    }

    public static void handleKey() {
        // Action 128 is only tested when 64 was not consumed; in modes other than 2, 3 and 4 the
        // key is consumed and nothing else happens.
        if (Engine.consumeKey(64)) {
            if (mode == 2) {
                reset(true);
                Engine.gameState = 120;
                PuzzleCanvas.gameMode = 2;
                PuzzleCanvas.level = 0;
                Engine.pickRound(false);
                return;
            } else if ((mode == 3) || (mode == 4)) {
                openUrl();
                return;
            }
        } else if (Engine.consumeKey(128)) {
            if (mode == 2) {
                Engine.returnToMenu();
                return;
            } else if ((mode == 3) || (mode == 4)) {
                reset(true);
                Engine.setMenu(Engine.mainMenu);
            }
        }
    }

    public static void paintScreen(final Graphics g) {
        Bootstrap.instance.engine.drawStripes(g);
       
        int imageTop = Engine.scaleY(3);
        int textGap = Engine.scaleY(10);
        // Text starts below the banner with gaps scaleY(10) above and scaleY(3) below.
        int y = textGap + ((image == null) ? 0 : image.height) + imageTop;

        final int lineHeight = TextRenderer.maxHeights[1];
        int i;

        g.setColor(0xFFFFFF);

        for (i = 0; i < titleLines.length; i++) {
            TextRenderer.drawText(1, g, titleLines[i], 88, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
        }

        if (lines != null) {
            for (i = 0; i < lines.length; i++) {
                TextRenderer.drawText(1, g, lines[i], 88, y, Graphics.HCENTER | Graphics.TOP);
                y += lineHeight;
            }
        }

        if (image != null) {
            // Subtraction binds before the shift, so a 120-wide banner sits at (176 - 120) >> 1 =
            // 28.
            int x = 176 - image.width >> 1;
            image.draw(g, x, imageTop);
        }

        if (mode == 2) {
            drawSoftKeys(g, 287, 289);
        } else {
            drawSoftKeys(g, 286, 288);
        }
    }

    private static void drawSoftKeys(final Graphics g, final int leftTextId, final int rightTextId) {
        // softKeysSwapped exchanges the two texts; each sits one pixel in from its side, one font
        // height plus one pixel above the bottom edge at 220.
        TextRenderer.drawText(1, g, Engine.texts[!Engine.softKeysSwapped ? leftTextId : rightTextId], 1, 220 - TextRenderer.maxHeights[1] - 1, Graphics.LEFT | Graphics.TOP);
        TextRenderer.drawText(1, g, Engine.texts[!Engine.softKeysSwapped ? rightTextId : leftTextId], 175, 220 - TextRenderer.maxHeights[1] - 1, Graphics.RIGHT | Graphics.TOP);
    }

    private static void openUrl() {
        String url = Engine.getSetting("ms-demoUrl");

        try {
            MainCanvas.systemCommand(0, url);
        } catch (Exception e) {
        }

        // The menu is restored whether or not the system command threw.
        Engine.returnToMenu();


    }

}
