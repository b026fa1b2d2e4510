package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Plain holder with public fields; only the canvas is set here.
 */
public final class PromptDialog {
	public byte kind;
	
	public Image image;
	
	public boolean selected = false;
	
	public GameCanvas canvas;
	
	public PromptDialog(GameCanvas canvas) {
		this.canvas = canvas;
	}
}
