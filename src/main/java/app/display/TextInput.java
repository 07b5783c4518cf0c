/*
 * Edits a short line of text with phone-keypad multi-tap entry, keeping one shared static buffer.
 * setText prepares the buffer, update is called once per frame to handle keys and returns the
 * trimmed text when the confirm action arrives, and draw shows the text with an underline marker.
 * Repeated presses of one key within the repeat window cycle through that key's characters from
 * Engine.texts[108 + index]; a pause or another key moves to a new position.
 */
package app.display;

import javax.microedition.lcdui.Graphics;

public final class TextInput {

    /** Maximum number of characters. */
    public static int maxLength = 8;
    public static int visibleChars = 8;
    public static int spaceLimit = 16;
    /**
     * Key codes for the characters '2' to '9'; index i selects the character list Engine.texts[108
     * + i], and prevKeys and nextKeys give extra codes that act as the key at the same index.
     */
    public static final int[] digitKeys = {
        50, 51, 52, 53, 54, 55, 56, 57
    };
    private static int[] prevKeys = {
        -99999, -99999, 100, -99999, 106, -99999, -99999, -99999
    };
    private static int[] nextKeys = {
        -99999, -99999, 102, -99999, 107, -99999, -99999, -99999
    };
    private static char[] text;
    private static int length;
    private static int cursor;
    private static int cycleIndex;
    private static int repeatTimer;
    private static int lastKeyIndex;
    public static boolean cursorVisible = false;

    static {
        int[] altKeys = {
            -99999, -99999, 52, -99999, 54, -99999, -99999, -99999
        };
        cursorVisible = false;
    }

    public static void setText(String str, int limit) {
        maxLength = limit;

        text = new char[maxLength];

        if (str != null) {
            str = str.trim();

            if (str.length() >= maxLength) {
                str = str.substring(0, maxLength);
            }

            for (int i = 0; i < str.length(); i++) {
                text[i] = str.charAt(i);
            }

            length = str.length();
            // The cursor sits on the next free slot but never past the last one: limit 8 with
            // "ABC" gives length 3 and cursor 3.
            cursor = Math.min(length, maxLength - 1);
        } else {
            length = 0;
            cursor = 0;
        }

        lastKeyIndex = 0;
        repeatTimer = 0;
        cycleIndex = 0;
        Engine.clearKeys();
    }

    public static String update() {
        if (Engine.consumeKey(64)) {
            if (text[0] == 0) {
                return null;
            }

            // trim also drops the zero chars padding unused slots; the buffer is released, so
            // setText must run again before the next update or draw.
            String ret = new String(text).trim();
            text = null;
            return ret;
        } else {
            // Each call takes 60 from the repeat window of 1000, so it runs out on the 17th call
            // (1000 - 17 * 60 = -20), and the cursor then moves past the character just typed.
            repeatTimer -= 60;

            if (repeatTimer < 0) {
                if ((cursor < length) && (cursor < (maxLength - 1))) {
                    cursor++;
                }

                repeatTimer = 0;
            }
            if (Engine.lastKey != 0) {
                if (Engine.lastKey != 48) {
                    for (int i = digitKeys.length; i-- != 0;) {
                        if ((Engine.lastKey == digitKeys[i]) || (Engine.lastKey == prevKeys[i]) || (Engine.lastKey == nextKeys[i])) {
                            // The same key inside the window changes the character in place;
                            // otherwise a new slot is opened, growing length up to maxLength - 1.
                            if ((repeatTimer > 0) && (i == lastKeyIndex)) {
                                cycleIndex++;

                                if (cycleIndex >= Engine.texts[108 + i].length()) {
                                    cycleIndex = 0;
                                }
                            } else {
                                cycleIndex = 0;

                                if ((cursor < length) && (cursor < (maxLength - 1))) {
                                    cursor++;
                                }

                                if (length < (maxLength - 1)) {
                                    length++;
                                }
                            }

                            char ch = Engine.texts[108 + i].charAt(cycleIndex);
                            text[cursor] = ch;
                            lastKeyIndex = i;
                            repeatTimer = 1000;
                            break;
                        }
                    }
                } else if (maxLength == spaceLimit) { // space button
                    // A space is never put into an empty field, nor next to another space.
                    if (text[0] != 0) {
                        if (cursor == 0) {
                            insertSpace();
                        } else {
                            if ((text[cursor - 1] != ' ') && (text[cursor] != ' ')) {
                                insertSpace();
                            }
                        }
                    }
                }

                Engine.lastKey = 0;
            }
            if (Engine.consumeKey(128)) {
                // Deleting waits until the repeat window has run out; on the last slot an empty
                // cell first steps the cursor back, while a filled one is just cleared.
                if ((cursor >= 0) && (repeatTimer == 0)) {
                    if (cursor == (text.length - 1)) {
                        if (text[cursor] == 0) {
                            cursor--;
                            length--;
                        }
                    } else {
                        if (cursor > 0) {
                            cursor--;
                        }

                        if (length > 0) {
                            length--;
                        }
                    }

                    text[cursor] = 0;
                }
            }
        }

        return null;
    }

    private static void insertSpace() {
        if (text[cursor] == ' ') {
            return;
        }

        cycleIndex = 0;

        if ((cursor < length) && (cursor < (maxLength - 1))) {
            cursor++;
        }

        if (length < (maxLength - 1)) {
            length++;
        }

        text[cursor] = ' ';
        // -1 matches no key index, so the next digit always opens a new slot rather than cycling.
        lastKeyIndex = -1;
        repeatTimer = 1000;
    }

    public static void draw(Graphics g, int x, int y) {
    	// Centres a field of maxLength space widths on x; only the characters up to and including
    	// the cursor are drawn.
    	x -= (maxLength * TextRenderer.spaceWidths[1]) >> 1;
        String t = new String(text, 0, cursor + 1);
        
        if ((text[0] == 0) && (cursor == 0)) {
            cursorVisible = true;
        } else {
            cursorVisible = false;
        }

        final int lineWidth = TextRenderer.prefixWidth(1, t, 0,cursor); 
        
        g.setColor(0xFFFFFF);

        TextRenderer.drawText(1, g, t, x, y, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xFF0000);
        // The 2-pixel red bar sits under the cursor cell, one space wide, past the width of the
        // text before the cursor.
        g.fillRect(x + lineWidth, y + TextRenderer.maxHeights[1], TextRenderer.spaceWidths[1], 2);
  
    }
}
