/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager, which has no camera: its
 * createPlayer(String) returns null for every locator. This one shadows it (it comes first on the
 * class path, see README) and gives "capture://video" the stand-in camera (CameraPlayer). Everything
 * else is handed on to the same MicroEmulator classes its own Manager uses, so music still plays.
 * It is kept out of the MIDlet jar: the emulator loads javax.* from its own class path only.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager
{
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone pcTone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol)
	{
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType)
	{
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException
	{
		if (!CameraPlayer.LOCATOR.equals(locator))
		{
			// Other locators give null here, where JSR-135's Manager throws MediaException.
			return null;
		}
		Player player = new CameraPlayer();
		MIDletBridge.addMediaPlayer(player);
		return player;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg"))
		{
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi"))
		{
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException
	{
		pcTone.play(note, duration, volume);
	}
}
