/*
 * A single class of static members and no methods that holds the program's constant lookup tables
 * and its shared mutable state. Several tables are built from earlier ones when the class
 * initializes, so their declaration order matters. Every field is public, so any caller can read
 * and write it directly with no accessor in between. Arrays marked final keep their reference but
 * not their contents: their elements can still be overwritten. Fixed-size buffers are allocated
 * once here and keep their lengths from then on.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All members are static, so each value exists once and is shared by every caller; nothing here
 * resets it except an explicit assignment.
 */
public class GameData {
    /**
     * Strictly ascending blocks of ids: 1–31, 200–217, 500–505, 700–713, 1000–1017, 2000–2010 and
     * 3000–3028, then the single values 5000 and 6000.
     */
    public static final short[] objectIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 500, 501, 502, 503, 504, 505, 700, 701, 702, 703, 704, 705, 706, 707, 708, 709, 710, 711, 712, 713, 1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016, 1017, 2000, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010, 3000, 3001, 3002, 3003, 3004, 3005, 3006, 3007, 3008, 3009, 3010, 3011, 3012, 3013, 3014, 3015, 3016, 3017, 3018, 3019, 3020, 3021, 3022, 3023, 3024, 3025, 3026, 3027, 3028, 5000, 6000
    };

    /**
     * Twelve entries following 32 + 2*i, so index 0 gives 32 and index 11 gives 54.
     */
    public static final short[] evenOffsets = {32, 34, 36, 38, 40, 42, 44, 46, 48, 50, 52, 54};

    /**
     * Twelve entries following 17 - i, the same length as evenOffsets, so a shared index from 0 to
     * 11 is in range for both.
     */
    public static final short[] countdownSteps = {17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6};

    public static final short[] levelWidths = {25, 28, 31, 34};

    public static final int[] scoreThresholds = {1000, 2000, 4000, 6000, 10000, 20000, 30000, 50000};

    public static final int[] delayValues = {7000, 7000, 15000, 15000};

    /**
     * The four values 7000, 5000, 3000 and 1000 repeated three times, so index i and index i % 4
     * return the same value. For example, index 5 gives 5000, the same as index 1.
     */
    public static final short[] intervalTable = {7000, 5000, 3000, 1000, 7000, 5000, 3000, 1000, 7000, 5000, 3000, 1000};

    /**
     * Three entries, the same length as sizeLevels, maxWaitTimes and percentLevels below, so valid
     * indexes are 0 to 2 for all four.
     */
    public static final int[] timeLimits = {45000, 35000, 25000};

    public static final byte[] sizeLevels = {3, 4, 5};

    public static final int[] maxWaitTimes = {30000, 30000, 30000};

    public static final int[] percentLevels = {30, 50, 70};

    /**
     * Holds the same values as reserveCounts, but as a separate array, so editing one leaves the
     * other unchanged.
     */
    public static final byte[] ammoCounts = {20, 20, 20, 40};

    public static final byte[] reserveCounts = {20, 20, 20, 40};

    public static final byte[] durationTable = {30, 60};

    public static final byte[] dropRates = {25, 10, 20, 20, 30, 30, 15, 40};

    /**
     * Eighteen rows of fourteen columns. Column 0 is 100 and column 4 is 5 in every row, and
     * columns 12 and 13 are zero throughout. The row count matches the length of actorArray.
     */
    public static final short[][] unitStats = {{100, 72, 20, 40, 5, 3, 0, 20, 70, 80, 1, 133, 0, 0}, {100, 72, 20, 40, 5, 2, 3, 20, 70, 80, 8, 3, 0, 0}, {100, 90, 20, 40, 5, 2, 1, 20, 50, 50, 4, 20, 0, 0}, {100, 72, 20, 80, 5, 2, 1, 20, 70, 80, 0, 0, 0, 0}, {100, 90, 20, 40, 5, 2, 0, 20, 0, 50, 0, 0, 0, 0}, {100, 72, 20, 40, 5, 4, 2, 20, 70, 80, 0, 0, 0, 0}, {100, 72, 20, 40, 5, 2, 2, 20, 70, 80, 5, 20, 0, 0}, {100, 108, 20, 40, 5, 1, 3, 100, 33, 33, 0, 0, 0, 0}, {100, 72, 20, 40, 5, 2, 0, 20, 70, 0, 0, 0, 0, 0}, {100, 90, 20, 40, 5, 0, 2, 20, 50, 50, 0, 0, 0, 0}, {100, 108, 20, 40, 5, 2, 0, 20, 33, 33, 0, 0, 0, 0}, {100, 72, 20, 40, 5, 3, 0, 20, 70, 80, 2, 200, 0, 0}, {100, 72, 20, 40, 5, 2, 1, 20, 70, 80, 7, 20, 0, 0}, {100, 72, 20, 40, 5, 2, 3, 20, 70, 80, 2, 50, 0, 0}, {100, 90, 20, 40, 5, 3, 3, 20, 50, 50, 3, 20, 0, 0}, {100, 60, 20, 40, 5, 3, 1, 20, 90, 100, 1, 75, 0, 0}, {100, 60, 80, 40, 5, 2, 2, 20, 90, 100, 9, 0, 0, 0}, {100, 72, 20, 40, 5, 2, 1, 20, 70, 80, 1, 133, 0, 0}
    };

    public static int frameCounter;

    public static int tickCounter;

    /**
     * Nine entries, all 12. Index 8 feeds the first three rows of slotPositions.
     */
    public static final short[] rowHeights = {12, 12, 12, 12, 12, 12, 12, 12, 12};

    /**
     * Nine entries; index 8 (value 6) feeds the first three rows of slotPositions.
     */
    public static final short[] columnSpacing = {21, 18, 15, 12, 9, 6, 6, 6, 6};

    public static final short[] deltaX = {-1, -1, -1, -1, -1, -1, -1, -1};

    public static final short[] deltaY = {-28, -28, -27, -28, -28, -28, -27, -28};

    /**
     * Six entries where most sibling tables have eight, which limits spriteGroups[2] to indexes 0
     * to 5.
     */
    public static final short[] widths = {9, 9, 9, 9, 9, 9};

    /**
     * Six entries, so through spriteGroups[3] only indexes 0 to 5 are valid.
     */
    public static final short[] offsetsX = {-34, -33, -34, -34, -33, -34};

    public static final short[] offsetsY = {-10, -10, -10, -10, -10, -10, -10, -10};

    /**
     * Holds the same values as altShadowY, but as a distinct array object.
     */
    public static final short[] shadowY = {-29, -29, -28, -29, -29, -29, -28, -29};

    public static final short[] zeroPad = {0, 0, 0, 0, 0, 0, 0, 0};

    public static final short[] altShadowY = {-29, -29, -28, -29, -29, -29, -28, -29};

    public static int screenWidth = 143;

    public static int hudHeight = 52;

    /**
     * Five rows of five {x, y} pairs. It is not final, so the whole table can be replaced at run
     * time as well as edited.
     */
    public static short[][][] mapPoints = {{{27, 16}, {57, 16}, {87, 16}, {117, 16}, {145, 21}}, {{30, 45}, {61, 45}, {91, 45}, {120, 45}, {145, 45}}, {{36, 69}, {66, 69}, {96, 69}, {123, 69}, {145, 71}}, {{43, 97}, {70, 97}, {97, 97}, {125, 97}, {145, 99}}, {{52, 124}, {75, 125}, {101, 125}, {127, 125}, {145, 122}}};

    public static final short[] pointValues = {1224, 1836, 2652, 3672};

    public static short[][] pathPoints = {{74, 60, 0}, {136, 60, 0}, {136, 140, 0}, {93, 140, 0}};

    public static short[][] buttonPositions = {{57, 24}, {87, 24}, {117, 24}, {75, 128}, {101, 128}, {127, 128}, {146, 75}, {146, 102}, {29, 18}, {108, 83}, {149, 15}, {149, 48}, {37, 168}, {30, 140}, {24, 112}, {16, 84}, {70, 57}, {100, 57}, {130, 57}, {130, 83}, {130, 108}, {100, 108}, {85, 108}, {70, 83}, {160, 135}
    };

    /**
     * Four {x, y} pairs, addressed as cellPositions[i][0] and cellPositions[i][1].
     */
    public static short[][] cellPositions = {{37, 160}, {31, 134}, {25, 107}, {19, 82}};

    /**
     * Twenty-five pairs, matching the lengths of buttonPositions and offsetTable. Entries 11 to 24
     * are all {0, 0}.
     */
    public static short[][] tileCoords = {{34, 57}, {34, 57}, {34, 57}, {34, 12}, {34, 12}, {12, 12}, {12, 45}, {12, 45}, {34, 72}, {27, 100}, {12, 45}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };

    public static short[][] hitOffsets = {{-11, -4}, {11, -4}, {0, -16}, {0, 7}
    };

    /**
     * Computed once, during class initialization, from buttonPositions plus a per-row offset. It
     * therefore depends on buttonPositions, rowHeights and columnSpacing being declared above it;
     * moving it higher would read a null array. Rows 0–2 add rowHeights[8] and columnSpacing[8],
     * which are 12 and 6, so {57, 24} becomes {69, 30}. Rows 3–5 add 12 and 11, so {75, 128}
     * becomes {87, 139}. Rows 6–7 add 11 and 13, so {146, 75} becomes {157, 88}. Rows 8–15 stay
     * {0, 0}. Later edits to buttonPositions do not flow into this table.
     */
    public static int[][] slotPositions = {{GameData.buttonPositions[0][0] + GameData.rowHeights[8], GameData.buttonPositions[0][1] + GameData.columnSpacing[8]}, {GameData.buttonPositions[1][0] + GameData.rowHeights[8], GameData.buttonPositions[1][1] + GameData.columnSpacing[8]}, {GameData.buttonPositions[2][0] + GameData.rowHeights[8], GameData.buttonPositions[2][1] + GameData.columnSpacing[8]}, {GameData.buttonPositions[3][0] + 12, GameData.buttonPositions[3][1] + 11}, {GameData.buttonPositions[4][0] + 12, GameData.buttonPositions[4][1] + 11}, {GameData.buttonPositions[5][0] + 12, GameData.buttonPositions[5][1] + 11}, {GameData.buttonPositions[6][0] + 11, GameData.buttonPositions[6][1] + 13}, {GameData.buttonPositions[7][0] + 11, GameData.buttonPositions[7][1] + 13}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };

    public static final short[] negativeIds = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10};

    public static final short[] negativeIdsB = {-11, -12, -13, -14, -15, -16, -17, -18, -19, -20};

    public static final short[] negativeMenuIds = {-1, -2, -3, -4, -5, -6, -7, -8};

    /**
     * The 2000–2010 block of objectIds with 2000 itself left out.
     */
    public static final short[] ids2000 = {2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010};

    /**
     * The same eighteen values as the 1000–1017 block of objectIds.
     */
    public static final short[] itemIds = {1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016, 1017};

    /**
     * A leading value followed by groups of three whose first member is negative, then a final
     * value. eventScriptB and eventScriptC use the same shape.
     */
    public static final short[] eventScriptA = {0, -1, 350, 5, -1, 351, 9, -1, 352, 10};

    public static final short[] eventScriptB = {18, -1, 376, 7, -1, 377, 39, -1, 378, 43, -2, 379, 10};

    public static final short[] eventScriptC = {7, -2, 382, 7, -2, 383, 7, -2, 384, 11, -2, 385, 10};

    public static final int[] indexes = {0, 1, 2, 3, 4, 5};

    /**
     * The sequence 0–5 written twice, so position i holds i % 6.
     */
    public static final int[] repeatIndexes = {0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5};

    /**
     * Each of colorSetA to colorSetF has ten ints. The last element is -1 in every set except
     * colorSetF, where it is -2.
     */
    public static final int[] colorSetA = {394, -5384212, -9937266, 6001, 5001, 302, 371, 211, 206, -1};

    public static final int[] colorSetB = {396, -3895594, -14005352, 6007, 5013, 338, 374, 212, 203, -1};

    public static final int[] colorSetC = {392, -11949883, -15043488, 6013, 5025, 278, 370, 214, 207, -1};

    public static final int[] colorSetD = {393, -12220274, -14991788, 6019, 5037, 290, 372, 215, 208, -1};

    public static final int[] colorSetE = {395, -2582810, -8047248, 6025, 5049, 314, 373, 213, 202, -1};

    public static final int[] colorSetF = {391, -7880098, -10191834, 6031, 5061, 326, 369, 216, 205, -2};

    /**
     * Holds references, not copies, in the order C, D, A, E, B, F. Changing an element of
     * colorSetA is therefore also seen through colorSets[2].
     */
    public static final int[][] colorSets = {GameData.colorSetC, GameData.colorSetD, GameData.colorSetA, GameData.colorSetE, GameData.colorSetB, GameData.colorSetF};

    public static final short[] animFramesA = {0, -1, 359, 8, -1, 360, 7, -1, 361, 10};

    public static final short[] animFramesB = {3, -1, 366, 11, -1, 367, 7, -1, 368, 10};

    public static final short[] animFramesC = {0, -1, 356, 7, -1, 357, 7, -1, 358, 10};

    public static final short[] animFramesD = {3, -1, 362, 7, -1, 363, 10};

    public static final short[] animFramesE = {0, -1, 364, 7, -1, 365, 10};

    public static final short[] animFramesF = {0, -1, 353, 16, -1, 354, 7, -1, 355, 10};

    /**
     * Uses the same C, D, A, E, B, F order as colorSets, so one index selects matching rows in
     * both.
     */
    public static final short[][] animSequences = {GameData.animFramesC, GameData.animFramesD, GameData.animFramesA, GameData.animFramesE, GameData.animFramesB, GameData.animFramesF};

    /**
     * The first column, 502, 503, 500, 504, 501, 505, follows that same permutation, so row i
     * lines up with colorSets[i] and animSequences[i].
     */
    public static final short[][] bonusData = {{502, 0, 11, -1, -3}, {503, 0, 10, -1, -3}, {500, 0, 10, -1, -3}, {504, 0, 10, -1, -3}, {501, 0, 12, -1, -3}, {505, 0, 9, -1, -3}};

    /**
     * Fifteen entries: negative codes, with zeros at indexes 3, 4 and 9.
     */
    public static final short[] sequenceCodes = {-10, -11, -12,0,0, -13, -14, -15, -16, 0, -17, -18, -19, -20, -21};

    /**
     * Ten pairs whose first member is always 0. weightPairsB and weightPairsC have the same shape.
     */
    public static final short[][] weightPairsA = {{0, -6}, {0, -6}, {0, -6}, {0, -6}, {0, -6}, {0, -6}, {0, -5}, {0, -6}, {0, -6}, {0, -7}};

    public static final short[][] weightPairsB = {{0, -9}, {0, -9}, {0, -9}, {0, -9}, {0, -9}, {0, -9}, {0, -9}, {0, -9}, {0, -9}, {0, -9}};

    public static final short[][] weightPairsC = {{0, -8}, {0, -8}, {0, -8}, {0, -8}, {0, -8}, {0, -8}, {0, -8}, {0, -8}, {0, -7}, {0, -8}};

    /**
     * Five -1 entries followed by a distinct final code; stopCodesB differs only in that last
     * byte.
     */
    public static final byte[] stopCodesA = {-1, -1, -1, -1, -1, -10};

    public static final byte[] stopCodesB = {-1, -1, -1, -1, -1, -11};

    /**
     * orderA and orderB are each a reordering of 0–3. orderC and orderD have only three entries.
     */
    public static final int[] orderA = {0, 1, 3, 2};

    public static final int[] orderB = {0, 2, 3, 1};

    public static final int[] orderC = {0, 3, 2};

    public static final int[] orderD = {1, 0, 2};

    public static final short[] orderE = {4, 2, 3, 0};

    /**
     * Ten rows of four bytes. Rows 0–2 are identical, and so are rows 3–5.
     */
    public static byte[][] layoutTable = {
            {0, 8, 7, 9},
            {0, 8, 7, 9},
            {0, 8, 7, 9},
            {1, 5, 2, 0},
            {1, 5, 2, 0},
            {1, 5, 2, 0},
            {1, 3, 4, 7},
            {6, 2, 0, 5},
            {0, 1, 2, 3},
            {0, 2, 1, 3}
    };

    /**
     * The same four values as layoutTable row 0, in a different order; cornerOrderB likewise
     * reorders row 3. Both are non-final and writable.
     */
    public static byte[] cornerOrderA = {7, 0, 9, 8};

    public static byte[] cornerOrderB = {2, 0, 1, 5};

    /**
     * Twenty-five entries, one per index in the 0–24 range that tileGrid produces.
     */
    public static final int[] offsetTable = { 102, 510, 918, 2966, 2558, 2150, 1534, 1942, 0, 3582, 1024, 1228, 3072, 3276, 3582, 3888, 0, 510, 1024, 1534, 2048, 2558, 3072, 3582, 2048
    };

    /**
     * A 5×5 grid containing every value from 0 to 24 exactly once. Each cell is therefore a valid
     * index into the 25-entry tables buttonPositions, tileCoords and offsetTable.
     */
    public static final byte[][] tileGrid = {{8, 0, 1, 2, 10}, {15, 16, 17, 18, 11}, {14, 23, 9, 19, 6}, {13, 22, 21, 20, 7}, {12, 3, 4, 5, 24}
    };

    /**
     * Same first row as tileGrid, but many cells are replaced by -2 and one by -1. Any reader must
     * test for these negatives before using a cell as an index.
     */
    public static final byte[][] tileGridAlt = {{8, 0, 1, 2, 10}, {-2, -2, -2, -2, -2}, {-2, 17, 9, -1, 6}, {-2, -2, -2, -2, 7}, {-2, 3, 4, 5, -2}
    };

    /**
     * Keeps the border ring and the centre value 9 of tileGrid and sets the other inner cells to
     * -1.
     */
    public static final byte[][] tileGridMask = {{8, 0, 1, 2, 10}, {15, -1, -1, -1, 11}, {14, -1, 9, -1, 6}, {13, -1, -1, -1, 7}, {12, 3, 4, 5, 24}
    };

    public static final byte[][] tileGridMaskAlt = {{8, 0, 1, 2, 10}, {-2, -1, -1, -1, -2}, {-2, 17, 9, -1, 6}, {-2, -1, -1, -1, 7}, {-2, 3, 4, 5, -2}
    };

    /**
     * An alias, not a copy. Writing through tileGridAlias changes tileGrid, and the reverse holds
     * too; tileGridAltAlias shares tileGridAlt in the same way.
     */
    public static byte[][] tileGridAlias = GameData.tileGrid;

    public static byte[][] tileGridAltAlias = GameData.tileGridAlt;

    public static SpriteSheet actorA;

    public static SpriteSheet actorB;

    public static final short[] scriptData = { 30, -1, 0, 1, 1, 0, 30, -1, 0, 30,-1, 0, 30, -1, 0, 6, 1, 7, 2, 1, 0, 30, -1, 0, 30, -1, 0, 5, 11, 0, 30, -1, 0, 34, -1, 0, 35, 12, 0, 32, 11, 0, 31, -1, 0, 30, -1, 0, 6, 1, 7, 2, 1, 0, 30, -1, 0, 30, -1, 0, 30, -1, 0, 1, 4, 0, 7, 4, 1, 2, 4, 0, 33, 12, 0, 30, -1, 0, 13, 12, 0, 30, -1, 0, 30, -1, 0, 30, -1, 0, 30, -1, 0, 36
    };

    /**
     * Row lengths differ: rows 2 and 3 (widths and offsetsX) have six entries and the others
     * eight. Only indexes 0 to 5 are valid across every row.
     */
    public static final short[][] spriteGroups = {GameData.zeroPad, GameData.altShadowY, GameData.widths, GameData.offsetsX, GameData.deltaX, GameData.deltaY, GameData.offsetsY, GameData.shadowY
    };

    public static final short[] speedLevels = {4, 2, 1, 3};

    public static final short[] rateLevels = {8, 6, 5, 7};

    public static final short[] percentLevelsB = {100, 90, 75, 60};

    /**
     * Six bytes, the same length as enemyBuffer, itemBuffer and the inner rows of the grid
     * buffers.
     */
    public static byte[] byteBuffer = new byte[6];

    public static byte stateByte;

    public static int pendingCount;

    public static int timeoutMs = 1500;

    public static String message;

    public static boolean paused;

    public static ScrollableList currentMenu;

    public static boolean soundOn;

    public static int selectionX;

    public static int selectionY;

    public static int cursorX;

    public static int cursorY;

    public static boolean dirty;

    public static int scrollX;

    public static boolean scrollActive;

    public static int scrollY;

    public static int scrollLimit;

    public static boolean[] flags;

    public static int flagIndex;

    public static byte playerState;

    public static byte playerDir;

    public static byte playerFrame;

    public static byte playerLevel;

    /**
     * Stored as bytes, so each coordinate stays in the range -128 to 127; a larger int wraps when
     * cast in.
     */
    public static byte[] playerPos = new byte[2];

    public static int[] playerStats = new int[8];

    public static int playerScore;

    public static byte enemyState;

    public static byte enemyDir;

    public static byte enemyFrame;

    public static byte enemyLevel;

    public static byte[] enemyPos = new byte[2];

    public static int[] enemyStats = new int[8];

    public static int enemyScore;

    public static int enemyCount;

    public static int enemyIndex;

    public static byte[] enemyBuffer = new byte[6];

    public static int[] enemyTimers = new int[8];

    /**
     * Eight rows of six, while enemyGridAlt has four rows of six. itemGrid and itemGridAlt repeat
     * these shapes.
     */
    public static byte[][] enemyGrid = new byte[8][6];

    public static byte[][] enemyGridAlt = new byte[4][6];

    public static int bulletCount;

    public static byte bulletState;

    public static int bulletIndex;

    public static byte bulletDir;

    /**
     * All bullet arrays have four slots, so any bullet index must stay between 0 and 3. The
     * powerup arrays follow the same four-slot layout.
     */
    public static byte[] bulletPosA = new byte[4];

    public static byte[] bulletPosB = new byte[4];

    public static int[] bulletXs = new int[4];

    public static int[] bulletYs = new int[4];

    public static int[] bulletSpeeds = new int[4];

    public static byte[] bulletFlags = new byte[4];

    public static byte[][] bulletGrid = new byte[4][6];

    public static int[] bulletTimers = new int[4];

    public static int[] bulletLimits = new int[4];

    public static int itemCount;

    public static int itemIndex;

    public static int itemState;

    public static byte[] itemBuffer = new byte[6];

    public static int[] itemStats = new int[8];

    public static byte[][] itemGrid = new byte[8][6];

    public static byte[][] itemGridAlt = new byte[4][6];

    public static int powerupCount;

    public static byte powerupState;

    public static int powerupIndex;

    public static byte powerupDir;

    public static byte[] powerupPosA = new byte[4];

    public static byte[] powerupPosB = new byte[4];

    public static int[] powerupXs = new int[4];

    public static int[] powerupYs = new int[4];

    public static int[] powerupSpeeds = new int[4];

    public static byte[] powerupFlags = new byte[4];

    public static byte[][] powerupGrid = new byte[4][6];

    /**
     * Thirty-two slots shared by index with particleYs and particleLife.
     */
    public static int[] particleXs = new int[32];

    public static int[] particleYs = new int[32];

    public static int[] particleLife = new int[32];

    public static int particleCount;

    public static int particleIndex;

    public static int particleLimit;

    public static int particleStep;

    public static boolean particleActive;

    /**
     * Matches the particle array length, but changing it does not resize those arrays.
     */
    public static int particleMax = 32;

    /**
     * Starts true, as do sfxEnabled and vibrationEnabled. Other boolean fields start false by
     * Java's default.
     */
    public static boolean musicEnabled = true;

    public static boolean sfxEnabled = true;

    public static int levelIndex;

    public static boolean vibrationEnabled = true;

    public static int lives;

    public static int continues;

    public static int hiScore;

    public static int bonusTimer;

    public static int stageTimer;

    public static int pauseTimer;

    public static int gameOverTimer;

    public static boolean hasFocus;

    public static int fadeLevel;

    public static int fadeTarget;

    public static int fadeStep;

    public static int shakeTimer;

    /**
     * The only gameplay counter with a nonzero initial value; the others start at 0.
     */
    public static int difficulty = 3;

    public static int comboCount;

    public static int comboTimer;

    public static int multiplier;

    public static int chainCount;

    public static int chainTimer;

    /**
     * Five empty slots. Each SpriteSheet element and field in this class stays null until
     * something assigns it.
     */
    public static SpriteSheet[] actorPool = new SpriteSheet[5];

    public static short[] shortStates = new short[4];

    public static byte[] byteStates = new byte[4];

    public static int[] intStates = new int[5];

    public static boolean[] boolStates = new boolean[4];

    /**
     * scoresA, scoresB, scoresC and labels all have twenty entries, so one index can address a row
     * across all four.
     */
    public static int[] scoresA = new int[20];

    public static int[] scoresB = new int[20];

    public static int[] scoresC = new int[20];

    public static String[] labels = new String[20];

    public static int menuIndex;

    public static int menuCount;

    public static short[] shortBuffer = new short[10];

    public static byte[] byteBuffer64 = new byte[64];

    public static int logIndex;

    public static int logCount;

    public static int queueHead;

    public static int countdownSteps2;

    public static int queueTail;

    public static int queueSize;

    public static boolean queueReady;

    /**
     * keyDown has six entries and keyHeld twelve, so they cannot share an index beyond 5.
     */
    public static boolean[] keyDown = new boolean[6];

    public static boolean[] keyHeld = new boolean[12];

    public static short[] keyCodes = new short[4];

    public static SpriteSet spriteSetA;

    public static SpriteSet spriteSetB;

    public static SpriteSet spriteSetC;

    public static int tileSize;

    public static int tileRows;

    public static int tileCols;

    public static int mapWidth;

    public static int mapHeight;

    public static int mapOffset;

    public static boolean mapLoaded;

    public static boolean mapDirty;

    public static short[] mapCells;

    public static int mapScrollX;

    public static int mapScrollY;

    public static byte mapLayer;

    public static int mapIndex;

    public static boolean mapVisible;

    public static int cameraX;

    public static int cameraY;

    public static int cameraZ;

    public static int cameraOffset;

    public static short cameraScale;

    public static SpriteSheet hudActor;

    public static Graphics canvasGraphics;

    public static BitmapFont fontA;

    public static BitmapFont fontB;

    public static BitmapFont fontC;

    public static SpriteSheet buttonA;

    public static SpriteSheet buttonB;

    public static SpriteSheet buttonC;

    public static SpriteSheet buttonD;

    public static SpriteSheet buttonE;

    public static SpriteSheet buttonF;

    /**
     * Four null slots; cardArrayB has only three, and actorArray has eighteen to match the rows of
     * unitStats.
     */
    public static SpriteSheet[] buttonArray = new SpriteSheet[4];

    public static SpriteSheet iconA;

    public static SpriteSheet[] iconArray = new SpriteSheet[4];

    public static SpriteSheet[] iconArrayB = new SpriteSheet[4];

    public static SpriteSheet labelA;

    public static SpriteSheet labelB;

    public static SpriteSheet labelC;

    public static SpriteSheet[] labelArray = new SpriteSheet[4];

    public static SpriteSheet cardA;

    public static SpriteSheet cardB;

    public static SpriteSheet cardC;

    public static SpriteSheet[] cardArray = new SpriteSheet[4];

    public static SpriteSheet[] cardArrayB = new SpriteSheet[3];

    public static SpriteSheet[] actorArray = new SpriteSheet[18];

    public static SpriteSheet targetA;

    public static SpriteSheet targetB;

    public static SpriteSheet targetC;

    public static SpriteSheet targetD;

    public static SpriteSheet targetE;
}
