/*
 * Clipped text box that wraps a string to a region given as x, y, width and height. When the text
 * is taller than the region, it scrolls upward in a loop. setText must run before paint or update,
 * and update advances the offset that paint subtracts from the region top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    private int[] bounds;
    private String[] lines;
    private int offset;
    private int scrollStep = 2;
    private int lineHeight = 21;
    private int tick;
    private boolean scrolls;
    
    public void setText(String text, int[] region, boolean reverse) {
        offset = 0;

        bounds = region;
        lines = UiUtil.wrapText(text, GameState.smallFont, '|', bounds[2]);
        tick = 0;
        
        // Example: 6 lines need 126 px, so a 100 px region scrolls and the first line starts one
        // line below the top.
        scrolls = lines.length * lineHeight > bounds[3];
        
        if (scrolls)
            offset = -lineHeight;
    }
    
    public void paint(Graphics g) {
        g.setColor(0x0FF000);
        g.setClip(bounds[0], bounds[1], bounds[2] + 5, bounds[3]);
        int y = bounds[1] - offset;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], bounds[0], y, 0);
            y += lineHeight;
        }
        g.setClip(0, 0, 240, 320);
    }
    
    public void update() {
        if (!scrolls)
            return;
    
        tick += 2;
        // tick rises by 2 per call, so the first four calls only wait; from the fifth call on,
        // each call moves the text up 2 px.
        if (tick < 10 || tick % 2 != 0)
            return;
    
        offset += scrollStep;
        // Wraps once the last line has passed above the region; restarting two lines below and
        // zeroing tick repeats the initial wait.
        if (offset > lines.length * lineHeight) {
            // wrap around and start again from below
            offset = -2 * lineHeight;
            tick = 0;
        }
    }
}
