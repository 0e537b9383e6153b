import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Job 14: a resource that fails to load shows the error screen (state 10); key 0 exits. */
public class ErrorTest {

	@Test
	public void aMissingFontShowsTheErrorScreenAndZeroExits() throws Exception {
		File font = new File("target/generated-resources/data/4");
		File hidden = new File(font.getPath() + ".hidden");
		font.renameTo(hidden);
		try {
			Emu.start();
			Emu.waitFor("the error screen", () -> GameState.state == 10);
			assertEquals("Title font init failure", Emu.field("errorMessage"));
		} finally {
			hidden.renameTo(font);
		}
		Emu.press(48);
		Emu.waitFor("the MIDlet's end", Emu::ended);
	}
}
