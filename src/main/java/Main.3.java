import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
    public static boolean newKeyEvent;
    public static int selectedIndex = -1;
    public static int frameDelay = 60;
    public static MainCanvas canvas;
    public static Main instance;
    public static final Object lock = new Object();
    public static Graphics screenGraphics;
    public static int animState;
    public static int textAreaBottom;
    public static int menuCursor;
    public static int[] stateTable = new int[72];
    public static int scrollY;
    public static final int[] slotValues = new int[91];
    public static int[] frameTimes;
    public static int spawnTimer;
    public static byte[][] frameData;
    public static int repeatDelay;
    public static int activeIndex;
    public static int eventCode;
    public static long lastTickTime;
    public static int pendingStep;
    public static int keyCode;
    public static int layoutWidth;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static final GameSettings[] pages;
    public static short[] lineLengths;
    public static char tagChar;
    public static int selectionScreen37;
    public static int selectionScreen8;
    public static int selectionScreen7;
    public static Thread[] threads;
    public static Image[] images;
    public static int splashIndex;
    public static int splashStart;
    public static boolean startedLoad;
    public static int frameCounter;
    public static volatile int appState;
    public static boolean optionFlag;
    public static long[] hashes;
    public static int currentState;
    public static int levelIndex;
    public static int scoreValue;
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
    public static int rowIndex;
    public static int columnIndex;
    public static boolean[][] cellFlags;
    public static char[] displayChars;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int velocityX;
    public static int velocityY;
    public static int limitX;
    public static int limitY;
    public static boolean dirty;
    public static boolean refreshNeeded;
    public static boolean inputEnabled;
    public static int timerValue;
    public static int waitTicks;
    public static Image backgroundImage;
    public static int tickCount;
    public static int fadeLevel;
    public static int fadeTarget;
    public static int fontIndex;
    public static int resourceIndex;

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
        setClip2(graphics, screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);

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
        // A plain drawImage is used when there is neither rotation nor mirroring; anchor 20 is TOP
        // | LEFT.
        if (flags == 0) {
            graphics.drawImage(image, x, y, 20);
        } else {
            drawImageDirect(graphics, image, x, y, 20, flags);
        }
        // Restores the caller's clip, which was read before it was narrowed.
        setClip2(graphics, clipX, clipY, clipW, clipH);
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
        setClip2(graphics, 0, 0, width, height);
        paintState(graphics);
        updateSplash();
    }

    /**
     * -6, -7 and -8 are the soft-key codes. When the first slot tried does not accept the press,
     * the other slot is used, and any of the three keys counts as handled.
     */
    private static boolean handleKey(int key) {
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
        setClip2(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static void setClip2(Graphics graphics, int x, int y,
                                int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static void clipRect2(Graphics graphics, int x, int y,
                                 int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public static void drawLine2(Graphics graphics, int x1, int y1,
                                 int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void fillRect2(Graphics graphics, int x, int y,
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
        if (((entry = screenTableValue(0, currentScreen(), 2)) & 0xff) != 1) {
            return null;
        }
        return pages[entry >> 8 & 0xff];
    }

    public static GameSettings titledPage() {
        GameSettings page = currentPage();
        int textId;
        String title;
        // A title id of 0 means the title comes from the screen itself; otherwise the text index
        // is 55 + id. This assumes currentPage returned a page, since page is used without a null
        // check.
        if ((textId = screenTableValue(0, currentScreen(), 2) >> 16 & 0xff) == 0) {
            title = instance.screenTitle();
        } else {
            title = text(55 + textId);
        }
        page.setTitle(title);
        return page;
    }

    public static void registerPage(GameSettings page, int index, long style, int a, int b, int c) {
        page.configure(style, a, b, c);
        pages[index] = page;
    }

    public static void drawWrappedText(Graphics graphics, int x, int y, int width, int height, String text,
                                       int headingFont, int bodyFont, int anchor) {
        int textHeight = layoutLines(width, height, text, headingFont, bodyFont);
        int start = 0;
        int lineFont = -1;
        // lineLengths holds at most 20 lines, and a negative entry marks the end of the laid-out
        // text.
        for (int line = 0; line < 20; line++) {
            short length;
            if ((length = lineLengths[line]) < 0) {
                return;
            }
            int advance = metric(lineFont = pickLineFont(lineFont, text, start, headingFont, bodyFont));
            // The vertical anchor is applied once, on the first line: bit 2 centres the whole
            // block and bit 0x20 aligns it to the bottom.
            if (line == 0) {
                if ((anchor & 2) != 0) {
                    y = y + height / 2 - textHeight / 2 + advance / 2;
                } else if ((anchor & 0x20) != 0) {
                    y = height - textHeight + advance;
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
            scanAlignmentTag(text, start - 2);
            int lineWidth;
            // An "{i}" paragraph is indented by a tenth of the screen width, which reduces the
            // room left on the line.
            if ('i' == tagChar) {
                lineWidth = GameSettings.width / 10;
            } else {
                lineWidth = 0;
            }
            // The gap of the previous character is added before this character's width, so the
            // last character's gap never counts.
            while (!forcedBreak && lineWidth < maxWidth && pos < textLength) {
                lineWidth += gap;
                char c = text.charAt(pos);
                gap = charGap(font, c);
                if (c == '{') {
                    pos++;
                    // A tag's characters add no width, but "{t}" advances to the next tab stop,
                    // spaced at a tenth of the screen width.
                    for (; c != '}' && pos < textLength; pos++) {
                        if ((c = text.charAt(pos)) == 't') {
                            int tab = GameSettings.width / 10;
                            lineWidth = (lineWidth / tab + 1) * tab;
                        }
                    }
                    if (pos < textLength) {
                        int widthBefore = lineWidth + gap;
                        c = text.charAt(pos);
                        gap = charGap(font, c);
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
                    for (; (c == ' ' || c == '\t') && pos < textLength; c = text.charAt(pos), pos++) {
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
                    metric(panelId()));
            y = y + metric(lineFont);
            pos += length;
            // Drawing stops as soon as the next line would reach textAreaBottom.
            if (y + GameSettings.fontHeight(lineFont) >= textAreaBottom) {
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
                char next1 = text.charAt(start + 1);
                char next2 = text.charAt(start + 2);
                for (int i = start; i >= 0; i--) {
                    char c;
                    if ((c = text.charAt(i)) == '{' && next1 == 'h' && next2 == '}') {
                        return headingFont;
                    }
                    if (c == '|') {
                        return bodyFont;
                    }
                    next2 = next1;
                    next1 = c;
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
        while (line < 20 && pos < text.length() && totalHeight < maxHeight) {
            int advance = metric(lineFont = pickLineFont(lineFont, text, pos, headingFont, bodyFont));
            lineLengths[line] = (short) lineBreakLength(lineFont, maxWidth, text, pos);
            totalHeight += advance;
            pos += lineLengths[line];
            line++;
        }
        for (; line < 20; line++) {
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
            // The part up to and including "{r}" is drawn here, and the rest is drawn by the
            // recursive call below with anchor 24, which is TOP | RIGHT.
            end = tagPos + 3;
        }
        if (tagChar != '\0') {
            if (tagChar == 'c') {
                // "{c}" forces horizontal centring; any other tag forces left alignment, with
                // "{i}" also indenting.
                anchor = (anchor | 1) & ~0xc;
            } else {
                anchor = (anchor | 4) & ~9;
                if (tagChar == 'i') {
                    x += GameSettings.width / 10;
                }
            }
        }
        if ((anchor & 1) != 0) {
            if (visibleLength < 0) {
                x += areaWidth / 2;
            } else {
                // Text that is only partly revealed is centred by the width of the full line, so
                // the text does not shift as more characters appear.
                x = (areaWidth - textWidth(font, text, start, fullLength)) / 2 + 2;
                anchor &= ~1;
            }
        } else if ((anchor & 8) != 0) {
            x += areaWidth;
        }
        int segmentStart = start;
        for (int open = text.indexOf('{', segmentStart); open >= 0 && open < end; open = text.indexOf('{',
                segmentStart)) {
            x += drawTextSegment(font, graphics, text, segmentStart, open - segmentStart, x, y, anchor);
            // An unclosed brace ends the line at the brace.
            if ((segmentStart = text.indexOf('}', segmentStart)) < 0 || segmentStart >= end) {
                segmentStart = end;
                break;
            }
            if (text.charAt(segmentStart - 1) == 't') {
                int tab = GameSettings.width / 10;
                x = (x / tab + 1) * tab;
            }
            segmentStart++;
        }
        drawTextSegment(font, graphics, text, segmentStart, end - segmentStart, x, y, anchor);
        if (end < start + length) {
            drawTextLine(graphics, font, text, end, length + start - end, visibleLength, 0, y, 24, nested,
                    areaWidth);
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
        switch (currentScreen()) {
            case 4:
                return screen4Title();
            case 10:
                return screen10Title();
            case 13:
                return screen13Title();
            case 20:
                return screen20Title();
            case 21:
                return "";
            case 24:
                return screen24Title();
            case 25:
                return "";
            case 39:
                return screen39Title();
            case 42:
                return screen42Title();
            case 44:
                return screen44Title();
            default:
                return null;
        }
    }

    public static int currentSelection() {
        switch (currentScreen()) {
            case 7:
                return selectionScreen7;
            case 8:
                return selectionScreen8;
            case 37:
                return selectionScreen37;
            default:
                return defaultSelection();
        }
    }

    public static void setCurrentSelection(int value) {
        int previous = currentSelection();
        switch (currentScreen()) {
            case 7:
                selectionScreen7 = value;
                break;
            case 8:
                selectionScreen8 = value;
                break;
            case 37:
                selectionScreen37 = value;
                break;
            default:
                setDefaultSelection(value);
                break;
        }
        if (value != previous) {
            onSelectionChanged();
        }
    }

    public static int selectionLimit() {
        switch (currentScreen()) {
            case 7:
                return screen7Limit();
            case 8:
                return screen8Limit();
            case 37:
                return screen37Limit();
            default:
                return defaultLimit();
        }
    }

    public static int optionValue(int index) {
        return optionAt(index);
    }

    public static String selectionLabel(int index) {
        switch (currentScreen()) {
            case 7:
                return screen7Label(index);
            case 8:
                return screen8Label(index);
            case 37:
                return screen37Label(index);
            default:
                return defaultLabel(index);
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
        for (int i = 0; i < 4; i++) {
            if (threads[i] == current) {
                return i;
            }
        }
        return -1;
    }

    public void destroyApp(boolean unconditional) {
    }

    public void startApp() {
        startup();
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
            GameSettings.languages = GameSettings.readLanguages(stream);
            GameSettings.languageCount = 0;
            // Keep only the languages whose text file is present
            for (int i = 0; i < GameSettings.languages.length; i++) {
                try {
                    DataInputStream streamB = new DataInputStream(getClass().getResourceAsStream("/text__" + GameSettings.languages[i] + ".txt"));
                    streamB.close();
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
        hashes[2] = 4354212112L;
        loadOutfits();

        initPages();

        // Keeps the loading screen up until progress reaches 6000, skipping waits shorter than
        // 100.
        int t = (int) (6000 - getProgress());
        if (t >= 100) {
            try {
                Thread.sleep(t);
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
        images = new Image[2];
        images[0] = createImageFromFile("/splash.png");
        images[1] = createImageFromFile("/splash.png2");
        loadStateTable(canvas);
    }

    private static void drawSplashStep() {
        if (splashIndex < 2) {
            int now = getProgress();
            // Each splash image is drawn once and then released. The next image follows after 3000
            // of progress has passed since it was shown.
            if (images[splashIndex] != null) {
                clearScreen();
                screenGraphics.drawImage(images[splashIndex], GameSettings.width / 2, GameSettings.height / 2, Graphics.HCENTER | Graphics.VCENTER);
                images[splashIndex] = null;
                splashStart = now;
                return;
            }
            if (hasPendingInput()) {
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
        setClip2(screenGraphics, 0, 0, GameSettings.width, GameSettings.height);
        screenGraphics.setColor(0xffffff);
        fillRect2(screenGraphics, 0, 0, GameSettings.width, GameSettings.height);
    }

    public void pauseApp() {
        synchronized (lock) {
        }
    }

    public static void updateFrame() {
        frameCounter++;
        if (!isSuspended()) {
            if (pendingStep != 0) {
                countAdjustStep(pendingStep);
                pendingStep = 0;
            }
            updateCoreState();
            stepState();
            releaseKeys();

            // A queued setting is applied on the update thread and then cleared, so it is applied
            // only once.
            if (selectedIndex != -1) {
                GameSettings.applySetting(selectedIndex);
                selectedIndex = -1;
            }
        }
    }

    public static void processFrame() {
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
            enterSleep();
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
        clearPressed();
        resetInput();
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
                setCurrentIndex(GameSettings.timeoutTicks);
            }
            markDirty(true);
        }
    }
}
