import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import com.movaya.M123456;

/**
 * Test helper: runs the real MIDlet (Placeholder, as the descriptor names it) in MicroEmulator
 * without a window and drives it through the canvas's key calls. Each test class runs in its own
 * JVM (see pom.xml), so every start sees the game's static state fresh, as a phone would.
 */
final class Emu {
	static final String JAD = "src/main/jad/ZoneRush.jad";
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -6, BACK = -7;

	/** Record stores live in a folder of this JVM's own, so tests never share a save. */
	static File home;
	/** The MIDlet of the last start; null when it ended at once. */
	static MIDlet midlet;

	/** Starts the MIDlet behind the purchase check (the stand-in set to bought by the test). */
	static void start() throws Exception {
		start(JAD, true);
	}

	static void start(String jad, boolean bought) throws Exception {
		if (home == null) {
			home = Files.createTempDirectory("rms").toFile();
			System.setProperty("user.home", home.getPath());
		}
		M123456.bought = bought;
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
				"Placeholder", "--propertiesjad", jad});
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** True once the MIDlet of the last start has been destroyed (notifyDestroyed). */
	static boolean ended() {
		return midlet == null || MIDletBridge.getMIDletContext(midlet) == null;
	}

	static void waitFor(String what, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until menu id is shown and takes keys (600 ms after entering the menu state). */
	static void menu(int id) throws Exception {
		waitFor("menu " + id, () -> GameState.state == -3 && GameState.instance.currentMenuId() == id
				&& GameState.elapsedMillis > 650 && !GameState.repaintPending);
	}

	/** Starts the game and answers the first-run questions: English, sound off; ends in menu 9. */
	static void startToMainMenu() throws Exception {
		start();
		menu(24);
		press(SELECT);
		menu(17);
		press(SELECT);
		menu(9);
	}

	/** Presses and releases each key as the device would, one at a time. */
	static void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			waitFor("a painted frame", () -> !GameState.repaintPending);
			GameCanvas canvas = canvas();
			canvas.keyPressed(keys[i]);
			Thread.sleep(30);
			canvas.keyReleased(keys[i]);
			Thread.sleep(220);
		}
	}

	/** Moves the focus of the current menu to item id and selects it. */
	static void choose(int id) throws Exception {
		ScrollableList menu = GameState.instance.currentMenu();
		for (int i = 0; i < 10 && menu.getSelectedId() != id; i++) {
			press(DOWN);
		}
		for (int i = 0; i < 10 && menu.getSelectedId() != id; i++) {
			press(UP);
		}
		assertEquals("focus on item " + id, id, menu.getSelectedId());
		press(SELECT);
	}

	static GameCanvas canvas() {
		return (GameCanvas) Display.getDisplay(GameState.instance).getCurrent();
	}

	/** Reads a private static field of GameState, for what the game shows only on screen. */
	static Object field(String name) throws Exception {
		return field(GameState.class, name);
	}

	static Object field(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(Class<?> owner, String name, Object value) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Starts the game again in a new JVM on the same record stores, as a phone restarts it, and
	 * returns what that start read from the save (see main).
	 */
	static Properties restart() throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add("-Duser.home=" + home);
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("Emu");
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		Properties loaded = new Properties();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = out.readLine()) != null;) {
			if (line.startsWith("loaded.")) {
				loaded.setProperty(line.substring(7, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
		}
		assertEquals(0, p.waitFor());
		return loaded;
	}

	/** The restarted start: loads the game behind the purchase check and prints what it read. */
	public static void main(String[] args) throws Exception {
		home = new File(System.getProperty("user.home"));
		start();
		waitFor("the title", () -> GameState.state == 7);
		System.out.println("loaded.table=" + field("stringTable"));
		System.out.println("loaded.sound=" + field("soundOn"));
		System.out.println("loaded.name=" + ((String[]) field("saveNames"))[0]);
		System.out.println("loaded.score=" + ((int[]) field("saveScores"))[0]);
		System.out.println("loaded.game=" + (BattleGame.saveData != null));
		System.out.println("loaded.mapMode=" + field(BattleGame.class, "mapMode"));
		System.exit(0);
	}
}
