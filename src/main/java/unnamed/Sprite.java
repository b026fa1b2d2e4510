/*
 * Sprite sheet decoded from a pak entry whose first two bytes give the cell width and height and
 * whose remaining bytes hold the image. Cells are numbered row by row: drawCell turns an index
 * into a source rectangle and drawRegion blits it through a clip, optionally mirrored. Every
 * drawRegion call that draws resets the clip to the full 240x320 screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private int columns;
    private Image sheet;
    public int width, height;
    public int cellWidth, cellHeight;
    
    public Sprite(UiUtil loader, String filename, int index) {
        byte[] data = loader.loadPakData(filename, index);
        // Data of 4 bytes or fewer leaves sheet null, and every draw method then returns without
        // drawing.
        if(data.length <= 4) return;
        
        cellWidth = UiUtil.unsignedByte(data[ 0]);
        cellHeight = UiUtil.unsignedByte(data[ 1]);
        sheet = Image.createImage(data, 2, data.length - 2);
        width = sheet.getWidth();
        height = sheet.getHeight();
        columns = width / cellWidth;
    }
    
    public void drawCell(Graphics g, int x, int y, int cellIndex, boolean flip) {
        if(sheet == null) return;
        // Example: with 4 columns, index 6 gives row 1, column 2.
        int cy = cellIndex / columns;
        int cx = cellIndex - cy * columns;
        drawRegion(g, x, y, cx * cellWidth, cy * cellHeight, cellWidth, cellHeight, flip);
    }

    public void draw(Graphics g, int x, int y) {
        drawRegion(g, x, y, 0, 0, width, height, false);
    }

    public void drawRegion(Graphics g, int x, int y, int sx, int sy, int sw, int sh, boolean flip) {
        if(sheet == null) return;
        
        int i;
        if(flip) {
            // mirror horizontally by drawing one-pixel columns
            for (i = 0; i < sw; i++) {
                g.setClip(x + i, y, 1, sh);
                g.drawImage(this.sheet, x - sx - sw + 1 + (i * 2), y - sy, Graphics.TOP |Graphics.LEFT);
            }
        } else {
            g.setClip(x, y, sw, sh);
            // Offsetting the whole sheet puts (sx, sy) at (x, y), and the clip hides the rest of
            // the sheet.
            g.drawImage(this.sheet, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
    }
}
