public final class ResumeWatcher implements Runnable {
	private static GameCanvas gameCanvas = null;

	/**
	 * Time within the current minute, 0 to 59999 ms, so the differences below wrap once per
	 * minute.
	 */
	private static final long currentTime() {
		long time = System.currentTimeMillis() % 60000;
		if (time < 0L) {
			return currentTime();
		}

		return time;
	}

	public ResumeWatcher(GameCanvas canvas) {
		gameCanvas = canvas;

		Thread thread = new Thread(this);
		thread.setPriority(10);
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
					// having been suspended, and causes a pause. A wrap of the minute gives a
					// negative difference and is ignored.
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
			} catch (Exception ignored) {
			} catch (Throwable ignored) {
			}
		}
	}
}
