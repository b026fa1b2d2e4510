/*
 * Drives the running game through Host's shared headless canvas and checks how it reacts to device
 * events: the MIDlet being paused, the audio player losing and regaining its device, pointer taps,
 * and a typed key sequence. Each test starts from the main menu via backToMenu. startLevelOne then
 * takes the path a player takes into level one. All tests share one canvas and the static
 * GameState, so a test that turns on music or invincibility turns it off again at its end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.Test;

/** What the device does to the game: pausing it, taps, and the invincibility key sequence. */
public class DeviceTest {
    private GameCanvas game;

    @Before
    public void backToMenu() throws Exception {
        game = Host.toMenu(-7);
        // Invincibility is static, so clearing it keeps an earlier test's key sequence from
        // sparing hits here.
        GameState.invincible = false;
    }

    /**
     * Chooses menu entry 0 with -6, closes the intro card with -5, and polls because the card
     * closes on the level's own loop rather than inside the key call.
     */
    private LevelScreen startLevelOne() throws Exception {
        Host.set(game, "menuIndex", 0);
        Host.press(game, -6);
        LevelScreen level = (LevelScreen) Host.get(game, "levelScreen");
        Host.press(game, -5);
        Host.waitFor("the intro card to close", () -> !level.showingIntro);
        return level;
    }

    @Test
    public void hostPauseStopsMusicAndPlayerAndLeftSoftKeyResumes() throws Exception {
        game.audio.musicEnabled = true;
        LevelScreen level = startLevelOne();
        // The level track only starts once the intro card is gone, so this waits on the audio's
        // current track instead of asserting it.
        Host.waitFor("the level music", () -> "/1.mid".equals(Host.get(game.audio, "currentTrack")));
        // -4 starts a walk, which shows as state 1 in the player's slot of the level's state
        // array.
        game.keyPressed(-4);
        Host.waitFor("the player to walk", () -> ((byte[]) Host.get(level, "state"))[(Integer) Host.get(level, "playerIndex")] == 1);

        ((game.Midlet) Host.get(game, "midlet")).pauseApp();
        // The pause is checked on four fronts: the canvas flag, music off, the level's pending
        // command cleared, and the player back in state 0.
        assertTrue((Boolean) Host.get(game, "paused"));
        assertFalse(game.audio.musicEnabled);
        assertEquals(0, level.pendingCommand);
        assertEquals(0, ((byte[]) Host.get(level, "state"))[(Integer) Host.get(level, "playerIndex")]);

        // While paused, -7 leaves the game paused; only -6 resumes, and resuming turns the music
        // back on.
        game.keyPressed(-7);
        assertTrue((Boolean) Host.get(game, "paused"));
        game.keyPressed(-6);
        assertFalse((Boolean) Host.get(game, "paused"));
        assertTrue(game.audio.musicEnabled);
        // Music is reset by hand because the same canvas serves the following tests.
        game.audio.musicEnabled = false;
    }

    /** Hands a device event to every listener of the playing player, as the phone does. */
    private static void deviceEvent(Player player, String event) {
        // vListeners is read reflectively from the player; the assertion fails early if the game
        // registered no listener.
        Vector<?> listeners = (Vector<?>) Host.get(player, "vListeners");
        assertNotNull("no listener on the player", listeners);
        for (Object listener : listeners) {
            ((PlayerListener) listener).playerUpdate(player, event, null);
        }
    }

    @Test
    public void musicStopsWhileAnotherApplicationHoldsTheAudioDeviceAndThenResumes() throws Exception {
        game.audio.musicEnabled = true;
        startLevelOne();
        Host.waitFor("the level music", () -> "/1.mid".equals(Host.get(game.audio, "currentTrack")));
        // The player is captured first because the audio drops its reference on
        // DEVICE_UNAVAILABLE.
        Player player = (Player) Host.get(game.audio, "player");
        deviceEvent(player, PlayerListener.DEVICE_UNAVAILABLE);
        // A fixed pause gives the listener's stop time to land before the check that the audio has
        // let go of its player.
        Thread.sleep(300);
        assertNull(Host.get(game.audio, "player"));

        // The old player delivers DEVICE_AVAILABLE, and the audio must open a new player on the
        // same track, here level one's.
        deviceEvent(player, PlayerListener.DEVICE_AVAILABLE);
        assertNotNull(Host.get(game.audio, "player"));
        assertEquals("/1.mid", Host.get(game.audio, "currentTrack"));
        game.audio.musicEnabled = false;
    }

    @Test
    public void tapsOnTheBottomStripAreSoftKeysAndOnPopupButtonsTheirKeys() throws Exception {
        // Entry 5 is help. On the bottom strip (y 230), a tap at x 30 acts as the left soft key
        // and opens the text, a tap at x 290 closes it, and a tap at x 160 in the middle does
        // nothing.
        Host.set(game, "menuIndex", 5);
        game.pointerPressed(30, 230);
        assertTrue((Boolean) Host.get(game, "showingText"));
        game.pointerPressed(290, 230);
        assertFalse((Boolean) Host.get(game, "showingText"));
        game.pointerPressed(160, 230);
        assertFalse((Boolean) Host.get(game, "showingText"));

        LevelScreen level = startLevelOne();
        // A known score lets the last assertion find it among the saved high scores.
        level.score = 1234;
        // A tap at the right end of the strip opens the level's pause menu.
        game.pointerPressed(300, 230);
        Host.waitFor("the pause menu", () -> (Boolean) Host.get(level, "paused"));
        // Pause row 4 leaves for the main menu, which first asks through GameState.dialog.
        Host.set(level, "menuCursor", 4);
        game.pointerPressed(30, 230);
        Host.waitFor("the main-menu question", () -> GameState.dialog.visible);
        // The "yes" button of the box the popup draws.
        game.pointerPressed(40, (Integer) Host.get(GameState.dialog, "boxTop") + (Integer) Host.get(GameState.dialog, "boxHeight") - 10);
        assertFalse(GameState.dialog.visible);
        // State 3 is the loading bar on the way back to the menu, and leaving has saved the score.
        assertEquals(3, Host.get(game, "state"));
        assertTrue(Host.saved(1234));
    }

    @Test
    public void keySequenceTogglesInvincibilityThatSparesHitsAndNineEndsALevel() throws Exception {
        LevelScreen level = startLevelOne();
        Thread.sleep(2600);
        // Typing '2', '#', '*', '2' toggles GameState.invincible; the flag is set off the calling
        // thread, hence the wait.
        for (int key : new int[] {'2', '#', '*', '2'}) {
            game.keyPressed(key);
        }
        Host.waitFor("invincibility", () -> GameState.invincible);

        // takeHit is private, so it is invoked by reflection; invulnerable is cleared first so
        // that only invincibility can explain the spared hit.
        Method hit = LevelScreen.class.getDeclaredMethod("takeHit");
        hit.setAccessible(true);
        Host.set(level, "invulnerable", false);
        hit.invoke(level);
        // Continues stay at 5, the count a fresh level starts with, so the hit cost nothing.
        assertEquals(5, level.continues);

        // While invincible, '9' ends the level at once and shows the clear card.
        game.keyPressed('9');
        assertTrue((Boolean) Host.get(level, "clearShown"));
        GameState.invincible = false;
    }
}
