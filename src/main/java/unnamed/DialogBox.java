/*
 * Shows a message box centred on the fixed 176x220 screen and routes keys and touches to it while
 * visible is set. open splits the prompt into lines, sizes and centres the box and resets the
 * timing state, and paint then draws it. Type 0 is a plain message that any key closes. Type 1
 * shows two choice labels and type 2 one return label; both pass keys to the SoftKeyListener, or
 * close if none was given.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DialogBox {
	private static int lineHeight = 21;
	private SoftKeyListener listener;
	private int type, boxHeight, boxTop;
	private String[] lines;
	private long frameCounter, timeoutFrames;
	public boolean visible;
	private int margin = 22;
	
	public DialogBox() {
		visible = false;
	}
	
	/**
	 * Keys that arrive while the box is hidden are dropped. When a listener is set, hiding the box
	 * is left to that listener.
	 */
	public final void dispatchKey(int keyCode) {
		if (!visible)
			return;

		if (type == 0)
			visible = false;
		else if (type == 1) {
			if (listener == null) {
				visible = false;
				return;
			}

			listener.onKey(keyCode);
		} else if (type == 2) {
			if (listener == null) {
				visible = false;
				return;
			}

			listener.onKey(keyCode);
		}
	}

	public final void onPointerPressed(int pX, int pY) {
		// Only the bottom 31 pixels of the box (21 * 3 >> 1) react to touch. An x of 23..71 maps
		// to soft key -6 and 105..153 maps to -7.
		if (pY < boxTop + boxHeight) {
			if (pY > boxTop + boxHeight - (lineHeight * 3 >> 1)) {
				if (pX > margin && pX < margin + 50)
					dispatchKey(-6);
				else if (pX > 176 - margin - 50 && pX < 176 - margin)
					dispatchKey(-7);
			}
		}
	}
	
	public final void show(String prompt) {
		open(prompt, 0, null);
	}
	
	public final void open(String prompt, int type, SoftKeyListener listener) {
		this.listener = listener;
		this.lines = UiResources.splitText(prompt, GameState.smallFont, '|', 176 - 3 * margin);
		this.type = type;
		this.boxHeight = (this.lines.length + 2) * lineHeight;
		// Shift binds looser than minus, so this is (220 - boxHeight) >> 1. Two lines give a
		// height of 84 and a top of 68, and the 10 pixels added next are not part of the centring.
		this.boxTop = 220 - this.boxHeight >> 1;
		this.boxHeight += 10;
		frameCounter = 0;
		timeoutFrames = -1;
		this.visible = true;
	}
	
	public final void paint(Graphics g) {
		if (visible == false)
			return;

		int textY = boxTop + lineHeight;
		int x = margin;
		int y = boxTop;
		int w = 176 - (margin << 1);
		int h = boxHeight;
		g.setClip(x, y, w, h);
		g.setColor(0xffffff);
		g.fillRoundRect(x, y, w, h, 8, 8);
		g.setColor(0x226900);
		x += 2;
		y += 2;
		w -= 4;
		h -= 4;
		g.fillRoundRect(x, y, w, h, 8, 8);
		g.setColor(0xe9ff6c);
		x++;
		y++;
		w -= 2;
		h -= 2;
		g.fillRoundRect(x, y, w, h, 8, 8);
		g.setColor(0xaed300);
		x += 2;
		y += 2;
		w -= 4;
		h -= 4;
		g.fillRoundRect(x, y, w, h, 8, 8);
		g.setColor(0xe0ed4a);
		x += 2;
		y += 2;
		w -= 4;
		h -= 4;
		g.fillRoundRect(x, y, w, h, 8, 8);
		g.setClip(0, 0, 176, 220);
		g.setColor(0);

		switch (type) {
			case 0:
				for (int i = 0; i < lines.length; i++) {
					g.drawString(lines[i], margin + 8, textY, Graphics.TOP
							| Graphics.LEFT);
					textY += lineHeight;
				}
				if (timeoutFrames != -1) {
					frameCounter++;
					if (frameCounter > timeoutFrames)
						visible = false;
				}
				break;
			case 1:
				for (int i = 0; i < lines.length; i++) {
					g.drawString(lines[i], margin + 8, textY, Graphics.TOP
							| Graphics.LEFT);
					textY += lineHeight;
				}
				g.setColor(0xff0000);
				g.drawString("是", margin + 15, textY, Graphics.TOP
						| Graphics.LEFT);
				g.drawString("否", 176 - margin - 30, textY, Graphics.TOP
						| Graphics.LEFT);
				break;
			case 2:
				for (int i = 0; i < lines.length; i++) {
					g.drawString(lines[i], margin + 8, textY, Graphics.TOP
							| Graphics.LEFT);
					textY += lineHeight;
				}
				g.setColor(0xff0000);
				g.drawString("返回", 176 - margin - 40, textY, Graphics.TOP
						| Graphics.LEFT);
				break;
			default:
				break;
		}
	}
}
