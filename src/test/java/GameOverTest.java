import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 9 and 7: a lost game, its score into the table, then a retry from the checkpoint. */
public class GameOverTest {

	@Test
	public void aLostGamesScoreReachesTheTableAndRetryRestartsTheZone() throws Exception {
		Emu.startToMainMenu();
		Play.newGame();
		Play.clearZone();
		Emu.press(Emu.SELECT);
		Play.inPlay();
		int checkpoint = GameCanvasBase.playerScore;
		Play.takeCoin();
		int score = GameCanvasBase.playerScore;
		assertTrue(score > checkpoint);

		// The clock runs out (shortened here): game over, nothing kept, the results open.
		Emu.set(BattleGame.class, "timeLeft", new Integer(300));
		Emu.menu(5);
		assertTrue(GameCanvasBase.gameOverFlag);
		assertNull(BattleGame.saveData);

		// A top-10 score goes to name entry: a letter, down to the buttons, done.
		Emu.press(Emu.SELECT);
		Emu.waitFor("name entry", () -> GameState.state == 3);
		Emu.press(Emu.UP, Emu.SELECT, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
		if (((Byte) Emu.field("nameMode")).byteValue() == 1) {
			Emu.press(Emu.RIGHT);
		}
		Emu.press(Emu.SELECT);
		Emu.waitFor("the high-score table", () -> GameState.state == 5);
		assertEquals(score, ((int[]) Emu.field("saveScores"))[0]);
		assertEquals(1, ((String[]) Emu.field("saveNames"))[0].length());

		Emu.press(Emu.SELECT);
		Emu.menu(33);
		Emu.choose(94);
		Emu.waitFor("the zone's opening", () -> GameState.state == -5 && GameCanvasBase.currentScreen == 7);
		assertEquals(1, Play.level());
		assertEquals(checkpoint, GameCanvasBase.playerScore);
		assertFalse(GameCanvasBase.gameOverFlag);
		Emu.press(Emu.SELECT);
		Play.inPlay();
		assertEquals(GameData.timeLimits[0], Play.timeLeft(), 1000);
	}
}
