public final class ResumeWatcher implements Runnable {
	private static GameCanvas gameCanvas = null;

	/**
	 * The clock in ms, whole, so that a suspend across a minute boundary or of a minute or more
	 * still shows as a gap below.
	 */
	private static final long currentTime() {
		long time = System.currentTimeMillis();
		if (time < 0L) {
			return currentTime();
		}

		return time;
	}

	public ResumeWatcher(GameCanvas canvas) {
		gameCanvas = canvas;

		Thread thread = new Thread(this);
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	public final void run() {
		watchLoop();
	}

	private static synchronized void watchLoop() {
		long lastTime = currentTime();

		while (true) {
			try {
				long time;
				do {
					time = currentTime();
					Thread.sleep(20L);
					// A gap of more than 3.5 s between 140 ms ticks is treated as the device
					// having been suspended, and causes a pause.
					if (time - lastTime > 3500L) {
						try {
							if (gameCanvas != null) {
								gameCanvas.hideNotify();
								gameCanvas.showNotify();
							}
						} catch (Exception ignored) {
						}
					}

					lastTime = time;
					Thread.sleep(120L);
				} while (true);
			} catch (Throwable ignored) {
			}
		}
	}
}
