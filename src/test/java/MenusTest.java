import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: the main menu, its text screens and going back. */
public class MenusTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.startToMainMenu();
	}

	@Test
	public void aLongTextScrollsAndBackReturnsToTheMenuBelow() throws Exception {
		Emu.choose(33);
		Emu.menu(7);
		Emu.choose(83);
		Emu.menu(1);
		ScrollableList text = GameState.instance.currentMenu();
		assertEquals(0, scroll(text));
		Emu.press(Emu.DOWN);
		int down = scroll(text);
		assertTrue("scrolled down", down > 0);
		Emu.press(Emu.UP);
		assertEquals(0, scroll(text));
		Emu.press(Emu.BACK);
		Emu.menu(7);
		Emu.press(Emu.BACK);
		Emu.menu(9);
	}

	@Test
	public void aboutShowsTheDescriptorsVersion() throws Exception {
		Emu.menu(9);
		Emu.choose(34);
		Emu.menu(0);
		assertTrue(GameState.instance.currentMenu().itemLabels[0].contains("Version 1.0.0"));
		Emu.press(Emu.BACK);
		Emu.menu(9);
	}

	private static int scroll(ScrollableList list) throws Exception {
		java.lang.reflect.Field f = ScrollableList.class.getDeclaredField("scrollOffset");
		f.setAccessible(true);
		return f.getInt(list);
	}
}
