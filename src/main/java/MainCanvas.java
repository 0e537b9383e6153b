/*
 * Full-screen canvas that double-buffers the game's drawing and forwards key events to
 * GameState.instance. renderFrame paints the scene into an offscreen image under GameState.lock,
 * and paint copies that image to the screen only when the drawing flag shows no render in
 * progress. A thread started in the constructor calls GameState.instance.redrawNow when no
 * activity has been marked for over 2000 ms, and it idles while the canvas is hidden. Key, show
 * and hide events are ignored while GameState.state is 4 or 7.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable {

	private static boolean drawing = false;
	private static Image buffer = null;
	private static Graphics bufferGraphics = null;

	/**
	 * A fixed size is reported instead of the device's, so the GameState screen size and the
	 * offscreen buffer are 176 by 220.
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
	 * Runs until GameState.instance.destroyed. All throwables are swallowed so the loop survives them.
	 */
	public void run() {
		while (!GameState.instance.destroyed) {
			try {
				if (hidden) {
					Thread.sleep(100);
					continue;
				}
				// While the gap stays above 2000 ms, redrawNow runs again on every 200 ms
				// pass.
				long cho = System.currentTimeMillis() - GameState.instance.lastActivityTime;
				if (cho > 2000) {
					GameState.instance.redrawNow();
				}
				Thread.yield();
				Thread.sleep(200);
			} catch (Throwable e) {
			}
		}
	}

	public MainCanvas() {
		try {
			// The loop thread starts before full-screen mode and the screen size are set.
			Thread t = new Thread(this);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
			setFullScreenMode(true);
			GameState.screenWidth = getWidth();
			GameState.screenHeight = getHeight();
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

	/**
	 * hidden pauses the refresh loop; hideNotify sets it and showNotify clears it.
	 */
	public static boolean paused = false, hidden = false;
	static boolean needsRepaint = false;

	public void renderFrame() {
		// The offscreen buffer is created lazily on the first frame.
		if (buffer == null || bufferGraphics == null) {
			buffer = Image.createImage(getWidth(), getHeight());
			bufferGraphics = buffer.getGraphics();
		}
		drawing = true;
		try {
			// The scene is drawn under the lock only when no forced redraw is pending. The paused
			// screen is then drawn on top.
			if (!GameState.forceRedraw) {
				synchronized (GameState.lock) {
					Graphics gx = bufferGraphics;
					gx.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
					GameState.instance.paintScene(bufferGraphics);
					GameState.forceRedraw = false;
					GameState.instance.markActive();
					needsRepaint = false;
				}
				drawSoftkeys(bufferGraphics);
			}
			// This runs when the scene branch was skipped because a forced redraw was pending, or
			// when hideNotify has set suspended.
			if (GameState.forceRedraw || GameState.suspended) {
				GameState.instance.drawStartScreen(bufferGraphics);
				GameState.forceRedraw = false;
				GameState.instance.markActive();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		drawing = false;
	}

	public void hideNotify() {
		try {
			// Hiding stops music and sets suspended, which makes renderFrame draw the start
			// screen.
			if (GameState.state == 4 || GameState.state == 7)
				return;
			if (GameState.instance.destroyed)
				return;
			GameState.stopMusic();
			GameState.suspended = true;
			hidden = true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public void showNotify() {
		try {
			if (GameState.state == 4 || GameState.state == 7)
				return;
			hidden = false;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public final void drawSoftkeys(Graphics g) {
		// Softkeys for the main scene and the sub scene are drawn only when their ids are not -1,
		// each passed along with its previous id.
		if (GameState.sceneId != -1)
			GameState.instance.drawSoftkeys(g, true, GameState.sceneId, GameState.prevSceneId);
		if (GameState.sceneSub != -1)
			GameState.instance.drawSoftkeys(g, false, GameState.sceneSub, GameState.prevSceneSub);
	}

	protected void keyPressed(int key) {
		try {
			if (GameState.state == 4 || GameState.state == 7)
				return;
			if (GameState.forceRedraw)
				return;
			int act = getGameAction(key);

			// Remaps raw codes before posting: -5 becomes -6, and -8 and -11 become -7;
			// keyReleased remaps only -5.
			if (act == -5)
				act = -6;
			if (act == -8 || act == -11)
				act = -7;
			GameState.instance.postKey(act);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	protected void keyReleased(int key) {
		try {
			if (GameState.state == 4 || GameState.state == 7)
				return;
			if (GameState.forceRedraw)
				return;
			int act = getGameAction(key);
			if (act == -5)
				act = -6;
			GameState.instance.postCommand(act);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Every code, listed or not, is returned unchanged.
	 */
	public int getGameAction(int key) {
		switch (key) {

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
				return key;

		}
		return key;
	}
}
