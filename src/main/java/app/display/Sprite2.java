/*
 * Wraps an LCDUI image either as a whole sprite or as a window into a shared sheet. Sub-sprites
 * keep the sheet plus an offset, and drawing shifts the sheet so the window's corner lands at the
 * given point. split cuts a sprite into equal-width frames, and a third constructor stretches the
 * image to 176 by 220. buildMask resamples a region into the public ARGB mask array and gives zero
 * alpha to pixels outside an ellipse.
 */
package app.display;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2
{
	private Image image;

	public short width;

	public short height;

	public int[] mask;

	public int maskWidth;

	public int maskHeight;

	private int offsetX;

	private int offsetY;
	
	private Image maskImage;
	
	private int[] pixels;

	public Sprite2(byte[] res)
	{
		loadImage(res);
	}
	
	private void loadImage(byte[] res)
	{
		try 
		{
			// If decoding fails, image stays null and the size stays 0.
			image = Image.createImage(res, 0,  res.length);
			width = (short)image.getWidth();
			height = (short)image.getHeight();
		} 
		catch(Exception e)
		{}
	}
	
	/**
	 * Shares the source image; x and y give the window's corner inside it.
	 */
	public Sprite2(Sprite2 sprite, int x, int y, int width, int height)
	{
		this.width = (short)width;
		this.height = (short)height;
		this.image = sprite.image;
		offsetX = x;
		offsetY = y;
	}
	
	public Sprite2(byte[] res, int scaleWidth, int scaleHeight)
	{
		loadImage(res);
		image = scaleImage(image, 176, 220);
		width = (short)176;
		height = (short)220;
	}

	private static Image scaleImage(Image src, int dstWidth, int dstHeight)
	{
		int w = src.getWidth();
		int h = src.getHeight();
		Image scaledImage = Image.createImage(dstWidth, dstHeight);
		Graphics g = scaledImage.getGraphics();
		for (int x = 0; x < dstWidth; x++) 
		{
			for (int y = 0; y < dstHeight; y++) 
			{
				// Nearest neighbour: with dstWidth 176 and source width 88, x 10 gives tx 5.
				// Drawing the source at 5 through a 1-pixel clip puts source column 5 at column
				// 10.
				int tx = x * w / dstWidth;
				int ty = y * h / dstHeight;
				g.setClip(x, y, 1, 1);
				g.drawImage(src, x - tx, y - ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		return scaledImage;
	}

	/**
	 * Cuts the sprite into count equal-width frames side by side; extra columns left by integer
	 * division are dropped.
	 */
	public final Sprite2[] split(int count) 
	{
		// Width 100 with count 3 gives three 33-pixel frames and drops one column. count must be
		// between 1 and width, or clipWidth becomes 0 and the next division throws. Only one row
		// of frames is produced.
		int clipWidth = width / count;
		int clipHeight = height;
		int xCount = width / clipWidth;
		int yCount = height / clipHeight;
		Sprite2[] parts = new Sprite2[xCount * yCount];
		int i = 0;
		for (int y = 0; y < yCount; y++) 
		{
			for (int x = 0; x < xCount; x++) 
			{
				parts[i] = new Sprite2(this, x * clipWidth, y * clipHeight, clipWidth, clipHeight);
				i++;
			}
		}
		
		return parts;
	}
	
	public final void drawClipped(Graphics g, int x, int y)
	{
		g.setClip(x, y, width, height);
		g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draws the whole sheet without clipping, so callers must set a clip for sub-sprites, as
	 * drawClipped and TextRenderer do.
	 */
	public final void draw(Graphics g, int x, int y)
	{
		g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void buildMask(int mx, int my, int mw, int mh)
	{
		pixels = new int[width * height];
		mask = new int[mw * mh];
		maskWidth = mw;
		maskHeight = mh;
		// A white ellipse outline on black marks the mask boundary used by the alpha pass below.
		maskImage = Image.createImage(mw, mh);
		
		Graphics mg = maskImage.getGraphics();
		mg.setColor(0);
		mg.fillRect(0, 0, mw, mh);
		mg.setColor(16777215);
		mg.drawArc(0, 0, mw-1, mh-1, 0, 360);
		image.getRGB(pixels, 0, width, mx, my, width, height);

		// Scale the source pixels into the mask buffer using 16.16 fixed point steps
		int[] rgbData = pixels;
		int srcScanw = width;
		int srcMaxScans = height;
		int[] rgbDataRot = mask;
		int dstXlength = maskWidth;
		int dstYlength = maskHeight;
		int scanw = maskWidth;
		int yr0 = 0;
		int velincdi = 0;

		if ((dstXlength != 0) && (dstYlength != 0)) {
			int dstXmax = Math.abs(dstXlength);
			int dstYmax = Math.abs(dstYlength);
			// Steps are 16.16 fixed point: width 40 into mw 20 gives xsinc 2 << 16, which takes
			// every second source column. With positive mw and mh, velincdi is 0.
			int xsinc = (srcScanw << 16) / dstXmax;
			int ysinc = (srcMaxScans << 16) / dstYmax;

			if ((dstXlength > 0) && (dstYlength > 0)) {
				velincdi = scanw - dstXmax;
			} else if ((dstXlength > 0) && (dstYlength < 0)) {
				velincdi = -scanw - dstXmax;
			} else if ((dstXlength < 0) && (dstYlength > 0)) {
				velincdi = scanw + dstXmax;
			} else if ((dstXlength < 0) && (dstYlength < 0)) {
				velincdi = -scanw + dstXmax;
			}

			int yc = 0;
			int off = 0;
			for (int m = 0; m < dstYmax; m++) {
				int xscount = 0;
				for (int n = 0; n < dstXmax; n++) {
					rgbDataRot[off] = rgbData[(xscount >> 16) + yc];
					off++;
					xscount += xsinc;
				}
				off += velincdi;
				yr0 += ysinc;
				yc += (yr0 >> 16) * srcScanw;
				yr0 &= 65535;
			}
		}
		pixels = null;
		System.gc();
		
		int[] pa = new int[mw * mh];
		
		maskImage.getRGB(pa, 0, mw, 0, 0, mw, mh);
		// Make the pixels outside the circle transparent, scanning in from both sides of each row
		for(int y=0; y<mh; y++)
		{
			// Each row stops at the first outline pixel in its left half. Alpha is cleared at each
			// column before it and at the mirrored column; the middle column of an odd width is
			// never touched.
			for(int x=0; x<mw/2; x++)
			{
				int i = (y*mw)+x;
				if((pa[i] & 0x00FFFFFF) != 0)
					break;
				
				mask[i] &= 0x00FFFFFF;
				mask[(y*mw)+(mw-1)-x] &= 0x00FFFFFF;
			}
		}
		
		maskImage = null;
	}
}
