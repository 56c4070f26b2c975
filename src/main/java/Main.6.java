import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
  implements Runnable
{
  public static boolean running;
  public static boolean redrawNeeded;
  public static boolean menuVisible;
  public static int pendingKey = -1;
  public static Graphics screen;
  public static int screenWidth;
  public static int screenHeight;
  public static int keyState;
  public static byte[][] resourceData;
  public static int keyCode;
  public static int currentScreen;
  public static int nextScreen;
  public static long startTime;
  public static long frameTime;
  public static int score;
  public static int highScore;
  public static int currentLevel;
  public static int selection;
  public static int menuIndex;
  public static int frameCounter;
  public static volatile int pressedKeys;
  public static int[] keyTimes;
  public static int combo;
  public static boolean loaded;
  public static boolean levelsUnlocked;
  public static int[] counters;
  public static int[] options;
  public static int streak;
  public static int hudX;
  public static boolean demoMode;
  public static int gameMode;
  public static int phase;
  public static int finalLevel;
  public static GameSettings currentSettings;
  public static int[] slotHealth;
  public static int[] flags;
  public static int[] lastHit;
  public static int[] slotScores;
  public static int[] slotX;
  public static int[] slotY;
  public static int[] channelIds;
  public static int[] positionArr;
  public static int hitWindow;
  public static int pulse;
  public static int bgTop;
  public static int bgBottom;
  public static int baseSize;
  public static int textLength;
  public static int scaleValue;
  public static int angle;
  public static String[] messages;
  public static int[] msgOffset;
  public static int timeBase;
  public static int fadeTimeBase;
  public static int bonus;
  public static int multiplier;
  public static int lineCount;
  public static int lastEventTick;
  public static boolean messagesChanged;
  public static int stageIndex;
  public static int stageCount;
  public static int lives;
  public static int baseScore;
  public static int lastScore;
  public static boolean hasStarted;
  public static int textId;
  public static StringBuffer messageBuffer;
  public static int bonusTimer;
  public static int bestCombo;
  public static final int[][] table;
  public static int[] hitStates;
  public static int gameState;
  public static int hIndex;
  public static int keyRepeat;
  public static int lastKey;
  public static int lastKeyTime;
  public static int noteCount;
  public static int[] noteTimes;
  public static boolean hintShown;
  public static int originX;
  public static int originY;
  public static int targetX;
  public static int targetY;
  public static boolean pocketed;
  public static int currentMessageOffset;
  public static final int[] channelColors;
  public static int hoverSlot;
  public static int requiredLevel;
  public static Image iconImage;
  public static Image fontImage;
  public static String recordName;
  public static int recordScore;
  public static String playerName;
  public static int cursorPos;
  public static int accumulator;
  public static int scrollOffset;

  public static void drawBoard(boolean side)
  {
    Graphics g = screen; g.setColor(9443894);
    for (int i = 0; i < 5; i++) {
      g.fillRect(0, GameSettings.laneTop + i*GameSettings.laneSpacing - (GameSettings.laneSpacing >> 1),
                 GameSettings.canvasWidth, 2);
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
    hoverSlot = -1;

    for (int i = 0; i < 8; i++) {
      int x = positionArr[i];
      // Slot i is drawn only when it holds a channel and its position sign does not match side;
      // drawBoard(false) draws markers at x >= 0.
      if (channelIds[i] != -1 && (x >= 0) != side) {
        int y = GameSettings.laneTop + channelIds[i]*GameSettings.laneSpacing;
        // Radius is 3597/65536 of the screen width, about 5.5%; on a 240-pixel screen that is 13
        // pixels.
        int r = 3597*screenWidth/65536;

        g.setColor(channelColors[channelIds[i]]);
        g.fillArc(x -r, y -r, 2*r, 2*r, 0, 360);
        screen.drawImage(fontImage, x, y, Graphics.VCENTER|Graphics.HCENTER);

        // remember the nearest marker still within reach of the current level
        int dx = x - GameSettings.markerX;
        // The test keeps the smallest signed distance, so markers left of markerX (negative dx)
        // win over those to the right; dx must also not exceed table[hudX][2].
        if (bestDist > dx && dx <= table[hudX][2]) {
          bestDist = dx;
          hoverSlot = channelIds[i];
        }
        drawTileImage(iconImage, x -4, y -requiredLevel, 4, 1, channelIds[i], 0);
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
    saveClip(screen);
    screen.setClip(dstX,dstY,w,h);
    // Shifting the whole image left and up by the tile offset puts tile (col,row) under the clip
    // window.
    screen.drawImage(img,dstX -col*w,dstY -row*h,Graphics.TOP|Graphics.LEFT);
    restoreClip(screen);
  }

  public static void drawHud()
  {
    Graphics g = screen;

    if (lineCount != 1) {
      String text = getStringOrNull(85);
      formatText(text, false, lineCount);
      GameSettings.drawText(screen, 0, ""+lineCount, GameSettings.livesX, GameSettings.livesY - 4,
                     Graphics.HCENTER|Graphics.BOTTOM);
    }

    int shown;
    // For 500 ticks after an event the life icons blink: (frameCounter/2)%2*4 alternates between 0
    // and 4 every two frames.
    if (getTick() - lastEventTick < 500)
      shown = (frameCounter/2)%2*4;
    else
      shown = lives;

    // Four icon slots are always drawn; those at or past "shown" use frame 1 instead of frame 0.
    for (int i = 0; i < 4; ++i) {
      int x = GameSettings.livesX - 11 + 7*i,
          y = GameSettings.livesY;
      if (i < shown)
        drawSprite(g, 12, x, y, 0);
      else
        drawSprite(g, 12, x, y, 1);
    }
  }

  public static void drawScoreLine()
  {
    String str = getStringOrNull(84);
    formatText(str, true, bonus);
    GameSettings.drawText(screen, 0, "" + bonus, GameSettings.scoreX, GameSettings.scoreY,
                   Graphics.VCENTER|Graphics.HCENTER);
  }

  public static void drawTimer()
  {
    // angle * 6553 gives about a tenth of 65536 per unit, so angle 10 is near one full turn of
    // 65530.
    int u = angle * 6553;

    drawSprite(screen, 13, screenWidth / 2, screenHeight*12/256, u);
  }

  public static void renderFrame()
  {
    drawBoard(false);
    drawBottomPanel();
    drawAllSlots();
  }

  public static void drawBall(int id, boolean inPocket)
  {
    int x = slotX[id];
    int y = slotY[id];

    int time  = slotHealth[id];
    int tof  = flags[id];
    int ht   = getData(8, tof, 1);

    Graphics g = screen;

    if (inPocket) {
      // Pocketed balls get a larger halo: with pulse 0 the radius is 3584/65536 of the width, 13
      // pixels on a 240-pixel screen, versus 10 for 2816.
      int r = (pulse*13+3584)*screenWidth/65536;
      g.setColor(blendColor(getFadeColor(y), 16777215, pulse/2));
      g.fillArc(x-r,y-r,2*r,2*r,0,360);
      drawSprite(g, 40, x, y, 0);
    }
    else {
      int r = (pulse*10+2816)*screenWidth/65536;
      g.setColor(blendColor(getFadeColor(y), 16777215, pulse/2));
      g.fillArc(x-r,y-r,2*r,2*r,0,360);
      drawSprite(g, 39, x, y, 0);
    }

    // Only times above 500 with a nonzero flag draw the flight effect; the blend weight
    // (time-500)/2 runs 0 to 250 as time goes 500 to 1000.
    if (time > 500 && tof != 0) {
      int cc = blendColor(getFadeColor(y), ht, (time-500)/2);
      g.setColor(cc);
      for (int i = 0; i < 3; ++i) {
        int r = (3072 + (1000-time)*(i+1)*3)*screenWidth/65536;
        g.drawArc(x-r,y-r,2*r,2*r,0,360);
      }
      // the ball flies towards the centre and drops as its time runs out
      x = screenWidth/2 + (x - screenWidth/2)*(1400-time)/400;
      // The added term grows with the square of (1000-time); at time 0 it is 1000000/1048576,
      // nearly one full screen height.
      y = screenHeight/2 + (y-screenHeight/2)*(1400-time)/400 +
              (1000-time)*(1000-time)*screenHeight/1048576;
      drawSprite(g, 40, x, y, 0);
    }

    drawSlotLabel(g, id, x, y);
  }

  public static void drawBalls()
  {
    for (int i = 0; i < 4; ++i) {
      int id = i;
      if (hitStates[i] >= 0) drawBall(id, true);
      else                   drawBall(id, false);
    }
  }

  public static void drawDivider()
  {
    Graphics g = screen;

    g.setColor(scaleColor(8595723, scaleValue));
    fillRect2(g, 0, screenHeight/2 -1, screenWidth, 1);

    g.setColor(scaleColor(9515293, scaleValue));
    fillRect2(g, 0, screenHeight/2 -2, screenWidth, 1);
  }

  public static void drawCenterMark()
  {
    int x = screenWidth/2;
    int y = screenHeight*11/16;
    drawSlotIcon(x, y);
    drawFrame(screen, 33, x, y);
  }

  public static void drawGameArea()
  { drawCenterMark(); drawBalls(); }

  public static void drawPocket(int index, boolean inCenter)
  {
    int x = slotX[index];
    int y = slotY[index];

    int time  = slotHealth[index];
    int ht   = getData(8, flags[index], 1);

    int deep = 0;

    // A pocket is drawn lit when forced or when time is within half of hitWindow of 1000.
    if (inCenter || time > 1000-(hitWindow/2))
      deep = 1;

    Graphics g = screen;

    int cc = (time > 500)
              ? blendColor(16777215, ht, (time-500)/2)
              : 16777215;

    // For 500 ticks after a hit the pocket sprite is skipped and only its label is drawn.
    if (getTick() - lastHit[index] >= 500) {
      if (deep != 0) {
        g.setColor(cc);
        int x0 = x, y0 = y;
        // Each pocket index has its own fill rectangle under sprite 48; indexes beyond 3 get no
        // fill.
        switch (index) {
          case 0:
            fillRect2(g, x0 - 5, y0 - 2, 11, 9);
            break;
          case 1:
            fillRect2(g, x0 - 5, y0 - 6, 11, 12);
            break;
          case 2:
            fillRect2(g, x0 - 5, y0 - 3, 10, 12);
            break;
          case 3:
            fillRect2(g, x0 - 6, y0 - 4, 12, 10);
            break;
          default:
            break;
        }
        drawSprite(g, 48, x, y, index);
      }
      else {
        drawSprite(g, 47, x, y, index);
      }
    }

    drawSlotLabel(g, index, x, y);
  }

  public static void drawPockets()
  {
    for (int i = 0; i < 4; ++i) {
      int id = i;
      if (gameState == 2 && hIndex == i)
        drawPocket(id, true);
      else
        drawPocket(id, false);
    }
  }

  public static void drawLowerMark()
  {
    int x = screenWidth / 2;
    int y = screenHeight*3/4;
    drawSlotIcon(x, y);
    drawFrame(screen, 41, x, y);
  }

  public static void drawMessage(String str)
  {
    drawStringGraphics(0, screen, str, screenWidth / 2, screenHeight*84/256,
                       Graphics.VCENTER|Graphics.HCENTER);
  }

  public static void drawStatusPanel()
  {
    drawLowerMark(); drawPockets();
    // The state message shows only within 2000 ticks of the last key press.
    if (getTick() - lastKeyTime < 2000) {
      if (gameState == 1) {
        drawMessage(getStringOrNull(96));
      } else if (gameState == 3) {
        drawMessage(getStringOrNull(97));
      }
    }
  }

  public static void clearScreen()
  { drawTranslated(0, 0, GameSettings.canvasWidth, GameSettings.canvasHeight); }

  public static void renderAll()
  {
    clearScreen();
    drawBackground();
    drawPlayfield(); drawStage();
    drawStars();
    popTransform();
  }

  public static void renderLite()
  {
    clearScreen();
    drawBackground();
    drawPlayfield();
    drawStars();
    popTransform();
  }

  public static void updateLayout()
  {
    int tick = getTick();
    // ax and bx clamp the tick distance to 180: ax maps it to 0..256, bx to 160..256.
    int ax = minInt(absValue(tick - timeBase), 180)*256/180;
    int bx = minInt(absValue(tick - fadeTimeBase), 180)*96/180 + 160;
    // The product is divided by 65536, so scaleValue stays near baseScore scaled by the bracketed
    // factors.
    scaleValue = baseScore*(64+baseSize/2+(pulse*minInt(baseSize,64))/256)*(256+ax-bx)/65536;

    // Level is clamped at zero so the fade calls never see a negative value.
    int level = maxInt(0, baseScore - (bx-ax) + pulse/8);

    switch (gameMode) {
      case 0:
        setFade(level);
        break;
      case 1:
        setFadeOut(level);
        break;
      case 2:
        showLevelInfo(level);
        break;
      case 3:
        showLevelScore(level);
        break;
      default:
        break;
    }
  }

  public static void drawBackground()
  {
    Graphics g = screen;

    // The layout is refreshed first because the background colours and scale it sets are used
    // right after.
    updateLayout();

    g.setColor(bgTop);
    fillRect2(g, 0, 0, screenWidth, screenHeight / 2);
    g.setColor(bgBottom);
    // The lower half gets one extra row so an odd screen height leaves no unpainted line.
    fillRect2(g, 0, screenHeight/2, screenWidth, screenHeight / 2+1);
  }

  public static void drawPlayfield()
  {
    switch (gameMode) {
      case 0:
        drawScenery();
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
      drawTimer();
    }
    else {
      drawSidebar(); drawScorePanel();
      drawTimer();
    }
  }

  public static void drawStars()
  {
    // Falling stars appear only from the second-to-last stage onward and once play has started.
    if (stageIndex >= finalLevel-1 && hasStarted)
    {
      Graphics g = screen;
      int offset = getGameTime() - lastScore;
      for (int i = 0; i < 16; i++) {
        // Each of the 16 stars gets its own fall speed from 32 + i*613%256, wrapping over
        // screenHeight+4 and starting 4 pixels above the top.
        drawSprite(g, 15, ((2*i+1)*screenWidth)/32,
          -4 + ((offset*(32 + i*613%256))/8192)%(screenHeight+4), absValue(1 - (i*571+frameCounter)%4));
      }
    }
  }

  public static void drawMessages()
  {
    String line;
    // Only the first message line is drawn.
    for (int i = 0; i < 1; ++i) {
      line = messages[i];
      if (line == null) continue;

      currentMessageOffset = msgOffset[i];

      if (gameMode == 1) {
        drawTextBlock(screen, line, 0, line.length(),
          screenWidth/2, GameSettings.messageY - msgOffset[i]*screenHeight/2048,
          Graphics.HCENTER|Graphics.BOTTOM);
      }
      else {
        drawTextBlock(screen, line, 0, line.length(),
          screenWidth/2, screenHeight*80/256 - msgOffset[i]*screenHeight/2048,
          Graphics.HCENTER|Graphics.BOTTOM);
      }
    }
  }

  public static void drawSidebar()
  {
    Graphics g = screen;

    if (lineCount != 1) {
      String text = getStringOrNull(85);
      formatText(text, false, lineCount);
      GameSettings.drawText(screen, 0, ""+lineCount, screenWidth/2, screenHeight*202/256,
                     Graphics.VCENTER|Graphics.HCENTER);
    }

    int shown;
    if (getTick() - lastEventTick < 500)
      shown = (frameCounter/2)%2*4;
    else
      shown = lives;

    for (int i = 0; i < 4; ++i) {
      int x = screenWidth/2 - 11 + 7*i,
          y = screenHeight*222/256;
      if (i < shown)
        drawSprite(g, 12, x, y, 0);
      else
        drawSprite(g, 12, x, y, 1);
    }
  }

  public static void drawScorePanel()
  {
    String str = getStringOrNull(84);
    formatText(str, true, bonus);
    GameSettings.drawText(screen, 0, "" + bonus, screenWidth/2, screenHeight*240/256,
                   Graphics.VCENTER|Graphics.HCENTER);
  }

  private static void drawSlider(
            Graphics g, int x, int y, int w, int h, int val)
  {
    g.setColor(2894892);
    fillRect2(g, x-w/2, y+h/2-1, w, 1);

    for (int i = 0; i < 5; ++i) {
      g.setColor(blendColor2(i*17,128,192));
      fillRect2(g, x-w/2+i*w/5,y-h/2+1,w/5,h-3);
    }

    // val is centred on 32768: 32768 puts the marker mid-slider, 0 at the left edge, 65536 at the
    // right.
    x = x + ((val-32768) * w)/65536;
    g.setColor(7368816);
    fillRect2(g, x  ,y-h/2,1,h);
    g.setColor(16777215);
    fillRect2(g, x-1,y-h/2,1,h);
  }

  public static void drawFrameBorder()
  {
    // Width is rounded down to even so the halving loop below ends symmetrically.
    int w = screenWidth/2*2;
    Graphics g = screen;
    g.setColor(16772761);
    int y = 0;

    // Each row shortens by 2 and moves in by 1, giving a triangle that narrows one pixel per side
    // per row.
    for (int len = w-1; len >= 0; len -= 2) {
      g.drawLine(y, y, y + len, y);
      ++y;
    }

    g.setColor(0);
    drawLine2(g, 0, 1, w/2 - 1, screenHeight - 1);
    drawLine2(g, w - 1, 1, w/2, screenHeight - 1);
  }

  public static void drawFooter()
  {
    int w = screenWidth/2*2;
    Graphics g = screen;
    g.setColor(16772761);
    int x = 0;

    for (int len = w-1; len >= 0; len -= 2) {
      g.drawLine(x, screenHeight - x - 2, x + len, screenHeight - x - 2);
      ++x;
    }

    g.setColor(0);
    drawLine2(g, 0, screenHeight - 1, w, screenHeight - 1);
  }

  public static int colorForFlag(boolean on)
  { return on ? getData(12, gameMode, 5) : 10882577; }

  public static int colorForAlt(boolean on)
  { return on ? getData(12, gameMode, 5) : 12918306; }

  // the frame moves on by 4 when bit "index" of "bits" is set
  private static void drawCell(
                                Graphics g, int id, int x, int y,
                                int frame, int bits, int index)
  { drawSprite(g, id, x, y, frame + (bits >> index % 32 & 1)*4); }

  public static int computeCellSize(long width, int borderRadius, int cellSpacing)
  {
    // The long packs width in its low 16 bits and height in the next 16.
    final int w  = (int) width &  0xffff,
              h = (int) (width >> 16) & 0xffff;
    final int s = getFrameHeight(borderRadius);
    final int u = getFrameWidth(cellSpacing);
    // Edge cell counts on both axes use a rounded-up division; their sum times 2, minus 4 shared
    // corners, gives the cells around the ring.
    return ((h-u*2+ s*3-1)/s +
            (w-u*2+ s*3-1)/s)*2 - 4;
  }

  private static void drawOuterBorder(Graphics g)
  {
    g.setColor(268220961);
    g.drawRect(0, 0, screenWidth-1, screenHeight-1);
  }

  public static void drawRing(int id, int index, int num)
  {
    final int s = getFrameHeight(id);
    final int u = getFrameWidth(index);
    // Cell counts match computeCellSize so ring positions and its count agree.
    final int w = (screenWidth  - u*2+ s*3-1)/s;
    final int h = (screenHeight - u*2+ s*3-1)/s;
    Graphics g = screen;

    int count = 0;
    // count walks around the ring clockwise from the top-left corner, so bit n of num selects the
    // alternate frame for the n-th cell.
    drawCell(g, index, 0, 0, 0, num, count++);

    for (int i = 1; i < w-1; ++i) {
      int x = (screenWidth - u*2+ s*2)*i/w + u - s;
      drawCell(g, id, x, 0, 0, num, count++);
    }

    drawCell(g, index, screenWidth-u, 0, 1, num, count++);

    for (int i = 1; i < h-1; ++i) {
      int y = (screenHeight - u*2+ s*2)*i/h + u - s;
      drawCell(g, id, screenWidth-s, y, 2, num, count++);
    }

    drawCell(g, index, screenWidth-u, screenHeight-u, 3, num, count++);

    for (int i = w-2; i >= 1; --i) {
      int x = (screenWidth - u*2+ s*2)*i/w + u - s,
          y = screenHeight-s;
      drawCell(g, id, x, y, 3, num, count++);
    }

    drawCell(g, index, 0, screenHeight-u, 2, num, count++);

    for (int i = h-2; i >= 1; --i) {
      int x = 0, y = (screenHeight - u*2+ s*2)*i/h + u - s;
      drawCell(g, id, x, y, 1, num, count++);
    }
  }

  private static void fillRowCells(
                        Graphics g, int x, int y, int w, int h,
                        int elapsed, boolean fullWidth)
  {
    final int FILL_START = 0xFFFFFF,
              FILL_END   = 0xFFEE99;

    int col = fullWidth ? FILL_START : FILL_END;

    // With one cell per row, num is the whole width and the loop runs once.
    int num = w / 1;
    int xx = x    + num*(1-1);

    for (int id = 1; id > 0; --id) {
      g.setColor(id <= elapsed ? col : 0);
      fillRect2(g,xx,y,num-1,h-1);
      if (id <= elapsed) {
        g.setColor(0);
        drawLine2(g,xx,y+h-1,xx+num-2,y+h-1);
      }

      xx -= num;
    }
  }

  private void drawRowCells(Graphics g, int x, int y, int w, int h, int elapsed)
  { fillRowCells(g, x, y, w, h, elapsed, false); }

  private void drawRowCellsSelected(Graphics g, int x, int y, int w, int h, int elapsed)
  { fillRowCells(g, x, y, w, h, elapsed, true); }

  private static void drawBox(Graphics g, int x, int y, int w, int h, int fill, boolean highlight)
  {
    // The clip is reset to the full canvas so earlier clipping does not cut the box.
    g.setClip(0, 0, GameSettings.canvasWidth, GameSettings.canvasHeight);
    y -= 2;
    int col = highlight ? 16777215 : 16772761;

    // shadow first, then the box itself one pixel higher
    g.setColor(0);
    g.drawRect(x, y + 1, w - 1, h - 2);
    if (fill != 0) {
      fillRect2(g, x + 2, y + 3, w - 4, h - 5);
    }
    g.setColor(col);
    g.drawRect(x, y, w - 1, h - 2);
    if (fill != 0) {
      fillRect2(g, x + 2, y + 2, w - 4, h - 5);
    }
  }

  private static void drawGlowIconRight(Graphics g, int x, int y, int w, int h, int time)
  {
    if (getImage(7, 0) != null) {
      // The glow hue steps every 1024 ticks and the brightness peaks mid-cycle, at time%1024 of
      // 512.
      g.setColor(blendColor2(time/1024*12345%256, (255 - absValue(512 - time%1024)*512/1024)*192/256, 255));
      fillRect2(g, x + 6, y + 9, 4, 5);
      fillRect2(g, x + 13, y + 9, 6, 4);
      fillRect2(g, x + 19, y + 9, 1, 1);
      drawSprite(g, 7, x, y, 0);
    }
  }

  private static void drawGlowIconLeft(Graphics g, int x, int y, int w, int h, int time)
  {
    if (getImage(7, 0) != null) {
      g.setColor(blendColor2(time/1024*12345%256, (255 - absValue(512 - time%1024)*512/1024)*192/256, 255));
      fillRect2(g, x + 2, y + 9, 1, 1);
      fillRect2(g, x + 3, y + 9, 6, 4);
      fillRect2(g, x + 12, y + 9, 4, 5);
      drawSprite(g, 7, x, y, 1);
    }
  }

  public static boolean isSized()
  {
    return true;
  }

  public static void updateTimer()
  {
    // When the length changes the accumulator restarts from the current gauge; otherwise it keeps
    // the running maximum.
    if (getLength() != cursorPos) {
      accumulator = GameSettings.gaugeLevel;
      cursorPos = getLength();
    } else
      accumulator = maxInt(accumulator, GameSettings.gaugeLevel);

    // The gauge is capped by both the accumulator and progress/64.
    GameSettings.gaugeLevel = minInt(accumulator, getProgress() / 64);
  }

  public static void drawScreen(boolean clear)
  {
    GameSettings lc = getDemoPage();

    updateTimer();

    Graphics g = screen;
    // Each loadStateTable is matched by a popTransform; the last pop closes the frame state opened
    // here.
    loadStateTable(GameSettings.frameState);
      g.setColor(colorForAlt(clear));

      fillRect2(g,2,1,screenWidth-4,screenHeight-3);
      drawOuterBorder(g);

    loadStateTable(GameSettings.contentState);
    lc.paint(g);
    popTransform();

    loadStateTable(GameSettings.topState);
      if (GameSettings.hasTopBorder()) drawFrameBorder();
    popTransform();

    loadStateTable(GameSettings.bottomState);
      if (GameSettings.hasBottomBorder()) drawFooter();
    popTransform();

    popTransform();
  }

  private static int fixedLimit()
  { return 5; }

  private static String getLabel(int index)
  {
    return getStringOrNull(63 + index);
  }

  public static void buildText(int type)
  {
    messageBuffer.append(getStringOrNull(68 + type));
    if (type == 2)
    {
      // For type 2 tokens get fixed text; the others get their own token number.
      replaceNumberedToken(messageBuffer, 4, "2");
      replaceNumberedToken(messageBuffer, 5, Integer.toString(5));
      replaceNumberedToken(messageBuffer, 6, "5");
      replaceNumberedToken(messageBuffer, 7, "8");
      replaceNumberedToken(messageBuffer, 9, "0");
    }
    else
    {
      replaceNumberedToken(messageBuffer, 4, Integer.toString(4));
      replaceNumberedToken(messageBuffer, 5, Integer.toString(5));
      replaceNumberedToken(messageBuffer, 6, Integer.toString(6));
      replaceNumberedToken(messageBuffer, 7, Integer.toString(7));
      replaceNumberedToken(messageBuffer, 9, Integer.toString(9));
    }
  }
}
