import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable
{
  public static boolean started;
  public static boolean suspended;
  public static boolean resumed;
  public static int lastKey = -1;
  public static MainCanvas canvas;
  public static Display display;
  public static Main instance;
  public static final Object lock = new Object();
  public static int tickCounter;
  public static int stageNumber;
  public static int[] valueTable = new int[72];
  public static int difficulty;
  public static String[] textLines;
  public static final byte[] resourceBuffer;
  public static int score;
  public static boolean gameOver;
  public static boolean newRecord;
  public static boolean demoMode;
  public static boolean musicOn;
  public static byte[][] levelData;
  public static Image[] images;
  public static byte[] saveData;
  public static int lives;
  public static int bonus;
  public static int round;
  public static long startTime;
  public static long elapsedTime;
  public static int posX;
  public static int posY;
  public static int speed;
  public static int[][] grid;
  public static int[] scores;
  public static int count;
  public static final Engine[] enginePool;
  public static short[] shortTable;
  public static int timer;
  public static boolean demoMessageShown;
  public static int bestScore;
  public static volatile int appState;
  public static boolean destroyed;
  public static long[] stateSlotMasks;
  public static int[] barX;
  public static final Engine engine;
  public static int currentState;
  public static int pendingAction;
  public static int[] colorTable;
  public static int[] queue;
  public static int level;
  public static int baseTick;
  public static int endTick;
  public static int prevTick;
  public static boolean dirty;
  public static boolean fullRedraw;
  public static boolean lastFullRedraw;
  public static Engine activePage;
  public static int widgetCount;
  public static int lastLevel;
  public static boolean enterOpDone;
  public static boolean secondaryOpDone;
  public static boolean painted;
  public static boolean changingState;
  public static int lastSelection;
  public static int[] intTableA;
  public static int[] animFrameCounts;
  public static byte[][] animX;
  public static byte[][] animY;
  public static boolean[] animFlip;
  public static byte[][][] animations;
  public static int animGroupCount;
  public static int[] animGroupValues;
  public static int currentTrack;
  public static int pendingTrack;
  public static int stage;
  public static int trackPosition;
  public static int speedDefault;
  public static boolean loopTrack;
  public static int menuIndex;
  public static boolean menuOpen;
  public static int menuCount;
  public static boolean scrolling;
  public static Engine popupPage;
  public static int[] positionsX;
  public static int[] positionsY;
  public static int[] velocitiesX;
  public static int[] velocitiesY;
  public static int targetX;
  public static boolean targetReached;
  public static int targetY;
  public static int offsetX;
  public static int offsetY;
  public static int startDelay;
  public static int removedCount;
  public static int insertedCount;
  public static int totalLength;
  public static int[] keyCodes;
  public static int cursorX;
  public static boolean cursorVisible;
  public static int messageLevel;
  public static int viewWidth;
  public static int[] rowHeights;
  public static int viewHeight;
  public static boolean keyHeld;
  public static int frameIndex;
  public static int frameDelay;
  public static int stepCount;
  public static int[] colors;
  public static boolean[] visibleFlags;
  public static boolean[][] cellFlags;
  public static StringBuffer textBuffer;
  public static int[] tempValues;
  public static int direction;
  public static final int[][] offsets;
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
  public static final String[] resourceNames;
  public static int splashTimer;
  public static Image splashImage;
  public static int splashX;
  public static int splashY;
  public static String statusText;
  public static int statusTimer;
  public static int loadProgress;
  public static int recordId;
  public static int recordCount;
  public static boolean isAttract;
  public static int graphicsMode;
  public static String[] messages;
  public static int resourceIndex;

  public static void onResume()
  {
    // After destroy, resuming is ignored.
    if(destroyed)
      return;
    else if(Engine.resumeTarget != -1)
      Engine.activeTarget = Engine.resumeTarget;
    markDirty(true);
    appState = 2;
  }

  private void updateGame(boolean flag)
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
        startApp2(this);
        loadDatabase();
        loadResources();
        display.setCurrent(canvas);
        // Screen size is read after the canvas is made current, because it may change once the
        // canvas is shown.
        Engine.screenWidth = ((Canvas) MainCanvas.instance).getWidth();
        Engine.screenHeight = ((Canvas) MainCanvas.instance).getHeight();
        Engine.updateWidth();
        Engine.updateHeight();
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

  public static int getTimeLeft()
  {
    return endTick - baseTick;
  }

  public static int getCurrentState()
  {
    return currentState;
  }

  public static Engine getCoreState()
  {
    return engine;
  }

  public static String getFirstLabel()
  {
    int i;
    if((i = colorTable[0]) == -128)
      i = colorTable[5];
    if(i == -128)
      return null;
    else
      return getLocalizedString(i);
  }

  public static String getSecondLabel()
  {
    int i;
    if((i = colorTable[1]) == -128)
      i = colorTable[3];
    if(i == -128)
      return null;
    else
      return getLocalizedString(i);
  }

  public static boolean selectSlot(int i)
  {
    int j;
    if((j = colorTable[i]) == -128)
      return false;
    else
    {
      triggerSlot(j);
      return true;
    }
  }

  public static int getQueueSize()
  {
    return level;
  }

  public static int getCursor()
  {
    return barX[currentState];
  }

  public static void setCursor(int i)
  {
    barX[currentState] = i;
    markDirty(false);
  }

  public static String getSlotText(int i)
  {
    return getLocalizedString(queue[i]);
  }

  public static int getQueueItem(int i)
  {
    if(level <= i)
      return -128;
    else
      return queue[i];
  }

  /**
   * A full redraw request stays set until the next paint, even if later calls pass false.
   */
  public static void markDirty(boolean flag)
  {
    dirty = true;
    if(fullRedraw || flag)
      fullRedraw = true;
    else
      fullRedraw = false;
  }

  /**
   * Bits 0-7 of the second table word mark states that repaint on every frame.
   */
  private static boolean needsRepaint()
  {
    int i;
    if((getData(0, currentState, 1) & 0xff) != 0)
      i = 1;
    else
      i = 0;
    if(dirty || i != 0 || hasOverlay())
      return true;
    else
      return false;
  }

  public static boolean hasPendingInput()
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
   * Error handling may replace the target with state 55; it then forces flag false so the caller's
   * state is recorded for return.
   */
  private static void changeState(int i, boolean flag)
  {
    if(Engine.errorText != null && i == 20 && messageLevel >= 2)
    {
      messages = wrapText(Engine.errorText, Engine.textWidth, 0);
      // Blocks, pumping events, until isAttract is set.
      do
        instance.pumpEvents();
      while(!isAttract);
      i = 55;
      flag = false;
    }
    else if(i == 30)
    {
      messages = wrapText(getStringOrNull(15), Engine.textWidth, 0);
    }
    else if(i == 13 && Engine.errorText != null && messageLevel > 2)
    {
      messages = wrapText(Engine.errorText, Engine.textWidth, 0);
      flag = false;
      i = 55;
    }

    int j = currentState;

    // flag true means a back step, which keeps the target's recorded return state.
    if(!flag)
      intTableA[i] = j;

    // While true, refreshLayout does nothing, so the slot list is not rebuilt halfway through the
    // switch.
    changingState = true;

    // The old state is left before currentState changes, so its exit op reads the old state's
    // table row.
    unloadState();
    currentState = i;
    enterState();
    changingState = false;

    // A real state change forces a full redraw; re-entering the same state only marks it dirty.
    if(j != i)
      markDirty(true);
    else
      markDirty(false);
  }

  private static boolean trySlot(int i)
  {
    if(colorTable[i] != -128)
    {
      selectSlot(i);
      onSlotSelected();
      return true;
    }
    else
      return false;
  }

  public static boolean handleKey2(int i)
  {
    if(i == 8)
    {
      if(trySlot(5))
        return true;
    }
    else if(i == -8)
    {
      if(trySlot(4))
        return true;
    }

    if(triggerSlot(-i))
      return true;
    else
      return false;
  }

  public static void setPending(int i)
  {
    pendingAction = i;
  }

  public static boolean hasPendingAction()
  {
    if(pendingAction != -1)
    {
      return triggerSlot(pendingAction);
    }
    return false;
  }

  /**
   * Clears pendingAction before anything else, so a slot run from hasPendingAction fires once.
   */
  public static boolean triggerSlot(int i)
  {
    pendingAction = -1;
    int j;
    // Wraps the widget cursor and stores the setting only when the cursor actually moved.
    if(widgetCount > 0 && (j = lastLevel) != (lastLevel = moveCursorWrapped(lastLevel, widgetCount, true)))
    {
      markDirty(false);
      setSettingValue(lastLevel);
    }

    // When the active page's selection equals this slot, the page handles it and the table lookup
    // is skipped.
    if(activePage != null && activePage.getSelection() == i)
    {
      activePage.activate();
      updateSelection();
      return true;
    }

    j = currentState;
    int k;
    // A slot value packs three fields: bits 0-7 the condition, bits 8-15 the op, bits 16 and up
    // the result passed to dispatchResult.
    if(checkOp((k = getSlotValue(i)) & 0xff))
    {
      runOp(k >> 8 & 0xff);
      // When the op itself changed state, the stale result is dropped so the new state is not
      // overridden.
      if(j == currentState)
        return dispatchResult(k >> 16);
      else
        return false;
    }
    else
      return false;
  }

  private static void runOp(int i)
  {
    switch(i)
    {
    case 0: // '\0'
    default:
      break;

    case 1: // '\001'
      startTitle();
      break;

    case 2: // '\002'
      handleNextLevel();
      break;

    case 3: // '\003'
      startLevel();
      break;

    case 4: // '\004'
      stopAll();
      break;

    case 5: // '\005'
      initDefaults();
      break;

    case 6: // '\006'
      clearBoard();
      break;

    case 7: // '\007'
      instance.startMenu();
      break;

    case 8: // '\b'
      processFrame2();
      break;

    case 9: // '\t'
      loadTexts();
      break;

    case 12: // '\f'
      finishMenu();
      break;

    case 13: // '\r'
      finishLevel();
      break;

    case 14: // '\016'
      instance.advanceStage();
      break;

    case 15: // '\017'
      instance.clearAnimations();
      break;

    case 16: // '\020'
      centerView();
      break;

    case 17: // '\021'
      instance.applyStateChange();
      break;

    case 18: // '\022'
      instance.startCountdown();
      break;

    case 11: // '\013'
      updateRanking();
      break;

    case 10: // '\n'
      handleLevelEnd();
      break;

    case 27: // '\033'
      saveSettings();
      break;

    case 28: // '\034'
      instance.pumpEvents();
      break;

    case 29: // '\035'
      instance.clearInput();
      break;

    case 30: // '\036'
      finishAndShowError();
      break;

    case 31: // '\037'
      break;

    case 22: // '\026'
      showDemoMessage();
      break;

    case 25: // '\031'
      instance.animations();
      break;

    case 26: // '\032'
      instance.resetState2();
      break;

    case 19: // '\023'
      recordMark();
      break;

    case 20: // '\024'
      break;

    case 21: // '\025'
      break;

    case 23: // '\027'
      resumeGame();
      break;

    case 24: // '\030'
      pauseGame();
      break;

    case 32: // ' '
      toggleMusic();
      break;

    case 33: // '!'
      resetState();
      break;

    case 34: // '"'
      retryIfReady();
      break;

    case 35: // '#'
      saveState();
      break;

    case 36: // '$'
      restoreState();
      break;

    case 37: // '%'
      pausePlayback();
      break;
    }
  }

  private static void applyOp(int i)
  {
    if(i == 255)
      return;
    else
      runOp(i);
  }

  private static void useCurrentQueue()
  {
    int i = barX[currentState];
    triggerSlot(queue[i]);
  }

  /**
   * Result codes: 0 does nothing and returns false; -3 returns true with no action; -2 fires the
   * slot under the cursor; -1 updates the game; -4 goes back to the state recorded on entry; 52
   * and up run a sub-state; anything else enters that state.
   */
  private static boolean dispatchResult(int i)
  {
    if(i == 0)
      return false;
    else if(i == -3)
      return true;
    else if(i == -2)
      useCurrentQueue();
    else if(i == -1)
      instance.updateGame(true);
    else if(i == -4)
      changeState(intTableA[currentState], true);
    else if(i >= 52)
      runSubState(i);
    else
      changeState(i, false);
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
  private static void runSubState(int i)
  {
    int k = getData(2, i - 52, 0);
    do
    {
      int j;
      if(checkOp((j = getData(3, k, 0)) & 0xff))
      {
        runOp(j >> 8 & 0xff);
        // Uses >>> here, unlike the >> in triggerSlot, so a set top bit gives a large positive
        // result instead of a negative code.
        dispatchResult(j >>> 16);
        return;
      }
      k++;
    } while(true);
  }

  // values above 127 negate the condition
  private static boolean checkOp(int i)
  {
    boolean flag = true;
    switch(i & 0x7f)
    {
    case 1: // '\001'
      flag = Main.instance.hasSelection();
      break;

    case 2: // '\002'
      flag = Main.instance.isGetMoreEnabled();
      break;

    case 3: // '\003'
      flag = Main.instance.canContinue();
      break;

    case 4: // '\004'
      flag = Main.instance.isUnlocked();
      break;

    case 5: // '\005'
      flag = Main.instance.hasSavedGame();
      break;

    case 6: // '\006'
      flag = Main.instance.isLastStage();
      break;

    case 7: // '\a'
      flag = Main.instance.isPaused();
      break;

    case 8: // '\b'
      flag = Main.instance.isOverLimit();
      break;

    case 9: // '\t'
      flag = Main.instance.isFinished();
      break;
    }
    if(i > 127)
    {
      if(!flag)
        return true;
      else
        return false;
    }
    else
      return flag;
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

    renderFrame(g);

    switch(currentState)
    {
    case 2: // '\002'
      paintMenu();
      break;

    case 3: // '\003'
      paintSubMenu();
      break;

    case 4: // '\004'
      paintOptions();
      break;

    case 5: // '\005'
      paintHelp();
      break;

    case 6: // '\006'
      paintAbout();
      break;

    case 7: // '\007'
      instance.paintHighScores();
      break;

    case 8: // '\b'
      paintLevelSelect();
      break;

    case 9: // '\t'
      paintConfirm();
      break;

    case 10: // '\n'
      paintLoading();
      break;

    case 11: // '\013'
    case 12: // '\f'
    case 14: // '\016'
      paintList();
      break;

    case 13: // '\r'
      paintDialog();
      break;

    case 15: // '\017'
      paintSettings();
      break;

    case 16: // '\020'
      paintCredits();
      break;

    case 17: // '\021'
      paintIntro();
      break;

    case 18: // '\022'
    case 19: // '\023'
      paintStory();
      break;

    case 20: // '\024'
      paintMessage();
      break;

    case 21: // '\025'
      paintGame();
      break;

    case 22: // '\026'
      paintPause();
      break;

    case 23: // '\027'
      paintResults();
      break;

    case 24: // '\030'
      paintGameOver();
      break;

    case 25: // '\031'
      paintGame();
      break;

    case 26: // '\032'
    case 27: // '\033'
      paintConfirm();
      break;

    case 28: // '\034'
      paintPause();
      break;

    case 29: // '\035'
      paintError();
      break;

    case 30: // '\036'
      if(isFinished())
        resetAndShowText(getStringOrNull(0));
      // State 30 leaves itself straight from paint, changing state while painting.
      changeState(Engine.returnState, colorForAlt(true));
      drawScrollList();
      break;

    case 32: // ' '
      paintSplash();
      break;

    case 33: // '!'
      paintConfirm();
      break;

    case 34: // '"'
      paintLanguage();
      break;

    case 35: // '#'
      paintInput();
      break;

    case 37: // '%'
      paintRecords();
      break;

    case 38: // '&'
      paintRanking();
      break;

    case 39: // '\''
      paintShop();
      break;

    case 40: // '('
      paintInventory();
      break;

    case 41: // ')'
      paintMap();
      break;

    case 42: // '*'
      paintDialog();
      break;

    case 43: // '+'
      paintNotice();
      break;

    case 44: // ','
      paintStats();
      break;

    case 45: // '-'
      paintSelector();
      break;

    case 46: // '.'
      paintVolume();
      break;

    case 47: // '/'
      paintInput();
      break;

    case 48: // '0'
      updateSplash();
      break;

    case 49: // '1'
      paintSaving();
      break;

    case 50: // '2'
      paintQuit();
      break;

    case 51: // '3'
      paintReward();
      break;

    case 55: // '7'
      drawScrollList();
      break;

    default:
      break;
    }
    clearGraphics();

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
    int j;
    runOp((j = getData(0, currentState, 0)) & 0xff);
    // The deferred ops wait for the first painted frame; the flags keep each one to a single run
    // per entry.
    if(painted)
    {
      if(!enterOpDone)
      {
        enterOpDone = true;
        runOp(j >>> 24);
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
      clearPressed();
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
      int l = activePage.getSelection();
      if(lastSelection != l)
      {
        removeQueued(colorTable[0]);
        removeQueued(colorTable[5]);
        if(l != -128)
        {
          lastSelection = l;
          addQueued(l);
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
    enterOpDone = false;
    painted = false;
    secondaryOpDone = false;

    if(currentState < 52)
    {
      runOp(getData(0, currentState, 0) >> 16 & 0xff);
      int i;
      if((i = getData(0, currentState, 2) & 0xff) == 1)
        activePage = createPage();
      else if(i == 2)
      {
        widgetCount = getStatus();
        // Keeps the saved setting inside 0..widgetCount-1; with zero widgets this stores -1.
        if((lastLevel = getSettingValue()) >= widgetCount)
          setSettingValue(lastLevel = widgetCount - 1);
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
    int i = getData(0, currentState, 0);
    if(!enterOpDone)
    {
      runOp(i >>> 24);
      enterOpDone = true;
    }
    runOp(i >> 8 & 0xff);
    if(activePage != null)
      Engine.closePage();
    activePage = null;
    widgetCount = 0;
    lastLevel = 0;
    clearSlots();
    resetKeys();
  }

  /**
   * Slot rows in table 4 are keyed by state in the low 16 bits and slot number above, e.g. state
   * 15, slot 33 gives 15 | 33 << 16 = 2162703.
   */
  private static int findWidgetSlot(int i)
  {
    int j = currentState | i << 16;
    for(int k = 0, l = getRowCount(4); k < l; k++)
      if(getData(4, k, 0) == j)
        return k;
    return -1;
  }

  /**
   * Returns 0 when the state has no row for the slot; condition 0 then checks as true and runs op
   * 0, which does nothing.
   */
  private static int getSlotValue(int i)
  {
    int j;
    if((j = findWidgetSlot(i)) == -1)
      return 0;
    else
      return getData(4, j, 1);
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
    int i = 0;
    long j = stateSlotMasks[currentState];
    do
    {
      if(j == 0L)
        break;
      if(j % 2L != 0L && checkOp(getSlotValue(i) & 0xff))
        addQueued(i);
      i++;
      j >>= 1;
    } while(true);
    int k;
    // Clamps the remembered cursor to the last queued entry; with an empty queue a positive cursor
    // becomes -1, while a cursor of 0 is left alone.
    if((k = barX[currentState]) > 0 && k > level - 1)
      barX[currentState] = level - 1;
    // Resetting to -128 makes updateSelection treat any current page selection as new and re-add
    // it.
    lastSelection = -128;
    updateSelection();
  }

  public static void addQueued(int i)
  {
    int j;
    // Category 2 slots go into the ordered queue, which grows without a bound check; any other
    // category value is used directly as an index into colorTable, one slot per category.
    if((j = getData(1, i, 0)) == 2)
      queue[level++] = i;
    else
      colorTable[j] = i;
  }

  public static void removeQueued(int i)
  {
    // -128 marks an empty slot, so removing it is a no-op.
    if(i == -128)
      return;
    else
    {
      int j;
      if((j = getData(1, i, 0)) == 2)
      {
        for(int k = 0; k < level; k++)
        {
          if(queue[k] == i)
          {
            // Shifts the tail left by one over the whole array, not just up to level, so the last
            // array element is left duplicated beyond level.
            System.arraycopy(queue, k + 1, queue, k, queue.length - (k + 1));
            level--;
            return;
          }
        }

        return;
      }
      else
        colorTable[j] = -128;
      return;
    }
  }

  /**
   * Reports true as soon as one masked slot's condition no longer matches whether it is offered,
   * so refreshLayout rebuilds only when something changed.
   */
  private static boolean needsRefresh()
  {
    int i = 0;
    long j = stateSlotMasks[currentState];
    do
    {
      if(j == 0L)
        break;
      if(j % 2L != 0L)
      {
        if(checkOp(getSlotValue(i) & 0xff))
        {
          if(!isQueued(i))
            return true;
        }
        else if(isQueued(i))
          return true;
      }
      i++;
      j >>= 1;
    } while(true);
    return false;
  }

  /**
   * For queued-type slots (category 2) the result is true when the slot is absent from the queue;
   * for other slots it is true when the slot holds its category entry.
   */
  private static boolean isQueued(int i)
  {
    int j;
    if((j = getData(1, i, 0)) == 2)
    {
      boolean flag = false;
      for(int k = 0; k < level; k++)
        if(queue[k] == i)
        {
          flag = true;
          break;
        }

      if(!flag)
        return true;
      else
        return false;
    }
    return colorTable[j] == i;
  }

  /**
   * endTick is only updated when slot 33's condition holds; otherwise the previous value stays. A
   * zero duration means no timeout, so the maximum int is used.
   */
  private static void updateTimers()
  {
    engine.resetClock();
    baseTick = getTick();
    if(checkOp(getSlotValue(33) & 0xff))
    {
      int i;
      if((i = getData(0, currentState, 1) >>> 16) > 0)
        endTick = baseTick + i;
      else
        endTick = 0x7fffffff;
    }
  }

  private static void clearSlots()
  {
    level = 0;
    for(int i = 0; i < colorTable.length; i++)
      colorTable[i] = -128;
  }

  /**
   * Only states 2, 15 and 45 move the cursor, with wrap-around. Other states return false, as does
   * an empty queue.
   */
  public static boolean tryAdvance(int i)
  {
    if(getQueueSize() == 0)
      return false;
    int k;
    int j = k = getCursor();
    switch(currentState)
    {
    case 2:
    case 15:
    case 45:
      j = moveCursorWrapped(getCursor(), getQueueSize(), true);
      break;

    default:
      break;
    }
    if(j != k)
    {
      setCursor(j);
      return true;
    }
    return false;
  }

  public static void drawByType(int i, Graphics graphics, int j, int k, int l, int i1, int j1)
  {
    switch(i)
    {
    case 2:
      instance.drawSpriteAlt(graphics, j, k, l, i1, j1);
      return;

    case 1:
      instance.drawSprite(graphics, j, k, l, i1, j1);
      return;

    case 3:
      drawFrameBox(graphics, j, k, l, i1, j1);
      return;

    case 4:
      drawBox(graphics, j, k, l, i1, j1);
      return;

    case 5:
      drawPanel(graphics, j, k, l, i1, j1);
      return;
    }
  }

  /**
   * Each animation has 7 rows in table 11: column 0 is the flip flag, then x,y pairs for 3 points.
   */
  public static void loadAnimation(int i)
  {
    for(int j = 0; j < 7; j++)
    {
      for(int k = 0; k < 3; k++)
      {
        animX[j][k] = (byte)getData(11, i * 7 + j, 1 + k * 2);
        animY[j][k] = (byte)getData(11, i * 7 + j, 2 + k * 2);
      }

      boolean aflag[] = animFlip;
      int l = j;
      if(getData(11, i * 7 + j, 0) == 1)
        aflag[l] = true;
      else
        aflag[l] = false;
    }

    // Layout: frame-set count, group count, one frame count per set, one value per group, then 3
    // bytes per frame for each set and group. Sizes come from the data, so arrays must hold the
    // largest resource.
    readIndexedResource("animations", i, false);
    int k1 = 0;
    int l1 = resourceBuffer[k1++];
    animGroupCount = resourceBuffer[k1++];
    for(int i2 = 0; i2 < l1; i2++)
      animFrameCounts[i2] = resourceBuffer[k1++];

    for(int j2 = 0; j2 < animGroupCount; j2++)
      animGroupValues[j2] = resourceBuffer[k1++];

    for(int k2 = 0; k2 < l1; k2++)
    {
      byte abyte1[][] = animations[k2];
      int i3 = animFrameCounts[k2] * 3;
      for(int j3 = 0; j3 < animGroupCount; j3++)
      {
        byte abyte2[] = abyte1[j3];
        for(int k3 = 0; k3 < i3; k3++)
          abyte2[k3] = resourceBuffer[k1++];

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
    setDropCount(0);
  }
}
