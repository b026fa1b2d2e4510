package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plain holder with public fields; only the canvas is set here.
 */
public final class PromptDialog {
	public byte page;
	
	public Image image;
	
	public boolean shown = false;
	
	public GameCanvas canvas;
	
	public PromptDialog(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Page 0 asks whether to exit; page 1 shows the image and the three more-games lines. Both
	 * pages label the two soft keys at the bottom corners of the 320x240 screen.
	 */
	public final void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(0xffffff);
		if (page == 0) {
			g.drawString("确认退出么？", 160, 120, Graphics.TOP | Graphics.HCENTER);
			g.drawString("取消", 318, 238, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			g.drawImage(image, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
			g.drawString("更多精彩游戏", 160, 90, Graphics.TOP | Graphics.HCENTER);
			g.drawString("尽在游戏频道", 160, 120, Graphics.TOP | Graphics.HCENTER);
			g.drawString("wap.games.example", 160, 150, Graphics.TOP | Graphics.HCENTER);
			g.drawString("退出", 318, 238, Graphics.BOTTOM | Graphics.RIGHT);
		}
		g.drawString("确认", 2, 238, Graphics.BOTTOM | Graphics.LEFT);
	}
}
