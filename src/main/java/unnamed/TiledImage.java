/*
 * Wraps an image read from a pak entry. The entry's first two bytes give the tile width and
 * height, and the remaining bytes are the encoded image. Tiles are numbered row by row. Every draw
 * clips to the target area, offsets the whole image under the clip, and then restores a full 176
 * by 220 clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImage {

	public int width;

	public int height;

	public int tileWidth;

	public int tileHeight;

	private int columns;

	private Image image;

	public TiledImage(UiResources resources, String path, int entryId) {
		byte[] data = resources.readPakEntry(path, entryId);
		// Short entries leave image null, which makes every draw call do nothing.
		if (data.length <= 4) {
			return;
		}
		tileWidth = UiResources.toUnsigned(data[0]);
		tileHeight = UiResources.toUnsigned(data[1]);
		image = Image.createImage(data, 2, data.length - 2);
		width = image.getWidth();
		height = image.getHeight();
		columns = width / tileWidth;
		return;
	}

	public final void drawTile(Graphics graphics, int x, int y, int index, boolean mirrored) {
		if (image == null) return;
		// index / columns is the tile row, so with 4 tiles per row, index 6 comes from source x 2
		// * tileWidth and y tileHeight.
		int column = index / columns;
		drawRegion(graphics, x, y, (index - column * columns) * tileWidth, column * tileHeight, tileWidth, tileHeight, mirrored);
	}

	public final void draw(Graphics graphics, int x, int y) {
		drawRegion(graphics, x, y, 0, 0, width, height, false);
	}

	public final void drawRegion(Graphics graphics, int x, int y, int srcX, int srcY, int w, int h, boolean mirrored) {
		if (image == null) return;
		if (mirrored) {
			// Mirroring draws one-pixel-wide strips and shifts the image so that screen column x +
			// col shows source column srcX + w - 1 - col.
			for (int col = 0; col < w; col++) {
				graphics.setClip(x + col, y, 1, h);
				graphics.drawImage(image, x - srcX - w + col * 2 + 1, y - srcY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			graphics.setClip(x, y, w, h);
			graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, 176, 220);
	}
}
