/*
 * Holds shared drawing and data helpers around a single eagerly created instance, whose
 * constructor loads the corner and digit tile sheets from pak entries. readPakEntry looks an id up
 * in a pak's index table and returns the entry's two header bytes followed by its data, which
 * TiledImage splits into tile size and image. The drawing helpers work on a 176 by 220 screen and
 * reset the clip to it when done. The static helpers read little-endian integers, clamp and wrap
 * values, split text into lines, and pick random numbers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiResources {

	/**
	 * Created during class initialization, so the tile sheets load when the class is first used.
	 */
	private static UiResources instance = new UiResources();

	public String pak1Path = "/1.pak";

	public String pak2Path = "/2.pak";

	public String pak3Path = "/3.pak";

	private TiledImage cornerImage;

	/**
	 * Colors are 0xRRGGBB ints as taken by Graphics.setColor.
	 */
	private int fillColor = 1392762;

	/**
	 * Four groups of four line colors, used in turn for the top, bottom, left and right border
	 * bands.
	 */
	private int[] borderColors = { 2308971, 2354428, 2308971, 1845551, 7262461, 2308971, 3967155, 2308971, 2308971, 2354428, 2308971, 1845551, 7262461, 2308971, 3967155, 2308971 };

	private TiledImage digitImage;

	/**
	 * Indexed by exponent, so powersOfTen[k] is 10 to the k, which lets drawNumber handle up to
	 * eight digits.
	 */
	private final int[] powersOfTen = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000 };

	private static Random random = new Random();

	private UiResources() {
		// Tiles 0 to 3 of entry 12 become the frame corners, and entry 8 supplies digit tiles 0 to
		// 9 plus icon tiles 10 and 11.
		cornerImage = new TiledImage(this, pak3Path, 12);
		digitImage = new TiledImage(this, pak3Path, 8);
		return;
	}

	public static UiResources getInstance() {
		return instance;
	}

	public static Image loadImage(String path) {
		Image image = null;
		try {
			// Returns null when the resource cannot be read, so callers have to check the result.
			image = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	public final void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean filled) {
		// Clipping to the frame keeps border lines, which run from x to x + width inclusive, from
		// spilling past the frame.
		graphics.setClip(x, y, width, height);
		if (filled) {
			graphics.setColor(fillColor);
			graphics.fillRect(x, y, width, height);
		}
		// Each band is four one-pixel lines, and the bottom and right bands start four pixels
		// inside the far edge.
		for (int index = 0; index < 4; index++) {
			graphics.setColor(borderColors[index]);
			graphics.drawLine(x, y + index, x + width, y + index);
		}
		for (int index = 0; index < 4; index++) {
			graphics.setColor(borderColors[index + 4]);
			graphics.drawLine(x, y + index + height - 4, x + width, y + index + height - 4);
		}
		for (int index = 0; index < 4; index++) {
			graphics.setColor(borderColors[index + 8]);
			graphics.drawLine(x + index, y, x + index, y + height);
		}
		for (int index = 0; index < 4; index++) {
			graphics.setColor(borderColors[index + 12]);
			graphics.drawLine(x + index + width - 4, y, x + index + width - 4, y + height);
		}
		// Corner tiles 0 to 3 go top-left, top-right, bottom-left and bottom-right, over the ends
		// of the bands.
		cornerImage.drawTile(graphics, x, y, 0, false);
		cornerImage.drawTile(graphics, x + width - cornerImage.tileWidth, y, 1, false);
		cornerImage.drawTile(graphics, x, y + height - cornerImage.tileHeight, 2, false);
		cornerImage.drawTile(graphics, x + width - cornerImage.tileWidth, y + height - cornerImage.tileHeight, 3, false);
		graphics.setClip(0, 0, 176, 220);
		return;
	}

	public static void drawBackground(Graphics graphics) {
		graphics.setClip(0, 0, 176, 220);
		// Two 110-row vertical gradients fill the screen, with each channel moving linearly from
		// its start value; for example, red in the top band runs from 33 at row 0 to 33 + 109 * 14
		// / 110 = 46 at row 109.
		for (int index = 0; index < 110; index++) {
			graphics.setColor(33 + index * 14 / 110, 244 + index * -56 / 110, 254 + index * -11 / 110);
			graphics.fillRect(0, index, 176, 1);
		}
		for (int index = 0; index < 110; index++) {
			graphics.setColor(47 + index * -10 / 110, 188 + index * -99 / 110, 243 + index * -93 / 110);
			graphics.fillRect(0, index + 110, 176, 1);
		}
		return;
	}

	public final int drawNumber(Graphics graphics, int x, int y, int value, int style) {
		int cursorX = x;
		int iconTile = -1;
		// Style 4 prefixes icon tile 10 and style 1 prefixes icon tile 11; all other styles draw
		// digits only.
		switch (style) {
		case 4:
			iconTile = 10;
			break;

		case 1:
			iconTile = 11;
			break;

		case 0:
		case 2:
		case 3:
			break;

		default:
			iconTile = -1;
			break;
		}
		if (iconTile > 0) {
			digitImage.drawTile(graphics, cursorX, y, iconTile, false);
			cursorX += digitImage.tileWidth;
		}
		// Zero needs its own case because the loop below skips leading zeros and would draw
		// nothing.
		if (value == 0) {
			digitImage.drawTile(graphics, cursorX, y, 0, false);
			return cursorX + digitImage.tileWidth;
		} else {
			int drawn = 0;
			// Works down from 10^7 and starts drawing at the first nonzero digit, so 305 draws 3,
			// then 0, then 5, while a negative value draws no digits.
			for (int power = 7; power >= 0; power--) {
				if (value >= powersOfTen[power] || drawn != 0) {
					drawn = 1;
					int digit = value / powersOfTen[power];
					value -= digit * powersOfTen[power];
					digitImage.drawTile(graphics, cursorX, y, digit, false);
					cursorX += digitImage.tileWidth;
				}
			}
		}
		// Returns the x just past the last tile, so further content can be placed right after the
		// number.
		return cursorX;
	}

	public final int getDigitHeight() {
		return digitImage.tileHeight;
	}

	/**
	 * Reads a little-endian entry count, then 12 bytes per entry: two header bytes, the id at byte
	 * 2, and the data offset and size at bytes 4 and 8. Returns null for an empty path or any read
	 * failure.
	 */
	public final byte[] readPakEntry(String path, int entryId) {
		DataInputStream stream = null;
		try {
			new StringBuffer().append("getPakFileData = ").append(path);
			if (path == null || path.length() == 0) {
				return null;
			}
			// Class.getResourceAsStream treats names without a leading slash as relative to the
			// class's package, so the slash makes the lookup start at the jar root.
			if (path.charAt(0) != '/') {
				path = "/" + path;
			}
			stream = new DataInputStream(getClass().getResourceAsStream(path));
			byte[] countBytes = new byte[4];
			stream.readFully(countBytes);
			// tableLength holds the table length in bytes (count * 12), so the lookup loop runs
			// past the table when the id is absent.
			int tableLength = readInt(0, countBytes) * 12;
			byte[] table = new byte[tableLength];
			stream.readFully(table);
			int offset = 0;
			int size = 0;
			int index = 0;
			for (index = 0; index < tableLength; index++) {
				// Only one byte of each record holds the id, and it is compared as a signed byte.
				if (table[index * 12 + 2] == entryId) {
					offset = readInt(index * 12 + 4, table);
					size = readInt(index * 12 + 8, table);
					break;
				}
			}
			// The two extra leading bytes carry the record's first two bytes, which TiledImage
			// reads as tile width and height.
			byte[] entry = new byte[size + 2];
			entry[0] = table[index * 12];
			entry[1] = table[index * 12 + 1];
			// Offsets count from the start of the file, so the 4-byte count and the table already
			// read are subtracted.
			stream.skipBytes(offset - tableLength - 4);
			stream.readFully(entry, 2, size);
			return entry;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Runs on success, on failure, and after the early null return.
				if (stream != null) stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static int readInt(int offset, byte[] data) {
		// Little-endian, so bytes {0x34, 0x12, 0, 0} give 0x1234.
		return (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset + 0] & 255;
	}

	public static short readShort(int offset, byte[] data) {
		// Uses the same byte order for two bytes and casts the result to a signed short.
		return (short) ((data[offset + 1] & 255) << 8 | data[offset + 0] & 255);
	}

	public static int toUnsigned(byte value) {
		// Maps a signed byte into 0 to 255, so -1 becomes 255.
		if (value >= 0) {
			return value;
		}
		return value + 256;
	}

	public static int absoluteValue(int value) {
		if (value > 0) {
			return value;
		}
		return -value;
	}

	public static int min(int first, int second) {
		if (first > second) {
			return second;
		}
		return first;
	}

	public static int max(int first, int second) {
		if (first > second) {
			return first;
		}
		return second;
	}

	public static int crossProduct(int ax, int ay, int bx, int by, int cx, int cy) {
		// Cross product of a - c and b - c, which is zero when the three points are collinear; its
		// sign gives the turn direction of c, a, b.
		return (ax - cx) * (by - cy) - (bx - cx) * (ay - cy);
	}

	public static int advanceWrap(int value, int step, int limit) {
		int result;
		// Steps up while below limit and wraps to 0 otherwise, so with step 1 and limit 3, 2
		// becomes 3 and 3 becomes 0.
		if (value < limit) {
			result = value + step;
		} else {
			result = 0;
		}
		return result;
	}

	public static int decrementWrap(int value, int step, int fallback) {
		// Steps down by one while positive, and returns fallback once value is 0 or below.
		if (value > 0) {
			value--;
		} else {
			value = fallback;
		}
		return value;
	}

	public static int clamp(int value, int low, int high) {
		// When low exceeds high, the result is high.
		int lowered = value < low ? low : value;
		return lowered < high ? lowered : high;
	}

	public static void clearScreen(Graphics graphics, int x, int y, int width, int height) {
		// Blanks the entire 176 by 220 screen in black.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		return;
	}

	public static void drawCenteredText(String text, Graphics graphics, int x, int y, int width, int height, int color, Font font) {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(color);
		graphics.setFont(font);
		int stringWidth = font.stringWidth(text);
		int fontHeight = font.getHeight();
		// Centers the text in the given box from the font's string width and height.
		int textX = x + (width - stringWidth) / 2;
		int textY = y + (height - fontHeight) / 2;
		graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
		// A second pass one pixel to the right thickens the glyphs.
		graphics.drawString(text, textX + 1, textY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 176, 220);
		return;
	}

	public static String[] splitText(String text, Font font, char separator, int maxWidth) {
		Vector vector = new Vector();
		int end = 1;
		int start = 0;
		// end is the exclusive end of the current candidate line: a separator closes the line
		// before it, and a candidate as wide as maxWidth backs off one character and is emitted.
		while (end <= text.length()) {
			if (text.charAt(end - 1) == separator && start <= end - 1) {
				vector.addElement(text.substring(start, end - 1));
				start = end;
				end++;
			} else if (font.stringWidth(text.substring(start, end)) < maxWidth) {
				// Emits the last piece once the candidate reaches the end of the text.
				if (end == text.length()) {
					vector.addElement(text.substring(start, end));
				}
				end++;
			} else {
				end--;
				vector.addElement(text.substring(start, end));
				start = end;
			}
		}
		if (vector.size() > 0) {
			String[] lines = new String[vector.size()];
			for (int index = 0; index < lines.length; index++) {
				lines[index] = (String) vector.elementAt(index);
			}
			return lines;
		}
		// Returns null, not an empty array, when nothing was collected, for example for empty
		// text.
		return null;
	}

	public static int randomInRange(int low, int high) {
		// Yields low up to high - 1, so high must exceed low; equal bounds throw
		// ArithmeticException from the modulo by zero.
		return Math.abs(random.nextInt()) % (high - low) + low;
	}
}
