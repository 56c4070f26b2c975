import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
    public static boolean optionFlag;
    public static int selectedIndex = -1;
    public static int w;
    public static int subState;
    public static int[] extraValues;
    public static int menuIndex;
    public static int menuCount;
    public static boolean needsRepaint;
    public static int frameIndex;
    public static int state;
    public static int nextState;
    public static long lastTick;
    public static int keyState;
    public static int keyCode;
    public static int menuState;
    public static int phase;
    public static int intTableA;
    public static int frameCounter;
    public static Thread[] threads;
    public static Image[] images;
    public static long[] times;
    public static int scrollOffset;
    public static int timer;
    public static int loadProgress;
    public static boolean textVisible;
    public static boolean blinkOn;
    public static int menuOffset;
    public static int[] keyMap;
    public static int[] layoutValues;
    public static byte[][] animX;
    public static byte[][] animY;
    public static boolean[] animFlip;
    public static byte[][][] animations;
    public static int animGroupCount;
    public static int[] groupOffsets;
    public static int currentTrack;
    public static int pendingTrack;
    public static int stage;
    public static int position;
    public static int elapsedSub;
    public static int speedRate;
    public static int speedDefault;
    public static boolean reversed;
    public static int hudX;
    public static boolean ended;
    public static int gameMode;
    public static int finalLevel;
    public static byte[][] stepData;
    public static int timeScale;
    public static GameClock mainClock;
    public static GameClock altClock;
    public static int[] slotHealth;
    public static int[] flags;
    public static int[] lastHit;
    public static int[] ageArr;
    public static int[] rowOffsets;
    public static int[] idArr;
    public static int[] laneValues;
    public static int[] channelIds;
    public static int[] noteSpeeds;
    public static int[] positionArr;
    public static int frameStart;
    public static int altTimeOffset;
    public static int timeOffset;
    public static int fadeLevel;
    public static int layer;
    public static int idleTicks;
    public static int leftVolume;
    public static int rightVolume;
    public static int burstCount;
    public static int baseLevel;
    public static int smoothed;
    public static int tempo;
    public static int energy;
    public static String[] messages;
    public static int[] messageAges;
    public static int clipTop;
    public static int clipBottom;
    public static int score;
    public static int scrollX;
    public static int stepLevel;
    public static int lastTimeStamp;
    public static boolean gameOver3;
    public static boolean finished;
    public static int levelIndex;
    public static int streamPos;
    public static int readCount;
    public static int repeatCount;
    public static int streamEnd;
    public static int repeatLimit;
    public static int pendingCount;
    public static int colorTimeout;
    public static int[] rowIndex;
    public static int cycleCount;
    public static int recordCount;
    public static boolean soundReady;
    public static int X;
    public static int Y;
    public static int counter;
    public static int credit;
    public static int jIndex;
    public static int sIndex;
    public static int[] highScores;
    public static boolean[] rowFlags;
    public static boolean[][] cellFlags;
    public static char[] charBuffer;
    public static StringBuffer textBuffer;
    public static int[] counterTable;
    public static int count2;
    public static int bIndex;
    public static int activeSlot;
    public static int bestTime;
    public static final int[][] hitWindows;
    public static int lastActionTime;
    public static int timeLimit;
    public static int[] actionTimes;
    public static int h;
    public static boolean hintShown;
    public static int t;
    public static final int[] presetTable;
    public static Image sceneImage;
    public static int hIndex;
    public static String statusText;
    public static int statusWidth;
    public static int statusX;
    public static int v;
    public static boolean holdFlag;
    public static String[] labels;
    public static int selection;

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
            position = animX[currentTrack][stage] - 1;
            // A stage whose end entry is not past its start plays backwards.
            if (animY[currentTrack][stage] <= position) {
                reversed = true;
            } else {
                reversed = false;
            }
        } while (position == -1);
        speedRate = speedDefault;
    }

    public static void queueSequence(int value, int spd, int speedDef) {
        pendingTrack = value;
        if (value != currentTrack) {
            // Changing track first runs the stage-2 segment, and tickAnimation switches to
            // pendingTrack once that segment ends. The new speeds apply to the rest of the
            // segment.
            advanceSequence(2);
            speedRate = spd;
            speedDefault = speedDef;
            return;
        }
        speedRate = speedDef;
    }

    public static void tickAnimation(int n) {
        // elapsedSub accumulates sixtieths of a frame; speedRate is 8.8 fixed point, so 256 is
        // normal speed. With n=30 and speedRate=512, 30*512/256=60 adds exactly one frame, and the
        // remainder stays in elapsedSub for the next tick.
        int frames = (elapsedSub += n * speedRate / 256) / 60;
        elapsedSub -= frames * 60;
        int seq01 = animX[currentTrack][stage] - 1;
        int seq02 = animY[currentTrack][stage] - 1;
        int startSeq = minInt(seq01, seq02);
        int startSeq1 = maxInt(seq01, seq02);
        position += reversed ? -frames : frames;
        // Past the segment bound, stage 0 goes on to stage 1 and stage 2 hands over to the pending
        // track. Stage 1 loops, either clamped to the bound when animFlip is set or ping-ponging
        // when it is not.
        if (reversed ? position < startSeq : position > startSeq1) {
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
            // With animFlip set, the position jumps back to the start bound without changing
            // direction, so the segment loops.
            if (animFlip[currentTrack]) {
                if (reversed) {
                    position = startSeq1;
                    return;
                }
                position = startSeq;
                return;
            }
            if (reversed) {
                position = startSeq;
            } else {
                position = startSeq1;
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
            drawSpriteFrame(g, baseFrame + groupOffsets[i], x, y, sprite);
        }
    }

    private static void pausePlayback() {
        setPausedState(false);
        ended = true;
    }

    private static void toggleMusic() {
        if (!isPaused()) {
            setPausedState(true);
        } else {
            setPausedState(false);
        }
        clearPressed();
        markDirty(false);
    }

    private static void saveState() {
        intTableA = hudX;
    }

    private static void restoreState() {
        hudX = intTableA;
    }

    private static int defaultPriority() {
        return 3;
    }

    private static String getLabel2(int index) {
        return getStringOrNull(0x59 + index);
    }

    private static void retryIfReady() {
        if (horizontalDirection(pressedKey()) != 0) {
            if (!isPaused()) {
                setPausedState(true);
            } else {
                setPausedState(false);
            }
            clearPressed();
            markDirty(false);
        }
    }

    public static int saveSettings(byte[] data, int offset) {
        data[offset++] = (byte) saveHeader();
        data[offset++] = (byte) hudX;
        data[offset++] = (byte) GameClock.speedSetting;
        return offset;
    }

    public static int loadSettings(byte[] data, int offset) {
        // Both branches skip the header byte that saveSettings writes.
        if (ended) {
            offset++;
        } else {
            offset++;
        }
        hudX = data[offset++];
        GameClock.speedSetting = data[offset++];
        return offset;
    }

    public static int scaledTime() {
        return mainClock.ticks * timeScale / 256 + timeOffset;
    }

    public static int altScaledTime() {
        return altClock.ticks * timeScale / 256 + altTimeOffset;
    }

    public static int blendColor2(int hue, int level, int amount) {
        int clipped = minInt(255, level);
        // curve peaks at 128 when level is mid-range and falls to 0 at 0 and at 255, so saturation
        // fades out toward black and white.
        int curve = 128 - abs(128 - clipped);
        int span = amount * curve * 2;
        int base = clipped * 65536 - amount * curve * 256;
        // Each channel is a triangular hue ramp clamped to 0..256 and multiplied by span, plus a
        // shared base that sets lightness. Red is taken from bits 16-23 of its sum, green from
        // bits 8-15 after >>8, and blue after >>16, which packs the result as 0xRRGGBB.
        return clamp(512 - 6 * abs(128 - (hue + 128 & 0xff)), 0, 256) * span + base & 0xff0000
                | clamp(512 - 6 * abs(85 - hue), 0, 256) * span + base >> 8 & 0xff00
                | clamp(512 - 6 * abs(170 - hue), 0, 256) * span + base >> 16;
    }

    public static void addMessage(String text) {
        // Only one message slot is in use. A new message is dropped while the current one is
        // younger than 200 ticks, and otherwise it replaces the current one.
        for (int i = 0; i < 1; i++) {
            if (messages[i] != null && messageAges[i] < 200) {
                return;
            }
        }
        for (int i = 0; i < 1; i++) {
            if (messages[i] == null) {
                messages[i] = text;
                messageAges[i] = 0;
                return;
            }
        }
        messages[0] = text;
        messageAges[0] = 0;
    }

    public static void addEvent(int id, int value) {
        // Only one event slot is checked. When it is taken, the new event overwrites it.
        for (int i = 0; i < 1; i++) {
            if (idArr[i] == -1) {
                ageArr[i] = 0;
                rowOffsets[i] = value;
                idArr[i] = id;
                return;
            }
        }
        ageArr[0] = 0;
        rowOffsets[0] = value;
        idArr[0] = id;
    }

    public static void advanceTime(int points) {
        if (points == 0) {
            return;
        }
        int gained = stepLevel * points;
        scrollX += gained;
        score += gained;
    }

    public static void startAction(int slot, int lane, int rating, boolean announce) {
        // Any rating below perfect resets the streak before flags and points are worked out.
        if (rating != 3) {
            cycleCount = 0;
        }
        slotHealth[lane] = 1000;
        flags[lane] = rating + cycleCount;
        if (slot != -1) {
            channelIds[slot] = -1;
        }
        // The score table is indexed by rating plus the current perfect streak, so consecutive
        // perfects look up higher entries.
        int points = getData(8, rating + cycleCount, 0);
        if (announce) {
            addMessage(getStringOrNull(77 + rating));
        }
        if (points != 0) {
            addEvent(lane, stepLevel * points);
        }
        advanceTime(points);
        switch (rating) {
            case 0:
                stepLevel = 1;
                lastHit[lane] = scaledTime();
                break;
            case 1:
                stepLevel = maxInt(1, stepLevel - 1);
                break;
            case 3:
                // every fourth perfect in a row raises the multiplier
                if (++cycleCount == 4) {
                    stepLevel = minInt(10, stepLevel + 1);
                    lastTimeStamp = scaledTime();
                    cycleCount = 0;
                }
                break;
            default:
                break;
        }
        counter += rating;
        if (rating != 3) {
            sIndex = 0;
        } else {
            sIndex++;
        }
        jIndex = maxInt(jIndex, sIndex);
        // rating 0..3 maps to level 0, 85, 170 and 256. Only a miss (0) and a perfect (256) set
        // the clipTop and clipBottom timers.
        updateVolume(rating * 256 / 3);
        updateHealth(rating);
    }

    public static void updateVolume(int level) {
        if (gameOver3) {
            return;
        }
        if (level == 0) {
            clipTop = scaledTime() + 180;
        }
        if (level == 256) {
            clipBottom = scaledTime() + 180;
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
        if (gameOver3) {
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
                colorTimeout = scaledTime() + 2000;
                gameOver3 = true;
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
            pendingCount = scaledTime() + 2500;
        }
        refreshLayout();
    }

    public static int getRank(int delta) {
        // Compares against three thresholds from the highest index down and returns the first band
        // the delta falls below, from 3 down to 1. A delta at or above all of them gives 0.
        for (int i = 2; i >= 0; i--) {
            if (delta < getData(10, gameMode * 3 + hudX, i)) {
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

    public static int countRecords() {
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
        writeRecord("gamefile");
    }

    private static void loadGameFile() {
        readRecord("gamefile");
    }

    private static void resetState() {
        for (int i = 0; i < 4; i++) {
            highScores[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                cellFlags[i][j] = false;
            }
            rowFlags[i] = false;
        }
        cellFlags[0][0] = true;
        hIndex = -1;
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
     * Layout is 4 ints (16 bytes), then 28 cell flags, then 4 row flags: 48 bytes in all.
     * readScores must read them in the same order.
     */
    public static int writeScores(byte[] data, int offset) {
        for (int i = 0; i < 4; i++) {
            writeInt(data, offset, highScores[i]);
            offset += 4;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                data[offset++] = (byte) (cellFlags[i][j] ? 1 : 0);
            }
        }
        for (int i = 0; i < 4; i++) {
            data[offset++] = (byte) (rowFlags[i] ? 1 : 0);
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
                cellFlags[i][j] = data[offset++] == 1;
            }
        }
        for (int i = 0; i < 4; i++) {
            rowFlags[i] = data[offset++] == 1;
        }
        return offset;
    }

    public static void clearScores() {
        resetState();
    }

    public static int grade() {
        // maxInt guards against dividing by zero before any note has been spawned. Grade bands run
        // from 5 down to 1 on per-mode percentage thresholds.
        int percent = counter * 100 / maxInt(1, credit);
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
        X = 0;
        Y = 0;
    }

    private static void startStage() {
        loadStage(1 + gameMode);
    }

    private static void flushFrame() {
        flush();
    }

    private static boolean isMuted() {
        return false;
    }

    private static boolean isBlocked() {
        return false;
    }

    private static boolean isOverLimit() {
        return score > highScores[gameMode];
    }

    private static boolean isFinished() {
        return gameOver3;
    }

    private static boolean isLastStage() {
        if (levelIndex == finalLevel) return true;
        else return false;
    }

    private static boolean isPenultimate() {
        if (levelIndex == finalLevel - 1) return true;
        else return false;
    }

    private static void recordMark() {
        highScores[gameMode] = score;
    }

    private String describe() {
        textBuffer.setLength(0);
        textBuffer.append(getStringOrNull(0x3a));
        textBuffer.append("|");
        textBuffer.append(getStringOrNull(isOverLimit() ? 0x3c : 0x3b));
        int length1 = formatText(getStringOrNull(0x54), true, score);
        replaceArg(textBuffer, 0, new String(charBuffer, 32 - length1, length1));
        int length2 = formatText(getStringOrNull(0x54), true, highScores[gameMode]);
        replaceArg(textBuffer, 1, new String(charBuffer, 32 - length2, length2));
        return textBuffer.toString();
    }

    // Fills charBuffer from the end; a "{..}" placeholder is replaced by the value,
    // padded to as many digits as the placeholder has characters.
    public static int formatText(String pattern, boolean grouped, int value) {
        // The text is built backwards from index 31, so the result lies in charBuffer[32-length ..
        // 31]. describe relies on this when it builds a String from 32-length1.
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
                        if (digits % 3 == 0 && more && grouped && (separator = getStringOrNull(88)).length() != 0) {
                            charBuffer[pos--] = separator.charAt(0);
                        }
                    } while (more);
                    i--;
                } else {
                    // A '}' with no digit before it is copied as a literal character together with
                    // that preceding character.
                    charBuffer[pos--] = prev;
                }
            } else {
                charBuffer[pos--] = ch;
            }
        }
        return 32 - pos - 1;
    }

    public static void resetCounters() {
        fadeLevel = 800;
        for (int i = 0; i < 4; i++) {
            counterTable[i] = -1;
        }
        count2 = -1;
        bIndex = -1;
        activeSlot = -1;
        bestTime = 0;
    }

    public static void playDefault() {
        if (activeSlot != -1) {
            queueSequence(activeSlot, 512, 256);
            return;
        }
        queueSequence(4, 256, 256);
    }

    public static void playAndUpdate() {
        playDefault();
        updateTracks();
    }

    public static void setFade(int level) {
        int mix = baseLevel / 4 + tempo / 8;
        leftVolume = blendColor2(153, (9 + mix) * level / 256, 56);
        rightVolume = blendColor2(177, (0 + mix) * level / 256, 54);
    }

    public static void setTarget(int slotId) {
        if (activeSlot != slotId) {
            activeSlot = slotId;
            bestTime = scaledTime();
        }
    }

    public static void updateTracks() {
        int waiting = 0;
        int now = scaledTime();
        for (int i = 0; i < 8; i++) {
            if (channelIds[i] != -1) {
                int before = positionArr[i];
                // Notes advance by the time since frameStart, scaled by their 8.8 speed. A note is
                // judged at the frame where its position crosses from negative to zero or above.
                positionArr[i] += (now - frameStart) * noteSpeeds[i] / 256;
                if (before < 0 && positionArr[i] >= 0) {
                    if (activeSlot == channelIds[i]) {
                        int rank = getRank(bestTime - now);
                        startAction(i, channelIds[i], rank, true);
                    } else if (count2 == channelIds[i]) {
                        startAction(i, channelIds[i], 2, true);
                    } else if (bIndex == channelIds[i]) {
                        startAction(i, channelIds[i], 1, true);
                    }
                } else if (positionArr[i] > 0) {
                    startAction(i, channelIds[i], 0, true);
                } else {
                    waiting++;
                }
            }
        }
        if (waiting == 0 && finished && pendingCount <= 0) {
            endGame(true);
        }
        // The target shifts down each frame: activeSlot becomes count2 and then bIndex, so a late
        // press is judged at a lower rating.
        bIndex = count2;
        count2 = activeSlot;
    }

    public static void spawnTrack(int lane) {
        for (int i = 0; i < 8; i++) {
            if (channelIds[i] == -1) {
                channelIds[i] = lane;
                noteSpeeds[i] = 256;
                // Notes start at -fadeLevel*9/8 (at speed 256), so they take about 1.125*fadeLevel
                // time units to reach 0. With fadeLevel 800 that is -900.
                positionArr[i] = -fadeLevel * noteSpeeds[i] * 9 / 2048;
                return;
            }
        }
    }

    public static void pollInput() {
        if (!gameOver3 && !finished) {
            int step;
            // -1 marks the end of the chart. endGame(false) sets finished, and the game then waits
            // for the notes still on screen to clear before the delayed end.
            if ((step = readNext()) == -1) {
                endGame(false);
            }
            if (step >= 0 && step < 4) {
                credit += 3;
                spawnTrack(step);
            }
            return;
        }
    }

    public static void setHardMode() {
        fadeLevel = 900;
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

    public static void setFade2(int level) {
        int mix = baseLevel / 4 + tempo / 8;
        leftVolume = blendColor2(243, (16 + mix) * level / 256, 208);
        rightVolume = blendColor2(251, (35 + mix) * level / 256, 79);
    }

    private static int judgeHit(int notePosition) {
        int distance;
        int rating;
        // A smaller distance above the hit line earns a better rating. Anything beyond the third
        // window rates 0, and pressLane ignores that.
        if ((distance = notePosition - GameClock.hitLine) <= hitWindows[hudX][0]) {
            rating = 3;
        } else if (distance > hitWindows[hudX][0] && distance <= hitWindows[hudX][1]) {
            rating = 2;
        } else if (distance > hitWindows[hudX][1] && distance <= hitWindows[hudX][2]) {
            rating = 1;
        } else {
            rating = 0;
        }
        return rating;
    }

    public static void pressLane(int lane) {
        queueSequence(lane, 256, 192);
        for (int i = 0; i < 8; i++) {
            int rating;
            if (channelIds[i] == lane && (rating = judgeHit(positionArr[i])) > 0) {
                startAction(i, lane, rating, true);
                return;
            }
        }
        // A press that hits nothing still adds 3 to credit, unless it comes within half of
        // fadeLevel after this lane's last miss.
        if (scaledTime() - lastHit[lane] > fadeLevel / 2) {
            credit += 3;
        }
    }

    public static void advanceNotes() {
        int active = 0;
        for (int i = 0; i < 8; i++) {
            if (channelIds[i] != -1) {
                // The fall step is the speed setting plus 1 at the least, so setting 0 still moves
                // the notes.
                int step = hudX == 0 ? 1 : hudX;
                positionArr[i] -= GameClock.fallSpeed + step;
                if (positionArr[i] < GameClock.hitLine) {
                    startAction(i, channelIds[i], 0, true);
                } else {
                    active++;
                }
            }
        }
        if (active == 0 && finished && pendingCount <= 0) {
            endGame(true);
            return;
        }
        if (energy <= 0) {
            changeState(35);
        }
    }

    public static void pollFalling() {
        if (!gameOver3 && !finished) {
            int step;
            if ((step = readNext()) == -1) {
                endGame(false);
            }
            if (step >= 0 && step < 4) {
                credit += 3;
                for (int i = 0; i < 8; i++) {
                    if (channelIds[i] == -1) {
                        channelIds[i] = step;
                        positionArr[i] = GameClock.spawnY;
                        return;
                    }
                }
            }
            return;
        }
    }

    public static void resetTimedMode() {
        lastActionTime = -1000;
        fadeLevel = 1200;
        for (int i = 0; i < 4; i++) {
            actionTimes[i] = -1000;
        }
        // The time limit is capped at 100 under fadeLevel, so it always expires before notes reach
        // the end of their travel.
        timeLimit = minInt(fadeLevel - 100, getData(10, 6 + hudX, 0) + GameClock.speedBase * GameClock.speedScale / 256);
    }

    public static void updateTimedMode() {
        if (scaledTime() > lastActionTime + 400) {
            queueSequence(4, 192, 192);
        }
        advanceFrame();
    }
}
