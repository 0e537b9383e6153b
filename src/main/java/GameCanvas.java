/*
 * Shows the game on a fixed 240 by 320 full-screen canvas through an off-screen image:
 * renderBuffer draws GameState's screens into the image, and paint only copies it out when no
 * render is under way. The constructor starts a max-priority thread that asks GameState to redraw
 * whenever activity has been idle for more than 2 s. Presses and releases are dropped while
 * suspended, in states 4 and 7, or while a forced redraw is pending; soft keys are also debounced,
 * and the rest go to postKey or postCommand. hideNotify suspends the game and stops music, and
 * pressing 5 resumes it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Set for the length of renderBuffer so that paint skips the copy instead of showing a
	 * half-drawn image.
	 */
	private static boolean rendering = false;
	private static Image buffer = null;
	private static Graphics bufferGraphics = null;
	/**
	 * Set by hideNotify and cleared only by the scene branch of renderBuffer; while it is set, a
	 * forced redraw is put off.
	 */
	private static boolean bufferStale = false;
	public static boolean hidden = false;
	/**
	 * Time of the last accepted soft-key event; presses and releases share it for the 150 ms
	 * debounce.
	 */
	private long lastKeyTime = 0L;
	
	/**
	 * Reports a fixed size whatever the real display is; the constructor and the buffer use the
	 * same 240 by 320.
	 */
	public final int getWidth() {
		return 240;
	}

	public final int getHeight() {
		return 320;
	}

	/**
	 * Watchdog thread: calls GameState.redrawNow about every 200 ms while there has been no
	 * activity for more than 2 s.
	 */
	public final void run() {
		while (true) {
			try {
				long currentTime = System.currentTimeMillis();
				if (currentTime - GameState.instance.lastActivityTime > 2000L) {
					GameState.instance.redrawNow();
				}
				// Any throwable, including an interrupt during sleep, is swallowed, so the loop
				// never ends.
				Thread.yield();
				Thread.sleep(200L);
			} catch (Throwable ignored) {
			}
		}
	}

	public GameCanvas() {
		try {
			Thread thread = new Thread(this);
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
			this.setFullScreenMode(true);
			// GameState gets the fixed size, not one measured from the display.
			GameState.screenWidth = 240;
			GameState.screenHeight = 320;
		} catch (Throwable ignored) {
		}
	}

	public final void paint(Graphics graphics) {
		try {
			if (buffer != null && !rendering) {
				graphics.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			}

		} catch (Throwable ignored) {
		}
	}

	public final void renderBuffer() {
		// The buffer is created lazily on the first render and reused after that.
		if (buffer == null || bufferGraphics == null) {
			buffer = Image.createImage(240, 320);
			bufferGraphics = buffer.getGraphics();
		}

		rendering = true;

		try {
			// While suspended, only the start screen is drawn.
			if (GameState.suspended) {
				GameState.instance.drawStartScreen(bufferGraphics);
				rendering = false;
				return;
			}

			// Without a pending refresh, the scene and the soft-key icons are drawn into the
			// buffer.
			if (!GameState.forceRedraw) {
				Graphics graphics;
				// Only the scene paint holds GameState.lock; the soft keys are drawn after the
				// lock is released.
				synchronized (GameState.lock) {
					graphics = bufferGraphics;
					graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
					GameState.instance.paintScene(graphics);
					GameState.forceRedraw = false;
					GameState.instance.markActive();
					bufferStale = false;
				}

				graphics = bufferGraphics;

				// An id of -1 means no soft key on that side; the previous id is passed along with
				// the current one.
				if (GameState.sceneId != -1) {
					GameState.instance.drawSoftkeys(graphics, true, GameState.sceneId, GameState.prevSceneId);
				}

				if (GameState.sceneSub != -1) {
					GameState.instance.drawSoftkeys(graphics, false, GameState.sceneSub, GameState.prevSceneSub);
				}
			}

			// Reached with the flag set only when the first branch was skipped, or when another
			// thread set it after that branch cleared it.
			if (GameState.forceRedraw) {
				// After a hide, the full redraw waits until the scene branch has cleared
				// bufferStale; paint goes on blitting the buffer meanwhile.
				if (bufferStale) {
					rendering = false;
					return;
				}

				GameState.instance.paintScene(bufferGraphics);
				GameState.forceRedraw = false;
				GameState.instance.markActive();
			}
		} catch (Throwable ignored) {
		}

		// Cleared even when an exception was swallowed, so paint does not stay blocked.
		rendering = false;
	}

	public final void hideNotify() {
		hidden = true;
		try {
			GameState.suspended = true;
			bufferStale = true;
			GameState.stopMusic();
		} catch (Throwable ignored) {
		}
	}

	public final void showNotify() {
		// Only hidden is cleared; the game stays suspended until 5 is pressed.
		hidden = false;
	}

	protected final void keyPressed(int key) {
		try {
			if (GameState.suspended) {
				// While suspended, the press of 5 only resumes the game and is not forwarded.
				if (key == KEY_NUM5) {
					GameState.suspended = false;
				}
				return;
			}

			if (GameState.state == 4 || GameState.state == 7) {
				return;
			}

			if (GameState.forceRedraw) {
				return;
			}

			// Soft keys pass at most once per 150 ms: after one is accepted at t=1000, any
			// soft-key press or release before 1150 is dropped.
			if (key == -6 || key == -7 || key == -5) {
				if (this.lastKeyTime + 150L > System.currentTimeMillis()) {
					return;
				}

				this.lastKeyTime = System.currentTimeMillis();
			}

			int gameAction = this.getGameAction(key);
			// getGameAction returns the raw code, so this maps key codes: -5 becomes -6, and -8 or
			// -1200 become -7.
			if (gameAction == -5) {
				gameAction = -6;
			}

			if (gameAction == -8 || gameAction == -1200) {
				gameAction = -7;
			}

			GameState.instance.postKey(gameAction);

		} catch (Throwable ignored) {
		}
	}

	protected final void keyReleased(int key) {
		try {
			if (GameState.suspended) {
				return;
			}

			if (GameState.state == 4 || GameState.state == 7) {
				return;
			}

			if (GameState.forceRedraw) {
				return;
			}

			if (key == -6 || key == -7 || key == -5) {
				if (this.lastKeyTime + 150L > System.currentTimeMillis()) {
					return;
				}

				this.lastKeyTime = System.currentTimeMillis();
			}

			int gameAction = this.getGameAction(key);
			// Unlike keyPressed, -8 and -1200 are not remapped here.
			if (gameAction == -5) {
				gameAction = -6;
			}

			GameState.instance.postCommand(gameAction);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Every branch returns keyCode unchanged, so this override turns off the platform's
	 * game-action mapping.
	 */
	public final int getGameAction(int keyCode) {
		switch (keyCode) {
		case -8:
		case -7:
		case -6:
		case -5:
		case KEY_POUND:
		case KEY_STAR:
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
			return keyCode;
		default:
			return keyCode;
		}
	}
}
