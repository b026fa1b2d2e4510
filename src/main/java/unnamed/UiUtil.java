/*
 * Shared drawing and data helpers for a 240x320 screen. A singleton holds two sprite sheets loaded
 * from pak3Path and uses them to draw framed panels and numbers with icons. Static helpers paint
 * gradient and translucent tiled backgrounds, draw centred bold text, wrap text into lines, read
 * little-endian values from byte arrays and pull one entry out of a pak resource. drawFrame,
 * drawGradientBackground and drawCenteredText leave the clip set to the full screen, while
 * fillTiledBackground restores the caller's clip.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil
{
    /**
     * Created when the class loads; the constructor can read pak3Path because instance field
     * initializers run before the constructor body.
     */
    private static UiUtil instance = new UiUtil();

    public String pak1Path = "/1.pak";

    public String pak2Path = "/2.pak";

    public String pak3Path = "/3.pak";

    private Sprite cornerSprites;

    private int fillColor = 0x15407A;

    /**
     * Four colors per edge, one per pixel row or column: 0-3 top, 4-7 bottom, 8-11 left, 12-15
     * right, each group starting at the outer edge.
     */
    private int[] borderColors = { 2308971, 2354428, 2308971, 1845551, 7262461, 2308971, 3967155, 2308971, 2308971, 2354428, 2308971, 1845551, 7262461, 2308971, 3967155, 2308971 };

    private Sprite digitSprites;

    /**
     * Eight powers limit drawNumberWithIcon to values up to 99,999,999.
     */
    private final int powersOfTen[] = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000 };

    private UiUtil()
    {
        this.cornerSprites = new Sprite(this, pak3Path, 12);
        this.digitSprites = new Sprite(this, pak3Path, 8);
    }

    public static UiUtil getInstance()
    {
        return instance;
    }

    /**
     * Returns null and prints the trace when the resource can't be read, so callers must check for
     * null.
     */
    public static Image loadImage(String fileName)
    {
        Image img = null;
        try
        {
            img = Image.createImage(fileName);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return img;
    }

    /**
     * The clip is narrowed to the frame so the background, the 4-pixel border bands and the lines
     * drawn to x + w stay inside; corner cells 0 to 3 are then placed flush in the four corners
     * over the bands.
     */
    public final void drawFrame(Graphics g, int x, int y, int w, int h,
                                boolean fillBackground)
    {
        g.setClip(x, y, w, h);
        if (fillBackground)
        {
            g.setColor(this.fillColor);
            g.fillRect(x, y, w, h);
        }
        for (int i = 0; i < 4; i++)
        {
            g.setColor(this.borderColors[i]);
            g.drawLine(x, y + i, x + w, y + i);
        }
        for (int i = 0; i < 4; i++)
        {
            g.setColor(this.borderColors[i + 4]);
            g.drawLine(x, y + i + h - 4, x + w, y + i + h - 4);
        }
        for (int i = 0; i < 4; i++)
        {
            g.setColor(this.borderColors[i + 8]);
            g.drawLine(x + i, y, x + i, y + h);
        }
        for (int i = 0; i < 4; i++)
        {
            g.setColor(this.borderColors[i + 12]);
            g.drawLine(x + i + w - 4, y, x + i + w - 4, y + h);
        }
        this.cornerSprites.drawCell(g, x, y, 0, false);
        this.cornerSprites.drawCell(g,
                             (x + w) - this.cornerSprites.cellWidth, y, 1, false);
        this.cornerSprites.drawCell(g,
                             x, (y + h) - this.cornerSprites.cellHeight, 2, false);
        this.cornerSprites.drawCell(g, (x + w) - this.cornerSprites.cellWidth,
                             (y + h) - this.cornerSprites.cellHeight, 3, false);
        // The full screen is set, not the caller's earlier clip.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Each 160-row half fades its channels linearly over 0xa0 = 160 rows with truncating division:
     * the top half runs from (33,244,254) to (46,189,244), and the bottom half continues from
     * (47,188,243) to (38,90,151).
     */
    public static void drawGradientBackground(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 160; i++)
        {
            g.setColor(33 + (i * 14) / 0xa0, 244 +
                       (i * -56) / 0xa0, 254 +
                       (i * -11) / 0xa0);
            g.fillRect(0, i, 240, 1);
        }
        for (int i = 0; i < 160; i++)
        {
            g.setColor(47 + (i * -10) / 0xa0, 188 +
                       (i * -99) / 0xa0, 243 + (i * -93) / 0xa0);
            g.fillRect(0, i + 160, 240, 1);
        }
    }

    /**
     * Draws an optional icon, then the decimal digits as cells 0 to 9, and returns the x just past
     * the last cell so further drawing can continue there.
     */
    public final int drawNumberWithIcon(Graphics g, int x, int y, int value,
                                        int valueType)
    {
        int newX = x;
        int iconCell = -1;
        switch (valueType)
        {
        case 0:
        case 2:
        case 3:
        default:
            break;
        case 1:
            iconCell = 11;
            break;
        case 4:
            iconCell = 10;
            break;
        }
        // -1 means no icon; only types 1 and 4 pick one.
        if (iconCell > 0)
        {
            this.digitSprites.drawCell(g, newX, y, iconCell, false);
            newX += this.digitSprites.cellWidth;
        }
        // The digit loop skips leading zeros, so zero would otherwise draw nothing. A negative
        // value matches no power and draws no digits.
        if (value == 0)
        {
            this.digitSprites.drawCell(g, newX, y, 0, false);
            newX += this.digitSprites.cellWidth;
        }
        else
        {
            boolean digitsStarted = false;

            // For 305, i = 2 gives digit 3 (value 5), i = 1 gives 0 because digits have started,
            // and i = 0 gives 5, so "305" is drawn.
            for (int i = 7; i >= 0; i--)
            {
                if (value >= this.powersOfTen[i] || digitsStarted)
                {
                    digitsStarted = true;

                    int digit = value / this.powersOfTen[i];
                    value -= digit * this.powersOfTen[i];

                    this.digitSprites.drawCell(g, newX, y, digit, false);
                    newX += this.digitSprites.cellWidth;
                }
            }
        }
        return newX;
    }

    public final int getDigitWidth()
    {
        return this.digitSprites.cellWidth;
    }

    public final int getDigitHeight()
    {
        return this.digitSprites.cellHeight;
    }

    /*
     * Pak layout: a little-endian entry count, then 12-byte entries
     * (2 header bytes, id byte at +2, offset at +4, length at +8), then data.
     * The result holds the entry's 2 header bytes followed by its data.
     */
    public final byte[] loadPakData(String pakFileName, int fileId)
    {
        DataInputStream inputStream = null;
        try
        {
            new StringBuffer().append("getPakFileData = ").append(pakFileName);
            // An empty or null name returns before any stream is opened.
            if (pakFileName == null || pakFileName.length() == 0)
            {
                return null;
            }
            // getResourceAsStream resolves a name without a leading '/' against this class's
            // package, so the prefix makes it resolve from the root.
            if (pakFileName.charAt(0) != '/')
            {
                pakFileName = "/" + pakFileName;
            }

            inputStream = new DataInputStream(getClass().getResourceAsStream(pakFileName));
            byte[] fileCountBytes = new byte[4];
            inputStream.readFully(fileCountBytes);
            // Entry table length in bytes; for 3 entries it is 36.
            int headerLength = readIntLE(0, fileCountBytes) * 12;
            byte[] headerBuffer = new byte[headerLength];
            inputStream.readFully(headerBuffer);
            int offset = 0;
            int length = 0;
            int i = 0;
            while (i < headerLength)
            {
                // The id byte is signed, so ids above 127 compare as negative values.
                int id = headerBuffer[i * 12 + 2];
                if (id == fileId)
                {
                    offset = readIntLE(i * 12 + 4, headerBuffer);
                    length = readIntLE(i * 12 + 8, headerBuffer);
                    break;
                }
                i++;
            }
            // When no entry matches, the loop indexes past the table and throws, and the catch
            // returns null; the same happens for a missing resource, where the first readFully
            // fails on the null stream.
            byte[] resultBuffer = new byte[length + 2];
            resultBuffer[0] = headerBuffer[i * 12];
            resultBuffer[1] = headerBuffer[i * 12 + 1];
            // The entry offset counts from the file start, and 4 + headerLength bytes are already
            // consumed; with 3 entries and data at 40 the skip is 0.
            inputStream.skipBytes(offset - headerLength - 4);
            inputStream.readFully(resultBuffer, 2, length);
            return resultBuffer;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Closing in finally covers both the return and the exception path once the stream
            // exists.
            try
            {
                if (inputStream != null) inputStream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Masking with 0xff keeps each byte from sign-extending; bytes {3,0,0,0} give 3.
     */
    public static int readIntLE(int offset, byte[] data)
    {
        return (data[offset + 3] & 0xff) << 24 | (data[offset + 2] & 0xff) <<
                16 |
                (data[offset + 1] & 0xff) << 8 | data[offset + 0] & 0xff;
    }

    /**
     * The cast makes results above 0x7FFF negative.
     */
    public static short readShortLE(int offset, byte[] data)
    {
        return (short) ((data[offset + 1] & 0xff) << 8 |
                        data[offset + 0] & 0xff);
    }

    public static int unsignedByte(byte b)
    {
        // -1 becomes 255.
        return b >= 0 ? b : b + 256;
    }

    public static int abs(int value)
    {
        // Integer.MIN_VALUE stays negative because its negation overflows.
        return value > 0 ? value : -value;
    }

    public static int min(int a, int b)
    {
        return a <= b ? a : b;
    }

    public static int max(int a, int b)
    {
        return a <= b ? b : a;
    }

    /**
     * Twice the signed area of the triangle; for (1,0), (0,1), (0,0) it gives 1, and the sign
     * shows the turn direction.
     */
    public static int crossProduct(int x1, int y1, int x2, int y2, int x3,
                                   int y3)
    {
        return (x1 - x3) * (y2 - y3) - (x2 - x3) * (y1 - y3);
    }

    /**
     * With increment 1 and limit 5, index 4 becomes 5 and the next call returns 0, so values run
     * from 0 to limit inclusive.
     */
    public static int advanceWrapped(int index, int increment, int limit)
    {
        return index < limit ? index + increment : 0;
    }

    public static int decrementWrapped(int index, int step, int limit)
    {
        // Moves down by one and wraps from 0 to limit, mirroring advanceWrapped.
        return index > 0 ? index - 1 : limit;
    }

    public static int clamp(int value, int min, int max)
    {
        int clamped = value < min ? min : value;
        // If min exceeds max, max wins.
        return clamped < max ? clamped : max;
    }

    /**
     * Cached tile, rebuilt only when tileColor differs from the requested color.
     */
    private static Image tileImage;

    private static int tileColor;

    public static void fillTiledBackground(Graphics g, int x, int y, int w,
                                           int h)
    {
        // The passed area is replaced by the full screen.
        x = 0;
        y = 0;
        w = 240;
        h = 320;
        // Black with alpha 0x88, about half transparent.
        int color = 0x88000000;

        if (tileImage == null || tileColor != color)
        {
            tileColor = color;
            tileImage = null;
            int[] pixels = new int[22 * 22];
            int pos = 1;
            int count = 1;
            pixels[0] = color;
            // fill the tile by repeatedly doubling the already filled part
            while (pos < pixels.length)
            {
                // Each copy doubles the filled prefix: for 484 pixels, pos goes 1, 2, 4, ..., 256,
                // and the last copy is cut to 228 so it doesn't overrun.
                System.arraycopy(pixels, 0, pixels, pos, count);
                pos += pos;
                count = pos;
                if (pos + count > pixels.length)
                {
                    count = pixels.length - pos;
                }
            }
            // true keeps the alpha channel so the tile darkens rather than hides what is beneath.
            tileImage = Image.createRGBImage(pixels, 22, 22, true);
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        g.setClip(x, y, w, h);

        int endX = x + w;
        int endY = y + h;

        int py = y;
        // Tiles step by 22 pixels, giving 11 columns and 15 rows; the last ones overhang and are
        // clipped.
        while (py < endY)
        {
            int px = x;
            while (px < endX)
            {
                g.drawImage(tileImage, px, py, Graphics.TOP | Graphics.LEFT);
                px += 22;
            }
            py += 22;
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public static void drawCenteredText(String text, Graphics g, int x, int y,
                                        int boxW, int boxH, int color,
                                        Font font)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.setFont(font);

        int textW = font.stringWidth(text);
        int textH = font.getHeight();

        // Integer halving centres the text; text wider than the box gets a negative offset and
        // extends past both sides.
        int drawX = x + (boxW - textW) / 2;
        int drawY = y + (boxH - textH) / 2;

        // drawn twice, one pixel apart, for a bold look
        g.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, drawX + 1, drawY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Splits text into lines at the break character or where a line would
     * reach maxWidth; returns null when there are no lines.
     */
    public static String[] wrapText(String text, Font font,
                                   char lineBreak, int maxWidth)
    {
        Vector lines = new Vector();
        int startIdx = 0, endIdx = 1;
        // endIdx grows while the substring from startIdx fits; "ab|cd" with '|' and a wide limit
        // yields "ab" at the break and "cd" at the end.
        while (endIdx <= text.length())
        {
            if (text.charAt(endIdx - 1) == lineBreak &&
                startIdx <= endIdx - 1)
            {
                lines.addElement(text.substring(startIdx, endIdx - 1));
                startIdx = endIdx;
                endIdx ++;
                continue;
            }

            // When the width reaches maxWidth, the last character is dropped and the line closes
            // there, so it restarts at that character.
            if (font.stringWidth(text.substring(startIdx, endIdx)) <
                maxWidth)
            {
                if (endIdx == text.length())
                {
                    lines.addElement(text.substring(startIdx, endIdx));
                }
                endIdx++;
            }
            else
            {
                endIdx--;
                lines.addElement(text.substring(startIdx, endIdx));
                startIdx = endIdx;
            }
        }
        // Empty text never enters the loop, which gives the null result.
        if (lines.size() > 0)
        {
            String[] lineArray = new String[lines.size()];
            for (int j = 0; j < lineArray.length; j++)
            {
                lineArray[j] = (String)lines.elementAt(j);
            }
            return lineArray;
        }
        return null;
    }

    private static Random random = new Random();

    public static int randomInRange(int min, int max)
    {
        // The result lies in [min, max): 3 and 7 give 3 to 6; equal bounds divide by zero.
        return Math.abs(random.nextInt()) % (max - min) + min;
    }

}
