/*
 * Dialog listener: -6 opens the website and hides the shared dialog, -7 only hides it, and other
 * keys do nothing.
 */
package unnamed;

final class MoreGamesConfirm implements SoftKeyListener {
	private final GameCanvas canvas;
	
	MoreGamesConfirm(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void onKey(int keyCode) {
		if (keyCode == -6) {
			canvas.openWebsite(true);
			GameState.dialog.visible = false;
		} else if (keyCode == -7)
			GameState.dialog.visible = false;
	}
}
