import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 13: exit from the main menu saves, ends the game loop and destroys the MIDlet. */
public class ExitTest {

	@Test
	public void exitSavesEndsTheLoopAndDestroysTheMidlet() throws Exception {
		Emu.startToMainMenu();
		RecordStore.deleteRecordStore("cm2~0");
		Field f = GameState.class.getDeclaredField("gameThread");
		f.setAccessible(true);
		Thread loop = (Thread) f.get(GameState.instance);
		Emu.choose(35);
		Emu.waitFor("the MIDlet's end", Emu::ended);
		assertEquals(-2, GameState.state);
		loop.join(2000);
		assertFalse(loop.isAlive());
		assertEquals("the exit saved", "0", Emu.restart().getProperty("table"));
	}
}
