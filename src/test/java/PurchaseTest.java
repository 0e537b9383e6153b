/*
 * Starts the MIDlet twice in one JVM: with the purchase check refusing, it must be destroyed
 * before any game instance exists; with it passing, it must reach loading and the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the try-and-buy check decides whether the game starts at all. */
public class PurchaseTest {

	@Test
	public void notBoughtEndsTheMidletAndBoughtShowsTheLoadingScreen() throws Exception {
		Emu.start(Emu.JAD, false);
		// The half second gives the refused start time to end the MIDlet before ended() is
		// checked.
		Thread.sleep(500);
		assertTrue("the MIDlet is destroyed", Emu.ended());
		assertNull("no game thread ran", GameState.instance);

		Emu.start(Emu.JAD, true);
		assertFalse(Emu.ended());
		Emu.waitFor("the loading screen", () -> GameState.state == 4);
		Emu.waitFor("the title", () -> GameState.state == 7);
		assertEquals(Placeholder.class, GameState.instance.getClass());
	}
}
