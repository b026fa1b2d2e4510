/*
 * Plays one bundled audio resource at a time through a single MMAPI Player and reacts to device
 * availability events. setTrack releases playback when music is disabled or the track is empty.
 * Otherwise it starts an endless loop, but only when the track differs from currentTrack. release
 * forgets currentTrack while stop keeps it, so playerUpdate can stop on DEVICE_UNAVAILABLE and
 * later replay the same track as MIDI on DEVICE_AVAILABLE.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {

	private String currentTrack = "";

	private Player player;

	private boolean resumePending;

	public boolean musicEnabled;

	public final void play(String track, String mimeType, int loopCount) {
		try {
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>playMusic" + track);
			// Closing any previous player first leaves player null, so each call builds a new
			// Player.
			release();
			if (player == null) {
				System.out.println("file =" + track);
				player = Manager.createPlayer(getClass().getResourceAsStream(track), mimeType);
				player.addPlayerListener(this);
				player.realize();
				player.setLoopCount(loopCount);
				((VolumeControl) player.getControl("VolumeControl")).setLevel(70);
				// The track is recorded only after the player is fully set up, so a failed load
				// does not record the new track.
				currentTrack = track;
			}
			player.start();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public final void playLooping(String track, String mimeType) {
		if (track == null || track.length() == 0) {
			return;
		}
		// A loop count of -1 makes the Player repeat until it is stopped.
		play(track, mimeType, -1);
	}

	public final void replay() {
		System.out.println(currentTrack);
		playLooping(currentTrack, "audio/midi");
	}

	public final void stop() {
		try {
			if (player != null) {
				player.stop();
				player.close();
				player = null;
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private void release() {
		try {
			if (player != null) {
				player.stop();
				player.close();
				player = null;
				currentTrack = "";
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public final void setTrack(String track) {
		if (!musicEnabled) {
			release();
			return;
		}
		if (track == null || track.length() == 0) {
			release();
			return;
		}
		if (!track.equals(currentTrack)) {
			playLooping(track, "audio/midi");
		}
		return;
	}

	public final void playerUpdate(Player source, String event, Object eventData) {
		if (event == PlayerListener.DEVICE_UNAVAILABLE) {
			// Remembers whether music should come back when the device is free again; stop() keeps
			// currentTrack for that replay.
			if (musicEnabled && currentTrack != null && currentTrack.length() != 0) {
				resumePending = true;
			} else {
				resumePending = false;
			}
			new StringBuffer().append("soundClose :").append(currentTrack);
			stop();
			return;
		}
		if (event == PlayerListener.DEVICE_AVAILABLE && resumePending) {
			new StringBuffer().append("play :").append(currentTrack);
			replay();
			resumePending = false;
		}
		return;
	}
}
