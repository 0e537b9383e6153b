/*
 * Builds a table score and a kept game, then resets the scores and then the progress from the
 * options, checking what each reset empties.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the high-score table from the main menu, reset scores and reset progress. */
public class ResetTest {

	@Test
	public void resetsEmptyTheTableAndLockTheZones() throws Exception {
		Emu.startToMainMenu();
		Play.newGame();
		Play.clearZone();
		Emu.press(Emu.SELECT);
		Play.inPlay();
		Play.takeCoin();
		Play.loseIntoTable();
		// Item 95 returns to the main menu; New game then opens zone choice (menu 23) because
		// clearing the first zone unlocked a second one.
		Emu.press(Emu.SELECT);
		Emu.menu(33);
		Emu.choose(95);
		Emu.menu(9);
		Emu.choose(31);
		Emu.menu(23);
		// The first zone is entered and quit at once, so a game is kept in saveData for the
		// progress reset to drop.
		Emu.choose(53);
		Emu.waitFor("the game", () -> GameState.state == -5);
		Emu.press(Emu.BACK);
		Emu.menu(27);
		Emu.choose(98);
		Emu.menu(9);
		assertNotNull(BattleGame.saveData);

		Emu.choose(11);
		Emu.waitFor("the high-score table", () -> GameState.state == 5);
		assertTrue(((int[]) Emu.field("saveScores"))[0] > 0);
		Emu.press(Emu.BACK);
		Emu.menu(9);

		Emu.choose(32);
		Emu.menu(10);
		// Item 44 leads to menu 13, where item 50 resets the scores; all ten rows then hold score
		// 0 and name "-".
		Emu.choose(44);
		Emu.menu(13);
		Emu.choose(50);
		Emu.menu(10);
		int[] scores = (int[]) Emu.field("saveScores");
		String[] names = (String[]) Emu.field("saveNames");
		for (int i = 0; i < 10; i++) {
			assertEquals(0, scores[i]);
			assertEquals("-", names[i]);
		}

		// Item 45, confirmed by 52 in menu 14, locks all six zones and drops the kept game, so
		// menu 9 loses Continue and New game skips menu 23.
		Emu.choose(45);
		Emu.menu(14);
		Emu.choose(52);
		Emu.menu(10);
		for (int i = 0; i < 6; i++) {
			assertFalse(GameCanvasBase.menuEnabled[i]);
		}
		assertNull(BattleGame.saveData);
		Emu.press(Emu.BACK);
		Emu.menu(9);
		assertFalse("no Continue", GameState.instance.currentMenu().itemEnabled[0]);
		Emu.choose(31);
		Emu.waitFor("a new game at once, no zone to choose", () -> GameState.state == -5);
	}
}
