/*
 * Checks the two paths that end the MIDlet. It wraps MicroEmulator's emulator object in a dynamic
 * proxy that records each platformRequest argument and passes every call through. Answering yes in
 * the more-games popup must make one request and exit. The exit dialog's second page exits with
 * either soft key and makes a request only on -6. After any exit, Host.start must build a new
 * canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The two ways out of the game: the more-games popup and the exit dialog. */
public class ExitTest {
    private final List<String> requests = new Vector<String>();

    private GameCanvas startRecordingRequests() throws Exception {
        GameCanvas game = Host.toMenu(-7);
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Each call wraps whichever emulator is current at that moment, so the recording lasts for
        // the rest of the run.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                    }
                    return method.invoke(host, args);
                }));
        return game;
    }

    private void assertExited(GameCanvas game) throws Exception {
        Host.waitFor("the MIDlet to exit", () -> MIDletBridge.getCurrentMIDlet() != Host.get(game, "midlet"));
        // Host.start only relaunches once the current MIDlet differs from the canvas's own, so a
        // different canvas proves the old MIDlet ended.
        assertNotSame(game, Host.start());
    }

    @Test
    public void moreGamesYesAsksForTheSiteAndExits() throws Exception {
        GameCanvas game = startRecordingRequests();
        Host.set(game, "menuIndex", 2);
        Host.press(game, -6);
        Host.press(game, -6);
        assertEquals(1, requests.size());
        assertExited(game);
    }

    @Test
    public void exitDialogSecondPageExitsWithEitherSoftKey() throws Exception {
        // Runs -7 then -6, each round needing a fresh MIDlet because the previous one has exited.
        for (int key = -7; key <= -6; key++) {
            GameCanvas game = startRecordingRequests();
            Host.set(game, "menuIndex", 7);
            Host.press(game, -6);
            Host.press(game, -6);
            Host.press(game, key);
            assertEquals(key == -6 ? 1 : 0, requests.size());
            assertExited(game);
            requests.clear();
        }
    }
}
