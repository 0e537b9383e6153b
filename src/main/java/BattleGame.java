import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game itself, run by GameState in state -5. The board is GameData.tileGrid's 5x5 cells; a
 * coin appears on a random free cell at every spawn step and vanishes again after a while. The
 * direction keys move the cursor (1, 3, 7 and 9 move diagonally, the edges wrap) and select takes
 * the coin under it, paying the cell's value from GameData.pointValues into the money score; a
 * select on an empty cell costs time. A zone is cleared once it has earned
 * GameCanvasBase.stageThreshold, and the time left is paid as a bonus; when the zone's time runs
 * out first, the game is over. Map mode (0-2) sets the time limit, the coins on the board at once
 * and how long they stay. Everything is static, like GameState's calls to it.
 */
public class BattleGame {

	/**
	 * The in-game text list: a zone's opening text, shown on screen 7 in the text-menu frame.
	 * drawMenuLabel draws no title for it; drawTitle puts the game's own there.
	 */
	public static ScrollableList dialog;

	/**
	 * The kept game: the values snapshot() lists, written by suspend and read back by
	 * startBattle(true) and resumeGame. Null when no game is kept.
	 */
	public static int[] saveData;

	/** Length of saveData: nine values, then the 25 cells' coin times. */
	private static final int SAVE_SIZE = 9 + 25;

	/** Height kept free above the board for the score, time and goal lines. */
	private static final int HUD_HEIGHT = 60;
	/** Height kept free below the board for the soft-key icons. */
	private static final int FOOT_HEIGHT = 36;

	/** Map mode 0-2, index into GameData.timeLimits, sizeLevels and percentLevels; saved. */
	private static int mapMode;

	/** Level of the current zone, 0-5. */
	private static int level;
	/** Money earned in the current zone; the zone is cleared when it reaches stageThreshold. */
	private static int zoneScore;
	/** Milliseconds left in the zone; the clock runs only on screen 2. */
	private static int timeLeft;
	/** Milliseconds to the next coin. */
	private static int spawnTimer;
	/** Cursor cell, row * 5 + column. */
	private static int cursor = 12;
	/** Milliseconds each cell's coin still stays; 0 is an empty cell. */
	private static int[] coins = new int[25];
	/**
	 * The checkpoint, kept when a zone begins: its level and the score it started with. A retry
	 * and a restarted zone go back to it.
	 */
	private static int checkpointLevel;
	private static int checkpointScore;
	/** Time bonus paid for the last cleared zone; the next zone's card shows it. */
	private static int lastBonus;
	/**
	 * Cell of the last select and how long its mark still shows; markHit tells a taken coin (its
	 * value is shown) from a miss (a red cross).
	 */
	private static int markCell;
	private static int markTimer;
	private static boolean markHit;

	/** Resource 500: frame 0 an empty cell, 1 a coin, 2 the cursor. Null draws plain fills. */
	private static SpriteSet sprites;
	/** Side of a board cell: frame 0's width, or 36 without the sprite set. */
	private static int cellSize = 36;
	/** Top-left corner of the board, set by centerLayout. */
	private static int boardX;
	private static int boardY;
	/** Set once drawSelectedItem has drawn the zone card into GameCanvasBase.gfx. */
	private static boolean cardReady;
	/** Text last handed to dialog, so it is laid out again only when it changes. */
	private static String dialogText;
	/** Box filled by drawTitle and drawMessage. */
	private static short[] box = new short[4];

	/** Created at loading step 3, before the save is read into the static state. */
	public BattleGame() {
		level = 0;
		GameCanvasBase.stageThreshold = goalOf(0);
		timeLeft = GameData.timeLimits[mapMode];
	}

	/** Loads the game's sprite set (resource 500); without it the board is drawn with fills. */
	public static void loadCommonSprites() {
		DataInputStream in = GameState.openResource(500);
		sprites = null;
		cellSize = 36;
		try {
			SpriteSet set = new SpriteSet();
			if (in != null && set.load(in)) {
				// All three frames must be there; a short set throws here and is dropped.
				int w = set.getFrameWidth((short) 0);
				set.getFrameWidth((short) 1);
				set.getFrameWidth((short) 2);
				if (w >= 16 && w <= 44) {
					cellSize = w;
					sprites = set;
				}
			}
		} catch (Throwable e) {
			sprites = null;
		}
		GameState.closeStream(in);
	}

	/** Places the board in the middle of GameState.screenWidth x screenHeight, below the HUD. */
	public static void centerLayout() {
		int size = cellSize * 5;
		boardX = (GameState.screenWidth - size) / 2;
		boardY = HUD_HEIGHT + (GameState.screenHeight - HUD_HEIGHT - FOOT_HEIGHT - size) / 2;
		if (boardY < HUD_HEIGHT) {
			boardY = HUD_HEIGHT;
		}
	}

	/**
	 * Starts a new game at level 0 (action 10), or with {@code resume} goes on with the game kept
	 * in saveData (action 9; a new game if none is kept). Either way the zone's opening shows.
	 */
	public static void startBattle(boolean resume) {
		if (resume && saveData != null) {
			restore(saveData);
		} else {
			GameCanvasBase.playerScore = 0;
			beginZone(0);
		}
		saveData = null;
		GameCanvasBase.gameOverFlag = false;
		GameCanvasBase.pausedFlag = false;
		setScreen((byte) 7);
	}

	/** Starts the game at level 0-5 (actions 11-16) with that level's goal. */
	public static void loadLevel(int lvl) {
		beginZone(lvl);
	}

	/**
	 * Sets map mode 0-2 (actions 2-4). The coins at once and how long they stay change at once,
	 * the time limit from the next zone on.
	 */
	public static void setMapMode(int mode) {
		mapMode = mode < 0 ? 0 : (mode > 2 ? 2 : mode);
	}

	/**
	 * Advances the game by {@code ms}: the zone card's timer on screen 11; on screen 2 the zone
	 * clock, the coins' times and the spawn step. Time running out ends the game.
	 */
	public static void tick(int ms) {
		if (markTimer > 0) {
			markTimer -= ms;
		}
		if (GameCanvasBase.currentScreen == 11) {
			GameCanvasBase.screenTimer -= ms;
			if (GameCanvasBase.screenTimer <= 0) {
				GameCanvasBase.screenTimer = 0;
				setScreen((byte) 2);
			}
			return;
		}
		if (GameCanvasBase.currentScreen != 2 || GameCanvasBase.gameOverFlag) {
			return;
		}
		timeLeft -= ms;
		int alive = 0;
		for (int i = 0; i < 25; i++) {
			if (coins[i] > 0) {
				coins[i] -= ms;
				if (coins[i] > 0) {
					alive++;
				} else {
					coins[i] = 0;
				}
			}
		}
		// A coin per spawn step while fewer than sizeLevels[mapMode] are on the board.
		spawnTimer -= ms;
		if (spawnTimer <= 0) {
			spawnTimer += spawnStep();
			if (alive < GameData.sizeLevels[mapMode]) {
				spawnCoin();
			}
		}
		if (timeLeft <= 0) {
			endGame();
		}
	}

	/**
	 * Takes a key: on screen 2 directions move, select takes a coin; on screen 7 select starts
	 * play (after the instructions, menu 4, while tutorialFlag is set) and up/down scroll the
	 * opening text; on screen 11 select skips the card. The right soft key opens menu 27.
	 */
	public static void handleKey(int key) {
		switch (GameCanvasBase.currentScreen) {
		case 2:
			if (key == -7) {
				openMenu();
			} else if (key == -6) {
				take();
			} else {
				moveCursor(key);
			}
			break;
		case 7:
			if (key == -7) {
				openMenu();
			} else if (key == -6) {
				if (GameCanvasBase.tutorialFlag) {
					GameCanvasBase.tutorialFlag = false;
					GameState.instance.setMenuScreen(4);
				} else {
					setScreen((byte) 2);
				}
			} else if (dialog != null) {
				dialog.handleKey(key);
			}
			break;
		case 11:
			if (key == -6) {
				GameCanvasBase.screenTimer = 0;
			}
			break;
		default:
			break;
		}
	}

	/** Switches the game screen and, in the game state, its soft keys. */
	public static void setScreen(byte screen) {
		GameCanvasBase.currentScreen = screen;
		// A card drawn earlier is stale; drawSelectedItem draws the new one after this call.
		cardReady = false;
		if (GameState.state == -5) {
			updateSoftKeys();
		}
	}

	/**
	 * Draws a game screen: 0 the board alone, 2 the board in play, 7 the board with the zone's
	 * opening over it (only in the game state, so menus and slides show the board), 11 the card.
	 */
	public static void drawScreen(Graphics g, byte screen) {
		int w = GameState.screenWidth;
		int h = GameState.screenHeight;
		g.setClip(0, 0, w, h);
		if (screen == 11) {
			if (cardReady && GameState.offscreenImage != null) {
				g.drawImage(GameState.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				drawCard(g);
			}
			return;
		}
		drawBoard(g, screen != 0);
		if (screen == 7 && GameState.state == -5) {
			drawOpening(g);
		}
		g.setClip(0, 0, w, h);
	}

	/** Draws the current game screen. */
	public static void drawCurrentScreen(Graphics g) {
		drawScreen(g, GameCanvasBase.currentScreen);
	}

	/** Sets the soft-key icons: menu on the right in play, OK and menu on the opening. */
	public static void updateSoftKeys() {
		if (GameState.instance == null) {
			return;
		}
		switch (GameCanvasBase.currentScreen) {
		case 2:
			GameState.instance.setScene(-1, 18);
			break;
		case 7:
			GameState.instance.setScene(11, 18);
			break;
		default:
			GameState.instance.setScene(-1, -1);
			break;
		}
	}

	/**
	 * Keeps a running game in saveData and marks it paused, so main menu 9 offers Continue; does
	 * nothing when no game runs. Called on every entry into menu 9.
	 */
	public static void suspend() {
		if (GameCanvasBase.gameOverFlag || GameCanvasBase.pausedFlag) {
			return;
		}
		saveData = snapshot();
		GameCanvasBase.pausedFlag = true;
	}

	/** Quit to the menu (script 98): keeps the game like suspend and saves it. */
	public static void returnToMenu() {
		GameState.confirmPending = false;
		suspend();
		GameState.instance.saveGame();
	}

	/**
	 * Back to the game (script 9): a kept game is taken out of saveData; the game goes on on the
	 * screen where it stopped. With no game at all, main menu 9 opens instead.
	 */
	public static void resumeGame() {
		GameState.confirmPending = false;
		if (GameCanvasBase.pausedFlag && saveData != null) {
			restore(saveData);
			saveData = null;
			GameCanvasBase.pausedFlag = false;
			GameCanvasBase.gameOverFlag = false;
		}
		if (GameCanvasBase.gameOverFlag) {
			GameState.instance.setMenuScreen(9);
			return;
		}
		updateSoftKeys();
	}

	/**
	 * Begins the current zone again from its checkpoint: the score the zone started with, the
	 * full time limit, an empty board and the cursor in the middle.
	 */
	public static void startZone() {
		GameCanvasBase.playerScore = checkpointScore;
		zoneScore = 0;
		timeLeft = GameData.timeLimits[mapMode];
		spawnTimer = spawnStep() / 2;
		cursor = 12;
		markTimer = 0;
		for (int i = 0; i < 25; i++) {
			coins[i] = 0;
		}
	}

	/**
	 * Retry (script 94): the lost game runs again from the checkpoint of the zone it was lost
	 * in, starting at the zone's opening.
	 */
	public static void restoreCheckpoint() {
		level = checkpointLevel;
		GameCanvasBase.gameOverFlag = false;
		GameCanvasBase.pausedFlag = false;
		saveData = null;
		startZone();
		setScreen((byte) 7);
	}

	/**
	 * Draws the card of the zone just chosen (script 100) into the back buffer,
	 * GameCanvasBase.gfx; screen 11 shows it while screenTimer runs.
	 */
	public static void drawSelectedItem() {
		Graphics g = GameCanvasBase.gfx;
		cardReady = false;
		if (g == null || GameState.offscreenImage == null) {
			return;
		}
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		drawCard(g);
		cardReady = true;
	}

	/**
	 * Draws a string as the title, in the title box of the menu frame (part 29 of scene 21),
	 * moved with the sliding title bar by GameState.scrollOffset.
	 */
	public static void drawTitle(Graphics g, short stringId) {
		String s = GameState.getString(stringId);
		TextRenderer font = GameState.titleFont;
		if (s == null || font == null) {
			return;
		}
		int w = GameState.screenWidth;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(0, 0, w, GameState.screenHeight);
		try {
			Sprite frame = GameState.getScene(21);
			frame.setBounds(0, 0, w, GameState.screenHeight);
			frame.computeBounds(29, box);
		} catch (Throwable e) {
			// Without the scene the title sits in a strip at the top.
			box[0] = 0;
			box[1] = 4;
			box[2] = (short) w;
			box[3] = (short) font.getLineStep();
		}
		int y = box[1] + GameState.scrollOffset + (box[3] - font.getTextHeight(s, box[2])) / 2;
		font.drawText(g, s, box[0], y, box[2], (short) 3);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Draws a message in a framed box in the middle of the screen, over whatever is there. */
	public static void drawMessage(Graphics g, String text) {
		TextRenderer font = GameState.uiFont;
		if (text == null || font == null) {
			return;
		}
		int w = GameState.screenWidth;
		int h = GameState.screenHeight;
		g.setClip(0, 0, w, h);
		int boxW = w - 32;
		int textH = font.getTextHeight(text, boxW - 16);
		int boxH = textH + 20;
		int boxX = 16;
		int boxY = (h - boxH) / 2;
		g.setColor(0x000000);
		g.fillRect(boxX - 2, boxY - 2, boxW + 4, boxH + 4);
		g.setColor(0xE39A34);
		g.fillRect(boxX, boxY, boxW, boxH);
		g.setColor(0xFFF4D6);
		g.fillRect(boxX + 3, boxY + 3, boxW - 6, boxH - 6);
		box[0] = (short) (boxX + 8);
		box[1] = (short) (boxY + 10);
		box[2] = (short) (boxW - 16);
		box[3] = (short) textH;
		font.drawTextInBox(g, text, box);
	}

	/**
	 * Writes the game's part of the save: map mode, the six unlocked levels, the flags, then the
	 * kept game (its length, 0 for none, and its values). A running game is written as kept.
	 */
	public static void writeState(DataOutputStream out) throws IOException {
		out.writeByte(mapMode);
		for (int i = 0; i < 6; i++) {
			out.writeBoolean(GameCanvasBase.menuEnabled[i]);
		}
		out.writeBoolean(GameCanvasBase.gameOverFlag);
		out.writeBoolean(GameCanvasBase.pausedFlag);
		out.writeBoolean(GameCanvasBase.hintShown);
		out.writeBoolean(GameCanvasBase.tutorialFlag);
		out.writeBoolean(GameCanvasBase.autoFlag);
		int[] data = saveData;
		if (!GameCanvasBase.gameOverFlag && !GameCanvasBase.pausedFlag) {
			data = snapshot();
		}
		if (data == null) {
			out.writeByte(0);
		} else {
			out.writeByte(data.length);
			for (int i = 0; i < data.length; i++) {
				out.writeInt(data[i]);
			}
		}
	}

	/**
	 * Reads what writeState wrote, in the same order. A game read back is kept (paused), ready
	 * for Continue; a save without one, or with one of another length, has no game.
	 */
	public static void readState(DataInputStream in) throws IOException {
		setMapMode(in.readByte());
		for (int i = 0; i < 6; i++) {
			GameCanvasBase.menuEnabled[i] = in.readBoolean();
		}
		GameCanvasBase.gameOverFlag = in.readBoolean();
		GameCanvasBase.pausedFlag = in.readBoolean();
		GameCanvasBase.hintShown = in.readBoolean();
		GameCanvasBase.tutorialFlag = in.readBoolean();
		GameCanvasBase.autoFlag = in.readBoolean();
		int n = in.readUnsignedByte();
		int[] data = new int[n];
		for (int i = 0; i < n; i++) {
			data[i] = in.readInt();
		}
		if (n == SAVE_SIZE) {
			saveData = data;
			GameCanvasBase.gameOverFlag = false;
			GameCanvasBase.pausedFlag = true;
		} else {
			saveData = null;
			GameCanvasBase.gameOverFlag = true;
			GameCanvasBase.pausedFlag = false;
		}
	}

	// ---- rules ----

	/** A zone's goal: GameData.scoreThresholds from its third entry, as stageThresholds. */
	private static int goalOf(int lvl) {
		return GameData.scoreThresholds[lvl + 2];
	}

	/**
	 * Milliseconds between coins: column 1 of the level's GameData.unitStats row, in 10 ms for
	 * three coins at once, shorter as sizeLevels[mapMode] lets more coins on the board.
	 */
	private static int spawnStep() {
		return GameData.unitStats[level][1] * 30 / GameData.sizeLevels[mapMode];
	}

	/** How long a coin stays: the same column times the share percentLevels[mapMode] leaves. */
	private static int coinLife() {
		return GameData.unitStats[level][1] * (100 - GameData.percentLevels[mapMode]);
	}

	/** Money a cell pays: pointValues picked by the low two bits of its tileGrid number. */
	private static int cellValue(int cell) {
		return GameData.pointValues[GameData.tileGrid[cell / 5][cell % 5] & 3];
	}

	/** Begins zone {@code lvl}: its goal, the checkpoint, an empty board, then its opening. */
	private static void beginZone(int lvl) {
		level = lvl < 0 ? 0 : (lvl > 5 ? 5 : lvl);
		GameCanvasBase.stageThreshold = goalOf(level);
		checkpointLevel = level;
		checkpointScore = GameCanvasBase.playerScore;
		startZone();
		GameCanvasBase.currentScreen = 7;
	}

	/** Puts a coin on a random free cell other than the cursor's. */
	private static void spawnCoin() {
		int cell = GameState.nextRandom() % 25;
		for (int i = 0; i < 25; i++) {
			if (coins[cell] == 0 && cell != cursor) {
				coins[cell] = coinLife();
				return;
			}
			cell = (cell + 1) % 25;
		}
	}

	/** Moves the cursor by a direction or diagonal key, wrapping at the board's edges. */
	private static void moveCursor(int key) {
		int dx = 0;
		int dy = 0;
		switch (key) {
		case -1: dy = -1; break;
		case -2: dy = 1; break;
		case -3: dx = -1; break;
		case -4: dx = 1; break;
		case Canvas.KEY_NUM1: dx = -1; dy = -1; break;
		case Canvas.KEY_NUM3: dx = 1; dy = -1; break;
		case Canvas.KEY_NUM7: dx = -1; dy = 1; break;
		case Canvas.KEY_NUM9: dx = 1; dy = 1; break;
		default: return;
		}
		cursor = (cursor / 5 + dy + 5) % 5 * 5 + (cursor % 5 + dx + 5) % 5;
	}

	/**
	 * Select in play: a coin pays its cell's value and may clear the zone; an empty cell costs
	 * column 3 of the level's unitStats row, in 10 ms, off the clock.
	 */
	private static void take() {
		markCell = cursor;
		markTimer = 400;
		markHit = coins[cursor] > 0;
		if (markHit) {
			coins[cursor] = 0;
			int value = cellValue(cursor);
			GameCanvasBase.playerScore += value;
			zoneScore += value;
			if (zoneScore >= GameCanvasBase.stageThreshold) {
				clearZone();
			}
		} else {
			timeLeft -= GameData.unitStats[level][3] * 10;
		}
	}

	/**
	 * The zone is cleared: the seconds left pay column 7 of the level's unitStats row each, the
	 * levels up to the next are unlocked, and menu 12 offers the next zone, or menu 6 ends the
	 * game after the last level.
	 */
	private static void clearZone() {
		lastBonus = timeLeft / 1000 * GameData.unitStats[level][7];
		GameCanvasBase.playerScore += lastBonus;
		int next = level + 1;
		for (int i = 0; i <= next && i < 6; i++) {
			GameCanvasBase.menuEnabled[i] = true;
		}
		if (next > 5) {
			GameCanvasBase.gameOverFlag = true;
			saveData = null;
			GameState.instance.openEndMenu((short) 6);
		} else {
			beginZone(next);
			GameState.instance.setMenuScreen(12);
		}
		GameState.instance.saveGame();
	}

	/** Time is up: the game is over, nothing is kept, and the results (menu 5) open. */
	private static void endGame() {
		timeLeft = 0;
		for (int i = 0; i < 25; i++) {
			coins[i] = 0;
		}
		GameCanvasBase.gameOverFlag = true;
		GameCanvasBase.pausedFlag = false;
		saveData = null;
		GameState.instance.setMenuScreen(5);
		GameState.instance.saveGame();
	}

	/** Opens the in-game menu 27; its help text (menu 1) then leads straight back. */
	private static void openMenu() {
		GameState.confirmPending = true;
		GameState.instance.openGameMenu();
	}

	/** The running game as saveData: nine values, then the coin times. */
	private static int[] snapshot() {
		int[] s = new int[SAVE_SIZE];
		s[0] = level;
		s[1] = GameCanvasBase.playerScore;
		s[2] = zoneScore;
		s[3] = timeLeft;
		s[4] = GameCanvasBase.stageThreshold;
		s[5] = cursor;
		s[6] = spawnTimer;
		s[7] = checkpointScore;
		s[8] = lastBonus;
		System.arraycopy(coins, 0, s, 9, 25);
		return s;
	}

	/** Takes the game back from a snapshot; values read from a save are brought into range. */
	private static void restore(int[] s) {
		level = Math.max(0, Math.min(5, s[0]));
		checkpointLevel = level;
		GameCanvasBase.playerScore = s[1];
		zoneScore = s[2];
		timeLeft = Math.max(1, s[3]);
		GameCanvasBase.stageThreshold = s[4] > 0 ? s[4] : goalOf(level);
		cursor = Math.max(0, Math.min(24, s[5]));
		spawnTimer = s[6];
		checkpointScore = s[7];
		lastBonus = s[8];
		for (int i = 0; i < 25; i++) {
			coins[i] = Math.max(0, s[9 + i]);
		}
		markTimer = 0;
	}

	// ---- drawing ----

	/** A string of the game's table, "" when missing. */
	private static String text(int id) {
		String s = GameState.getString(id);
		return (s == null) ? "" : s;
	}

	/**
	 * Draws a line with uiFont: align 1 left, 2 right, 3 centred. The fonts are loaded at step 4,
	 * before the game can be drawn; a font that fails stops the start at the error screen.
	 */
	private static void drawLine(Graphics g, String s, int x, int y, int w, int align) {
		if (GameState.uiFont != null) {
			GameState.uiFont.drawText(g, s, x, y, w, (short) align);
		}
	}

	/** Draws a bar {@code part} of {@code whole} full. */
	private static void drawBar(Graphics g, int x, int y, int w, int part, int whole, int color) {
		g.setColor(0x5A3A1A);
		g.fillRect(x, y, w, 8);
		g.setColor(0xFFFFFF);
		g.fillRect(x + 1, y + 1, w - 2, 6);
		if (whole > 0 && part > 0) {
			g.setColor(color);
			g.fillRect(x + 1, y + 1, (w - 2) * Math.min(part, whole) / whole, 6);
		}
	}

	/**
	 * Draws the background, the HUD (zone and money; time and goal bars) and the board; with
	 * {@code live} also the coins, the cursor and the mark of the last select.
	 */
	private static void drawBoard(Graphics g, boolean live) {
		int w = GameState.screenWidth;
		g.setColor(0xFFDF63);
		g.fillRect(0, 0, w, GameState.screenHeight);

		int step = (GameState.uiFont != null) ? GameState.uiFont.getLineStep() : 14;
		drawLine(g, text(300) + " " + (level + 1), 6, 4, w - 12, 1);
		drawLine(g, "$" + GameCanvasBase.playerScore, 6, 4, w - 12, 2);
		String timeLabel = text(301);
		String goalLabel = text(302);
		int labelW = 40;
		if (GameState.uiFont != null) {
			labelW = Math.max(GameState.uiFont.getTextWidth(timeLabel),
					GameState.uiFont.getTextWidth(goalLabel)) + 6;
		}
		int barX = 6 + labelW;
		int barW = w - barX - 34;
		int y = 6 + step;
		drawLine(g, timeLabel, 6, y, labelW, 1);
		int limit = Math.max(timeLeft, GameData.timeLimits[mapMode]);
		// The time bar turns red for the last ten seconds and flashes on a miss.
		int color = (timeLeft < 10000 || (markTimer > 0 && !markHit)) ? 0xC0392B : 0x2E86C1;
		drawBar(g, barX, y + (step - 8) / 2, barW, timeLeft, limit, color);
		drawLine(g, "" + (timeLeft + 999) / 1000, barX + barW, y, w - 6 - barX - barW, 2);
		y += step + 2;
		drawLine(g, goalLabel, 6, y, labelW, 1);
		drawBar(g, barX, y + (step - 8) / 2, barW, zoneScore, GameCanvasBase.stageThreshold, 0x27AE60);

		int size = cellSize * 5;
		g.setColor(0x5A3A1A);
		g.fillRect(boardX - 3, boardY - 3, size + 6, size + 6);
		for (int cell = 0; cell < 25; cell++) {
			int x = boardX + cell % 5 * cellSize;
			int cy = boardY + cell / 5 * cellSize;
			if (sprites != null) {
				sprites.drawComposite(g, (short) 0, x, cy, false);
			} else {
				g.setColor(0xF7EBC5);
				g.fillRect(x + 1, cy + 1, cellSize - 2, cellSize - 2);
			}
			// One to four dots tell the cell's value.
			g.setColor(sprites != null ? 0xFFD25A : 0x8A5A2B);
			int tier = GameData.tileGrid[cell / 5][cell % 5] & 3;
			for (int d = 0; d <= tier; d++) {
				g.fillRect(x + 4 + d * 5, cy + cellSize - 7, 3, 3);
			}
			// A coin blinks in its last second.
			if (live && coins[cell] > 0 && (coins[cell] > 1000 || coins[cell] / 125 % 2 == 0)) {
				drawCoin(g, x, cy);
			}
		}
		if (!live) {
			return;
		}
		int x = boardX + cursor % 5 * cellSize;
		y = boardY + cursor / 5 * cellSize;
		if (sprites != null) {
			sprites.drawComposite(g, (short) 2, x + (cellSize - sprites.getFrameWidth((short) 2)) / 2,
					y + (cellSize - sprites.getFrameHeight((short) 2)) / 2, false);
		} else {
			g.setColor(0xC0392B);
			g.drawRect(x, y, cellSize - 1, cellSize - 1);
			g.drawRect(x + 1, y + 1, cellSize - 3, cellSize - 3);
		}
		if (markTimer > 0) {
			x = boardX + markCell % 5 * cellSize;
			y = boardY + markCell / 5 * cellSize;
			if (markHit) {
				drawLine(g, "$" + cellValue(markCell), x - cellSize / 2, y + (cellSize - step) / 2,
						cellSize * 2, 3);
			} else {
				g.setColor(0xC0392B);
				g.drawLine(x + 6, y + 6, x + cellSize - 7, y + cellSize - 7);
				g.drawLine(x + cellSize - 7, y + 6, x + 6, y + cellSize - 7);
			}
		}
	}

	/** Draws a coin centred in the cell at (x, y): frame 1, or a gold disc. */
	private static void drawCoin(Graphics g, int x, int y) {
		if (sprites != null) {
			sprites.drawComposite(g, (short) 1, x + (cellSize - sprites.getFrameWidth((short) 1)) / 2,
					y + (cellSize - sprites.getFrameHeight((short) 1)) / 2, false);
			return;
		}
		g.setColor(0xFFC800);
		g.fillArc(x + 5, y + 5, cellSize - 10, cellSize - 10, 0, 360);
		g.setColor(0x8A5A2B);
		g.drawArc(x + 5, y + 5, cellSize - 11, cellSize - 11, 0, 360);
	}

	/**
	 * Draws the zone's opening over the board: the text-menu panel and title bar, the opening
	 * text in dialog and the title. Without the menu art the text goes into a message box.
	 */
	private static void drawOpening(Graphics g) {
		StringBuffer b = new StringBuffer();
		b.append(text(300)).append(' ').append(level + 1).append('\n');
		b.append(text(302)).append(": $");
		if (zoneScore > 0) {
			b.append(zoneScore).append(" / $");
		}
		b.append(GameCanvasBase.stageThreshold).append('\n');
		b.append(text(301)).append(": ").append((timeLeft + 999) / 1000).append(" s\n\n");
		b.append(text(304)).append("\n\n").append(text(305));
		String t = b.toString();
		try {
			if (dialog == null) {
				// Set up like GameState's text menus, full screen in the frame of scene 21.
				ScrollableList list = new ScrollableList();
				list.reset((byte) 2, GameState.uiFont, "", 3, 0, 0,
						GameState.screenWidth, GameState.screenHeight, 2);
				list.scrollStep = GameState.uiFont.getLineStep() << 1;
				list.setSprites(GameState.getScene(21), (short) 29, (short) 22, (short) 22,
						(short) 24, (short) 23);
				list.hidePanel(false);
				dialog = list;
				dialogText = null;
			}
			if (!t.equals(dialogText)) {
				dialog.appendText(t);
				dialogText = t;
			}
			GameState.drawProgress(g, 300, 300, false);
			dialog.paint(g);
			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			dialog.paintScrollArrows(g);
			drawTitle(g, (short) 303);
		} catch (Throwable e) {
			drawMessage(g, t);
		}
	}

	/** Draws the zone card: the board, then the bonus of the zone cleared and the new goal. */
	private static void drawCard(Graphics g) {
		drawBoard(g, false);
		StringBuffer b = new StringBuffer();
		if (lastBonus > 0) {
			b.append(text(306)).append(": $").append(lastBonus).append("\n\n");
		}
		b.append(text(300)).append(' ').append(level + 1).append('\n');
		b.append(text(302)).append(": $").append(GameCanvasBase.stageThreshold);
		drawMessage(g, b.toString());
	}
}
