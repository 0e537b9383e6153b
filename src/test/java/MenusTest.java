import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

	@Test(timeout = 10000)
	public void theMenuFontTakesAnyCharacterAndAnyWidth() throws Exception {
		TextRenderer font = GameState.uiFont;
		Graphics g = Image.createImage(240, 320).getGraphics();
		// A character past the font's 256 glyphs takes the default width, drawn or measured.
		font.drawText(g, "5 \u20ac", 0, 0);
		assertTrue(font.getTextWidth("\u20ac") > 0);
		// Wrapped narrower than a glyph, each character takes a line of its own.
		assertEquals(3 * font.getLineStep() - font.lineGap, font.getTextHeight("abc", 1));
	}

	private static int scroll(ScrollableList list) throws Exception {
		java.lang.reflect.Field f = ScrollableList.class.getDeclaredField("scrollOffset");
		f.setAccessible(true);
		return f.getInt(list);
	}
}
