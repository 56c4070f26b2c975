import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's shared runtime object. Its static side holds the screen layout, text drawing on
 * MIDP fonts, the strings and languages, sound and random numbers. Its instances are of three
 * kinds, told apart by the constructor: clocks (a root clock and child clocks that the root
 * advances), menu pages (a scrolling text or choice shown in the page area), and the one-off
 * initialiser run as a loading step.
 */
public class GameSettings {
    // Screen size, set from the canvas once it is shown.
    public static int screenWidth;
    public static int screenHeight;
    public static int tileSize = 16;

    // Layout regions, packed by Main.packRect in absolute screen coordinates.
    public static long titleBarArea;
    public static long titleFillArea;
    public static long titleTextArea;
    public static long bodyArea;
    public static long contentArea;
    public static long scrollUpArea;
    public static long scrollDownArea;
    public static long menuRowArea;
    public static long dialogArea;
    public static long dialogTopArea;
    public static long dialogBottomArea;
    public static long dialogUpArrowArea;
    public static long softkeyBarArea;
    public static long softkeyLabelArea;
    public static long bannerArea;
    public static long bannerTextArea;
    public static long defaultStyle;
    public static int textAreaWidth;
    public static int textAreaHeight;

    // Board and HUD of the lane mode, and the note travel of the falling-note model.
    public static int laneTop;
    public static int laneSpacing;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int boxArc;
    public static int hitLine;
    public static int spawnX;
    public static int fallSpeed;
    public static int multiplierX;
    public static int multiplierY;
    public static int scoreX;
    public static int scoreY;
    public static int messageY;
    public static int gaugeLevel;

    // Timing: 256 is a time scale of 1.0; the timed mode's limit adds speedBase scaled by
    // speedScale / 256.
    public static final int defaultTimeScale = 256;
    public static final int speedBase = 600;
    public static final int speedScale = 256;
    public static int speedSetting;
    // Slot fired on resume; -1 fires none.
    public static final int resumeSlot = -1;
    public static boolean pendingSleep;

    // Strings, languages and messages.
    public static String[] languages;
    public static int languageCount;
    public static int languageIndex;
    public static String demoMessage;
    public static String errorText;
    public static String extraContent;
    public static int returnState;
    public static int resumeTarget = -1;
    public static int activeTarget = -1;

    // Sound.
    public static boolean soundEnabled;
    public static int currentTrack;
    public static boolean resumeMusicPending;
    private static Player player;
    private static int playerTrack = -1;

    private static final Random random = new Random();
    private static Font[] fonts;
    private static GameSettings page;

    // Clock: milliseconds of game time; children are advanced by their parent's step.
    public int tick;
    public boolean paused;
    private long lastTime;
    private final Vector children = new Vector();

    // Page: the text or choice shown in the page area, scrolled by whole lines.
    public boolean enabled;
    private String title;
    private long region;
    private int scroll;
    private int lines;
    private int visible;
    /**
     * -128 is the value held when no selection was given; a kind or selection of 0 never replaces
     * it, so 0 means "none given".
     */
    private int selected = -128;

    public GameSettings() {
    }

    /**
     * With a parent, this clock joins the parent's children and is advanced by the parent's
     * step(). With null it is a root clock. Nothing shown ever removes a child.
     */
    public GameSettings(GameSettings parent) {
        lastTime = System.currentTimeMillis();
        if (parent != null) {
            parent.children.addElement(this);
        }
    }

    public GameSettings(int kind) {
        selected = kind == 0 ? -128 : kind;
    }

    // The one-off loading step: the fonts that text is drawn in.
    public void initialize() {
        fonts = new Font[]{
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)};
    }

    /**
     * Measures the time since the last step, flush or reset. For example, 40 ms later, tick grows
     * by 40 here and in every unpaused descendant.
     */
    public void step() {
        long now = System.currentTimeMillis();
        advance((int) (now - lastTime));
        lastTime = now;
    }

    /**
     * A paused clock returns before its children, so pausing one freezes its whole subtree.
     * Children are advanced by the parent's elapsed time, not by their own lastTime.
     */
    private void advance(int elapsed) {
        if (paused) {
            return;
        }
        // tick is an int of milliseconds, so it overflows after about 24.8 days of game time.
        tick += elapsed;
        for (int i = 0; i < children.size(); i++) {
            ((GameSettings) children.elementAt(i)).advance(elapsed);
        }
    }

    // Drops the time that passed while the game was suspended.
    public void flush() {
        lastTime = System.currentTimeMillis();
    }

    public void resetClock() {
        tick = 0;
        lastTime = System.currentTimeMillis();
    }

    /**
     * visible set here lasts only until the next paint, which works it out again from the region.
     */
    public void configure(long style, int selection, int first, int step) {
        region = style;
        scroll = first;
        visible = step;
        if (selection != 0) {
            selected = selection;
        }
    }

    public void setTitle(String text) {
        title = text;
        scroll = 0;
        // canScrollUp and canScrollDown read the page whose title was set last.
        page = this;
    }

    public int getSelection() {
        return selected;
    }

    public void pageDown() {
        // Keeps the last page full. With 10 lines and 4 visible, scroll goes 0, 4, 6, 6.
        scroll = Math.min(scroll + visible, Math.max(0, lines - visible));
    }

    // Left and right change the screen's choice, up and down scroll the text.
    public void update() {
        int direction = Main.getDirection();
        int limit = Main.selectionLimit();
        int step = Main.horizontalDirection(direction);
        if (step != 0 && limit > 0) {
            Main.setCurrentSelection(Main.stepIndex(Main.currentSelection(), limit, true, step));
        }
        step = Main.verticalDirection(direction);
        if (step != 0) {
            // The bound is the lines - visible + 1 scroll positions, and at least 1, so a text
            // that fits still has position 0.
            scroll = Main.stepIndex(scroll, Math.max(1, lines - visible + 1), false, step);
            Main.markDirty(true);
        }
    }

    public void paint(Graphics g) {
        // Without a title, the current selection's label is shown; with neither, nothing is drawn.
        String text = title != null ? title : Main.selectionLabel(Main.currentSelection());
        if (text == null) {
            return;
        }
        int width = Main.unpackWidth(region);
        int height = Main.unpackHeight(region);
        int lineHeight = fontHeight(0);
        // At least 1, so a region shorter than one line still scrolls and pages by a line.
        visible = Math.max(1, height / lineHeight);
        // Must run before the loop below, which reads the lineLengths this call fills in.
        lines = Main.layoutLines(width, 0x7fff, text, 1, 0) / lineHeight;
        int start = 0;
        // Adds up the characters of the lines scrolled past. It stops at 20 entries or an empty
        // entry, so a deeper scroll starts no later.
        for (int i = 0; i < scroll && i < 20 && Main.lineLengths[i] > 0; i++) {
            start += Main.lineLengths[i];
        }
        Main.drawWrappedText(g, 0, 0, width, height, text.substring(start), 1, 0, Graphics.TOP | Graphics.HCENTER);
    }

    public static boolean canScrollUp() {
        return page != null && page.scroll > 0;
    }

    public static boolean canScrollDown() {
        return page != null && page.scroll + page.visible < page.lines;
    }

    public static void closePage() {
        page = null;
    }

    // Lays out the text width, the lanes, the box and the HUD's x positions.
    public static void updateWidth() {
        // For a 176x208 screen: textAreaWidth 160, laneSpacing 26, hitLine 22, spawnX 184,
        // fallSpeed 2, boxX 9, multiplierX 44, scoreX 132.
        int w = screenWidth;
        textAreaWidth = w - 16;
        laneSpacing = Math.max(8, screenHeight / 8);
        hitLine = w / 8;
        spawnX = w + 8;
        // At least 1, so notes still move on screens narrower than 88 px.
        fallSpeed = Math.max(1, w / 88);
        boxX = hitLine - laneSpacing / 2;
        boxWidth = laneSpacing;
        boxArc = 8;
        multiplierX = w / 4;
        scoreX = w * 3 / 4;
    }

    public static void updateHeight() {
        int w = screenWidth;
        int h = screenHeight;
        int line = fontHeight(0) + 2;
        int title = Math.max(24, h / 7);
        // The softkey bar holds one line plus a 2 px margin at the bottom.
        int bottom = h - line - 2;
        softkeyBarArea = Main.packRect(0, bottom, w, h - bottom);
        softkeyLabelArea = Main.packRect(2, bottom + 1, w - 4, line);
        titleBarArea = Main.packRect(0, 0, w, title);
        titleFillArea = Main.packRect(w / 8, 2, w * 3 / 4, title - 4);
        titleTextArea = Main.packRect(w / 8 + 2, title / 2 - line / 2, w * 3 / 4 - 4, line);
        bodyArea = Main.packRect(4, title + 2, w - 8, bottom - title - 4);
        contentArea = Main.packRect(8, title + 12, w - 16, bottom - title - 26);
        scrollUpArea = Main.packRect(w / 2 - 5, title + 3, 10, 7);
        scrollDownArea = Main.packRect(w / 2 - 5, bottom - 10, 10, 7);
        menuRowArea = Main.packRect(8, title + 12, w - 16, line);
        dialogArea = bodyArea;
        dialogTopArea = Main.packRect(8, title + 12, w - 16, line * 2);
        dialogBottomArea = Main.packRect(8, title + 12 + line * 2, w - 16, bottom - title - 24 - line * 2);
        dialogUpArrowArea = scrollUpArea;
        bannerArea = Main.packRect(w / 8, h / 2 - line, w * 3 / 4, line * 2);
        bannerTextArea = Main.packRect(w / 8 + 4, h / 2 - line + 2, w * 3 / 4 - 8, line * 2 - 4);
        defaultStyle = contentArea;
        // Matches contentArea's height, so the menu row count fits the content area.
        textAreaHeight = bottom - title - 26;
        Main.visibleMenuRows = textAreaHeight / line;
        laneTop = h / 4;
        boxY = laneTop - laneSpacing / 2;
        boxHeight = laneSpacing * 4;
        multiplierY = h * 7 / 8;
        scoreY = h * 7 / 8;
        messageY = h / 5;
    }

    /**
     * Loads the fonts on first use if initialize has not run. An id outside 0..1 falls back to the
     * plain font.
     */
    private static Font font(int id) {
        if (fonts == null) {
            new GameSettings().initialize();
        }
        return fonts[id < 0 || id >= fonts.length ? 0 : id];
    }

    public static int fontHeight(int id) {
        return font(id).getHeight();
    }

    public static int stringWidth(int id, String s) {
        return font(id).stringWidth(s);
    }

    public static int charWidth(int id, char c) {
        return font(id).charWidth(c);
    }

    public static int charsWidth(int id, char[] s, int start, int length) {
        return font(id).charsWidth(s, start, length);
    }

    // Text is white. MIDP text takes no VCENTER anchor, so a centred line is moved up by half its
    // height.
    private static int textAnchor(Graphics g, int id, int anchor) {
        g.setFont(font(id));
        g.setColor(0xffffff);
        // MIDP rejects a non-zero anchor without both a horizontal and a vertical part, so missing
        // parts default to LEFT and TOP.
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        return anchor;
    }

    public static void drawString(Graphics g, int id, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        int a = textAnchor(g, id, anchor);
        // a differs from anchor whenever a default was filled in, so VCENTER is also checked
        // before moving the text up.
        g.drawString(s, x, a != anchor && (anchor & Graphics.VCENTER) != 0 ? y - fontHeight(id) / 2 : y, a);
    }

    public static void drawChars(Graphics g, int id, char[] s, int start, int length, int x, int y, int anchor) {
        int a = textAnchor(g, id, anchor);
        // Unlike drawString, a null array is not skipped here.
        g.drawChars(s, start, length, x, a != anchor && (anchor & Graphics.VCENTER) != 0 ? y - fontHeight(id) / 2 : y, a);
    }

    // A count, then that many UTF strings.
    public static String[] readStrings(DataInputStream in) throws IOException {
        // The count is an unsigned short (0 to 65535); a count of 0 gives an empty array.
        String[] strings = new String[in.readUnsignedShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            // The path becomes the message of an unchecked exception, so callers need not handle
            // IOException.
            throw new RuntimeException(path);
        }
    }

    public static int nextRandom() {
        // The shift clears the sign bit, giving 0 to 2^31 - 1.
        return random.nextInt() >>> 1;
    }

    // Plays track n (the file /trackN.wav) in a loop while sound is on.
    public static void playTrack(int track) {
        // Recorded even with sound off, so the track is known when sound is switched back on.
        currentTrack = track;
        // A track that is already playing is not restarted.
        if (!soundEnabled || track == playerTrack && player != null) {
            return;
        }
        stopPlayback();
        try {
            InputStream in = GameSettings.class.getResourceAsStream("/track" + track + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            // A loop count of -1 repeats until the player is closed.
            player.setLoopCount(-1);
            player.start();
            // Set only once start succeeded; a failed attempt leaves -1, so the next call tries
            // again.
            playerTrack = track;
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stopPlayback() {
        if (player != null) {
            player.close();
            player = null;
        }
        // Always cleared, even when there was no player.
        playerTrack = -1;
    }

    // A queued request: play that track.
    public static void applySetting(int track) {
        playTrack(track);
    }
}
