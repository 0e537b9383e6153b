/*
 * Starts the subscription build and watches the check's canvas until the MIDlet ends, once against
 * a local server answering "0" on port 8123 and once with no server. Each case must end without a
 * game and show its own message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 2: the subscription check, against the refusing stand-in server on this machine. */
public class SubscriptionTest {
	static final String JAD = "src/main/jad/ZoneRush-subscription.jad";

	@Test
	public void theRefusingServerEndsTheMidlet() throws Exception {
		HttpServer server = SubscriptionServer.start(8123);
		try {
			assertEquals("Invalid Subscription", shownThenEnded());
			assertEquals("U=5550100&G=42", SubscriptionServer.lastQuery);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void noAnswerEndsTheMidlet() throws Exception {
		assertEquals("Could not verify subscription. Exiting...", shownThenEnded());
	}

	/** Starts behind the purchase check; returns the check's last message once the MIDlet ended. */
	private static String shownThenEnded() throws Exception {
		Emu.start(JAD, true);
		MIDlet midlet = Emu.midlet;
		Field lines = SubscriptionCanvas.class.getDeclaredField("lines");
		lines.setAccessible(true);
		String shown = "";
		// The canvas's lines are copied on every pass while it is current, so the last message
		// shown before the MIDlet ends is the one returned; the loop itself has no timeout.
		while (!Emu.ended()) {
			Object canvas = Display.getDisplay(midlet).getCurrent();
			if (canvas instanceof SubscriptionCanvas) {
				shown = String.join(" ", (String[]) lines.get(canvas));
			}
			Thread.sleep(50);
		}
		// GameState.instance staying null shows the refused check never handed over to the game.
		assertNull("the game never started", GameState.instance);
		return shown;
	}
}
