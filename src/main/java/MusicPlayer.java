/*
 * Reads each named resource fully into memory when constructed and plays the stored bytes as MIDI
 * through MMAPI. play only records a request (track, loop flag, pending flag) and applies rate
 * limits. A MusicThread started by the constructor polls the pending flag and calls startTrack.
 * That call closes the current player, builds a new one from the stored bytes and starts it. The
 * static accessors give that thread access to the private state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
	private Player player = null;
	private String[] resourceNames;
	private byte[][] midiData;
	private InputStream stream = null;
	private ByteArrayInputStream midiStream = null;
	private long lastPlayTime = 0L;
	private int currentTrack;
	private boolean looping;
	private final Thread thread = new MusicThread(this);
	/**
	 * 1 while a request is waiting; the thread sets it back to 0 before starting the track.
	 */
	private byte pending = 0;

	private boolean loadTrack(int index) {
		try {
			// An entry stays null when its resource failed to load; an out-of-range index throws
			// and is caught, giving false.
			if (this.midiData[index] == null) {
				return false;
			}

			if (this.midiStream != null) {
				try {
					this.midiStream.close();
				} catch (Exception ignored) {
				}

				this.midiStream = null;
			}

			this.midiStream = new ByteArrayInputStream(this.midiData[index]);
			this.player = Manager.createPlayer(this.midiStream, "audio/midi");

			// Failures in realize and prefetch are ignored, so true can come back with a player
			// that fails later in start.
			try {
				this.player.realize();
			} catch (Throwable ignored) {
			}

			try {
				this.player.prefetch();
			} catch (Throwable ignored) {
			}

			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	public final void play(int track, boolean loop) {
		// The same track within 350 ms, or any track within 300 ms of the last accepted request,
		// is ignored: after a request at t=0, a different track is dropped at 250 and accepted at
		// 320, while the same track is still dropped at 320.
		if (track == this.currentTrack && this.lastPlayTime + 350L > System.currentTimeMillis()) {
			return;
		}
		
		if (this.lastPlayTime + 300L > System.currentTimeMillis()) {
			return;
		}
		
		this.lastPlayTime = System.currentTimeMillis();
		this.currentTrack = track;
		this.looping = loop;
		this.pending = 1;
	}

	public MusicPlayer(String[] names) {
		this.resourceNames = names;
		// Each resource is loaded in its own try, so one failure leaves only its entry null.
		this.midiData = new byte[this.resourceNames.length][];
		
		ByteArrayOutputStream outputStream = null;
		byte[] buffer = new byte[32];
		int bytesRead = 0;
		
		for (int i = 0; i < this.resourceNames.length; i++) {
			try {
				outputStream = new ByteArrayOutputStream();
				this.stream = this.getClass().getResourceAsStream("/" + this.resourceNames[i]);
				
				// Copies 32 bytes at a time until read returns 0 or -1; a missing resource gives a
				// null stream, whose exception is caught.
				while (0 < (bytesRead = this.stream.read(buffer))) {
					outputStream.write(buffer, 0, bytesRead);
				}
				
				this.midiData[i] = outputStream.toByteArray();
				outputStream.close();
				this.stream.close();
				this.stream = null;
			} catch (Exception ignored) {
			}
		}
		
		// Started only after every resource has been read.
		this.thread.start();
	}

	public final void stop() {
		if (this.player == null) {
			return;
		}

		try {
			this.player.stop();
		} catch (Throwable ignored) {
		}

		try {
			this.player.close();
		} catch (Throwable ignored) {
		}

		// Cleared even if stop or close threw, so the next start builds a fresh player.
		this.player = null;
	}

	static Thread getThread(MusicPlayer player) {
		return player.thread;
	}

	static byte getPending(MusicPlayer player) {
		return player.pending;
	}

	static void clearPending(MusicPlayer player) {
		player.pending = 0;
	}

	static int getCurrentTrack(MusicPlayer player) {
		return player.currentTrack;
	}

	static boolean isLooping(MusicPlayer player) {
		return player.looping;
	}

	static void startTrack(MusicPlayer player, int index, boolean loop) {
		try {
			player.stop();

			if (!player.loadTrack(index)) {
				return;
			}

			// Loop mode plays the track 255 times rather than endlessly.
			int loopCount = (loop ? 255 : 1);
			player.player.setLoopCount(loopCount);
			player.player.start();
		} catch (Exception ignored) {
		}
	}
}
