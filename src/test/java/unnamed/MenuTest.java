/*
 * Checks each main-menu entry, starting from the menu state: it sets menuIndex, presses the left
 * soft key, then reads the canvas's state number and fields through Host. The entries are 0 new
 * game, 1 continue, 2 more games, 3 sound, 4 high scores, 5 help, 6 about and 7 exit. State 4 is
 * the menu, 5 a level and 7 level select. Saved progress and scores live in the record stores
 * bmission and bscore, which some tests delete first to start from nothing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;

/** Each main-menu entry, chosen with the left soft key as a player does. */
public class MenuTest {
    private GameCanvas game;

    @Before
    public void backToMenu() throws Exception {
        // Closes any dialog or text panel an earlier test left open on the shared canvas.
        game = Host.toMenu(-7);
        GameState.dialog.visible = false;
        Host.set(game, "showingText", false);
    }

    private void choose(int entry) {
        Host.set(game, "menuIndex", entry);
        Host.press(game, -6);
    }

    private static void deleteStore(String name) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException none) {
            // nothing saved yet
        }
    }

    private LevelScreen level() {
        return (LevelScreen) Host.get(game, "levelScreen");
    }

    /**
     * On a fresh start the lives come from the level's entry in levelLives, continues are 5, and
     * every score, coin and kind field, current or saved, is zero. Since none can be negative
     * here, a zero sum catches any one left over.
     */
    private void assertFreshStart(int levelNumber) {
        LevelScreen level = level();
        assertEquals(5, Host.get(game, "state"));
        assertEquals(levelNumber, game.selectedLevel);
        assertEquals(LevelScreen.levelLives[levelNumber - 1], level.lives);
        assertEquals(5, level.continues);
        assertEquals(0, level.score + level.coins + level.playerKind + level.savedScore + level.savedKind + level.savedCoins);
        assertTrue(level.showingIntro);
    }

    @Test
    public void newGameStartsLevelOneWithFreshValues() {
        LevelScreen level = level();
        // Giving current and saved values nonzero settings shows that new game resets both.
        level.score = level.savedScore = 500;
        level.coins = level.savedCoins = 7;
        level.playerKind = level.savedKind = 3;
        choose(0);
        assertFreshStart(1);
    }

    @Test
    public void continueNeedsASaveThenOpensLevelSelectInsideUnlockedLevels() throws Exception {
        // With no bmission store, continue shows a dialog; -4 closes it and the game stays on the
        // menu.
        deleteStore("bmission");
        choose(1);
        assertTrue(GameState.dialog.visible);
        Host.press(game, -4);
        assertFalse(GameState.dialog.visible);
        assertEquals(4, Host.get(game, "state"));

        // With mission 5 saved, level select opens on level 6, the highest open level. Right (-4)
        // and down (-2) stay there, and up (-1) goes to 2. One more up and two lefts (-3) end at
        // level 1.
        Hud.saveMission(5);
        choose(1);
        assertEquals(7, Host.get(game, "state"));
        assertEquals(6, Host.get(game, "currentLevel"));
        Host.press(game, -4);
        assertEquals(6, Host.get(game, "currentLevel"));
        Host.press(game, -2);
        assertEquals(6, Host.get(game, "currentLevel"));
        Host.press(game, -1);
        assertEquals(2, Host.get(game, "currentLevel"));
        Host.press(game, -1);
        Host.press(game, -3);
        Host.press(game, -3);
        assertEquals(1, Host.get(game, "currentLevel"));
        // -7 leaves level select for the menu.
        Host.press(game, -7);
        assertEquals(4, Host.get(game, "state"));

        // A saved mission of 20 still opens only 15 levels. One left from 15 and the left soft key
        // then start level 14 fresh, even though a score had been set.
        Hud.saveMission(20);
        choose(1);
        assertEquals(15, Host.get(game, "unlockedLevels"));
        Host.press(game, -3);
        level().score = 900;
        Host.press(game, -6);
        assertFreshStart(14);
    }

    @Test
    public void moreGamesPopupClosesOnNoByKeyAndByTap() {
        // -7 answers no. A tap at x 110 near the box's bottom also answers no, and the state stays
        // 4.
        choose(2);
        assertTrue(GameState.dialog.visible);
        Host.press(game, -7);
        assertFalse(GameState.dialog.visible);
        choose(2);
        // The "no" button of the box the popup draws.
        game.pointerPressed(110, (Integer) Host.get(GameState.dialog, "boxTop") + (Integer) Host.get(GameState.dialog, "boxHeight") - 10);
        assertFalse(GameState.dialog.visible);
        assertEquals(4, Host.get(game, "state"));
    }

    @Test
    public void soundSwitchesLabelAndMenuMusic() throws Exception {
        // Music's starting setting depends on earlier tests, so the toggle is checked against it,
        // and a third press is added when needed to get music on before checking the menu track
        // and then silence.
        boolean before = game.audio.musicEnabled;
        choose(3);
        assertEquals(!before, game.audio.musicEnabled);
        choose(3);
        assertEquals(before, game.audio.musicEnabled);
        if (!before) {
            choose(3);
        }
        Host.waitFor("the menu music", () -> "/main.mid".equals(Host.get(game.audio, "currentTrack")));
        choose(3);
        Host.waitFor("silence", () -> "".equals(Host.get(game.audio, "currentTrack")));
    }

    @Test
    public void highScoresShowTheFiveBestHighestFirst() throws Exception {
        // Each record holds a score as four little-endian bytes; 400, for example, is 0x90, 0x01,
        // 0, 0. Record 5 is rewritten with the same 20. After Hud saves 35, the five best are 400,
        // 35, 30, 20, 10, so 0 no longer shows.
        deleteStore("bscore");
        RecordStorage store = new RecordStorage("bscore");
        for (int score : new int[] {10, 400, 0, 30, 20}) {
            store.addRecord(new byte[] {(byte) score, (byte) (score >> 8), 0, 0});
        }
        // A write to a missing record fails, and does not make the next good write fail.
        assertEquals(RecordStorage.UNKNOW_ERROR, store.setRecord(9, new byte[4]));
        assertEquals(RecordStorage.SUCCESS, store.setRecord(5, new byte[] {20, 0, 0, 0}));
        Hud.saveScore(35);
        choose(4);
        assertTrue((Boolean) Host.get(game, "showingText"));
        assertArrayEquals(new int[] {400, 35, 30, 20, 10}, (int[]) Host.get(game, "highScores"));
        Host.press(game, -7);
        assertFalse((Boolean) Host.get(game, "showingText"));
    }

    @Test
    public void helpAndAboutScrollTheirTextUntilASoftKey() throws Exception {
        // Entry 5 (help) closes with -6 and entry 6 (about) with -7, each after its panel's offset
        // has grown.
        for (int entry = 5; entry <= 6; entry++) {
            choose(entry);
            assertTrue((Boolean) Host.get(game, "showingText"));
            ScrollText panel = game.textPanel;
            int start = (Integer) Host.get(panel, "offset");
            Host.waitFor("the text to scroll", () -> (Integer) Host.get(panel, "offset") > start);
            Host.press(game, entry == 5 ? -6 : -7);
            assertFalse((Boolean) Host.get(game, "showingText"));
        }
    }

    @Test
    public void exitAsksThenTurnsToItsSecondPageAndBackCloses() {
        // Exit starts on page 0, where -7 closes it and -6 turns to page 1 with its image. The
        // fields are reset by hand because another soft key there ends the MIDlet, as ExitTest
        // shows.
        PromptDialog dialog = (PromptDialog) Host.get(game, "confirmDialog");
        choose(7);
        assertTrue(dialog.shown);
        assertEquals(0, dialog.page);
        Host.press(game, -7);
        assertFalse(dialog.shown);
        choose(7);
        Host.press(game, -6);
        assertEquals(1, dialog.page);
        assertNotNull(dialog.image);
        dialog.shown = false;
        dialog.page = 0;
    }
}
