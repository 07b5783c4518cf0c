/*
 * Wraps an LCDUI image and lets several frames share one image, each seeing its own rectangle
 * through an offset. split cuts a strip into equal frames that reuse the parent image; drawClipped
 * draws just the frame's rectangle, while draw places the whole image shifted by the offset.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DeviceImage {

    private Image image;

    private int offsetX;
    private int offsetY;

    public int width;
    public int height;

    public DeviceImage(byte[] src) {
        loadImage(src);
    }

    private final void loadImage(byte[] src) {
        // A failed decode is printed and leaves image null with width and height 0.
        try {
            image = Image.createImage(src, 0, src.length);
            this.width = (short)image.getWidth();
            this.height = (short)image.getHeight();
        } catch (Exception e) {
            System.out.println("DeviceImage :: Error loading " + src);
            System.out.println(e);
        }
    }

    public DeviceImage(DeviceImage src, int xOffset, int yOffset, int width, int height)
    {
        this.width = (short)width;
        this.height = (short)height;
        image = src.image;
        offsetX = xOffset;
        offsetY = yOffset;
    }

    public final DeviceImage[] split(final int numFrames)
    {
        int splitHeight = height;
        // Frames run side by side at full height, so one row results: a 120-wide strip split 4
        // ways gives 30-wide frames at x offsets 0, 30, 60 and 90. numFrames must be between 1 and
        // width.
        final int frameWidth = width / numFrames;
        int xOffset, yOffset;

        final int numCols = width / frameWidth;
        final int numRows = height / splitHeight;
        final DeviceImage[] ret = new DeviceImage[numRows * numCols];
        int currentImage = 0;
        for(int r=0;r<numRows;r++)
        {
            for(int c=0;c<numCols;c++)
            {
                xOffset = c * frameWidth;
                yOffset = r * splitHeight;
                ret[currentImage++] = new DeviceImage(this, xOffset, yOffset, frameWidth, splitHeight);
            }
        }
        return ret;
    }

    public final void drawClipped(Graphics g, int x, int y)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Narrows the current clip rather than replacing it, then restores the caller's clip
        // afterwards.
        g.clipRect(x,y,width,height);
        g.drawImage(image, x - offsetX, y - offsetY, Graphics.LEFT|Graphics.TOP);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void draw(Graphics g, int x, int y)
    {
        g.drawImage(image, x - offsetX, y - offsetY, Graphics.LEFT|Graphics.TOP);
    }
}
