import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas and GameState joined: keys reach the state machine, hiding pauses the loop. */
public class JoinsTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.startToMainMenu();
	}

	@Test
	public void aKeyOnTheCanvasReachesTheMenus() throws Exception {
		// No game is kept, so the focus starts on New game; down and select open the options.
		Emu.press(Emu.DOWN, Emu.SELECT);
		Emu.menu(10);
		Emu.press(Emu.BACK);
		Emu.menu(9);
	}

	@Test
	public void aHiddenCanvasPausesTheLoopAndKeyFiveResumes() throws Exception {
		Emu.menu(9);
		Emu.canvas().hideNotify();
		assertTrue(GameState.suspended);
		int elapsed = GameState.elapsedMillis;
		Emu.press(Emu.DOWN, Emu.SELECT);
		Thread.sleep(300);
		assertEquals("no tick while paused", elapsed, GameState.elapsedMillis);
		assertEquals(9, GameState.instance.currentMenuId());
		Emu.canvas().showNotify();
		// Key 5 resumes while a full redraw waits on the buffer left stale by the hide (the
		// watchdog's redrawNow in flight, kept off itself for 2 s here): paint must still blit.
		GameState.instance.markActive();
		GameState.forceRedraw = true;
		Emu.press(53);
		assertFalse(GameState.suspended);
		assertFalse("paint blits again", ((Boolean) Emu.field(GameCanvas.class, "rendering")).booleanValue());
		GameState.forceRedraw = false;
		Emu.waitFor("ticks again", () -> GameState.elapsedMillis > elapsed);
	}
}
