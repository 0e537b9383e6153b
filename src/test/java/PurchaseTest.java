import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the try-and-buy check decides whether the game starts at all. */
public class PurchaseTest {

	@Test
	public void notBoughtEndsTheMidletAndBoughtShowsTheLoadingScreen() throws Exception {
		Emu.start(Emu.JAD, false);
		Thread.sleep(500);
		assertNull("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet());
		assertNull("no game thread ran", GameState.instance);

		Emu.start(Emu.JAD, true);
		assertNotNull(MIDletBridge.getCurrentMIDlet());
		Emu.waitFor("the loading screen", () -> GameState.state == 4);
		Emu.waitFor("the title", () -> GameState.state == 7);
		assertEquals(Placeholder.class, GameState.instance.getClass());
	}
}
