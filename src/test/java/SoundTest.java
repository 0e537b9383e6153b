/*
 * Switches sound on and off from the options menu and reads the music player's current track,
 * showing that a track is handed to the player only while sound is on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: sound on and off from the options; only with sound on does a track reach the player. */
public class SoundTest {

	@Test
	public void soundPlaysOnlyWhileSwitchedOn() throws Exception {
		Emu.startToMainMenu();
		// With sound off from the first run, no track has been handed over yet, so the player
		// still reports 0.
		assertEquals("sound off: menu 9's tune never reached the player", 0, track());
		Emu.choose(32);
		Emu.menu(10);
		Emu.choose(41);
		Emu.waitFor("sound on", () -> flag("soundOn"));
		assertEquals(12, track());

		Emu.choose(40);
		Emu.waitFor("sound off", () -> !flag("soundOn"));
		Emu.press(Emu.BACK);
		Emu.menu(9);
		// The wait lets menu 9 start its tune; the track staying 12 shows nothing new was handed
		// over.
		Thread.sleep(400);
		assertEquals("menu 9's tune is not played with sound off", 12, track());
	}

	private static int track() throws Exception {
		return MusicPlayer.getCurrentTrack((MusicPlayer) Emu.field("musicPlayer"));
	}

	private static boolean flag(String name) {
		try {
			return ((Boolean) Emu.field(name)).booleanValue();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
