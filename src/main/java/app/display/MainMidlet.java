package app.display;

import unnamed.MIDletInterface;

public class MainMidlet implements MIDletInterface
{
    public static MainMidlet instance;

    public SoundPlayer sound;

    /** Registers this instance and creates the sound player. */
    public void oldInit()
    {
        instance = this;
        sound = new SoundPlayer();
    }

    public void startApp()
    {}

    public void pauseApp()
    {}

    public void destroyApp(boolean unconditional)
    {
        // Stops the music on destroy through the static method.
        sound.stopTrack();
    }
}
