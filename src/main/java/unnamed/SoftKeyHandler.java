/*
 * Handles the two soft keys of the shared dialog: -6 unpauses the level screen, resets its menu,
 * stores the score and sets the game to state 3 before hiding the dialog, while -7 just hides it.
 */
package unnamed;

final class SoftKeyHandler implements SoftKeyListener {

    private final LevelScreen screen;

    SoftKeyHandler(LevelScreen screen) {
        this.screen = screen;
    }

    /**
     * Code -6 saves the score before switching to scene 3; -7 only closes the panel.
     */
    public final void onKey(int keyCode) {
        if (keyCode == -6) {
            LevelScreen.clearPaused(this.screen, false);
            LevelScreen.resetMenu(this.screen, 0);
            Hud.saveScore(this.screen.score);
            LevelScreen.getGame(this.screen).setState(3);
            GameState.dialog.visible = false;
        } else if (keyCode == -7) {
            // Any other key code leaves the dialog and game state as they are.
            GameState.dialog.visible = false;
        }
    }
}
