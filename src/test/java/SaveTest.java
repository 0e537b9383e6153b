/*
 * Plays until the save holds sound on, a named score and a kept game, then reads it back in a
 * fresh JVM through Emu.restart. The second test writes damaged first blocks into record store
 * cm2~0 and checks that the next start falls back to defaults. Both tests share one started game
 * from the class setup.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Properties;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: the save (record stores cm2~N) is read at the next start; a damaged one is dropped. */
public class SaveTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.startToMainMenu();
	}

	@Test
	public void scoresSoundAndTheKeptGameSurviveARestart() throws Exception {
		Emu.choose(32);
		Emu.menu(10);
		// Item 41 switches sound on, which the restart must read back as true.
		Emu.choose(41);
		Emu.press(Emu.BACK);
		Emu.menu(9);
		Play.newGame();
		Play.takeCoin();
		int score = GameCanvasBase.playerScore;
		Play.loseIntoTable();
		String name = ((String[]) Emu.field("saveNames"))[0];
		// Item 95 of menu 33 goes back to the main menu, so the second game starts fresh and
		// quitting it from menu 27 keeps it.
		Emu.press(Emu.SELECT);
		Emu.menu(33);
		Emu.choose(95);
		Emu.menu(9);
		Play.newGame();
		Emu.press(Emu.BACK);
		Emu.menu(27);
		Emu.choose(98);
		Emu.menu(9);

		Properties loaded = Emu.restart();
		// Table 0 is the language the first-run question selected in startToMainMenu.
		assertEquals("0", loaded.getProperty("table"));
		assertEquals("true", loaded.getProperty("sound"));
		assertEquals(name, loaded.getProperty("name"));
		assertEquals("" + score, loaded.getProperty("score"));
		assertEquals("true", loaded.getProperty("game"));
	}

	@Test
	public void aSaveWithAWrongLengthOrForeignMarkersIsDropped() throws Exception {
		// The first block pairs a length of 99 with three payload bytes; the second has a length
		// matching the payload but a different first marker.
		damage(0x12345678, 99);
		assertDefaults(Emu.restart());
		damage(0x0BADF00D, 3);
		assertDefaults(Emu.restart());
	}

	/** Writes the first block of the save as markers, a length and three bytes of payload. */
	private static void damage(int marker, int length) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(marker);
		out.writeInt(0x87654321);
		out.writeInt(length);
		out.write(new byte[] {1, 1, 0});
		RecordStore store = RecordStore.openRecordStore("cm2~0", true);
		byte[] data = bytes.toByteArray();
		// Record ids start at 1, so an existing first record is overwritten in place; otherwise
		// the block becomes the first record.
		if (store.getNumRecords() > 0) {
			store.setRecord(1, data, 0, data.length);
		} else {
			store.addRecord(data, 0, data.length);
		}
		store.closeRecordStore();
	}

	private static void assertDefaults(Properties loaded) {
		// A dropped save leaves no language table (-1), a first row of "-" and 0, and no kept
		// game.
		assertEquals("-1", loaded.getProperty("table"));
		assertEquals("-", loaded.getProperty("name"));
		assertEquals("0", loaded.getProperty("score"));
		assertEquals("false", loaded.getProperty("game"));
	}
}
