/*
 * Shows text wrapped to a {x, y, width, height} box, and lets keys scroll it one line at a time
 * when it is taller than the box.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextBox {
	private String[] lines;
	private int lineHeight = 21;
	private int scrollOffset;
	private boolean scrollable;
	private int[] bounds;
	
	public final void setText(String text, int[] bounds, boolean reverse) {
		this.scrollOffset = 0;
		// The caller's array is kept rather than copied, so later changes to it move the box.
		this.bounds = bounds;
		this.lines = UiResources.splitText(text, GameState.smallFont, '|', this.bounds[2]);
		this.scrollable = this.lines.length * this.lineHeight > this.bounds[3];
	
		// Scrollable text first draws one line lower, since paint subtracts the offset. The first
		// key press clamps it back to 0.
		if (this.scrollable)
			this.scrollOffset = -this.lineHeight;
	}
	
	public final void paint(Graphics g) {
		g.setColor(0x0ff000);
		g.setClip(this.bounds[0], this.bounds[1], this.bounds[2] + 5, this.bounds[3]);
		int lineY = this.bounds[1] - this.scrollOffset;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], this.bounds[0], lineY, 0);
			lineY += this.lineHeight;
		}
		g.setClip(0, 0, 176, 220);
	}
	
	public final void onKey(int keyCode) {
		if(!this.scrollable)
			return;
		
		if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
			this.scrollOffset += this.lineHeight;
		} else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
			this.scrollOffset -= this.lineHeight;
		}
		
		// Scrolling down wraps to the top once the offset reaches the last line: with 5 lines, 84
		// wraps to 0. Scrolling up stops at 0.
		if (this.scrollOffset >= (this.lines.length - 1) * this.lineHeight) {
			this.scrollOffset = 0;
		} else if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		}
	}
}
