import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: map mode changes the rules of the next game and is kept in the save. */
public class MapModeTest {

	@Test
	public void rushModeShortensTheClockAndIsSaved() throws Exception {
		Emu.startToMainMenu();
		Emu.choose(32);
		Emu.menu(10);
		Emu.choose(42);
		Emu.menu(11);
		Emu.choose(48);
		Emu.menu(10);
		Emu.press(Emu.BACK);
		Emu.menu(9);
		Play.newGame();
		assertEquals(GameData.timeLimits[2], Play.timeLeft(), 1000);
		assertEquals("2", Emu.restart().getProperty("mapMode"));
	}
}
