import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable {

	private static boolean drawing = false;
	private static Image buffer = null;
	private static Graphics bufferGrahics = null;

	/**
	 * The size is fixed at 176x220 whatever the display; the buffer and clip use it.
	 */
	public int getWidth() {
		return 176;
	}

	public int getHeight() {
		return 220;
	}

	public static String statusMessage = "";
	public static String debugMessage = "";
	public static String errorMessage = "";
	private long lastTick = 0;

	/**
	 * Runs until Resources.exiting. All throwables are swallowed so the loop survives them.
	 */
	public void run() {
		while (!Resources.exiting) {
			try {
				if (hidden) {
					Thread.sleep(100);
					continue;
				}
				// While the gap stays above 2000 ms, onIdleTimeout runs again on every 200 ms
				// pass.
				long cho = System.currentTimeMillis() - Resources.instance.lastUpdateTime;
				if (cho > 2000) {
					Resources.instance.onIdleTimeout();
				}
				Thread.yield();
				Thread.sleep(200);
			} catch (Throwable e) {
			}
		}
	}

	public MainCanvas() {
		try {
			Thread t = new Thread(this);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
			setFullScreenMode(true);
			Resources.screenWidth = getWidth();
			Resources.screenHeight = getHeight();
		} catch (Throwable t) {
		}
	}

	public void paint(Graphics g) {
		try {
			// draw from buffer
			if (buffer != null)
				if (!drawing)
					g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static boolean paused = false, hidden = false;
	static boolean needsRepaint = false;

	public void renderFrame() {
		if (buffer == null || bufferGrahics == null) {
			buffer = Image.createImage(getWidth(), getHeight());
			bufferGrahics = buffer.getGraphics();
		}
		drawing = true;
		try {
			// The scene is drawn under paintLock only when no overlay is pending. The overlay is
			// then drawn on top.
			if (!Resources.overlayPending) {
				synchronized (Resources.paintLock) {
					Graphics gx = bufferGrahics;
					gx.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
					Resources.instance.paintScene(bufferGrahics);
					Resources.overlayPending = false;
					Resources.instance.onFrameDrawn();
					needsRepaint = false;
				}
				drawGame(bufferGrahics);
			}
			if (Resources.overlayPending || Resources.instance.overlayVisible) {
				Resources.instance.paintOverlay(bufferGrahics);
				Resources.overlayPending = false;
				Resources.instance.onFrameDrawn();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Reset after the catch so an exception can't block paint forever.
		drawing = false;
	}

	public void hideNotify() {
		try {
			// States 4 and 7 ignore visibility changes and keys.
			if (Resources.state == 4 || Resources.state == 7)
				return;
			if (Resources.exiting)
				return;
			Resources.instance.pauseGame();
			Resources.instance.suspendGame();
			// Set last; if pausing or suspending throws, hidden stays false.
			hidden = true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public void showNotify() {
		try {
			if (Resources.state == 4 || Resources.state == 7)
				return;
			Resources.instance.resumed = true;
			hidden = false;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public final void drawGame(Graphics g) {
		// -1 means no layer; the second layer is drawn over the first.
		if (Resources.firstLayer != -1)
			Resources.instance.drawLayer(g, true, Resources.firstLayer, Resources.firstLayerData);
		if (Resources.secondLayer != -1)
			Resources.instance.drawLayer(g, false, Resources.secondLayer, Resources.secondLayerData);
	}

	protected void keyPressed(int key) {
		try {
			if (Resources.state == 4 || Resources.state == 7)
				return;
			if (Resources.overlayPending)
				return;
			int act = getGameAction(key);

			// getGameAction returns keys unchanged, so these are raw codes: -5 becomes -6, and -8
			// or -11 become -7.
			if (act == -5)
				act = -6;
			if (act == -8 || act == -11)
				act = -7;
			Resources.instance.keyDown(act);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	protected void keyReleased(int key) {
		try {
			if (Resources.state == 4 || Resources.state == 7)
				return;
			if (Resources.overlayPending)
				return;
			int act = getGameAction(key);
			if (act == -5)
				act = -6;
			Resources.instance.keyUp(act);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public int getGameAction(int key) {
		switch (key) {

			case -8:
			case -7:
			case -6:
			case -5:
			case 35:
			case 42:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				return key;
			default:
				if (key == -8) {
					return key;
				}

		}
		return key;
	}
}
