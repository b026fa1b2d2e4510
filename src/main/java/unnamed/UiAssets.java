/*
 * Shared drawing and data helpers for a 320x240 screen: bordered frames with sprite corners,
 * two-band gradient and tiled backgrounds, sprite-drawn numeric counters, and centered or wrapped
 * text. It also reads single entries out of pak resource files and decodes little-endian integers.
 * The single instance is created when the class loads, and that is when its two sprites are built
 * from the third pak. Instance methods need that object through getInstance, while the static
 * helpers work alone. drawFrame, drawGradientBackground and drawCenteredText leave the clip at the
 * full screen, but fillTiledBackground restores the caller's clip.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiAssets {

    /**
     * Created eagerly, so the constructor and its sprite loading run at class initialization.
     */
    private static UiAssets instance = new UiAssets();
    public String pakPath1 = "/1.pak";
    public String pakPath2 = "/2.pak";
    public String pakPath3 = "/3.pak";
    private Sprite cornerSprite;
    private int fillColor = 0x15407a;
    /**
     * Sixteen colors in four groups of four, one group per edge in the order top, bottom, left,
     * right; each color paints one of an edge's four one-pixel lines, outermost first.
     */
    private int[] borderColors = {
        0x233b6b, 0x23ecfc, 0x233b6b, 0x1c292f,
        0x6ed0fd, 0x233b6b, 0x3c88b3, 0x233b6b,
        0x233b6b, 0x23ecfc, 0x233b6b, 0x1c292f,
        0x6ed0fd, 0x233b6b, 0x3c88b3, 0x233b6b
    };
    private Sprite digitSprite;
    /**
     * Eight place values, so drawCounter can draw at most eight digits.
     */
    private final int[] powersOfTen = {
        1, 10, 100, 1000, 10000, 100000, 1000000, 10000000
    };
    /**
     * Cached tile for fillTiledBackground. It is rebuilt only when it is null or patternColor
     * differs from the requested color, and because that color is fixed it is built on the first
     * call only.
     */
    private static Image patternImage;
    private static int patternColor;
    private static Random random = new Random();

    private UiAssets() {
        cornerSprite = new Sprite(UiUtil.getInstance(), this.pakPath3, 12);
        digitSprite = new Sprite(UiUtil.getInstance(), this.pakPath3, 8);
    }

    public static UiAssets getInstance() {
        return instance;
    }

    public static Image loadImage(String path) {
        Image image = null;
        try {
            // On an IOException the trace is printed and null is returned, so callers must handle
            // a null image.
            image = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    public final void drawFrame(Graphics g, int x, int y, int width, int height, boolean fillBackground) {
        // Drawing is clipped to the frame rectangle so corner cells and lines cannot spill outside
        // it.
        g.setClip(x, y, width, height);

        // fill background
        if (fillBackground) {
            g.setColor(this.fillColor);
            g.fillRect(x, y, width, height);
        }

        // draw borders
        int colorIndex;
        for (colorIndex = 0; colorIndex < 4; ++colorIndex) {
            g.setColor(this.borderColors[colorIndex]);
            g.drawLine(x, y + colorIndex, x + width, y + colorIndex);
        }

        colorIndex = 0;
        int colorOffsetIndex;
        // The bottom edge uses colors 4 to 7 on the last four rows, y + height - 4 through y +
        // height - 1.
        for (colorOffsetIndex = 4; colorIndex < 4; ++colorOffsetIndex) {
            g.setColor(this.borderColors[colorOffsetIndex]);
            g.drawLine(x, y + colorIndex + height - 4, x + width, y + colorIndex + height - 4);
            ++colorIndex;
        }

        colorOffsetIndex = 0;
        for (colorIndex = 8; colorOffsetIndex < 4; ++colorIndex) {
            g.setColor(this.borderColors[colorIndex]);
            g.drawLine(x + colorOffsetIndex, y, x + colorOffsetIndex, y + height);
            ++colorOffsetIndex;
        }

        colorOffsetIndex = 0;
        for (colorIndex = 12; colorOffsetIndex < 4; ++colorIndex) {
            g.setColor(this.borderColors[colorIndex]);
            g.drawLine(x + colorOffsetIndex + width - 4, y, x + colorOffsetIndex + width - 4, y + height);
            ++colorOffsetIndex;
        }

        // draw corners
        this.cornerSprite.drawCell(g, x, y, 0, false);
        this.cornerSprite.drawCell(g, x + width - this.cornerSprite.cellWidth, y, 1, false);
        this.cornerSprite.drawCell(g, x, y + height - this.cornerSprite.cellHeight, 2, false);
        this.cornerSprite.drawCell(g, x + width - this.cornerSprite.cellWidth, y + height - this.cornerSprite.cellHeight, 3, false);
        g.setClip(0, 0, 320, 240);
    }

    // Two vertical gradient bands of 120 rows each
    public static void drawGradientBackground(Graphics g) {
        g.setClip(0, 0, 320, 240);
        byte bandHeight = 120;

        for (int row = 0; row < bandHeight; ++row) {
            // Each channel moves linearly with the row, using integer division that truncates
            // toward zero. At row 60 the color is (33 + 840/120, 244 - 3360/120, 254 - 660/120) =
            // (40, 216, 249).
            g.setColor(33 + row * 14 / bandHeight, 244 + row * -56 / bandHeight, 254 + row * -11 / bandHeight);
            g.fillRect(0, row, 320, 1);
        }

        for (int row = 0; row < bandHeight; ++row) {
            // The second band starts at row 120 with its own ramp; its row 60 gives (42, 139,
            // 197).
            g.setColor(47 + row * -10 / bandHeight, 188 + row * -99 / bandHeight, 243 + row * -93 / bandHeight);
            g.fillRect(0, row + bandHeight, 320, 1);
        }
    }

    public final int drawCounter(Graphics g, int x, int y, int value, int counterType) {
        // Only type 1 (cell 11) and type 4 (cell 10) draw a leading icon; types 0, 2, 3 and any
        // other value draw digits only.
        int iconCell = -1;
        switch (counterType) {
            case 0:
            case 2:
            case 3:
                break;
            case 1:
                iconCell = 11;
                break;

            case 4:
                iconCell = 10;
        }

        if (iconCell > 0) {
            this.digitSprite.drawCell(g, x, y, iconCell, false);
            x += this.digitSprite.cellWidth;
        }

        boolean digitsStarted = false;
        int digitValue;

        // Zero is handled apart because the loop below skips leading zeros and would otherwise
        // draw nothing.
        if (value == 0) {
            this.digitSprite.drawCell(g, x, y, 0, false);
            x += this.digitSprite.cellWidth;
        } else {
            int power = 7; // just an iterator for powers of 10 array

            // Walks from 10^7 down and skips places until the first nonzero digit; after that
            // every place is drawn, including zeros. For 305: 100 gives digit 3 and leaves 5, 10
            // gives 0, and 1 gives 5. A negative value matches no place and draws no digits.
            for (digitsStarted = false; power >= 0; --power) {
                if ((value >= this.powersOfTen[power] || digitsStarted)) {
                    digitsStarted = true;
                    digitValue = value / this.powersOfTen[power];
                    value -= digitValue * this.powersOfTen[power];
                    this.digitSprite.drawCell(g, x, y, digitValue, false);
                    x += this.digitSprite.cellWidth;
                }
            }
        }

        // Returns the x just past the last cell drawn, so callers can place more content after the
        // counter.
        return x;
    }

    public final int getDigitWidth() {
        return this.digitSprite.cellWidth;
    }

    public final int getDigitHeight() {
        return this.digitSprite.cellHeight;
    }

    /**
     * Pak layout: a 4-byte little-endian entry count, then one 12-byte record per entry holding
     * two leading bytes, the id at byte 2, an absolute offset at bytes 4 to 7 and a size at bytes
     * 8 to 11, then the data. The result holds the record's two leading bytes followed by the
     * entry's data.
     */
    public final byte[] loadPakEntry(String path, int entryId) {
        int tableLength;
        DataInputStream inputStream = null;
        try {
            if (path != null && path.length() != 0) {
                if (path.charAt(0) != '/') {
                    // Resource paths are absolute from the classpath root, so a missing leading
                    // slash is added.
                    path = "/" + path;
                }

                inputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
                byte[] countBytes = new byte[4];
                inputStream.readFully(countBytes);
                tableLength = readInt(0, countBytes) * 12;
                byte[] table = new byte[tableLength];
                inputStream.readFully(table);
                int offset = 0;
                int size = 0;
                int s;
                for (s = 0; s < tableLength; ++s) {
                    ++Stats.count;
                    if (table[s * 12 + 2] == entryId) {
                        offset = readInt(s * 12 + 4, table);
                        size = readInt(s * 12 + 8, table);
                        break;
                    }
                }

                byte[] dataBuffer = new byte[size + 2];
                dataBuffer[0] = table[s * 12];
                dataBuffer[1] = table[s * 12 + 1];
                // The offset counts from the file start, but the 4-byte count and the table have
                // already been read, so only the gap is skipped. With 3 entries (36 table bytes)
                // and an offset of 100, it skips 60 bytes.
                inputStream.skipBytes(offset - tableLength - 4);
                inputStream.readFully(dataBuffer, 2, size);
                return dataBuffer;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Closes the stream on every path, including the early null return and failures.
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Little-endian: the byte at offset is the lowest. The bytes 0x10, 0, 0, 0 give 16.
     */
    public static int readInt(int offset, byte[] array) {
        return (255 & array[offset + 3]) << 24 | (255 & array[offset + 2]) << 16 | (255 & array[offset + 1]) << 8 | 255 & array[offset];
    }

    public static short readShort(int offset, byte[] array) {
        return (short) ((255 & array[offset + 1]) << 8 | 255 & array[offset]);
    }

    public static int toUnsigned(byte value) {
        // Maps a signed byte to 0..255, so -1 becomes 255.
        return value >= 0 ? value : value + 256;
    }

    public static int absolute(int value) {
        return value > 0 ? value : -value;
    }

    public static int min(int a, int b) {
        return a > b ? b : a;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int crossProduct(int x, int y, int x1, int y1, int x2, int y2) {
        // The sign tells which side of the line through (x1, y1) and (x2, y2) the point (x, y)
        // lies on, and zero means the three points are collinear. For the point (0, 1) with the
        // line from (1, 0) to (0, 0), the result is 0*0 - 1*1 = -1.
        return (x - x2) * (y1 - y2) - (x1 - x2) * (y - y2);
    }

    public static int advanceOrReset(int index, int step, int limit) {
        // Once index reaches limit the next call returns 0. With a step of 1 and a limit of 5, the
        // index goes 4, 5, 0.
        return index < limit ? index + step : 0;
    }

    public static int decrementOrWrap(int index, int step, int limit) {
        // Steps down by one regardless of step, and from 0 jumps to limit.
        return index > 0 ? index - 1 : limit;
    }

    public static int clamp(int value, int min, int max) {
        int result = value < min ? min : value;
        // When min exceeds max the result is max, because the upper bound is applied last.
        return result < max ? result : max;
    }

    public static void fillTiledBackground(Graphics g, int x, int y, int width, int height) {
        int patternSize = 22;
        int color = -2013265920;

        // updated pattern image if needed
        if (patternImage == null || patternColor != color) {
            patternColor = color;
            patternImage = null;
            int[] pixelBuffer = new int[patternSize * patternSize];

            pixelBuffer[0] = color;
            int i = 1;
            int j = 1;
            // Fills the buffer by doubling the copied run: the first 1, 2, 4 and so on up to 256
            // pixels are copied forward, and the last copy is cut to 484 - 256 = 228 so it ends
            // exactly at 22*22.
            while (i < pixelBuffer.length) {
                System.arraycopy(pixelBuffer, 0, pixelBuffer, i, j);
                i += i;
                j = i;
                if (i + j > pixelBuffer.length) {
                    j = pixelBuffer.length - i;
                }
            }
            patternImage = Image.createRGBImage(pixelBuffer, patternSize, patternSize, true);
        }

        // save clip
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // apply clip to tile region
        g.setClip(0, 0, 320, 240);

        // tile pattern
        int startX = 0;
        int startY = 0;
        // Tiles 22-pixel squares over the whole screen from the origin, ignoring the x, y, width
        // and height arguments; the last column and row run past the edge and are clipped.
        for (int px = startX; px < startX + 320; px += patternSize) {
            for (int py = startY; py < startY + 240; py += patternSize) {
                g.drawImage(patternImage, px, py, 0);
            }
        }

        // restore clip
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawCenteredText(String text, Graphics g, int x, int y, int width, int height, int color, Font font) {
        g.setClip(0, 0, 320, 240);
        g.setColor(color);
        g.setFont(font);

        int textWidth = font.stringWidth(text);
        int textHeight = font.getHeight();
        // Centers by splitting the spare space in half; text wider than the box gets a negative
        // shift and starts left of x.
        x += (width - textWidth) / 2;
        y += (height - textHeight) / 2;
        // The second draw, one pixel to the right, thickens the glyphs.
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, 320, 240);
    }

    /**
     * Returns lines narrower than targetWidth, breaking at the separator (which is dropped) or
     * where the next character would reach the width. For "ab|cd" with '|' and a wide target, the
     * result is {"ab", "cd"}. Empty text gives null rather than an empty array.
     */
    public static String[] wrapText(String text, Font font, char separator, int targetWidth) {
        int lineStart = 0;
        int i = 1;
        Vector vector = new Vector();

        String[] result = null;
        while (i <= text.length()) {

            // Check if break char and is not immediate newline
            if (text.charAt(i - 1) == separator && lineStart <= i - 1) {
                vector.addElement(text.substring(lineStart, i - 1));
                lineStart = i;
                ++i;
            } else {
                // Get substring width
                int width = font.stringWidth(text.substring(lineStart, i));

                if (width < targetWidth) {
                    if (i == text.length()) {
                        vector.addElement(text.substring(lineStart, i));
                    }
                    ++i;
                } else {
                    // Steps back one character so the one that overflowed starts the next line.
                    // Because i is then re-measured from the new lineStart, no character is
                    // skipped.
                    --i;
                    vector.addElement(text.substring(lineStart, i));
                    lineStart = i;
                }
            }
        }

        if (vector.size() > 0) {
            String[] lines = new String[vector.size()];
            for (int k = 0; k < lines.length; ++k) {
                lines[k] = (String) vector.elementAt(k);
            }
            result = lines;
        }

        return result;
    }

    public static int randomInRange(int min, int max) {
        // Returns a value from min up to but not including max, so min must be below max because
        // equal bounds divide by zero. For (3, 7) the remainder is 0 to 3, giving 3 to 6.
        return (Math.abs(random.nextInt())) % (max - min) + min;
    }
}
