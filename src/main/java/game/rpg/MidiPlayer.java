/*
 * Plays one MIDI track at a time from /res/<track + 1>.mid, holding up to eight Player objects
 * indexed by track. play() closes every player before building a new track, so after a switch at
 * most one exists. currentTrack is -1 whenever no track is known to be playing.
 */
package game.rpg;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {

	public byte currentTrack;

	Game game;

	Player[] players;

	public MidiPlayer(Game canvas) {
		game = canvas;
		players = new Player[8];
		currentTrack = -1;
	}

	public final boolean isPlaying(byte track) {
		// 400 is Player.STARTED, so this holds only while the current track is actually running.
		return currentTrack == track
				&& players[track] != null
				&& players[track].getState() == 400;
	}

	public final void stopAll() {
		for (byte index = 0; index < players.length; index++)
			releasePlayer(index);

		currentTrack = -1;
	}

	private void releasePlayer(byte track) {
		try {
			if (players[track] != null) {
				players[track].stop();
				players[track].deallocate();
				players[track].close();
				players[track] = null;
			}
		} catch (Exception exception) {
			return;
		}
	}

	private void createPlayer(byte track) {
		InputStream inputstream = null;

		try {
			inputstream = getClass().getResourceAsStream(
					(new StringBuffer()).append("/res/").append(track + 1)
							.append(".mid").toString());
			players[track] = Manager.createPlayer(inputstream, "audio/midi");
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append(
					"DDGAudio Constructor: ").append(exception).toString());
		}

		// Tracks 0, 1, 6 and 7 loop forever and all others play once. If creation failed,
		// players[track] is null and the exception thrown here reaches play()'s catch.
		if (track == 0 || track == 1 || track == 6 || track == 7)
			players[track].setLoopCount(-1);
		else
			players[track].setLoopCount(1);
	}

	public final void play(byte track) {
		if (game.playerData.soundOn) {
			// Asking for the current track again skips the rebuild and just restarts the existing
			// player.
			if (track >= 0 && currentTrack != track) {
				stopAll();

				try {
					createPlayer(track);
					players[track].realize();
					players[track].prefetch();
				} catch (Exception exception) {
				}
			}

			if (track >= 0)
				try {
					players[track].stop();
					players[track].start();
					currentTrack = track;
				} catch (Exception exception) {
					return;
				}

		}
	}

	/**
	 * Unlike stopAll, this keeps the Player objects open; resetting currentTrack makes the next
	 * play() rebuild its track.
	 */
	public final void deallocateAll() {
		for (byte index = 0; index < players.length; index++)
			deallocatePlayer(index);

		currentTrack = -1;
	}

	private void deallocatePlayer(byte track) {
		try {
			if (players[track] != null) {
				players[track].stop();
				players[track].deallocate();
			}
		} catch (Exception exception) {
			return;
		}
	}
}
