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

		// The clock runs out: game over, nothing kept, the results; a top-10 score gets a name.
		Play.loseIntoTable();
		assertTrue(GameCanvasBase.gameOverFlag);
		assertNull(BattleGame.saveData);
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
