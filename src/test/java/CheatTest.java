/*
 * Types the cheat code at the main menu, checks that New game now offers all six zones in menu 23,
 * then types it again to lock them.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: the key sequence 8-4-8-3-2-2-6-2 unlocks every zone of menu 23, and locks them again. */
public class CheatTest {

	@Test
	public void theCodeTogglesAllZones() throws Exception {
		Emu.startToMainMenu();
		Play.typeCheat();
		assertTrue(GameState.cheatUnlocked);
		Emu.choose(31);
		Emu.menu(23);
		for (int i = 0; i < 6; i++) {
			assertTrue(GameState.instance.currentMenu().itemEnabled[i]);
		}
		Emu.press(Emu.BACK);
		Emu.menu(9);

		// After the second run of the code, New game skips zone choice and starts play at once.
		Play.typeCheat();
		assertFalse(GameState.cheatUnlocked);
		Emu.choose(31);
		Emu.waitFor("a new game at once, no zone to choose", () -> GameState.state == -5);
	}
}
