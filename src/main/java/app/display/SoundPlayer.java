/*
 * Plays background music through MIDP Player objects that loadTracks builds once from resources,
 * with at most one current player at a time. Engine.pendingTrack holds the track that should keep
 * playing. ensurePlaying uses it to restart that track, and playerUpdate uses it when a listened
 * player reaches its end. Engine.musicOn and Engine.frozen must both allow playback before any
 * track starts.
 */
package app.display;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	private static SoundPlayer instance;
	private static Player[] players;
	private static Player currentPlayer;
	
	/**
	 * Resource id for each player slot, passed to ResourceLoader.loadResource. An id of -1 would
	 * be loaded as WAV and given the end-of-media listener; all the ids listed here load as MIDI.
	 */
	private static int[] trackIds =
	{
		1, 3, 4, 2, 5, 0
	};
	
	/**
	 * Indexed by mapped track; a true entry loops forever and keeps the track as pendingTrack.
	 */
	private static boolean[] loopFlags = 
	{
		true, true, true, true, false, false, true
	};
	
	/**
	 * Maps requested ids to player slots; slot 6 has no player, so playTrack returns at once for
	 * it.
	 */
	private static int[] trackMap = 
	{
		0, 1, 2, 3, 4, 5, 6
	};
	
	public SoundPlayer()
	{
		instance = this;
	}
	
	public static void loadTracks()
	{
		try
		{
			players = new Player[trackIds.length];
			VolumeControl vc = null;
			for(int i=0; i<players.length; i++)
			{
				String mime;
				
				if(trackIds[i] == -1)
					mime = "audio/x-wav";
				else
					mime = "audio/midi";

				players[i] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadResource(trackIds[i])), mime);
				players[i].realize();
				players[i].prefetch();
				
				if (trackIds[i] == -1)
					players[i].addPlayerListener(instance);
				
				if ((vc = (VolumeControl) players[i].getControl("VolumeControl")) != null)
					vc.setLevel(100);
			}
		}
		catch(Exception e)
		{}
	}
	
	public final void playerUpdate(Player p, String event, Object eventData)
	{
		if (event == PlayerListener.END_OF_MEDIA)
		{
			try
			{
				if (Engine.pendingTrack != -1)
					playTrack(Engine.pendingTrack);
			}
			catch (Exception e)
			{}
		}
	}
	
	public static void playTrack(int trackId)
	{
		int track = trackMap[trackId];

		if(track == 6)
			return;
		
		// Set before the musicOn and frozen check, so a later ensurePlaying can start the track
		// once both allow it.
		Engine.pendingTrack = (loopFlags[track] ? track : -1);
		
		if(Engine.musicOn && !Engine.frozen)
		{
			try
			{
				stopTrack();
				currentPlayer = players[track];
				// A loop count of -1 repeats until the player is stopped.
				currentPlayer.setLoopCount(loopFlags[track] ? -1 : 1);
				currentPlayer.setMediaTime(0);
				currentPlayer.start();
			}
			catch(Exception e)
			{}
		}
	}
	
	public static void stopTrack()
	{
		try
		{
			if(currentPlayer != null)
			{
				currentPlayer.stop();
				currentPlayer = null;
			}
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Returns true when no restart is needed; otherwise returns whether the restart left a player
	 * started.
	 */
	public static boolean ensurePlaying()
	{
		int playingTrack = Engine.pendingTrack;
		if (Engine.musicOn && playingTrack != -1 && !isPlaying())
		{
			playTrack(playingTrack);
			return isPlaying();
		}
		return true;
	}

	private static boolean isPlaying()
	{
		return (currentPlayer == null
		? false
		: currentPlayer.getState() == Player.STARTED);
	}
}
