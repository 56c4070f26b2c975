import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
    public static int loadSliceMillis = 60;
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
    public static int[] loadProgressCounts;
    public static final byte[] readBuffer;
    public static DataInputStream recordInput;
    public static int loadRequestFlags;
    public static int pendingLoadParam;
    public static int loadRequestFirstFrame;
    public static int loadRequestLastFrame;
    public static boolean stringsLoaded;
    public static boolean isImageReady;
    public static boolean settingsInitialized;
    public static boolean loadTasksDone;
    public static long loadStartTime;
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
    public static int queuedTrack = -1;
    public static long startTime;
    public static long lastTime;
    public static long pauseTime;
    public static long elapsedTime;
    public static long frameTime;
    public static long lastFrameTime;
    public static int imageCount;
    public static int cursorY;
    public static int pointsGained;
    public static int scrollY;
    public static int[][] rectTable;
  public static int[] valueTable = new int[72];
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static final GameSettings[] settingsSlots;
    public static short[] lineLengths;
    public static char lastKeyChar;
    public static int keyCode;
    public static int keyState;
    public static int gameMode;
    public static Thread[] threads;
    public static Image[] iconImages;
    public static int frameIndex;
    public static int frameDelay = 60;
    public static boolean demoMode;
    public static int demoTimer;
    public static volatile int pressedKeys;
    public static boolean running;
    public static long[] stateSlotMasks;
    public static int[] stateCursors;
    public static final GameSettings engine;
    public static int currentState;
    public static int previousState;
    public static int[] categorySlots;
    public static int[] queue;
    public static int scoreValue;
    public static int bestScore;
    public static int endTick;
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
    public static int lastSelection;
    public static int[] returnStates;
    public static int[] animFrameCounts;
    public static byte[][] animStarts;
    public static byte[][] animEnds;
    public static boolean[] animLoops;
    public static byte[][][] animations;
    public static int animationIndex;
    public static int[] animGroupValues;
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
    public static int modeToLoad;
    public static int modeIndex;
    public static int variantIndex;
    public static boolean modeConfirmed;
    public static int modeTimer;
    public static byte[][] stepData;
    public static int[] nameLengths;
    public static int timeScale;
    public static GameSettings playClock;
    public static GameSettings secondarySettings;
    public static boolean[] slotUsed;
    public static int[] laneTargetX;
    public static int[] laneTargetY;
    public static int[] laneFlash;
    public static int[] laneStyleRows;
    public static int[] eventAges;
    public static int[] eventPoints;
    public static int[] eventLanes;
    public static int[] lastMissTime;
    public static int[] laneValues;
    public static int[] noteLanes;
    public static int[] noteSpeeds;
    public static int[] notePositions;
    public static int itemTotal;
    public static int itemIndex;
    public static int itemTimer;
    public static int itemLimit;
    public static boolean itemsReady;
    public static int frameSkip;
    public static int queueLength;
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
    public static int[] messageAges;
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
    public static int[] msgOffset;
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
    public static int[] highScores;
    public static boolean[] modeCompleted;
    public static boolean[][] levelUnlocked;
    public static char[] charBuffer;
    public static StringBuffer textBuffer;
    public static int[] counterTable;
    public static int scoreX;
    public static int scoreY;
    public static int scoreWidth;
    public static int scoreHeight;
    public static final int[][] ratingDistances;
    public static int lastActionTime;
    public static int timeLimit;
    public static int[] actionTimes;
    public static int gridX;
    public static int gridY;
    public static int gridWidth;
    public static int gridHeight;
    public static int gridColumns;
    public static int gridRows;
    public static int[] hitStates;
    public static boolean gridVisible;
    public static boolean gridChanged;
    public static int loadedDataMode;
    public static int loadedVariant;
    public static int loadedGraphicsMode;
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
    public static int loadingFlags;
    public static int graphicsMode;
    public static String[] menuItems;
    public static int recordSize;
    public static int resourceIndex;
    public static int screenIndex;
	public static int pendingState = -1;
	public static final Object inputLock = new Object();
	public static int screenMode;
	public static DataInputStream imageStream;
	public static int loadIndex;
	public static long drawTime;
	public static byte[][] imageHeaders;
	public static byte[][] extraData;
	public static byte[] imageNeeded;
	public static boolean skipGroup;
	public static int imageLength;
	public static boolean groupLoaded;
	public static int enteredCode;
	public static long actionsDown;
	public static long actionsReleased;
	public static long keysDown;
	public static long specialKeysDown;
	public static long keysReleased;
	public static long specialKeysReleased;
  public static int lastKey = -1;
	public static int pressTime;
	public static int releaseTime;
	public static int pressTick;
	public static int[][] tableData;
	public static int[] dataStrides;
	public static int viewX;
	public static int viewY;
	public static int viewMode;
	public static short[] shortTable;
  public static int pendingKey = -1;
	public static int dialogType;
	public static int codeValue;
	public static int stepValue;
	public static int tick;
	public static boolean optionFlag;
	public static int subState;
	public static int menuMode;
	public static boolean redrawNeeded;
	public static int[] counters;
	public static int[] values;
	public static byte[][] byteTables;
	public static int[] slotIds;
    public static final int[] slotValues = new int[91];
	public static int menuTop;
	public static int recordIndex;
	public static boolean unsavedChanges;
	public static boolean[][] flagGrid;
	public static int areaX;
	public static int areaY;
	public static int areaWidth;
	public static int areaHeight;
	public static int areaTop;
	public static int areaBottom;
	public static int lineHeight;
	public static String recordName;
	public static int inputDelay;
	public static int saveSlot;
	public static int saveCount;
	public static String[] messages;
	public static int pageSize;
	public static int scrollOffset;
	public static int wrappedLineCount;
    public static boolean newKeyEvent;
    public static int menuCursor;
    public static int[] stateTable = new int[72];
    public static int spawnTimer;
    public static int repeatDelay;
    public static int eventCode;
    public static long lastTickTime;
    public static int pendingStep;
    public static int layoutWidth;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static char tagChar;
    public static int difficultySetting;
    public static int selectedLevel;
    public static int selectedMode;
    public static Image[] splashImages;
    public static int splashIndex;
    public static int splashStart;
    public static boolean startedLoad;
    public static volatile int appState;
    public static int levelIndex;
    public static boolean sleepRequested;
    public static int[] mainTable;
    public static byte[][] textData;
    public static int frameOffset;
    public static GameSettings activePage;
    public static int[] itemIds;
    public static int[] itemCounts;
    public static int[] itemFlags;
    public static int[] itemOrder;
    public static int[] itemStates;
    public static int targetIndex;
    public static int readPos;
    public static int removedIndex;
    public static int listLength;
    public static int colorIndex;
    public static int depth;
    public static int columnIndex;
    public static char[] displayChars;
    public static int targetX;
    public static int targetY;
    public static int velocityX;
    public static int velocityY;
    public static int limitX;
    public static int limitY;
    public static boolean dirty;
    public static boolean inputEnabled;
    public static int timerValue;
    public static int waitTicks;
    public static Image backgroundImage;
    public static int tickCount;
    public static int noteTravelTime;
    public static int fadeTarget;
    public static int fontIndex;
  public static boolean started;
  public static boolean suspended;
  public static boolean resumed;
  public static int tickCounter;
  public static int stageNumber;
  public static int difficulty;
  public static String[] textLines;
  public static int score;
  public static boolean gameOver;
  public static boolean newRecord;
  public static byte[][] levelData;
  public static byte[] saveData;
  public static int lives;
  public static int bonus;
  public static int round;
  public static int posX;
  public static int posY;
  public static int speed;
  public static int[][] grid;
  public static int[] scores;
  public static int count;
  public static int timer;
  public static boolean demoMessageShown;
  public static boolean destroyed;
  public static int pendingAction;
  public static int baseTick;
  public static int prevTick;
  public static boolean fullRedraw;
  public static boolean lastFullRedraw;
  public static int widgetCount;
  public static int lastCursor;
  public static boolean afterPaintOpDone;
  public static boolean secondaryOpDone;
  public static boolean painted;
  public static boolean changingState;
  public static int animGroupCount;
  public static int currentTrack;
  public static int pendingTrack;
  public static int stage;
  public static int trackPosition;
  public static int speedDefault;
  public static boolean loopTrack;
  public static boolean scrolling;
  public static GameSettings popupPage;
  public static int[] positionsX;
  public static int[] positionsY;
  public static int[] velocitiesX;
  public static int[] velocitiesY;
  public static boolean targetReached;
  public static int startDelay;
  public static int removedCount;
  public static int insertedCount;
  public static int totalLength;
  public static int[] keyCodes;
  public static boolean cursorVisible;
  public static int messageLevel;
  public static int[] rowHeights;
  public static boolean keyHeld;
  public static int stepCount;
  public static boolean[] visibleFlags;
  public static int[] tempValues;
  public static int direction;
  public static int[][] offsets;
  public static int anchorX;
  public static int anchorY;
  public static int gapX;
  public static int gapY;
  public static int lineCount;
  public static int marginX;
  public static int marginY;
  public static int pageIndex;
  public static int pageCount;
  public static boolean pageChanged;
  public static int updateCount;
  public static String[] resourceNames;
  public static int splashTimer;
  public static Image splashImage;
  public static int splashX;
  public static int splashY;
  public static String levelTitle;
  public static int statusTimer;
  public static int loadProgress;
  public static int recordId;
  public static int recordCount;
  public static boolean isAttract;
    public static int w;
    public static int[] extraValues;
    public static boolean needsRepaint;
    public static int state;
    public static int nextState;
    public static long lastTick;
    public static int menuState;
    public static int phase;
    public static int savedDifficulty;
    public static long[] times;
    public static boolean textVisible;
    public static boolean blinkOn;
    public static int menuOffset;
    public static int[] keyMap;
    public static int[] layoutValues;
    public static int position;
    public static int elapsedSub;
    public static int speedRate;
    public static boolean reversed;
    public static boolean ended;
    public static int finalLevel;
    public static int frameStart;
    public static int altTimeOffset;
    public static int timeOffset;
    public static int layer;
    public static int idleTicks;
    public static int topColor;
    public static int bottomColor;
    public static int burstCount;
    public static int baseLevel;
    public static int smoothed;
    public static int tempo;
    public static int energy;
    public static int missTimerEnd;
    public static int perfectTimerEnd;
    public static int scoreMultiplier;
    public static int multiplierRaisedTime;
    public static boolean outOfEnergy;
    public static boolean finished;
    public static int streamPos;
    public static int readCount;
    public static int repeatCount;
    public static int streamEnd;
    public static int repeatLimit;
    public static int finishScreenTime;
    public static int failScreenTime;
    public static int[] rowIndex;
    public static int cycleCount;
    public static boolean soundReady;
    public static int nextBeatTime;
    public static int Y;
    public static int ratingSum;
    public static int ratingMax;
    public static int bestPerfectStreak;
    public static int perfectStreak;
    public static int previousPressedLane;
    public static int olderPressedLane;
    public static int pressedLane;
    public static int pressedLaneTime;
    public static int h;
    public static boolean hintShown;
    public static int t;
    public static int[] presetTable;
    public static Image sceneImage;
    public static int litLane;
    public static int statusWidth;
    public static int statusX;
    public static int v;
    public static boolean holdFlag;
    public static String[] labels;
    public static int selection;
  public static boolean menuVisible;
  public static byte[][] resourceData;
  public static int currentScreen;
  public static int nextScreen;
  public static int highScore;
  public static int currentLevel;
  public static int[] keyTimes;
  public static int combo;
  public static boolean loaded;
  public static boolean levelsUnlocked;
  public static int[] options;
  public static int streak;
  public static int[] slotScores;
  public static int hitWindow;
  public static int pulse;
  public static int baseSize;
  public static int textLength;
  public static int scaleValue;
  public static int lastBeatTick;
  public static int lastLanePressTick;
  public static int multiplier;
  public static int lastEventTick;
  public static boolean messagesChanged;
  public static int stageCount;
  public static int baseBrightness;
  public static int starsStartTime;
  public static boolean hasStarted;
  public static int textId;
  public static int bestCombo;
  public static int gameState;
  public static int keyRepeat;
  public static int lastKeyTime;
  public static int noteCount;
  public static int[] noteTimes;
  public static boolean pocketed;
  public static int currentMessageOffset;
  public static int nearestNoteLane;
  public static int recordScore;
  public static int gaugeState;
  public static int gaugePeak;
    public static boolean isActive;
    public static boolean paintPending;
    public static boolean exitRequested;
    public static int colorStart;
    public static int colorEnd;
    public static int gridSize;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int boundsBottom;
    public static int mode;
    public static int keyCountA;
    public static int keyCountB;
    public static int keyCountC;
    public static int helpTopicIndex;
    public static boolean sizeChanged;
    public static boolean appendMode;
    public static int[] intTable;
    public static int[] frames;
    public static int elapsedTicks;
    public static boolean searchActive;
    public static int lastMenuOption;
    public static int pauseTimer;
    public static boolean isWaiting;
    public static int[] cellBuf;
    public static int mapIndex;
    public static int timeValue;
    public static int fileIndex;
    public static int itemsFound;
    public static int slotIndex;
    public static int baseValue;
    public static int moveCount;
    public static int nextKey;
    public static int[] scoreTable;
    public static boolean repaintRequested;
    public static int headerCacheId;
    public static String headerCache;
    public static int titleCacheId;
    public static int titleCacheScore;
    public static String titleCache;
    public static int levelResultsCacheId;
    public static String levelResultsTitle;
    public static int levelTitleCacheId;
    public static int visibleMenuRows;
    public static int headerKey;
    public static int menuScrollTop;
    public static int rowShift;
    public static int recordStoreState;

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
        loadProgressCounts = new int[2];
        readBuffer = new byte[2531];
        frameData = new byte[50][];
        queuedTrack = -1;
        settingsSlots = new GameSettings[5];
        lineLengths = new short[20];
        threads = new Thread[4];
        stateSlotMasks = new long[56];
        stateCursors = new int[56];
        engine = new GameSettings(null);
        previousState = -1;
        categorySlots = new int[6];
        queue = new int[16];
        endTick = Integer.MAX_VALUE;
        lastSelection = -128;
        returnStates = new int[56];
        animFrameCounts = new int[7];
        animStarts = new byte[7][3];
        animEnds = new byte[7][3];
        animLoops = new boolean[7];
        animations = new byte[7][13][24];
        animGroupValues = new int[13];
        stepData = new byte[10][64];
        nameLengths = new int[10];
        timeScale = GameSettings.defaultTimeScale;
        playClock = new GameSettings(getCoreState());
        secondarySettings = new GameSettings(getCoreState());
        slotUsed = new boolean[4];
        laneTargetX = new int[4];
        laneTargetY = new int[4];
        laneFlash = new int[4];
        laneStyleRows = new int[4];
        eventAges = new int[1];
        eventPoints = new int[1];
        eventLanes = new int[1];
        lastMissTime = new int[4];
        laneValues = new int[4];
        noteLanes = new int[8];
        noteSpeeds = new int[8];
        notePositions = new int[8];
        messageLines = new String[1];
        messageAges = new int[1];
        msgOffset = new int[2];
        highScores = new int[4];
        modeCompleted = new boolean[4];
        levelUnlocked = new boolean[4][7];
        charBuffer = new char[32];
        textBuffer = new StringBuffer();
        counterTable = new int[4];
        // Rows are picked by difficultySetting and give the distances for ratings 3, 2 and 1.
        ratingDistances = new int[][]{{7, 14, 20}, {5, 12, 18}, {3, 10, 14}};
        actionTimes = new int[4];
        hitStates = new int[4];
        // -1 never matches a real mode or variant, so the first scheduleLoadTasks with flag 8
        // always queues the mode loads.
        loadedDataMode = -1;
        loadedVariant = -1;
        loadedGraphicsMode = -1;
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
            clearScores();
        }
    }

    private static int saveRecordData(String storeName, byte[] buffer, int offset) {
        if (storeName.equals("hismgamedata")) {
            return saveSettings(buffer, offset);
        }
        if (storeName.equals("gamefile")) {
            return writeScores(buffer, offset);
        }
        return 0;
    }

    private static int loadRecordData(String storeName, byte[] buffer, int offset) {
        if (storeName.equals("hismgamedata")) {
            return loadSettings(buffer, offset);
        }
        if (storeName.equals("gamefile")) {
            return readScores(buffer, offset);
        }
        return 0;
    }

    public static void computeTileLayout() {
        // Example: screen width 100 and tileSize 16 give 6 tiles and an offset of (100 - 96) / 2 = 2,
        // centring the row.
        tileCount = GameSettings.screenWidth / GameSettings.tileSize;
        tileOffset = (GameSettings.screenWidth - tileCount * GameSettings.tileSize) / 2;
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

    private void resetMessageState() {
        if (isDirty()) {
            flushChanges();
        }
        messageIndex = 0;
        setNextAction(0);
    }

    private static void syncModeToLoad() {
        modeToLoad = gameMode;
    }

    private static boolean isGetMoreEnabled() {
        return getMoreEnabled;
    }

    private static void continueBasicLoading() {
        if (tryLoadAndCheck(1)) {
            changeState(38, false);
        }
    }

    private static int prepareModeLoadFlags() {
        if (gameMode == 1 && numbersImage == null) {
            numbersImage = GameSettings.loadImage("/numbers");
            starImage = GameSettings.loadImage("/star");
            digitHeight = numbersImage.getHeight() / 2;
        }
        // Flag 8 selects mode loading; 64 << modeToLoad adds a bit per mode, e.g. mode 0 gives 72
        // and mode 1 gives 136.
        return 8 | 64 << modeToLoad;
    }

    private static void updateLoadingProgress(int flags) {
        // A new flag set resets the bar and returns; loading itself starts on the next call with
        // the same flags.
        if (loadingFlags != flags) {
            progressShown = 0;
            progressTarget = 0;
            loadingDone = false;
            loadingFlags = flags;
            if (currentState == 33) {
                stopSound();
            }
            return;
        }
        if (progressShown == progressTarget) {
            if (!loadingDone) {
                loadingDone = tryLoadAndCheck(flags);
                int barLength = scaledLength(GameSettings.screenWidth, 4, 5);
                if (loadingDone) {
                    progressTarget = barLength;
                } else {
                    // Bar length scaled by finished tasks over total weight, e.g. 3 of 10 with
                    // length 80 gives 24.
                    progressTarget = loadProgressCounts[1] * barLength / loadProgressCounts[0];
                }
                // The shown bar moves at most 2 units per call toward the target, so it animates
                // rather than jumps.
                progressShown = minInt(progressShown + 2, progressTarget);
            }
            // State 38 is entered only after loading finished and the bar has caught up to its
            // full length.
            if (loadingDone && progressShown == progressTarget) {
                loadingFlags = 0;
                changeState(38, false);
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
        updateLoadingProgress(3 | prepareModeLoadFlags());
    }

    private void updateModeAndExtraLoading() {
        updateLoadingProgress(3 | prepareModeLoadFlags() | 0x20);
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
            changeState(38, false);
        }
    }

    // Runs one scheduled load task; returns true once none is left.
    private boolean runPendingLoadTask() {
        if (commonPending) {
            loadCommonData();
            loadProgressCounts[1]++;
            commonPending = false;
            commonLoaded = true;
        } else if (extraPending) {
            loadExtraData();
            loadProgressCounts[1]++;
            extraPending = false;
        } else if (sharedPending) {
            loadSharedData();
            loadProgressCounts[1]++;
            sharedPending = false;
            sharedLoaded = true;
        } else if (extraGraphicsPending) {
            loadExtraGraphics();
            loadProgressCounts[1]++;
            extraGraphicsPending = false;
        } else if (modePending) {
            loadModeData();
            loadProgressCounts[1]++;
            modePending = false;
        } else if (modeGraphicsPending) {
            loadModeGraphics();
            loadProgressCounts[1]++;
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
        // Mode data is reloaded only when the mode or variant differs from what was last loaded;
        // mode graphics depend on the mode alone.
        if ((flags & 8) != 0 && (loadedDataMode != modeToLoad || loadedVariant != activeVariant)) {
            modePending = true;
            count++;
        }
        if ((flags & 8) != 0 && loadedGraphicsMode != modeToLoad) {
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
        setClip(graphics, 0, 0, width, height);
        originX -= offsetX;
        originY -= offsetY;
    }

    public static void fillClip(int color) {
        graphics.setColor(color);
        fillRect(graphics, 0, 0, clipWidth, clipHeight);
    }

    public static int drawAnchoredText(int font, String text, int anchor) {
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        // RIGHT wins over HCENTER if both are set; vertically BOTTOM, VCENTER and BASELINE are
        // taken in that priority.
        if ((anchor & Graphics.RIGHT) != 0) {
            x = clipWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x = clipWidth / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y = clipHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y = clipHeight / 2;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y = getTextOffset(font);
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
    public static int unpackWidth(long rect) {
        return (int) (rect >> 16) & 0xffff;
    }

    /**
     * Returns the low 16 bits, which packRect fills with the height.
     */
    public static int unpackHeight(long rect) {
        return (int) rect & 0xffff;
    }

    private static void beginPaint(Graphics g) {
        graphics = g;
        // Every paint starts from an empty clip stack with zero origin, so a frame left unpopped
        // in one paint does not leak into the next.
        resetClipStack();
        if (isFullRedraw()) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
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
        clipRect(graphics, 0, 0, width, height);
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
            if (currentState == 45) {
                GameSettings.currentTrack = 0;
                GameSettings.playTrack(0);
                return;
            }
            // Track chosen from the game mode; it is only stored here, not started, unlike the state 45
            // branch.
            GameSettings.currentTrack = 1 + gameMode;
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
        // Menu entry 4 shows texts[106] in state 45 at cursor 0 or state 15 at cursor 1; all other
        // entries come from texts[22 + index].
        if (index == 4 && (currentState == 45 && getCursor() == 0 || currentState == 15 && getCursor() == 1)) {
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

    public static int scaleByCosine(int angle, int length) {
        // Adding 90 degrees turns the sine lookup into cosine.
        return scaleByAngle(angle + 90, length);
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

    public static boolean tryLoadAndCheck(int loadFlags) {
        return advanceLoading(loadFlags, -1, -1, true, false);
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
    private static boolean advanceLoading(
            int loadFlags,
            int firstFrame,
            int lastFrame,
            boolean useTimeSlice,
            boolean handleGc) {
        long currentTime = System.currentTimeMillis();
        // The first call of a load sequence schedules tasks and stamps the start time used for the
        // one-second minimum below.
        if (!loadInProgress) {
            loadStartTime = currentTime;
            int taskCount;
            // loadTasksDone doubles as "all scheduled tasks done": true right away when nothing was
            // scheduled.
            if ((taskCount = scheduleLoadTasks(loadFlags)) == 0) {
                loadTasksDone = true;
            } else {
                loadTasksDone = false;
            }
            if (!loadTasksDone) {
                loadProgressCounts[0] = taskCount;
                loadProgressCounts[1] = 0;
            }
            loadInProgress = true;
        }
        // Only a repeated call with the same arguments advances loading; different arguments start
        // a new request below and return false once.
        if (loadFlags == loadRequestFlags && firstFrame == loadRequestFirstFrame && lastFrame == loadRequestLastFrame) {
            if (stringsLoaded && isImageReady && settingsInitialized && loadTasksDone) {
                // Even a finished load reports done only after at least 1000 ms since the sequence
                // started.
                if (currentTime - loadStartTime < 1000L) {
                    return false;
                }
                loadInProgress = false;
                return true;
            }
            // Run load steps until done or the time slice is used up.
            while (runNextLoadStep() && useTimeSlice && System.currentTimeMillis() - currentTime < loadSliceMillis) {}
            return false;
        }
        loadRequestFlags = loadFlags;
        loadRequestFirstFrame = firstFrame;
        loadRequestLastFrame = lastFrame;
        if (loadTasksDone) {
            loadProgressCounts[0] = 0;
            loadProgressCounts[1] = 0;
        }
        int items;
        if ((items = prepareImages()) == 0) {
            isImageReady = true;
        } else {
            isImageReady = false;
        }
        settingsInitialized = false;
        // The progress total counts pending images plus a fixed weight of 113 for the other steps,
        // on top of the scheduled tasks.
        loadProgressCounts[0] += items + 5 + 108;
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
            isImageReady = loadImages();
            return true;
        }
        if (!settingsInitialized) {
            new GameSettings().initialize();
            settingsInitialized = true;
            return true;
        }
        if (!stringsLoaded) {
            instance.loadTextResources();
            stringsLoaded = true;
            return true;
        }
        if (!loadTasksDone) {
            loadTasksDone = instance.runPendingLoadTask();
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

	public static void drawFrame(Graphics graphics, int frame, int x, int y, int width, int height, int time) {
		byte anchor;
		if (((anchor = frameData[frame][2]) & Graphics.RIGHT) > 0) {
			x += width;
		} else if ((anchor & Graphics.HCENTER) > 0) {
			x += width >> 1;
		}
		if ((anchor & Graphics.BOTTOM) > 0) {
			y += height;
		} else if ((anchor & Graphics.VCENTER) > 0) {
			y += height >> 1;
		}
		drawBlock(graphics, frame, frameData[frame], x, y, time);
	}

	public static boolean hasImage(int frame) {
		if (frameData[frame] != null) {
			return true;
		}
		return false;
	}

	public static int getFrameWidth(int frame) {
		return frameData[frame][6] & 0xff;
	}

	public static int getFrameHeight(int frame) {
		return frameData[frame][7] & 0xff;
	}

	public static Image getImage(int frame, int index) {
		return images[getFrameIndex(frame, index)];
	}

	public static void loadOutfits() {
		try {
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
			stream.skipBytes(3);
			imageHeaders = new byte[imageCount = stream.readUnsignedShort()][];
			imageNeeded = new byte[imageCount];
			images = new Image[imageCount];
			for (int i = 0; i < imageCount; i++) {
				byte[] outfit = new byte[6];
				readFullyChecked(stream, outfit, 2, 3);
				imageHeaders[i] = outfit;
			}
			int frameTotal = stream.readUnsignedShort();
			for (int i = 0; i < frameTotal; i++) {
				byte[] header = new byte[9];
				readFullyChecked(stream, header, 0, 9);
				byte offsetCount = stream.readByte();
				byte[] offsets = new byte[offsetCount * 4];
				readFullyChecked(stream, offsets, 0, offsetCount * 4);
				int imageTotal = stream.readUnsignedShort();
				byte[] indexes = new byte[imageTotal * 2];
				readFullyChecked(stream, indexes, 0, imageTotal * 2);
				// header, offset count, offsets, image count, image indexes
				byte[] frame = new byte[10 + offsetCount * 4 + 2 + imageTotal * 2];
				frameData[i] = frame;
				System.arraycopy(header, 0, frame, 0, 9);
				frame[9] = offsetCount;
				System.arraycopy(offsets, 0, frame, 10, offsetCount * 4);
				frame[10 + offsetCount * 4] = (byte) (imageTotal >> 8);
				frame[10 + offsetCount * 4 + 1] = (byte) imageTotal;
				System.arraycopy(indexes, 0, frame, 10 + offsetCount * 4 + 2, imageTotal * 2);
				int count = getFrameCount(i);
				for (int j = 0; j < count; j++) {
					int image = getFrameIndex(i, j);
					imageHeaders[image][0] = header[0];
					imageHeaders[image][1] = header[1];
					imageHeaders[image][5] = header[8];
				}
			}
			int extraTotal = stream.readUnsignedShort();
			extraData = new byte[extraTotal][];
			for (int i = 0; i < extraTotal; i++) {
				int length = stream.readUnsignedShort() * 3;
				byte[] extra = new byte[length];
				readFullyChecked(stream, extra, 0, length);
				extraData[i] = extra;
			}
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static int prepareImages() {
		int missing = 0;
		for (int i = 0; i < imageCount; i++) {
			imageNeeded[i] = 0;
		}
		for (int frame = 0; frame < frameData.length; frame++) {
			if (isFrameNeeded(frame)) {
				int count = getFrameCount(frame);
				for (int j = 0; j < count; j++) {
					imageNeeded[getFrameIndex(frame, j)] = 1;
				}
			}
		}
		for (int i = 0; i < imageCount; i++) {
			if (imageNeeded[i] == 0) {
				images[i] = null;
			} else if (images[i] == null) {
				missing++;
			}
		}
		loadIndex = 0;
		skipGroup = true;
		return missing;
	}

	// Loads images until one new image is created; returns true once all are done.
	public static boolean loadImages() {
		for (boolean loaded = false; loadIndex < imageCount && !loaded; loaded = loadNextImage()) {}
		if (loadIndex == imageCount) {
			try {
				imageStream.close();
			} catch (Exception e) {}
			imageStream = null;
			return true;
		}
		return false;
	}

	private static boolean loadNextImage() {
		boolean loaded = false;
		try {
			if (imageStream == null) {
				imageStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
				imageStream.skipBytes(5);
			}
			int group = getGroup(loadIndex);
			if (loadIndex != 0 && group != getGroup(loadIndex - 1)) {
				groupLoaded = false;
				if (skipGroup) {
					imageStream.skipBytes(readGroupLength());
				}
				skipGroup = true;
			}
			boolean reuse = canReuseGroup(group, loadIndex);
			if (imageNeeded[loadIndex] == 1 && images[loadIndex] == null) {
				skipGroup = false;
				images[loadIndex] = loadImage(reuse);
				loaded = true;
			}
		} catch (Exception e) {}
		loadIndex++;
		return loaded;
	}

	private static boolean isFrameNeeded(int frame) {
		if (hasImage(frame) && ((getData(6, frame, 0) & loadRequestFlags) != 0 || loadRequestFirstFrame <= frame && frame <= loadRequestLastFrame)) {
			return true;
		}
		return false;
	}

	// True when the group's data is still in the buffer from an earlier image.
	private static boolean canReuseGroup(int group, int image) {
		if (groupLoaded && image > 0 && group == getGroup(image - 1)) {
			if (images[image - 1] != null) {
				return true;
			}
			return canReuseGroup(group, image - 1);
		}
		return false;
	}

	private static int getGroup(int image) {
		byte[] outfit = imageHeaders[image];
		return (outfit[3] & 0xff) << 8 | outfit[4] & 0xff;
	}

	private static int getFrameCount(int frame) {
		byte[] data = frameData[frame];
		int offset = 10 + (data[9] & 0xff) * 4;
		return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
	}

	private static int getFrameIndex(int frame, int index) {
		byte[] data = frameData[frame];
		int offset = 10 + (data[9] & 0xff) * 4 + 2 + index * 2;
		return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
	}

	private static int readGroupLength() throws IOException {
		return imageStream.readUnsignedShort();
	}

	private static Image loadImage(boolean reuse) throws IOException {
		Image image = readImage(reuse);
		loadProgressCounts[1]++;
		return image;
	}

	private static Image readImage(boolean reuse) throws IOException {
		if (!reuse) {
			if ((imageLength = imageStream.readUnsignedShort()) == 0) {
				return null;
			}
			readFullyChecked(imageStream, readBuffer, 0, imageLength);
			groupLoaded = true;
		}
		return decodeImage(readBuffer, imageLength);
	}

	private static void drawBlock(Graphics graphics, int frame, byte[] data, int x, int y, int time) {
		int drawX = x + data[4];
		int drawY = y + data[5];
		int width = data[6] & 0xff;
		int height = data[7] & 0xff;
		byte anchor = data[2];
		int offsetCount = data[9] & 0xff;
		int widget;
		if ((widget = data[8] & 0xff) > 0) {
			drawByType(widget, graphics, drawX, drawY, width, height, time);
			return;
		}
		byte delayCode;
		int delay;
		if (((delayCode = data[3]) & 0x80) != 0) {
			delay = (delayCode & 0x7f) * 10;
		} else {
			delay = delayCode & 0x7f;
		}
		int image = time;
		byte transform = 0;
		if (offsetCount > 0) {
			int offset = 10 + time / delay % offsetCount * 4;
			transform = data[1 + offset];
			drawX += data[2 + offset];
			drawY += data[3 + offset];
			image = data[offset];
		}
		boolean clipped = true;
		Image single = null;
		if (data.length > 10 + offsetCount * 4 + 2 + 3) {
			clipped = false;
		} else {
			single = getImage(frame, 0);
			if (single.getWidth() <= width && single.getHeight() <= height) {
				clipped = false;
			}
		}
		if (clipped) {
			if ((anchor & Graphics.RIGHT) > 0) {
				drawX -= width;
			} else if ((anchor & Graphics.HCENTER) > 0) {
				drawX -= width / 2;
			}
			if ((anchor & Graphics.BOTTOM) > 0) {
				drawY -= height;
			} else if ((anchor & Graphics.VCENTER) > 0) {
				drawY -= height / 2;
			}
			drawFrame(graphics, drawX, drawY, width, height, single, image, transform);
			return;
		}
		Image frameImage = getImage(frame, image);
		// low two bits: rotation in steps of 90 degrees, next two: flip flags
		int manipulation;
		if ((manipulation = (transform & 3) * 90 | (transform & 0xc) << 11) == 0) {
			graphics.drawImage(frameImage, drawX, drawY, anchor);
			return;
		}
		drawTransformed(graphics, frameImage, drawX, drawY, anchor, manipulation);
	}

	private static int drawText(int font, String text, int x, int y, int anchor) {
		GameSettings.drawString(graphics, font, text, x, y, anchor);
		return GameSettings.stringWidth(font, text);
	}

	private static int drawTextTo(int font, Graphics graphics, String text, int x, int y, int anchor) {
		GameSettings.drawString(graphics, font, text, x, y, anchor);
		return GameSettings.stringWidth(font, text);
	}

	private static int drawTextRange(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor) {
		if (length <= 0) {
			return 0;
		}
		if (text instanceof String) {
			// text starting with a \u0001 or \u0002 marker is drawn by drawMarkedText
			if (((String) text).indexOf("\u0001", start) != start && ((String) text).indexOf("\u0002", start) != start) {
				String part = ((String) text).substring(start, start + length);
				GameSettings.drawString(graphics, font, part, x, y, anchor);
				return GameSettings.stringWidth(font, part);
			}
			return instance.drawMarkedText(graphics, text, start, length, x, y, anchor);
		}
		GameSettings.drawChars(graphics, font, (char[]) text, start, length, x, y, anchor);
		return GameSettings.charsWidth(font, (char[]) text, start, length);
	}

	private static int getTextOffset(int font) {
		return 0;
	}

	private static int textWidth(int font, String text) {
		return GameSettings.stringWidth(font, text);
	}

	private static int textRangeWidth(int font, Object text, int start, int length) {
		if (text instanceof String) {
			return GameSettings.stringWidth(font, ((String) text).substring(start, start + length));
		}
		return GameSettings.charsWidth(font, (char[]) text, start, length);
	}

	public static int getFontHeight(int font) {
		return GameSettings.fontHeight(font);
	}

	private static int getCharOffset(int font, char c) {
		return 0;
	}

	private static int charWidth(int font, char c) {
		return GameSettings.charWidth(font, c);
	}

	public static int getDirection() {
		if (isActionDown(Canvas.UP)) {
			return 1;
		}
		if (isActionDown(Canvas.DOWN)) {
			return 4;
		}
		if (isActionDown(Canvas.LEFT)) {
			return 8;
		}
		if (isActionDown(Canvas.RIGHT)) {
			return 2;
		}
		return 0;
	}

	public static boolean isKeyDown(int key) {
		if (key >= 0) {
			if ((keysDown & 1L << key) > 0L) {
				return true;
			}
			return false;
		}
		if ((specialKeysDown & 1L << -key) > 0L) {
			return true;
		}
		return false;
	}

	public static boolean isActionDown(int action) {
		if ((actionsDown & 1L << action) > 0L) {
			return true;
		}
		return false;
	}

	public static void clearActions() {
		actionsDown = 0L;
	}

	public static void clearKeys() {
		keysDown = 0L;
		specialKeysDown = 0L;
	}

	public static int getPressTime() {
		return pressTime;
	}

	public static int getReleaseTime() {
		return releaseTime;
	}

	public static void resetKeyTimes() {
		pressTime = 0;
		releaseTime = 0;
	}

	// Negative when the given press was already seen and has been released or is younger than delay.
	public static int getNewPressTime(int lastPress, int delay) {
		int now = getTick();
		int pressed = getPressTime();
		int released = getReleaseTime();
		if (lastPress == pressed && (pressed < released || now - pressed < delay)) {
			return -pressed;
		}
		return pressed;
	}

	// Applies releases that came in the same tick as their press.
	public static void flushReleased() {
		actionsDown &= ~actionsReleased;
		actionsReleased = 0L;
		keysDown &= ~keysReleased;
		keysReleased = 0L;
		specialKeysDown &= ~specialKeysReleased;
		specialKeysReleased = 0L;
	}

	public static void keyPressed(int key) {
		synchronized (inputLock) {
			if (currentState != 14) {
				// number keys 2, 5 and 8 act as up, fire and down
				switch (key) {
					case Canvas.KEY_NUM2:
						key = -1;
						break;
					case Canvas.KEY_NUM5:
						key = -5;
						break;
					case Canvas.KEY_NUM8:
						key = -2;
						break;
					default:
						break;
				}
			}
			pressTick = tick;
			if (key == 0) {
				return;
			}
			lastKey = key;
			pressTime = getTick();
			if (key >= 0 && key <= 63) {
				keysDown |= 1L << key;
				keysReleased &= ~(1L << key);
			} else if (key < 0 && key >= -63) {
				specialKeysDown |= 1L << -key;
				specialKeysReleased &= ~(1L << -key);
			}
			return;
		}
	}

	private static void processKey(int key) {
		if (GameSettings.resumeMusicPending) {
			GameSettings.resumeMusicPending = false;
			if (currentState != 15 && currentState != 52) {
				GameSettings.playTrack(GameSettings.currentTrack);
			}
		}
		switch (currentState) {
			case 7:
			case 8:
				if (GameSettings.errorText != null && (dialogType == 1 || dialogType == 2 || currentState == 8 && menuMode != 0) && (key == -6 || key == -5 || key == Canvas.KEY_NUM5)) {
					messages = wrapText(GameSettings.errorText, GameSettings.textAreaWidth, 0);
					changeState(55, false);
					return;
				}
				break;
			case 30:
				if (key != -1 && key != Canvas.KEY_NUM2) {
					if (key != -2 && key != Canvas.KEY_NUM8 || ++scrollOffset <= wrappedLineCount - pageSize) {
						break;
					}
					scrollOffset = wrappedLineCount - pageSize;
					break;
				}
				if (--scrollOffset < 0) {
					scrollOffset = 0;
				}
				break;
			case 55:
				if (key == -7) {
					changeState(7, true);
					messages = null;
					return;
				}
				if (key != -1 && key != Canvas.KEY_NUM2) {
					if ((key == -2 || key == Canvas.KEY_NUM8) && ++scrollOffset > wrappedLineCount - pageSize) {
						scrollOffset = wrappedLineCount - pageSize;
					}
				} else if (--scrollOffset < 0) {
					scrollOffset = 0;
					return;
				}
				return;
			default:
				break;
		}
		if (handleSoftKey(key)) {
			return;
		}
		int action;
		if ((action = toGameAction(key)) != 0) {
			actionsDown |= 1L << action;
			actionsReleased &= ~(1L << action);
		}
		handleCodeKey(key);
		if (isInputBlocked()) {
			return;
		}
		if (tryAdvance(key)) {
			return;
		}
		if (action != 0 && handleAction(action)) {
			return;
		}
		triggerSlot(34);
	}

	public static void keyReleased(int key) {
		synchronized (inputLock) {
			if (currentState != 14) {
				switch (key) {
					case Canvas.KEY_NUM2:
						key = -1;
						break;
					case Canvas.KEY_NUM5:
						key = -5;
						break;
					case Canvas.KEY_NUM8:
						key = -2;
						break;
					default:
						break;
				}
			}
			if (key == 0) {
				return;
			}
			releaseTime = getTick();
			// a release in the same tick as its press is kept until flushReleased
			if (tick > pressTick) {
				if (key >= 0 && key <= 63) {
					keysDown &= ~(1L << key);
				} else if (key < 0 && key >= -63) {
					specialKeysDown &= ~(1L << -key);
				}
			} else if (key >= 0 && key <= 63) {
				keysReleased |= 1L << key;
			} else if (key < 0 && key >= -63) {
				specialKeysReleased |= 1L << -key;
			}
			int action;
			if ((action = toGameAction(key)) != 0) {
				if (tick > pressTick) {
					actionsDown &= ~(1L << action);
				} else {
					actionsReleased |= 1L << action;
				}
			}
			return;
		}
	}

	public static int stepIndex(int index, int count, boolean wrap, int step) {
		if (step != 0) {
			index += step;
			count--;
			if (index < 0) {
				if (wrap) {
					index = count;
				} else {
					index = 0;
				}
			}
			if (index > count) {
				if (wrap) {
					index = 0;
				} else {
					index = count;
				}
			}
			clearActions();
		}
		return index;
	}

	public static int stepIndexByInput(int index, int count, boolean wrap) {
		return stepIndex(index, count, wrap, verticalDirection(getDirection()));
	}

	public static int toGameAction(int key) {
		if (key == 0) {
			return Canvas.FIRE;
		}
		if (key == -6) {
			return 0;
		}
		if (key == -7) {
			return 0;
		}
		if (key == Canvas.KEY_NUM7) {
			return Canvas.GAME_A;
		}
		if (key == Canvas.KEY_NUM9) {
			return Canvas.GAME_B;
		}
		if (key == Canvas.KEY_NUM1) {
			return Canvas.GAME_C;
		}
		if (key == Canvas.KEY_NUM3) {
			return Canvas.GAME_D;
		}
		if (key == -5) {
			return Canvas.FIRE;
		}
		if (key == -1) {
			return Canvas.UP;
		}
		if (key == -2) {
			return Canvas.DOWN;
		}
		if (key == -3) {
			return Canvas.LEFT;
		}
		if (key == -4) {
			return Canvas.RIGHT;
		}
		return canvas.getGameAction(key);
	}

	// '*' starts a code, digits add hex digits, '#' applies it
	private static void handleCodeKey(int key) {
		if (key == Canvas.KEY_STAR) {
			enteredCode = 0;
			return;
		}
		if (key == Canvas.KEY_POUND) {
			applyCode(enteredCode);
			enteredCode = -1;
			return;
		}
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			enteredCode = enteredCode << 4 | key - Canvas.KEY_NUM0;
		}
	}

	public static void loadSettingsRecord() {
		loadRecord("hismgamedata");
	}

	public static void loadRecord(String name) {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(name, false)) == null) {
				initRecord(name);
				return;
			}
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				initRecord(name);
				return;
			}
			store.getRecord(1, readBuffer, 0);
			loadRecordData(name, readBuffer, 0);
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			initRecord(name);
			return;
		}
	}

	public static void saveSettingsRecord() {
		saveRecord("hismgamedata");
	}

	public static void saveRecord(String name) {
		try {
			int length = saveRecordData(name, readBuffer, 0);
			RecordStore store;
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
				store.addRecord(readBuffer, 0, length);
			} else {
				store.setRecord(1, readBuffer, 0, length);
			}
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static int getData(int table, int row, int column) {
		if (table == 0 && row >= 52) {
			return -1;
		}
		if (table == 1) {
			if (row > 32) {
				return 2;
			}
			return tableData[table][dataStrides[table] * row + column];
		}
		return tableData[table][dataStrides[table] * row + column];
	}

	public static int getRowCount(int table) {
		return tableData[table].length / dataStrides[table];
	}

	public static void loadDatabase() {
		readResourceIntoBuffer("/db");
		int pos = 3;
		byte tableCount = readBuffer[pos++];
		tableData = new int[tableCount][];
		dataStrides = new int[tableCount];
		for (int table = 0; table < tableCount; table++) {
			byte columns = readBuffer[pos++];
			byte[] widths = new byte[columns];
			for (int column = 0; column < columns; column++) {
				widths[column] = readBuffer[pos++];
			}
			int rows = (readBuffer[pos++] & 0xff) << 8 | readBuffer[pos++] & 0xff;
			int[] cells = new int[rows * columns];
			int index = 0;
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					// big-endian value whose first byte is signed
					int value = 0;
					for (int b = 0; b < widths[column]; b++) {
						int next = readBuffer[pos++];
						if (b > 0) {
							next &= 0xff;
						}
						value = value << 8 | next;
					}
					cells[index++] = value;
				}
			}
			tableData[table] = cells;
			dataStrides[table] = columns;
		}
	}

	public static Image loadImageFile(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static Image decodeImage(byte[] data, int length) {
		return Image.createImage(data, 0, length);
	}

	public static void drawTransformed(Graphics graphics, Image image, int x, int y, int anchor, int manipulation) {
		DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, manipulation);
	}

    /**
     * Draws one cell of a sprite sheet whose frames are laid out row by row in cells of width x
     * height, so the image width must be at least one cell wide or the division by framesPerRow
     * fails. Example: a 64-wide sheet with 16x16 cells has 4 frames per row, so frame 6 comes from
     * srcX 32, srcY 16.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width,
                                 int height, Image image, int frame, int flags) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int imageW = image.getWidth();
        int framesPerRow = imageW / width;
        int srcX = frame % framesPerRow * width;
        int srcY = frame / framesPerRow * height;

        // The clip is narrowed to the cell on screen intersected with the caller's clip, so only
        // this frame shows even though the whole image is drawn; the caller's clip is put back at
        // the end.
        int screenLeft = maxInt(x, clipX);
        int screenTop = maxInt(y, clipY);
        int screenRight = minInt(x + width, clipX + clipW);
        int screenBottom = minInt(y + height, clipY + clipH);
        setClip(graphics, screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);

        int imageH = image.getHeight();
        boolean isRotated = false;
        // With a rotation of 90 or 270 degrees the source rectangle is re-expressed in the rotated
        // image's coordinates, so width and height swap roles in the x and y offsets that follow.
        switch (flags & 3) {
            case 0:
                break;

            case 1:
                isRotated = true;
                int tmp = srcX;
                srcX = srcY;
                srcY = imageW - tmp - width;
                break;

            case 2:
                srcX = imageW - srcX - width;
                srcY = imageH - srcY - height;
                break;

            case 3:
                isRotated = true;
                tmp = srcX;
                srcX = imageH - srcY - height;
                srcY = tmp;
                break;
        }
        // The whole image is drawn at an offset so that the selected cell lands on (x, y); under
        // mirroring the offset is measured from the far edge of the image instead of the near one.
        switch (flags & 12) {
            case 0:
                x -= srcX;
                y -= srcY;
                break;

            case 4:
                x -= isRotated ? (imageH - (srcX + height)) : (imageW - (srcX + width));
                y -= srcY;
                break;

            case 8:
                x -= srcX;
                y -= isRotated ? (imageW - (srcY + width)) : (imageH - (srcY + height));
                break;

            case 12:
                x -= isRotated ? (imageH - (srcX + height)) : (imageW - (srcX + width));
                y -= isRotated ? (imageW - (srcY + width)) : (imageH - (srcY + height));
                break;
        }
        // Low bits select the rotation in 90 degree steps, bits 2-3 the mirroring
        flags = ((flags & 3) * 90) | ((flags & 12) << 11);
        // A plain drawImage is used when there is neither rotation nor mirroring.
        if (flags == 0) {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            drawTransformed(graphics, image, x, y, Graphics.TOP | Graphics.LEFT, flags);
        }
        // Restores the caller's clip, which was read before it was narrowed.
        setClip(graphics, clipX, clipY, clipW, clipH);
    }

    private static void runLoop() {
        // The loop runs while this thread is still the one registered in slot 3; clearing or
        // replacing that slot ends it.
        while (!isThreadStale(3)) {
            long timeNow = System.currentTimeMillis();
            updateFrame();
            // Sleeps only for what remains of frameDelay after the update. If the update took
            // longer, the negative argument makes sleep throw, and the catch turns that into no
            // wait.
            int diff = (int) (System.currentTimeMillis() - timeNow);
            canvas.repaintNow();
            try {
                Thread.sleep(frameDelay - diff);
            } catch (Exception e) {
            }
        }
        exitGame();
    }

    private static void startMainThread() {
        startThread(3);
    }

    private static void stopMainThread() {
        clearThread(3);
    }

    private static void paintFrame(Graphics graphics, int width, int height) {
        setClip(graphics, 0, 0, width, height);
        paintState(graphics);
        updateSplash();
    }

    /**
     * -6, -7 and -8 are the soft-key codes. When the first slot tried does not accept the press,
     * the other slot is used, and any of the three keys counts as handled.
     */
    private static boolean handleSoftKey(int key) {
        if (key == -6) {
            if (selectSlot(0)) {
                return true;
            }
            selectSlot(5);
        } else if (key == -7) {
            if (selectSlot(1)) {
                return true;
            }
            selectSlot(3);
        } else if (key == -8) {
            selectSlot(3);
        } else {
            return false;
        }
        return true;
    }

    public static void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    public static void restoreClip(Graphics graphics) {
        setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static void setClip(Graphics graphics, int x, int y,
                                int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static void clipRect(Graphics graphics, int x, int y,
                                 int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public static void drawLine(Graphics graphics, int x1, int y1,
                                 int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void fillRect(Graphics graphics, int x, int y,
                                 int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    // Blends two RGB colours, alpha in 0..256; red and blue are handled together
    public static int blendColor(int c0, int c1, int alpha) {
        // Red and blue sit 16 bits apart, so one multiply blends both without their products
        // overlapping; green is blended on its own. Alpha 0 gives c0 and alpha 256 gives c1.
        return (c0 & 0xff00ff) + (alpha * ((c1 & 0xff00ff) - (c0 & 0xff00ff)) >> 8) & 0xff00ff | (c0 & 0xff00) + (alpha * ((c1 & 0xff00) - (c0 & 0xff00)) >> 8) & 0xff00;
    }

    public static int scaleColor(int c, int value) {
        // Multiplies each channel by value and divides by 256; the masks keep each product inside
        // its own channel before the final shift right by 8.
        return ((c & 0xff00ff) * value & ~0xff00ff | (c & 0xff00) * value & 0xff0000) >>> 8;
    }

    public static GameSettings currentPage() {
        int entry;
        // Low byte 1 marks a page, the next byte holds its slot
        if (((entry = getData(0, getCurrentState(), 2)) & 0xff) != 1) {
            return null;
        }
        return settingsSlots[entry >> 8 & 0xff];
    }

    public static GameSettings titledPage() {
        GameSettings page = currentPage();
        int textId;
        String title;
        // A title id of 0 means the title comes from the screen itself; otherwise the text index
        // is 55 + id. This assumes currentPage returned a page, since page is used without a null
        // check.
        if ((textId = getData(0, getCurrentState(), 2) >> 16 & 0xff) == 0) {
            title = instance.screenTitle();
        } else {
            title = getString(55 + textId);
        }
        page.setTitle(title);
        return page;
    }

    public static void registerPage(GameSettings page, int index, long style, int selection, int first, int step) {
        page.configure(style, selection, first, step);
        settingsSlots[index] = page;
    }

    public static void drawWrappedText(Graphics graphics, int x, int y, int width, int height, String text,
                                       int headingFont, int bodyFont, int anchor) {
        int textHeight = layoutLines(width, height, text, headingFont, bodyFont);
        int start = 0;
        int lineFont = -1;
        // lineLengths holds at most 20 lines, and a negative entry marks the end of the laid-out
        // text.
        for (int line = 0; line < lineLengths.length; line++) {
            short length;
            if ((length = lineLengths[line]) < 0) {
                return;
            }
            int advance = getFontHeight(lineFont = pickLineFont(lineFont, text, start, headingFont, bodyFont));
            // The vertical anchor is applied once, on the first line: VCENTER centres the whole
            // block and BOTTOM aligns it to the bottom.
            if (line == 0) {
                if ((anchor & Graphics.VCENTER) != 0) {
                    y = y + height / 2 - textHeight / 2 + advance / 2;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y = y + height - textHeight + advance;
                }
            }
            drawTextLine(graphics, lineFont, text, start, length, -1, x, y, anchor, false, width);
            y += advance;
            start += length;
        }
    }

    // Number of characters from start that fit on one line of maxWidth
    public static int lineBreakLength(int font, int maxWidth, String text, int start) {
        int textLength;
        // Returns 0 for empty text or a start at or past the end.
        if ((textLength = text.length()) >= 1 && start < textLength) {
            int breakAt = -1;
            boolean forcedBreak = false;
            int pos = start;
            int gap = 0;
            scanAlignmentTag(text, Math.min(start + 2, textLength - 1));
            int lineWidth;
            // An "{i}" paragraph is indented by a tenth of the screen width, which reduces the
            // room left on the line.
            if ('i' == tagChar) {
                lineWidth = GameSettings.screenWidth / 10;
            } else {
                lineWidth = 0;
            }
            // The gap of the previous character is added before this character's width, so the
            // last character's gap never counts.
            while (!forcedBreak && lineWidth < maxWidth && pos < textLength) {
                lineWidth += gap;
                char c = text.charAt(pos);
                gap = getCharOffset(font, c);
                if (c == '{') {
                    pos++;
                    // A tag's characters add no width, but "{t}" advances to the next tab stop,
                    // spaced at a tenth of the screen width.
                    for (; c != '}' && pos < textLength; pos++) {
                        if ((c = text.charAt(pos)) == 't') {
                            int tab = GameSettings.screenWidth / 10;
                            lineWidth = (lineWidth / tab + 1) * tab;
                        }
                    }
                    if (pos < textLength) {
                        int widthBefore = lineWidth + gap;
                        c = text.charAt(pos);
                        gap = getCharOffset(font, c);
                        lineWidth = widthBefore + charWidth(font, c);
                    }
                } else {
                    lineWidth += charWidth(font, c);
                }
                if (c != ' ' && c != '\t') {
                    // A hyphen that still fits is remembered as a break point, and the line
                    // continues past it.
                    if (c == '-' && lineWidth < maxWidth) {
                        breakAt = pos;
                        pos++;
                        continue;
                    }
                    // '|' ends a paragraph and forces a line break right after it.
                    if (c == '|') {
                        forcedBreak = true;
                        pos++;
                        continue;
                    }
                    if (0 < lineWidth && lineWidth < maxWidth) {
                        pos++;
                    }
                    continue;
                }
                // Do not break before punctuation or between two numbers
                if (pos < textLength - 1) {
                    char next;
                    if ((next = text.charAt(pos + 1)) >= '0' && next <= '9') {
                        char prev;
                        if (pos > 0 && ((prev = text.charAt(pos - 1)) < '0' || prev > '9')) {
                            breakAt = pos;
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakAt = pos;
                    }
                } else {
                    breakAt = pos;
                }
                pos++;
            }
            // Trailing spaces are taken into the current line so the next line does not begin with
            // blanks.
            if (!forcedBreak && pos < textLength) {
                char c;
                if ((c = text.charAt(pos)) == ' ' || c == '\t') {
                    for (; pos < textLength && ((c = text.charAt(pos)) == ' ' || c == '\t'); pos++) {
                    }
                    return pos - start;
                }
                // When the text overflows, the line is cut after the last allowed break; if there
                // was none, it is cut where the width ran out.
                if (breakAt > -1) {
                    pos = breakAt + 1;
                }
            }
            return pos - start;
        }
        return 0;
    }

    public static void drawTextLines(Graphics graphics, int x, int y, String text, int start, short[] lengths,
                                     int visibleLength, int first, int count, int headingFont, int bodyFont,
                                     int anchor) {
        int pos = start;
        int lineFont = -1;
        for (int line = 0; line < count; line++) {
            short length = lengths[first + line];
            // The alignment tag of each line's paragraph is set before the line is drawn, because
            // drawTextLine reads tagChar.
            scanAlignmentTag(text, pos + length - 2);
            lineFont = pickLineFont(lineFont, text, pos, headingFont, bodyFont);
            drawTextLine(graphics, lineFont, text, pos, length, visibleLength, x, y, anchor, false,
                    getFontHeight(lineFontId()));
            y = y + getFontHeight(lineFont);
            pos += length;
            // Drawing stops as soon as the next line would reach the bottom of the clip.
            if (y + GameSettings.fontHeight(lineFont) >= clipHeight) {
                return;
            }
        }
    }

    // A "{h}" tag at the start of a paragraph selects the heading font
    public static int pickLineFont(int previousFont, String text, int start, int headingFont, int bodyFont) {
        // With no font yet, scans back to the start of the paragraph and looks for a "{h}" tag
        // there. After that, a line keeps the previous font unless it starts right after a '|'.
        if (previousFont < 0) {
            if (text.length() - start > 2) {
                char charAfter = text.charAt(start + 1);
                char charAfterNext = text.charAt(start + 2);
                for (int i = start; i >= 0; i--) {
                    char c;
                    if ((c = text.charAt(i)) == '{' && charAfter == 'h' && charAfterNext == '}') {
                        return headingFont;
                    }
                    if (c == '|') {
                        return bodyFont;
                    }
                    charAfterNext = charAfter;
                    charAfter = c;
                }
            }
            return bodyFont;
        }
        if (start > 0 && text.charAt(start - 1) != '|') {
            return previousFont;
        }
        if (text.length() - start > 2 && text.charAt(start) == '{' && text.charAt(start + 1) == 'h'
                && text.charAt(start + 2) == '}') {
            return headingFont;
        }
        return bodyFont;
    }

    public static int findTag(String text, char tag, int from, int to) {
        // Only tags whose opening brace lies before to - 2 are matched, so the whole
        // three-character tag falls before to.
        for (int open = text.indexOf('{', from); open >= from && open < to - 2; open = text.indexOf('{',
                open + 3)) {
            if (text.charAt(open + 1) == tag && text.charAt(open + 2) == '}') {
                return open;
            }
        }
        return -1;
    }

    // Fills lineLengths for up to 20 lines and returns the total height
    public static int layoutLines(int maxWidth, int maxHeight, String text, int headingFont, int bodyFont) {
        int totalHeight = 0;
        int pos = 0;
        int line = 0;
        int lineFont = -1;
        // Layout stops at 20 lines, at the end of the text, or once maxHeight is reached; the
        // remaining entries are set to -1 as the end marker.
        while (line < lineLengths.length && pos < text.length() && totalHeight < maxHeight) {
            int advance = getFontHeight(lineFont = pickLineFont(lineFont, text, pos, headingFont, bodyFont));
            lineLengths[line] = (short) lineBreakLength(lineFont, maxWidth, text, pos);
            totalHeight += advance;
            pos += lineLengths[line];
            line++;
        }
        for (; line < lineLengths.length; line++) {
            lineLengths[line] = -1;
        }
        return totalHeight;
    }

    private static void drawTextLine(Graphics graphics, int font, String text, int start, int length,
                                     int visibleLength, int x, int y, int anchor, boolean nested, int areaWidth) {
        int fullLength = length;
        if (visibleLength >= 0) {
            length = visibleLength;
        }
        char c;
        // Trailing blanks and '|' are not drawn; when visibleLength is non-negative, only that
        // many characters are shown.
        for (; length > 0 && ((c = text.charAt(start + length - 1)) == ' ' || c == '\t' || c == '|'); length--) {
        }
        int end = start + length;
        int tagPos;
        // Text after a "{r}" tag is drawn right-aligned
        if ((tagPos = findTag(text, 'r', start, end)) >= start) {
            // The part up to and including "{r}" is drawn here, and the rest is drawn right-aligned
            // by the recursive call below.
            end = tagPos + 3;
        }
        if (tagChar != '\0') {
            if (tagChar == 'c') {
                // "{c}" forces horizontal centring; any other tag forces left alignment, with
                // "{i}" also indenting.
                anchor = (anchor | Graphics.HCENTER) & ~(Graphics.LEFT | Graphics.RIGHT);
            } else {
                anchor = (anchor | Graphics.LEFT) & ~(Graphics.HCENTER | Graphics.RIGHT);
                if (tagChar == 'i') {
                    x += GameSettings.screenWidth / 10;
                }
            }
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            if (visibleLength < 0) {
                x += areaWidth / 2;
            } else {
                // Text that is only partly revealed is centred by the width of the full line, so
                // the text does not shift as more characters appear.
                x = (areaWidth - textRangeWidth(font, text, start, fullLength)) / 2 + 2;
                anchor &= ~Graphics.HCENTER;
            }
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += areaWidth;
        }
        int segmentStart = start;
        for (int open = text.indexOf('{', segmentStart); open >= 0 && open < end; open = text.indexOf('{',
                segmentStart)) {
            x += drawTextRange(font, graphics, text, segmentStart, open - segmentStart, x, y, anchor);
            // An unclosed brace ends the line at the brace.
            if ((segmentStart = text.indexOf('}', segmentStart)) < 0 || segmentStart >= end) {
                segmentStart = end;
                break;
            }
            if (text.charAt(segmentStart - 1) == 't') {
                int tab = GameSettings.screenWidth / 10;
                x = (x / tab + 1) * tab;
            }
            segmentStart++;
        }
        drawTextRange(font, graphics, text, segmentStart, end - segmentStart, x, y, anchor);
        if (end < start + length) {
            drawTextLine(graphics, font, text, end, length + start - end, visibleLength, 0, y,
                    Graphics.TOP | Graphics.RIGHT, nested, areaWidth);
        }
    }

    // Finds the alignment tag ({l}, {c} or {i}) of the paragraph that contains the given position
    private static void scanAlignmentTag(String text, int from) {
        // Scanning stops at the paragraph's '|', so a tag only applies within its own paragraph.
        for (int i = from; i >= 0; i--) {
            char c;
            if ((c = text.charAt(i)) == '|') {
                tagChar = '\0';
                return;
            }
            char tag;
            if (c == '}' && i > 1 && text.charAt(i - 2) == '{'
                    && ((tag = text.charAt(i - 1)) == 'l' || tag == 'c' || tag == 'i')) {
                tagChar = tag;
                return;
            }
        }
        tagChar = '\0';
    }

    private GameSettings newPage() {
        return createPage();
    }

    private static GameSettings createPage() {
        GameSettings page = new GameSettings(0);
        page.enabled = true;
        return page;
    }

    private static void initPages() {
        registerPage(instance.newPage(), 0, GameSettings.defaultStyle, 0, 0, 10);
        registerPage(instance.newPage(), 1, GameSettings.defaultStyle, 0, 0, 10);
        registerPage(instance.newPage(), 2, GameSettings.defaultStyle, 0, 0, 10);
        registerPage(instance.newPage(), 3, GameSettings.defaultStyle, 0, 0, 10);
        registerPage(instance.newPage(), 4, GameSettings.defaultStyle, 0, 0, 10);
    }

    private String screenTitle() {
        switch (getCurrentState()) {
            case 4:
                return getSelectedHelpText();
            case 10:
                return getNoteCountText();
            case 13:
                return buildAccuracyText();
            case 20:
                return describe();
            case 21:
                return "";
            case 24:
                return getModeHelpText();
            case 25:
                return "";
            case 39:
                return buildVersionText();
            case 42:
                return buildVersionText();
            case 44:
                return buildModeHelpText();
            default:
                return null;
        }
    }

    public static int currentSelection() {
        switch (getCurrentState()) {
            case 7:
                return selectedMode;
            case 8:
                return selectedLevel;
            case 37:
                return difficultySetting;
            default:
                return helpTopic();
        }
    }

    public static void setCurrentSelection(int value) {
        int previous = currentSelection();
        switch (getCurrentState()) {
            case 7:
                selectedMode = value;
                break;
            case 8:
                selectedLevel = value;
                break;
            case 37:
                difficultySetting = value;
                break;
            default:
                setHelpTopic(value);
                break;
        }
        if (value != previous) {
            onSelectionChanged();
        }
    }

    public static int selectionLimit() {
        switch (getCurrentState()) {
            case 7:
                return modeCount();
            case 8:
                return levelListSize();
            case 37:
                return difficultyCount();
            default:
                return helpTopicCount();
        }
    }

    public static int optionValue(int index) {
        return getQueueItem(index);
    }

    public static String selectionLabel(int index) {
        switch (getCurrentState()) {
            case 7:
                return modeName(index);
            case 8:
                return levelListLabel(index);
            case 37:
                return difficultyLabel(index);
            default:
                return helpTopicName(index);
        }
    }

    private void runTask(int index) {
        switch (index) {
            case 0:
                loadResources();
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                runLoop();
                break;
            default:
                break;
        }
    }

    public void run() {
        int index;
        synchronized (threads) {
            // Each thread finds its task by its slot in threads; a thread that was never
            // registered does nothing.
            if ((index = findThreadIndex()) == -1) {
                return;
            }
        }
        try {
            runTask(index);
        } catch (Exception e) {
        }
        synchronized (threads) {
            // A slot is cleared only if it still holds this thread, so a replacement thread
            // registered meanwhile is not removed.
            if (!isThreadStale(index)) {
                clearThread(index);
            }
        }
    }

    public static boolean isThreadStale(int index) {
        boolean result;
        synchronized (threads) {
            result = threads[index] != Thread.currentThread();
        }
        return result;
    }

    public static void clearThread(int index) {
        synchronized (threads) {
            threads[index] = null;
        }
    }

    public static void startThread(int index) {
        startThreadWithPriority(index, Thread.MIN_PRIORITY);
    }

    public static void startThreadWithPriority(int index,
                                               int priority) {
        Thread thread = new Thread(instance);
        thread.setPriority(priority);
        // The slot is registered before start so that run can find its index.
        synchronized (threads) {
            threads[index] = thread;
        }
        thread.start();
    }

    private static int findThreadIndex() {
        Thread current = Thread.currentThread();
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] == current) {
                return i;
            }
        }
        return -1;
    }

    public void destroyApp(boolean unconditional) {
    }

    public void startApp() {
        startGame();
    }

    private static void showSplash() {
        drawSplashStep();
    }

    private void loadResources() {
        if (startedLoad) {
            return;
        }
        startedLoad = true;
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/lang"));
        try {
            GameSettings.languages = GameSettings.readStrings(stream);
            GameSettings.languageCount = 0;
            // Keep only the languages whose text file is present
            for (int i = 0; i < GameSettings.languages.length; i++) {
                try {
                    DataInputStream textStream = new DataInputStream(getClass().getResourceAsStream("/text__" + GameSettings.languages[i] + ".txt"));
                    textStream.close();
                    System.gc();
                } catch (Exception e) {
                    GameSettings.languages[i] = null;
                    continue;
                }
                GameSettings.languages[GameSettings.languageCount++] = GameSettings.languages[i];
            }
        } catch (Exception e) {

        } finally {
            try {
                stream.close();
            } catch (Exception e) {

            }
        }

        loadGameData();
        stateSlotMasks[2] = 4354212112L;
        loadOutfits();

        initPages();

        // Keeps the loading screen up until progress reaches 6000, skipping waits shorter than
        // 100.
        int remaining = 6000 - getProgress();
        if (remaining >= 100) {
            try {
                Thread.sleep(remaining);
            } catch (Exception e) {
            }
        }

        // The state change is made under lock, so it does not run in the middle of a paint or a
        // frame step that also hold it.
        synchronized (lock) {
            triggerSlot(0x27);
        }
    }

    public static void loadSplashImages() {
        splashImages = new Image[2];
        splashImages[0] = loadImageFile("/splash.png");
        splashImages[1] = loadImageFile("/splash.png2");
        loadStateTable(canvas);
    }

    private static void drawSplashStep() {
        if (splashIndex < splashImages.length) {
            int now = getProgress();
            // Each splash image is drawn once and then released. The next image follows after 3000
            // of progress has passed since it was shown.
            if (splashImages[splashIndex] != null) {
                clearScreen();
                graphics.drawImage(splashImages[splashIndex], GameSettings.screenWidth / 2, GameSettings.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                splashImages[splashIndex] = null;
                splashStart = now;
                return;
            }
            if (isFullRedraw()) {
                clearScreen();
            }
            if (now - splashStart > 3000) {
                splashIndex++;
            }
            return;
        }
        clearScreen();
    }

    private static void clearScreen() {
        setClip(graphics, 0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        graphics.setColor(0xffffff);
        fillRect(graphics, 0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
    }

    public void pauseApp() {
        synchronized (lock) {
        }
    }

    public static void updateFrame() {
        frameCounter++;
        if (!isSuspended()) {
            if (pendingStep != 0) {
                stepHelpTopic(pendingStep);
                pendingStep = 0;
            }
            updateCore();
            stepState();
            releaseKeys();

            // A queued track is started on the update thread and then cleared, so it is started
            // only once.
            if (queuedTrack != -1) {
                GameSettings.applySetting(queuedTrack);
                queuedTrack = -1;
            }
        }
    }

    public static void onShow() {
        synchronized (lock) {
            if (isSuspended()) {
                resume();
                switch (currentState) {
                    case 0x0e:
                    case 0x10:
                        changeState(0x0f, false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static void requestSleep() {
        if (currentState == 0) {
            return;
        }
        synchronized (lock) {
            GameSettings.pendingSleep = true;
            suspendGame();
        }
    }

    public static void resume() {
        resumeIfSuspended();
    }

    public static void syncFrame(Graphics graphics, int width, int height) {
        synchronized (lock) {
            paintFrame(graphics, width, height);
        }
    }

    public static boolean isSuspended() {
        if (appState == 2) {
            return true;
        }
        return false;
    }

    public static void resumeIfSuspended() {
        clearActions();
        resetKeyTimes();
        // The main loop thread is restarted only if its slot is empty. The timeout is reset except
        // in the listed states or when a sleep is pending.
        if (appState == 2) {
            appState = 1;
            flushCore();
            if (threads[3] == null) {
                startMainThread();
            }
            if (currentState != 0x00
                    && currentState != 0x0e
                    && currentState != 0x2c
                    && currentState != 0x0f
                    && !GameSettings.pendingSleep) {
                setPending(GameSettings.resumeSlot);
            }
            markDirty(true);
        }
    }

  public static void suspendGame()
  {
    // After destroy, suspending is ignored.
    if(destroyed)
      return;
    else if(GameSettings.resumeTarget != -1)
      GameSettings.activeTarget = GameSettings.resumeTarget;
    markDirty(true);
    appState = 2;
  }

  private void stopGame(boolean flag)
  {
    // The update and repaint run under the same lock as startup, so they never overlap it.
    synchronized(lock)
    {
      updateCore();
      stopMainThread();
      // State 48 skips the display refresh.
      if(getCurrentState() == 48)
        return;
      refreshDisplay();
    }
  }

  private void startGame()
  {
    synchronized(lock)
    {
      // Runs only from state 0; setting 2 first stops a repeated start from loading resources
      // twice.
      if(appState == 0)
      {
        appState = 2;
        attach(this);
        loadDatabase();
        startThread(0);
        display.setCurrent(canvas);
        // Screen size is read after the canvas is made current, because it may change once the
        // canvas is shown.
        GameSettings.screenWidth = MainCanvas.instance.getWidth();
        GameSettings.screenHeight = MainCanvas.instance.getHeight();
        GameSettings.updateWidth();
        GameSettings.updateHeight();
        initSettings();
        loadSplashImages();
      }
    }
  }

  public static int getTick()
  {
    return engine.tick;
  }

  /**
   * The progress value is capped at the state's duration, so it never runs past 100%.
   */
  public static int getProgress()
  {
    return minInt(getTick() - baseTick, endTick - baseTick);
  }

  public static int getDuration()
  {
    return endTick - baseTick;
  }

  public static int getCurrentState()
  {
    return currentState;
  }

  public static GameSettings getCoreState()
  {
    return engine;
  }

  public static String getLeftSoftKeyLabel()
  {
    int slot;
    if((slot = categorySlots[0]) == -128)
      slot = categorySlots[5];
    if(slot == -128)
      return null;
    else
      return getMenuLabel(slot);
  }

  public static String getRightSoftKeyLabel()
  {
    int slot;
    if((slot = categorySlots[1]) == -128)
      slot = categorySlots[3];
    if(slot == -128)
      return null;
    else
      return getMenuLabel(slot);
  }

  public static boolean selectSlot(int category)
  {
    int slot;
    if((slot = categorySlots[category]) == -128)
      return false;
    else
    {
      triggerSlot(slot);
      return true;
    }
  }

  public static int getQueueSize()
  {
    return queueLength;
  }

  public static int getCursor()
  {
    return stateCursors[currentState];
  }

  public static void setCursor(int cursor)
  {
    stateCursors[currentState] = cursor;
    markDirty(false);
  }

  public static String getSlotText(int index)
  {
    return getMenuLabel(queue[index]);
  }

  public static int getQueueItem(int index)
  {
    if(queueLength <= index)
      return -128;
    else
      return queue[index];
  }

  /**
   * A full redraw request stays set until the next paint, even if later calls pass false.
   */
  public static void markDirty(boolean full)
  {
    dirty = true;
    if(fullRedraw || full)
      fullRedraw = true;
    else
      fullRedraw = false;
  }

  /**
   * Bits 0-7 of the second table word mark states that repaint on every frame.
   */
  private static boolean needsRepaint()
  {
    if(dirty || (getData(0, currentState, 1) & 0xff) != 0 || hasOverlay())
      return true;
    else
      return false;
  }

  public static boolean isFullRedraw()
  {
    return (lastFullRedraw || hasOverlay());
  }

  public static void flushCore()
  {
    engine.flush();
  }

  public static void updateCore()
  {
    engine.step();
  }

  /**
   * Error handling may replace the target with state 55; it then forces back false so the caller's
   * state is recorded for return.
   */
  private static void changeState(int target, boolean back)
  {
    if(GameSettings.errorText != null && target == 20 && messageLevel >= 2)
    {
      messages = wrapText(GameSettings.errorText, GameSettings.textAreaWidth, 0);
      // Blocks, pumping events, until isAttract is set.
      do
        instance.sleepFrame();
      while(!isAttract);
      target = 55;
      back = false;
    }
    else if(target == 30)
    {
      messages = wrapText(getString(15), GameSettings.textAreaWidth, 0);
    }
    else if(target == 13 && GameSettings.errorText != null && messageLevel > 2)
    {
      messages = wrapText(GameSettings.errorText, GameSettings.textAreaWidth, 0);
      back = false;
      target = 55;
    }

    int oldState = currentState;

    // A back step keeps the target's recorded return state.
    if(!back)
      returnStates[target] = oldState;

    // While true, refreshLayout does nothing, so the slot list is not rebuilt halfway through the
    // switch.
    changingState = true;

    // The old state is left before currentState changes, so its exit op reads the old state's
    // table row.
    unloadState();
    currentState = target;
    enterState();
    changingState = false;

    // A real state change forces a full redraw; re-entering the same state only marks it dirty.
    if(oldState != target)
      markDirty(true);
    else
      markDirty(false);
  }

  private static boolean trySlot(int category)
  {
    if(categorySlots[category] != -128)
    {
      selectSlot(category);
      clearActions();
      return true;
    }
    else
      return false;
  }

  public static boolean handleAction(int action)
  {
    if(action == Canvas.FIRE)
    {
      if(trySlot(5))
        return true;
    }
    else if(action == -8)
    {
      if(trySlot(4))
        return true;
    }

    if(triggerSlot(-action))
      return true;
    else
      return false;
  }

  public static void setPending(int slot)
  {
    pendingAction = slot;
  }

  public static boolean firePendingAction()
  {
    if(pendingAction != -1)
    {
      return triggerSlot(pendingAction);
    }
    return false;
  }

  /**
   * Clears pendingAction before anything else, so a slot run from firePendingAction fires once.
   */
  public static boolean triggerSlot(int slot)
  {
    pendingAction = -1;
    int oldState;
    // Wraps the widget cursor and stores the setting only when the cursor actually moved.
    if(widgetCount > 0 && lastCursor != (lastCursor = stepIndexByInput(lastCursor, widgetCount, true)))
    {
      markDirty(false);
      setCurrentSelection(lastCursor);
    }

    // When the active page's selection equals this slot, the page handles it and the table lookup
    // is skipped.
    if(activePage != null && activePage.getSelection() == slot)
    {
      activePage.pageDown();
      updateSelection();
      return true;
    }

    oldState = currentState;
    int slotValue;
    // A slot value packs three fields: bits 0-7 the condition, bits 8-15 the op, bits 16 and up
    // the result passed to dispatchResult.
    if(checkCondition((slotValue = getSlotValue(slot)) & 0xff))
    {
      runOp(slotValue >> 8 & 0xff);
      // When the op itself changed state, the stale result is dropped so the new state is not
      // overridden.
      if(oldState == currentState)
        return dispatchResult(slotValue >> 16);
      else
        return false;
    }
    else
      return false;
  }

  private static void runOp(int op)
  {
    switch(op)
    {
    case 0:
    default:
      break;

    case 1:
      startTitle();
      break;

    case 2:
      handleNextLevel();
      break;

    case 3:
      startLevel();
      break;

    case 4:
      stopAll();
      break;

    case 5:
      initDefaults();
      break;

    case 6:
      clearNotes();
      break;

    case 7:
      instance.updateCoreLoading();
      break;

    case 8:
      updatePlay();
      break;

    case 9:
      instance.loadTextResources();
      break;

    case 12:
      finishMenu();
      break;

    case 13:
      finishLevel();
      break;

    case 14:
      instance.updateModeLoading();
      break;

    case 15:
      instance.updateExtraLoading();
      break;

    case 16:
      resetTrack();
      break;

    case 17:
      instance.updateModeAndExtraLoading();
      break;

    case 18:
      instance.updateCoreAndExtraLoading();
      break;

    case 11:
      saveGameFile();
      break;

    case 10:
      handleLevelEnd();
      break;

    case 27:
      saveSettingsRecord();
      break;

    case 28:
      instance.sleepFrame();
      break;

    case 29:
      instance.clearKeys();
      break;

    case 30:
      finishAndShowError();
      break;

    case 31:
      break;

    case 22:
      showDemoMessage();
      break;

    case 25:
      instance.initSettings();
      break;

    case 26:
      instance.resetMessageState();
      break;

    case 19:
      recordBestScore();
      break;

    case 20:
      break;

    case 21:
      break;

    case 23:
      resumeGame();
      break;

    case 24:
      pauseGame();
      break;

    case 32:
      toggleMusic();
      break;

    case 33:
      resetState();
      break;

    case 34:
      toggleSoundOnLeftRight();
      break;

    case 35:
      saveDifficulty();
      break;

    case 36:
      restoreDifficulty();
      break;

    case 37:
      pausePlayback();
      break;
    }
  }

  private static void applyOp(int op)
  {
    if(op == 255)
      return;
    else
      runOp(op);
  }

  private static void triggerCursorSlot()
  {
    triggerSlot(queue[stateCursors[currentState]]);
  }

  /**
   * Result codes: 0 does nothing and returns false; -3 returns true with no action; -2 fires the
   * slot under the cursor; -1 stops the game; -4 goes back to the state recorded on entry; 52
   * and up run a sub-state; anything else enters that state.
   */
  private static boolean dispatchResult(int result)
  {
    if(result == 0)
      return false;
    else if(result == -3)
      return true;
    else if(result == -2)
      triggerCursorSlot();
    else if(result == -1)
      instance.stopGame(true);
    else if(result == -4)
      changeState(returnStates[currentState], true);
    else if(result >= 52)
      runSubState(result);
    else
      changeState(result, false);
    return true;
  }

  private static void exitGame()
  {
    currentState = 0;
    clearSlots();
    instance.notifyDestroyed();
  }

  /**
   * Scans table 3 from the sub-state's first row and takes the first row whose condition holds. It
   * loops forever unless some row matches, so the last row of each group must be unconditional.
   */
  private static void runSubState(int subStateId)
  {
    int row = getData(2, subStateId - 52, 0);
    do
    {
      int entry;
      if(checkCondition((entry = getData(3, row, 0)) & 0xff))
      {
        runOp(entry >> 8 & 0xff);
        // Uses >>> here, unlike the >> in triggerSlot, so a set top bit gives a large positive
        // result instead of a negative code.
        dispatchResult(entry >>> 16);
        return;
      }
      row++;
    } while(true);
  }

  // values above 127 negate the condition
  private static boolean checkCondition(int condition)
  {
    boolean holds = true;
    switch(condition & 0x7f)
    {
    case 1:
      holds = Main.instance.hasSelection();
      break;

    case 2:
      holds = Main.instance.isGetMoreEnabled();
      break;

    case 3:
      holds = Main.instance.canContinue();
      break;

    case 4:
      holds = Main.instance.isUnlocked();
      break;

    case 5:
      holds = Main.instance.isModeCompleted();
      break;

    case 6:
      holds = Main.instance.isLastStage();
      break;

    case 7:
      holds = Main.instance.isSoundEnabled();
      break;

    case 8:
      holds = Main.instance.isNewBestScore();
      break;

    case 9:
      holds = Main.instance.isOutOfEnergy();
      break;
    }
    if(condition > 127)
    {
      if(!holds)
        return true;
      else
        return false;
    }
    else
      return holds;
  }

  /**
   * prevTick is updated before the early return, so the timeout check in stepState sees the latest
   * tick even on frames that skip drawing.
   */
  public static void paintState(Graphics g)
  {
    prevTick = getTick();

    if(!needsRepaint())
      return;

    // Flags are cleared before drawing, so a markDirty raised while painting schedules another
    // frame instead of being lost.
    dirty = false;
    lastFullRedraw = fullRedraw;
    fullRedraw = false;

    beginPaint(g);

    switch(currentState)
    {
    case 2:
      paintMenu();
      break;

    case 3:
      paintTitledMenu();
      break;

    case 4:
      paintTopicHeaderWithSoftkeys();
      break;

    case 5:
      paintHelpScreen();
      break;

    case 6:
      paintRowHeader();
      break;

    case 7:
      instance.paintBestScoresScreen();
      break;

    case 8:
      paintQuestionPageWithSoftkeys();
      break;

    case 9:
      paintLoadingScreen();
      break;

    case 10:
      paintLevelHeaderWithSoftkeys();
      break;

    case 11:
    case 12:
    case 14:
      paintResetScreen();
      break;

    case 13:
      paintSecondaryHeader();
      break;

    case 15:
      paintScrollText();
      break;

    case 16:
      paintHintScreen();
      break;

    case 17:
      paintLevelScreen();
      break;

    case 18:
    case 19:
      paintLabelScreen();
      break;

    case 20:
      paintCompletedScreen();
      break;

    case 21:
      paintEmptyLabelScreen();
      break;

    case 22:
      paintWaitNoteAlt();
      break;

    case 23:
      paintLevelHeader();
      break;

    case 24:
      paintModeHeaderWithSoftkeys();
      break;

    case 25:
      paintEmptyLabelScreen();
      break;

    case 26:
    case 27:
      paintLoadingScreen();
      break;

    case 28:
      paintWaitNoteAlt();
      break;

    case 29:
      paintNoticeScreen();
      break;

    case 30:
      if(isOutOfEnergy())
        resetAndShowText(getString(0));
      // State 30 leaves itself straight from paint, changing state while painting.
      changeState(GameSettings.returnState, true);
      drawScrollList();
      break;

    case 32:
      paintFirstNote();
      break;

    case 33:
      paintLoadingScreen();
      break;

    case 34:
      paintQuestionPage();
      break;

    case 35:
      paintFirstTwoLines();
      break;

    case 37:
      paintPromptPageWithSoftkeys();
      break;

    case 38:
      paintBlankScreen();
      break;

    case 39:
      paintNoteScreen();
      break;

    case 40:
      paintModeHeader();
      break;

    case 41:
      paintTopicHeader();
      break;

    case 42:
      paintSecondaryHeader();
      break;

    case 43:
      paintPromptPage();
      break;

    case 44:
      paintPausedMenu();
      break;

    case 45:
      paintSettingsMenu();
      break;

    case 46:
      paintInfoScreen();
      break;

    case 47:
      paintFirstTwoLines();
      break;

    case 48:
      updateSplash();
      break;

    case 49:
      paintSecondTwoLines();
      break;

    case 50:
      paintClearScreen();
      break;

    case 51:
      paintWaitNote();
      break;

    case 55:
      drawScrollList();
      break;

    default:
      break;
    }
    resetClipStack();

    lastFullRedraw = false;
    painted = true;
  }

  public static void resetEngine()
  {
    engine.resetClock();
  }

  /**
   * Once the state's timer expires, slot 33 fires on every step until the state changes.
   */
  public static void stepState()
  {
    if(prevTick >= endTick)
      triggerSlot(33);
    int stateOps;
    runOp((stateOps = getData(0, currentState, 0)) & 0xff);
    // The deferred ops wait for the first painted frame; the flags keep each one to a single run
    // per entry.
    if(painted)
    {
      if(!afterPaintOpDone)
      {
        afterPaintOpDone = true;
        runOp(stateOps >>> 24);
      }
      if(!secondaryOpDone)
      {
        secondaryOpDone = true;
        // Op 255 in bits 8-15 of the second table word means none.
        applyOp(getData(0, currentState, 1) >> 8 & 0xff);
      }
    }
    if(activePage != null)
    {
      activePage.update();
      clearActions();
      updateSelection();
    }
  }

  /**
   * The page's current choice replaces whatever occupies the category 0 and 5 slots; with nothing
   * selected the slot list is rebuilt from the mask.
   */
  private static void updateSelection()
  {
    if(activePage != null)
    {
      int pageChoice = activePage.getSelection();
      if(lastSelection != pageChoice)
      {
        removeQueued(categorySlots[0]);
        removeQueued(categorySlots[5]);
        if(pageChoice != -128)
        {
          lastSelection = pageChoice;
          addQueued(pageChoice);
        }
        else
        {
          lastSelection = -128;
          refreshLayout();
        }
        markDirty(true);
      }
    }
  }

  public static void refreshLayout()
  {
    if(!changingState)
    {
      if(!needsRefresh())
        return;
      clearSlots();
      applyFlags();
      markDirty(true);
    }
  }

  /**
   * Table 0 row per state: bits 0-7 hold the per-step op, 8-15 the exit op, 16-23 the enter op,
   * and 24-31 the op run once after the first paint. States 52 and up are sub-states with no row
   * of their own.
   */
  private static void enterState()
  {
    afterPaintOpDone = false;
    painted = false;
    secondaryOpDone = false;

    if(currentState < 52)
    {
      runOp(getData(0, currentState, 0) >> 16 & 0xff);
      int pageType;
      if((pageType = getData(0, currentState, 2) & 0xff) == 1)
        activePage = titledPage();
      else if(pageType == 2)
      {
        widgetCount = selectionLimit();
        // Keeps the saved setting inside 0..widgetCount-1; with zero widgets this stores -1.
        if((lastCursor = currentSelection()) >= widgetCount)
          setCurrentSelection(lastCursor = widgetCount - 1);
      }
    }
    applyFlags();
    updateTimers();
  }

  /**
   * Runs the after-paint op now if the state was left before it had painted, so that op always
   * runs exactly once per visit.
   */
  private static void unloadState()
  {
    int stateOps = getData(0, currentState, 0);
    if(!afterPaintOpDone)
    {
      runOp(stateOps >>> 24);
      afterPaintOpDone = true;
    }
    runOp(stateOps >> 8 & 0xff);
    if(activePage != null)
      GameSettings.closePage();
    activePage = null;
    widgetCount = 0;
    lastCursor = 0;
    clearSlots();
    clearKeys();
  }

  /**
   * Slot rows in table 4 are keyed by state in the low 16 bits and slot number above, e.g. state
   * 15, slot 33 gives 15 | 33 << 16 = 2162703.
   */
  private static int findWidgetSlot(int slot)
  {
    int key = currentState | slot << 16;
    for(int row = 0, rowCount = getRowCount(4); row < rowCount; row++)
      if(getData(4, row, 0) == key)
        return row;
    return -1;
  }

  /**
   * Returns 0 when the state has no row for the slot; condition 0 then checks as true and runs op
   * 0, which does nothing.
   */
  private static int getSlotValue(int slot)
  {
    int row;
    if((row = findWidgetSlot(slot)) == -1)
      return 0;
    else
      return getData(4, row, 1);
  }

  /**
   * Must run before any state change, since changeState(1) reads these masks through applyFlags.
   */
  public static void loadStateTable(MainCanvas mainCanvas)
  {
    clearSlots();

    // bit n set: slot n is offered in that state
    stateSlotMasks[1] = 0L;
    // Bits are read from bit 0 by applyFlags, e.g. 80 = bits 4 and 6 offers slots 4 and 6.
    stateSlotMasks[2] = 4354212112L;
    stateSlotMasks[3] = 64L;
    stateSlotMasks[4] = 64L;
    stateSlotMasks[5] = 64L;
    stateSlotMasks[6] = 64L;
    stateSlotMasks[7] = 80L;
    stateSlotMasks[8] = 80L;
    stateSlotMasks[9] = 0L;
    stateSlotMasks[10] = 163840L;
    stateSlotMasks[11] = 0L;
    stateSlotMasks[12] = 0L;
    stateSlotMasks[13] = 163840L;
    stateSlotMasks[14] = 12288L;
    stateSlotMasks[15] = 2298478672L;
    stateSlotMasks[16] = 12288L;
    stateSlotMasks[17] = 0L;
    stateSlotMasks[18] = 0L;
    stateSlotMasks[19] = 0L;
    stateSlotMasks[20] = 32769L;
    stateSlotMasks[21] = 1L;
    stateSlotMasks[22] = 0L;
    stateSlotMasks[23] = 0L;
    stateSlotMasks[24] = 1L;
    stateSlotMasks[25] = 1L;
    stateSlotMasks[26] = 0L;
    stateSlotMasks[27] = 0L;
    stateSlotMasks[28] = 0L;
    stateSlotMasks[29] = 12L;
    stateSlotMasks[30] = 12L;
    stateSlotMasks[31] = 0L;
    stateSlotMasks[32] = 0L;
    stateSlotMasks[33] = 0L;
    stateSlotMasks[34] = 12L;
    stateSlotMasks[35] = 0L;
    stateSlotMasks[36] = 0L;
    stateSlotMasks[37] = 80L;
    stateSlotMasks[38] = 0L;
    stateSlotMasks[39] = 64L;
    stateSlotMasks[40] = 4096L;
    stateSlotMasks[41] = 0L;
    stateSlotMasks[42] = 64L;
    stateSlotMasks[43] = 0L;
    stateSlotMasks[44] = 64L;
    stateSlotMasks[45] = 671088720L;
    stateSlotMasks[46] = 12L;
    stateSlotMasks[47] = 0L;
    stateSlotMasks[48] = 0L;
    stateSlotMasks[49] = 12L;
    stateSlotMasks[50] = 0L;
    stateSlotMasks[51] = 0L;
    stateSlotMasks[55] = 64L;

    changeState(1, false);
  }

  /**
   * Walks the state's slot mask from bit 0 upward; each set bit whose condition holds is offered.
   * The loop stops once the remaining mask is zero, so a state with mask 0 offers nothing and then
   * only clamps the cursor.
   */
  private static void applyFlags()
  {
    int slot = 0;
    long mask = stateSlotMasks[currentState];
    do
    {
      if(mask == 0L)
        break;
      if(mask % 2L != 0L && checkCondition(getSlotValue(slot) & 0xff))
        addQueued(slot);
      slot++;
      mask >>= 1;
    } while(true);
    int cursor;
    // Clamps the remembered cursor to the last queued entry; with an empty queue a positive cursor
    // becomes -1, while a cursor of 0 is left alone.
    if((cursor = stateCursors[currentState]) > 0 && cursor > queueLength - 1)
      stateCursors[currentState] = queueLength - 1;
    // Resetting to -128 makes updateSelection treat any current page selection as new and re-add
    // it.
    lastSelection = -128;
    updateSelection();
  }

  public static void addQueued(int slot)
  {
    int category;
    // Category 2 slots go into the ordered queue, which grows without a bound check; any other
    // category value is used directly as an index into categorySlots, one slot per category.
    if((category = getData(1, slot, 0)) == 2)
      queue[queueLength++] = slot;
    else
      categorySlots[category] = slot;
  }

  public static void removeQueued(int slot)
  {
    // -128 marks an empty slot, so removing it is a no-op.
    if(slot == -128)
      return;
    else
    {
      int category;
      if((category = getData(1, slot, 0)) == 2)
      {
        for(int k = 0; k < queueLength; k++)
        {
          if(queue[k] == slot)
          {
            // Shifts the tail left by one over the whole array, not just up to queueLength, so the
            // last array element is left duplicated beyond queueLength.
            System.arraycopy(queue, k + 1, queue, k, queue.length - (k + 1));
            queueLength--;
            return;
          }
        }

        return;
      }
      else
        categorySlots[category] = -128;
      return;
    }
  }

  /**
   * Reports true as soon as one masked slot's condition no longer matches whether it is offered,
   * so refreshLayout rebuilds only when something changed.
   */
  private static boolean needsRefresh()
  {
    int slot = 0;
    long mask = stateSlotMasks[currentState];
    do
    {
      if(mask == 0L)
        break;
      if(mask % 2L != 0L)
      {
        if(checkCondition(getSlotValue(slot) & 0xff))
        {
          if(!isQueued(slot))
            return true;
        }
        else if(isQueued(slot))
          return true;
      }
      slot++;
      mask >>= 1;
    } while(true);
    return false;
  }

  /**
   * For queued-type slots (category 2) the result is true when the slot is in the queue; for other
   * slots it is true when the slot holds its category entry.
   */
  private static boolean isQueued(int slot)
  {
    int category;
    if((category = getData(1, slot, 0)) == 2)
    {
      boolean found = false;
      for(int k = 0; k < queueLength; k++)
        if(queue[k] == slot)
        {
          found = true;
          break;
        }

      if(found)
        return true;
      else
        return false;
    }
    return categorySlots[category] == slot;
  }

  /**
   * endTick is only updated when slot 33's condition holds; otherwise the previous value stays. A
   * zero duration means no timeout, so the maximum int is used.
   */
  private static void updateTimers()
  {
    engine.resetClock();
    baseTick = getTick();
    if(checkCondition(getSlotValue(33) & 0xff))
    {
      int duration;
      if((duration = getData(0, currentState, 1) >>> 16) > 0)
        endTick = baseTick + duration;
      else
        endTick = Integer.MAX_VALUE;
    }
  }

  private static void clearSlots()
  {
    queueLength = 0;
    for(int i = 0; i < categorySlots.length; i++)
      categorySlots[i] = -128;
  }

  /**
   * Only states 2, 15 and 45 move the cursor, with wrap-around. Other states return false, as does
   * an empty queue.
   */
  public static boolean tryAdvance(int key)
  {
    if(getQueueSize() == 0)
      return false;
    int current;
    int next = current = getCursor();
    switch(currentState)
    {
    case 2:
    case 15:
    case 45:
      next = stepIndexByInput(getCursor(), getQueueSize(), true);
      break;

    default:
      break;
    }
    if(next != current)
    {
      setCursor(next);
      return true;
    }
    return false;
  }

  public static void drawByType(int type, Graphics graphics, int x, int y, int width, int height, int time)
  {
    switch(type)
    {
    case 2:
      instance.drawRowCellsSelected(graphics, x, y, width, height, time);
      return;

    case 1:
      instance.drawRowCells(graphics, x, y, width, height, time);
      return;

    case 3:
      drawGlowIconRight(graphics, x, y, width, height, time);
      return;

    case 4:
      drawGlowIconLeft(graphics, x, y, width, height, time);
      return;

    case 5:
      drawSlider(graphics, x, y, width, height, time);
      return;
    }
  }

  /**
   * Each animation has 7 rows in table 11: column 0 is the loop flag, then start and end frames
   * for 3 stages.
   */
  public static void loadAnimation(int animation)
  {
    for(int track = 0; track < 7; track++)
    {
      for(int stageIndex = 0; stageIndex < 3; stageIndex++)
      {
        animStarts[track][stageIndex] = (byte)getData(11, animation * 7 + track, 1 + stageIndex * 2);
        animEnds[track][stageIndex] = (byte)getData(11, animation * 7 + track, 2 + stageIndex * 2);
      }

      if(getData(11, animation * 7 + track, 0) == 1)
        animLoops[track] = true;
      else
        animLoops[track] = false;
    }

    // Layout: frame-set count, group count, one frame count per set, one value per group, then 3
    // bytes per frame for each set and group. Sizes come from the data, so arrays must hold the
    // largest resource.
    readIndexedResource("animations", animation, false);
    int pos = 0;
    int setCount = readBuffer[pos++];
    animGroupCount = readBuffer[pos++];
    for(int set = 0; set < setCount; set++)
      animFrameCounts[set] = readBuffer[pos++];

    for(int group = 0; group < animGroupCount; group++)
      animGroupValues[group] = readBuffer[pos++];

    for(int frameSet = 0; frameSet < setCount; frameSet++)
    {
      byte setFrames[][] = animations[frameSet];
      int byteCount = animFrameCounts[frameSet] * 3;
      for(int groupIndex = 0; groupIndex < animGroupCount; groupIndex++)
      {
        byte groupFrames[] = setFrames[groupIndex];
        for(int n = 0; n < byteCount; n++)
          groupFrames[n] = readBuffer[pos++];

      }

    }

  }

  /**
   * Track 4 is the start track; -1 marks no pending track and no stage, and 0x100 is the default
   * speed.
   */
  public static void resetTrack()
  {
    currentTrack = 4;
    pendingTrack = -1;
    stage = -1;
    speedDefault = 0x100;
    advanceSequence(0);
  }

    public static boolean hasPendingTrack() {
        return pendingTrack != -1;
    }

    public static void advanceSequence(int n) {
        if (n == stage) {
            return;
        }
        elapsedSub = 0;
        // Stage 3 wraps to stage 0 and applies any queued track first. The loop goes on while the
        // new stage's start entry is 0 (position -1), so empty stages are skipped; a track with
        // every stage empty would never leave this loop.
        do {
            int next = n;
            n++;
            stage = next;
            if (next == 3) {
                if (pendingTrack != -1) {
                    currentTrack = pendingTrack;
                    pendingTrack = -1;
                }
                stage = 0;
                n = 1;
            }
            position = animStarts[currentTrack][stage] - 1;
            // A stage whose end entry is not past its start plays backwards.
            if (animEnds[currentTrack][stage] <= position) {
                reversed = true;
            } else {
                reversed = false;
            }
        } while (position == -1);
        speedRate = speedDefault;
    }

    public static void queueSequence(int track, int rate, int defaultRate) {
        pendingTrack = track;
        if (track != currentTrack) {
            // Changing track first runs the stage-2 segment, and tickAnimation switches to
            // pendingTrack once that segment ends. The new speeds apply to the rest of the
            // segment.
            advanceSequence(2);
            speedRate = rate;
            speedDefault = defaultRate;
            return;
        }
        speedRate = defaultRate;
    }

    public static void tickAnimation(int n) {
        // elapsedSub accumulates sixtieths of a frame; speedRate is 8.8 fixed point, so 256 is
        // normal speed. With n=30 and speedRate=512, 30*512/256=60 adds exactly one frame, and the
        // remainder stays in elapsedSub for the next tick.
        int frames = (elapsedSub += n * speedRate / 256) / 60;
        elapsedSub -= frames * 60;
        int stageStart = animStarts[currentTrack][stage] - 1;
        int stageEnd = animEnds[currentTrack][stage] - 1;
        int lowBound = minInt(stageStart, stageEnd);
        int highBound = maxInt(stageStart, stageEnd);
        position += reversed ? -frames : frames;
        // Past the segment bound, stage 0 goes on to stage 1 and stage 2 hands over to the pending
        // track. Stage 1 loops, either clamped to the bound when animLoops is set or ping-ponging
        // when it is not.
        if (reversed ? position < lowBound : position > highBound) {
            if (stage == 0) {
                advanceSequence(1);
                return;
            }
            if (stage == 2) {
                if (pendingTrack != -1) {
                    currentTrack = pendingTrack;
                    pendingTrack = -1;
                }
                advanceSequence(0);
                return;
            }
            // With animLoops set, the position jumps back to the start bound without changing
            // direction, so the segment loops.
            if (animLoops[currentTrack]) {
                if (reversed) {
                    position = highBound;
                    return;
                }
                position = lowBound;
                return;
            }
            if (reversed) {
                position = lowBound;
            } else {
                position = highBound;
            }
            // ping-pong: run the sequence back the other way
            if (!reversed) {
                reversed = true;
                return;
            }
            reversed = false;
        }
    }

    public static void drawFrame(Graphics g, int baseFrame, int centerX, int centerY) {
        // Each frame holds three bytes per group: sprite index, x offset, y offset. A sprite byte
        // of -1 means the group is hidden for that frame.
        int frameOffset = position * 3;
        for (int i = 0; i < animGroupCount; i++) {
            byte[] animBlock = animations[currentTrack][i];
            byte sprite = animBlock[frameOffset];
            if (sprite == -1) {
                continue;
            }
            // Scales a signed byte offset by 186/256 and rounds. The +16777344 (65536*256 + 128)
            // keeps the numerator positive so the division truncates consistently, and the -65536
            // takes the bias back out. An offset of 10 gives (1860+16777344)/256-65536 = 7.
            int x = centerX + (animBlock[frameOffset + 1] * 186 + 16777344) / 256 - 65536;
            int y = centerY + (animBlock[frameOffset + 2] * 186 + 16777344) / 256 - 65536;
            drawSpriteFrame(g, baseFrame + animGroupValues[i], x, y, sprite);
        }
    }

    private static void pausePlayback() {
        setSoundEnabled(false);
        ended = true;
    }

    private static void toggleMusic() {
        if (!isSoundEnabled()) {
            setSoundEnabled(true);
        } else {
            setSoundEnabled(false);
        }
        clearActions();
        markDirty(false);
    }

    private static void saveDifficulty() {
        savedDifficulty = difficultySetting;
    }

    private static void restoreDifficulty() {
        difficultySetting = savedDifficulty;
    }

    private static int difficultyCount() {
        return 3;
    }

    private static String difficultyLabel(int index) {
        return getString(0x59 + index);
    }

    private static void toggleSoundOnLeftRight() {
        if (horizontalDirection(getDirection()) != 0) {
            if (!isSoundEnabled()) {
                setSoundEnabled(true);
            } else {
                setSoundEnabled(false);
            }
            clearActions();
            markDirty(false);
        }
    }

    public static int saveSettings(byte[] data, int offset) {
        data[offset++] = (byte) soundEnabledFlag();
        data[offset++] = (byte) difficultySetting;
        data[offset++] = (byte) GameSettings.speedSetting;
        return offset;
    }

    public static int loadSettings(byte[] data, int offset) {
        // The header byte that saveSettings writes is the sound flag.
        setSoundEnabled(data[offset++] == 1);
        difficultySetting = data[offset++];
        GameSettings.speedSetting = data[offset++];
        return offset;
    }

    public static int scaledTime() {
        return playClock.tick * timeScale / 256 + timeOffset;
    }

    public static int altScaledTime() {
        return secondarySettings.tick * timeScale / 256 + altTimeOffset;
    }

    public static int hslColor(int hue, int lightness, int saturation) {
        int clipped = minInt(255, lightness);
        // curve peaks at 128 when lightness is mid-range and falls to 0 at 0 and at 255, so
        // saturation fades out toward black and white.
        int curve = 128 - absValue(128 - clipped);
        int span = saturation * curve * 2;
        int base = clipped * 65536 - saturation * curve * 256;
        // Each channel is a triangular hue ramp clamped to 0..256 and multiplied by span, plus a
        // shared base that sets lightness. Red is taken from bits 16-23 of its sum, green from
        // bits 8-15 after >>8, and blue after >>16, which packs the result as 0xRRGGBB.
        return clampInt(512 - 6 * absValue(128 - (hue + 128 & 0xff)), 0, 256) * span + base & 0xff0000
                | clampInt(512 - 6 * absValue(85 - hue), 0, 256) * span + base >> 8 & 0xff00
                | clampInt(512 - 6 * absValue(170 - hue), 0, 256) * span + base >> 16;
    }

    public static void addMessage(String text) {
        // Only one message slot is in use. A new message is dropped while the current one is
        // younger than 200 ticks, and otherwise it replaces the current one.
        for (int i = 0; i < 1; i++) {
            if (messageLines[i] != null && messageAges[i] < 200) {
                return;
            }
        }
        for (int i = 0; i < 1; i++) {
            if (messageLines[i] == null) {
                messageLines[i] = text;
                messageAges[i] = 0;
                return;
            }
        }
        messageLines[0] = text;
        messageAges[0] = 0;
    }

    public static void addEvent(int lane, int points) {
        // Only one event slot is checked. When it is taken, the new event overwrites it.
        for (int i = 0; i < 1; i++) {
            if (eventLanes[i] == -1) {
                eventAges[i] = 0;
                eventPoints[i] = points;
                eventLanes[i] = lane;
                return;
            }
        }
        eventAges[0] = 0;
        eventPoints[0] = points;
        eventLanes[0] = lane;
    }

    public static void addPoints(int points) {
        if (points == 0) {
            return;
        }
        int gained = scoreMultiplier * points;
        pointsGained += gained;
        score += gained;
    }

    public static void applyRating(int noteIndex, int lane, int rating, boolean announce) {
        // Any rating below perfect resets the streak before the style row and points are worked
        // out.
        if (rating != 3) {
            cycleCount = 0;
        }
        laneFlash[lane] = 1000;
        laneStyleRows[lane] = rating + cycleCount;
        if (noteIndex != -1) {
            noteLanes[noteIndex] = -1;
        }
        // The score table is indexed by rating plus the current perfect streak, so consecutive
        // perfects look up higher entries.
        int points = getData(8, rating + cycleCount, 0);
        if (announce) {
            addMessage(getString(77 + rating));
        }
        if (points != 0) {
            addEvent(lane, scoreMultiplier * points);
        }
        addPoints(points);
        switch (rating) {
            case 0:
                scoreMultiplier = 1;
                lastMissTime[lane] = scaledTime();
                break;
            case 1:
                scoreMultiplier = maxInt(1, scoreMultiplier - 1);
                break;
            case 3:
                // every fourth perfect in a row raises the multiplier
                if (++cycleCount == 4) {
                    scoreMultiplier = minInt(10, scoreMultiplier + 1);
                    multiplierRaisedTime = scaledTime();
                    cycleCount = 0;
                }
                break;
            default:
                break;
        }
        ratingSum += rating;
        if (rating != 3) {
            perfectStreak = 0;
        } else {
            perfectStreak++;
        }
        bestPerfectStreak = maxInt(bestPerfectStreak, perfectStreak);
        // rating 0..3 maps to level 0, 85, 170 and 256. Only a miss (0) and a perfect (256) set
        // the missTimerEnd and perfectTimerEnd timers.
        updateRatingAverage(rating * 256 / 3);
        updateHealth(rating);
    }

    public static void updateRatingAverage(int level) {
        if (outOfEnergy) {
            return;
        }
        if (level == 0) {
            missTimerEnd = scaledTime() + 180;
        }
        if (level == 256) {
            perfectTimerEnd = scaledTime() + 180;
        }
        // Levels 0 and 1 pull the average down faster (halving) than higher levels do (a quarter
        // weight). With smoothed=200 and a perfect: 200*3/4+64 = 214.
        if (level < 2) {
            smoothed = smoothed / 2 + level / 2;
        } else {
            smoothed = smoothed * 3 / 4 + level / 4;
        }
        // Falling below 64 uses up one burst and resets to the midpoint. Going above 224 earns a
        // burst, up to 4.
        if (smoothed < 64) {
            if (burstCount == 0) {
                return;
            }
            burstCount--;
            smoothed = 128;
            return;
        }
        if (smoothed > 224 && burstCount < 4) {
            burstCount++;
            smoothed = 128;
        }
    }

    public static void updateHealth(int rating) {
        if (outOfEnergy) {
            return;
        }
        switch (rating) {
            case 0:
                energy -= 2;
                break;
            case 1:
                energy--;
                break;
            case 3:
                energy++;
                break;
            default:
                break;
        }
        // Energy is clamped to 0..10. Reaching 0 ends the run only if the song has not already
        // finished.
        if (energy <= 0) {
            energy = 0;
            if (!finished) {
                failScreenTime = scaledTime() + 2000;
                outOfEnergy = true;
                refreshLayout();
                return;
            }
        } else if (energy > 10) {
            energy = 10;
        }
    }

    public static void endGame(boolean delayed) {
        finished = true;
        if (delayed) {
            finishScreenTime = scaledTime() + 2500;
        }
        refreshLayout();
    }

    public static int getRank(int delta) {
        // Compares against three thresholds from the highest index down and returns the first band
        // the delta falls below, from 3 down to 1. A delta at or above all of them gives 0.
        for (int i = 2; i >= 0; i--) {
            if (delta < getData(10, gameMode * 3 + difficultySetting, i)) {
                return i + 1;
            }
        }
        return 0;
    }

    // Reads the next 4-bit step; value 4 starts a hold that repeats for repeatLimit reads.
    public static int nextNibble() {
        readCount++;
        if (repeatCount != 0) {
            // After a hold nibble, 4 keeps being returned until repeatLimit reads have passed, and
            // after that on every even read, until an odd read lets the stream go on.
            if (repeatCount++ < repeatLimit || readCount % 2 == 0) {
                return 4;
            }
            repeatCount = 0;
        }
        if (streamPos == streamEnd) {
            return -1;
        }
        int nibble;
        // streamPos counts bits, so each byte holds two steps, high nibble first. The >>4
        // sign-extends a byte with its top bit set, which gives a negative nibble.
        if (streamPos % 8 == 0) {
            nibble = stepData[levelIndex][streamPos / 8] >> 4;
        } else {
            nibble = stepData[levelIndex][streamPos / 8] & 0xf;
        }
        streamPos += 4;
        if (nibble == 4) {
            repeatCount = 1;
        }
        return nibble;
    }

    public static int readNext() {
        return nextNibble();
    }

    public static int countNotes() {
        // Scans the whole stream from the start and then puts the read cursor back, so counting
        // does not disturb play. In mode 3 each run of holds counts once (as does the end marker);
        // other modes count lane steps 0..3.
        int savedPos = streamPos;
        int savedRepeat = repeatCount;
        int savedReads = readCount;
        streamPos = 0;
        repeatCount = 0;
        readCount = 0;
        int previous = -1;
        int total = 0;
        int step;
        do {
            step = readNext();
            if (gameMode == 3) {
                if ((step == 4 || step == -1) && previous != step) {
                    total++;
                }
            } else if (step >= 0 && step < 4) {
                total++;
            }
            previous = step;
        } while (step != -1);
        streamPos = savedPos;
        repeatCount = savedRepeat;
        readCount = savedReads;
        return total;
    }

    public static void markPosition(int n) {
        rowIndex[n] = streamPos;
    }

    public static void restorePosition(int n) {
        streamPos = rowIndex[n];
        repeatCount = 0;
    }

    private static void saveGameFile() {
        saveRecord("gamefile");
    }

    private static void loadGameFile() {
        loadRecord("gamefile");
    }

    private static void resetState() {
        for (int i = 0; i < 4; i++) {
            highScores[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                levelUnlocked[i][j] = false;
            }
            modeCompleted[i] = false;
        }
        levelUnlocked[0][0] = true;
        litLane = -1;
        score = 0;
    }

    /**
     * Big-endian, 4 bytes. writeInt uses the same byte order, so the two round-trip.
     */
    public static int readInt(byte[] data, int offset) {
        return (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 8 | data[offset] & 0xff;
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value >> 24);
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >> 8);
        data[offset] = (byte) value;
    }

    /**
     * Layout is 4 ints (16 bytes), then 28 level-unlocked flags, then 4 mode-completed flags: 48
     * bytes in all.
     * readScores must read them in the same order.
     */
    public static int writeScores(byte[] data, int offset) {
        for (int i = 0; i < 4; i++) {
            writeInt(data, offset, highScores[i]);
            offset += 4;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                data[offset++] = (byte) (levelUnlocked[i][j] ? 1 : 0);
            }
        }
        for (int i = 0; i < 4; i++) {
            data[offset++] = (byte) (modeCompleted[i] ? 1 : 0);
        }
        return offset;
    }

    public static int readScores(byte[] data, int offset) {
        for (int i = 0; i < 4; i++) {
            highScores[i] = readInt(data, offset);
            offset += 4;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                levelUnlocked[i][j] = data[offset++] == 1;
            }
        }
        for (int i = 0; i < 4; i++) {
            modeCompleted[i] = data[offset++] == 1;
        }
        return offset;
    }

    public static void clearScores() {
        resetState();
    }

    public static int grade() {
        // maxInt guards against dividing by zero before any note has been spawned. Grade bands run
        // from 5 down to 1 on per-mode percentage thresholds.
        int percent = ratingSum * 100 / maxInt(1, ratingMax);
        for (int i = 5; i > 0; i--) {
            if (percent >= getData(12, gameMode, i - 1)) {
                return i;
            }
        }
        return 0;
    }

    private static void resetLevel() {
        levelIndex = 0;
        score = 0;
        burstCount = 1;
        baseLevel = 64;
        energy = 3;
        nextBeatTime = 0;
        Y = 0;
    }

    private static void startStage() {
        loadStage(1 + gameMode);
    }

    private static void flushFrame() {
        flushCore();
    }

    private static boolean isMuted() {
        return false;
    }

    private static boolean isBlocked() {
        return false;
    }

    private static boolean isNewBestScore() {
        return score > highScores[gameMode];
    }

    private static boolean isOutOfEnergy() {
        return outOfEnergy;
    }

    private static boolean isLastStage() {
        if (levelIndex == finalLevel) return true;
        else return false;
    }

    private static boolean isPenultimate() {
        if (levelIndex == finalLevel - 1) return true;
        else return false;
    }

    private static void recordBestScore() {
        highScores[gameMode] = score;
    }

    private String describe() {
        textBuffer.setLength(0);
        textBuffer.append(getString(0x3a));
        textBuffer.append("|");
        textBuffer.append(getString(isNewBestScore() ? 0x3c : 0x3b));
        int scoreLength = formatText(getString(0x54), true, score);
        replacePlaceholder(textBuffer, 0, new String(charBuffer, 32 - scoreLength, scoreLength));
        int bestLength = formatText(getString(0x54), true, highScores[gameMode]);
        replacePlaceholder(textBuffer, 1, new String(charBuffer, 32 - bestLength, bestLength));
        return textBuffer.toString();
    }

    // Fills charBuffer from the end; a "{..}" placeholder is replaced by the value,
    // padded to as many digits as the placeholder has characters.
    public static int formatText(String pattern, boolean grouped, int value) {
        // The text is built backwards from index 31, so the result lies in charBuffer[32-length ..
        // 31]. describe relies on this when it builds a String from 32 - length.
        int pos = 31;
        for (int i = pattern.length() - 1; i >= 0; i--) {
            char ch = pattern.charAt(i);
            if (ch == '}') {
                char prev = pattern.charAt(i - 1);
                if (prev >= '0' && prev <= '9') {
                    int rest = value;
                    int width = 0;
                    do {
                        i--;
                        width++;
                    } while (pattern.charAt(i - 1) != '{');
                    int digits = 0;
                    boolean more;
                    do {
                        // Digits are written at least width times, with zero padding. With
                        // grouping on and a non-empty separator string, a separator goes in after
                        // every third digit when more digits follow: 1234567 becomes 1,234,567.
                        charBuffer[pos--] = (char) (48 + rest % 10);
                        rest /= 10;
                        if (++digits >= width && rest == 0) {
                            more = false;
                        } else {
                            more = true;
                        }
                        String separator;
                        if (digits % 3 == 0 && more && grouped && (separator = getString(88)).length() != 0) {
                            charBuffer[pos--] = separator.charAt(0);
                        }
                    } while (more);
                    i--;
                } else {
                    // A '}' with no digit before it is copied as a literal character together with
                    // that preceding character.
                    charBuffer[pos--] = ch;
                    charBuffer[pos--] = prev;
                    i--;
                }
            } else {
                charBuffer[pos--] = ch;
            }
        }
        return 32 - pos - 1;
    }

    public static void resetCounters() {
        noteTravelTime = 800;
        for (int i = 0; i < 4; i++) {
            counterTable[i] = -1;
        }
        previousPressedLane = -1;
        olderPressedLane = -1;
        pressedLane = -1;
        pressedLaneTime = 0;
    }

    public static void playDefault() {
        if (pressedLane != -1) {
            queueSequence(pressedLane, 512, 256);
            return;
        }
        queueSequence(4, 256, 256);
    }

    public static void playAndUpdate() {
        playDefault();
        updateTracks();
    }

    public static void setDanceFloorColors(int level) {
        int mix = baseLevel / 4 + tempo / 8;
        topColor = hslColor(153, (9 + mix) * level / 256, 56);
        bottomColor = hslColor(177, (0 + mix) * level / 256, 54);
    }

    public static void setTarget(int lane) {
        if (pressedLane != lane) {
            pressedLane = lane;
            pressedLaneTime = scaledTime();
        }
    }

    public static void updateTracks() {
        int waiting = 0;
        int now = scaledTime();
        for (int i = 0; i < noteLanes.length; i++) {
            if (noteLanes[i] != -1) {
                int before = notePositions[i];
                // Notes advance by the time since frameStart, scaled by their 8.8 speed. A note is
                // judged at the frame where its position crosses from negative to zero or above.
                notePositions[i] += (now - frameStart) * noteSpeeds[i] / 256;
                if (before < 0 && notePositions[i] >= 0) {
                    if (pressedLane == noteLanes[i]) {
                        int rank = getRank(now - pressedLaneTime);
                        applyRating(i, noteLanes[i], rank, true);
                    } else if (previousPressedLane == noteLanes[i]) {
                        applyRating(i, noteLanes[i], 2, true);
                    } else if (olderPressedLane == noteLanes[i]) {
                        applyRating(i, noteLanes[i], 1, true);
                    }
                } else if (notePositions[i] > 0) {
                    applyRating(i, noteLanes[i], 0, true);
                } else {
                    waiting++;
                }
            }
        }
        if (waiting == 0 && finished && finishScreenTime <= 0) {
            endGame(true);
        }
        // The target shifts down each frame: pressedLane becomes previousPressedLane and then
        // olderPressedLane, so a late press is judged at a lower rating.
        olderPressedLane = previousPressedLane;
        previousPressedLane = pressedLane;
    }

    public static void spawnNote(int lane) {
        for (int i = 0; i < noteLanes.length; i++) {
            if (noteLanes[i] == -1) {
                noteLanes[i] = lane;
                noteSpeeds[i] = 256;
                // Notes start at -noteTravelTime*9/8 (at speed 256), so they take about
                // 1.125*noteTravelTime time units to reach 0. With noteTravelTime 800 that is -900.
                notePositions[i] = -noteTravelTime * noteSpeeds[i] * 9 / 2048;
                return;
            }
        }
    }

    public static void spawnChartNote() {
        if (!outOfEnergy && !finished) {
            int step;
            // -1 marks the end of the chart. endGame(false) sets finished, and the game then waits
            // for the notes still on screen to clear before the delayed end.
            if ((step = readNext()) == -1) {
                endGame(false);
            }
            if (step >= 0 && step < 4) {
                ratingMax += 3;
                spawnNote(step);
            }
            return;
        }
    }

    public static void setHardMode() {
        noteTravelTime = 900;
    }

    public static void idleAnimation() {
        if (!hasPendingTrack()) {
            queueSequence(4, 192, 128);
        }
    }

    public static void updateFalling() {
        advanceNotes();
        idleAnimation();
    }

    public static void setModeColors(int level) {
        int mix = baseLevel / 4 + tempo / 8;
        topColor = hslColor(243, (16 + mix) * level / 256, 208);
        bottomColor = hslColor(251, (35 + mix) * level / 256, 79);
    }

    private static int judgeHit(int notePosition) {
        int distance;
        int rating;
        // A smaller distance above the hit line earns a better rating. Anything beyond the third
        // window rates 0, and pressLane ignores that.
        if ((distance = notePosition - GameSettings.hitLine) <= ratingDistances[difficultySetting][0]) {
            rating = 3;
        } else if (distance > ratingDistances[difficultySetting][0] && distance <= ratingDistances[difficultySetting][1]) {
            rating = 2;
        } else if (distance > ratingDistances[difficultySetting][1] && distance <= ratingDistances[difficultySetting][2]) {
            rating = 1;
        } else {
            rating = 0;
        }
        return rating;
    }

    public static void pressLane(int lane) {
        queueSequence(lane, 256, 192);
        for (int i = 0; i < noteLanes.length; i++) {
            int rating;
            if (noteLanes[i] == lane && (rating = judgeHit(notePositions[i])) > 0) {
                applyRating(i, lane, rating, true);
                return;
            }
        }
        // A press that hits nothing still adds 3 to ratingMax, unless it comes within half of
        // noteTravelTime after this lane's last miss.
        if (scaledTime() - lastMissTime[lane] > noteTravelTime / 2) {
            ratingMax += 3;
        }
    }

    public static void advanceNotes() {
        int active = 0;
        for (int i = 0; i < noteLanes.length; i++) {
            if (noteLanes[i] != -1) {
                // The fall step adds the difficulty setting, or 1 for setting 0, so the easiest
                // setting still moves the notes.
                int step = difficultySetting == 0 ? 1 : difficultySetting;
                notePositions[i] -= GameSettings.fallSpeed + step;
                if (notePositions[i] < GameSettings.hitLine) {
                    applyRating(i, noteLanes[i], 0, true);
                } else {
                    active++;
                }
            }
        }
        if (active == 0 && finished && finishScreenTime <= 0) {
            endGame(true);
            return;
        }
        if (energy <= 0) {
            changeState(35, false);
        }
    }

    public static void spawnFallingNote() {
        if (!outOfEnergy && !finished) {
            int step;
            if ((step = readNext()) == -1) {
                endGame(false);
            }
            if (step >= 0 && step < 4) {
                ratingMax += 3;
                for (int i = 0; i < noteLanes.length; i++) {
                    if (noteLanes[i] == -1) {
                        noteLanes[i] = step;
                        notePositions[i] = GameSettings.spawnX;
                        return;
                    }
                }
            }
            return;
        }
    }

    public static void resetTimedMode() {
        lastActionTime = -1000;
        noteTravelTime = 1200;
        for (int i = 0; i < 4; i++) {
            actionTimes[i] = -1000;
        }
        // The time limit is capped at 100 under noteTravelTime, so it always expires before notes
        // reach the end of their travel.
        timeLimit = minInt(noteTravelTime - 100, getData(10, 6 + difficultySetting, 0) + GameSettings.speedBase * GameSettings.speedScale / 256);
    }

    public static void updateTimedMode() {
        if (scaledTime() > lastActionTime + 400) {
            queueSequence(4, 192, 192);
        }
        expireTimedLanes();
    }

  public static void drawBoard(boolean side)
  {
    Graphics g = graphics; g.setColor(9443894);
    for (int i = 0; i < 5; i++) {
      g.fillRect(0, GameSettings.laneTop + i*GameSettings.laneSpacing - (GameSettings.laneSpacing >> 1),
                 GameSettings.screenWidth, 2);
    }
    g.setColor(16777215);

    g.drawRoundRect(GameSettings.boxX, GameSettings.boxY, GameSettings.boxWidth, GameSettings.boxHeight,
                    GameSettings.boxArc, GameSettings.boxArc);
    g.setColor(0);
    g.drawRoundRect(GameSettings.boxX -1, GameSettings.boxY -1, GameSettings.boxWidth +2, GameSettings.boxHeight +2,
                    GameSettings.boxArc, GameSettings.boxArc);
    g.drawRoundRect(GameSettings.boxX +1, GameSettings.boxY +1, GameSettings.boxWidth -2, GameSettings.boxHeight -2,
                    GameSettings.boxArc, GameSettings.boxArc);

    int bestDist = Integer.MAX_VALUE;
    nearestNoteLane = -1;

    for (int i = 0; i < noteLanes.length; i++) {
      int x = notePositions[i];
      // Slot i is drawn only when it holds a lane and its position sign does not match side;
      // drawBoard(false) draws markers at x >= 0.
      if (noteLanes[i] != -1 && (x >= 0) != side) {
        int y = GameSettings.laneTop + noteLanes[i]*GameSettings.laneSpacing;
        // Radius is 3597/65536 of the screen width, about 5.5%; on a 240-pixel screen that is 13
        // pixels.
        int r = 3597*clipWidth/65536;

        g.setColor(colors[noteLanes[i]]);
        g.fillArc(x -r, y -r, 2*r, 2*r, 0, 360);
        graphics.drawImage(starImage, x, y, Graphics.VCENTER|Graphics.HCENTER);

        // remember the nearest marker still within reach of the difficulty's widest rating
        int dx = x - GameSettings.hitLine;
        // The test keeps the smallest signed distance, so markers left of the hit line (negative
        // dx) win over those to the right; dx must also not exceed
        // ratingDistances[difficultySetting][2].
        if (bestDist > dx && dx <= ratingDistances[difficultySetting][2]) {
          bestDist = dx;
          nearestNoteLane = noteLanes[i];
        }
        drawTileImage(numbersImage, x -4, y -digitHeight, 4, 1, noteLanes[i], 0);
      }
    }
  }

  public static void drawTileImage(Image img, int dstX, int dstY,
                            int cols, int rows, int col, int row)
  {
    // The image is split into an even grid of cols by rows tiles; a width not divisible by cols
    // leaves the remainder columns unreachable.
    int w = img.getWidth()/cols;
    int h = img.getHeight()/rows;
    // The clip is saved and restored around the draw so the tile clip does not leak into later
    // drawing.
    saveClip(graphics);
    graphics.setClip(dstX,dstY,w,h);
    // Shifting the whole image left and up by the tile offset puts tile (col,row) under the clip
    // window.
    graphics.drawImage(img,dstX -col*w,dstY -row*h,Graphics.TOP|Graphics.LEFT);
    restoreClip(graphics);
  }

  public static void drawHud()
  {
    Graphics g = graphics;

    if (scoreMultiplier != 1) {
      formatText(getString(85), false, scoreMultiplier);
      GameSettings.drawString(graphics, 0, ""+scoreMultiplier, GameSettings.multiplierX, GameSettings.multiplierY - 4,
                     Graphics.HCENTER|Graphics.BOTTOM);
    }

    int shown;
    // For 500 ticks after an event the life icons blink: (frameCounter/2)%2*4 alternates between 0
    // and 4 every two frames.
    if (getTick() - lastEventTick < 500)
      shown = (frameCounter/2)%2*4;
    else
      shown = burstCount;

    // Four icon slots are always drawn; those at or past "shown" use frame 1 instead of frame 0.
    for (int i = 0; i < 4; ++i) {
      int x = GameSettings.multiplierX - 11 + 7*i,
          y = GameSettings.multiplierY;
      if (i < shown)
        drawSpriteFrame(g, 12, x, y, 0);
      else
        drawSpriteFrame(g, 12, x, y, 1);
    }
  }

  public static void drawScoreLine()
  {
    formatText(getString(84), true, score);
    GameSettings.drawString(graphics, 0, "" + score, GameSettings.scoreX, GameSettings.scoreY,
                   Graphics.VCENTER|Graphics.HCENTER);
  }

  public static void drawEnergyMeter()
  {
    // energy * 6553 gives about a tenth of 65536 per unit, so energy 10 is near one full turn of
    // 65530.
    drawSpriteFrame(graphics, 13, clipWidth / 2, clipHeight*12/256, energy * 6553);
  }

  public static void renderFrame()
  {
    drawBoard(false);
    drawBottomPanel();
    drawLaneTargets();
  }

  public static void drawBall(int id, boolean inPocket)
  {
    int x = laneTargetX[id];
    int y = laneTargetY[id];

    int time  = laneFlash[id];
    int styleRow  = laneStyleRows[id];
    int hitColor   = getData(8, styleRow, 1);

    Graphics g = graphics;

    if (inPocket) {
      // Pocketed balls get a larger halo: with pulse 0 the radius is 3584/65536 of the width, 13
      // pixels on a 240-pixel screen, versus 10 for 2816.
      int r = (pulse*13+3584)*clipWidth/65536;
      g.setColor(blendColor(backgroundColorAt(y), 16777215, pulse/2));
      g.fillArc(x-r,y-r,2*r,2*r,0,360);
      drawSpriteFrame(g, 40, x, y, 0);
    }
    else {
      int r = (pulse*10+2816)*clipWidth/65536;
      g.setColor(blendColor(backgroundColorAt(y), 16777215, pulse/2));
      g.fillArc(x-r,y-r,2*r,2*r,0,360);
      drawSpriteFrame(g, 39, x, y, 0);
    }

    // Only times above 500 with a nonzero style row draw the flight effect; the blend weight
    // (time-500)/2 runs 0 to 250 as time goes 500 to 1000.
    if (time > 500 && styleRow != 0) {
      g.setColor(blendColor(backgroundColorAt(y), hitColor, (time-500)/2));
      for (int i = 0; i < 3; ++i) {
        int r = (3072 + (1000-time)*(i+1)*3)*clipWidth/65536;
        g.drawArc(x-r,y-r,2*r,2*r,0,360);
      }
      // the ball flies towards the centre and drops as its time runs out
      x = clipWidth/2 + (x - clipWidth/2)*(1400-time)/400;
      // The added term grows with the square of (1000-time); at time 0 it is 1000000/1048576,
      // nearly one full screen height.
      y = clipHeight/2 + (y-clipHeight/2)*(1400-time)/400 +
              (1000-time)*(1000-time)*clipHeight/1048576;
      drawSpriteFrame(g, 40, x, y, 0);
    }

    drawLaneKey(g, id, x, y);
  }

  public static void drawBalls()
  {
    for (int i = 0; i < 4; ++i) {
      if (hitStates[i] >= 0) drawBall(i, true);
      else                   drawBall(i, false);
    }
  }

  public static void drawDivider()
  {
    Graphics g = graphics;

    g.setColor(scaleColor(8595723, scaleValue));
    fillRect(g, 0, clipHeight/2 -1, clipWidth, 1);

    g.setColor(scaleColor(9515293, scaleValue));
    fillRect(g, 0, clipHeight/2 -2, clipWidth, 1);
  }

  public static void drawCenterMark()
  {
    int x = clipWidth/2;
    int y = clipHeight*11/16;
    drawDancerShadow(x, y);
    drawFrame(graphics, 33, x, y);
  }

  public static void drawGameArea()
  { drawCenterMark(); drawBalls(); }

  public static void drawPocket(int index, boolean forceLit)
  {
    int x = laneTargetX[index];
    int y = laneTargetY[index];

    int time  = laneFlash[index];
    int hitColor   = getData(8, laneStyleRows[index], 1);

    int lit = 0;

    // A pocket is drawn lit when forced or when time is within half of hitWindow of 1000.
    if (forceLit || time > 1000-(hitWindow/2))
      lit = 1;

    Graphics g = graphics;

    int litColor = (time > 500)
              ? blendColor(16777215, hitColor, (time-500)/2)
              : 16777215;

    // For 500 ticks after a miss the pocket sprite is skipped and only its label is drawn.
    if (getTick() - lastMissTime[index] >= 500) {
      if (lit != 0) {
        g.setColor(litColor);
        // Each pocket index has its own fill rectangle under sprite 48; indexes beyond 3 get no
        // fill.
        switch (index) {
          case 0:
            fillRect(g, x - 5, y - 2, 11, 9);
            break;
          case 1:
            fillRect(g, x - 5, y - 6, 11, 12);
            break;
          case 2:
            fillRect(g, x - 5, y - 3, 10, 12);
            break;
          case 3:
            fillRect(g, x - 6, y - 4, 12, 10);
            break;
          default:
            break;
        }
        drawSpriteFrame(g, 48, x, y, index);
      }
      else {
        drawSpriteFrame(g, 47, x, y, index);
      }
    }

    drawLaneKey(g, index, x, y);
  }

  public static void drawPockets()
  {
    for (int i = 0; i < 4; ++i) {
      if (gameState == 2 && litLane == i)
        drawPocket(i, true);
      else
        drawPocket(i, false);
    }
  }

  public static void drawLowerMark()
  {
    int x = clipWidth / 2;
    int y = clipHeight*3/4;
    drawDancerShadow(x, y);
    drawFrame(graphics, 41, x, y);
  }

  public static void drawMessage(String str)
  {
    drawTextTo(0, graphics, str, clipWidth / 2, clipHeight*84/256,
                       Graphics.VCENTER|Graphics.HCENTER);
  }

  public static void drawStatusPanel()
  {
    drawLowerMark(); drawPockets();
    // The state message shows only within 2000 ticks of the last key press.
    if (getTick() - lastKeyTime < 2000) {
      if (gameState == 1) {
        drawMessage(getString(96));
      } else if (gameState == 3) {
        drawMessage(getString(97));
      }
    }
  }

  public static void pushCanvasFrame()
  { pushClipRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight); }

  public static void renderAll()
  {
    pushCanvasFrame();
    drawBackground();
    drawPlayfield(); drawStage();
    drawStars();
    popClip();
  }

  public static void renderLite()
  {
    pushCanvasFrame();
    drawBackground();
    drawPlayfield();
    drawStars();
    popClip();
  }

  public static void updateBackground()
  {
    int tick = getTick();
    // beatFade and pressFade clamp the tick distance to 180: beatFade maps it to 0..256, pressFade to 160..256.
    int beatFade = minInt(absValue(tick - lastBeatTick), 180)*256/180;
    int pressFade = minInt(absValue(tick - lastLanePressTick), 180)*96/180 + 160;
    // The product is divided by 65536, so scaleValue stays near baseBrightness scaled by the bracketed
    // factors.
    scaleValue = baseBrightness*(64+baseSize/2+(pulse*minInt(baseSize,64))/256)*(256+beatFade-pressFade)/65536;

    // Level is clamped at zero so the colour setters never see a negative value.
    int level = maxInt(0, baseBrightness - (pressFade-beatFade) + pulse/8);

    switch (gameMode) {
      case 0:
        setDanceFloorColors(level);
        break;
      case 1:
        setModeColors(level);
        break;
      case 2:
        setModeColors(level);
        break;
      case 3:
        setModeColors(level);
        break;
      default:
        break;
    }
  }

  public static void drawBackground()
  {
    Graphics g = graphics;

    // The layout is refreshed first because the background colours and scale it sets are used
    // right after.
    updateBackground();

    g.setColor(topColor);
    fillRect(g, 0, 0, clipWidth, clipHeight / 2);
    g.setColor(bottomColor);
    // The lower half gets one extra row so an odd screen height leaves no unpainted line.
    fillRect(g, 0, clipHeight/2, clipWidth, clipHeight / 2+1);
  }

  public static void drawPlayfield()
  {
    switch (gameMode) {
      case 0:
        drawLanes();
        break;
      case 2:
        drawDivider();
        break;
      case 1:
        break;
      default:
        break;
    }
  }

  public static void drawStage()
  {
    switch (gameMode) {
      case 0:
        drawWorld();
        break;
      case 2:
        drawGameArea();
        break;
      case 3:
        drawStatusPanel();
        break;
      case 1:
        renderFrame();
        break;
      default:
        break;
    }

    drawMessages();

    if (gameMode == 1) {
      drawHud(); drawScoreLine();
      drawEnergyMeter();
    }
    else {
      drawSidebar(); drawScorePanel();
      drawEnergyMeter();
    }
  }

  public static void drawStars()
  {
    // Falling stars appear only from the second-to-last stage onward and once play has started.
    if (levelIndex >= finalLevel-1 && hasStarted)
    {
      Graphics g = graphics;
      int offset = scaledTime() - starsStartTime;
      for (int i = 0; i < 16; i++) {
        // Each of the 16 stars gets its own fall speed from 32 + i*613%256, wrapping over
        // screenHeight+4 and starting 4 pixels above the top.
        drawSpriteFrame(g, 15, ((2*i+1)*clipWidth)/32,
          -4 + ((offset*(32 + i*613%256))/8192)%(clipHeight+4), absValue(1 - (i*571+frameCounter)%4));
      }
    }
  }

  public static void drawMessages()
  {
    String line;
    // Only the first message line is drawn.
    for (int i = 0; i < 1; ++i) {
      line = messageLines[i];
      if (line == null) continue;

      currentMessageOffset = msgOffset[i];

      if (gameMode == 1) {
        drawTextRange(0, graphics, line, 0, line.length(),
          clipWidth/2, GameSettings.messageY - msgOffset[i]*clipHeight/2048,
          Graphics.HCENTER|Graphics.BOTTOM);
      }
      else {
        drawTextRange(0, graphics, line, 0, line.length(),
          clipWidth/2, clipHeight*80/256 - msgOffset[i]*clipHeight/2048,
          Graphics.HCENTER|Graphics.BOTTOM);
      }
    }
  }

  public static void drawSidebar()
  {
    Graphics g = graphics;

    if (scoreMultiplier != 1) {
      formatText(getString(85), false, scoreMultiplier);
      GameSettings.drawString(graphics, 0, ""+scoreMultiplier, clipWidth/2, clipHeight*202/256,
                     Graphics.VCENTER|Graphics.HCENTER);
    }

    int shown;
    if (getTick() - lastEventTick < 500)
      shown = (frameCounter/2)%2*4;
    else
      shown = burstCount;

    for (int i = 0; i < 4; ++i) {
      int x = clipWidth/2 - 11 + 7*i,
          y = clipHeight*222/256;
      if (i < shown)
        drawSpriteFrame(g, 12, x, y, 0);
      else
        drawSpriteFrame(g, 12, x, y, 1);
    }
  }

  public static void drawScorePanel()
  {
    formatText(getString(84), true, score);
    GameSettings.drawString(graphics, 0, "" + score, clipWidth/2, clipHeight*240/256,
                   Graphics.VCENTER|Graphics.HCENTER);
  }

  private static void drawSlider(
            Graphics g, int x, int y, int w, int h, int val)
  {
    g.setColor(2894892);
    fillRect(g, x-w/2, y+h/2-1, w, 1);

    for (int i = 0; i < 5; ++i) {
      g.setColor(hslColor(i*17,128,192));
      fillRect(g, x-w/2+i*w/5,y-h/2+1,w/5,h-3);
    }

    // val is centred on 32768: 32768 puts the marker mid-slider, 0 at the left edge, 65536 at the
    // right.
    x = x + ((val-32768) * w)/65536;
    g.setColor(7368816);
    fillRect(g, x  ,y-h/2,1,h);
    g.setColor(16777215);
    fillRect(g, x-1,y-h/2,1,h);
  }

  public static void drawDownArrow()
  {
    // Width is rounded down to even so the halving loop below ends symmetrically.
    int w = clipWidth/2*2;
    Graphics g = graphics;
    g.setColor(16772761);
    int y = 0;

    // Each row shortens by 2 and moves in by 1, giving a triangle that narrows one pixel per side
    // per row.
    for (int len = w-1; len >= 0; len -= 2) {
      g.drawLine(y, y, y + len, y);
      ++y;
    }

    g.setColor(0);
    drawLine(g, 0, 1, w/2 - 1, clipHeight - 1);
    drawLine(g, w - 1, 1, w/2, clipHeight - 1);
  }

  public static void drawUpArrow()
  {
    int w = clipWidth/2*2;
    Graphics g = graphics;
    g.setColor(16772761);
    int x = 0;

    for (int len = w-1; len >= 0; len -= 2) {
      g.drawLine(x, clipHeight - x - 2, x + len, clipHeight - x - 2);
      ++x;
    }

    g.setColor(0);
    drawLine(g, 0, clipHeight - 1, w, clipHeight - 1);
  }

  public static int colorForFlag(boolean on)
  { return on ? getData(12, gameMode, 5) : 10882577; }

  public static int colorForAlt(boolean on)
  { return on ? getData(12, gameMode, 5) : 12918306; }

  // the frame moves on by 4 when bit "index" of "bits" is set
  private static void drawCell(
                                Graphics g, int id, int x, int y,
                                int frame, int bits, int index)
  { drawSpriteFrame(g, id, x, y, frame + (bits >> index % 32 & 1)*4); }

  public static int ringCellCount(long size, int edgeSprite, int cornerSprite)
  {
    // The long holds two 16-bit sizes in its low 32 bits, as packRect packs width and height.
    final int w  = (int) size &  0xffff,
              h = (int) (size >> 16) & 0xffff;
    final int edgeSize = getFrameHeight(edgeSprite);
    final int cornerSize = getFrameWidth(cornerSprite);
    // Edge cell counts on both axes use a rounded-up division; their sum times 2, minus 4 shared
    // corners, gives the cells around the ring.
    return ((h-cornerSize*2+ edgeSize*3-1)/edgeSize +
            (w-cornerSize*2+ edgeSize*3-1)/edgeSize)*2 - 4;
  }

  private static void drawOuterBorder(Graphics g)
  {
    g.setColor(268220961);
    g.drawRect(0, 0, clipWidth-1, clipHeight-1);
  }

  public static void drawRing(int edgeSprite, int cornerSprite, int altBits)
  {
    final int edgeSize = getFrameHeight(edgeSprite);
    final int cornerSize = getFrameWidth(cornerSprite);
    // Cell counts match ringCellCount so ring positions and its count agree.
    final int columns = (clipWidth  - cornerSize*2+ edgeSize*3-1)/edgeSize;
    final int rows = (clipHeight - cornerSize*2+ edgeSize*3-1)/edgeSize;
    Graphics g = graphics;

    int count = 0;
    // count walks around the ring clockwise from the top-left corner, so bit n of altBits selects
    // the alternate frame for the n-th cell.
    drawCell(g, cornerSprite, 0, 0, 0, altBits, count++);

    for (int i = 1; i < columns-1; ++i) {
      int x = (clipWidth - cornerSize*2+ edgeSize*2)*i/columns + cornerSize - edgeSize;
      drawCell(g, edgeSprite, x, 0, 0, altBits, count++);
    }

    drawCell(g, cornerSprite, clipWidth-cornerSize, 0, 1, altBits, count++);

    for (int i = 1; i < rows-1; ++i) {
      int y = (clipHeight - cornerSize*2+ edgeSize*2)*i/rows + cornerSize - edgeSize;
      drawCell(g, edgeSprite, clipWidth-edgeSize, y, 2, altBits, count++);
    }

    drawCell(g, cornerSprite, clipWidth-cornerSize, clipHeight-cornerSize, 3, altBits, count++);

    for (int i = columns-2; i >= 1; --i) {
      int x = (clipWidth - cornerSize*2+ edgeSize*2)*i/columns + cornerSize - edgeSize,
          y = clipHeight-edgeSize;
      drawCell(g, edgeSprite, x, y, 3, altBits, count++);
    }

    drawCell(g, cornerSprite, 0, clipHeight-cornerSize, 2, altBits, count++);

    for (int i = rows-2; i >= 1; --i) {
      int x = 0, y = (clipHeight - cornerSize*2+ edgeSize*2)*i/rows + cornerSize - edgeSize;
      drawCell(g, edgeSprite, x, y, 1, altBits, count++);
    }
  }

  private static void fillRowCells(
                        Graphics g, int x, int y, int w, int h,
                        int elapsed, boolean selected)
  {
    final int SELECTED_FILL = 0xFFFFFF,
              NORMAL_FILL   = 0xFFEE99;

    int col = selected ? SELECTED_FILL : NORMAL_FILL;

    // With one cell per row, num is the whole width and the loop runs once.
    int num = w / 1;
    int cellX = x    + num*(1-1);

    for (int cell = 1; cell > 0; --cell) {
      g.setColor(cell <= elapsed ? col : 0);
      fillRect(g,cellX,y,num-1,h-1);
      if (cell <= elapsed) {
        g.setColor(0);
        drawLine(g,cellX,y+h-1,cellX+num-2,y+h-1);
      }

      cellX -= num;
    }
  }

  private void drawRowCells(Graphics g, int x, int y, int w, int h, int elapsed)
  { fillRowCells(g, x, y, w, h, elapsed, false); }

  private void drawRowCellsSelected(Graphics g, int x, int y, int w, int h, int elapsed)
  { fillRowCells(g, x, y, w, h, elapsed, true); }

  private static void drawBox(Graphics g, int x, int y, int w, int h, int fill, boolean highlight)
  {
    // The clip is reset to the full canvas so earlier clipping does not cut the box.
    g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
    y -= 2;
    int col = highlight ? 16777215 : 16772761;

    // shadow first, then the box itself one pixel higher
    g.setColor(0);
    g.drawRect(x, y + 1, w - 1, h - 2);
    if (fill != 0) {
      fillRect(g, x + 2, y + 3, w - 4, h - 5);
    }
    g.setColor(col);
    g.drawRect(x, y, w - 1, h - 2);
    if (fill != 0) {
      fillRect(g, x + 2, y + 2, w - 4, h - 5);
    }
  }

  private static void drawGlowIconRight(Graphics g, int x, int y, int w, int h, int time)
  {
    if (getImage(7, 0) != null) {
      // The glow hue steps every 1024 ticks and the brightness peaks mid-cycle, at time%1024 of
      // 512.
      g.setColor(hslColor(time/1024*12345%256, (255 - absValue(512 - time%1024)*512/1024)*192/256, 255));
      fillRect(g, x + 6, y + 9, 4, 5);
      fillRect(g, x + 13, y + 9, 6, 4);
      fillRect(g, x + 19, y + 9, 1, 1);
      drawSpriteFrame(g, 7, x, y, 0);
    }
  }

  private static void drawGlowIconLeft(Graphics g, int x, int y, int w, int h, int time)
  {
    if (getImage(7, 0) != null) {
      g.setColor(hslColor(time/1024*12345%256, (255 - absValue(512 - time%1024)*512/1024)*192/256, 255));
      fillRect(g, x + 2, y + 9, 1, 1);
      fillRect(g, x + 3, y + 9, 6, 4);
      fillRect(g, x + 12, y + 9, 4, 5);
      drawSpriteFrame(g, 7, x, y, 1);
    }
  }

  public static boolean isSized()
  {
    return true;
  }

  public static void updateGauge()
  {
    // When the state changes the gaugePeak restarts from the current gauge; otherwise it keeps
    // the running maximum.
    if (getGaugeState() != gaugeState) {
      gaugePeak = GameSettings.gaugeLevel;
      gaugeState = getGaugeState();
    } else
      gaugePeak = maxInt(gaugePeak, GameSettings.gaugeLevel);

    // The gauge is capped by both the gaugePeak and progress/64.
    GameSettings.gaugeLevel = minInt(gaugePeak, getProgress() / 64);
  }

  public static void drawScreen(boolean hasEffect)
  {
    GameSettings page = currentPage();

    updateGauge();

    Graphics g = graphics;
    // Each pushClip is matched by a popClip; the last pop closes the frame opened here.
    pushClip(GameSettings.bodyArea);
      g.setColor(colorForAlt(hasEffect));

      fillRect(g,2,1,clipWidth-4,clipHeight-3);
      drawOuterBorder(g);

    pushClip(GameSettings.contentArea);
    page.paint(g);
    popClip();

    pushClip(GameSettings.scrollUpArea);
      if (GameSettings.canScrollUp()) drawDownArrow();
    popClip();

    pushClip(GameSettings.scrollDownArea);
      if (GameSettings.canScrollDown()) drawUpArrow();
    popClip();

    popClip();
  }

  private static int helpTopicCount()
  { return 5; }

  private static String helpTopicName(int index)
  {
    return getString(63 + index);
  }

  public static void appendHelpText(int type)
  {
    textBuffer.append(getString(68 + type));
    if (type == 2)
    {
      // For type 2 tokens get fixed text; the others get their own token number.
      replacePlaceholder(textBuffer, 4, "2");
      replacePlaceholder(textBuffer, 5, Integer.toString(5));
      replacePlaceholder(textBuffer, 6, "5");
      replacePlaceholder(textBuffer, 7, "8");
      replacePlaceholder(textBuffer, 9, "0");
    }
    else
    {
      replacePlaceholder(textBuffer, 4, Integer.toString(4));
      replacePlaceholder(textBuffer, 5, Integer.toString(5));
      replacePlaceholder(textBuffer, 6, Integer.toString(6));
      replacePlaceholder(textBuffer, 7, Integer.toString(7));
      replacePlaceholder(textBuffer, 9, Integer.toString(9));
    }
  }

    public static String getHelpText(int id) {
        textBuffer.setLength(0);
        appendHelpText(id);
        return textBuffer.toString();
    }

    public static String getHeaderText(int id) {
        if (id != headerCacheId) {
            textBuffer.setLength(0);
            textBuffer.append("{h}");
            textBuffer.append(getString(63 + id));
            headerCache = textBuffer.toString();
            headerCacheId = id;
        }
        return headerCache;
    }

    public static String getAppPropertyOr(String property, String defaultValue) {
        String value = instance.getAppProperty(property);
        return value != null ? value : defaultValue;
    }

    private static String buildVersionText() {
        textBuffer.setLength(0);
        if (GameSettings.demoMessage != null) {
            textBuffer.append("Demo ");
        }
        textBuffer.append(getString(57));
        replacePlaceholder(textBuffer, 0, getAppPropertyOr("MIDlet-Version", "1.0.3"));
        return textBuffer.toString();
    }

    private static String buildTitleLine() {
        if (selectedMode != titleCacheId || highScores[selectedMode] != titleCacheScore) {
            textBuffer.setLength(0);
            String line = getString(61);
            int idx = line.indexOf("|");
            textBuffer.append(line.substring(0, idx));
            textBuffer.append(" ");
            textBuffer.append(line.substring(idx + 4));
            line = textBuffer.toString();
            textBuffer.setLength(0);
            idx = line.lastIndexOf('|');
            textBuffer.append(line.substring(0, idx));
            textBuffer.append(" ");
            textBuffer.append(line.substring(idx + 4));
            int len = formatText(getString(84), true, highScores[selectedMode]);
            replacePlaceholder(textBuffer, 0, new String(charBuffer, 32 - len, len));
            int sum = highScores[0] + highScores[1] + highScores[2] + highScores[3];
            len = formatText(getString(84), true, sum);
            replacePlaceholder(textBuffer, 1, new String(charBuffer, 32 - len, len));
            titleCache = textBuffer.toString();
            titleCacheId = selectedMode;
            titleCacheScore = highScores[selectedMode];
        }
        return titleCache;
    }

    private static String getSelectedHelpText() {
        return getHelpText(helpTopicIndex);
    }

    private static String getModeHelpText() {
        return getHelpText(1 + gameMode);
    }

    private String getNoteCountText() {
        return buildNoteCountText();
    }

    private static String buildModeHelpText() {
        textBuffer.setLength(0);
        appendHelpText(1 + gameMode);
        return textBuffer.toString();
    }

    private static String buildNoteCountText() {
        textBuffer.setLength(0);
        textBuffer.append(getString(102 + gameMode));
        replacePlaceholder(textBuffer, 0, Integer.toString(countNotes()));
        return textBuffer.toString();
    }

    public static String getLevelTitle() {
        if (levelIndex != levelTitleCacheId) {
            textBuffer.setLength(0);
            textBuffer.append(getString(11));
            replacePlaceholder(textBuffer, 0, Integer.toString(levelIndex + 1));
            levelTitle = textBuffer.toString();
            levelTitleCacheId = levelIndex;
        }
        return levelTitle;
    }

    public static String getLevelResultsTitle() {
        if (levelIndex != levelResultsCacheId) {
            textBuffer.setLength(0);
            textBuffer.append(getString(12));
            replacePlaceholder(textBuffer, 0, Integer.toString(levelIndex + 1));
            levelResultsTitle = textBuffer.toString();
            levelResultsCacheId = levelIndex;
        }
        return levelResultsTitle;
    }

    private static String buildAccuracyText() {
        textBuffer.setLength(0);
        textBuffer.append(getString(62));
        replacePlaceholder(textBuffer, 0, Integer.toString(ratingSum * 100 / maxInt(1, ratingMax)));
        replacePlaceholder(textBuffer, 1, Integer.toString(itemsFound));
        int len = formatText(getString(84), true, timeValue);
        replacePlaceholder(textBuffer, 2, new String(charBuffer, 32 - len, len));
        int markCount = grade();
        for (int i = 0; i < 5; i++) {
            if (i < 5 - markCount) charBuffer[i] = '\u0001';
            else charBuffer[i] = '\u0002';
        }
        replacePlaceholder(textBuffer, 3, new String(charBuffer, 0, 5));
        return textBuffer.toString();
    }

    private static char getCharAt(Object src, int idx, boolean isString) {
        return isString ? ((String) src).charAt(idx) : ((char[]) src)[idx];
    }

    // Characters 1 and 2 are drawn as mark sprites instead of glyphs
    private int drawMarkedText(Graphics g, Object src, int offset, int length, int x, int y, int anchor) {
        if (length == 0) return 0;
        char c = getCharAt(src, offset, src instanceof String);
        if (c == '\u0001' || c == '\u0002') {
            int totalWidth = 5 * length + length - 2;
            int curX = x - totalWidth;
            y += (getFontHeight(0) + 3) / 2;
            for (int i = 0; i < length; i++) {
                drawSpriteFrame(g, 11, curX, y, getCharAt(src, offset + i, src instanceof String) - 1);
                curX += 5 + 1;
            }
            return 5 * length + 1 * (length - 1);
        }
        return drawTextRange(0, g, src, offset, length, x, y, anchor);
    }

    private static int getCheckboxFlags(int idx) {
        if (getQueueItem(idx) == 27) return 0x10000000 | soundEnabledFlag();
        return 0;
    }

    private static int modeCount() {
        return 4;
    }

    private static String modeName(int i) {
        return getString(73 + i);
    }

    public static void drawMenuList() {
        pushClip(GameSettings.contentArea);
        int selected = getCursor();
        int count = getQueueSize();
        if (selected < menuScrollTop) menuScrollTop = selected;
        if (selected >= menuScrollTop + visibleMenuRows)
            menuScrollTop = selected - visibleMenuRows + 1;
        if (menuScrollTop + visibleMenuRows > count)
            menuScrollTop = maxInt(0, count - visibleMenuRows);
        int rows = minInt(minInt(visibleMenuRows, getQueueSize()), getListHeight() / 64 - menuScrollTop);
        for (int i = 0; i < rows; i++) drawMenuItem(i + menuScrollTop, i);
        popClip();
        if (menuScrollTop > 0) {
            pushClip(GameSettings.scrollUpArea);
            drawUpArrow();
            popClip();
        }
        if (menuScrollTop < getQueueSize() - visibleMenuRows) {
            pushClip(GameSettings.scrollDownArea);
            drawDownArrow();
            popClip();
        }
    }

    private static void drawMenuItem(int id, int pos) {
        Graphics g = graphics;
        pushClipOffset(GameSettings.menuRowArea, 0, pos * unpackHeight(GameSettings.menuRowArea) + headerKey);
        boolean selected = (id == getCursor());
        String text = getSlotText(id);
        int x = clipWidth / 2 - textWidth(0, text) / 2;
        int itemFlags = getCheckboxFlags(id);
        int drawnWidth;
        // The top four bits of the item flags select an icon (0x2...) or a checkbox (0x1...)
        if ((itemFlags & 0xf0000000) == 0x20000000) {
            int sprite = selected ? 3 : 2;
            x -= getFrameWidth(sprite) / 2 + 2;
            int spriteX = x + 4 + drawText(0, text, x, clipHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            drawSpriteFrame(g, sprite, spriteX, (clipHeight - getFrameHeight(sprite)) / 2, itemFlags & 0xfff);
            drawnWidth = spriteX + getFrameWidth(sprite);
        } else if ((itemFlags & 0xf0000000) == 0x10000000) {
            x = x - 3;
            drawBox(g, x, (clipHeight - 6) / 2 + 2, 6, 6, itemFlags & 1, true);
            int textX = x + 6 + 4;
            drawnWidth = textX + drawText(0, text, textX, clipHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        } else {
            drawnWidth = x + drawText(0, text, x, clipHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        if (selected) {
            int offset = absValue(2 - frameCounter % 4);
            g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            g.setColor(65500);
            fillRect(g, x - 6 - offset, clipHeight / 2 - 2, 3, 3);
            fillRect(g, drawnWidth + 3 + offset, clipHeight / 2 - 2, 3, 3);
        }
        popClip();
    }

    public static void fillBackground() {
        fillClip(10882577);
    }

    public static void fillRegion(long region, int color) {
        Graphics g = graphics;
        pushClip(region);
        g.setColor(color);
        fillRect(g, 2, 1, clipWidth - 4, clipHeight - 3);
        drawOuterBorder(g);
        popClip();
    }

    public static void drawTitleBar() {
        pushClip(GameSettings.titleBarArea);
        popClip();
    }

    public static void showTextPage(String msg, boolean hasEffect) {
        Graphics g = graphics;
        pushClip(GameSettings.titleBarArea);
        fillRegion(GameSettings.titleFillArea, colorForFlag(hasEffect));
        pushClip(GameSettings.titleTextArea);
        int delta = absValue(2 - frameCounter % 4);
        drawSpriteFrame(g, 10, delta, clipHeight / 2, 0);
        drawSpriteFrame(g, 10, clipWidth - 3 - delta, clipHeight / 2, 1);
        drawWrappedText(g, 6, 0, clipWidth - 12, clipHeight, msg, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        popClip();
        popClip();
    }

    public static void showTitledPage(String title, boolean hasEffect) {
        Graphics g = graphics;
        pushClip(GameSettings.titleBarArea);
        drawTitleBar();
        if (title == null) {
            int frame = getTitleFrame();
            drawSpriteFrame(g, 8, 0, 0, frame);
            drawSpriteFrame(g, 9, clipWidth - 22, 0, frame);
            if (getImage(6, 0) != null) {
                drawFrame(g, 6, 0, 0, clipWidth, clipHeight, 0);
            }
        } else {
            g.setColor(5244681);
            fillRect(g, clipWidth * 71 / 256, 0, 2, clipHeight);
            fillRect(g, clipWidth * 185 / 256, 0, 2, clipHeight);
            fillRegion(GameSettings.titleFillArea, colorForFlag(hasEffect));
            pushClip(GameSettings.titleTextArea);
            drawWrappedText(g, 0, 0, clipWidth, clipHeight, title, 0, 0, Graphics.HCENTER | Graphics.TOP);
            popClip();
        }
        popClip();
    }

    public static void fillBody(boolean hasEffect) {
        fillRegion(GameSettings.bodyArea, colorForAlt(hasEffect));
    }

    public static void showCenteredText(String msg, boolean hasEffect) {
        fillRegion(GameSettings.bodyArea, colorForAlt(hasEffect));
        pushClip(GameSettings.bodyArea);
        if (msg != null) {
            pushClip(GameSettings.contentArea);
            drawWrappedText(graphics, 0, 0, clipWidth, clipHeight, msg, 0, 0,
                    Graphics.HCENTER | Graphics.TOP);
            popClip();
        }
        popClip();
    }

    public static void showTwoPartDialog(String topText, String bottomText, boolean hasEffect) {
        fillRegion(GameSettings.dialogArea, colorForAlt(hasEffect));
        pushClip(GameSettings.dialogArea);
        pushClip(GameSettings.dialogTopArea);
        drawWrappedText(graphics, 0, 0, clipWidth, clipHeight, topText, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        popClip();
        pushClip(GameSettings.dialogBottomArea);
        drawWrappedText(graphics, 0, 0, clipWidth, clipHeight, bottomText, 0, 0, Graphics.HCENTER | Graphics.TOP);
        popClip();
        int delta = absValue(2 - frameCounter % 4);
        pushClipOffset(GameSettings.scrollDownArea, 0, -delta);
        drawDownArrow();
        popClip();
        pushClipOffset(GameSettings.dialogUpArrowArea, 0, delta);
        drawUpArrow();
        popClip();
        popClip();
    }

    public static void drawSoftkeyBackground() {
        fillSoftkeyBar(10882577);
    }

    public static void fillSoftkeyBar(int color) {
        if (color == -1) return;
        pushClip(GameSettings.softkeyBarArea);
        fillClip(color);
        popClip();
    }

    public static void drawDefaultSoftkeys() {
        drawSoftkeys(5574147);
    }

    public static void drawSoftkeys(int color) {
        pushClip(GameSettings.softkeyBarArea);
        fillSoftkeyBar(color);
        pushClip(GameSettings.softkeyLabelArea);
        String msg1 = getLeftSoftKeyLabel();
        String msg2 = getRightSoftKeyLabel();
        drawAnchoredText(0, msg1, Graphics.TOP | Graphics.LEFT);
        drawAnchoredText(0, msg2, Graphics.TOP | Graphics.RIGHT);
        popClip();
        popClip();
    }

    public static void showBannerText(String msg, boolean hasEffect) {
        Graphics g = graphics;
        pushClip(GameSettings.bannerArea);
        g.setColor(colorForAlt(hasEffect));
        fillRect(g, 2, 2, clipWidth - 4, clipHeight - 4);
        setTextStyle(4, 5, -1 << rowShift);
        pushClip(GameSettings.bannerTextArea);
        drawAnchoredText(0, msg, Graphics.HCENTER | Graphics.VCENTER);
        popClip();
        popClip();
    }

    public static void drawLevelNumber() {
        Graphics g = graphics;
        int len = formatText(getString(86), false, levelIndex + 1);
        drawTextRange(0, g, charBuffer, 32 - len, len, clipWidth / 2, clipHeight * 30 / 256, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void drawHintLine() {
        Graphics g = graphics;
        int idx = pauseTimer;
        if (isWaiting) {
            if (gameMode != 1) {
                drawTextTo(0, g, getString(92 + idx), clipWidth / 2, clipHeight * 48 / 256, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                drawTextTo(0, g, getString(92 + idx), clipWidth / 2, clipHeight * 25 / 256, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Draws two centred lines, one below the other, near the top of the area.
     */
    public static void drawTwoLines(String line1, String line2) {
        Graphics g = graphics;
        drawTextTo(0, g, line1, clipWidth / 2, clipHeight * 32 / 256, Graphics.HCENTER | Graphics.VCENTER);
        drawTextTo(0, g, line2, clipWidth / 2,
                clipHeight * 32 / 256 + GameSettings.fontHeight(0), Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void showMenuScreen(String msg) {
        if (isFullRedraw()
                || lastCursor != getCursor()) {
            showBodyText(msg);
            lastCursor = getCursor();
        }
        fillBody(false);
        drawMenuList();
    }

    public static void showAppendedText(String msg) {
        fillBackground();
        showTextPage(msg, false);
        drawDefaultSoftkeys();
    }

    public static void showBodyText(String msg) {
        fillBackground();
        showTitledPage(msg, false);
        drawDefaultSoftkeys();
    }

    public static void showQueuedText(String msg) {
        if (isFullRedraw()) {
            showBodyText(msg);
            fillBody(false);
        }
    }

    public static void showPromptText(String msg) {
        if (isFullRedraw()) {
            showAppendedText(msg);
            fillBody(false);
        }
    }

    public static void showLeftText(String msg) {
        if (isFullRedraw()) {
            resetAndShowText(msg);
            fillBody(true);
        }
    }

    public static void showHeaderText(String msg) {
        if (isFullRedraw()) {
            showBodyText(msg);
            drawScreen(false);
        }
    }

    public static void showSubPrompt(String msg) {
        if (isFullRedraw()) {
            showAppendedText(msg);
            drawScreen(false);
        }
    }

    public static void showRightNoteText(String msg) {
        if (isFullRedraw()) {
            resetAndShowText(msg);
            drawScreen(true);
        }
    }

    public static void showTitleAndBody(String title, String body) {
        if (isFullRedraw()) {
            showBodyText(title);
        }
        showCenteredText(body, false);
    }

    public static void showThreePartText(String title, String line, String sub) {
        if (isFullRedraw()) {
            showBodyText(title);
        }
        showTwoPartDialog(line, sub, false);
    }

    public static void showTextAndLabel(String msg, String msg1) {
        if (isFullRedraw()) {
            resetAndShowText(msg);
        }
        showCenteredText(msg1, true);
    }

    public static void drawPlainBackground() {
        fillBackground();
    }

    public static void showPlainNote(String msg) {
        if (isFullRedraw()) {
            fillBackground();
        }
        showBannerText(msg, false);
    }

    public static void showRightNote(String msg) {
        if (isFullRedraw()) {
            fillAltBackground();
        }
        showBannerText(msg, true);
    }

    public static void drawScreenBackground() {
        if (isFullRedraw()) {
            fillBackground();
        }
        drawSoftkeyBackground();
    }

    public static void resetScreen() {
        renderAll();
        drawSoftkeys(-1);
    }

    public static void drawLevelScreen() {
        resetScreen();
        drawLevelNumber();
        drawHintLine();
    }

    public static void resetAndDrawTwo(String msg1, String msg2) {
        resetScreen();
        drawTwoLines(msg1, msg2);
    }

    public static void drawHintScreen() {
        resetScreen();
        drawHintLine();
    }

    public static void resetAndShowText(String msg) {
        fillAltBackground();
        drawSoftkeys(-1);
        showTitledPage(msg, true);
    }

    public static void showTextAndScroll(String msg) {
        resetAndShowText(msg);
        fillBody(true);
        drawMenuList();
    }

    private static void paintBlankScreen() {
        drawPlainBackground();
    }

    private static void paintNoticeScreen() {
        showTitleAndBody(null, getString(19));
    }

    private static void paintFirstNote() {
        showPlainNote(getString(1));
    }

    private static void paintMenu() {
        showMenuScreen(null);
    }

    private static void paintTitledMenu() {
        showMenuScreen(getString(3));
    }

    private static void paintSettingsMenu() {
        showMenuScreen(getString(10));
    }

    private static void paintPausedMenu() {
        showMenuScreen(getString(6));
    }

    private static void paintInfoScreen() {
        showTitleAndBody(null, getString(14));
    }

    private static void paintPromptPage() {
        showPromptText(getString(7));
    }

    private static void paintPromptPageWithSoftkeys() {
        showSubPrompt(getString(7));
    }

    private static void paintTopicHeader() {
        showQueuedText(getHeaderText(helpTopicIndex));
    }

    private static void paintTopicHeaderWithSoftkeys() {
        showHeaderText(getHeaderText(helpTopicIndex));
    }

    private static void paintModeHeader() {
        showLeftText(getHeaderText(1 + gameMode));
    }

    private static void paintModeHeaderWithSoftkeys() {
        showRightNoteText(getHeaderText(1 + gameMode));
    }

    private static void paintLevelHeader() {
        showLeftText(getLevelTitle());
    }

    private static void paintQuestionPage() {
        showPromptText(getString(4));
    }

    private static void paintQuestionPageWithSoftkeys() {
        showSubPrompt(getString(4));
    }

    private static void paintBackgroundOnly() {
        drawScreenBackground();
    }

    private static void paintHelpScreen() {
        showTitleAndBody(getString(3), getString(16));
    }

    private static void paintWaitNote() {
        showPlainNote(getString(2));
    }

    private void paintBestScoresScreen() {
        showThreePartText(getString(8), getString(73 + selectedMode), buildTitleLine());
    }

    private static void paintRowHeader() {
        showHeaderText(getHeaderText(1 + selectedMode));
    }

    private static void paintCompletedScreen() {
        showRightNoteText(getString(13));
    }

    private static void paintResetScreen() {
        resetScreen();
    }

    private static void paintLevelHeaderWithSoftkeys() {
        showRightNoteText(getLevelTitle());
    }

    private static void paintLevelScreen() {
        drawLevelScreen();
    }

    private static void paintSecondaryHeader() {
        showRightNoteText(getLevelResultsTitle());
    }

    private static void paintWaitNoteAlt() {
        showRightNote(getString(2));
    }

    private static void paintHintScreen() {
        drawHintScreen();
    }

    private static void paintScrollText() {
        showTextAndScroll(getString(0));
    }

    private static void paintLabelScreen() {
        showTextAndLabel(null, getString(21));
    }

    private static void paintFirstTwoLines() {
        resetAndDrawTwo(getString(98), getString(99));
    }

    private static void paintSecondTwoLines() {
        resetAndDrawTwo(getString(100), getString(101));
    }

    private static void paintClearScreen() {
        drawPlainBackground();
    }

    private static void paintEmptyLabelScreen() {
        showTextAndLabel(null, null);
    }

    private static void paintNoteScreen() {
        showRightNoteText(getString(9));
    }

    private boolean loadTextResources() {
        GameSettings.languageIndex = 0;
        titleCacheId = -1;
        headerCacheId = -1;
        levelResultsCacheId = -1;
        levelTitleCacheId = -1;
        DataInputStream stream = new DataInputStream(instance.getClass()
                .getResourceAsStream(new StringBuffer().append("/text__")
                        .append(GameSettings.languages[GameSettings.languageIndex]).append(".txt")
                        .toString()));
        try {
            texts = GameSettings.readStrings(stream);
            stream.close();
        } catch (Exception e) {
        }
        DataInputStream langStream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
        try {
            GameSettings.readStrings(langStream);
            String demoKey = new StringBuffer().append("demoMsg__")
                    .append(GameSettings.languages[GameSettings.languageIndex].toLowerCase())
                    .toString();
            new StringBuffer().append("demoURL__")
                    .append(GameSettings.languages[GameSettings.languageIndex].toLowerCase())
                    .toString();
            GameSettings.demoMessage = null;
            // Reads until the end of the stream throws and ends the loop
            while (true) {
                if (demoKey.equals(langStream.readUTF())) {
                    GameSettings.demoMessage = langStream.readUTF();
                }
            }
        } catch (Exception e) {
            try {
                langStream.close();
            } catch (Exception e2) {
            }
            stateSlotMasks[55] = 0L | (GameSettings.extraContent != null ? 262144L : 0L) | 0x40L;
            return true;
        } catch (Throwable th) {
            try {
                langStream.close();
            } catch (Exception e2) {
            }
            throw th;
        }
    }

    private static void drawScrollList() {
        if (isFullRedraw())
            showBodyText(null);
        fillRegion(GameSettings.bodyArea, colorForAlt(false));
        pushClip(GameSettings.bodyArea);
        if (messages != null) {
            pushClip(GameSettings.contentArea);
            int x = GameSettings.textAreaWidth >> 1;
            int y = 0;
            int lineStep = GameSettings.fontHeight(0);
            for (int i = scrollOffset; i < wrappedLineCount; i++) {
                GameSettings.drawString(graphics, 0, messages[i], x, y, Graphics.TOP | Graphics.HCENTER);
                y = y + lineStep;
                if (y + lineStep >= GameSettings.textAreaHeight) {
                    break;
                }
            }
            popClip();
        }
        popClip();
        if (scrollOffset > 0) {
            pushClip(GameSettings.scrollUpArea);
            drawUpArrow();
            popClip();
        }
        if (scrollOffset < wrappedLineCount - pageSize) {
            pushClip(GameSettings.scrollDownArea);
            drawDownArrow();
            popClip();
        }
    }

    public static String[] wrapText(String text, int width, int font) {
        String[] outStr;
        if (GameSettings.stringWidth(font, text) > width) {
            Vector vector = new Vector();
            int start = 0;
            int lineEnd = 1;
            int wordEnd = 1;
            while (start < lineEnd) {
                if (GameSettings.stringWidth(font, text.substring(start, lineEnd)) >= width) {
                    while (GameSettings.stringWidth(font, text.substring(start, wordEnd)) >= width) {
                        wordEnd--;
                    }
                    if (text.indexOf(' ', wordEnd + 1) == -1) {
                        int spaceIndex = wordEnd;
                        while (spaceIndex > start) {
                            spaceIndex--;
                            if (text.charAt(spaceIndex) == ' ') {
                                break;
                            }
                        }
                        if (spaceIndex > start + 1) {
                            wordEnd = spaceIndex + 1;
                        }
                        vector.addElement(text.substring(start, wordEnd));
                        start = wordEnd;
                    } else {
                        vector.addElement(text.substring(start, wordEnd));
                        start = wordEnd + 1;
                    }
                } else if (lineEnd == text.length()) {
                    vector.addElement(text.substring(start, lineEnd));
                    break;
                }
                wordEnd = lineEnd;
                lineEnd = text.indexOf(32, lineEnd + 1);
                if (lineEnd == -1) {
                    lineEnd = text.length();
                    wordEnd = lineEnd;
                }
            }
            outStr = new String[vector.size()];
            vector.copyInto(outStr);
        } else {
            outStr = new String[]{text};
        }
        scrollOffset = 0;
        wrappedLineCount = outStr.length;
        pageSize = GameSettings.textAreaHeight / (GameSettings.fontHeight(0) + 1);
        return outStr;
    }

    // The dispatcher gets the key as keyPressed recorded it, with 2, 5 and 8 read as up, fire and
    // down outside play.
    public static void pressKey(int key) {
        keyPressed(key);
        synchronized (lock) {
            processKey(lastKey);
        }
    }

    // Called when the phone hides the game: the game sleeps and its music stops until a key is
    // pressed after it comes back.
    public static void pause() {
        requestSleep();
        stopSound();
        GameSettings.resumeMusicPending = GameSettings.soundEnabled;
    }

    private static void releaseKeys() {
        tick++;
        flushReleased();
    }

    private static RuntimeException rethrow(Throwable ex) {
        if (ex instanceof RuntimeException) {
            return (RuntimeException) ex;
        }
        return new RuntimeException(ex.toString());
    }

    private static void updateSplash() {
        if (currentState == 1 || currentState == 48) {
            showSplash();
        }
    }

    private static void refreshDisplay() {
        canvas.repaint();
    }

    private void sleepFrame() {
        try {
            Thread.sleep(frameDelay);
        } catch (Exception e) {
        }
    }

    private static boolean isInputBlocked() {
        return isSuspended();
    }

    private static boolean hasOverlay() {
        return messageLines[0] != null;
    }

    private static int scaledLength(int length, int numerator, int denominator) {
        return length * numerator / denominator;
    }

    private static int getListHeight() {
        return unpackHeight(GameSettings.contentArea) * 64 / unpackHeight(GameSettings.menuRowArea);
    }

    // The logo has one frame per language.
    private static int getTitleFrame() {
        return GameSettings.languageIndex;
    }

    private static int getGaugeState() {
        return getCurrentState();
    }

    private static int lineFontId() {
        return fontIndex;
    }

    private static void stepHelpTopic(int step) {
        setHelpTopic((helpTopicIndex + step + helpTopicCount()) % helpTopicCount());
    }

    private static int helpTopic() {
        return helpTopicIndex;
    }

    private static void setHelpTopic(int value) {
        helpTopicIndex = value;
    }

    private static int levelListSize() {
        return levelUnlocked[gameMode].length;
    }

    private static String levelListLabel(int index) {
        textBuffer.setLength(0);
        textBuffer.append(getString(11));
        replacePlaceholder(textBuffer, 0, Integer.toString(index + 1));
        if (!levelUnlocked[gameMode][index]) {
            textBuffer.append(getString(18));
        }
        return textBuffer.toString();
    }

    private static void onSelectionChanged() {
        if (activePage != null) {
            titledPage();
        }
        if (currentState == 8) {
            finishMenu();
        }
        refreshLayout();
        markDirty(true);
    }

    // In the level list a locked level answers the select key with the "not available" page.
    private static void finishMenu() {
        menuMode = isUnlocked() ? 0 : 1;
        GameSettings.errorText = getString(17);
    }

    // No key code is defined, so an entered code changes nothing.
    private static void applyCode(int code) {
    }

    private static boolean isDirty() {
        return unsavedChanges;
    }

    private static void flushChanges() {
        saveSettingsRecord();
        saveGameFile();
        unsavedChanges = false;
    }

    private static boolean hasSelection() {
        return modeConfirmed;
    }

    private static boolean canContinue() {
        return selectedLevel < finalLevel && levelUnlocked[gameMode][selectedLevel + 1];
    }

    private static boolean isUnlocked() {
        return levelUnlocked[gameMode][selectedLevel];
    }

    private static boolean isModeCompleted() {
        return modeCompleted[gameMode];
    }

    private static void fillAltBackground() {
        fillClip(colorForFlag(true));
    }

    private static void setTextStyle(int font, int color, int mask) {
        graphics.setColor(0xffffff);
    }

    // The loading screen: the background and the progress bar; strings may not be loaded yet.
    private static void paintLoadingScreen() {
        paintBackgroundOnly();
        int length = scaledLength(GameSettings.screenWidth, 4, 5);
        graphics.setColor(0xffffff);
        graphics.drawRect(clipWidth / 10 - 2, clipHeight * 3 / 4 - 2, length + 3, 7);
        fillRect(graphics, clipWidth / 10, clipHeight * 3 / 4, progressShown, 4);
    }

    private static void showDemoMessage() {
        if (GameSettings.demoMessage != null) {
            messages = wrapText(GameSettings.demoMessage, GameSettings.textAreaWidth, 0);
            changeState(55, false);
        }
    }

    private static void finishAndShowError() {
        if (GameSettings.errorText != null) {
            messages = wrapText(GameSettings.errorText, GameSettings.textAreaWidth, 0);
            GameSettings.errorText = null;
            changeState(55, false);
        }
    }

    // Start-up reads the settings; the best scores and unlocked levels are common data.
    private static void loadGameData() {
        loadSettingsRecord();
    }

    private static void loadCommonData() {
        loadGameFile();
    }

    private static void loadSharedData() {
        clearNotes();
    }

    private static void loadExtraData() {
        loadAnimation(gameMode);
    }

    private static void loadExtraGraphics() {
        numbersImage = null;
        prepareModeLoadFlags();
    }

    private static void loadModeData() {
        startStage();
        loadAnimation(gameMode);
        loadedDataMode = modeToLoad;
        loadedVariant = activeVariant;
    }

    // The four lane targets of the modes that draw them around the dancer: keys 4 and 6 on the
    // left and right, 7 and 9 below them.
    private static void loadModeGraphics() {
        for (int lane = 0; lane < 4; lane++) {
            laneTargetX[lane] = GameSettings.screenWidth * (lane % 2 == 0 ? 1 : 5) / 6;
            laneTargetY[lane] = GameSettings.screenHeight * (gameMode == 3 ? 10 + lane / 2 * 3 : 8 + lane / 2 * 4) / 16;
        }
        loadedGraphicsMode = modeToLoad;
    }

    // Entry n of /charts: the repeat limit, the beat in tens of milliseconds, the level count,
    // then for each level its byte count and its 4-bit steps.
    private static void loadStage(int n) {
        readIndexedResource("/charts", n, false);
        repeatLimit = readBuffer[0];
        tempo = readBuffer[1] * 10;
        finalLevel = readBuffer[2] - 1;
        int pos = 3;
        for (int i = 0; i <= finalLevel; i++) {
            int length = readBuffer[pos++];
            System.arraycopy(readBuffer, pos, stepData[i], 0, length);
            pos += length;
            if (i == levelIndex) {
                streamEnd = length * 8;
            }
        }
        streamPos = 0;
        readCount = 0;
        repeatCount = 0;
    }

    private static void clearNotes() {
        for (int i = 0; i < noteLanes.length; i++) {
            noteLanes[i] = -1;
        }
    }

    private static void startTitle() {
        modeConfirmed = false;
        GameSettings.playTrack(0);
    }

    // The mode chosen on the best-scores page starts a new game in it.
    private static void initDefaults() {
        gameMode = selectedMode;
        syncModeToLoad();
        resetLevel();
        selectedLevel = levelIndex;
        modeConfirmed = true;
    }

    private static void handleNextLevel() {
        selectedLevel++;
    }

    private static void startLevel() {
        resetLevel();
        levelIndex = selectedLevel;
        startStage();
        resetCounters();
        if (gameMode == 3) {
            resetTimedMode();
        }
        resetTrack();
        clearNotes();
        scoreMultiplier = 1;
        ratingSum = 0;
        ratingMax = 0;
        cycleCount = 0;
        perfectStreak = 0;
        bestPerfectStreak = 0;
        smoothed = 128;
        finished = false;
        outOfEnergy = false;
        finishScreenTime = 0;
        hasStarted = true;
        baseBrightness = 192;
        baseSize = 64;
        gameState = 1;
        litLane = -1;
        lastKeyTime = -1;
        lastEventTick = -1000;
        messageLines[0] = null;
        for (int lane = 0; lane < 4; lane++) {
            laneFlash[lane] = 0;
            lastMissTime[lane] = -1000;
            hitStates[lane] = -1;
        }
        playClock.resetClock();
        playClock.paused = false;
        frameStart = 0;
        starsStartTime = 0;
        GameSettings.playTrack(1 + gameMode);
    }

    private static void stopAll() {
        stopSound();
        clearNotes();
        messageLines[0] = null;
        modeConfirmed = false;
        playClock.paused = false;
    }

    private static void pauseGame() {
        playClock.paused = true;
        stopSound();
    }

    private static void resumeGame() {
        playClock.paused = false;
        GameSettings.playTrack(GameSettings.currentTrack);
    }

    // Records a new best and unlocks the next level, or after a mode's last level marks the mode
    // done and unlocks the next mode's first level; then saves them.
    private static void finishLevel() {
        if (isNewBestScore()) {
            recordBestScore();
        }
        if (selectedLevel < finalLevel) {
            levelUnlocked[gameMode][selectedLevel + 1] = true;
        } else {
            modeCompleted[gameMode] = true;
            levelUnlocked[minInt(gameMode + 1, 3)][0] = true;
        }
        saveGameFile();
    }

    private static void handleLevelEnd() {
        int now = scaledTime();
        if (outOfEnergy && now >= failScreenTime) {
            changeState(35, false);
        } else if (finished && finishScreenTime > 0 && now >= finishScreenTime) {
            changeState(20, false);
        }
    }

    // Lane keys: 2, 5, 8 and 0 in the lane mode, 4, 6, 7 and 9 in the others.
    private static int laneKey(int lane) {
        return gameMode == 1 ? keyLabels[lane].charAt(0) : "4679".charAt(lane);
    }

    // One step of play: the chart's next step on each beat, the lane presses, the mode's note
    // model, the dancer, the lane highlights and the rating message, then the level's end.
    private static void updatePlay() {
        int now = scaledTime();
        int elapsed = now - frameStart;
        if (now >= nextBeatTime) {
            nextBeatTime += tempo;
            lastBeatTick = getTick();
            pulse = 256;
            if (gameMode == 1) {
                spawnFallingNote();
            } else if (gameMode == 3) {
                spawnTimed();
            } else {
                spawnChartNote();
            }
        }
        if (getPressTime() != lastKeyTime) {
            lastKeyTime = getPressTime();
            for (int lane = 0; lane < 4; lane++) {
                if (lastKey == laneKey(lane)) {
                    lastLanePressTick = getTick();
                    if (gameMode == 1) {
                        pressLane(lane);
                    } else if (gameMode == 3) {
                        pressTimed(lane);
                    } else {
                        setTarget(lane);
                    }
                }
            }
        }
        if (gameMode == 1) {
            updateFalling();
        } else if (gameMode == 3) {
            updateTimedMode();
        } else {
            playAndUpdate();
            pressedLane = -1;
            for (int lane = 0; lane < 4; lane++) {
                hitStates[lane] = -1;
            }
            for (int i = 0; i < noteLanes.length; i++) {
                if (noteLanes[i] != -1 && notePositions[i] > -noteTravelTime / 3) {
                    hitStates[noteLanes[i]] = i;
                }
            }
        }
        frameStart = now;
        tickAnimation(elapsed);
        for (int lane = 0; lane < 4; lane++) {
            laneFlash[lane] = maxInt(0, laneFlash[lane] - elapsed);
        }
        pulse = maxInt(0, pulse - elapsed);
        if (messageLines[0] != null && (messageAges[0] += elapsed) > 1000) {
            messageLines[0] = null;
        }
        msgOffset[0] = messageAges[0] / 8;
        if (currentState == 14) {
            handleLevelEnd();
        }
    }

    // The timed mode lights a lane on each chart step; the lane's key must answer it within
    // timeLimit, rated by how fast it came.
    private static void spawnTimed() {
        if (outOfEnergy || finished) {
            return;
        }
        int step = readNext();
        if (step == -1) {
            endGame(false);
            gameState = 3;
        }
        if (step >= 0 && step < 4) {
            ratingMax += 3;
            actionTimes[step] = scaledTime();
            litLane = step;
            gameState = 2;
        }
    }

    private static void pressTimed(int lane) {
        int now = scaledTime();
        lastActionTime = now;
        queueSequence(lane, 256, 192);
        if (actionTimes[lane] != -1000) {
            applyRating(-1, lane, getRank(now - actionTimes[lane]), true);
            actionTimes[lane] = -1000;
        }
    }

    private static void expireTimedLanes() {
        int now = scaledTime();
        int lit = 0;
        for (int lane = 0; lane < 4; lane++) {
            if (actionTimes[lane] != -1000 && now - actionTimes[lane] > timeLimit) {
                actionTimes[lane] = -1000;
                applyRating(-1, lane, 0, true);
            }
            if (actionTimes[lane] != -1000) {
                lit++;
            }
        }
        if (lit == 0 && finished && finishScreenTime <= 0) {
            endGame(true);
        }
    }

    private static int backgroundColorAt(int y) {
        return y < clipHeight / 2 ? topColor : bottomColor;
    }

    // Mode 0: four lanes down to their targets, then the notes on them and the dancer.
    private static void drawLanes() {
        int y = clipHeight * 5 / 8;
        for (int lane = 0; lane < 4; lane++) {
            int x = clipWidth * (2 * lane + 1) / 8;
            graphics.setColor(colors[lane]);
            fillRect(graphics, x - 1, 0, 2, y);
            int r = 8 + laneFlash[lane] / 125;
            graphics.drawArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
            drawLaneKey(graphics, lane, x, y);
        }
    }

    private static void drawWorld() {
        int y = clipHeight * 5 / 8;
        for (int i = 0; i < noteLanes.length; i++) {
            if (noteLanes[i] != -1) {
                int x = clipWidth * (2 * noteLanes[i] + 1) / 8;
                int noteY = y + notePositions[i] * y / (noteTravelTime * 9 / 8);
                graphics.setColor(colors[noteLanes[i]]);
                graphics.fillArc(x - 6, noteY - 6, 12, 12, 0, 360);
            }
        }
        drawDancerShadow(clipWidth / 2, clipHeight * 3 / 4);
        drawFrame(graphics, 33, clipWidth / 2, clipHeight * 3 / 4);
    }

    // Mode 1: the panel under the lanes and the four targets on the hit line.
    private static void drawBottomPanel() {
        int top = GameSettings.laneTop + GameSettings.laneSpacing * 7 / 2;
        graphics.setColor(colorForFlag(true));
        fillRect(graphics, 0, top, clipWidth, clipHeight - top);
    }

    private static void drawLaneTargets() {
        for (int lane = 0; lane < 4; lane++) {
            int y = GameSettings.laneTop + lane * GameSettings.laneSpacing;
            graphics.setColor(blendColor(colors[lane], 0xffffff, laneFlash[lane] / 4));
            graphics.drawArc(GameSettings.hitLine - 6, y - 6, 12, 12, 0, 360);
            drawLaneKey(graphics, lane, GameSettings.hitLine / 3, y);
        }
    }

    private static void drawDancerShadow(int x, int y) {
        graphics.setColor(0);
        graphics.fillArc(x - 12, y + 10, 24, 6, 0, 360);
    }

    private static void drawLaneKey(Graphics g, int lane, int x, int y) {
        g.setColor(0xffffff);
        drawTextTo(0, g, String.valueOf((char) laneKey(lane)), x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
