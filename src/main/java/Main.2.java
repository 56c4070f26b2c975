import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable {
	public static int pendingState = -1;
	public static MainCanvas canvas;
	public static Main instance;
	public static final Object inputLock = new Object();
	public static Graphics screenGraphics;
	public static int screenMode;
	public static int[] loadCounters;
	public static byte[] buffer;
	public static DataInputStream imageStream;
	public static int outfitMask;
	public static int loadIndex;
	public static int rangeStart;
	public static int rangeEnd;
	public static long drawTime;
	public static byte[][] frameData;
	public static byte[][] frameData2;
	public static byte[][] extraData;
	public static Image[] images;
	public static byte[] loadedFlags;
	public static int cursorX;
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
	public static int lastKey;
	public static int pressTime;
	public static int releaseTime;
	public static int pressTick;
	public static int[][] tableData;
	public static int[] dataStrides;
	public static int viewX;
	public static int viewY;
	public static int viewMode;
	public static short[] shortTable;
	public static int pendingKey;
	public static int dialogType;
	public static int codeValue;
	public static int stepValue;
	public static int tick;
	public static boolean optionFlag;
	public static int state;
	public static int subState;
	public static int menuMode;
	public static boolean redrawNeeded;
	public static int[] counters;
	public static int[] values;
	public static byte[][] byteTables;
	public static int[] slotIds;
	public static int[] slotValues;
	public static int menuIndex;
	public static int menuCount;
	public static int menuTop;
	public static int recordIndex;
	public static boolean dirtyFlag;
	public static boolean[][] flagGrid;
	public static int areaX;
	public static int areaY;
	public static int areaWidth;
	public static int areaHeight;
	public static int areaTop;
	public static int areaBottom;
	public static Image fontImage;
	public static int lineHeight;
	public static String recordName;
	public static int inputDelay;
	public static int saveSlot;
	public static int saveCount;
	public static String[] messages;
	public static int visibleLines;
	public static int scrollOffset;
	public static int lineCount;

	public static void drawFrame(Graphics graphics, int frame, int x, int y, int width, int height, int time) {
		byte anchor;
		if (((anchor = frameData[frame][2]) & 8) > 0) {
			x += width;
		} else if ((anchor & 1) > 0) {
			x += width >> 1;
		}
		if ((anchor & 0x20) > 0) {
			y += height;
		} else if ((anchor & 2) > 0) {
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
		int image = getFrameIndex(frame, index);
		return images[image];
	}

	public static void loadOutfits() {
		try {
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
			stream.skipBytes(3);
			frameData2 = new byte[cursorX = stream.readUnsignedShort()][];
			loadedFlags = new byte[cursorX];
			images = new Image[cursorX];
			for (int i = 0; i < cursorX; i++) {
				byte[] outfit = new byte[6];
				readBytes(stream, outfit, 2, 3);
				frameData2[i] = outfit;
			}
			int frameTotal = stream.readUnsignedShort();
			for (int i = 0; i < frameTotal; i++) {
				byte[] header = new byte[9];
				readBytes(stream, header, 0, 9);
				byte offsetCount = stream.readByte();
				byte[] offsets = new byte[offsetCount * 4];
				readBytes(stream, offsets, 0, offsetCount * 4);
				int imageTotal = stream.readUnsignedShort();
				byte[] indexes = new byte[imageTotal * 2];
				readBytes(stream, indexes, 0, imageTotal * 2);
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
					frameData2[image][0] = header[0];
					frameData2[image][1] = header[1];
					frameData2[image][5] = header[8];
				}
			}
			int extraTotal = stream.readUnsignedShort();
			extraData = new byte[extraTotal][];
			for (int i = 0; i < extraTotal; i++) {
				int length = stream.readUnsignedShort() * 3;
				byte[] extra = new byte[length];
				readBytes(stream, extra, 0, length);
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
		for (int i = 0; i < cursorX; i++) {
			loadedFlags[i] = 0;
		}
		for (int frame = 0; frame < 50; frame++) {
			if (isFrameNeeded(frame)) {
				int count = getFrameCount(frame);
				for (int j = 0; j < count; j++) {
					int image = getFrameIndex(frame, j);
					loadedFlags[image] = 1;
				}
			}
		}
		for (int i = 0; i < cursorX; i++) {
			if (loadedFlags[i] == 0) {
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
		for (boolean loaded = false; loadIndex < cursorX && !loaded; loaded = loadNextImage()) {}
		if (loadIndex == cursorX) {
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
					int length = readGroupLength();
					imageStream.skipBytes(length);
				}
				skipGroup = true;
			}
			boolean reuse = canReuseGroup(group, loadIndex);
			if (loadedFlags[loadIndex] == 1 && images[loadIndex] == null) {
				skipGroup = false;
				images[loadIndex] = loadImage(reuse);
				loaded = true;
			}
		} catch (Exception e) {}
		loadIndex++;
		return loaded;
	}

	private static boolean isFrameNeeded(int frame) {
		if (hasImage(frame) && ((getData(6, frame, 0) & outfitMask) != 0 || rangeStart <= frame && frame <= rangeEnd)) {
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
		byte[] outfit = frameData2[image];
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
		loadCounters[1]++;
		return image;
	}

	private static Image readImage(boolean reuse) throws IOException {
		if (!reuse) {
			if ((imageLength = imageStream.readUnsignedShort()) == 0) {
				return null;
			}
			readBytes(imageStream, buffer, 0, imageLength);
			groupLoaded = true;
		}
		return decodeImage(buffer, imageLength);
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
			paintWidget(widget, graphics, drawX, drawY, width, height, time);
			return;
		}
		byte speed;
		int delay;
		if (((speed = data[3]) & 0x80) != 0) {
			delay = (speed & 0x7f) * 10;
		} else {
			delay = speed & 0x7f;
		}
		int image = time;
		byte transform = 0;
		if (offsetCount > 0) {
			int offset = 10 + time / delay % offsetCount * 4;
			transform = data[1 + offset];
			drawX += data[2 + offset];
			drawY += data[3 + offset];
			image = data[0 + offset];
		}
		boolean clipped = true;
		Image single = null;
		if (data.length > 10 + offsetCount * 4 + 2 + 3) {
			clipped = false;
		} else {
			single = getImage(frame, 0);
			int imageWidth = single.getWidth();
			int imageHeight = single.getHeight();
			if (imageWidth <= width && imageHeight <= height) {
				clipped = false;
			}
		}
		if (clipped) {
			if ((anchor & 8) > 0) {
				drawX -= width;
			} else if ((anchor & 1) > 0) {
				drawX -= width / 2;
			}
			if ((anchor & 0x20) > 0) {
				drawY -= height;
			} else if ((anchor & 2) > 0) {
				drawY -= height / 2;
			}
			drawClippedImage(graphics, drawX, drawY, width, height, single, image, transform);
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
		TextRenderer.drawString(screenGraphics, font, text, x, y, anchor);
		return TextRenderer.stringWidth(font, text);
	}

	private static int drawTextTo(int font, Graphics graphics, String text, int x, int y, int anchor) {
		TextRenderer.drawString(graphics, font, text, x, y, anchor);
		return TextRenderer.stringWidth(font, text);
	}

	private static int drawTextRange(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor) {
		if (length <= 0) {
			return 0;
		}
		if (text instanceof String) {
			// text starting with a \u0001 or \u0002 marker is drawn by drawMarkedText
			if (((String) text).indexOf("\u0001", start) != start && ((String) text).indexOf("\u0002", start) != start) {
				String part = ((String) text).substring(start, start + length);
				TextRenderer.drawString(screenGraphics, font, part, x, y, anchor);
				return TextRenderer.stringWidth(font, part);
			}
			return instance.drawMarkedText(graphics, text, start, length, x, y, anchor);
		}
		TextRenderer.drawChars(screenGraphics, font, (char[]) text, start, length, x, y, anchor);
		return TextRenderer.charsWidth(font, (char[]) text, start, length);
	}

	private static int getTextOffset(int font) {
		return 0;
	}

	private static int textWidth(int font, String text) {
		return TextRenderer.stringWidth(font, text);
	}

	private static int textRangeWidth(int font, Object text, int start, int length) {
		if (text instanceof String) {
			return TextRenderer.stringWidth(font, ((String) text).substring(start, start + length));
		}
		return TextRenderer.charsWidth(font, (char[]) text, start, length);
	}

	public static int getFontHeight(int font) {
		return TextRenderer.fontHeight(font);
	}

	private static int getCharOffset(int font, char c) {
		return 0;
	}

	private static int charWidth(int font, char c) {
		return TextRenderer.charWidth(font, c);
	}

	public static int getDirection() {
		if (isActionDown(1)) {
			return 1;
		}
		if (isActionDown(6)) {
			return 4;
		}
		if (isActionDown(2)) {
			return 8;
		}
		if (isActionDown(5)) {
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
		int now = currentTime();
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
			if (state != 14) {
				// number keys 2, 5 and 8 act as up, fire and down
				switch (key) {
					case 50:
						key = -1;
						break;
					case 53:
						key = -5;
						break;
					case 56:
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
			pressTime = currentTime();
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
		if (TextRenderer.resetPending) {
			TextRenderer.resetPending = false;
			if (state != 15 && state != 52) {
				TextRenderer.setMode(TextRenderer.defaultMode);
			}
		}
		switch (state) {
			case 7:
			case 8:
				if (TextRenderer.popupText != null && (dialogType == 1 || dialogType == 2 || state == 8 && menuMode != 0) && (key == -6 || key == -5 || key == 53)) {
					messages = wrapText(TextRenderer.popupText, TextRenderer.popupWidth, 0);
					setState(55, false);
					return;
				}
				break;
			case 30:
				if (key != -1 && key != 50) {
					if (key != -2 && key != 56 || ++scrollOffset <= lineCount - visibleLines) {
						break;
					}
					scrollOffset = lineCount - visibleLines;
					break;
				}
				if (--scrollOffset < 0) {
					scrollOffset = 0;
				}
				break;
			case 55:
				if (key == -7) {
					setState(7, false);
					messages = null;
					return;
				}
				if (key != -1 && key != 50) {
					if ((key == -2 || key == 56) && ++scrollOffset > lineCount - visibleLines) {
						scrollOffset = lineCount - visibleLines;
					}
				} else if (--scrollOffset < 0) {
					scrollOffset = 0;
					return;
				}
				return;
			default:
				break;
		}
		if (handleStateKey(key)) {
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
		if (handleMenuKey(key)) {
			return;
		}
		if (action != 0 && handleAction(action)) {
			return;
		}
		defaultKeyAction(34);
	}

	public static void keyReleased(int key) {
		synchronized (inputLock) {
			if (state != 14) {
				switch (key) {
					case 50:
						key = -1;
						break;
					case 53:
						key = -6;
						break;
					case 56:
						key = -2;
						break;
					default:
						break;
				}
			}
			if (key == 0) {
				return;
			}
			releaseTime = currentTime();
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
		return stepIndex(index, count, wrap, directionStep(getDirection()));
	}

	public static int toGameAction(int key) {
		if (key == 0) {
			return 8;
		}
		if (key == -6) {
			return 0;
		}
		if (key == -7) {
			return 0;
		}
		if (key == 55) {
			return 9;
		}
		if (key == 57) {
			return 10;
		}
		if (key == 49) {
			return 11;
		}
		if (key == 51) {
			return 12;
		}
		if (key == -5) {
			return 8;
		}
		if (key == -1) {
			return 1;
		}
		if (key == -2) {
			return 6;
		}
		if (key == -3) {
			return 2;
		}
		if (key == -4) {
			return 5;
		}
		return ((FullCanvas) canvas).getGameAction(key);
	}

	// '*' starts a code, digits add hex digits, '#' applies it
	private static void handleCodeKey(int key) {
		if (key == 42) {
			enteredCode = 0;
			return;
		}
		if (key == 35) {
			applyCode(enteredCode);
			enteredCode = -1;
			return;
		}
		if (key >= 48 && key <= 57) {
			enteredCode = enteredCode << 4 | key - 48;
		}
	}

	public static void loadGame() {
		loadRecord("hismgamedata");
	}

	public static void loadRecord(String name) {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(name, false)) == null) {
				resetRecord(name);
				return;
			}
			if (store.getNumRecords() == 0) {
				resetRecord(name);
				return;
			}
			store.getRecord(1, buffer, 0);
			readSaveData(name, buffer, 0);
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			resetRecord(name);
			return;
		}
	}

	public static void saveGame() {
		saveRecord("hismgamedata");
	}

	public static void saveRecord(String name) {
		try {
			int length = writeSaveData(name, buffer, 0);
			RecordStore store;
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
				store.addRecord(buffer, 0, length);
			} else {
				store.setRecord(1, buffer, 0, length);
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
		loadResource("/db");
		int pos = 3;
		byte tableCount = buffer[pos++];
		tableData = new int[tableCount][];
		dataStrides = new int[tableCount];
		for (int table = 0; table < tableCount; table++) {
			byte columns = buffer[pos++];
			byte[] widths = new byte[columns];
			for (int column = 0; column < columns; column++) {
				widths[column] = buffer[pos++];
			}
			int rows = (buffer[pos++] & 0xff) << 8 | buffer[pos++] & 0xff;
			int[] cells = new int[rows * columns];
			int index = 0;
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					// big-endian value whose first byte is signed
					int value = 0;
					for (int b = 0; b < widths[column]; b++) {
						int shifted = value << 8;
						int next = buffer[pos++];
						if (b > 0) {
							next &= 0xff;
						}
						value = shifted | next;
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
}
