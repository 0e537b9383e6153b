import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the game rests on: a miss costs time; clearing the last zone completes the game. */
public class RulesTest {

	@Test
	public void aMissCostsTimeAndTheLastZoneCompletesTheGame() throws Exception {
		Emu.startToMainMenu();
		Play.typeCheat();
		Emu.choose(31);
		Emu.menu(23);
		Emu.choose(58);
		Emu.waitFor("zone 6's opening", () -> GameState.state == -5 && GameCanvasBase.currentScreen == 7);
		assertEquals(5, Play.level());
		assertEquals(GameData.scoreThresholds[7], GameCanvasBase.stageThreshold);
		Emu.press(Emu.SELECT);
		Play.inPlay();

		// No coin ever appears under the cursor, so select there is a miss: no money, less time.
		int time = Play.timeLeft();
		long start = System.currentTimeMillis();
		Emu.press(Emu.SELECT);
		int lost = time - Play.timeLeft() - (int) (System.currentTimeMillis() - start);
		assertEquals(0, GameCanvasBase.playerScore);
		assertTrue("a miss costs " + GameData.unitStats[5][3] * 10 + " ms", lost >= GameData.unitStats[5][3] * 10 - 50);

		// With the goal lowered, one coin clears zone 6: the game is complete (menu 6), and its
		// score goes on to name entry.
		GameCanvasBase.stageThreshold = 1;
		Play.takeCoin();
		Emu.menu(6);
		assertTrue(GameCanvasBase.gameOverFlag);
		Emu.press(Emu.SELECT);
		Emu.waitFor("name entry", () -> GameState.state == 3);
	}
}
