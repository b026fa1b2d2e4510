/*
 * Drives a game canvas to its menu with music off, then checks that key -4 steps the menu index
 * forward and key -3 steps it back, both wrapping across eight entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashSoundQuestionThenMenuWhoseEntriesWrap() throws Exception {
        GameCanvas game = Host.toMenu(-7);
        assertEquals(4, Host.get(game, "state"));
        assertFalse(game.audio.musicEnabled);
        for (int i = 1; i <= 8; i++) {
            Host.press(game, -4);
            // On the eighth press i % 8 expects 0, so the index wraps from 7 back to 0.
            assertEquals(i % 8, Host.get(game, "menuIndex"));
        }
        Host.press(game, -3);
        // The loop left the index at 0, so landing on 7 shows that stepping back wraps too.
        assertEquals(7, Host.get(game, "menuIndex"));
        Host.press(game, -4);
    }
}
