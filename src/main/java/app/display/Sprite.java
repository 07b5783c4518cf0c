/*
 * Draws animated sprites built from a binary description: frames cut from shared sheet images,
 * groups that place several frames at offsets, and animations that step through groups with a tick
 * count each. load or copyFrom fills the tables; drawAnimated then picks the group for the current
 * animation step and drawParts draws each of its frames through drawFrame, while advanceFrame
 * moves the step on once per tick. Position, velocity and easing toward a target are kept
 * alongside, and a child sprite draws relative to where its parent was last drawn.
 */
package app.display;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
    
    
    private Sprite2[] images;
    private String[] names;
    private byte[] flags;
    private short[] offsetX;
    private short[] offsetY;
    private short[] widths;
    private short[] heights;
    private byte[] imageIndex;
    private int frameCount;
    private byte groupCount;
    private String[] groupNames;
    private short[][] groupParts;
    private String[] animNames;
    public short[][] anims;
    public int animCount;
    public int frame;
    public int animPos;
    public int animTimer;
    public int animIndex;
    private boolean overlayOn = false;
    private Sprite2 overlay;
    public int overlayW;
    public int overlayH;
    private int overlayIndex;
    public int posX;
    public int posY;
    private int drawX;
    private int drawY;
    public int angle;
    public int extraX;
    public int extraY;
    public boolean rotating = false;
    private boolean pendingFlag = false;
    public int radius;
    public Sprite parent = null;
    public int velX;
    public int velY;
    public boolean visible;
    public int moveState;
    
    public boolean looping;
    public int counter;
    public int duration;
    public int mode;
    public boolean paused;

    public Sprite(int x, int y) {
        setPosition(x, y);
        rotating = false;
        pendingFlag = false;
        visible = true;
        looping = false;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void drawFrame(Graphics g, int x, int y, int f) {
        if (!visible) {
            return;
        }

        // When an overlay is set, its frame is replaced by the overlay's mask pixels drawn with
        // alpha; the clip is set to the frame size and is not restored afterwards.
        if (overlayOn && (f == overlayIndex)) {
            g.setClip(x, y, widths[overlayIndex], heights[overlayIndex]);
            g.drawRGB(overlay.mask, 0, overlay.maskWidth, x, y, overlay.maskWidth, overlay.maskHeight, true);
        } else {
            g.setClip(x, y, widths[f], heights[f]);
            // The offset shifts the whole sheet so the frame's pixels land at x, y, and the clip
            // cuts off the rest.
            images[imageIndex[f]].draw(g, x - offsetX[f], y - offsetY[f]);
        }
    }

    public final void drawAnimated(Graphics g) {
        int y;
        // Each animation is a row of pairs, group index then duration, so animPos always points at
        // an even slot.
        frame = anims[animIndex][animPos];

        if (rotating) {
            // The angle steps 10 per draw and wraps only once it passes 360, so 360 itself is
            // drawn; only the vertical position bobs, by the fixed-point cosine term shifted down
            // 8 bits.
            angle += 10;

            if (angle > 360) {
                angle -= 360;
            }

            y = posY + (PuzzleCanvas.scaledArea(PuzzleCanvas.toFixed(radius), PuzzleCanvas.cosFixed(angle)) >> 8);
            drawParts(g, posX, y, frame);
        } else {
            drawParts(g, posX, posY, frame);
        }
    }

    public final void drawParts(Graphics g, int dx, int dy, int f) {
        if (!visible) {
            return;
        }

        int x, y;

        if (parent != null) {
            // Uses the parent's position from its latest drawParts call, so the parent must be
            // drawn before its children in the same pass.
            dx += parent.drawX;
            dy += parent.drawY;
        }

        drawX = dx;
        drawY = dy;

        if (groupParts[f].length == 0) {
            return;
        }

        // Each part is a triple: frame index, x offset, y offset.
        for (int j = 0; j < groupParts[f].length; j += 3) {
            x = dx + groupParts[f][j + 1];
            y = dy + groupParts[f][j + 2];
            drawFrame(g, x, y, groupParts[f][j]);
        }
    }

    public final int frameIndexOf(String frameName) {
        for (int i = 0; i < names.length; i++) {
            // Matches a substring, so the first frame whose name contains frameName wins.
            if (names[i].indexOf(frameName) != -1) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns null when f is not below groupCount or partIndex is -1; a missing part gives the sprite
     * origin plus 0,0.
     */
    public final int[] partPosition(int f, int partIndex) {
        int[] coords = new int[2];

        if (f >= groupCount) {
            return null;
        }

        if (partIndex == -1) {
            return null;
        }

        // The part is located relative to posX and posY, without any parent offset; if no triple
        // names partIndex, coords stays at 0, 0.
        for (int i = 0; i < groupParts[f].length; i += 3) {
            if (groupParts[f][i] == partIndex) {
                coords[0] = this.posX + groupParts[f][i + 1];
                coords[1] = this.posY + groupParts[f][i + 2];
                break;
            }
        }

        return coords;
    }

    public final void move() {
        posX += velX;
        posY += velY;
    }

    public final void moveTowards(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        // Halves the remaining distance each call; from 0 toward 10 it goes 5, 7, 8 and then
        // stops, since a gap of 2 is within the stop margin.
        posX += dx >> 1;
        posY += dy >> 1;
        dx = x - posX;
        dy = y - posY;

        if ((Math.abs(dx) <= 2) && (Math.abs(dy) <= 2)) {
            velY = velX = 0;
            moveState = 2;
            // On arrival animation 0 turns into 1 and 2 into 3; other animations are left running.
            if ((animIndex == 0)) {
                setAnimation(1);
            } else if ((animIndex == 2)) {
                setAnimation(3);
            }
        }
    }

    public final void setAnimation(int animIndex) {
        // Re-selecting the running animation does nothing, so its timing is not restarted.
        if ((this.animIndex == animIndex) || (animIndex >= animCount)) {
            return;
        }

        frame = 0;
        this.animIndex = animIndex;
        animPos = 0;
        animTimer = anims[this.animIndex][animPos + 1];
    }

    public final boolean advanceFrame() {
        if (!visible) {
            return false;
        }

        if (--animTimer <= 0) {
            animPos += 2;

            // The step wraps once it passes the last pair; with 6 entries animPos runs 0, 2, 4 and
            // the next step returns true for the finished loop.
            if (animPos >= (anims[animIndex].length - 1)) {
                animPos = 0;
                animTimer = anims[animIndex][animPos + 1];
                return true;
            } else {
                animTimer = anims[animIndex][animPos + 1];
            }
        }

        return false;
    }

    public final void setOverlay(Sprite2 image, String frame) {
        overlayOn = true;
        overlay = image;

        // overlayOn is set before the search, so with no matching name the overlay still shows, on
        // the previously chosen frame index.
        for (int i = 0; i < names.length; i++) {
            if (names[i].indexOf(frame) != -1) {
                overlayIndex = i;
                overlayW = widths[overlayIndex];
                overlayH = heights[overlayIndex];
                return;
            }
        }
    }

    public final void load(DataInputStream input, Sprite2[] inputImages) {
        frame = 0;
        animIndex = 0;

        // A read failure is swallowed, leaving the tables filled only up to the point where
        // reading stopped.
        try {
            byte imageCount = input.readByte();
            images = inputImages;

            for (int i = 0; i < imageCount; i++) {
                // Image names are skipped; the sheets come in through inputImages, indexed by each
                // frame's image byte.
                input.readUTF();
            }

            frameCount = input.readByte();
            names = new String[frameCount];
            flags = new byte[frameCount];
            offsetX = new short[frameCount];
            offsetY = new short[frameCount];
            widths = new short[frameCount];
            heights = new short[frameCount];
            imageIndex = new byte[frameCount];

            for (int i = 0; i < frameCount; i++) {
                names[i] = input.readUTF();
                flags[i] = input.readByte();
                offsetX[i] = input.readShort();
                offsetY[i] = input.readShort();
                widths[i] = input.readShort();
                heights[i] = input.readShort();
                imageIndex[i] = input.readByte();
            }

            groupCount = input.readByte();
            groupNames = new String[groupCount];
            groupParts = new short[groupCount][];

            for (int i = 0; i < groupCount; i++) {
                groupNames[i] = input.readUTF();
                short numFrames = input.readShort();
                groupParts[i] = new short[numFrames];

                for (int j = 0; j < groupParts[i].length; j++) {
                    groupParts[i][j] = input.readShort();
                }
            }

            animCount = input.readByte();
            animNames = new String[animCount];
            anims = new short[animCount][];

            for (int i = 0; i < animCount; i++) {
                animNames[i] = input.readUTF();
                short length = input.readShort();
                anims[i] = new short[length];

                for (int j = 0; j < anims[i].length; j += 2) {
                    anims[i][j] = input.readShort();
                    anims[i][j + 1] = input.readShort();
                    // Durations become ticks of 40: 200 gives 5, and anything under 40 gives 0,
                    // which advanceFrame handles like 1.
                    anims[i][j + 1] /= 40;
                }
            }

        } catch (Exception e) {
        }
    }

    public final void copyFrom(Sprite src) {
        frame = 0;
        animIndex = 0;
        // Shares the source arrays rather than copying them; frame and animIndex are reset, but
        // animPos, animTimer, position and overlay keep this sprite's own values.
        images = src.images;
        frameCount = src.frameCount;
        names = src.names;
        flags = src.flags;
        offsetX = src.offsetX;
        offsetY = src.offsetY;
        widths = src.widths;
        heights = src.heights;
        imageIndex = src.imageIndex;
        groupCount = src.groupCount;
        groupNames = src.groupNames;
        groupParts = src.groupParts;
        animCount = src.animCount;
        animNames = src.animNames;
        anims = src.anims;
    }

}
