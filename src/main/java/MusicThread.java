/**
 * Polls its MusicPlayer every 50 ms and, when a request is pending, clears the flag and starts the
 * recorded track; the thread field is final and non-null, so this never exits.
 */
final class MusicThread extends Thread {
	private final MusicPlayer owner;

	MusicThread(MusicPlayer p) {
		this.owner = p;
	}

	public final void run() {
		while (MusicPlayer.getThread(this.owner) != null) {
			try {
				Thread.sleep(50L);
				Thread.yield();

				switch (MusicPlayer.getPending(this.owner)) {
				case 1:
					MusicPlayer.clearPending(this.owner);
					MusicPlayer.startTrack(
							this.owner,
							MusicPlayer.getCurrentTrack(this.owner),
							MusicPlayer.isLooping(this.owner));
					break;
				}

			} catch (Throwable ignored) {
			}
		}

	}
}
