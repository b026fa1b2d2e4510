package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.Midlet in MicroEmulator's headless host, as the emulator starts it, again only after
 * the MIDlet has exited, and reads the canvas's own fields.
 */
final class Host {
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null || MIDletBridge.getCurrentMIDlet() != Host.get(canvas, "midlet")) {
            Headless.main(new String[] {"--appclassloader", "system", "game.Midlet"});
            waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof game.Midlet
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return canvas;
    }

    /**
     * Starts the game and answers the sound question with the given soft key; from a level or a
     * card, goes back to the main menu through the loading bar, as the game does.
     */
    static GameCanvas toMenu(int soundKey) throws Exception {
        GameCanvas game = start();
        SplashScreen splash = (SplashScreen) get(game, "splash");
        if (splash.active) {
            waitFor("the sound question", () -> !(Boolean) get(SplashScreen.class, "splashPhase"));
            game.keyPressed(soundKey);
            waitFor("the main menu", () -> !splash.active);
        }
        if ((Integer) get(game, "state") != 4) {
            game.setState(3);
            waitFor("the loading bar to end", () -> (Integer) get(game, "state") == 4);
        }
        return game;
    }

    /** Whether the score stands among the saved high scores. */
    static boolean saved(int score) {
        for (int each : Hud.loadScores()) {
            if (each == score) {
                return true;
            }
        }
        return false;
    }

    static void press(GameCanvas game, int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    static Object get(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
