import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 1 and 3: the start reaches the title, then the first run's language choice. */
public class LanguageTest {

	@Test
	public void theChosenLanguageChangesTheTextsAndSurvivesARestart() throws Exception {
		Emu.start();
		Emu.waitFor("the title", () -> GameState.state == 7);
		Emu.menu(24);
		assertEquals("Language", GameState.instance.currentMenu().label);
		assertEquals("Loading", GameState.getString(5));

		Emu.choose(61);
		Emu.menu(17);
		assertEquals("Son", GameState.instance.currentMenu().label);
		assertEquals("Chargement", GameState.getString(5));
		assertEquals("1", Emu.restart().getProperty("table"));
	}
}
