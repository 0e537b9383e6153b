/*
 * Runs the whole MIDlet. A game thread started from startApp_123456 does one-time setup, then
 * loops: it drains the event queue filled by postKey and postCommand, advances timers and the
 * current state, and repaints the canvas, which calls back into paintScene and the draw helpers.
 * The byte `state` selects both key handling and drawing, and setState resets elapsedMillis and
 * loadStep on every change, so each state's timing starts from zero. Menus are ScrollableList
 * objects described by a byte table whose item records hold small scripts run by runScript, with a
 * stack of menu IDs tracking navigation. Resources come through openResource, strings through
 * getString, images are assembled as in-memory PNGs, and scores and settings persist in record
 * stores split into 4 KB blocks.
 */
import com.movaya.M123456;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Central state machine for the game. Maintains the current {@link #state},
 * a queue of pending user events posted by the canvas, and orchestrates
 * transitions between the various scene types (title, menus, in-game,
 * high-score entry). Rendering is delegated to the draw methods below; the
 * game logic itself is handled by {@link BattleGame}.
 */
public class GameState extends M123456 implements Runnable {

    /** Cleared when the menu state is left. */
    private boolean menuVisible;

    /** Elapsed milliseconds since the state was entered (used for animations). */
    protected static int elapsedMillis;

    /**
     * Set on state and menu changes and cleared once a frame has been painted;
     * key presses are ignored while it is set.
     */
    public static boolean repaintPending;

    /** Decremented by the elapsed time on every tick. */
    private static int countdown;

    /** True until the start-up sequence has been kicked off; hides the soft-key icons. */
    private static boolean notStarted = true;

    /** Scene of the left soft-key icon. */
    public static int sceneId = -1;
    /** Scene of the right soft-key icon. */
    public static int sceneSub = -1;

    /** Guards event handling and the game update. */
    protected static final Object lock = new Object();

    /**
     * Null until the first startApp_123456 call creates it; later calls see it set and only
     * re-show the canvas instead of starting a second loop.
     */
    private Thread gameThread;
    private Display display;
    private GameCanvas gameCanvas;

    /**
     * Wall-clock time of the previous tick; the difference to now, clamped to 250 ms, drives every
     * timer in the loop.
     */
    private long lastTickTime;
    /**
     * Last accepted tick length, reused when the clock appears to run backwards and gives a
     * negative difference.
     */
    private long lastTickDelta;

    /** Current high-level game state; {@code -1} = start-up. */
    public static byte state = -1;

    /** Canvas width/height in pixels. */
    public static int screenWidth;
    public static int screenHeight;

    private boolean running;
    /**
     * Ends the main loop once quit() has notified the platform of destruction.
     */
    boolean destroyed;

    /** Singleton reference to this MIDlet, set when the game thread starts. */
    public static GameState instance;

    /** Registered cheat sequences and the values they trigger. */
    private Vector codeStrings;
    /**
     * Parallel to codeStrings: element i holds the value reported when code i is matched.
     */
    private Vector codeValues;
    /**
     * Length of the longest registered code, used when the typed-key buffer is trimmed.
     */
    private int maxCodeLength;
    /**
     * Recent keys as characters, a digit for digit keys and '-' for any other key, matched against
     * the codes by suffix.
     */
    private StringBuffer inputBuffer;

    public static boolean enabledFlag = false;

    /** Sounds are only played while this is set. */
    private static boolean soundReady = true;

    /** Set while redrawNow() paints a frame. */
    public static boolean forceRedraw = false;

    /** System.currentTimeMillis() recorded by markActive(). */
    public long lastActivityTime;

    /** Angle advanced by {@link #drawLoadingBox} for the loading indicator animation. */
    private int rotationAngle;

    /** Event queue slots; type: 1=key, 2=command. */
    private int[] eventTypes;
    /**
     * Payload slot parallel to eventTypes; a slot whose type is 0 is empty.
     */
    private Object[] eventData;
    /**
     * Read and write indexes into the event arrays; with the one-slot arrays created in
     * constructor_123456 both always end up at 0.
     */
    private int queueHead;
    private int queueTail;

    /**
     * Seeded from the clock, so each run produces a different sequence.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /** Resource file breakpoints: searching by breakpoint finds the file that contains the requested ID. */
    private static short[] resourceBreakpoints = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
        11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
        21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
        31, 32, 200, 201, 202, 203, 204, 205, 206, 207,
        208, 209, 210, 211, 212, 213, 214, 215, 216, 217,
        300, 301, 302, 303, 304, 305, 500, 501, 502, 503,
        504, 505, 600, 700, 701, 702, 703, 704, 705, 706,
        707, 708, 709, 710, 711, 712, 713, 1000, 1001, 1002,
        1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012,
        1013, 1014, 1015, 1016, 1017, 2000, 3000, 5000, 6000
    };

    /**
     * Text drawn by state 10; showError replaces it before switching to that state.
     */
    private static String errorMessage = "Error";

    /** Index of the loaded string table (CSL); -1 until one has been chosen. */
    private static int stringTable = -1;

    /**
     * State entered when the state-2 transition finishes; showScene and runScript set it to -5.
     */
    private static byte pendingState;
    /**
     * BattleGame screen drawn while state 2 runs, or -1 to draw the current one; reset to -1 when
     * the transition ends.
     */
    private static byte transitionScreen = -1;
    /**
     * BattleGame screen applied once the transition ends, then reset to -1 so it is applied only
     * once.
     */
    private static byte pendingScreen = -1;
    /** Background selected by setBackground(); 1 loads the "/1" image. */
    private static byte backgroundId = 0;

    /** Splash image shown in states 4 and 7. */
    private static Image backgroundImage;

    /**
     * Fonts created and loaded in start-up step 4; null before that, which drawLoadingBox and
     * drawStartScreen check for.
     */
    public static TextRenderer titleFont;
    public static TextRenderer uiFont;
    public static TextRenderer comicFont;

    /** Toggled by the cheat code; unlocks all entries of menu 23. */
    public static boolean cheatUnlocked;

    /** Set once all start-up resources have been loaded. */
    private static boolean resourcesLoaded;
    /** Set once the splash screen has been painted. */
    private static boolean splashShown;
    /**
     * Limits sound 26 to the first entry into menu 9 until entering the game state or setSoundOn
     * clears it.
     */
    private static boolean menuSoundPlayed;

    /** Set when saving failed; only the select key is accepted until it is dismissed. */
    private boolean paused;
    /** Set after a failed save; further saves are skipped. */
    private boolean saveDisabled;

    /**
     * Created in start-up step 3; applyMenuItems refreshes the flag bits only once it exists.
     */
    private static BattleGame battle;
    /**
     * Sprite sets loaded in start-up steps 6 and 7 and also stored into spriteSets slots, so code
     * can look them up by index.
     */
    public static SpriteSet spriteSetA;
    public static SpriteSet spriteSetB;
    public static SpriteSet spriteSetC;
    private static SpriteSet spriteSetG;
    private static SpriteSet spriteSetH;
    public static SpriteSet spriteSetD;
    public static SpriteSet spriteSetE;
    public static SpriteSet spriteSetF;
    private static SpriteSet spriteSetI;
    /** Off-screen image and graphics context used as the main canvas back buffer. */
    public static Image offscreenImage;
    /**
     * Graphics of offscreenImage; step 6 also hands it to GameCanvasBase.gfx.
     */
    private static Graphics offscreenGraphics;

    /**
     * While set, the right soft key in menu 1 returns straight to the game instead of running the
     * back command.
     */
    public static boolean confirmPending;

    /**
     * Shared rectangle (x, y, w, h) filled by computeBounds; every caller reads it right away, so
     * two draws must not rely on it at the same time.
     */
    private static short[] scratchRect = new short[4];

    /**
     * Counts painted frames; paintScene increments it on every call.
     */
    private static int frameCount;
    /** Milliseconds since the soft-key icons last changed. */
    private static int transitionTimer = 200;

    /** The soft-key scenes that were shown before the last setScene() call. */
    public static int prevSceneId = -1;
    public static int prevSceneSub = -1;

    /** Title of the current menu, drawn by drawMenuLabel(). */
    private static String statusText;

    /** Progress of the menu slide animation, 0..600. */
    private static int slideTimer;
    /**
     * Start-up step counter: setState resets it to 0 and each tick adds 1, so runLoadStep performs
     * one loading step per tick. It is -1 before the first state change.
     */
    private static int loadStep = -1;
    /** Vertical offset of the sliding title bar. */
    public static int scrollOffset;
    /**
     * Left edge and width of the opening-panel clip computed by drawProgress; both stay 0 when no
     * panel is drawn.
     */
    private static int clipX;
    private static int clipW;

    /** High-score table entries (10 slots). */
    private static String[] saveNames = new String[10];
    /**
     * Scores sorted highest first, parallel to saveNames; slot 9 is the entry threshold for new
     * scores.
     */
    private static int[] saveScores = new int[10];
    /** Slot of the newly entered score, or -1. */
    private static int selectedSlot = -1;
    /**
     * First visible row of the high-score table; key handling changes it freely and paintScene
     * clamps it before drawing.
     */
    private static int scrollTop;

    /**
     * Loaded on first use by drawStartScreen and kept afterwards.
     */
    private Image anyKeyImage;

    /** Set after a hide; the game loop only repaints and no sounds are played until key 5. */
    public static boolean suspended = false;

    /**
     * Name-entry keyboard characters in display order: 65 entries that fill five rows of 13. Some
     * entries are given as numeric char codes, and each is drawn and measured through
     * uiFont.glyphWidths indexed by its char value.
     */
    private static char[] glyphChars = {
        'A', 198, 194, 192, 193, 196, 'B', 'C', 199, 'D', 'E',
        202, 200, 201, 203, 'F', 'G', 'H', 'I', 206, 204, 205,
        207, 'J', 'K', 'L', 'M', 'N', 209, 'O', 212, 210, 211,
        214, '\\', 'P', 'Q', 'R', 'S', 'T', 'U', 219, 217, 218,
        220, 'V', 'W', 'X', 'Y', 'Z', 223, '-', '&', '?', '!',
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };

    /** Name-entry keyboard: characters per row. */
    private static int charsPerRow;

    /**
     * Name typed so far; trimInput keeps it no longer than nameLen.
     */
    private static String nameBuffer;
    /**
     * Enables the name-entry background and prompt; set on entering state 3 and when the
     * empty-name message is dismissed.
     */
    private static boolean nameEntry;

    /**
     * Second scratch rectangle, used only by drawNameEntry so that scratchRect is left alone.
     */
    private static short[] scratchRect2 = new short[4];
    /**
     * Scene 31, the name-entry layout; its parts 25, 27, 28, 29 and 30 give the prompt, button,
     * grid and name boxes.
     */
    private static Sprite nameScene;
    /**
     * Name-entry focus: 0 on the character grid, 1 on the delete button, 2 on the done button, 3
     * while the empty-name message shows.
     */
    private static byte nameMode;
    /**
     * Length of the typed name, at most 6.
     */
    private static int nameLen;
    /**
     * Index into glyphChars of the highlighted key.
     */
    private static int charIndex;
    /**
     * Grid geometry computed on entering state 3. With 65 characters and 13 per row there are 5
     * rows, and the last row starts at 52 with 13 entries.
     */
    private static int rowCount;
    private static int lastRowStart;
    private static int lastRowLen;
    /**
     * Grid area, part 29 of the name scene, computed on entering state 3.
     */
    private static short[] nameRect = new short[4];
    /**
     * Number of keyboard characters, set from glyphChars.length in constructor_123456.
     */
    private int charTotal;

    /**
     * Lookup tables filled by loadTables from resource 11 and read through the index getters
     * below.
     */
    private static SpriteSet[] spriteSets;
    private static TextRenderer[] fonts;
    private static int[] intTable;
    private static byte intCount;
    private static short sceneCount;
    private static Sprite[] scenes;
    /**
     * Raw string table loaded by loadHeader; getString reads its offset table starting at byte 9.
     */
    private static byte[] dataBlob;
    /**
     * Value read from the string-table header; when positive, drawLoadingBox and drawStartScreen
     * use loaded strings.
     */
    private static short registrationLevel;
    /**
     * Sound setting, stored as the first field of the save.
     */
    private static boolean soundOn;
    private static String[] trackNames = {
        "1.mid", "2.mid", "3.mid", "4.mid", "5.mid", "6.mid", "7.mid", "8.mid", "9.mid", "10.mid",
        "11.mid", "12.mid", "13.mid", "14.mid", "15.mid", "16.mid", "17.mid", "18.mid", "19.mid",
        "20.mid", "21.mid", "22.mid", "23.mid", "24.mid", "25.mid", "26.mid", "27.mid", "28.mid",
        "29.mid"
    };
    /**
     * Single player for all sounds; it is stopped whenever the in-game state is left or sound is
     * turned off.
     */
    private static MusicPlayer musicPlayer = new MusicPlayer(trackNames);

    /**
     * Lists indexed by menu ID; an entry stays null until the menu is first pushed or opened by
     * setMenuType.
     */
    private ScrollableList[] menus;
    /**
     * Marks the lists created by pushMenu, which are the only ones clearMenus drops.
     */
    private boolean[] menuLoaded;
    /**
     * Navigation stack of menu IDs, holding up to 12 entries; stackTop is the top index and -1
     * means empty.
     */
    private short[] menuStack;
    private short stackTop;
    /**
     * Menu table read by loadMenus. It starts with one 16-bit header offset per menu, and item
     * records are found through a second offset table at tableOffset, two bytes per item ID.
     */
    private byte[] menuData;
    /**
     * Read cursor into menuData; readByte and readShort advance it and readShortAt repositions it.
     */
    private int dataPos;
    private int tableOffset;
    private byte menuCount;
    /**
     * Bits tested by checkCondition for item keys other than -1 to -4; changed through setFlag.
     */
    private int menuFlags;
    /**
     * One list reused by every text menu that setMenuType opens without a list of its own.
     */
    private ScrollableList sharedMenu;

    /** Lookup tables for PNG writing, set up once on first use. */
    private static int[] crcTable;
    /**
     * Output buffer and write position of the PNG being assembled; the buffer is released after
     * each image.
     */
    private static byte[] pngBuffer;
    private static int pngPos;

    /** Palette shared by the images of the sheet being decoded. */
    private static byte[] paletteBytes;

    /** Returned when a saved record has an inconsistent length. */
    private static byte[] emptyBytes = new byte[1];

    /**
     * Returns {@code text} with the first occurrence of {@code $VERSION} replaced
     * by the current application version property.
     */
    private String replaceVersion(String text) {
        int pos;
        // Tries the upper-case token first and then its lower-case form, so either spelling is
        // replaced, but only at its first position.
        if ((pos = text.indexOf("$VERSION")) == -1) {
            pos = text.indexOf("$VERSION".toLowerCase());
        }
        if (pos != -1) {
            String prefix = text.substring(0, pos);
            String version;
            try {
                // Any exception while reading the property falls back to the built-in version
                // string.
                version = getAppProperty("MIDlet-Version");
            } catch (Exception e) {
                version = "1.0.0";
            }
            // The suffix starts after the token's length; both spellings have the same length, so
            // this works for either.
            String suffix = text.substring(pos + "$VERSION".length());
            return prefix + version + suffix;
        }
        return text;
    }

    /** Opens a resource stream and reads all bytes into a new array. */
    private static byte[] loadResourceBytes(int id) {
        // A null stream from openResource throws inside the try and ends as a null result, the
        // same as any read error.
        try {
            DataInputStream in = openResource(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int read;
            // Copies in 256-byte reads until read returns 0 or -1.
            while ((read = in.read(buf, 0, 256)) > 0) {
                out.write(buf, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens a readable stream for the given resource ID.
     * IDs equal to a breakpoint are loaded as individual files;
     * other IDs are extracted from the container file that covers them.
     * Returns null on any error or if id is -1.
     */
    public static DataInputStream openResource(int id) {
        // -1 is the caller's marker for no resource and returns null without touching the jar.
        if (id == -1) {
            return null;
        }
        try {
            // Find the largest breakpoint that is <= id
            short breakpoint = -1;
            // Scans from the largest breakpoint down. Example: id 215 equals a breakpoint and
            // opens "/215" directly, while id 1500 stops at 1017 and reads container "/1017". IDs
            // below 1 leave breakpoint at -1.
            for (int m = resourceBreakpoints.length - 1; m >= 0; m--) {
                if (id >= resourceBreakpoints[m]) {
                    breakpoint = resourceBreakpoints[m];
                    break;
                }
            }
            // Resources are looked up by breakpoint number at the jar root; a missing one gives a
            // null stream, so the first read throws and the method returns null.
            DataInputStream in = new DataInputStream(
                "".getClass().getResourceAsStream("/" + breakpoint));
            if (breakpoint != id) {
                // Container header: int, entry count, ID index, then offset table
                in.readInt();
                // The entry count is a signed byte, so a container lists at most 127 IDs.
                byte entryCount = in.readByte();
                int found = -1;
                // Reads the whole ID list even after a match, which leaves the stream just before
                // the offset table; with duplicate IDs the last match wins.
                for (int i = 0; i < entryCount; i++) {
                    if (id == in.readShort()) {
                        found = i;
                    }
                }
                // Skip to the found entry's offset-table slot
                if (found > 0) {
                    // Each offset-table slot is 4 bytes. skip may move fewer bytes than asked, so
                    // it repeats until the full distance is covered.
                    int skip = found << 2;
                    while ((skip = (int) (skip - in.skip(skip))) > 0) { }
                }
                // Start of this entry and start of the next one, both measured from the beginning
                // of the container.
                int startOffset = in.readInt();
                int endOffset = in.readInt();
                int length = endOffset - startOffset;
                // Subtracts the bytes already consumed: 4 + 1 of header, 2 per ID, 4 per skipped
                // slot and 8 for the two offsets read. Example: 3 IDs, a match at index 1 and
                // start offset 40 consume 4+1+6+4+8 = 23 bytes, so 17 more are skipped.
                int toSkip = startOffset - (found << 2) - 1 - 4 - 4 - (entryCount << 1) - 4;
                while ((toSkip = (int) (toSkip - in.skip(toSkip))) > 0) { }
                // The entry is returned as its own in-memory stream over exactly length bytes,
                // read in full however few bytes each read gives; the container is then closed.
                byte[] data = new byte[length];
                in.readFully(data);
                in.close();
                return new DataInputStream(new ByteArrayInputStream(data));
            }
            // On a direct hit the file stream itself is returned, positioned at its start.
            return in;
        } catch (Exception e) {
            e.toString();
            return null;
        }
    }

    /** Prints a line of the loaders' error log. */
    public static void log(String line) {
        System.out.println(line);
    }

    /** Shows a fatal error screen with the given message and switches state. */
    public static void showError(String message) {
        // Relies on instance being set by run(); paintScene draws the message in state 10, where
        // the 0 key leads to exit.
        errorMessage = message;
        instance.setState((byte) 10);
    }

    /**
     * On the first call this creates the game thread, which does all setup; later calls, such as a
     * resume, only clear the hidden flag and show the canvas again.
     */
    public void startApp_123456() {
        running = false;
        GameCanvas.hidden = false;
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        } else {
            if (display == null) {
                display = Display.getDisplay(this);
            }
            display.setCurrent(gameCanvas);
        }
    }

    /**
     * Attempts an orderly shutdown. If destroyApp refuses with MIDletStateChangeException the
     * MIDlet stays alive and the loop goes on; any other exception still exits. Always returns
     * true.
     */
    private boolean quit() {
        boolean ok = true;
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException e) {
            ok = false;
        } catch (Exception e) {
            // ignore, proceed with exit
        }
        if (ok) {
            destroyed = true;
            notifyDestroyed();
        }
        return true;
    }

    public void destroyApp(boolean destroy) throws MIDletStateChangeException {
        // Stops sound both on platform shutdown and on quit().
        musicPlayer.stop();
        running = false;
    }

    public void pauseApp() {
    }

    /** Main entry point for the game thread. */
    public void run() {
        // The game starts only if the SubscriptionCanvas check passes; otherwise the thread ends
        // before any setup.
        SubscriptionCanvas sc = new SubscriptionCanvas(this);
        if (!sc.verify()) {
            return;
        }

        // ---- One-time initialisation ----
        try {
            // instance is published first because showError and the static helpers reach the
            // MIDlet through it.
            instance = this;
            gameCanvas = new GameCanvas();
            gameCanvas.setFullScreenMode(true);
            // Constructed only for its effect on the canvas; the reference is not kept.
            new ResumeWatcher(gameCanvas);

            resourcesLoaded = false;
            // setScene(-1, -1) matches the initial values and changes nothing; transitionTimer is
            // then set to 200, past the outgoing-icon phase of drawSoftkeys.
            setScene(-1, -1);
            transitionTimer = 200;
        } catch (Throwable initError) {
            // initialisation failed; proceed anyway
        }

        // ---- First state transition ----
        try {
            // Clearing notStarted lets drawSoftkeys paint. State 4 is the loading screen, which
            // starts loading resources step by step once its first frame is painted.
            notStarted = false;
            setState((byte) 4);
            if (display == null) {
                display = Display.getDisplay(this);
            }
            display.setCurrent(gameCanvas);
            // Tick timing starts here, so the first tick doesn't count the set-up time.
            lastTickTime = System.currentTimeMillis();
        } catch (Throwable err) {
            showError(err.toString());
        }

        // ---- Main game loop ----
        while (!destroyed) {
            try {
                // While suspended the loop only repaints every 100 ms; events stay queued
                // and no timers advance.
                if (suspended) {
                    repaintFrame();
                    Thread.sleep(100L);
                } else {

                    // Drain all pending events from the queue
                    Object[] evt;
                    // Events are handled under lock, the same lock as the update below, so key
                    // handling and game logic never interleave.
                    synchronized (lock) {
                        while ((evt = dequeue()) != null) {
                            switch (((Integer) evt[0]).intValue()) {

                            case 1: { // key press
                                int key = ((Integer) evt[1]).intValue();

                                // Keys that arrive before the first frame after a state or menu
                                // change is painted are dropped entirely, cheat tracking included.
                                if (!repaintPending) {
                                    // Record the key for cheat-code matching
                                    char glyph = '-';
                                    // Only key codes 48 to 57 become '0' to '9'; every other key
                                    // is recorded as '-', which breaks any digit sequence.
                                    if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                                        glyph = (char) ('0' + (key - Canvas.KEY_NUM0));
                                    }
                                    inputBuffer.append(glyph);

                                    // Trim buffer if too long
                                    if (inputBuffer.length() > 12) {
                                        // Drops 12 - maxCodeLength leading characters once the
                                        // buffer passes 12. Example: with an 8-character code, 13
                                        // characters shrink to 9, still enough to hold a full
                                        // code.
                                        inputBuffer.delete(0, 12 - maxCodeLength);
                                    }

                                    // Check if buffer matches any registered cheat code
                                    int codeResult = -1;
                                    // A code matches when the buffer ends with it; the first match
                                    // in registration order wins, and a key that completes a code
                                    // is not passed on.
                                    for (int ci = 0; ci < codeStrings.size(); ci++) {
                                        String codeStr = (String) codeStrings.elementAt(ci);
                                        if (inputBuffer.toString().endsWith(codeStr)) {
                                            codeResult = ((Integer) codeValues.elementAt(ci)).intValue();
                                            break;
                                        }
                                    }
                                    if (codeResult == -1) {
                                        // Digit keys double as directions
                                        switch (key) {
                                        // The cases are char literals, i.e. digit key codes,
                                        // turned into the negative codes the handlers below use,
                                        // so 2, 4, 5, 6 and 8 act as up, left, select, right and
                                        // down.
                                        case '2': key = -1; break;
                                        case '4': key = -3; break;
                                        case '5': key = -6; break;
                                        case '6': key = -4; break;
                                        case '8': key = -2; break;
                                        default: break;
                                        }
                                        int mapped = key;

                                        // While paused, only the select key dismisses
                                        if (paused) {
                                            // Only select clears the save-failure pause;
                                            // refreshMenu then restores the soft keys of the
                                            // current state.
                                            if (mapped == -6) {
                                                paused = false;
                                                refreshMenu();
                                            }
                                        } else {
                                            switch (state) {
                                            case -5:
                                                BattleGame.handleKey(mapped);
                                                break;

                                            case -3:
                                                // Menu keys are ignored for the first 600 ms after
                                                // entering the menu state, while the slide animation
                                                // runs.
                                                if (elapsedMillis > 600) {
                                                    switch (currentMenuId()) {
                                                    case 1:
                                                        // The right soft key with confirmPending set returns
                                                        // to the game instead of running the menu's back
                                                        // command.
                                                        if (confirmPending && mapped == -7) {
                                                            confirmPending = false;
                                                            setState((byte) -5);
                                                        } else {
                                                            handleKey(mapped);
                                                        }
                                                        break;
                                                    case 4:
                                                        // Select leaves menu 4 through the slide transition
                                                        // to game screen 2; the right soft key is swallowed.
                                                        if (mapped == -6) {
                                                            showScene((byte) 2, (byte) 2, (short) (-1));
                                                        } else if (mapped != -7) {
                                                            handleKey(mapped);
                                                        }
                                                        break;
                                                    case 5:
                                                        if (mapped == -6) {
                                                            // The score reaches the table only if it is positive
                                                            // and not below the 10th entry; otherwise menu 33
                                                            // opens instead of name entry. Example: with 500 in
                                                            // slot 9, a score of 500 goes to name entry and 499
                                                            // does not.
                                                            if (GameCanvasBase.playerScore < saveScores[9]
                                                                    || GameCanvasBase.playerScore <= 0) {
                                                                setMenuScreen(33);
                                                            } else {
                                                                setState((byte) 3);
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        handleKey(mapped);
                                                    }
                                                }
                                                break;

                                            case 10:
                                                // In the error state only key code 48, the 0 key, is
                                                // accepted; it starts the exit through exitGame.
                                                if (mapped == Canvas.KEY_NUM0) {
                                                    exitGame();
                                                }
                                                break;

                                            case 5:
                                                if (mapped == -7) {
                                                    // The right soft key returns to menu 9 only when the
                                                    // table was opened without a new entry.
                                                    if (selectedSlot < 0) {
                                                        setMenuScreen(9);
                                                    }
                                                } else if (mapped == -6) {
                                                    // Select after a new entry: if menu 6 is on the
                                                    // stack the menus are rebuilt from menu 9. Otherwise
                                                    // menu 33 opens with the slide and entry timers
                                                    // already at 600, so it shows fully and takes keys
                                                    // after the next tick.
                                                    if (selectedSlot >= 0) {
                                                        if (isInMenuStack(6)) {
                                                            clearMenus();
                                                            setMenuScreen(9);
                                                        } else {
                                                            setMenuScreen(33);
                                                            slideTimer = 600;
                                                            elapsedMillis = 600;
                                                        }
                                                    }
                                                } else if (mapped == -2) {
                                                    // The scroll position is changed without bounds
                                                    // here; paintScene clamps it before drawing.
                                                    scrollTop++;
                                                } else if (mapped == -1) {
                                                    scrollTop--;
                                                }
                                                break;

                                            case 3:
                                                // Select while the empty-name message shows
                                                // dismisses it and returns focus to the done button.
                                                if (mapped == -6 && nameMode == 3) {
                                                    nameMode = 2;
                                                    nameEntry = true;
                                                } else {
                                                    switch (mapped) {
                                                    case -7:
                                                        // The right soft key deletes the last character
                                                        // whatever the focus.
                                                        if (nameLen > 0) {
                                                            nameLen--;
                                                            trimInput();
                                                        }
                                                        break;
                                                    case -6:
                                                        switch (nameMode) {
                                                        case 0:
                                                            // Appends the highlighted character; after the
                                                            // sixth, focus jumps to the done button.
                                                            nameBuffer += glyphChars[charIndex];
                                                            nameLen++;
                                                            trimInput();
                                                            if (nameLen >= 6) {
                                                                nameMode = 2;
                                                            }
                                                            break;
                                                        case 1:
                                                            if (nameLen > 0) {
                                                                nameLen--;
                                                                trimInput();
                                                            }
                                                            break;
                                                        case 2:
                                                            // Done with an empty name shows a message (mode 3)
                                                            // instead of saving.
                                                            if (nameLen == 0) {
                                                                nameMode = 3;
                                                            } else {
                                                                submitScore();
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                        }
                                                        break;
                                                    case -4:
                                                        switch (nameMode) {
                                                        case 0:
                                                            // On the grid, left and right move within the row;
                                                            // between the buttons they switch from delete to
                                                            // done and back.
                                                            moveCursor(1);
                                                            break;
                                                        case 1:
                                                            nameMode = 2;
                                                            break;
                                                        default:
                                                            break;
                                                        }
                                                        break;
                                                    case -3:
                                                        switch (nameMode) {
                                                        case 0:
                                                            moveCursor(-1);
                                                            break;
                                                        case 2:
                                                            nameMode = 1;
                                                            break;
                                                        default:
                                                            break;
                                                        }
                                                        break;
                                                    case -2:
                                                        switch (nameMode) {
                                                        case 0: {
                                                            // Moving down past the grid lands on a button by
                                                            // column: the left half goes to delete and the right
                                                            // half to done. Example: charIndex 55 gives 68,
                                                            // column 3 is below 6, so delete gets focus.
                                                            int down = charIndex + charsPerRow;
                                                            if (down < charTotal) {
                                                                charIndex = down;
                                                            } else if (down / charsPerRow <= rowCount - 1) {
                                                                charIndex = charTotal - 1;
                                                            } else {
                                                                int col = down % charsPerRow;
                                                                if (col < charsPerRow / 2) {
                                                                    nameMode = 1;
                                                                } else {
                                                                    nameMode = 2;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                        }
                                                        break;
                                                    case -1: {
                                                        int up = charIndex - charsPerRow;
                                                        switch (nameMode) {
                                                        case 0:
                                                            if (up >= 0) {
                                                                charIndex = up;
                                                            }
                                                            break;
                                                        case 1:
                                                        case 2: {
                                                            // With a full name, focus stays on the buttons.
                                                            if (nameLen >= 6) {
                                                                break;
                                                            }
                                                            // up is charIndex minus one row, so its column is
                                                            // the remembered key's column. From done the cursor
                                                            // goes to three quarters along the last row (52 +
                                                            // 39/4 = 61) if that column is in the left half;
                                                            // from delete it goes to a quarter along (52 + 3 =
                                                            // 55) if the column is in the right half. Otherwise
                                                            // the remembered key is kept.
                                                            int col2 = up % charsPerRow;
                                                            if (col2 < charsPerRow / 2) {
                                                                if (nameMode == 2) {
                                                                    charIndex = lastRowStart + (3 * lastRowLen) / 4;
                                                                }
                                                            } else if (nameMode == 1) {
                                                                charIndex = lastRowStart + lastRowLen / 4;
                                                            }
                                                            nameMode = 0;
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                    }
                                                    // Soft keys for name entry: the right icon (55)
                                                    // appears only once there is a character to delete.
                                                    if (state == 3) {
                                                        int anim = -1;
                                                        if (nameLen > 0) {
                                                            anim = 55;
                                                        }
                                                        setScene(49, anim);
                                                    }
                                                }
                                                break;

                                            default:
                                                break;
                                            }
                                        }
                                    } else if (codeResult == 1) {
                                        // Code value 1 plays sound 1 and toggles cheatUnlocked, which
                                        // decides whether menu 23 unlocks all entries and whether
                                        // action 7 shows that menu.
                                        playSound((short) 1);
                                        cheatUnlocked = !cheatUnlocked;
                                    }
                                }
                                break;
                            }

                            case 2: // command
                                ((Integer) evt[1]).intValue();
                                break;

                            default:
                                break;
                            }
                        }
                    }

                    // In the exit state a frame is painted before the update, so the screen is
                    // current before quit() ends the MIDlet.
                    if (state == -2) {
                        repaintFrame();
                    }

                    // ---- Update game logic ----
                    synchronized (lock) {
                        // Tick length: a clock that goes backwards reuses the last tick length, or
                        // 250 ms if there was none, and forward jumps are clamped to 250 ms.
                        // Example: 900 ms since the last tick counts as 250.
                        long now = System.currentTimeMillis();
                        long dt = now - lastTickTime;
                        if (dt < 0L) {
                            if (lastTickDelta > 0L) {
                                dt = lastTickDelta;
                            } else {
                                dt = 250L;
                            }
                        } else {
                            if (dt > 250L) {
                                dt = 250L;
                            }
                            lastTickDelta = dt;
                        }
                        lastTickTime = now;

                        // elapsedMillis restarts at 0 on every state change, so all per-state
                        // timings are relative to entering the state.
                        elapsedMillis = (int) (elapsedMillis + dt);
                        countdown = (int) (countdown - dt);

                        int step = (int) dt;
                        update: {
                            switch (state) {
                            case -5:
                                if (step > 250L) {
                                    step = 250;
                                }
                                // Game logic advances by the clamped tick length.
                                BattleGame.tick(step);
                                break;

                            case -3:
                                // Menus that are not drawn over the game keep the slide at 300,
                                // the value at which drawProgress shows the title bar fully.
                                if (!hasSubMenu(currentMenuId()) && slideTimer > 300) {
                                    slideTimer = 300;
                                }
                                break;

                            case -2: // exit requested
                                // Waits until loadStep is past 0, i.e. at least one tick after
                                // entering the exit state, so the save and a final frame come
                                // first.
                                if (loadStep >= 1) {
                                    quit();
                                }
                                break;

                            case -1:
                                // State -1 passes straight on to -4 at the next tick.
                                setState((byte) -4);
                                break;

                            case 2: // scene transition
                                // showScene starts the slide at 600; once the shrinking timer
                                // reaches 0, the pending state is entered and the pending screen
                                // applied once.
                                if (slideTimer == 0) {
                                    setState(pendingState);
                                    if (pendingScreen >= 0) {
                                        BattleGame.setScreen(pendingScreen);
                                        pendingScreen = -1;
                                    }
                                    transitionScreen = -1;
                                }
                                break;

                            case 4: // loading
                                // Loading waits for the first painted frame; after that each tick
                                // runs one start-up step, and the title follows after 2.5 s once
                                // all steps are done. Example: if loading takes 4 s, the title
                                // appears at about 4 s.
                                if (splashShown) {
                                    runLoadStep();
                                    if (elapsedMillis > 2500 && resourcesLoaded) {
                                        setState((byte) 7);
                                    }
                                    break;
                                }
                                // nothing painted yet: skip the timers this frame
                                break update;

                            case 7: // title
                                // After 2.5 s the title hands over to menu 24 when no string table
                                // has been chosen yet, and to menu 17 otherwise; the title image
                                // is then released.
                                if (elapsedMillis > 2500) {
                                    if (stringTable == -1) {
                                        setMenuScreen(24);
                                    } else {
                                        setMenuScreen(17);
                                    }
                                    backgroundImage = null;
                                }
                                break;

                            default:
                                break;
                            }

                            // Slide timer shrinks while the game view shows, grows otherwise
                            if ((state == -3 && currentMenuId() == 9) || state == 2 || state == -5) {
                                // Example: a slide of 600 in state 2 reaches 0 after about 600 ms
                                // of ticks, which ends the transition above.
                                slideTimer -= step;
                                if (slideTimer < 0) {
                                    slideTimer = 0;
                                }
                            } else {
                                slideTimer += step;
                                if (slideTimer > 600) {
                                    slideTimer = 600;
                                }
                            }

                            // Runs after the state switch, so a tick that just changed state
                            // (setState sets loadStep to 0) still advances it to 1.
                            loadStep++;
                            // Time since the last soft-key change, which drives the icon slide in
                            // drawSoftkeys.
                            transitionTimer += step;
                        }
                    }

                    // A short pause on each pass gives other threads time to run.
                    Thread.sleep(10L);
                    repaintFrame();
                }
            } catch (Throwable tickErr) {
                // Swallow tick errors to keep the game running
            }
        }
    }

    /** Prepares the canvas and repaints it synchronously; no-op without a canvas. */
    private void repaintFrame() {
        // The canvas is null until run() creates it; once quit() has destroyed the MIDlet no
        // frame is painted, since serviceRepaints would wait for a display that is gone.
        if (gameCanvas == null || destroyed) {
            return;
        }
        // renderBuffer runs before repaint; serviceRepaints blocks until paint completes, so the
        // frame is drawn before the next tick.
        gameCanvas.renderBuffer();
        try {
            Thread.sleep(10L);
        } catch (Exception ignored) {
        }
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
        try {
            Thread.sleep(10L);
        } catch (Exception ignored) {
        }
    }

    /** Switches to the menu state (-3) and pushes the given menu in mode 1. */
    public final void setMenuScreen(int menuId) {
        // setState runs first so the menu is pushed in the menu state; mode 1 keeps this menu on
        // the stack when another menu is pushed above it.
        setState((byte) -3);
        pushMenu((short) menuId, true);
        ScrollableList menu = currentMenu();
        menu.mode = (byte) 1;
    }

    /** Switches to the menu state (-3) and opens menu 6 in mode 3. */
    public final void openEndMenu(short menuId) {
        // The argument is ignored; menu 6 is always opened as a mode-3 text menu.
        setState((byte) -3);
        setMenuType((short) 6, (byte) 3);
    }

    /**
     * Handles a key press in the menu state: the right soft key runs the
     * menu's back command, select runs the selected item's command, other
     * keys go to the list.
     */
    private boolean handleKey(int key) {
        // With an empty stack currentMenu() is null and the calls below fail, so this is only used
        // in state -3.
        ScrollableList menu = currentMenu();
        switch (key) {
        case -7:
            // A negative back command means the menu has none; the key is still consumed.
            if (menu.backCommand >= 0) {
                runScript((short) menu.backCommand);
            }
            return true;
        case -6:
            runScript((short) menu.getSelectedId());
            return true;
        default:
            menu.handleKey(key);
            return true;
        }
    }

    /** Records the current time as the last user-activity timestamp. */
    public final void markActive() {
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Draws the loading box: an animated two-square indicator and, when
     * strings are loaded, a short text next to it.
     */
    public final void drawLoadingBox(Graphics g) {
        TextRenderer font = uiFont;
        // Advances 30 degrees per painted frame, so the squares move to the next corner every
        // three frames.
        rotationAngle += 30;

        // Measure the text and derive panel width/height
        int textW = 0;
        short lineH = 0;
        String prefix = "";
        int panelW = 20;
        if (font != null) {
            lineH = font.lineHeight;
            // Text is shown only once a string table with a positive registration value is loaded;
            // otherwise the box holds just the indicator and is 20 pixels wide.
            if (isRegistered()) {
                prefix = getString(5).trim() + " ";
                if ((textW = font.getTextWidth(prefix)) > 0) {
                    // Example: text 40 pixels wide gives a panel 20 + 43 = 63 pixels wide.
                    panelW += (textW + 3);
                }
            }
        }

        // Push the box below the splash image's centre
        int yOffset = 0;
        if ((state == 4 || state == 7) && backgroundImage != null) {
            yOffset = backgroundImage.getHeight() / 2;
        }

        // Panel height = max(iconSize, textH) + padding
        int panelH = Math.max(lineH, 14) + 6;

        // Center the panel on screen
        int panelX = (screenWidth - panelW) >> 1;
        int panelY = (screenHeight - panelH) >> 1;
        int baseY = panelY + yOffset;

        // White fill + black border
        g.setColor(0xFFFFFF);
        g.fillRect(panelX, baseY, panelW, panelH);
        g.setColor(0x000000);
        g.drawRect(panelX, baseY, panelW - 1, panelH - 1);

        // Two squares that move around each other
        int t0x = 0;
        int t0y = 0;
        // The quadrant of the angle picks the black square's corner in the 14×14 box: 0 top-left,
        // 1 bottom-left, 2 bottom-right, 3 top-right. The grey square takes the opposite corner.
        switch ((rotationAngle % 360) / 90) {
        case 1:
            t0y = 7;
            break;
        case 2:
            t0x = 7;
            t0y = 7;
            break;
        case 3:
            t0x = 7;
            break;
        default:
            break;
        }

        int boxX = panelX + 3;
        int boxY = baseY + 3;
        g.setColor(0x000000);
        g.fillRect(boxX + t0x, boxY + t0y, 7, 7);
        g.setColor(0xAAAAAA);
        g.fillRect(boxX + (7 - t0x), boxY + (7 - t0y), 7, 7);
        g.setColor(0x000000);
        g.drawRect(boxX, boxY, 13, 13);

        if (font != null && textW > 0) {
            int textX = boxX + 14 + 6;   // icon + gap
            // The text starts 6 pixels right of the icon and is centred on the icon's 14-pixel
            // height.
            font.drawText(g, prefix, textX,
                          baseY + 3 + (14 - font.lineHeight >> 1), textW, (short) 1);
        }
    }

    /** Paints a frame immediately. */
    public final void redrawNow() {
        // forceRedraw is set only for this synchronous repaint, so paint code can tell such frames
        // apart; the record-store helpers call this before their work.
        forceRedraw = true;
        repaintFrame();
        forceRedraw = false;
    }

    /** Places a key event into the ring buffer. */
    protected final void postKey(int key) {
        // Called from the canvas side; the game thread drains the queue in run().
        enqueue(1, new Integer(key));
    }

    /** Places a command code into the ring buffer. */
    protected final void postCommand(int cmd) {
        enqueue(2, new Integer(cmd));
    }

    /** Writes a (type, data) pair into the event ring buffer; dropped if the slot is taken. */
    private void enqueue(int type, Object data) {
        // The type array doubles as the lock shared with dequeue.
        synchronized (eventTypes) {
            int next;
            // The loop always leaves next at 0, the only index of the one-slot arrays, so the
            // queue holds one pending event, and a second post before the game thread takes the
            // first is dropped.
            for (next = queueTail + 1; next >= 1; next--) {
            }
            if (eventTypes[next] != 0) {
                return;
            }
            eventTypes[next] = type;
            eventData[next] = data;
            queueTail = next;
        }
    }

    /** Returns the next event from the ring buffer, or null if empty. */
    private Object[] dequeue() {
        synchronized (eventTypes) {
            // Type 0 marks an empty slot.
            int type = eventTypes[queueHead];
            if (type == 0) {
                return null;
            }
            Object[] result = new Object[2];
            result[0] = new Integer(type);
            result[1] = eventData[queueHead];
            eventTypes[queueHead] = 0;
            eventData[queueHead] = null;
            // The index steps forward and then back down to 0, matching the one-slot arrays.
            queueHead++;
            while (queueHead >= 1) {
                queueHead--;
            }
            return result;
        }
    }

    /** Returns a non-negative random integer. */
    public static int nextRandom() {
        return Math.abs(random.nextInt());
    }

    /**
     * Closes a stream, accepting null and ignoring errors; used after every openResource call.
     */
    public static void closeStream(DataInputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception ignored) {
        }
    }

    /** Performs one step of the start-up loading, selected by loadStep. */
    private void runLoadStep() {
        // The loading state keeps calling this every tick; once everything is loaded the flag
        // makes later calls no-ops.
        if (resourcesLoaded) {
            return;
        }
        boolean loaded;
        DataInputStream in;
        // Requests a garbage collection before each step to free memory for the next resources.
        System.gc();

        // loadStep is the step number. Step 0 and any step after 9 do nothing, and each step runs
        // on its own tick.
        switch (loadStep) {
        case 1: // cheat codes
            // Registers one key sequence with value 1, the value that toggles cheatUnlocked in run().
            String code = "84832262";
            int value = 1;
            codeStrings.addElement(code);
            codeValues.addElement(new Integer(value));
            int len;
            // maxCodeLength grows to the longest code so that the input-buffer trim in run() keeps
            // enough keys.
            if ((len = code.length()) > maxCodeLength) {
                maxCodeLength = len;
            }
            return;

        case 2:
            return;

        case 3:
            battle = new BattleGame();
            // The save, including the chosen string table index, is read here, before step 5 loads
            // that table.
            loadSaveData();
            return;

        case 4: // fonts
            // A failed font load switches to the error state, but the remaining fonts are still
            // attempted.
            uiFont = new TextRenderer();
            in = openResource(3);
            loaded = uiFont.load(in);
            if (!loaded) {
                showError("UI font init failure");
            }
            closeStream(in);

            comicFont = new TextRenderer();
            in = openResource(5);
            loaded = comicFont.load(in);
            if (!loaded) {
                showError("Comic font init failure");
            }
            closeStream(in);

            titleFont = new TextRenderer();
            in = openResource(4);
            loaded = titleFont.load(in);
            if (!loaded) {
                showError("Title font init failure");
            }
            closeStream(in);
            return;

        case 5: // string table
            try {
                // Uses the string table stored in the save (resource 6 plus its index), or
                // resource 6 before any choice; a failure is ignored.
                int table = stringTable;
                if (table < 0) {
                    table = 0;
                }
                loadHeader(table + 6);
            } catch (Exception e) {
                // ignore load failure
            }
            return;

        case 6: // frame buffer and core sprite sets
            // The back buffer matches screenWidth × screenHeight as they are at this point.
            GameCanvasBase.gfx = offscreenGraphics = (offscreenImage =
                    Image.createImage(screenWidth, screenHeight)).getGraphics();

            spriteSetB = new SpriteSet();
            in = openResource(200);
            spriteSetB.load(in);
            closeStream(in);

            spriteSetA = new SpriteSet();
            in = openResource(700);
            spriteSetA.load(in);
            closeStream(in);

            in = openResource(217);
            spriteSetI = new SpriteSet();
            spriteSetI.load(in, 1);
            closeStream(in);
            return;

        case 7: // layout tables and sprite sets
            in = openResource(11);
            loadTables(in);
            closeStream(in);

            spriteSetC = new SpriteSet();
            in = openResource(303);
            spriteSetC.load(in);
            closeStream(in);

            spriteSetG = new SpriteSet();
            in = openResource(304);
            spriteSetG.load(in);
            closeStream(in);

            spriteSetH = new SpriteSet();
            in = openResource(305);
            spriteSetH.load(in);
            closeStream(in);

            spriteSetD = new SpriteSet();
            in = openResource(300);
            spriteSetD.load(in, 2);
            closeStream(in);

            spriteSetE = new SpriteSet();
            in = openResource(301);
            spriteSetE.load(in, 2);
            closeStream(in);

            spriteSetF = new SpriteSet();
            in = openResource(302);
            spriteSetF.load(in, 2);
            closeStream(in);

            // spriteSets was allocated by loadTables earlier in this step, so its slots can only
            // be filled now; slot 6 is swapped later by enterMenu and setState.
            spriteSets[1] = spriteSetC;
            spriteSets[7] = spriteSetG;
            spriteSets[8] = spriteSetH;
            spriteSets[3] = spriteSetD;
            spriteSets[4] = spriteSetE;
            spriteSets[5] = spriteSetF;
            spriteSets[6] = spriteSetI;
            spriteSets[0] = spriteSetB;
            return;

        case 8: // menus
            in = openResource(12);
            loadMenus(in);
            closeStream(in);
            // Clears item-condition bit 64 after the menu table is read.
            setFlag((short) 64, false);
            return;

        case 9: // final setup
            BattleGame.loadCommonSprites();
            try {
                Thread.sleep(20L);
            } catch (Exception ignored) {
            }
            BattleGame.centerLayout();
            try {
                Thread.sleep(20L);
            } catch (Exception ignored) {
            }
            // Set last, so the loading state moves on and saveGame writes only once every step has
            // run.
            resourcesLoaded = true;
            break;

        default:
            break;
        }
    }

    /** Updates the soft-key icons for the current state. */
    private void refreshMenu() {
        if (paused) {
            setScene(53, -1);
            return;
        }
        switch (state) {
        case -5:
            // In the game, BattleGame sets its own soft keys.
            BattleGame.updateSoftKeys();
            break;
        case -3: {
            ScrollableList menu = currentMenu();
            if (menu != null) {
                setScene(menu.leftSoftkey, menu.rightSoftkey);
            }
            return;
        }
        case 5:
            if (selectedSlot >= 0) {
                setScene(53, -1);
                return;
            }
            // A table without a new entry offers only the right icon (50); the right soft key then
            // returns to menu 9.
            setScene(-1, 50);
            return;
        default:
            break;
        }
    }

    /**
     * Sets the left and right soft-key scenes, remembering the previous pair
     * and restarting the icon animation, but only if the pair changes.
     */
    public final void setScene(int sceneNum, int subNum) {
        if (sceneId == sceneNum && sceneSub == subNum) {
            return;
        }
        // Example: for the first 200 ms drawSoftkeys slides the old icon out, then the new one
        // slides in and is fully shown at 600 ms.
        transitionTimer = 0;
        prevSceneId = sceneId;
        prevSceneSub = sceneSub;
        sceneId = sceneNum;
        sceneSub = subNum;
    }

    public static int getState() {
        return state;
    }

    /**
     * A switch to the current state is ignored, so the per-state setup below runs only on real
     * changes.
     */
    public final void setState(byte next) {
        if (next == state) {
            return;
        }

        byte prevState = state;
        if (prevState == -5) {
            // Leaving the game stops the music; leaving the menu state clears menuVisible.
            musicPlayer.stop();
        } else if (prevState == -3) {
            menuVisible = false;
        }

        state = next;
        // Every state starts its timers from 0.
        elapsedMillis = 0;

        switch (state) {
        case -5: // in-game
            running = false;
            // Entering the game empties the menu stack and drops the built menu lists, so menus
            // are rebuilt from the table next time.
            clearMenus();
            menuSoundPlayed = false;
            spriteSets[6] = spriteSetI;
            refreshMenu();
            setBackground((byte) 4);
            break;

        case -3: // scrollable-list menu
            spriteSets[6] = spriteSetI;
            // Coming back from the high-score table keeps the slide position, so the frame doesn't
            // animate again.
            if (prevState != 5) {
                slideTimer = 0;
            }
            setBackground((byte) 3);
            break;

        case 3: // high-score name entry
            nameEntry = true;
            nameMode = 2;
            nameBuffer = "";
            // Name entry starts with focus on the done button, an empty name and the grid geometry
            // for 13 columns.
            nameLen = 0;
            nameScene = scenes[31];
            nameScene.setBounds(0, 0, screenWidth, screenHeight);
            nameScene.computeBounds(29, nameRect);
            charsPerRow = 13;
            // With 65 characters: rowCount is 5, lastRowStart 52 and lastRowLen 13.
            rowCount = charTotal / charsPerRow;
            lastRowStart = (rowCount - 1) * charsPerRow;
            lastRowLen = charTotal - lastRowStart;
            break;

        case 4: // loading
            setBackground((byte) 1);
            break;

        case 5: // high-score table
            scrollTop = 0;
            refreshMenu();
            break;

        case 7: // title
            try {
                // Load failures are ignored and the image already in place stays.
                backgroundImage = Image.createImage("/2");
            } catch (Throwable ignored) {
            }
            break;

        default:
            break;
        }

        // loadStep restarts for every state; the loading and exit states depend on it.
        loadStep = 0;
        // Keys are dropped until the first frame of the new state is painted.
        repaintPending = true;
    }

    /** Switches to the exit state (-2) and saves progress. */
    private void exitGame() {
        // The state changes before the save, so a save failure during exit is silent and no pause
        // message appears.
        setState((byte) -2);
        saveGame();
    }

    /** Stops the music player. */
    public static void stopMusic() {
        musicPlayer.stop();
    }

    public final void openGameMenu() {
        setMenuScreen(27);
    }

    /**
     * Builds the list for a menu ID. Type 1 is a selectable item list whose frame scene depends on
     * the ID, types 2 to 4 give a full-screen text list, and other types return an unconfigured
     * list.
     */
    private ScrollableList createMenu(short menuId, byte type) {
        ScrollableList menu = new ScrollableList();
        switch (type) {
        case 1:
            switch (menuId) {
            case 9:
                menu.setSprites(scenes[39], (short) (-1), (short) 16, (short) 16, (short) 18, (short) 17);
                break;

            case 12:
            case 13:
            case 14:
            case 15:
            case 21:
            case 29:
            case 31:
                menu.setSprites(scenes[24], (short) 29, (short) 22, (short) 22, (short) 24, (short) 23);
                menu.hidePanel(false);
                break;

            default:
                menu.setSprites(scenes[21], (short) 29, (short) 22, (short) 22, (short) 24, (short) 23);
                menu.hidePanel(false);
                break;
            }

            menu.reset((byte) 1, uiFont, "", 3, 0, 0, screenWidth, screenHeight, 2);
            menu.centerVertically = true;
            menu.updateLayout();
            // Paging moves one line at a time.
            menu.pageSize = uiFont.lineHeight;
            break;

        case 2:
        case 3:
        case 4:
            setupTextMenu(menu, false);
            break;

        default:
            break;
        }
        return menu;
    }

    /** True unless a game is over or paused while no save data is held. */
    private static boolean canContinue() {
        boolean result = false;
        if (GameCanvasBase.gameOverFlag || GameCanvasBase.pausedFlag) {
            if (BattleGame.saveData != null) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /** Performs a menu action selected from a script. */
    private void handleAction(int action) {
        switch (action) {
        case 0:
            // A positive score at least equal to the 10th entry goes to name entry, as from the
            // results (menu 5); otherwise the menus restart at menu 9.
            if (GameCanvasBase.playerScore >= saveScores[9] && GameCanvasBase.playerScore > 0) {
                setState((byte) 3);
                return;
            }
            clearMenus();
            setMenuScreen(9);
            return;

        case 2:
        case 3:
        case 4:
            // Actions 2, 3 and 4 choose map mode 0, 1 or 2 and save it.
            BattleGame.setMapMode(action - 2);
            saveGame();
            return;

        case 5:
            resetScores();
            saveGame();
            return;

        case 7:
            // Ends the current game and drops its saved progress. If no entry of menu 23 would be
            // enabled (menuEnabled 0 and 1 off and cheatUnlocked off), a new game starts directly
            // through action 10; otherwise menu 23 lets the player choose.
            GameCanvasBase.gameOverFlag = true;
            BattleGame.saveData = null;
            saveGame();
            if (!GameCanvasBase.menuEnabled[0]
                    && !GameCanvasBase.menuEnabled[1] && !cheatUnlocked) {
                handleAction(10);
                return;
            }
            pushMenu((short) 23, true);
            return;

        case 8:
            // Resets progress: game over, hint and tutorial flags set, all six menu 23 entries
            // locked again, then saved.
            GameCanvasBase.gameOverFlag = true;
            BattleGame.saveData = null;
            GameCanvasBase.hintShown = true;
            GameCanvasBase.tutorialFlag = true;
            for (int i = 0; i < 6; i++) {
                GameCanvasBase.menuEnabled[i] = false;
            }
            saveGame();
            return;

        case 9:
            BattleGame.startBattle(true);
            setState((byte) -5);
            break;

        case 10:
            // Action 10 starts a fresh game with the hint and tutorial flags set.
            BattleGame.startBattle(false);
            GameCanvasBase.hintShown = true;
            GameCanvasBase.tutorialFlag = true;
            setState((byte) -5);
            return;

        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
            // Starts a new game through action 10, then loads level action - 11 (0 to 5). From
            // action 13 on, the tutorial flags are cleared and the stage threshold comes from
            // stageThresholds[action - 13]; for example, action 15 uses index 2.
            handleAction(10);
            BattleGame.loadLevel(action - 11);
            if (action >= 13) {
                GameCanvasBase.autoFlag = false;
                GameCanvasBase.hintShown = false;
                GameCanvasBase.tutorialFlag = false;
                GameCanvasBase.stageThreshold = GameCanvasBase.stageThresholds[action - 13];
            }
            BattleGame.setScreen((byte) 7);
            return;

        case 17:
        case 18:
        case 19:
        case 20:
        case 21: // select the string table
            // Actions 17 to 21 pick string table 0 to 4, i.e. resources 6 to 10; a load failure
            // shows the error screen.
            stringTable = action - 17;
            try {
                loadHeader(6 + stringTable);
            } catch (Throwable loadError) {
                showError("Error loading CSL");
            }
            // Reload the texts of menus that are already loaded
            if (isInMenuStack(9)) {
                // Lists already built are refilled so their titles and labels come from the new
                // table; this happens only when menu 9 is on the stack.
                for (short mi = 0; mi < menuCount; mi++) {
                    if (menus[mi] != null) {
                        loadMenu(menus[mi], mi);
                    }
                }
            }
            saveGame();
            return;

        default:
            break;
        }
    }

    /**
     * Returns {@code text} with all occurrences of {@code oldStr} replaced by
     * {@code newStr}.
     */
    public static String replaceAll(String text, String oldStr, String newStr) {
        int pos;
        // Repeats until oldStr no longer occurs, each pass rebuilding the string around the first
        // occurrence. Example: replacing "ab" by "x" in "abcab" gives "xcab", then "xcx".
        while ((pos = text.indexOf(oldStr, 0)) != -1) {
            text = text.substring(0, pos) + newStr
                   + text.substring(pos + oldStr.length());
        }
        return text;
    }

    /**
     * Switches the background; id 1 loads the image resource "/1",
     * leaving id 1 releases it.
     */
    private void setBackground(byte bgId) {
        if (backgroundId == bgId) {
            return;
        }
        byte oldId = backgroundId;
        // Only background 1 has an image here, so only leaving it releases one.
        if (oldId == 1) {
            backgroundImage = null;
        }
        backgroundId = bgId;
        if (bgId == 1) {
            try {
                backgroundImage = Image.createImage("/1");
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Fills all 10 slots with name "-" and score 0, so the 10th-entry threshold becomes 0.
     */
    private static void resetScores() {
        for (int i = 0; i < 10; i++) {
            saveNames[i] = "-";
            saveScores[i] = 0;
        }
    }

    /**
     * Reads the persisted high-score table and game state from the "cm2"
     * record store. On any error the save is deleted and defaults are restored.
     * Always returns false.
     */
    private boolean loadSaveData() {
        DataInputStream din = null;
        try {
            // A missing save gives null, and wrapping null makes the stream constructor throw,
            // which takes the reset path below; a length mismatch gives a one-byte array that
            // fails on the second read.
            byte[] data = readRecordData("cm2", true);
            din = new DataInputStream(new ByteArrayInputStream(data));
            // The field order must match saveGame exactly: sound flag, string table index, ten
            // name/score pairs, then BattleGame state. Passing false plays no sound while loading.
            setSoundOn(din.readBoolean(), false);
            // A stored -1 means no string table has been chosen yet, which sends the title to menu
            // 24.
            stringTable = din.readByte();
            for (int i = 0; i < 10; i++) {
                saveNames[i] = din.readUTF();
                saveScores[i] = din.readInt();
            }
            BattleGame.readState(din);

            try {
                din.close();
            } catch (Exception ignored) {
            }
        } catch (Throwable t) {
            // any error: wipe save and reset everything
            deleteRecordStores("cm2");
            // Values read before the failure may already be applied; the scores and the string
            // table are reset and the game is marked over, so nothing half-read is resumed.
            resetScores();
            stringTable = -1;
            GameCanvasBase.gameOverFlag = true;
            if (din != null) {
                try {
                    din.close();
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Serialises the current game state and high-score table to the persistent
     * record store. On failure further saves are disabled and a message is shown.
     * Returns true if nothing was saved because loading is unfinished or saving is disabled.
     */
    protected final boolean saveGame() {
        // Nothing is written until all start-up steps have run, or after a save has failed.
        if (!resourcesLoaded || saveDisabled) {
            return true;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(soundOn);
            dos.writeByte(stringTable);

            for (int i = 0; i < 10; i++) {
                dos.writeUTF(saveNames[i]);
                dos.writeInt(saveScores[i]);
            }

            BattleGame.writeState(dos);

            // Written with markers and a length, so readRecordData can tell complete data from a
            // partial or foreign record; a failed write is handled below like any other failure.
            if (!writeRecordData("cm2", baos.toByteArray(), true, true, true)) {
                throw new Exception();
            }
        } catch (Exception ex) {
            deleteRecordStores("cm2");
            // During exit the failure is silent; otherwise saving stops for the rest of the
            // session and the pause message (string 277) shows until select is pressed.
            if (state != -2) {
                saveDisabled = true;
                paused = true;
                refreshMenu();
            }
        }
        return false;
    }

    /**
     * Draws the sliding title bar and, unless {@code barOnly}, the opening
     * panel behind it.
     *
     * @param progress title bar progress (0 = hidden, 300 or more = fully shown)
     * @param opening  panel opening progress (capped at 300); nothing is drawn when not positive
     * @param barOnly  if true, only the title bar is drawn and the clip is left full-screen
     */
    public static void drawProgress(Graphics g, int progress, int opening, boolean barOnly) {
        // Scene 22 is the title bar and scene 16 the panel bar, both drawn at sizes set here.
        Sprite scene = scenes[22];
        clipW = 0;
        clipX = 0;

        // ---- Opening panel ----
        if (!barOnly && opening > 0) {
            if (opening > 300) {
                opening = 300;
            }
            Sprite frame = scenes[21];
            frame.setBounds(0, 0, screenWidth, screenHeight);

            Sprite bar = scenes[16];
            // Part 11 of the bar is hidden for this paint and shown again below, so the shared
            // sprite keeps its normal look elsewhere.
            bar.setPartVisible(11, false);
            frame.computeBounds(5, scratchRect);
            // Panel width grows with opening. Example: opening 150 and a part-5 width of 200 give
            // a 100-pixel panel centred on screen; the clip is then inset by 4 on the left and 5
            // on the right.
            clipW = opening * scratchRect[2] / 300;
            clipX = (screenWidth - clipW) / 2;
            bar.setBounds(clipX, 0, clipW, screenHeight);
            bar.paint(g);
            clipX += 4;
            clipW -= 9;
            g.setClip(clipX, 0, clipW, screenHeight);

            // Composite 0 of spriteSetI is centred using a fixed 165×157 size.
            spriteSetI.drawComposite(g, (short) 0,
                                   (screenWidth - 165) / 2,
                                   (screenHeight - 157) / 2,
                                   false);

            // Once the title bar is fully shown, a tiled strip is drawn along part 18.
            if (progress >= 300) {
                frame.computeBounds(18, scratchRect);
                spriteSetG.drawTiled(g, (short) 0,
                                   scratchRect[0] - 1, scratchRect[1] - 1,
                                   scratchRect[2] + 1, 8);
            }
            bar.setPartVisible(11, true);
        }

        // ---- Title bar slides down from the top ----
        if (progress != 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (progress >= 300) {
                progress = 300;
            }
            // The offset runs from -height (hidden above the screen) to 0. Example: progress 150
            // with a 40-pixel bar gives -20.
            scrollOffset = progress * scene.height / 300 - scene.height;
            scene.setBounds(0, scrollOffset, screenWidth, scene.height);
            scene.paint(g);
        }

        // Leaves the panel clip active so the caller's following draws stay inside the panel; if
        // no panel was drawn, clipW is 0 and those draws are clipped away.
        if (!barOnly) {
            g.setClip(clipX, 0, clipW, screenHeight);
        }
    }

    /** Paints the start screen: string 403 when strings are loaded, otherwise the "/anykey.png" image. */
    public final void drawStartScreen(Graphics g) {
        // Uses a fixed 240×320 area, whatever the canvas size.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFDF63);
        g.fillRect(0, 0, 240, 320);

        if (uiFont != null && isRegistered()) {
            uiFont.drawTextInBox(g, getString(403), new short[]{1, 0, 238, 320});
            return;
        }
        try {
            if (anyKeyImage == null) {
                anyKeyImage = Image.createImage("/anykey.png");
            }
            // Anchor 3 (HCENTER | VCENTER) centres the image on (120, 160).
            g.drawImage(anyKeyImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception ignored) {
        }
    }

    /** Renders the screen according to the current state. */
    protected final void paintScene(Graphics g) {
        frameCount++;

        switch (state) {
        case -5:
            BattleGame.drawCurrentScreen(g);
            break;

        case -4:
        case 4:
        case 7:
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (backgroundImage != null) {
                int yOffset = 0;
                // In the loading states the splash image sits 14 pixels above centre, and the
                // loading box is drawn below it.
                if (state != 7) {
                    yOffset = -14;
                }
                g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2 + yOffset,
                            Graphics.HCENTER | Graphics.VCENTER);
            }
            // Marks the first painted splash frame; the loading state starts its steps only after
            // this.
            splashShown = true;
            if (state == 4) {
                drawLoadingBox(g);
            }
            break;

        case -3: {
            // sliding title bar + item menu
            int menuId = currentMenuId();
            ScrollableList menu = currentMenu();
            // The menu's label becomes the title drawn by drawMenuLabel.
            statusText = menu.label;
            switch (menuId) {
            case 9:
                menu.paint(g);
                // Menu 9 draws the list first and then only the title bar over it, with no panel
                // and a full-screen clip.
                drawProgress(g, slideTimer, 600, true);
                break;

            default:
                if (hasSubMenu(menuId)) {
                    BattleGame.drawCurrentScreen(g);
                    // Sub menus draw the game view behind them, and their panel opens 300 ms after
                    // entering (elapsedMillis - 300).
                    drawProgress(g, slideTimer, elapsedMillis - 300, false);
                    menu.paint(g);
                    break;
                }
                scenes[23].paintInBox(g, 0, 0, screenWidth, screenHeight);
                drawProgress(g, slideTimer, 600, false);
                menu.paint(g);
                break;
            }

            menu.paintScrollArrows(g);
            break;
        }

        case 2: {
            // slide transition
            ScrollableList nextMenu = currentMenu();
            if (transitionScreen >= 0) {
                // During the transition the pending screen is drawn if one was given; screens 11
                // and 7 hide the menu being closed.
                BattleGame.drawScreen(g, transitionScreen);
            } else {
                BattleGame.drawCurrentScreen(g);
            }
            if (GameCanvasBase.currentScreen == 11
                    || GameCanvasBase.currentScreen == 7) {
                nextMenu = null;
            }
            // The panel closes over 300 ms as 300 - elapsedMillis falls to 0.
            drawProgress(g, slideTimer, 300 - elapsedMillis, false);
            if (nextMenu != null) {
                nextMenu.paint(g);
            }
            break;
        }

        case 3:
            // name-entry screen
            drawNameEntry(g);
            break;

        case 5: {
            // high-score table
            scenes[23].paintInBox(g, 0, 0, screenWidth, screenHeight);
            drawProgress(g, slideTimer, 600, false);

            Sprite panel = scenes[21];
            panel.computeBounds(29, scratchRect);
            BattleGame.drawTitle(g, (short) 14);
            panel.computeBounds(22, scratchRect);
            short panelW = scratchRect[2];
            int left = (screenWidth - panelW) / 2;
            int rowY = scratchRect[1] + 3;
            int numPrefixW = uiFont.getTextWidth("10 ");
            // The rows that fit the part-22 box, at most 10, set the visible window, and scrollTop
            // is clamped to 0 .. 10 - visible rows. Example: 100 pixels with a 20-pixel line step
            // give 5 rows and scrollTop at most 5.
            int verticalEntries = scratchRect[3] / uiFont.getLineStep();
            if (verticalEntries > 10) {
                verticalEntries = 10;
            }
            if (scrollTop < 0) {
                scrollTop = 0;
            } else if (scrollTop + verticalEntries >= 10) {
                scrollTop = 10 - verticalEntries;
            }
            for (int i = scrollTop; i < scrollTop + verticalEntries; i++) {
                // flash the newly entered slot
                if (selectedSlot != i || elapsedMillis % 400 >= 200) {
                    uiFont.drawText(g, "" + (i + 1) + '.', left, rowY);
                    uiFont.drawText(g, saveNames[i], left + numPrefixW, rowY);
                    uiFont.drawText(g, "$" + saveScores[i], left, rowY, panelW, (short) 2);
                }
                rowY += uiFont.lineHeight + uiFont.lineGap;
            }
            // Arrows are needed only when not all 10 rows fit: frame 24 when rows are hidden
            // above, frame 23 when rows are hidden below.
            if (verticalEntries < 10) {
                if (scrollTop > 0) {
                    panel.paintFrame(g, 24);
                }
                if (scrollTop < 10 - verticalEntries) {
                    panel.paintFrame(g, 23);
                }
            }
            break;
        }

        case 10:
            // fatal error display
            g.setColor(0xFFFFFF);
            // Fills a fixed large area so the whole screen is cleared whatever its size; anchor 20
            // (TOP | LEFT) places the text by its top-left corner.
            g.fillRect(0, 0, 2048, 2048);
            g.setColor(0x000000);
            g.drawString(errorMessage, 10, 10, Graphics.TOP | Graphics.LEFT);
            g.drawString("Press 0 to exit", 10,
                         10 + g.getFont().getHeight() + 2, Graphics.TOP | Graphics.LEFT);
            break;

        default:
            break;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // The save-failure message is drawn over every state until select clears paused.
        if (paused && resourcesLoaded) {
            BattleGame.drawMessage(g, getString(277));
        }
        // Clearing this lets key presses through again, one painted frame after each state or menu
        // change.
        repaintPending = false;
    }

    /** Maps a soft-key scene ID to its icon frame, or -1 if there is none. */
    private static int keyToSoftkey(int key) {
        // Several scene IDs share an icon; drawSoftkeys uses the returned value for the left side
        // and one less for the right side.
        switch (key) {
        case 1:
            return -19;
        case 11:
        case 49:
        case 53:
            return -17;
        case 17:
        case 18:
            return -15;
        case 50:
            return -23;
        case 52:
        case 55:
            return -13;
        case 172:
            return -11;
        default:
            return -1;
        }
    }

    /**
     * Draws a soft-key icon at the left ({@code leftSide}) or right edge,
     * sliding the old icon out and the new one in after a change.
     */
    public final void drawSoftkeys(Graphics g, boolean leftSide,
                                   int newKey, int oldKey) {
        // No icons are drawn until run() has started the first state.
        if (notStarted) {
            return;
        }
        int timer = transitionTimer;
        // Same icon before and after: no animation
        if (keyToSoftkey(newKey) == keyToSoftkey(oldKey)) {
            timer = 600;
        }
        int key = newKey;
        // Offset in percent of the icon width. From 0 to 200 ms the old icon (oldKey) moves out
        // to -100%; from 200 ms the new one starts at -200%, stays hidden until 400 ms and reaches
        // 0 at 600 ms. Example: 500 ms gives -50%, half the icon past the edge.
        int slide = (timer - 400) * 100 / 200 - 100;
        if (timer < 200) {
            // The previous icon slides out first
            key = oldKey;
            slide = -(timer * 100) / 200;
        }
        if (key < 0) {
            return;
        }
        if (slide > 0) {
            slide = 0;
        }
        short iconId = (short) keyToSoftkey(key);
        int xPos = slide * spriteSetB.getFrameWidth(iconId) / 100;
        // The right icon uses the frame one below the left one and mirrors the slide from the
        // right edge.
        if (!leftSide) {
            iconId--;
            xPos = screenWidth - xPos - spriteSetB.getFrameWidth(iconId);
        }
        spriteSetB.drawComposite(g, iconId, xPos,
                                 screenHeight - spriteSetB.getFrameHeight(iconId),
                                 false);
    }

    /**
     * Configures a ScrollableList as a full-screen text list.
     *
     * @param menu        the ScrollableList to configure
     * @param bigVertical true to use scene 24 as frame, false for scene 21
     */
    private static void setupTextMenu(ScrollableList menu, boolean bigVertical) {
        menu.clearLabel();
        menu.reset((byte) 2, uiFont, "", 3, 0, 0, screenWidth, screenHeight, 2);

        // Scrolling moves four lines at a time; if the line step is 0 it moves by the view height.
        int scrollH = uiFont.getLineStep() << 2;
        menu.updateLayout();
        if (scrollH > 0) {
            menu.scrollStep = scrollH;
        } else {
            menu.scrollStep = menu.viewBounds[3];
        }

        if (bigVertical) {
            menu.setSprites(scenes[24], (short) 29, (short) 22, (short) 22, (short) 24, (short) 23);
        } else {
            menu.setSprites(scenes[21], (short) 29, (short) 22, (short) 22, (short) 24, (short) 23);
        }

        menu.hidePanel(false);
    }

    /**
     * Draws the current menu title centred in the given box with the title font.
     * Returns the drawn height, or 0 when no title is drawn.
     */
    public final int drawMenuLabel(Graphics g, ScrollableList menu,
                                        int x, int y, int w, int h) {
        // No title is drawn for menu 9, for the battle dialog or when no title is set.
        if (currentMenuId() == 9 || menu == BattleGame.dialog || statusText == null) {
            return 0;
        }

        int clipX1 = 0;
        int clipY1 = 0;
        int clipWidth1 = 0;
        int clipHeight1 = 0;
        // With g null only measuring happens; otherwise the clip is widened for the title and
        // restored afterwards.
        if (g != null) {
            clipX1 = g.getClipX();
            clipY1 = g.getClipY();
            clipWidth1 = g.getClipWidth();
            clipHeight1 = g.getClipHeight();
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // Centres the wrapped title vertically in the box and adds scrollOffset, so the title
        // moves with the bar drawn by drawProgress.
        int centered = y + scrollOffset + (h - titleFont.getTextHeight(statusText, w)) / 2;
        int renderW = titleFont.drawText(g, statusText, x, centered, w, (short) 3);

        if (g != null) {
            g.setClip(clipX1, clipY1, clipWidth1, clipHeight1);
        }
        return renderW;
    }

    /** Draws a text inside the box of part 31 of scene 24. */
    public static void drawMessageBox(Graphics g, String text) {
        if (text == null) {
            return;
        }

        Sprite scene = scenes[24];
        scene.computeBounds(31, scratchRect);

        g.setClip(0, 0, 1000, 1000);
        // The width is made symmetric on a 240-pixel layout (240 minus twice the left offset), and
        // the box is extended 20 pixels downward.
        scratchRect[2] = (short) (240 - (scratchRect[0] << 1));
        scratchRect[3] += 20;

        uiFont.drawTextInBox(g, text, scratchRect);
    }

    /**
     * Draws the label of a menu entry; with {@code g == null} only measures it.
     *
     * @param clipY      top of the visible area
     * @param clipHeight height of the visible area
     * @param focused    if true, the highlight bar is drawn behind the text
     */
    public final int drawMenuEntry(Graphics g, ScrollableList menu,
                                        int itemId, int x, int y,
                                        int w, int clipY, int clipHeight, boolean focused) {
        // The item ID is translated here to its list position.
        int index = menu.indexOfItemId(itemId);
        String label = menu.itemLabels[index];
        if (g != null && focused) {
            int centerX = x + w / 2;
            // A layout with null graphics only measures the label, so the highlight fits its
            // widest line.
            uiFont.layoutText(null, label, 0, 0, w, (short) 1, 10000, 0, 32767, true);
            int textW = uiFont.maxLineWidth;
            int textY = y + uiFont.lineHeight / 2;

            // No highlight during the slide transition or while a sub menu slides in
            if (state != 2
                    && (!hasSubMenu(currentMenuId()) || slideTimer >= 600)) {
                // Only selectable lists get the highlight; modes 2 and 3 are text menus.
                if (menu.mode != 3) {
                    if (menu.mode != 2) {
                        int highlightX = g.getClipX();
                        int highlightY = g.getClipY();
                        int highlightW = g.getClipWidth();
                        int highlightH = g.getClipHeight();
                        g.setClip(0, 0, screenWidth, screenHeight);
                        Sprite scenePtr = scenes[27];
                        // The highlight is the scene-27 bar, centred on the text with a 3-pixel
                        // margin and drawn at its own height.
                        scenePtr.setBounds(centerX - textW / 2 - 3, textY - 3,
                                         textW + 4, scenePtr.height);
                        scenePtr.paint(g);
                        g.setClip(highlightX, highlightY, highlightW, highlightH);
                    }
                }
            }
        }

        if (g != null) {
            // The clip starts at the visible top clipY and has height clipHeight.
            g.setClip(g.getClipX(), clipY, g.getClipWidth(), clipHeight);
            int scrollCT = 0;
            // Lines above the top are skipped whole. Example: clipY 50, y 10 and a line step
            // of 15 skip 2 lines and start at y 40.
            if (y < clipY) {
                scrollCT = (clipY - y) / uiFont.getLineStep();
                y += scrollCT * uiFont.getLineStep();
            }
            short anchor = (short) 3;
            if (menu.mode == 2) {
                anchor = (short) 1;
            }
            return uiFont.layoutText(g, label, x, y, w, anchor, clipHeight, scrollCT, 32767, false);
        }
        // In measuring mode the wrapped label height is returned.
        return uiFont.getTextHeight(label, w);
    }

    /**
     * Starts the slide transition (state 2) that ends in the in-game state.
     *
     * @param scene  BattleGame screen drawn during the transition; -1 draws the current one
     * @param scene2 BattleGame screen set when the transition ends; -1 keeps the current one
     * @param sub    string shown as title, or -1 to keep the current title
     */
    public final void showScene(byte scene, byte scene2, short sub) {
        if (sub >= 0) {
            // The title is read now so the transition shows it while the slide runs.
            statusText = getString(sub);
        }
        setState((byte) 2);
        // slideTimer counts down from 600 in state 2; the switch to pendingState happens when it
        // reaches 0.
        slideTimer = 600;
        transitionScreen = scene;
        pendingState = -5;
        pendingScreen = scene2;
    }

    /**
     * Determines whether a menu is drawn over the game view rather than over
     * the full-screen background.
     */
    private boolean hasSubMenu(int menuId) {
        switch (menuId) {
        case 1:
        case 2:
        case 3:
        case 12:
        case 13:
        case 14:
        case 15:
        case 26:
            // These menus are drawn over the game only when reached from menu 27.
            return isInMenuStack(27);
        case 4:
        case 5:
        case 6:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
            return true;
        default:
            return false;
        }
    }

    /**
     * Inserts the player's score into the high-score table at the correct rank,
     * shifts lower entries down, switches to the high-score screen (state 5) and saves.
     */
    private void submitScore() {
        selectedSlot = 0;
        // Finds the first slot whose score is not above the player's, so a tie puts the new entry
        // above the old one. Example: table 900, 500, 500 and score 500 give slot 1. The slot
        // stays below 10 because name entry is only reached with a score at least equal to the
        // 10th entry.
        while (selectedSlot < 10 && GameCanvasBase.playerScore < saveScores[selectedSlot]) {
            selectedSlot++;
        }
        // shift lower entries
        for (int i = 9; i > selectedSlot; i--) {
            // Copying from the bottom up moves each entry one slot down; the old 10th entry is
            // lost.
            saveScores[i] = saveScores[i - 1];
            saveNames[i] = saveNames[i - 1];
        }
        saveScores[selectedSlot] = GameCanvasBase.playerScore;
        saveNames[selectedSlot] = nameBuffer;
        // State 5 shows the table with the new slot blinking; selectedSlot stays set until
        // runScript 11 clears it.
        setState((byte) 5);
        saveGame();
    }

    /**
     * Draws the name-entry screen: prompt, typed name, the character grid and
     * the two buttons below it.
     */
    private void drawNameEntry(Graphics g) {
        boolean promptVisible = nameEntry;
        if (promptVisible) {
            nameScene.setBounds(0, 0, screenWidth, screenHeight);
            nameScene.paint(g);
            nameScene.computeBounds(25, scratchRect2);
            String prompt = getString(197);
            titleFont.drawTextInBox(g, prompt, scratchRect2);
        }

        // Text being typed
        nameScene.computeBounds(30, scratchRect2);
        if (nameBuffer != null) {
            uiFont.drawTextInBox(g, nameBuffer, scratchRect2);
        }

        int glyph = 0;
        int rowY = nameRect[1];

        // Widest full row decides the grid position
        int rowW = 0;
        // Keys are 12 pixels apart, so the grid width is 12 × 12 plus the width of the last key of
        // the widest full row, and the grid is centred in nameRect. Example: a last key 8 pixels
        // wide gives 144 + 8 = 152.
        for (int row = 0; row < rowCount - 1; row++) {
            char last = glyphChars[(row + 1) * charsPerRow - 1];
            int lastOffset = 12 * (charsPerRow - 1);
            rowW = Math.max(lastOffset + uiFont.glyphWidths[last], rowW);
        }
        int gridLeft = nameRect[0] + (nameRect[2] - rowW) / 2;

        for (int row = 0; row < rowCount; row++) {
            int charLeft = gridLeft;
            for (int col = 0; col < charsPerRow && glyph < charTotal; col++) {
                char ch = glyphChars[glyph];
                byte charW = uiFont.glyphWidths[ch];
                // Each character is centred in its 12-pixel cell.
                int margin = (12 - charW) / 2;

                // Highlight the selected character, sized like 'W'
                if (nameMode == 0 && glyph == charIndex) {
                    // The box is centred on the character's cell and is one pixel taller than a
                    // line.
                    int boxW = uiFont.glyphWidths['W'] + 2;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xE39A34);
                    g.fillRect(charLeft - (boxW - charW) / 2 + margin, rowY, boxW,
                               uiFont.lineHeight + 1);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                uiFont.drawChar(g, ch, charLeft + margin, rowY);
                glyph++;
                charLeft += 12;
            }
            rowY += uiFont.lineHeight + uiFont.lineGap;
        }

        g.setClip(0, 0, 4096, 4096);
        // The buttons sit one line step plus 4 pixels below the grid; only their x and width come
        // from parts 27 and 28.
        int buttonY = rowY + uiFont.getLineStep();
        buttonY += 4;

        nameScene.computeBounds(27, scratchRect2);
        scratchRect2[1] = (short) buttonY;
        String deleteLabel = getString(45);
        if (nameMode == 1) {
            int boxW = uiFont.getTextWidth(deleteLabel) + 4;
            g.setColor(0xE39A34);
            g.fillRect(scratchRect2[0] + (scratchRect2[2] - boxW) / 2, scratchRect2[1], boxW,
                       uiFont.lineHeight + 2);
        }
        uiFont.drawText(g, deleteLabel, scratchRect2[0], scratchRect2[1], scratchRect2[2], (short) 3);

        nameScene.computeBounds(28, scratchRect2);
        scratchRect2[1] = (short) buttonY;
        String doneLabel = getString(46);
        if (nameMode == 2) {
            int boxW = uiFont.getTextWidth(doneLabel) + 4;
            g.setColor(0xE39A34);
            g.fillRect(scratchRect2[0] + (scratchRect2[2] - boxW) / 2, scratchRect2[1], boxW,
                       uiFont.lineHeight + 2);
        }
        uiFont.drawText(g, doneLabel, scratchRect2[0], scratchRect2[1], scratchRect2[2], (short) 3);

        // Mode 3 draws the empty-name message over the grid.
        if (nameMode == 3) {
            BattleGame.drawMessage(g, getString(48));
        }
    }

    /** Truncates nameBuffer to the current nameLen length. */
    private static void trimInput() {
        // Called after every change of nameLen, so the text and the count stay equal.
        if (nameBuffer.length() > nameLen) {
            nameBuffer = nameBuffer.substring(0, nameLen);
        }
    }

    /**
     * Moves the keyboard cursor by {@code dir} columns (+1 or -1), wrapping
     * within the current row. Positions past the last character go to the
     * start of the last row (moving right) or to the last character (moving left).
     */
    private static void moveCursor(int dir) {
        int row = charIndex / charsPerRow;
        // Adds charsPerRow before the modulo, so moving left from column 0 wraps to the last
        // column of the same row. Example: index 13 (row 1, column 0) with dir -1 gives 25.
        int newIdx = (charIndex + dir + charsPerRow) % charsPerRow + row * charsPerRow;

        // 65 is the character count; an index past it can only come from a short last row and is
        // moved back into range.
        if (newIdx >= 65) {
            if (dir > 0) {
                newIdx = lastRowStart;
            } else {
                newIdx = 64;
            }
        }
        charIndex = newIdx;
    }

    /**
     * Reads the layout tables: sprite-set and font slot counts, the int table
     * and all scenes.
     */
    private static void loadTables(DataInputStream in) {
        try {
            byte spriteSetCount = in.readByte();
            in.readByte();
            byte fontCount = in.readByte();

            // The arrays are sized from the header; step 7 fills spriteSets afterwards, and fonts
            // is not filled here.
            spriteSets = new SpriteSet[spriteSetCount];

            fonts = new TextRenderer[fontCount];

            intCount = in.readByte();
            intTable = new int[intCount];
            for (int i = 0; i < intCount; i++) {
                intTable[i] = in.readInt();
            }

            sceneCount = in.readShort();
            scenes = new Sprite[sceneCount];
            for (int i = 0; i < sceneCount; i++) {
                scenes[i] = new Sprite();
                scenes[i].load(in);
            }

            // Visibility is initialised in a second pass, once every scene has been loaded.
            for (int i = 0; i < sceneCount; i++) {
                scenes[i].initVisibility();
            }

            if (in == null) {
                return;
            }
            try {
                in.close();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static void setSprite(short key, SpriteSet set) {
        spriteSets[key] = set;
    }

    public static SpriteSet getSprite(int index) {
        return spriteSets[index];
    }

    public static TextRenderer getFont(int index) {
        return fonts[index];
    }

    public static Sprite getScene(int index) {
        return scenes[index];
    }

    public static int getInt(int index) {
        return intTable[index];
    }

    /**
     * Reads the header value stored by loadHeader; false until a string table is loaded.
     */
    private static boolean isRegistered() {
        return registrationLevel > 0;
    }

    /**
     * Loads the string table resource with the given ID and reads the
     * 16-bit value at offset 7 of its header.
     */
    private static void loadHeader(int index) throws IOException {
        // A missing resource makes dataBlob null and the stream constructor throws; callers catch
        // this.
        dataBlob = loadResourceBytes(index);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(dataBlob));
        // Skips an int, a boolean and a short (7 bytes) to reach the value; getString's offset
        // table starts right after it, at byte 9.
        in.readInt();
        in.readBoolean();
        in.readShort();
        registrationLevel = in.readShort();
        try {
            in.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Retrieves a string from the loaded string table.
     *
     * @param index the string index (0-based); negative returns ""
     * @return the decoded string with all {@code ~N~} placeholders applied, or null on error
     */
    public static String getString(int index) {
        if (index < 0) {
            return "";
        }
        try {
            // big-endian 16-bit start offset, string ends with a zero byte
            int pos = 9 + index * 2;
            int start = (dataBlob[pos] & 0xFF) << 8 | (dataBlob[pos + 1] & 0xFF);
            int end = start;
            // The end is found by scanning to the zero byte, and end finishes one past it.
            while (dataBlob[end++] != 0) {
            }

            StringBuffer sb = new StringBuffer();
            for (int i = start; i < end - 1; i++) {
                byte b = dataBlob[i];
                // Each byte is one character code from 0 to 255; negative bytes are shifted up by
                // 256.
                if (b < 0) {
                    sb.append((char) (b + 256));
                } else {
                    sb.append((char) b);
                }
            }
            String s = sb.toString();

            // Replace placeholders; only ~403~ has a value
            int patchStart;
            // Each ~N~ is replaced in turn; a missing closing ~ or a non-number throws, and the
            // method returns null.
            while ((patchStart = s.indexOf('~')) >= 0) {
                int patchEnd = s.indexOf('~', patchStart + 1);
                int patchId = Integer.parseInt(s.substring(patchStart + 1, patchEnd));
                String patchStr;
                switch (patchId) {
                case 403:
                    // ~403~ resolves to string 263, 264 or 265 by languageId, each of which is
                    // itself processed by this method.
                    if (GameCanvasBase.languageId == 0) {
                        patchStr = getString(263);
                    } else if (GameCanvasBase.languageId == 1) {
                        patchStr = getString(264);
                    } else {
                        patchStr = getString(265);
                    }
                    break;
                default:
                    patchStr = "";
                    break;
                }
                s = s.substring(0, patchStart)
                    + patchStr + s.substring(patchEnd + 1, s.length());
            }
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    /** Stops the music player. */
    public static void stopSoundEffects() {
        musicPlayer.stop();
    }

    /**
     * Turns sound on or off; turning it off stops the music. When
     * {@code updateMenu} is true, sound 12 is played.
     */
    private void setSoundOn(boolean on, boolean updateMenu) {
        soundOn = on;
        if (!on) {
            musicPlayer.stop();
        }
        if (updateMenu) {
            // Sound 12 plays only when sound is now on, since playSound checks soundOn.
            playSound((short) 12);
            menuSoundPlayed = false;
        }
    }

    /** Plays the sound with the given ID if sound is on and playback is allowed. */
    public static void playSound(short soundId) {
        if (soundOn) {
            // Even with sound on, nothing plays while soundReady is off, the canvas is hidden or
            // the game is suspended.
            if (!soundReady || GameCanvas.hidden || suspended) {
                return;
            }
            musicPlayer.play(soundId, false);
        }
    }

    /** Reads the menu definitions from the given stream; errors are ignored. */
    private void loadMenus(DataInputStream in) {
        try {
            // Header: menu count, a skipped byte, the item-table offset and the data length; both
            // menu arrays are sized from the count.
            menuCount = in.readByte();
            in.readByte();
            menus = new ScrollableList[menuCount];
            menuLoaded = new boolean[menuCount];
            tableOffset = in.readShort();
            short length = in.readShort();
            menuData = new byte[length];
            int read;
            // Reads repeatedly until the buffer is full or the stream ends.
            for (int i = 0; i < length
                    && (read = in.read(menuData, i, length - i)) >= 0; i += read) {
            }
        } catch (Exception e) {
        }
    }

    /** Sets or clears bits in the flag set used for item visibility. */
    private void setFlag(short key, boolean set) {
        // key is a bit mask, so several bits may be set or cleared at once.
        if (set) {
            menuFlags |= key;
        } else {
            menuFlags &= ~key;
        }
    }

    public final ScrollableList currentMenu() {
        // Null when the stack is empty.
        return (stackTop == -1) ? null : menus[menuStack[stackTop]];
    }

    /** Stores the menu in its slot and fills it with its texts and items. */
    private void loadMenu(ScrollableList menu, short index) {
        menus[index] = menu;
        loadMenuText(menu, index);
        // After loadMenuText, dataPos sits at the item count in the menu header.
        byte npairs = readByte();
        for (int i = 0; i < npairs; i++) {
            short itemId = readShort();
            int oldPos = dataPos;
            // Jumps to the item record through the item offset table, then goes back to the list
            // position (oldPos) for the next item ID.
            dataPos = readShortAt(tableOffset + (itemId << 1));

            // Item record: the label string ID and the condition key.
            short labelId = readShort();
            byte conditionKey = readByte();
            String displayText = getString(labelId);

            // Add the item to the menu
            int itemCount = menu.itemCount;
            // Items are appended after the existing ones; loadMenuText cleared the list first.
            menu.itemCount++;
            menu.itemIds[itemCount] = itemId;
            menu.itemLabels[itemCount] = displayText;
            menu.itemEnabled[itemCount] = true;
            menu.updateLayout();
            // Whether an item is enabled comes from checkCondition on the record's key.
            menu.setItemEnabled(itemId, checkCondition(conditionKey));

            byte opCount = readByte();
            dataPos += opCount * 3;
            dataPos = oldPos;
        }
    }

    private void enterMenu(boolean pushed) {
        // The repaint guard and soft keys are updated before the menu-specific setup.
        ScrollableList m = currentMenu();
        repaintPending = true;
        refreshMenu();

        short menuId;
        // Menu 9 suspends the game and loads a fresh copy of resource 217 into slot 6; every other
        // menu puts spriteSetI back there.
        if ((menuId = (short) currentMenuId()) == 9) {
            BattleGame.suspend();
            DataInputStream in = openResource(217);
            SpriteSet set = new SpriteSet();
            set.load(in);
            closeStream(in);
            spriteSets[6] = set;
        } else {
            spriteSets[6] = spriteSetI;
        }

        switch (menuId) {
        case 0:
        case 1:
        case 2:
        case 3:
            try {
                // Text menus 0 to 3 load a text resource chosen by menu and string table: 13 +
                // menuId + 4 × stringTable. Example: table 1 and menu 2 give resource 19.
                String t = new String(loadResourceBytes(13 + menuId
                                                          + (stringTable << 2)));
                // Menu 0 has one phrase shortened and its version token filled in; with table 0,
                // key names in menus 1 and 2 are rewritten.
                if (menuId == 0) {
                    t = replaceAll(t, "Northwind Studio Handheld", "Northwind Studio");
                }
                if (stringTable == 0) {
                    if (menuId == 2) {
                        t = replaceAll(t, "OK", "Center D-Pad");
                    }
                    if (menuId == 1) {
                        t = replaceAll(replaceAll(t, "'OK'", "Center Button"), "CLR:", "C KEY ");
                    }
                }
                if (menuId == 0) {
                    t = replaceVersion(t);
                }
                m.appendText(t);
            } catch (Exception e) {
            }
            break;
        case 9:
            // Sound 26 plays once per entry until menuSoundPlayed is cleared.
            if (!menuSoundPlayed) {
                playSound((short) 26);
                menuSoundPlayed = true;
            }
            break;
        case 12:
            m.appendText(getString(261));
            break;
        case 17: {
            int focusId = 39;
            // Menu 17 focuses item 38 when sound is on and item 39 otherwise.
            if (soundOn) {
                focusId = 38;
            }
            m.focusItemId(focusId);
            break;
        }
        case 22:
        case 35:
            m.applySelection();
            break;
        case 23:
            // Items 53 to 58 follow menuEnabled 0 to 5, and all are enabled while cheatUnlocked is set.
            for (int i = 0; i < 6; i++) {
                m.setItemEnabled(i + 53,
                                 GameCanvasBase.menuEnabled[i] || cheatUnlocked);
            }
            break;
        default:
            break;
        }
        m.layout();
    }

    public final void clearMenus() {
        // Only lists created by pushMenu are dropped; entries that setMenuType pointed at the
        // shared list stay in menus and keep that list object.
        stackTop = -1;
        try {
            for (int i = 0; i < menuCount; i++) {
                if (menuLoaded[i] && menus[i] != null) {
                    menus[i] = null;
                    menuLoaded[i] = false;
                }
            }
        } catch (Exception e) {
        }
        sharedMenu = null;
    }

    /**
     * Keys -1 to -4 are fixed conditions (always, sound on, sound off, canContinue); any other
     * key is tested as bits of menuFlags. Example: key 8 is enabled only while hintShown has set
     * bit 8.
     */
    private boolean checkCondition(int key) {
        boolean result = true;
        switch (key) {
        case -1:
            break;
        case -2:
            if (!soundOn) {
                result = false;
            }
            break;
        case -3:
            if (soundOn) {
                result = false;
            }
            break;
        case -4:
            result = canContinue();
            break;
        default:
            if ((menuFlags & key) == 0) {
                result = false;
            }
            break;
        }
        return result;
    }

    /**
     * Updates the flag set and re-evaluates the enable condition of every
     * item of {@code menu}.
     */
    private void applyMenuItems(int menuId, ScrollableList menu) {
        // The flag bits are refreshed from game state only once BattleGame exists; bit 2 is always
        // set.
        if (battle != null) {
            setFlag((short) 8, GameCanvasBase.hintShown);
            setFlag((short) 32, GameCanvasBase.pausedFlag);
            setFlag((short) 4, !canContinue());
            setFlag((short) 16, !GameCanvasBase.pausedFlag);
            setFlag((short) 2, true);
        }

        // The header starts at the menu's offset; 12 bytes skip its six 16-bit fields (title,
        // text, initial item, back command and two soft keys) to reach the item count.
        dataPos = readShortAt(menuId << 1);
        dataPos += 12;

        byte npairs = readByte();
        for (int i = 0; i < npairs; i++) {
            short itemId = readShort();
            int oldPos = dataPos;

            dataPos = readShortAt(tableOffset + (itemId << 1));

            // The label ID is skipped; only the condition byte matters here.
            readShort();
            menu.setItemEnabled(itemId, checkCondition(readByte()));
            dataPos = oldPos;
        }
    }

    /**
     * Pushes a menu onto the navigation stack, or returns to it if it is
     * already on the stack. Loads the menu data the first time it is needed.
     *
     * @param menuId        the menu ID to push
     * @param focusInitial  if true, applySelection() is called on the list
     */
    private void pushMenu(short menuId, boolean focusInitial) {
        // Pushing a menu that is already on the stack returns to it instead and drops the menus
        // above it.
        if (isInMenuStack(menuId)) {
            popMenuTo(menuId);
            return;
        }

        ScrollableList menu = menus[menuId];
        // First use builds and loads the list; a list set by setMenuType is used as it is.
        if (menu == null) {
            menus[menuId] = menu = createMenu(menuId, (byte) 1);
            menuLoaded[menuId] = true;
            loadMenu(menu, menuId);
        }

        // Replace the top menu unless it is in mode 1
        if (stackTop > -1) {
            ScrollableList prev = menus[menuStack[stackTop]];
            // Only mode-1 menus stay beneath a new menu; a text menu on top is replaced, so going
            // back from the new menu reaches the one below. Example: stack 9, 6 (mode 3), then
            // pushing 17 gives 9, 17.
            if (prev.mode != 1) {
                stackTop--;
            }
        }

        stackTop++;
        menuStack[stackTop] = menuId;

        // Item enable states are refreshed every time the menu is shown, not only when it is
        // built.
        applyMenuItems(menuId, menu);
        if (focusInitial) {
            menu.applySelection();
        }
        enterMenu(true);
    }

    /** Returns the currently active menu ID, or -1. */
    public final int currentMenuId() {
        if (stackTop < 0) {
            return -1;
        }
        return menuStack[stackTop];
    }

    /** Returns true if {@code menuId} is anywhere in the current menu stack. */
    private boolean isInMenuStack(int menuId) {
        for (int i = 0; i <= stackTop; i++) {
            if (menuStack[i] == menuId) {
                return true;
            }
        }
        return false;
    }

    /**
     * If {@code menuId} is in the stack, truncates the stack at that point
     * and re-enters that menu. Otherwise clears the stack and pushes {@code menuId}.
     */
    private void popMenuTo(int menuId) {
        boolean found = true;
        // Pops until the wanted ID is on top; reaching -1 means it was not on the stack.
        while (menuStack[stackTop] != menuId) {
            stackTop--;
            if (stackTop == -1) {
                found = false;
                break;
            }
        }
        if (!found) {
            stackTop = -1;
            pushMenu((short) menuId, true);
            return;
        }

        // The target stays loaded; only its items and soft keys are refreshed.
        applyMenuItems(menuId, currentMenu());
        enterMenu(false);
    }

    /**
     * Opens a text menu in the given mode, using the shared list when the
     * menu has no list of its own, and pushes it onto the stack.
     */
    public final void setMenuType(short menuId, byte mode) {
        if (menus[menuId] == null) {
            if (sharedMenu == null) {
                sharedMenu = createMenu(menuId, (byte) 2);
            }
            menus[menuId] = sharedMenu;
        }
        ScrollableList menu = menus[menuId];
        // The text is reloaded before pushing, since a shared list may still hold another menu's
        // text.
        loadMenuText(menu, menuId);
        menu.mode = mode;
        pushMenu(menuId, false);
    }

    /**
     * Runs a menu command: some IDs trigger built-in actions, then for
     * non-negative IDs the operations stored in the menu data are executed.
     */
    private void runScript(short scriptId) {
        // Built-in actions run first; for a non-negative ID the scripted operations of the item
        // record follow, so both can happen for one ID.
        switch (scriptId) {
        case 9:
            setState((byte) -5);
            BattleGame.resumeGame();
            break;
        case 11:
            selectedSlot = -1;
            setState((byte) 5);
            break;
        case 75:
        case 99:
        case 101:
            // Starts the slide transition back to the game without resetting slideTimer.
            setState((byte) 2);
            pendingState = (byte) -5;
            break;
        case 94:
            GameCanvasBase.gameOverFlag = false;
            BattleGame.startZone();
            // Restarts the zone from its checkpoint and slides into game screen 7.
            BattleGame.restoreCheckpoint();
            showScene((byte) 0, (byte) 7, (short) (-1));
            break;
        case 95:
            setMenuScreen(9);
            break;
        case 98:
            BattleGame.returnToMenu();
            break;
        case 100:
            BattleGame.startZone();
            setState((byte) -5);
            BattleGame.setScreen((byte) 11);
            BattleGame.drawSelectedItem();
            GameCanvasBase.screenTimer = 600;
            break;
        default:
            break;
        }

        // Negative IDs have no record in the item table.
        if (scriptId < 0) {
            return;
        }

        // Item record: label string ID (2 bytes), condition key (1 byte), op count, then 3 bytes
        // per op, an op code and a 16-bit value.
        dataPos = readShortAt(tableOffset + (scriptId << 1));
        readShort();
        readByte();

        byte ops = readByte();
        // opBase keeps the position of the next op, because ops such as pushMenu move dataPos
        // while reading other records.
        int opBase = dataPos;
        for (int i = 0; i < ops; i++) {
            dataPos = opBase;
            byte op = readByte();
            short opVal = readShort();
            opBase = dataPos;
            switch (op) {
            case 1: // back to the previous menu
                // Op 1 pops one menu and refreshes the one below it.
                stackTop--;
                applyMenuItems(currentMenuId(), currentMenu());
                enterMenu(false);
                break;
            case 2:
                popMenuTo(opVal);
                break;
            case 3:
                pushMenu(opVal, true);
                break;
            case 4:
                setState((byte) opVal);
                break;
            case 5:
                exitGame();
                break;
            case 6: // sound on
            case 7: // sound off
                // Ops 6 and 7 turn sound on or off, and a non-zero value also plays sound 12; the
                // current menu is then refreshed to show the new setting.
                setSoundOn(op == 6, opVal != 0);
                applyMenuItems(menuStack[stackTop], currentMenu());
                currentMenu().layout();
                break;
            case 8:
                setMenuType(opVal, (byte) 2);
                break;
            case 9:
                clearMenus();
                break;
            case 12:
                setMenuType(opVal, (byte) 3);
                break;
            case 14:
                // Op 14 lays out the current menu again; the extra reads only move dataPos, which
                // opBase resets for the next op.
                dataPos++;
                readShort();
                currentMenu().layout();
                break;
            case 15:
                handleAction(opVal);
                break;
            default:
                break;
            }
        }
    }

    /** Returns the byte at the current position and advances {@code dataPos}. */
    private byte readByte() {
        return menuData[dataPos++];
    }

    /** Returns the short at the current position and advances {@code dataPos}. */
    private short readShort() {
        return readShortAt(dataPos);
    }

    /** Returns the big-endian short at {@code pos} and leaves {@code dataPos} after it. */
    private short readShortAt(int pos) {
        dataPos = pos;
        // The bytes are big-endian; masking each with 0xFF stops sign extension.
        return (short) ((menuData[dataPos++] & 0xFF) << 8
                        | (menuData[dataPos++] & 0xFF));
    }

    /**
     * Reads the title, text, initial item, back command and soft-key scenes
     * from a menu's header and fills in the ScrollableList.
     *
     * @return the dataPos value after the header
     */
    private int loadMenuText(ScrollableList menu, short menuId) {
        // Menu header offsets sit at the start of menuData, two bytes per menu ID.
        dataPos = readShortAt(menuId << 1);

        menu.initItems();

        String title = getString(readShort());
        menu.label = title;
        menu.updateLayout();

        String text = getString(readShort());

        // Menu 4 has one instruction in its text rewritten.
        if (menuId == 4) {
            text = replaceAll(text, "press the 'exit' soft key.",
                              "Press The Right Soft Key to exit.");
        }

        menu.appendText(text);
        // initialItem, backCommand and the two soft-key scenes complete the 12-byte header.
        menu.selectedId = readShort();
        menu.backCommand = readShort();
        menu.leftSoftkey = readShort();
        menu.rightSoftkey = readShort();

        return dataPos;
    }

    /** Decodes a complete image sheet with an inline palette in one pass. */
    public static final Image[] loadImages(InputStream stream) {
        // Decodes the whole sheet as one chunk with no transparency flags and no flip; since
        // transparent then defaults to true, every image gets palette entry 0 transparent.
        return loadImageSheet(stream, false, 0, null, 0, 1, false, (byte) 0);
    }

    /**
     * Decodes one chunk of an image sheet.
     *
     * @param externalPalette if true, the palette is given by type (1 = separate resource, 2 = inline multi-palette)
     * @param paletteIndex    palette variant to apply from a multi-palette
     * @param images          images decoded so far; created when {@code chunk} is 0
     * @param chunk           index of the chunk to decode
     * @param chunkCount      number of chunks the sheet is split into
     * @param hasTransparency whether each image stores a transparency flag
     * @param flip            1 to mirror every image horizontally
     * @return the image array, or null on error
     */
    public static final Image[] loadImageSheet(InputStream stream, boolean externalPalette, int paletteIndex,
            Image[] images, int chunk,
            int chunkCount, boolean hasTransparency, byte flip) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(stream);
            short count;

            // Chunk 0 must be decoded first: it reads the palette and the image count and creates
            // the array that later chunks receive.
            if (chunk == 0) {
                initCrcTable();
                if (!externalPalette) {
                    short npairs;
                    // Inline palette: a 16-bit colour count, then RGB triples.
                    paletteBytes = new byte[(npairs = in.readShort()) * 3];
                    for (int i = 0; i < npairs; i++) {
                        paletteBytes[i * 3] = in.readByte();
                        paletteBytes[i * 3 + 1] = in.readByte();
                        paletteBytes[i * 3 + 2] = in.readByte();
                    }
                } else {
                    // Palette type 1 names a separate resource that holds a multi-palette; type 2
                    // has the multi-palette inline.
                    switch (in.readByte()) {
                    case 1: {
                        DataInputStream pin = openResource(in.readShort());
                        paletteBytes = readPalette(pin, paletteIndex);
                        closeStream(pin);
                        break;
                    }
                    case 2:
                        paletteBytes = readPalette(in, paletteIndex);
                        break;
                    default:
                        break;
                    }
                }
                images = new Image[count = in.readShort()];
            } else {
                count = (short) images.length;
            }

            // Decode the range of images allotted to this chunk
            int start = chunk * count / chunkCount;
            int end;
            // Each chunk decodes its share of the images and the last one takes the remainder.
            // Example: 10 images in 3 chunks give 0-2, 3-5 and 6-9.
            if (chunk == chunkCount - 1) {
                end = count;
            } else {
                end = (chunk + 1) * count / chunkCount;
            }

            for (int i = start; i < end; i++) {
                int w = in.readByte();
                int h = in.readByte();

                boolean transparent = true;
                if (hasTransparency) {
                    transparent = in.readByte() == 1;
                }

                // Sizes are stored as signed bytes and mapped back to 0..255.
                if (w < 0) {
                    w += 256;
                }
                if (h < 0) {
                    h += 256;
                }

                int palSize = paletteBytes.length / 3;
                images[i] = makePngImage(in, w, h, paletteBytes, palSize, flip, transparent);
            }

            // Release the shared palette after the last chunk
            if (end == count) {
                paletteBytes = null;
            }

            try {
                in.close();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        }
        return images;
    }

    /**
     * Reads a multi-palette: the base palette followed by variants that
     * replace single entries. Returns the base palette with the entries of
     * variant {@code id} applied; {@code id == 0} returns the base palette.
     */
    private static byte[] readPalette(DataInputStream src, int id) throws IOException {
        // Header: variant count, base size as an unsigned byte, and one skipped byte.
        byte variantCount = src.readByte();
        int size;
        if ((size = src.readByte()) < 0) {
            size += 256;
        }
        src.readByte();

        byte[] data = new byte[size * 3];
        for (int i = 0; i < size; i++) {
            data[i * 3] = src.readByte();
            data[i * 3 + 1] = src.readByte();
            data[i * 3 + 2] = src.readByte();
        }

        // Variants follow one another, so those before and after the wanted one are skipped at 4
        // bytes per entry. Example: id 2 with 3 variants skips variant 1 and applies variant 2.
        for (int variant = 1; variant < variantCount; variant++) {
            int entries;
            if ((entries = src.readByte()) < 0) {
                entries += 256;
            }

            if (id == variant) {
                // Entries of (index, R, G, B)
                for (int e = 0; e < entries; e++) {
                    int idx;
                    if ((idx = src.readByte()) < 0) {
                        idx += 256;
                    }
                    byte c0 = src.readByte();
                    byte c1 = src.readByte();
                    byte c2 = src.readByte();
                    data[idx * 3] = c0;
                    data[idx * 3 + 1] = c1;
                    data[idx * 3 + 2] = c2;
                }
            } else {
                for (int skip = entries << 2; skip > 0; skip -= src.skipBytes(skip)) {
                }
            }
        }
        return data;
    }

    /**
     * Builds an indexed PNG image from raw 8-bit scanline data.
     *
     * @param in          stream positioned at the first scanline byte
     * @param ow          image width in pixels
     * @param oh          image height in pixels
     * @param colors      palette (3 bytes per colour)
     * @param slen        number of colours in the palette
     * @param flip        1 to mirror each scanline
     * @param transparent if true, palette entry 0 is made transparent
     */
    private static Image makePngImage(DataInputStream in, int ow, int oh,
                                      byte[] colors, int slen, byte flip,
                                      boolean transparent) {
        try {
            initCrcTable();
            int palsize = slen * 3;
            // Sized for the palette, one filter byte plus one row of pixels per line, and a fixed
            // allowance for the signature, chunk headers, checksums and the tRNS byte.
            pngBuffer = new byte[palsize + (ow + 1) * oh + 80 + 13];

            // ---- PNG signature + IHDR chunk ----
            pngPos = 0;
            writeInt32(-1991225785L);
            writeInt32(218765834L);
            writeInt32(13L);
            writeInt32(1229472850L); // IHDR
            writeInt32((long) ow);
            writeInt32((long) oh);
            writeInt32(134414336L); // bit depth 8, colour type 3 (indexed)
            // The four bytes written above cover depth, colour type, compression and filter;
            // skipping one more leaves the zero interlace byte. The CRC covers the 17 bytes of
            // chunk type and IHDR data.
            pngPos = 29;
            writeInt32(crc32(pngBuffer, 12, 17));

            // ---- PLTE chunk ----
            writeInt32((long) palsize);
            // chunkStart marks the type field, because PNG CRCs cover type plus data but not the
            // length.
            int chunkStart = pngPos;
            writeInt32(1347179589L); // PLTE
            System.arraycopy(colors, 0, pngBuffer, pngPos, palsize);
            pngPos += palsize;
            writeInt32(crc32(pngBuffer, chunkStart, pngPos - chunkStart));

            // ---- tRNS chunk: entry 0 fully transparent ----
            if (transparent) {
                writeInt32(1L);
                chunkStart = pngPos;
                writeInt32(1951551059L); // tRNS
                // The single tRNS byte stays 0 in the fresh buffer, giving palette entry 0 alpha
                // 0.
                pngPos++;
                writeInt32(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
            }

            // ---- IDAT chunk: zlib stream with one stored block ----
            int bsize = (ow + 1) * oh;
            // IDAT length: 2 zlib header bytes, 5 stored-block header bytes, the image data and
            // the 4-byte Adler-32. Example: 16×16 gives bsize 272 and length 283.
            writeInt32((long) (bsize + 11));
            int idatStart = pngPos;
            writeInt32(1229209940L); // IDAT
            // A zlib header followed by one final stored block (byte 1), with LEN written low byte
            // first. A stored block holds at most 65535 bytes, so (width + 1) × height must stay
            // within that.
            pngBuffer[pngPos++] = 120;
            pngBuffer[pngPos++] = -38;
            pngBuffer[pngPos++] = 1;
            pngBuffer[pngPos++] = (byte) bsize;
            pngBuffer[pngPos++] = (byte) (bsize >>> 8);

            // NLEN = one's complement of LEN
            pngBuffer[pngPos] = (byte) ~pngBuffer[pngPos - 2];
            pngPos++;
            pngBuffer[pngPos] = (byte) ~pngBuffer[pngPos - 2];
            int adler32start = ++pngPos;
            for (int row = 0; row < oh; row++) {
                // filter type 0 (buffer is zeroed)
                pngPos++;
                int got = 0;
                int read;
                // Reads until the row is complete or the stream ends; a short stream leaves the
                // rest of the row at 0.
                while ((read = in.read(pngBuffer, pngPos + got, ow - got)) > 0
                        && (got += read) < ow) {
                }

                // Mirroring happens in place after the row has been read.
                if (flip == 1) {
                    for (int i = 0; i < ow / 2; i++) {
                        byte tmp = pngBuffer[pngPos + i];
                        pngBuffer[pngPos + i] = pngBuffer[pngPos + ow - i - 1];
                        pngBuffer[pngPos + ow - i - 1] = tmp;
                    }
                }

                pngPos += ow;
            }

            // Adler-32 checksum
            int adlerA = 1;
            int adlerB = 0;
            // Adler-32 over the filter bytes and pixels, with both sums reduced modulo 65521 after
            // every byte.
            for (int j = 0; j < bsize; j++) {
                int sumA = adlerA + (pngBuffer[adler32start + j] & 0xff);
                int sumB = sumA + adlerB;
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            writeInt32((long) (adlerB << 16 | adlerA));
            // The IDAT CRC covers the type, zlib header, data and Adler checksum.
            writeInt32(crc32(pngBuffer, idatStart, pngPos - idatStart));

            // ---- IEND chunk ----
            writeInt32(0L);
            writeInt32(1229278788L);
            writeInt32(-1371381630L);

            // The platform decodes the assembled PNG; finally clears pngBuffer in every case.
            return Image.createImage(pngBuffer, 0, pngPos);
        } catch (Exception e) {
            return null;
        } finally {
            pngBuffer = null;
        }
    }

    /** Appends a big-endian 32-bit integer to the PNG output buffer. */
    private static final void writeInt32(long val) {
        // Takes a long so unsigned CRC and Adler values pass through; only the low 32 bits are
        // written.
        pngBuffer[pngPos++] = (byte) (val >>> 24 & 255L);
        pngBuffer[pngPos++] = (byte) (val >>> 16 & 255L);
        pngBuffer[pngPos++] = (byte) (val >>> 8 & 255L);
        pngBuffer[pngPos++] = (byte) (val & 255L);
    }

    /** Returns the CRC-32 of {@code buffer[off..off+len)} using the pre-built table. */
    private static final long crc32(byte[] buffer, int off, int len) {
        // Table-driven CRC-32: it starts with all bits set and inverts at the end, and the result
        // is masked to an unsigned 32-bit value.
        int crc = -1;
        while (--len >= 0) {
            crc = crcTable[(crc ^ buffer[off++]) & 0xff] ^ (crc >>> 8);
        }
        return (long) ~crc & 0xffffffffL;
    }

    /** Builds the CRC-32 lookup table (once only). */
    private static final void initCrcTable() {
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];
        int c, n, k;
        // Builds the table entry for byte n with eight shift-and-xor steps, least significant bit
        // first.
        for (n = 0; n < 256; n++) {
            c = n;
            k = 8;
            while (--k >= 0) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Reads the record stores {@code id~0}, {@code id~1}, ... and
     * concatenates them. If the data starts with the two marker ints, the
     * payload after the length field is returned; a length mismatch returns
     * a one-byte array. Returns null if no record exists.
     */
    private byte[] readRecordData(String id, boolean b) {
        // Paints a frame before the record-store work starts.
        redrawNow();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Thread.sleep(100);
        } catch (Exception ignored) {
        }

        boolean done = false;
        int recId = 0;
        // Reads id~0, id~1, ... up to the first missing store, appending each record. Example: a
        // save of about 5000 bytes is read from cm2~0 and cm2~1.
        while (!done) {
            String key = id + '~' + recId;

            byte[] rec = readRecord(key);
            try {
                Thread.sleep(100);
            } catch (Exception ignored) {
            }
            if (rec != null) {
                try {
                    out.write(rec);
                } catch (Exception ignored) {
                }
                recId++;
                continue;
            }
            done = true;
        }

        if (recId > 0) {
            byte[] data = out.toByteArray();
            try {
                out.close();
            } catch (Exception ignored) {
            }

            try {
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
                int header = din.readInt();
                int footer = din.readInt();
                // Data without both markers is returned as it is.
                if (header != 0x12345678 || footer != 0x87654321) {
                    return data;
                }
                int dataLen = din.readInt();
                // The stored length must equal the bytes after the 12-byte header; otherwise a
                // one-byte array is returned, which loadSaveData fails to parse.
                if (dataLen == data.length - 12) {
                    byte[] payload = new byte[dataLen];
                    din.read(payload);
                    try {
                        din.close();
                    } catch (Exception ignored) {
                    }
                    return payload;
                }
                return emptyBytes;
            } catch (Exception ignored) {
                return data;
            }
        }
        return null;
    }

    /**
     * Opens record-store {@code key} and returns its first record.
     * Returns null if the record store does not exist, is empty, or an error occurs.
     */
    private static byte[] readRecord(String key) {
        RecordStore rs = null;
        try {
            // false means a missing store is not created; opening one then throws and the method
            // returns null.
            rs = RecordStore.openRecordStore(key, false);
            if (rs.getNumRecords() > 0) {
                // Only record 1 is read, since each store holds a single block.
                byte[] data = rs.getRecord(1);
                if (rs != null) {
                    try {rs.closeRecordStore();}catch(Exception ignored) {}
                }
                rs = null;
                return data;
            }
        } catch(Exception ignored) {
        }
        if (rs != null) {
            try {rs.closeRecordStore();}catch(Exception ignored) {}
        }
        return null;
    }

    /** Deletes all record-stores whose names start with {@code prefix}. */
    private static void deleteRecordStores(String prefix) {
        String[] names;
        // null when the MIDlet has no record stores.
        if ((names = RecordStore.listRecordStores()) == null) {
            return;
        }
        for (int row = 0; row < names.length; row++) {
            try {
                // Each deletion is tried on its own, so one failure doesn't stop the rest.
                if (names[row].startsWith(prefix)) {
                    RecordStore.deleteRecordStore(names[row]);
                }
            } catch(Exception ignored) {
            }
        }
    }

    /**
     * Writes {@code data}, preceded by the markers 0x12345678, 0x87654321 and
     * its length, to record stores {@code id~N} in blocks of 4096 bytes.
     * Returns false on any failure; if a store runs out of space all stores
     * of {@code id} are deleted.
     */
    private boolean writeRecordData(String id, byte[] data, boolean extractStatus, boolean compact, boolean excludeStatus) {
        // Paints a frame before the record-store work starts.
        redrawNow();
        byte[] write;

        try {
            Thread.sleep(100);
            // Old blocks are deleted first, so a shorter save leaves no trailing store for
            // readRecordData to append.
            deleteRecordStores(id);

            ByteArrayOutputStream outblock = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(outblock);

            out.writeInt(0x12345678);
            out.writeInt(0x87654321);
            out.writeInt(data.length);
            out.write(data);

            write = outblock.toByteArray();
        } catch (Exception ignored) {
            return false;
        }

        int maxWrite = 4096;
        // Block count is length / 4096 + 1. Example: 5012 bytes give blocks of 4096 and 916 bytes;
        // an exact multiple of 4096 gives a final empty record.
        int blockCount = write.length / maxWrite + 1;
        for (int recId = 0; recId < blockCount; recId++) {
            RecordStore rs = null;
            try {
                String key = id + '~' + recId;

                rs = RecordStore.openRecordStore(key, true);
                // recId << 12 is recId × 4096, the block's start in the written array.
                int b = recId << 12;
                int len = write.length - b;
                if (len > maxWrite) {
                    len = maxWrite;
                }

                Thread.sleep(100);
                // If a store lacks space, everything written under this id is deleted, so no
                // partial save remains.
                if (rs.getSizeAvailable() < len) {
                    rs.closeRecordStore();
                    rs = null;
                    Thread.sleep(100);
                    deleteRecordStores(id);
                    return false;
                }

                if (rs.getNumRecords() > 0) {
                    // Record 1 is replaced if it exists; otherwise the block is added as a new
                    // record.
                    rs.setRecord(1, write, b, len);
                } else {
                    rs.addRecord(write, b, len);
                }
                Thread.sleep(100);

            } catch(Exception ignored) {
                // Any other failure returns false; finally still closes the store.
                return false;
            } finally {
                if (rs != null) {
                    try {rs.closeRecordStore();} catch(Exception ignored3) {}
                }
            }
        }
        return true;
    }

    /** Initialises the instance fields. */
    public void constructor_123456() {
        gameThread = null;
        display = null;
        gameCanvas = null;
        destroyed = false;

        codeStrings = new Vector();
        codeValues = new Vector();
        maxCodeLength = 0;
        inputBuffer = new StringBuffer(12);
        // The event arrays have one slot, so at most one event waits at a time.
        eventTypes = new int[1];
        eventData = new Object[1];
        queueHead = 0;
        queueTail = 0;
        anyKeyImage = null;

        // charTotal is 65, fixed by glyphChars.
        charTotal = glyphChars.length;

        // The menu stack holds up to 12 IDs, and -1 marks it empty.
        menuStack = new short[12];
        stackTop = -1;
    }

    /** Delegates the MIDlet start to {@code tryNBuy_123456()}. */
    protected final void startApp() {
        super.tryNBuy_123456();
    }

}
