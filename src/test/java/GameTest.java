import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6 and 7: play a new game, clear a zone, pause, quit to the menu and continue. */
public class GameTest {

	@Test
	public void aClearedZoneLeadsToTheNextAndContinueResumesTheKeptGame() throws Exception {
		Emu.startToMainMenu();
		Play.newGame();
		int time = Play.timeLeft();
		Thread.sleep(600);
		assertTrue("the clock runs in play", Play.timeLeft() < time);

		Play.clearZone();
		int score = GameCanvasBase.playerScore;
		assertTrue(score >= GameData.scoreThresholds[2]);
		assertTrue("level 2 unlocked", GameCanvasBase.menuEnabled[1]);
		Emu.press(Emu.SELECT);
		Emu.waitFor("the zone card", () -> GameCanvasBase.currentScreen == 11);
		Play.inPlay();
		assertEquals(1, Play.level());

		// The right soft key pauses into menu 27; back to the game goes on where it stopped.
		Emu.press(Emu.BACK);
		Emu.menu(27);
		time = Play.timeLeft();
		Thread.sleep(500);
		assertEquals("no clock in the menu", time, Play.timeLeft());
		Emu.choose(9);
		Play.inPlay();

		// Quit keeps the game; Continue takes it back at the same zone and score.
		Emu.press(Emu.BACK);
		Emu.menu(27);
		Emu.choose(98);
		Emu.menu(9);
		assertNotNull(BattleGame.saveData);
		Emu.choose(30);
		Emu.waitFor("the opening", () -> GameState.state == -5 && GameCanvasBase.currentScreen == 7);
		assertEquals(1, Play.level());
		assertEquals(score, GameCanvasBase.playerScore);
	}
}
