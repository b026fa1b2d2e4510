/*
 * Runs the game canvas's run method on a separate thread, handing control straight to the canvas.
 */
package unnamed;

final class EngineThread extends Thread {

    private final GameCanvas engine;

    EngineThread(GameCanvas engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        this.engine.run();
    }
}
