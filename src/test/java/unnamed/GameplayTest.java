/*
 * Plays levels end to end through the running canvas: it presses keys, then polls the level's
 * private arrays with Host until the level's own loop has reacted. Units sit in parallel per-slot
 * arrays of the level (unitType, alive, posX, posY, state and more). The helpers find a unit's
 * slot by type, put a unit on top of the player, or read the player's slot. play reaches a level
 * as a player would. hold keeps a key down until a given condition shows the level has used it.
 * Where a test calls private level methods directly, it pauses the canvas first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** Playing levels from the menu, through the canvas's own loop. */
public class GameplayTest {
    private GameCanvas game;
    private LevelScreen level;

    @Before
    public void backToMenu() throws Exception {
        game = Host.toMenu(-7);
        // The dialog, invincibility and music are static or shared with other test classes, so
        // each test begins with all three off.
        GameState.dialog.visible = false;
        GameState.invincible = false;
        game.audio.musicEnabled = false;
    }

    /** Starts level n as a player does: new game for level 1, else continue and level select. */
    private void play(int n) throws Exception {
        // Returning to the menu first lets play be called more than once in a test, even from
        // inside a level.
        Host.toMenu(-7);
        if (n == 1) {
            Host.set(game, "menuIndex", 0);
        } else {
            // A saved mission m opens levels up to m + 1 (see MenuTest), so 14 opens all fifteen.
            // currentLevel is then set directly instead of moving the cursor.
            Hud.saveMission(14);
            Host.set(game, "menuIndex", 1);
            Host.press(game, -6);
            Host.set(game, "currentLevel", n);
        }
        Host.press(game, -6);
        level = (LevelScreen) Host.get(game, "levelScreen");
        // -5 is released only after the card has closed, so the key stays down for as many frames
        // as the level needs to see it.
        assertTrue(level.showingIntro);
        game.keyPressed(-5);
        Host.waitFor("the intro card to close", () -> !level.showingIntro);
        game.keyReleased(-5);
    }

    /** Holds a key until the level has acted on it, as a player's press lasts a few frames. */
    private void hold(int key, Host.Check done) throws Exception {
        game.keyPressed(key);
        Host.waitFor("key " + key + " to act", done);
        game.keyReleased(key);
    }

    private Object field(String name) {
        return Host.get(level, name);
    }

    private int player() {
        return (Integer) field("playerIndex");
    }

    private int playerState() {
        return ((byte[]) field("state"))[player()];
    }

    private short[] posX() {
        return (short[]) field("posX");
    }

    private short[] posY() {
        return (short[]) field("posY");
    }

    /**
     * Returns the first alive slot of the given type among slots 0 to 127, or -1 if there is none;
     * for example, slotOf(7) is the first coin still on the map.
     */
    private int slotOf(int type) {
        byte[] types = (byte[]) field("unitType");
        boolean[] alive = (boolean[]) field("alive");
        for (int i = 0; i < 128; i++) {
            if (alive[i] && types[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /** Puts a unit where the player stands, as if the player had walked into it. */
    private void meet(int slot) {
        // Copying both coordinates makes the unit overlap the player at the level's next collision
        // pass.
        posX()[slot] = posX()[player()];
        posY()[slot] = posY()[player()];
    }

    private boolean alive(int slot) {
        return ((boolean[]) field("alive"))[slot];
    }

    @Test
    public void introCardThenLevelMusicThenWalkRunAndJump() throws Exception {
        // Music is switched on to check that the intro card stays silent: the track is still empty
        // 300 ms in, and it becomes /1.mid only after the card times out on its own, with no key
        // pressed.
        game.audio.musicEnabled = true;
        Host.set(game, "menuIndex", 0);
        Host.press(game, -6);
        level = (LevelScreen) Host.get(game, "levelScreen");
        Thread.sleep(300);
        assertEquals("", Host.get(game.audio, "currentTrack"));
        Host.waitFor("the intro card to time out", () -> !level.showingIntro);
        Host.waitFor("the level music", () -> "/1.mid".equals(Host.get(game.audio, "currentTrack")));
        game.audio.musicEnabled = false;

        // Holding -4 goes from state 1 (a walk, x growing) to state 2 (a run), and releasing it
        // returns the player to 0.
        int x = posX()[player()];
        game.keyPressed(-4);
        Host.waitFor("a walk", () -> playerState() == 1 && posX()[player()] > x);
        Host.waitFor("a run", () -> playerState() == 2);
        game.keyReleased(-4);
        Host.waitFor("a stop", () -> playerState() == 0);

        // -1 must lift the player more than 30 pixels and land it back at exactly the starting
        // height.
        int y = posY()[player()];
        game.keyPressed(-1);
        Host.waitFor("a jump", () -> posY()[player()] < y - 30);
        game.keyReleased(-1);
        Host.waitFor("a landing", () -> playerState() == 0);
        assertEquals(y, posY()[player()]);

        // '1' jumps left: x must drop by more than 10, and the player ends up facing left.
        int from = posX()[player()];
        game.keyPressed('1');
        Host.waitFor("a jump to the left", () -> posX()[player()] < from - 10);
        game.keyReleased('1');
        assertTrue(((boolean[]) field("facingLeft"))[player()]);
        Host.waitFor("a landing", () -> playerState() == 0);
    }

    /** Raises the shield at an enemy put in front of the player, whose kind the player takes. */
    private void takeKindOf(int enemy) throws Exception {
        ((long[]) field("lastAttackTime"))[enemy] = System.currentTimeMillis();
        ((boolean[]) field("facingLeft"))[player()] = false;
        // The enemy goes 22 pixels to the right of the player, who is turned to face right. The
        // position is written both to posX and to xCoords[2], since the level keeps both records
        // of it.
        short x = (short) (posX()[player()] + 22);
        ((short[][]) field("xCoords"))[2][enemy] = x;
        posX()[enemy] = x;
        posY()[enemy] = posY()[player()];
        // '5' raises the shield. The wait ends once playerKind leaves 0, and the pickup must then
        // finish back in state 0.
        hold('5', () -> level.playerKind != 0);
        Host.waitFor("the pickup to end", () -> playerState() == 0);
    }

    @Test
    public void shieldTurnsAnEnemyIntoACarriedKindThatAttacksAndIsDropped() throws Exception {
        play(1);
        // Type 8 is the level-one enemy whose kind becomes playerKind 2 once taken; the enemy
        // itself is removed.
        int enemy = slotOf(8);
        takeKindOf(enemy);
        assertEquals(2, level.playerKind);
        assertFalse(alive(enemy));
        // A second '5' attacks with the carried kind: attackReady drops, and the attack slot holds
        // unit type 18.
        hold('5', () -> !(Boolean) field("attackReady"));
        assertEquals(18, ((byte[]) field("unitType"))[(Integer) field("attackSlot")]);
        Host.waitFor("the attack to end", () -> playerState() == 0);

        // '0' drops the carried kind, setting playerKind back to 0.
        hold('0', () -> level.playerKind == 0);
    }

    @Test
    public void coinsContinuesAndLivesArePickedUp() throws Exception {
        // On level 2, one coin (type 7) adds one coin and 10 points.
        play(2);
        int score = level.score;
        meet(slotOf(7));
        Host.waitFor("a coin", () -> level.coins == 1);
        assertEquals(score + 10, level.score);

        byte lives = level.lives;
        // At 99 coins the next coin makes 100, which turns into one extra life and resets coins to
        // 0.
        level.coins = 99;
        meet(slotOf(7));
        Host.waitFor("100 coins to become a life", () -> level.lives == lives + 1);
        assertEquals(0, level.coins);

        // Continues are lowered to 3 so that the pickup of type 5 visibly raises them to 4; the
        // pickup is then gone.
        level.continues = 3;
        int pickup = slotOf(5);
        meet(pickup);
        Host.waitFor("a continue", () -> level.continues == 4);
        assertFalse(alive(pickup));

        // A life pickup (type 6) is met on level 3.
        play(3);
        byte before = level.lives;
        meet(slotOf(6));
        Host.waitFor("a life", () -> level.lives == before + 1);
    }

    @Test
    public void springboardThrowsThePlayerUpAndAFallingPlatformDrops() throws Exception {
        play(3);
        // The player is put 40 pixels above the springboard (type 2) in state 8, and the board
        // must throw it up with velY at -10 or less.
        int board = slotOf(2);
        posX()[player()] = posX()[board];
        posY()[player()] = (short) (posY()[board] - 40);
        level.setState(8);
        Host.waitFor("the springboard to throw the player", () -> ((byte[]) field("velY"))[player()] <= -10);

        play(4);
        // On level 4, the same drop onto a falling platform (type 3) must carry the platform more
        // than 20 pixels below its start.
        int platform = slotOf(3);
        short top = posY()[platform];
        posX()[player()] = posX()[platform];
        posY()[player()] = (short) (top - 40);
        level.setState(8);
        Host.waitFor("the platform to fall", () -> posY()[platform] > top + 20);

        // An enemy's attack that runs left into a springboard's right side stops at that side.
        play(8);
        // Pausing the canvas stops the level loop, so the private calls below act on a still
        // frame. The 250 ms sleep lets a frame already running finish, and the finally block
        // resumes the game even if an assertion fails.
        Host.set(game, "paused", true);
        try {
            Thread.sleep(250);
            Method spawnAttack = LevelScreen.class.getDeclaredMethod("spawnAttack", int.class, byte.class);
            spawnAttack.setAccessible(true);
            // Unit type 14 spawns an attack of type 24, which slotOf then finds.
            spawnAttack.invoke(level, slotOf(14), (byte) 24);
            int attack = slotOf(24);
            int spring = slotOf(2);
            byte[] boxLeft = (byte[]) field("boxLeft");
            // boardRight is the springboard's collision x plus its box width boxW[2].
            int boardRight = ((short[][]) field("xCoords"))[2][spring] + ((byte[]) field("boxW"))[2];
            // The attack's box starts 3 pixels inside the board, level with its top, moving left.
            posX()[attack] = ((short[][]) field("xCoords"))[2][attack] = (short) (boardRight - 3 - boxLeft[24]);
            posY()[attack] = (short) (((short[][]) field("yCoords"))[2][spring] + 1 - ((byte[]) field("boxTop"))[24]);
            ((byte[]) field("velX"))[attack] = -6;
            Method resolveCollisions = LevelScreen.class.getDeclaredMethod("resolveCollisions");
            resolveCollisions.setAccessible(true);
            resolveCollisions.invoke(level);
            // Worked through: the box starts at boardRight - 3 and moves left at -6.
            // resolveCollisions must stop the box's left edge at boardRight + 1, which means posX
            // = boardRight - boxLeft[24] + 1, just clear of the board.
            assertEquals(boardRight - boxLeft[24] + 1, posX()[attack]);
        } finally {
            Host.set(game, "paused", false);
        }
    }

    @Test
    public void shooterShotsAndEnemiesCostAContinueAndTheLastContinueALife() throws Exception {
        // Level 4's shooter fires shots of type 29, and touching one costs a continue, 5 down to
        // 4.
        play(4);
        Host.waitFor("a shot", () -> slotOf(29) >= 0);
        meet(slotOf(29));
        Host.waitFor("a hit", () -> level.continues == 4);

        byte lives = level.lives;
        // With one continue left and invulnerable cleared, the enemy of type 11 takes the last
        // continue. That costs a life, refills continues to 5, and restarts the level with the
        // player in state 0.
        level.continues = 1;
        Host.set(level, "invulnerable", false);
        int enemy = slotOf(11);
        ((long[]) field("lastAttackTime"))[enemy] = System.currentTimeMillis();
        meet(enemy);
        Host.waitFor("a life lost and the level restarted", () -> level.lives == lives - 1 && level.continues == 5);
        assertEquals(0, playerState());
    }

    @Test
    public void chestShowsClearCardSavesProgressAndOpensTheNextLevel() throws Exception {
        play(1);
        // Mission 0 is saved first so the clear can be seen raising it to 1.
        Hud.saveMission(0);
        int chest = slotOf(4);
        // The player starts 30 pixels left of the chest (type 4) and walks right into it until the
        // clear card shows.
        posX()[player()] = (short) (posX()[chest] - 30);
        hold(-4, () -> (Boolean) field("clearShown"));
        assertEquals(1, Hud.loadMission());
        // -5 on the clear card moves on to level 2, which opens on its intro card with 5
        // continues.
        game.keyPressed(-5);
        Host.waitFor("level 2", () -> game.selectedLevel == 2 && level.showingIntro);
        game.keyReleased(-5);
        assertEquals(5, level.continues);
    }

    @Test
    public void bossIsHurtByACarriedKindAndItsDeathClearsTheLevel() throws Exception {
        play(5);
        // Level 5 has a boss of type 15 and its gauge. The boss is moved to the middle of the
        // level, and the test waits for a minion of type 12.
        int boss = slotOf(15);
        assertNotNull(field("gaugeBack"));
        posX()[boss] = (short) (((Short) field("levelWidth")) / 2);
        Host.waitFor("a minion", () -> slotOf(12) >= 0);

        int health = (Integer) field("health");
        // Taking an enemy of type 10 gives kind 4, which is the kind used against the boss.
        takeKindOf(slotOf(10));
        assertEquals(4, level.playerKind);
        // The boss guards now and then, and the invincibility keeps its blows from ending the try.
        GameState.invincible = true;
        attackBoss(boss, () -> (Integer) field("health") < health);
        // One landed blow takes 30 health.
        assertEquals(health - 30, field("health"));

        // With health at 10 and hitCooldown cleared, one more 30-point blow is enough. The boss's
        // death then shows the clear card and adds at least 1000 points.
        Host.set(level, "health", 10);
        Host.set(level, "hitCooldown", false);
        int score = level.score;
        attackBoss(boss, () -> (Integer) field("health") <= 0);
        Host.waitFor("the clear card", () -> (Boolean) field("clearShown"));
        assertTrue("the boss's bonus", level.score >= score + 1000);
    }

    private void attackBoss(int boss, Host.Check hurt) throws Exception {
        // Makes up to 20 tries. Each one puts the player 30 pixels left of the boss facing right,
        // attacks, and waits until the attack is ready again. It stops as soon as hurt holds; if
        // all 20 tries miss, the caller's assertion reports it.
        for (int tries = 0; tries < 20 && !hurt.holds(); tries++) {
            ((boolean[]) field("facingLeft"))[player()] = false;
            posX()[player()] = (short) (posX()[boss] - 30);
            hold('5', () -> !(Boolean) field("attackReady"));
            Host.waitFor("the attack to end", () -> (Boolean) field("attackReady"));
        }
    }

    @Test
    public void lastLevelShowsFinalImageSavesScoreAndReturnsToMenu() throws Exception {
        // On level 15, '9' under invincibility ends the game: the final image shows and the score
        // is saved, and -5 then leads to the menu, state 4.
        play(15);
        level.score = 4321;
        GameState.invincible = true;
        game.keyPressed('9');
        // The assertions that follow show '9' was handled within keyPressed, so the flag can be
        // cleared at once.
        GameState.invincible = false;
        assertTrue((Boolean) field("finalShown"));
        assertNotNull(field("finalImage"));
        assertTrue(Host.saved(4321));
        game.keyPressed(-5);
        Host.waitFor("the menu", () -> (Integer) Host.get(game, "state") == 4);
        game.keyReleased(-5);
    }

    @Test
    public void noLivesLeftShowsFailCardSavesScoreAndReturnsToMenu() throws Exception {
        // With one life, one continue and invulnerable cleared, the enemy's hit leaves no lives
        // and shows the fail card. -5 then goes through the loading bar (state 3), where the score
        // is saved, and on to the menu (state 4).
        play(1);
        level.score = 5555;
        level.lives = 1;
        level.continues = 1;
        Host.set(level, "invulnerable", false);
        int enemy = slotOf(8);
        ((long[]) field("lastAttackTime"))[enemy] = System.currentTimeMillis();
        meet(enemy);
        Host.waitFor("the fail card", () -> (Boolean) field("failShown"));
        game.keyPressed(-5);
        Host.waitFor("the loading bar", () -> (Integer) Host.get(game, "state") == 3);
        game.keyReleased(-5);
        assertTrue(Host.saved(5555));
        Host.waitFor("the menu", () -> (Integer) Host.get(game, "state") == 4);
    }

    private void choosePauseRow(int row) throws Exception {
        Host.set(level, "menuCursor", row);
        // inputHandled is the level's sign that the press was used, so the release is not sent
        // before then.
        hold(-6, () -> (Boolean) field("inputHandled"));
    }

    private void pause() throws Exception {
        // -7 pauses the level, and hold releases it once the level reports paused.
        hold(-7, () -> (Boolean) field("paused"));
    }

    @Test
    public void pauseMenuResumesRestartsHelpsSwitchesSoundAndAsksBeforeLeaving() throws Exception {
        play(2);
        pause();
        choosePauseRow(0);
        assertFalse((Boolean) field("paused"));

        // Row 1 restarts only if there is a continue to spend: at 0 continues the score stays 300.
        // At 2 continues the level restarts with the score back to savedScore 70, continues
        // refilled to 5 and the intro card shown.
        level.savedScore = 70;
        level.score = 300;
        level.continues = 0;
        pause();
        choosePauseRow(1);
        assertEquals(300, level.score);
        level.continues = 2;
        choosePauseRow(1);
        assertEquals(70, level.score);
        assertEquals(5, level.continues);
        assertTrue(level.showingIntro);
        game.keyPressed(-5);
        Host.waitFor("the intro card to close", () -> !level.showingIntro);
        game.keyReleased(-5);

        // Row 2 opens help, and -7 closes it back to the pause menu.
        pause();
        choosePauseRow(2);
        assertTrue((Boolean) field("helpShown"));
        hold(-7, () -> !(Boolean) field("helpShown"));
        assertTrue((Boolean) field("paused"));

        // Row 3 toggles music; backToMenu left it off, so the first choice turns it on and the
        // second turns it off.
        choosePauseRow(3);
        assertTrue(game.audio.musicEnabled);
        choosePauseRow(3);
        assertFalse(game.audio.musicEnabled);

        // Row 4 asks before leaving: -7 keeps the level (state 5), while -6 goes to the loading
        // bar (state 3) and saves the score.
        choosePauseRow(4);
        assertTrue(GameState.dialog.visible);
        Host.press(game, -7);
        assertFalse(GameState.dialog.visible);
        assertEquals(5, Host.get(game, "state"));
        level.score = 8888;
        choosePauseRow(4);
        Host.press(game, -6);
        assertEquals(3, Host.get(game, "state"));
        assertTrue(Host.saved(8888));
    }
}
