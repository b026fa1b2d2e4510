/*
 * Starts the game by creating a single GameCanvas on the first startApp call and passing pause
 * events to its hideNotify.
 */
package game;

import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Midlet extends MIDlet {
	private GameCanvas canvas = null;
	
	public void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			canvas.start(this);
		}
	}

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		
	}
}
