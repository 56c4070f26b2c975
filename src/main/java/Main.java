import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
    public static boolean extraPending;
    public static boolean commonPending;
    public static boolean commonLoaded;
    public static boolean extraGraphicsPending;
    public static boolean sharedPending;
    public static boolean sharedLoaded;
    public static boolean modePending;
    public static boolean modeGraphicsPending;
    public static boolean getMoreEnabled;
    public static int nextAction = -1;
    public static int waitTimeout = 60;
    public static MainCanvas canvas;
    public static Display display;
    public static Main instance;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int clipWidth;
    public static int clipHeight;
    public static int originX;
    public static int originY;
    // Clip stack: six ints per frame (translateX, translateY, offsetX, offsetY, width, height)
    public static int[] clipStack = new int[72];
    public static int clipStackTop;
    public static String[] texts;
    public static final int[] sinTable = new int[91];
    public static int[] frameTimes;
    public static final byte[] readBuffer;
    public static DataInputStream recordInput;
    public static int bonusTimer;
    public static int pendingLoadParam;
    public static int rangeStart;
    public static int pressCount;
    public static boolean stringsLoaded;
    public static boolean isImageReady;
    public static boolean versionString;
    public static boolean isLowDetail;
    public static long drawStartTime;
    public static boolean loadInProgress;
    public static byte[][] frameData;
    public static byte[][] tileData;
    public static byte[][] mapData;
    public static Image[] images;
    public static byte[] dataBuffer;
    public static int frameCounter;
    public static boolean refreshNeeded;
    public static int activeIndex;
    public static boolean initialized;
    public static int selectedIndex;
    public static long startTime;
    public static long lastTime;
    public static long pauseTime;
    public static long elapsedTime;
    public static long frameTime;
    public static long lastFrameTime;
    public static int cursorX;
    public static int cursorY;
    public static int scrollX;
    public static int scrollY;
    public static int[][] rectTable;
    public static int[] valueTable;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static final GameSettings[] settingsSlots;
    public static short[] recordValues;
    public static char lastKeyChar;
    public static int keyCode;
    public static int keyState;
    public static int keyCell;
    public static Thread[] threads;
    public static Image[] iconImages;
    public static int frameIndex;
    public static int frameDelay;
    public static boolean demoMode;
    public static int demoTimer;
    public static volatile int pressedKeys;
    public static boolean running;
    public static long[] eventTimes;
    public static int[] eventValues;
    public static final GameSettings defaultSettings;
    public static int gameState;
    public static int previousState;
    public static int[] scoreDigits;
    public static int[] scores;
    public static int scoreValue;
    public static int bestScore;
    public static int minValue;
    public static int maxValue;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean musicOn;
    public static GameSettings currentSettings;
    public static int menuIndex;
    public static int menuCount;
    public static boolean menuOpen;
    public static boolean confirmShown;
    public static boolean levelSelect;
    public static boolean helpShown;
    public static int lastValue;
    public static int[] eventTypes;
    public static int[] playerValues;
    public static byte[][] playerPositions;
    public static byte[][] playerTargets;
    public static boolean[] playerActive;
    public static byte[][][] animations;
    public static int animationIndex;
    public static int[] animationFrames;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int boardMargin;
    public static boolean boardReady;
    public static int activeVariant;
    public static boolean variantChanged;
    public static int itemCount;
    public static int modeIndex;
    public static int variantIndex;
    public static boolean modeConfirmed;
    public static int modeTimer;
    public static byte[][] nameBuffers;
    public static int[] nameLengths;
    public static int settingsDefault;
    public static GameSettings primarySettings;
    public static GameSettings secondarySettings;
    public static boolean[] slotUsed;
    public static int[] slotX;
    public static int[] slotY;
    public static int[] slotWidth;
    public static int[] slotHeight;
    public static int[] singleX;
    public static int[] singleY;
    public static int[] singleValue;
    public static int[] slotTimers;
    public static int[] slotStates;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemTypes;
    public static int itemTotal;
    public static int itemIndex;
    public static int itemTimer;
    public static int itemLimit;
    public static boolean itemsReady;
    public static int frameSkip;
    public static int level;
    public static int levelCount;
    public static int levelScore;
    public static int levelTime;
    public static int levelStart;
    public static int levelLines;
    public static int levelBonus;
    public static int levelLength;
    public static int levelProgress;
    public static int levelTarget;
    public static String[] messageLines;
    public static int[] messageWidths;
    public static int messageX;
    public static int messageY;
    public static int messageIndex;
    public static int messageTimer;
    public static int messageColor;
    public static int messageFrame;
    public static boolean messageShown;
    public static boolean messageQueued;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupScroll;
    public static int popupLines;
    public static int popupIndex;
    public static int popupColor;
    public static int[] popupButtons;
    public static int popupTimer;
    public static int popupResult;
    public static int bonusValue;
    public static boolean bonusActive;
    public static int bonusX;
    public static int bonusY;
    public static int comboCount;
    public static int comboTimer;
    public static int comboLevel;
    public static int comboScore;
    public static int[] rowValues;
    public static boolean[] rowActive;
    public static boolean[][] rowCells;
    public static char[] textChars;
    public static StringBuffer textBuffer;
    public static int[] rowScores;
    public static int scoreX;
    public static int scoreY;
    public static int scoreWidth;
    public static int scoreHeight;
    public static final int[][] layoutTable;
    public static int layoutIndex;
    public static int layoutSize;
    public static int[] layoutX;
    public static int gridX;
    public static int gridY;
    public static int gridWidth;
    public static int gridHeight;
    public static int gridColumns;
    public static int gridRows;
    public static int[] layoutY;
    public static boolean gridVisible;
    public static boolean gridChanged;
    public static int loadedItemCount;
    public static int loadedVariant;
    public static int loadedGraphicsCount;
    public static int gridCell;
    public static boolean firstRun;
    public static int hintX;
    public static int hintY;
    public static final String[] keyLabels;
    public static final int[] colors;
    public static int digitWidth;
    public static int digitHeight;
    public static Image numbersImage;
    public static Image starImage;
    public static int scoreRank;
    public static String playerName;
    public static int nameIndex;
    public static int rankIndex;
    public static String rankName;
    public static int rankValue;
    public static String bestName;
    public static int bestValue;
    public static String lastName;
    public static int lastNameIndex;
    public static int rankCount;
    public static int tileCount;
    public static int tileOffset;
    public static int tileIndex;
    public static int progressShown;
    public static int progressTarget;
    public static boolean loadingDone;
    public static int currentState;
    public static int graphicsMode;
    public static String[] menuItems;
    public static int recordSize;
    public static int resourceIndex;
    public static int screenIndex;

    static {
        // Sine table for whole degrees in 16.16 fixed point, built by stepping a one-degree rotation.
        long sine = 0L;
        // Fixed-point 8.24 working values: 16777216 is 1 << 24, so the rotation starts at cosine
        // 1.0 and sine 0.
        long cosine = 16777216L;
        // One-degree rotation step in 8.24: (1 - cos 1°) * 2^24 is about 2555 and sin 1° * 2^24 is
        // about 292802.
        long stepCos = 2555L;
        long stepSin = 292802L;
        for (int degree = 0; degree < 90; degree++) {
            long previousCosine = cosine;
            // Uses the cosine from before this step, which is why it is kept in previousCosine for
            // the sine update.
            cosine -= (stepCos * cosine >> 24) + (stepSin * sine >> 24);
            sine += (stepSin * previousCosine >> 24) - (stepCos * sine >> 24);
            // Dropping 8 bits turns 8.24 into 16.16, so sinTable[90] ends near 65536 and
            // sinTable[0] stays 0.
            sinTable[degree + 1] = (int) (sine >> 8);
        }
        frameTimes = new int[2];
        readBuffer = new byte[2531];
        frameData = new byte[50][];
        selectedIndex = -1;
        settingsSlots = new GameSettings[5];
        recordValues = new short[20];
        threads = new Thread[4];
        eventTimes = new long[56];
        eventValues = new int[56];
        defaultSettings = new GameSettings(null);
        previousState = -1;
        scoreDigits = new int[6];
        scores = new int[16];
        minValue = Integer.MAX_VALUE;
        lastValue = -128;
        eventTypes = new int[56];
        playerValues = new int[7];
        playerPositions = new byte[7][3];
        playerTargets = new byte[7][3];
        playerActive = new boolean[7];
        animations = new byte[7][13][24];
        animationFrames = new int[13];
        nameBuffers = new byte[10][64];
        nameLengths = new int[10];
        settingsDefault = GameSettings.defaultSetting;
        primarySettings = new GameSettings(defaultSettingsData());
        secondarySettings = new GameSettings(defaultSettingsData());
        slotUsed = new boolean[4];
        slotX = new int[4];
        slotY = new int[4];
        slotWidth = new int[4];
        slotHeight = new int[4];
        singleX = new int[1];
        singleY = new int[1];
        singleValue = new int[1];
        slotTimers = new int[4];
        slotStates = new int[4];
        itemX = new int[8];
        itemY = new int[8];
        itemTypes = new int[8];
        messageLines = new String[1];
        messageWidths = new int[1];
        popupButtons = new int[2];
        rowValues = new int[4];
        rowActive = new boolean[4];
        rowCells = new boolean[4][7];
        textChars = new char[32];
        textBuffer = new StringBuffer();
        rowScores = new int[4];
        // Rows are picked by layoutIndex and give three sizes per layout.
        layoutTable = new int[][]{{7, 14, 20}, {5, 12, 18}, {3, 10, 14}};
        layoutX = new int[4];
        layoutY = new int[4];
        // -1 never matches a real count or variant, so the first scheduleLoadTasks with flag 8
        // always queues the mode loads.
        loadedItemCount = -1;
        loadedVariant = -1;
        loadedGraphicsCount = -1;
        firstRun = true;
        keyLabels = new String[]{"2", "5", "8", "0"};
        colors = new int[]{42978, 16751618, 3529223, 13373407};
        scoreRank = -1;
        nameIndex = -1;
        rankIndex = -1;
        rankValue = -1;
        bestValue = -1;
        lastNameIndex = -1;
    }

    private static void initRecord(String storeName) {
        if (storeName.equals("hismgamedata")) {
            return;
        }
        if (storeName.equals("gamefile")) {
            resetGameData();
        }
    }

    private static int saveRecordData(String storeName, byte[] buffer, int offset) {
        if (storeName.equals("hismgamedata")) {
            return saveHighScores(buffer, offset);
        }
        if (storeName.equals("gamefile")) {
            return saveGameData(buffer, offset);
        }
        return 0;
    }

    private static int loadRecordData(String storeName, byte[] buffer, int offset) {
        if (storeName.equals("hismgamedata")) {
            return loadHighScores(buffer, offset);
        }
        if (storeName.equals("gamefile")) {
            return loadGameData(buffer, offset);
        }
        return 0;
    }

    public static void computeTileLayout() {
        // Example: areaWidth 100 and tileSize 16 give 6 tiles and an offset of (100 - 96) / 2 = 2,
        // centring the row.
        tileCount = GameSettings.areaWidth / GameSettings.tileSize;
        tileOffset = (GameSettings.areaWidth - tileCount * GameSettings.tileSize) / 2;
    }

    private boolean checkAppProperty(String key, String expected, boolean defaultValue) {
        String appProperty;
        // A missing property yields the default; a present one must equal expected after trimming,
        // e.g. " true " counts as true.
        if ((appProperty = getAppProperty(key)) == null) {
            return defaultValue;
        }
        return expected.equals(appProperty.trim());
    }

    private void initSettings() {
        computeTileLayout();
        getMoreEnabled = checkAppProperty("GetMore-Enabled", "true", true);
    }

    private void resetState() {
        if (isDirty()) {
            flushChanges();
        }
        messageIndex = 0;
        setNextAction(0);
    }

    private static void syncItemCount() {
        itemCount = keyCell;
    }

    private static boolean isGetMoreEnabled() {
        return getMoreEnabled;
    }

    private static void continueBasicLoading() {
        if (tryLoadAndCheck(1)) {
            changeState(38);
        }
    }

    private static int computeRowSize() {
        if (keyCell == 1 && numbersImage == null) {
            numbersImage = GameSettings.loadImage("/numbers");
            starImage = GameSettings.loadImage("/star");
            digitHeight = numbersImage.getHeight() / 2;
        }
        // Flag 8 selects mode loading; 64 << itemCount adds a bit per item count, e.g. itemCount 0
        // gives 72 and itemCount 1 gives 136.
        return 8 | 64 << itemCount;
    }

    private static void updateLoadingProgress(int flags) {
        // A new flag set resets the bar and returns; loading itself starts on the next call with
        // the same flags.
        if (currentState != flags) {
            progressShown = 0;
            progressTarget = 0;
            loadingDone = false;
            currentState = flags;
            if (gameState == 33) {
                stopSound();
            }
            return;
        }
        if (progressShown == progressTarget) {
            if (!loadingDone) {
                loadingDone = tryLoadAndCheck(flags);
                int barLength = scaledLength(GameSettings.imageCache, 4, 5);
                if (loadingDone) {
                    progressTarget = barLength;
                } else {
                    // Bar length scaled by finished tasks over total weight, e.g. 3 of 10 with
                    // length 80 gives 24.
                    progressTarget = frameTimes[1] * barLength / frameTimes[0];
                }
                // The shown bar moves at most 2 units per call toward the target, so it animates
                // rather than jumps.
                progressShown = minInt(progressShown + 2, progressTarget);
            }
            // State 38 is entered only after loading finished and the bar has caught up to its
            // full length.
            if (loadingDone && progressShown == progressTarget) {
                currentState = 0;
                changeState(38);
                return;
            }
        } else {
            progressShown = minInt(progressShown + 2, progressTarget);
        }
    }

    private void updateCoreLoading() {
        updateLoadingProgress(7);
    }

    private void updateModeLoading() {
        updateLoadingProgress(3 | computeRowSize());
    }

    private void updateModeAndExtraLoading() {
        updateLoadingProgress(3 | computeRowSize() | 0x20);
    }

    private void updateCoreAndExtraLoading() {
        updateLoadingProgress(39);
    }

    private void updateExtraLoading() {
        updateLoadingProgress(33);
    }

    private static void updateSilentLoading() {
        stopSound();
        if (tryLoadAndCheck(16)) {
            changeState(38);
        }
    }

    // Runs one scheduled load task; returns true once none is left.
    private boolean runPendingLoadTask() {
        if (commonPending) {
            loadCommonData();
            frameTimes[1]++;
            commonPending = false;
            commonLoaded = true;
        } else if (extraPending) {
            loadExtraData();
            frameTimes[1]++;
            extraPending = false;
        } else if (sharedPending) {
            loadSharedData();
            frameTimes[1]++;
            sharedPending = false;
            sharedLoaded = true;
        } else if (extraGraphicsPending) {
            loadExtraGraphics();
            frameTimes[1]++;
            extraGraphicsPending = false;
        } else if (modePending) {
            loadModeData();
            frameTimes[1]++;
            modePending = false;
        } else if (modeGraphicsPending) {
            loadModeGraphics();
            frameTimes[1]++;
            modeGraphicsPending = false;
        }
        if (!commonPending && !extraPending && !sharedPending && !extraGraphicsPending && !modePending && !modeGraphicsPending) {
            return true;
        }
        return false;
    }

    private static int scheduleLoadTasks(int flags) {
        int count = 0;
        // Flag 2 loads common and shared data only once per run, tracked by commonLoaded and
        // sharedLoaded.
        if ((flags & 2) != 0 && !commonLoaded) {
            commonPending = true;
            count++;
        }
        if ((flags & 2) != 0 && !sharedLoaded) {
            sharedPending = true;
            count++;
        }
        // Flag 0x20 reloads extra data and graphics on every request, counting as two tasks.
        if ((flags & 0x20) != 0) {
            extraPending = true;
            extraGraphicsPending = true;
            count += 2;
        }
        // Mode data is reloaded only when the item count or variant differs from what was last
        // loaded; mode graphics depend on the item count alone.
        if ((flags & 8) != 0 && (loadedItemCount != itemCount || loadedVariant != activeVariant)) {
            modePending = true;
            count++;
        }
        if ((flags & 8) != 0 && loadedGraphicsCount != itemCount) {
            modeGraphicsPending = true;
            count++;
        }
        return count;
    }

    public static void attach(Main main) {
        instance = main;
        display = Display.getDisplay(main);
        canvas = new MainCanvas();
    }

    public static long currentClip() {
        int top;
        // The base frame from resetClipStack holds only width and height (2 ints), so a top below
        // 6 means no frame has been pushed and the whole screen is the clip.
        if ((top = clipStackTop) < 6) {
            return packRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        }
        // Reads the top frame's translation and its size; width sits at top - 2 and height at top
        // - 1.
        return packRect(clipStack[top - 6], clipStack[top - 5], clipStack[top - 2], clipStack[top - 1]);
    }

    public static void pushClip(long rect) {
        pushClipOffset(rect, 0, 0);
    }

    public static void pushClipOffset(long rect, int dx, int dy) {
        // The rect is in absolute coordinates; subtracting the current origin makes x and y
        // relative to the enclosing clip frame.
        int height = (int) rect & 0xffff;
        int width = (int) (rect >> 16) & 0xffff;
        int y = ((int) (rect >> 32) & 0xffff) - originY;
        int x;
        pushClipFrame((x = ((int) (rect >> 48) & 0xffff) - originX) + dx, y + dy, width, height, x, y);
    }

    public static void pushClipRect(int x, int y, int width, int height) {
        pushClipFrame(x, y, width, height, x, y);
    }

    public static void popClip() {
        // Skips this frame's width and height, then reads its four other ints back in reverse push
        // order.
        clipStackTop -= 2;
        int offsetY = clipStack[--clipStackTop];
        int offsetX = clipStack[--clipStackTop];
        int translateY = clipStack[--clipStackTop];
        int translateX = clipStack[--clipStackTop];
        // After the pop, the two ints below the new top are the enclosing frame's width and
        // height; for the base frame these are indices 0 and 1.
        int height = clipHeight = clipStack[clipStackTop - 1];
        int width = clipWidth = clipStack[clipStackTop - 2];
        // Undoes exactly the translation pushClipFrame applied, so pushes and pops must stay
        // paired.
        graphics.translate(-translateX, -translateY);
        // Clip is reset to the full enclosing frame, not intersected, since the inner clip
        // narrowed the earlier one.
        setGraphicsClip(graphics, 0, 0, width, height);
        originX -= offsetX;
        originY -= offsetY;
    }

    public static void fillClip(int color) {
        graphics.setColor(color);
        fillGraphicsRect(graphics, 0, 0, clipWidth, clipHeight);
    }

    public static int drawAnchoredText(int font, String text, int anchor) {
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        // Bit 8 anchors to the right edge and bit 1 to the centre; bit 8 wins if both are set.
        // Vertically 0x20 is the bottom, 2 the middle and 0x40 the font baseline, in that
        // priority.
        if ((anchor & 8) != 0) {
            x = clipWidth;
        } else if ((anchor & 1) != 0) {
            x = clipWidth / 2;
        }
        if ((anchor & 0x20) != 0) {
            y = clipHeight;
        } else if ((anchor & 2) != 0) {
            y = clipHeight / 2;
        } else if ((anchor & 0x40) != 0) {
            y = fontBaseline(font);
        }
        return drawText(font, text, x, y, anchor);
    }

    // Packs x, y, width and height into 16 bits each, x in the highest bits.
    public static long packRect(int x, int y, int width, int height) {
        // width << 16 and height are int values OR'd into a long, so width must stay below 32768
        // and height non-negative, otherwise sign extension overwrites the x and y fields. Each
        // field is read back masked to 16 bits.
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    /**
     * Returns bits 16..31, which packRect fills with the width.
     */
    public static int unpackY(long l1) {
        return (int) (l1 >> 16) & 0xffff;
    }

    /**
     * Returns the low 16 bits, which packRect fills with the height.
     */
    public static int unpackX(long l1) {
        return (int) l1 & 0xffff;
    }

    private static void beginPaint(Graphics g) {
        graphics = g;
        // Every paint starts from an empty clip stack with zero origin, so a frame left unpopped
        // in one paint does not leak into the next.
        resetClipStack();
        if (shouldClearScreen()) {
            graphics.setColor(0);
            fillGraphicsRect(graphics, 0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        }
    }

    private static void endPaint() {
        graphics = null;
    }

    /**
     * Frame layout is translateX, translateY, offsetX, offsetY, width, height; popClip and
     * currentClip depend on this order. The 72-int stack holds the 2-int base plus 11 full frames.
     */
    private static void pushClipFrame(int translateX, int translateY, int width, int height, int offsetX, int offsetY) {
        clipStack[clipStackTop++] = translateX;
        clipStack[clipStackTop++] = translateY;
        clipStack[clipStackTop++] = offsetX;
        clipStack[clipStackTop++] = offsetY;
        clipStack[clipStackTop++] = width;
        clipWidth = width;
        clipStack[clipStackTop++] = height;
        clipHeight = height;
        graphics.translate(translateX, translateY);
        // Clip is set in the translated space, so (0, 0) is the frame's top-left corner.
        clipGraphics(graphics, 0, 0, width, height);
        originX += offsetX;
        originY += offsetY;
    }

    private static void resetClipStack() {
        clipStackTop = 0;
        originX = 0;
        originY = 0;
        clipWidth = clipStack[clipStackTop++] = GameSettings.screenWidth;
        clipHeight = clipStack[clipStackTop++] = GameSettings.screenHeight;
    }

    private static void stopSound() {
        GameSettings.stopPlayback();
    }

    private static void setNextAction(int action) {
        nextAction = action;
    }

    private static void setSoundEnabled(boolean enabled) {
        GameSettings.soundEnabled = enabled;
        if (enabled) {
            if (gameState == 45) {
                GameSettings.currentTrack = 0;
                GameSettings.playTrack(0);
                return;
            }
            // Track chosen from keyCell; it is only stored here, not started, unlike the state 45
            // branch.
            GameSettings.currentTrack = 1 + keyCell;
            return;
        }
        GameSettings.stopPlayback();
    }

    private static boolean isSoundEnabled() {
        return GameSettings.soundEnabled;
    }

    private static int soundEnabledFlag() {
        if (GameSettings.soundEnabled) {
            return 1;
        }
        return 0;
    }

    public static String getString(int index) {
        if (index < 0) {
            return null;
        }
        return texts[index];
    }

    public static String getMenuLabel(int index) {
        // Menu entry 4 shows texts[106] in state 45 variant 0 or state 15 variant 1; all other
        // entries come from texts[22 + index].
        if (index == 4 && (gameState == 45 && stateVariant() == 0 || gameState == 15 && stateVariant() == 1)) {
            return texts[106];
        }
        return texts[22 + index];
    }

    public static int absValue(int a) {
        if (a < 0) {
            return -a;
        }
        return a;
    }

    public static int maxInt(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    public static int minInt(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static int clampInt(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static int rotateSinCos(int angle, int speed) {
        // Adding 90 degrees turns the sine lookup into cosine.
        return scaleByAngle(angle + 90, speed);
    }

    public static int scaleByAngle(int alpha, int length) {
        // Java's % keeps the sign, so negative angles are moved into 0..359 below; e.g. -30
        // becomes 330.
        int degrees = alpha % 360;
        long value = 0L;
        if (degrees < 0) {
            degrees = 360 + degrees;
        }
        // Folds each quadrant onto the 0..90 table: 120 reads sinTable[60], 210 reads
        // -sinTable[30], 300 reads -sinTable[60].
        switch (degrees / 90) {
            case 0:
                value = sinTable[degrees];
                break;
            case 1:
                value = sinTable[180 - degrees];
                break;
            case 2:
                value = -sinTable[degrees - 180];
                break;
            case 3:
                value = -sinTable[360 - degrees];
                break;
            default:
                break;
        }
        // Table values are 16.16, so the shift leaves length * sin; e.g. angle 30 (about 32768)
        // with length 100 gives 50.
        return (int) (value * length >> 16);
    }

    public static int randomModulo(int max) {
        // max must be positive; a zero max throws ArithmeticException.
        return absValue(GameSettings.nextRandom()) % max;
    }

    // Replaces each "{index}" in the buffer with value.
    public static void replacePlaceholder(StringBuffer buffer, int index, String value) {
        for (int start = 0; start < buffer.length(); start++) {
            if (buffer.charAt(start) == '{') {
                int number = 0;
                int pos = start + 1;
                while (pos < start + 4 && pos < buffer.length()) {
                    int digit;
                    // Up to three digits after '{' are read; a value of 77 here means the
                    // character is '}'.
                    if ((digit = buffer.charAt(pos) - 48) >= 0 && digit < 10) {
                        number = number * 10 + digit;
                        pos++;
                        continue;
                    }
                    // Only a closed placeholder whose number equals index is replaced; e.g. "{2}"
                    // with index 2 and value "ab" becomes "ab".
                    if (digit == 77 && number == index) {
                        pos++;
                        buffer.delete(start, pos);
                        buffer.insert(start, value);
                        // Moves start to the last inserted character so the loop's increment
                        // resumes after the value and never rescans it.
                        start += value.length() - 1;
                    }
                    break;
                }
            }
        }
    }

    public static int horizontalDirection(int flags) {
        // Bit 2 gives +1 and bit 8 gives -1; both together cancel to 0.
        return ((flags & 2) == 0 ? 0 : 1) + ((flags & 8) == 0 ? 0 : -1);
    }

    public static int verticalDirection(int flags) {
        // Bit 4 gives +1 (down) and bit 1 gives -1 (up); both together cancel to 0.
        return ((flags & 4) == 0 ? 0 : 1) + ((flags & 1) == 0 ? 0 : -1);
    }

    public static boolean tryLoadAndCheck(int targetTime) {
        return returnValueBaseOnLoadStatus(targetTime, -1, -1, true, false);
    }

    public static int readResourceIntoBuffer(String resourcePath) {
        int totalBytes = 0;
        try {
            DataInputStream in;
            // A single read, so the result is at most readBuffer's 2531 bytes, -1 for an empty
            // stream, and 0 if opening or reading fails.
            totalBytes = (in = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath))).read(readBuffer);
            in.close();
        } catch (Exception ignored) {
        }
        return totalBytes;
    }

    public static int readIndexedResource(String resourcePath, int entryIndex, boolean hasHeader) {
        int lastChunkSize = 0;
        try {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath));
            if (hasHeader) {
                // Skips a 3-byte header ahead of the first size field.
                in.skipBytes(3);
            }
            int chunkSize;
            // Each entry is an unsigned 16-bit size followed by that many bytes; the entry must
            // fit readBuffer (2531 bytes).
            lastChunkSize = chunkSize = in.readUnsignedShort();
            int currentIndex = 0;
            // Walk the size-prefixed entries until the requested one or a zero size.
            while (chunkSize > 0) {
                if (currentIndex == entryIndex) {
                    in.readFully(readBuffer, 0, chunkSize);
                    break;
                }
                in.skipBytes(chunkSize);
                lastChunkSize = chunkSize = in.readUnsignedShort();
                currentIndex++;
            }
            in.close();
            // Returns the size of the requested entry, or 0 if the list ended before it. A failure
            // before the first size is read also yields 0.
            return lastChunkSize;
        } catch (Exception ignored) {
        }
        return lastChunkSize;
    }

    /**
     * Reads exactly length bytes into buffer at offset.
     */
    public static int readFullyChecked(
            DataInputStream in,
            byte[] buffer,
            int offset,
            int length) {
        try {
            in.readFully(buffer, offset, length);
            return length;
        } catch (Throwable ex) {
            // Any failure, including EOF before length bytes, is passed on instead of returning a
            // short count.
            throw rethrow(ex);
        }
    }

    /**
     * Advances loading for the given flags; returns true once everything is loaded.
     */
    private static boolean returnValueBaseOnLoadStatus(
            int status,
            int index1,
            int index2,
            boolean doingSomething,
            boolean handleGc) {
        long currentTime = System.currentTimeMillis();
        // The first call of a load sequence schedules tasks and stamps the start time used for the
        // one-second minimum below.
        if (!loadInProgress) {
            drawStartTime = currentTime;
            Main main = instance;
            int taskCount;
            // isLowDetail doubles as "all scheduled tasks done": true right away when nothing was
            // scheduled.
            if ((taskCount = scheduleLoadTasks(status)) == 0) {
                isLowDetail = true;
            } else {
                isLowDetail = false;
            }
            if (!isLowDetail) {
                frameTimes[0] = taskCount;
                frameTimes[1] = 0;
            }
            loadInProgress = true;
        }
        // Only a repeated call with the same arguments advances loading; different arguments start
        // a new request below and return false once.
        if (status == bonusTimer && index1 == rangeStart && index2 == pressCount) {
            if (stringsLoaded && isImageReady && versionString && isLowDetail) {
                // Even a finished load reports done only after at least 1000 ms since the sequence
                // started.
                if (currentTime - drawStartTime < 1000L) {
                    return false;
                }
                loadInProgress = false;
                return true;
            }
            int sleeptime = waitTimeout;
            // Run load steps until done or the time slice is used up.
            while (runNextLoadStep() && doingSomething && System.currentTimeMillis() - currentTime < sleeptime) {}
            return false;
        }
        bonusTimer = status;
        rangeStart = index1;
        pressCount = index2;
        if (isLowDetail) {
            frameTimes[0] = 0;
            frameTimes[1] = 0;
        }
        int items;
        if ((items = pendingImageCount()) == 0) {
            isImageReady = true;
        } else {
            isImageReady = false;
        }
        versionString = false;
        // The progress total counts pending images plus a fixed weight of 113 for the other steps,
        // on top of the scheduled tasks.
        frameTimes[0] += items + 5 + 108;
        if (handleGc) {
            System.gc();
        }
        return false;
    }

    /**
     * Order is images, then GameSettings initialisation, then strings, then the scheduled data
     * tasks; each call does one step and returns true while work was done.
     */
    private static boolean runNextLoadStep() {
        if (!isImageReady) {
            isImageReady = loadNextImage();
            return true;
        }
        if (!versionString) {
            new GameSettings().initialize();
            versionString = true;
            return true;
        }
        if (!stringsLoaded) {
            instance.loadStrings();
            stringsLoaded = true;
            return true;
        }
        if (!isLowDetail) {
            isLowDetail = instance.runPendingLoadTask();
            return true;
        }
        return false;
    }

    public static void drawSprite(Graphics gfx, int index, int x, int y) {
        drawSpriteFrame(gfx, index, x, y, 0);
    }

    public static void drawSpriteFrame(Graphics gfx, int index, int x, int y, int frame) {
        drawBlock(gfx, index, frameData[index], x, y, frame);
    }
}
