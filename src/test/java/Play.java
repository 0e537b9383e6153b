import static org.junit.Assert.assertTrue;

/** Test helper for the game (state -5): starts one and takes its coins as a player would. */
final class Play {

	/** From main menu 9: New game, select on the opening, the instructions, then play. */
	static void newGame() throws Exception {
		Emu.choose(31);
		Emu.waitFor("the opening", () -> GameState.state == -5 && GameCanvasBase.currentScreen == 7);
		Emu.press(Emu.SELECT);
		Emu.menu(4);
		Emu.press(Emu.SELECT);
		inPlay();
	}

	/** Types the cheat code 8-4-8-3-2-2-6-2, which toggles all zones of menu 23. */
	static void typeCheat() throws Exception {
		Emu.press(56, 52, 56, 51, 50, 50, 54, 50);
	}

	static void inPlay() throws Exception {
		Emu.waitFor("play", () -> GameState.state == -5 && GameCanvasBase.currentScreen == 2);
	}

	static int level() throws Exception {
		return ((Integer) Emu.field(BattleGame.class, "level")).intValue();
	}

	static int timeLeft() throws Exception {
		return ((Integer) Emu.field(BattleGame.class, "timeLeft")).intValue();
	}

	/** Waits for a coin, moves the cursor onto it with the direction keys and takes it. */
	static void takeCoin() throws Exception {
		int[] coins = (int[]) Emu.field(BattleGame.class, "coins");
		int cell = -1;
		long end = System.currentTimeMillis() + 5000;
		while (cell < 0 || coins[cell] < 2500) {
			assertTrue("a coin appears", System.currentTimeMillis() < end);
			Thread.sleep(50);
			cell = -1;
			for (int i = 0; i < 25; i++) {
				if (coins[i] > 0 && (cell < 0 || coins[i] > coins[cell])) {
					cell = i;
				}
			}
		}
		int cursor = ((Integer) Emu.field(BattleGame.class, "cursor")).intValue();
		for (int x = cursor % 5; x < cell % 5; x++) {
			Emu.press(Emu.RIGHT);
		}
		for (int x = cursor % 5; x > cell % 5; x--) {
			Emu.press(Emu.LEFT);
		}
		for (int y = cursor / 5; y < cell / 5; y++) {
			Emu.press(Emu.DOWN);
		}
		for (int y = cursor / 5; y > cell / 5; y--) {
			Emu.press(Emu.UP);
		}
		Emu.press(Emu.SELECT);
	}

	/**
	 * Lets the clock run out (shortened here) into the results, menu 5, then enters a one-letter
	 * name for the top-10 score and ends at the high-score table (state 5).
	 */
	static void loseIntoTable() throws Exception {
		Emu.set(BattleGame.class, "timeLeft", new Integer(300));
		Emu.menu(5);
		Emu.press(Emu.SELECT);
		Emu.waitFor("name entry", () -> GameState.state == 3);
		// A letter, down past the grid to the buttons, then done.
		Emu.press(Emu.UP, Emu.SELECT, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
		if (((Byte) Emu.field("nameMode")).byteValue() == 1) {
			Emu.press(Emu.RIGHT);
		}
		Emu.press(Emu.SELECT);
		Emu.waitFor("the high-score table", () -> GameState.state == 5);
	}

	/** Takes coins until the zone is cleared (menu 12 opens). */
	static void clearZone() throws Exception {
		for (int i = 0; i < 8 && GameState.state == -5; i++) {
			takeCoin();
		}
		Emu.menu(12);
	}
}
