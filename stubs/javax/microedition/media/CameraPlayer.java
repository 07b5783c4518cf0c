/*
 * Stand-in camera for MicroEmulator 2.0.4, which has none: the "capture://video" player that the
 * stand-in Manager returns, with its VideoControl. It shows no live picture; getSnapshot gives a
 * PNG: the bytes of the image file that the system property camera.image names (a file that can't
 * be read fails the snapshot with a MediaException), else a plain generated 176x220 picture.
 * It is kept out of the MIDlet jar and runs in the emulator's JVM, so it may use java.awt/javax.imageio.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

final class CameraPlayer implements Player, VideoControl
{
	static final String LOCATOR = "capture://video";

	static final String IMAGE_PROPERTY = "camera.image";

	private static final int SOURCE_WIDTH = 176;

	private static final int SOURCE_HEIGHT = 220;

	private int state = UNREALIZED;

	private boolean displayModeSet;

	public void realize() throws MediaException
	{
		checkOpen();
		if (state == UNREALIZED)
		{
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException
	{
		realize();
		if (state == REALIZED)
		{
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException
	{
		prefetch();
		state = STARTED;
	}

	public void stop() throws MediaException
	{
		checkOpen();
		if (state == STARTED)
		{
			state = PREFETCHED;
		}
	}

	public void deallocate()
	{
		checkOpen();
		if (state > REALIZED)
		{
			state = REALIZED;
		}
	}

	public void close()
	{
		if (state != CLOSED)
		{
			state = CLOSED;
			MIDletBridge.removeMediaPlayer(this);
		}
	}

	public long setMediaTime(long now) throws MediaException
	{
		throw new MediaException("a camera has no media time to set");
	}

	public long getMediaTime()
	{
		checkOpen();
		return TIME_UNKNOWN;
	}

	public int getState()
	{
		return state;
	}

	public long getDuration()
	{
		checkOpen();
		return TIME_UNKNOWN;
	}

	public String getContentType()
	{
		checkRealized();
		return "video/raw";
	}

	/**
	 * The count is ignored here, whereas JSR-135's Player throws IllegalArgumentException for a
	 * count of 0 and IllegalStateException while started.
	 */
	public void setLoopCount(int count)
	{
		checkOpen();
	}

	/** CameraPreview listens for nothing; the stand-in sends no events. */
	public void addPlayerListener(PlayerListener listener)
	{
		checkOpen();
	}

	public void removePlayerListener(PlayerListener listener)
	{
		checkOpen();
	}

	public Control[] getControls()
	{
		checkRealized();
		return new Control[] { this };
	}

	public Control getControl(String type)
	{
		checkRealized();
		if (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl"))
		{
			return this;
		}
		return null;
	}

	public Object initDisplayMode(int mode, Object arg)
	{
		if (displayModeSet)
		{
			throw new IllegalStateException("display mode already set");
		}
		if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas))
		{
			throw new IllegalArgumentException("only USE_DIRECT_VIDEO on a Canvas");
		}
		displayModeSet = true;
		return null;
	}

	/**
	 * Location, size and visibility only check state in this stub, where a real VideoControl
	 * moves, scales and shows or hides the video.
	 */
	public void setDisplayLocation(int x, int y)
	{
		checkDisplayMode();
	}

	public void setDisplaySize(int width, int height) throws MediaException
	{
		checkDisplayMode();
		if (width <= 0 || height <= 0)
		{
			throw new IllegalArgumentException("size " + width + "x" + height);
		}
	}

	public void setVisible(boolean visible)
	{
		checkDisplayMode();
	}

	public byte[] getSnapshot(String imageType) throws MediaException
	{
		checkRealized();
		if (imageType != null && imageType.indexOf("png") < 0)
		{
			throw new MediaException("unsupported snapshot type " + imageType);
		}
		String file = System.getProperty(IMAGE_PROPERTY);
		try
		{
			if (file != null)
			{
				return Files.readAllBytes(Paths.get(file));
			}
			BufferedImage picture = new BufferedImage(SOURCE_WIDTH, SOURCE_HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = picture.createGraphics();
			g.setColor(new Color(0x6f9fcf));
			g.fillRect(0, 0, SOURCE_WIDTH, SOURCE_HEIGHT);
			g.setColor(new Color(0xf0c8a0));
			g.fillOval(38, 50, 100, 120);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(picture, "png", png);
			return png.toByteArray();
		}
		catch (IOException e)
		{
			throw new MediaException("snapshot failed: " + e);
		}
	}

	private void checkOpen()
	{
		if (state == CLOSED)
		{
			throw new IllegalStateException("player closed");
		}
	}

	private void checkRealized()
	{
		checkOpen();
		if (state == UNREALIZED)
		{
			throw new IllegalStateException("player not realized");
		}
	}

	private void checkDisplayMode()
	{
		checkOpen();
		if (!displayModeSet)
		{
			throw new IllegalStateException("initDisplayMode not called");
		}
	}
}
