package unnamed;

final class EngineThread extends Thread {

    private final GameEngine engine;

    EngineThread(GameEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        this.engine.renderer.render();
    }
}
