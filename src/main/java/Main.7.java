import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

    public static boolean isActive;
    public static boolean started;
    public static boolean isLowDetail;
    public static boolean loaded;
    public static int selectedIndex = -1;
    public static MainCanvas canvas;
    public static Display display;
    public static Main instance;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int itemCount;
    public static int cursorPos;
    public static String[] texts;
    public static boolean cursorVisible;
    public static boolean paintPending;
    public static boolean exitRequested;
    public static byte[] dataBuffer;
    public static int colorStart;
    public static int colorEnd;
    public static int gridSize;
    public static long lastTickTime;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int boundsBottom;
    public static int mode;
    public static int keyCountA;
    public static int keyCountB;
    public static int keyCountC;
    public static final GameSettings[] settings;
    public static short[] shortTable;
    public static int countAdjust;
    public static int selectionB;
    public static Image[] images;
    public static int pendingState;
    public static int selection;
    public static int frameCounter;
    public static volatile int appState;
    public static long[] flags;
    public static int pendingAction;
    public static int[] queue;
    public static int baseTick;
    public static int widgetCount;
    public static boolean sizeChanged;
    public static boolean appendMode;
    public static int lastSelection;
    public static int menuState;
    public static int[] intTable;
    public static int[] frames;
    public static boolean[] animFlip;
    public static int animGroupCount;
    public static int currentTrack;
    public static int pendingTrack;
    public static int stage;
    public static int position;
    public static int elapsedSub;
    public static int elapsedTicks;
    public static boolean searchActive;
    public static int gameMode;
    public static int lastMenuOption;
    public static int pauseTimer;
    public static boolean isWaiting;
    public static byte[][] byteTables;
    public static boolean[] cellFlags;
    public static int[] hitStates;
    public static int[] cellBuf;
    public static int hoverSlot;
    public static int startTime;
    public static int readCount;
    public static int mapIndex;
    public static int timeValue;
    public static boolean dirty;
    public static int levelIndex;
    public static int fileIndex;
    public static int recordCount;
    public static int offsetX;
    public static int offsetY;
    public static int counter;
    public static int credit;
    public static int itemsFound;
    public static int slotIndex;
    public static int[] rowIndex;
    public static boolean[] rowFlags;
    public static char[] digitBuf;
    public static StringBuffer textBuf;
    public static int baseValue;
    public static final int[][] layoutTable;
    public static int[] valueTable;
    public static int keyCode;
    public static int lastKey;
    public static int moveCount;
    public static int nextKey;
    public static int[] scoreTable;
    public static boolean keyHeld;
    public static int pressCount;
    public static boolean repaintRequested;
    public static int tickCount;
    public static int updateCount;
    public static final String[] labels;
    public static int waitTicks;
    public static int headerCacheId;
    public static String headerCache;
    public static int frameDelay;
    public static int delayCounter;
    public static String title;
    public static int jumpCount;
    public static String levelName;
    public static int stepCounter;
    public static String statusText;
    public static int volume;
    public static int headerKey;
    public static int dropCount;
    public static int rowShift;
    public static int recordStoreState;
    public static int lastLevel;
    public static String[] messages;
    public static int pageSize;
    public static int scrollOffset;
    public static int menuLength;

    public static String getSpacingText(int id) {
        textBuf.setLength(0);
        appendPageText(id);
        return textBuf.toString();
    }

    public static String getHeaderText(int id) {
        if (id != headerCacheId) {
            textBuf.setLength(0);
            textBuf.append("{h}");
            textBuf.append(getString(63 + id));
            headerCache = textBuf.toString();
            headerCacheId = id;
        }
        return headerCache;
    }

    public static String getAppPropertyOr(String property, String defaultValue) {
        String value = instance.getAppProperty(property);
        return value != null ? value : defaultValue;
    }

    private static String buildVersionText() {
        textBuf.setLength(0);
        if (GameSettings.demoMessage != null) {
            textBuf.append("Demo ");
        }
        textBuf.append(getString(57));
        fillPlaceholder(textBuf, 0, getAppPropertyOr("MIDlet-Version", "1.0.3"));
        return textBuf.toString();
    }

    private static String buildTitleLine() {
        if (selectionB != frameDelay || rowIndex[selectionB] != delayCounter) {
            textBuf.setLength(0);
            String line = getString(61);
            int idx = line.indexOf("|");
            textBuf.append(line.substring(0, idx));
            textBuf.append(" ");
            textBuf.append(line.substring(idx + 4));
            line = textBuf.toString();
            textBuf.setLength(0);
            idx = line.lastIndexOf('|');
            textBuf.append(line.substring(0, idx));
            textBuf.append(" ");
            textBuf.append(line.substring(idx + 4));
            int len = formatNumber(getString(84), true, rowIndex[selectionB]);
            fillPlaceholder(textBuf, 0, new String(digitBuf, 32 - len, len));
            int sum = rowIndex[0] + rowIndex[1] + rowIndex[2] + rowIndex[3];
            len = formatNumber(getString(84), true, sum);
            fillPlaceholder(textBuf, 1, new String(digitBuf, 32 - len, len));
            title = textBuf.toString();
            frameDelay = selectionB;
            delayCounter = rowIndex[selectionB];
        }
        return title;
    }

    private static String getCurrentPageText() {
        return getSpacingText(countAdjust);
    }

    private static String getNextPageText() {
        return getSpacingText(1 + gameMode);
    }

    private String getCounterText() {
        return buildCountText();
    }

    private static String buildLineText() {
        textBuf.setLength(0);
        appendPageText(1 + gameMode);
        return textBuf.toString();
    }

    private static String buildCountText() {
        textBuf.setLength(0);
        textBuf.append(getString(102 + gameMode));
        fillPlaceholder(textBuf, 0, Integer.toString(getTotalCount()));
        return textBuf.toString();
    }

    public static String getPageNumberText() {
        if (levelIndex != stepCounter) {
            textBuf.setLength(0);
            textBuf.append(getString(11));
            fillPlaceholder(textBuf, 0, Integer.toString(levelIndex + 1));
            statusText = textBuf.toString();
            stepCounter = levelIndex;
        }
        return statusText;
    }

    public static String getSecondaryText() {
        if (levelIndex != jumpCount) {
            textBuf.setLength(0);
            textBuf.append(getString(12));
            fillPlaceholder(textBuf, 0, Integer.toString(levelIndex + 1));
            levelName = textBuf.toString();
            jumpCount = levelIndex;
        }
        return levelName;
    }

    private static String buildStatusLine() {
        textBuf.setLength(0);
        textBuf.append(getString(62));
        fillPlaceholder(textBuf, 0, Integer.toString(counter * 100 / max(1, credit)));
        fillPlaceholder(textBuf, 1, Integer.toString(itemsFound));
        int time = timeValue;
        int len = formatNumber(getString(84), true, time);
        fillPlaceholder(textBuf, 2, new String(digitBuf, 32 - len, len));
        int markCount = getMarkCount();
        char[] dig = digitBuf;
        for (int i = 0; i < 5; i++) {
            if (i < 5 - markCount) dig[i] = '\u0001';
            else dig[i] = '\u0002';
        }
        fillPlaceholder(textBuf, 3, new String(digitBuf, 0, 5));
        return textBuf.toString();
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
            y += (getCharWidth(0) + 3) / 2;
            for (int i = 0; i < length; i++) {
                drawSprite(g, 11, curX, y, getCharAt(src, offset + i, src instanceof String) - 1);
                curX += 5 + 1;
            }
            return 5 * length + 1 * (length - 1);
        }
        return drawChars(0, g, src, offset, length, x, y, anchor);
    }

    private static int getCheckboxFlags(int idx) {
        if (getItemType(idx) == 27) return 0x10000000 | getToggleValue();
        return 0;
    }

    private static int getSpacing() {
        return 4;
    }

    private static String getLabelKey(int i) {
        return getString(73 + i);
    }

    public static void drawMenuList() {
        pushRegion(GameSettings.contentArea);
        int selected = getSelectedItem();
        int count = getItemCount();
        if (selected < dropCount) dropCount = selected;
        if (selected >= dropCount + volume)
            dropCount = selected - volume + 1;
        if (dropCount + volume > count)
            dropCount = max(0, count - volume);
        int rows = min(min(volume, getItemCount()), getListHeight() / 64 - dropCount);
        for (int i = 0; i < rows; i++) drawMenuItem(i + dropCount, i);
        popRegion();
        if (dropCount > 0) {
            pushRegion(GameSettings.scrollUpArea);
            drawUpArrow();
            popRegion();
        }
        if (dropCount < getItemCount() - volume) {
            pushRegion(GameSettings.scrollDownArea);
            drawDownArrow();
            popRegion();
        }
    }

    private static void drawMenuItem(int id, int pos) {
        Graphics g = graphics;
        pushRegionOffset(GameSettings.menuRowArea, 0, pos * getRegionHeight(GameSettings.menuRowArea) + headerKey);
        boolean selected = (id == getSelectedItem());
        String text = getItemLabel(id);
        int textWidth = getTextWidth(0, text);
        int x = screenWidth / 2 - textWidth / 2;
        int itemFlags = getItemFlags(id);
        int drawnWidth;
        // The top four bits of the item flags select an icon (0x2...) or a checkbox (0x1...)
        if ((itemFlags & 0xf0000000) == 0x20000000) {
            int sprite = selected ? 3 : 2;
            x -= getSpriteWidth(sprite) / 2 + 2;
            int spriteX = x + 4 + drawText(0, text, x, screenHeight / 2, 6);
            drawSprite(g, sprite, spriteX, (screenHeight - getSpriteHeight(sprite)) / 2, itemFlags & 0xfff);
            drawnWidth = spriteX + getSpriteWidth(sprite);
        } else if ((itemFlags & 0xf0000000) == 0x10000000) {
            x = x - 3;
            drawCheckbox(g, x, (screenHeight - 6) / 2 + 2, 6, 6, itemFlags & 1, true);
            int textX = x + 6 + 4;
            drawnWidth = textX + drawText(0, text, textX, screenHeight / 2, 6);
        } else {
            drawnWidth = x + drawText(0, text, x, screenHeight / 2, 6);
        }
        if (selected) {
            int offset = abs(2 - frameCounter % 4);
            g.setClip(0, 0, GameSettings.screenClipWidth, GameSettings.screenClipHeight);
            g.setColor(65500);
            fillBox(g, x - 6 - offset, screenHeight / 2 - 2, 3, 3);
            fillBox(g, drawnWidth + 3 + offset, screenHeight / 2 - 2, 3, 3);
        }
        popRegion();
    }

    public static void fillBackground() {
        fillArea(10882577);
    }

    public static void fillRegion(long region, int color) {
        Graphics g = graphics;
        pushRegion(region);
        g.setColor(color);
        fillBox(g, 2, 1, screenWidth - 4, screenHeight - 3);
        drawRegionBorder(g);
        popRegion();
    }

    public static void drawTitleBar() {
        pushRegion(GameSettings.titleBarArea);
        popRegion();
    }

    public static void showTextPage(String msg, boolean hasEffect) {
        Graphics g = graphics;
        pushRegion(GameSettings.titleBarArea);
        fillRegion(GameSettings.titleFillArea, getTitleColor(hasEffect));
        pushRegion(GameSettings.titleTextArea);
        int delta = abs(2 - frameCounter % 4);
        drawSprite(g, 10, delta, screenHeight / 2, 0);
        drawSprite(g, 10, screenWidth - 3 - delta, screenHeight / 2, 1);
        drawTextBox(g, 6, 0, screenWidth - 12, screenHeight, msg, 0, 0, 3);
        popRegion();
        popRegion();
    }

    public static void showTitledPage(String title, boolean hasEffect) {
        Graphics g = graphics;
        pushRegion(GameSettings.titleBarArea);
        drawTitleBar();
        if (title == null) {
            int frame = getTitleFrame();
            drawSprite(g, 8, 0, 0, frame);
            drawSprite(g, 9, screenWidth - 22, 0, frame);
            if (getImage(6, 0) != null) {
                drawImageBox(g, 6, 0, 0, screenWidth, screenHeight, 0);
            }
        } else {
            g.setColor(5244681);
            fillBox(g, screenWidth * 71 / 256, 0, 2, screenHeight);
            fillBox(g, screenWidth * 185 / 256, 0, 2, screenHeight);
            fillRegion(GameSettings.titleFillArea, getTitleColor(hasEffect));
            pushRegion(GameSettings.titleTextArea);
            drawTextBox(g, 0, 0, screenWidth, screenHeight, title, 0, 0, Graphics.HCENTER | Graphics.TOP);
            popRegion();
        }
        popRegion();
    }

    public static void fillBody(boolean hasEffect) {
        fillRegion(GameSettings.bodyArea, getPanelColor(hasEffect));
    }

    public static void showCenteredText(String msg, boolean hasEffect) {
        fillRegion(GameSettings.bodyArea, getPanelColor(hasEffect));
        pushRegion(GameSettings.bodyArea);
        if (msg != null) {
            pushRegion(GameSettings.contentArea);
            drawTextBox(graphics, 0, 0, screenWidth, screenHeight, msg, 0, 0,
                    Graphics.HCENTER | Graphics.TOP);
            popRegion();
        }
        popRegion();
    }

    public static void showTwoPartDialog(String msg1, String msg2, boolean hasEffect) {
        fillRegion(GameSettings.dialogArea, getPanelColor(hasEffect));
        pushRegion(GameSettings.dialogArea);
        pushRegion(GameSettings.dialogTopArea);
        drawTextBox(graphics, 0, 0, screenWidth, screenHeight, msg1, 0, 0, 3);
        popRegion();
        pushRegion(GameSettings.dialogBottomArea);
        drawTextBox(graphics, 0, 0, screenWidth, screenHeight, msg2, 0, 0, Graphics.HCENTER | Graphics.TOP);
        popRegion();
        int delta = abs(2 - frameCounter % 4);
        pushRegionOffset(GameSettings.scrollDownArea, 0, -delta);
        drawDownArrow();
        popRegion();
        pushRegionOffset(GameSettings.dialogUpArrowArea, 0, delta);
        drawUpArrow();
        popRegion();
        popRegion();
    }

    public static void drawSoftkeyBackground() {
        fillSoftkeyBar(10882577);
    }

    public static void fillSoftkeyBar(int color) {
        if (color == -1) return;
        pushRegion(GameSettings.softkeyBarArea);
        fillArea(color);
        popRegion();
    }

    public static void drawDefaultSoftkeys() {
        drawSoftkeys(5574147);
    }

    public static void drawSoftkeys(int color) {
        pushRegion(GameSettings.softkeyBarArea);
        fillSoftkeyBar(color);
        pushRegion(GameSettings.softkeyLabelArea);
        String msg1 = getLeftSoftkeyLabel();
        String msg2 = getRightSoftkeyLabel();
        drawAnchoredText(0, msg1, 20);
        drawAnchoredText(0, msg2, 24);
        popRegion();
        popRegion();
    }

    public static void showBannerText(String msg, boolean hasEffect) {
        Graphics g = graphics;
        pushRegion(GameSettings.bannerArea);
        g.setColor(getPanelColor(hasEffect));
        fillBox(g, 2, 2, screenWidth - 4, screenHeight - 4);
        setTextStyle(4, 5, -1 << rowShift);
        pushRegion(GameSettings.bannerTextArea);
        drawAnchoredText(0, msg, 3);
        popRegion();
        popRegion();
    }

    public static void drawLevelNumber() {
        Graphics g = graphics;
        int len = formatNumber(getString(86), false, levelIndex + 1);
        drawChars(0, g, digitBuf, 32 - len, len, screenWidth / 2, screenHeight * 30 / 256, 3);
    }

    public static void drawHintLine() {
        Graphics g = graphics;
        int idx = pauseTimer;
        if (isWaiting) {
            if (gameMode != 1) {
                drawString(0, g, getString(92 + idx), screenWidth / 2, screenHeight * 48 / 256, 3);
            } else {
                drawString(0, g, getString(92 + idx), screenWidth / 2, screenHeight * 25 / 256, 3);
            }
        }
    }

    /**
     * Draws two centred lines, one below the other, near the top of the area.
     */
    public static void drawTwoLines(String line1, String line2) {
        Graphics g = graphics;
        drawString(0, g, line1, screenWidth / 2, screenHeight * 32 / 256, 3);
        drawString(0, g, line2, screenWidth / 2,
                screenHeight * 32 / 256 + GameSettings.getFontHeight(0), 3);
    }

    public static void showRightText(String msg) {
        if (needsFullRedraw()
                || lastLevel != getSelectedItem()) {
            showBodyText(msg);
            lastLevel = getSelectedItem();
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
        if (needsFullRedraw()) {
            showBodyText(msg);
            fillBody(false);
        }
    }

    public static void showPromptText(String msg) {
        if (needsFullRedraw()) {
            showAppendedText(msg);
            fillBody(false);
        }
    }

    public static void showLeftText(String msg) {
        if (needsFullRedraw()) {
            resetAndShowText(msg);
            fillBody(true);
        }
    }

    public static void showHeaderText(String msg) {
        if (needsFullRedraw()) {
            showBodyText(msg);
            drawBodyWithSoftkeys(false);
        }
    }

    public static void showSubPrompt(String msg) {
        if (needsFullRedraw()) {
            showAppendedText(msg);
            drawBodyWithSoftkeys(false);
        }
    }

    public static void showRightNoteText(String msg) {
        if (needsFullRedraw()) {
            resetAndShowText(msg);
            drawBodyWithSoftkeys(true);
        }
    }

    public static void showTitleAndBody(String title, String body) {
        if (needsFullRedraw()) {
            showBodyText(title);
        }
        showCenteredText(body, false);
    }

    public static void showThreePartText(String icon, String line, String sub) {
        if (needsFullRedraw()) {
            showBodyText(icon);
        }
        showTwoPartDialog(line, sub, false);
    }

    public static void showTextAndLabel(String msg, String msg1) {
        if (needsFullRedraw()) {
            resetAndShowText(msg);
        }
        showCenteredText(msg1, true);
    }

    public static void drawPlainBackground() {
        fillBackground();
    }

    public static void showPlainNote(String msg) {
        if (needsFullRedraw()) {
            fillBackground();
        }
        showBannerText(msg, false);
    }

    public static void showRightNote(String msg) {
        if (needsFullRedraw()) {
            fillAltBackground();
        }
        showBannerText(msg, true);
    }

    public static void drawScreenBackground() {
        if (needsBackgroundRedraw()) {
            fillBackground();
        }
        drawSoftkeyBackground();
    }

    public static void resetScreen() {
        drawBackdrop();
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
        showRightText(null);
    }

    private static void paintTitledMenu() {
        showRightText(getString(3));
    }

    private static void paintSettingsMenu() {
        showRightText(getString(10));
    }

    private static void paintPausedMenu() {
        showRightText(getString(6));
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
        showQueuedText(getHeaderText(countAdjust));
    }

    private static void paintTopicHeaderWithSoftkeys() {
        showHeaderText(getHeaderText(countAdjust));
    }

    private static void paintModeHeader() {
        showLeftText(getHeaderText(1 + gameMode));
    }

    private static void paintModeHeaderWithSoftkeys() {
        showRightNoteText(getHeaderText(1 + gameMode));
    }

    private static void paintLevelHeader() {
        showLeftText(getPageNumberText());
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

    private void paintResultsScreen() {
        showThreePartText(getString(8), getString(73 + selectionB), buildTitleLine());
    }

    private static void paintRowHeader() {
        showHeaderText(getHeaderText(1 + selectionB));
    }

    private static void paintCompletedScreen() {
        showRightNoteText(getString(13));
    }

    private static void paintResetScreen() {
        resetScreen();
    }

    private static void paintLevelHeaderWithSoftkeys() {
        showRightNoteText(getPageNumberText());
    }

    private static void paintLevelScreen() {
        drawLevelScreen();
    }

    private static void paintSecondaryHeader() {
        showRightNoteText(getSecondaryText());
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
        frameDelay = -1;
        headerCacheId = -1;
        jumpCount = -1;
        stepCounter = -1;
        DataInputStream stream = new DataInputStream(instance.getClass()
                .getResourceAsStream(new StringBuffer().append("/text__")
                        .append(GameSettings.languageCodes[GameSettings.languageIndex]).append(".txt")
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
                    .append(GameSettings.languageCodes[GameSettings.languageIndex].toLowerCase())
                    .toString();
            new StringBuffer().append("demoURL__")
                    .append(GameSettings.languageCodes[GameSettings.languageIndex].toLowerCase())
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
            flags[55] = 0L | (GameSettings.extraContent != null ? 262144L : 0L) | 0x40L;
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
        if (needsFullRedraw())
            showBodyText(null);
        fillRegion(GameSettings.bodyArea, getPanelColor(false));
        pushRegion(GameSettings.bodyArea);
        if (messages != null) {
            pushRegion(GameSettings.contentArea);
            int x = GameSettings.textAreaWidth >> 1;
            int y = 0;
            int ls = GameSettings.getFontHeight(0);
            for (int i = scrollOffset; i < menuLength; i++) {
                GameSettings.drawString(graphics, 0, messages[i], x, y, Graphics.TOP | Graphics.HCENTER);
                y = y + ls;
                if (y + ls >= GameSettings.textAreaHeight) {
                    break;
                }
            }
            popRegion();
        }
        popRegion();
        if (scrollOffset > 0) {
            pushRegion(GameSettings.scrollUpArea);
            drawUpArrow();
            popRegion();
        }
        if (scrollOffset < menuLength - pageSize) {
            pushRegion(GameSettings.scrollDownArea);
            drawDownArrow();
            popRegion();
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
        menuLength = outStr.length;
        pageSize = GameSettings.textAreaHeight / (GameSettings.getFontHeight(0) + 1);
        return outStr;
    }

}
