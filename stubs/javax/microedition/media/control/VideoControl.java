/*
 * Compile-time stand-in for JSR-135's VideoControl, which no package on the registries serves and
 * MicroEmulator 2.0.4 lacks. It holds only the members CameraPreview calls. It is kept out of the
 * MIDlet jar: the emulator loads javax.* from its own class path only.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
