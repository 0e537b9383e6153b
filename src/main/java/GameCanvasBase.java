import javax.microedition.lcdui.Graphics;

/**
 * Values of the game that GameState and BattleGame share: the score, the game's flags, the
 * unlocked levels and the current game screen. Only static fields; BattleGame.writeState and
 * readState keep the lasting ones in the save.
 */
public class GameCanvasBase {

	/** Money score of the game in progress, shown as "$" and entered into the high-score table. */
	public static int playerScore;

	/** Graphics of GameState's back buffer, handed over at loading step 6. */
	public static Graphics gfx;

	/**
	 * Set while no game runs: before the first game, after losing or finishing one. Starts set,
	 * so main menu 9 offers no Continue before a game has been played.
	 */
	public static boolean gameOverFlag = true;

	/** Set while a game is kept in BattleGame.saveData instead of running (main menu, quit). */
	public static boolean pausedFlag;

	/** Levels 0-5 that menu 23 offers (items 53-58); a level is unlocked once it is reached. */
	public static boolean[] menuEnabled = new boolean[6];

	/** Menu condition bit 8; set for a new game, cleared when a level is chosen from menu 23. */
	public static boolean hintShown = true;

	/** While set, select on a level's opening shows the instructions (menu 4) first. */
	public static boolean tutorialFlag = true;

	/** Kept in the save; cleared when a level is chosen from menu 23. */
	public static boolean autoFlag;

	/** Money a zone must earn to be cleared. */
	public static int stageThreshold;

	/**
	 * Goals of levels 2-5, used by actions 13-16 in place of the level's own; the same values
	 * BattleGame.loadLevel sets, from GameData.scoreThresholds.
	 */
	public static int[] stageThresholds = {
		GameData.scoreThresholds[4], GameData.scoreThresholds[5],
		GameData.scoreThresholds[6], GameData.scoreThresholds[7]
	};

	/** Game screen: 0 board only, 2 play, 7 a zone's opening, 11 the zone card. */
	public static byte currentScreen;

	/** Which of strings 263-265 stands for ~403~ (0-2). */
	public static int languageId;

	/** Milliseconds the zone card (screen 11) stays up before play starts. */
	public static int screenTimer;
}
