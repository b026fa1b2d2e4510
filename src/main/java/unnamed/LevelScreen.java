/*
 * Runs one level of a side-view platform game. loadLevel parses a level record from a pak into
 * per-layer coordinate arrays and into 128 parallel per-slot unit arrays (type, position,
 * velocity, state, frame), and marks one slot as the player. Each tick, update reads the key
 * latched by setCommand and moves the simulation forward: updateUnits animates and steers every
 * live slot, and resolveCollisions tests the player against wall rectangles and other units.
 * Camera state written by update is read by render, which draws the background, track layers,
 * units, HUD and overlays. loadLevel must run before update or render, because both index arrays
 * that it allocates.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All unit data lives in parallel arrays indexed by slot 0..127, and every spawn routine takes the
 * highest free slot so the low slots from the level file keep their indices. Modal overlays
 * (intro, fail, clear, final, pause) are plain flags; update checks them in a fixed order and
 * returns early while one is showing.
 */
public final class LevelScreen {
   /**
    * Owning canvas. Supplies the resource loader, the selected level number (1..15), the enemy and
    * drop lists, the sound toggle, the help scroller and the sprite array that layers 0 and 1 draw
    * from.
    */
   private GameCanvas game;
   private UiUtil assets;
   /**
    * Drawn in render as a horizontal strip of tiles that scrolls at one fifth of the camera speed,
    * so it moves more slowly than the units in front of it.
    */
   private Sprite background;
   private Sprite hudBar;
   private Sprite lifeIcon;
   private Sprite bonusIcon;
   /**
    * Created only when a frame from -30 to -32 is first drawn, and set back to null after frame
    * -32, so the sprite is held only while that effect plays.
    */
   private Sprite fireEffect;
   private Sprite hitEffect;
   /**
    * Level width in pixels. Used to clamp the camera, the player and enemies, and as the reference
    * for the bosses' check that they are close to the middle of the level.
    */
   private short levelWidth;
   /**
    * Read from the level header but then overwritten with 320 in loadLevel. With that value the
    * vertical camera range in computeViewY is 0..0, so the view never scrolls vertically.
    */
   private short levelHeight;
   /**
    * Record counts for the four layers. Layers 0 and 1 are scenery drawn through drawUnitRange,
    * layer 2 holds the units, and layer 3 holds solid rectangles for collisions.
    */
   private short layer0Count;
   private short layer1Count;
   private short layer2Count;
   private short layer3Count;
   /**
    * One sprite per unit type 0..17, loaded when the level's sprite mask sets that type's bit.
    * Entries for absent types are set back to null, except those that loadLevel fills for boss
    * levels.
    */
   private Sprite[] unitSprites = new Sprite[18];
   /**
    * Attack sprites kept under the indices of types 8..14. Attack units of types 18..24 reach them
    * as unitType minus 10, and the player's equipment reaches them through attackSprite.
    */
   private Sprite[] unitAttackSprites = new Sprite[18];
   /**
    * Per-layer x coordinates. For layer 2, the entry of a slot is the slot's anchor: its loaded
    * position, or its spawn position once reused. Patrols and attack steps are measured from this
    * anchor rather than from the current position.
    */
   private short[][] xCoords;
   private short[][] yCoords;
   /**
    * Per-layer frame byte of each record. For layer 2 its low five bits give the unit type and its
    * top three bits give a spawner direction. The record whose byte is 0 becomes the player.
    */
   private byte[][] unitFrames;
   /**
    * Indexed by attack kind minus 18. spawnAttack reads the value as the attack's horizontal
    * speed, negated when the attack faces left. For example, kind 23 facing left reads entry 5 (8)
    * and moves at -8 per tick.
    */
   private final byte[] attackSpeeds = {6, 0, 6, 6, 0, 8, 8, 6, 0, 6, 8};
   /**
    * Offsets of enemy-owned attacks from their owner. The row is kind minus 18, plus 11 when
    * facing left. Column 0 is the spawn offset, and later columns are the steps that updateUnits
    * applies to types 19 and 22. enemyAttackOffsetY below uses the same layout.
    */
   private final int[][] enemyAttackOffsetX = {{14}, {18}, {11}, {13, 0}, {13, 0, -3}, {0, -7, -7}, {10, 0}, {25, 0}, {0}, {25, 0, 0}, {17, 0, 0}, {0}, {-9}, {-3}, {-7, 0}, {-30, -9, -12}, {0, -3, -3}, {-20, 0}, {-15, 0}, {0}, {-8, 0, 0}, {-14, 0, 0}};
   private final int[][] enemyAttackOffsetY = {{4}, {0}, {2}, {4, 2}, {-8, 0, 2}, {-4, -10, -9}, {0, 3}, {5, 0}, {0}, {13, 0, 0}, {8, 0, 0}, {4}, {0}, {2}, {4, 2}, {-8, 0, 2}, {-4, -10, -9}, {0, 3}, {5, 0}, {0}, {13, 0, 0}, {8, 0, 0}};
   /**
    * Same layout as enemyAttackOffsetX but for attacks the player owns, with a left-facing stride of 7.
    * For example, the player's kind-20 attack facing left uses row 2 + 7 = 9.
    */
   private final int[][] attackOffsetX = {{16}, {18}, {16}, {17, 0}, {14, 0, 0}, {0, -6, -6}, {8, 0}, {0}, {-22}, {-3}, {-9, 0}, {-23, -9, -12}, {0, -3, -3}, {-10, 0}};
   private final int[][] attackOffsetY = {{6}, {-5}, {8}, {6, 2}, {-4, 0, 4}, {-7, -14, -13}, {3, 3}, {6}, {-5}, {8}, {6, 2}, {-4, 0, 4}, {-7, -14, -13}, {3, 3}};
   /**
    * Bookkeeping for the three falling shots of one volley from boss type 16. volleySlots holds
    * their slots, volleyLanded turns true when one lands on a wall, and volleyLandTimes records when, so
    * the shot can be ended 6000 ms later.
    */
   private long[] volleyLandTimes = new long[3];
   private int[] volleySlots = new int[3];
   private boolean[] volleyActive = new boolean[3];
   private boolean[] volleyLanded = new boolean[3];
   /**
    * Boss health on levels 5, 10 and 15, taken from bossHealthTable and reduced by bossDamage for
    * each hit. maxHealth keeps the starting value so the gauge can scale the remaining health.
    */
   private int health;
   private int maxHealth;
   /**
    * Set after the boss takes a hit that does not kill it. For 2000 ms the boss ignores further
    * hits and drawUnits makes it blink; each boss's update case clears the flag.
    */
   private boolean hitCooldown;
   private long lastHitTime;
   /**
    * Timestamps shared by all boss types. They throttle the special attack, the guard stance,
    * minion spawns and the volley or charge.
    */
   private long lastSpecialTime;
   private long lastSpawnTime;
   private long lastVolleyTime;
   private Sprite skillSprite1 = null;
   private Sprite skillSprite2 = null;
   private Sprite gaugeBack = null;
   private Sprite gaugeFill = null;
   /**
    * Boss minions currently alive. A new spawn is allowed only while this is below 2, and the
    * count drops when a minion of types 8..14 dies on a level where isBossLevel holds.
    */
   private int minionCount;
   /**
    * Stays true once the shield state 9 has turned one enemy around. It is cleared when state 9 is
    * entered again, so each use of the shield deflects at most one enemy.
    */
   private boolean shieldUsed;
   /**
    * Read only in loadLevel. On a restart it keeps pickups of types 5..7 dead when their flag is
    * set, and on every other load it is reset to false.
    */
   private boolean[] pickedUp;
   private byte[] unitType;
   private short[] unitOwner;
   private boolean[] enemyOwned;
   /**
    * For enemy types 8..14, holds the time of the enemy's last attack (set by startAttack). Patrol
    * code waits 10000 ms after it before attacking again.
    */
   private long[] lastAttackTime;
   private short[] posX;
   private short[] posY;
   private byte[] velX;
   private byte[] velY;
   private boolean[] alive;
   private boolean[] facingLeft;
   /**
    * Per-slot behaviour state. Its meaning depends on unitType, and it selects the row of
    * animFrames. The player uses 0..13, and most other units use 0 for the active state and 1 for
    * an impact that ends them.
    */
   private byte[] state;
   /**
    * Set whenever a state is entered, so that updateUnits shows frame 0 for one tick instead of
    * advancing it, and skips the player's per-state transitions on that tick. It is cleared after
    * each slot moves.
    */
   private boolean[] stateChanged;
   private byte[] frameIndex;
   /**
    * Frame lists indexed [unitType][state][frameIndex]. Values from zero up are sprite cells.
    * Negative values pick effects in drawUnits: -50..-52 smoke, -40..-42 hit, -30..-32 fire,
    * -20..-22 bonus icon, -9 and -10 beam, and -100 the player's equipment attack pose. Other
    * negative values draw nothing. For example, the player in state 4 shows cells 8, 8, 9, 10, 10.
    * The length of each list also decides when updateUnits treats an animation as finished.
    */
   private byte[][][] animFrames = {
           {{0, 0, 0, 0, 0, 0, 3}, {1, 0, 2, 0}, {5, 4, 6, 4}, {7}, {8, 8, 9, 10, 10}, {11}, {12}, {13}, {14}, {-9, -10}, {-7, -8}, {-50, -51, -52, -52}, {-50, -51, -52, -52}, {-100, -100}},
           {{0}, {0}},
           {{0}, {1}, {2}},
           {{0}, {0}},
           {{0}},
           {{0}},
           {{0}},
           {{0}},
           {{3}, {1, 3, 2, 3}, {0, 0, 0, 0}, {3, -20, -21, -22, -22}, {1, 2}},
           {{3}, {2, 3}, {1, 0, 0, 0}, {3, -20, -21, -22, -22}, {2, 3}},
           {{2}, {1, 2}, {0, 0, 0, 0}, {2, -20, -21, -22, -22}, {0, 2}},
           {{2}, {1, 2}, {0, 0, 0, 0}, {2, -20, -21, -22, -22}, {1, 2}},
           {{1}, {0, 1}, {0, 0, 0, 0, 0, 0, 0, 0}, {1, -20, -21, -22, -22}, {0, 1}},
           {{1}, {0, 1}, {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {1, -20, -21, -22, -22}, {0, 1}},
           {{3}, {1, 3, 2, 3}, {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {3, -20, -21, -22, -22}, {1, 2}},
           {{3}, {2, 3}, {1, 1, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 3, -30, -30, -31, -32, -32}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}},
           {{3}, {2, 3}, {1, 1, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 3, -30, -31, -32, -32}, {1, 1, 1}},
           {{4}, {3, 4}, {0, 1, 0, 1, 0, 1, 0, 1}, {4, 4, -30, -31, -32, -32}, {1, 1, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}},
           {{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}, {-40, -41, -42, -42}},
           {{4, 4, 4}, {-40, -41, -42, -42}},
           {{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}, {-20, -21, -22, -22}},
           {{2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3}, {-40, -41, -42, -42}},
           {{4, 5, 6, 5, 6, 5, 6}, {-40, -41, -42, -42}},
           {{5, 6, 5, 6, 5, 6, 5, 6, 5, 6, 5, 6}, {-40, -41, -42, -42}},
           {{4, 5, 4, 5, 4, 5, 4, 5, 4, 5, 4, 5}, {-40, -41, -42, -42}},
           {{0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1}, {-40, -41, -42, -42}},
           {{0, 1, 2}, {-40, -41, -42, -42}},
           {{0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1}, {-40, -41, -42, -42}},
           {{0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1}, {-40, -41, -42, -42}},
           {{5}, {-20, -21, -22, -22}},
           {{-50, -50, -51, -51}}
   };
   /**
    * Sizes of layer-3 rectangles, with their right and bottom edges worked out at load time. For
    * example, x 100 and width 40 store 140 in boxRight, so overlap tests need no addition.
    */
   private short[] boxWidths;
   private short[] boxHeights;
   private short[] boxRight;
   private short[] boxBottom;
   /**
    * Up to 16 falling platforms, each stored with the time it was stepped on. Two seconds later
    * updateUnits gives the target slot a downward speed of 6, and it dies once below the level.
    */
   private long[] fallTimes;
   private int[] fallTargets;
   private boolean[] fallActive;
   /**
    * Indexed by spawner direction 0..4. The full pair offsets a spawner's shot from the spawner,
    * and half of it places the muzzle flash. For example, direction 3 puts the shot at +20,-20 and the
    * flash at +10,-10.
    */
   private byte[][] spawnShotOffsets = {{-20, 0}, {-20, -20}, {0, -20}, {20, -20}, {20, 0}};
   /**
    * Per-tick velocity of a spawner shot, indexed by the same direction. For example, direction 0
    * sends the shot 8 pixels left each tick.
    */
   private final byte[][] spawnShotSpeeds = {{-8, 0}, {-8, -8}, {0, -8}, {8, -8}, {8, 0}};
   /**
    * Spawner table built by loadLevel from the type-1 units. Each entry holds a direction
    * (spawnDirection), a tracking flag, the spawner's slot and its last firing time.
    */
   private byte[] spawnDirection;
   private boolean[] spawnTracking;
   private int[] spawnSlot;
   private long[] spawnTime;
   private int spawnerCount;
   /**
    * Set when 100 coins turn into a life. For 6 ticks it makes drawUnits show a cell above the
    * player that rises one pixel per tick.
    */
   private boolean extraLifeShown;
   private int extraLifeTimer;
   /**
    * Slot of the player. loadTrack sets it to the last layer-2 record whose frame byte is 0;
    * almost every method indexes the per-slot arrays with it.
    */
   private int playerIndex;
   /**
    * Time the player entered state 1. After 800 ms updateUnits switches to state 2, at speed 6.
    */
   private long walkStart;
   /**
    * Horizontal speed picked when state 6 is entered and applied when state 7 starts, so the
    * direction of a jump is fixed during the wind-up.
    */
   private byte nextVelocity;
   /**
    * Player position and velocity copied in updateUnits before this tick's movement.
    * sweepCollision uses them as the start of the swept path, and a landing uses them to find the
    * x where the path met the top edge.
    */
   private int lastX;
   private int lastY;
   private int lastVelX;
   private int lastVelY;
   /**
    * Jump direction requested by the key handler: 0 straight up, 1 to the left, 2 to the right.
    * setState reads it when entering state 6.
    */
   private int jumpDirection;
   /**
    * Advanced once per tick by the player's update and wrapped at 100. Its parity drives blinking
    * and flicker, and its value mod 4 picks the running shadow phase.
    */
   private int animTick;
   private boolean invulnerable;
   private long invulnerableStart;
   /**
    * A box from 7 left to 31 right and from 20 above to 50 below the player's position, refreshed
    * every tick before resolveCollisions. Only walls overlapping it get the full swept test.
    */
   private int nearLeft;
   private int nearRight;
   private int nearTop;
   private int nearBottom;
   /**
    * Cleared by setCommand and set once the key has been handled. Most keys act once per press,
    * while movement and jump keys are handled every tick the key stays latched.
    */
   private boolean inputHandled;
   /**
    * Equipment carried by the player: 0 is none, and 2..8 come from picking up enemy types 8..14
    * (type minus 6). The value indexes attackFrames, attackOffsets and bossDamage directly, and
    * frameOffsets and frameRects as kind minus 1.
    */
   public int playerKind;
   private Sprite smokeEffect;
   private Sprite beamEffect;
   private Sprite attackSprite;
   private Sprite shadowSprite;
   /**
    * Source rectangles {x, y, w, h} in shadowSprite for running phases 0..3. When the player faces
    * left, half the sprite width is added to x, so the mirrored half of the sheet is used.
    */
   private int[][] shadowRects = {{0, 20, 8, 8}, {0, 10, 12, 10}, {5, 0, 8, 10}, {0, 0, 5, 5}};
   /**
    * Pairs of screen offsets for the running shadow, one per phase. The first eight numbers are
    * for facing right and the last eight for facing left. For example, facing right in phase 1
    * reads entries 2 and 3, giving -10 and 6.
    */
   private int[] shadowOffsets = {-3, 13, -10, 6, -13, 3, -16, 1, 17, 13, 21, 6, 27, 3, 33, 1};
   /**
    * Shield box {dx, dy, w, h} relative to the player while in state 9. Row 0 faces right and row
    * 1 faces left, so the box is always in front of the player.
    */
   private int[][] shieldBoxes = {{20, -4, 24, 20}, {-22, -4, 24, 20}};
   /**
    * Index into attackFrames for the player's kind. It goes up once per tick in state 13, and the
    * attack ends one entry before the end of the list.
    */
   private int comboStep;
   private int attackSlot;
   /**
    * True when no player attack is in flight, and required for a new attack to start. setState(13)
    * clears it, and it is set again whenever the player's attack slot is found dead.
    */
   private boolean attackReady;
   /**
    * Set when an attack is started in the air, so state 13 can be entered only once per jump.
    * Entering state 6 resets it.
    */
   private boolean airAttackUsed;
   /**
    * Pose per comboStep for each player kind. -2 draws nothing, -1 draws the bare player cell 0,
    * -11 and -12 are mapped to rectangles 1 and 2, and other values are rectangle indices into
    * frameRects[kind - 1].
    */
   private int[][] attackFrames = {{0}, {0}, {-11, -12, -12, -11}, {2, 3, 3, -1}, {2, 3, 3}, {4, 5, 5}, {-1, -1, -1, -1, -1, -1, -1}, {4, 4, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2}, {3, 3, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2}};
   /**
    * Offsets {dx, dy} for each attack pose, indexed [playerKind][facing left ? 1 : 0][pose * 2].
    * Kinds with no drawn pose hold empty rows.
    */
   private int[][][] attackOffsets = {
           new int[0][], new int[0][], {{0, 0, 5, 2, 5, 2}, {0, 0, 5, 2, 5, 2}}, {{0, 0, 0, 0, -4, -10, 2, 2}, {0, 0, 0, 0, 5, -10, 2, 2}},
           {{0, 0, 0, 0, 0, 2, 0, 1}, {0, 0, 0, 0, 3, 2, 3, 1}}, {{0, 0, 0, 0, 0, 0, 0, 0, -2, -6, 5, -1}, {0, 0, 0, 0, 0, 0, 0, 0, 2, -6, -3, -1}},
           new int[0][], {{0, 0, 0, 0, 0, 0, 0, 0, 2, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 1, 0}},
           {{0, 0, 0, 0, 0, 0, 2, 0}, {0, 0, 0, 0, 0, 0, -6, 0}}
   };
   /**
    * Source rectangles {x, y, w, h}. Row 0 serves beamEffect and equipment kind 1, rows 1..7 serve
    * attack types 18..24 (type minus 17), and row kind minus 1 serves equipment drawn on the
    * player.
    */
   private int[][][] frameRects = {
           {{0, 0, 21, 17}, {21, 0, 17, 6}, {21, 6, 17, 6}, {0, 31, 16, 6}, {0, 37, 16, 6}, {21, 38, 14, 6}, {35, 38, 14, 6}, {0, 17, 10, 14}, {10, 20, 28, 20}, {38, 0, 39, 20}, {38, 20, 40, 20}},
           {{0, 0, 14, 7}, {1, 7, 12, 13}, {14, 0, 16, 19}, {6, 20, 8, 13}, {14, 20, 8, 13}},
           {{0, 0, 18, 22}, {0, 26, 21, 21}, {21, 0, 23, 30}, {23, 30, 17, 19}, {44, 16, 28, 28}},
           {{0, 0, 18, 9}, {0, 9, 18, 9}, {18, 0, 21, 19}, {39, 0, 21, 19}, {60, 7, 5, 6}},
           {{16, 0, 19, 19}, {35, 0, 17, 18}, {0, 0, 16, 8}, {0, 8, 16, 8}, {0, 18, 24, 26}, {24, 23, 22, 21}},
           {{41, 0, 19, 12}, {41, 12, 19, 12}, {41, 24, 16, 12}, {41, 36, 16, 12}, {0, 7, 33, 27}, {0, 34, 42, 27}, {0, 61, 45, 26}},
           {{0, 20, 14, 13}, {40, 32, 14, 13}, {14, 32, 13, 13}, {27, 32, 13, 13}, {0, 0, 21, 20}, {21, 0, 31, 28}, {52, 0, 30, 26}},
           {{0, 0, 17, 9}, {2, 10, 13, 9}, {4, 20, 8, 8}, {16, 5, 28, 21}, {45, 0, 26, 14}, {44, 14, 29, 20}}
   };
   /**
    * Triples {rect, dx, dy} for each player body frame, one row per equipment kind minus 1. A
    * frame reads the triple at frame * 3, plus 48 when facing left, and a rect of -1 draws no
    * equipment.
    */
   private int[][] frameOffsets = {
           {1, 3, 0, 3, 4, 1, 5, 4, 1, 1, 3, 0, 1, 4, 1, 3, 5, 2, 5, 6, 2, 1, 5, 2, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 1, 2, 1, 1, 4, -2, 1, 5, -1, -1, 0, 0, 1, 4, 0, 3, 4, 1, 5, 6, 1, 1, 4, 0, 1, 3, 1, 3, 3, 2, 5, 4, 2, 1, 2, 2, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 1, 5, 1, 1, 3, -2, 1, 2, -1, -1, 0, 0},
           {0, 5, 3, 0, 5, 4, 0, 4, 4, 0, 5, 3, 0, 6, 3, 0, 6, 4, 0, 6, 4, 0, 7, 5, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 5, 3, 0, 6, 0, 0, 7, 1, -1, 0, 0, 0, 5, 3, 0, 5, 4, 0, 6, 4, 0, 5, 3, 0, 4, 3, 0, 4, 4, 0, 4, 4, 0, 3, 5, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 5, 3, 0, 4, 0, 0, 3, 1, -1, 0, 0},
           {1, -1, -2, 1, -2, -1, 0, 1, -2, 1, -1, -2, 1, 1, 0, 1, 0, 1, 0, 2, 1, 1, 1, 1, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 1, -2, 0, 1, 0, -3, 1, 1, -2, -1, 0, 0, 1, 4, -2, 1, 5, -1, 0, 6, -2, 1, 4, -2, 1, 2, 0, 1, 3, 1, 0, 5, 1, 1, 2, 1, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 1, 5, 0, 1, 3, -3, 1, 2, -2, -1, 0, 0},
           {0, 1, 4, 0, 1, 5, 1, 0, 5, 0, 1, 4, 0, 2, 5, 0, 2, 6, 1, 2, 6, 0, 3, 6, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, 5, 0, 2, 2, 0, 3, 3, -1, 0, 0, 0, 5, 4, 0, 5, 5, 1, 6, 5, 0, 5, 4, 0, 4, 5, 0, 4, 6, 1, 4, 6, 0, 3, 6, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 6, 5, 0, 4, 2, 0, 3, 3, -1, 0, 0},
           {0, -2, -2, 0, -1, -1, 1, -2, -1, 0, -2, -2, 0, -1, -1, 0, 0, 0, 1, 0, 0, 0, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, -3, -1, 1, -1, -4, 1, 0, -3, -1, 0, 0, 0, 7, -2, 0, 6, -1, 1, 9, -1, 0, 7, -2, 0, 6, -1, 0, 5, 0, 1, 7, 0, 0, 5, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 8, -1, 1, 6, -4, 1, 5, -3, -1, 0, 0},
           {0, 1, -1, 0, 2, 0, 2, 2, 0, 0, 1, -1, 0, 2, 0, 0, 3, 1, 2, 4, 1, 0, 3, 1, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, 0, 0, 2, -3, 0, 3, -2, -1, 0, 0, 0, 4, -1, 0, 3, 0, 2, 6, 0, 0, 4, -1, 0, 3, 0, 0, 2, 1, 2, 4, 1, 0, 2, 1, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 5, 0, 0, 3, -3, 0, 2, -2, -1, 0, 0},
           {0, 5, -3, 0, 5, -2, 2, 5, -3, 0, 5, -3, 0, 6, -2, 0, 6, -1, 2, 6, -2, 0, 7, -1, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 4, -2, 0, 6, -5, 0, 7, -4, -1, 0, 0, 0, 5, -3, 0, 5, -2, 2, 5, -3, 0, 5, -3, 0, 4, -2, 0, 4, -1, 2, 4, -2, 0, 3, -1, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 6, -2, 0, 4, -5, 0, 3, -4, -1, 0, 0},
           {0, 5, 5, 0, 5, 6, 1, 8, 6, 0, 5, 5, 0, 6, 6, 0, 6, 7, 2, 12, 6, 0, 7, 7, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 4, 6, 0, 6, 3, 0, 7, 4, -1, 0, 0, 0, 2, 5, 0, 2, 6, 1, 3, 6, 0, 2, 5, 0, 1, 6, 0, 1, 7, 2, 4, 6, 0, 0, 7, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 3, 6, 0, 1, 3, 0, 0, 4, -1, 0, 0}
   };
   /**
    * State entered when a key is released, indexed by the current state. -1 leaves the state
    * unchanged, because setState returns at once for negative values. For example, releasing
    * during state 2 gives state 3 and then 0 on the next tick.
    */
   private final int[] releaseStates = {0, 0, 3, 0, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1};
   /**
    * Hit boxes indexed by unitType 0..30: boxLeft and boxTop offset the box from the unit
    * position, and boxW and boxH give its size. Entry 0 is the player's box.
    */
   private byte[] boxLeft = {7, 0, 0, 0, 0, 0, 0, 0, 5, 8, 1, 3, 0, 3, 2, 4, 6, 4, 0, 1, 0, 1, 6, 5, 3, 4, 2, 4, 3, 11, 0};
   private byte[] boxTop = {7, 10, 11, 2, 0, 0, 0, 0, 4, 9, 0, 2, 0, 1, 3, 1, 12, 12, 0, 1, 0, 1, 2, 3, 3, 4, 7, 2, 3, 10, 0};
   private byte[] boxW = {11, 21, 21, 25, 19, 15, 14, 13, 13, 9, 10, 14, 15, 14, 14, 21, 30, 18, 11, 25, 8, 14, 29, 21, 22, 11, 22, 18, 32, 8, 0};
   private byte[] boxH = {13, 10, 20, 9, 18, 12, 13, 13, 14, 17, 19, 19, 19, 17, 15, 26, 30, 29, 12, 25, 8, 6, 24, 21, 13, 11, 23, 14, 18, 8, 0};
   /**
    * Start record remembered from the previous frame for layers 0 and 1, so drawUnitRange scans
    * only from where the view moved.
    */
   private int layer0Start;
   private int layer1Start;
   private int cameraX;
   /**
    * 1 when the camera moved left last tick, 2 when it moved right, 0 when it stayed.
    * drawUnitRange uses it to decide which way to move its cached start record.
    */
   private int cameraDir;
   private int cameraY;
   private int cameraRight;
   /**
    * Score for each enemy or boss that dies, indexed by unitType minus 8. For example, type 13 is
    * worth 1000.
    */
   private final int[] bonusScores = {10, 20, 40, 40, 50, 100, 100, 1000, 2000, 5000};
   /**
    * Lives given at the start of each level, indexed by level minus 1.
    */
   public static byte[] levelLives = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6};
   /**
    * Health taken from a boss per hit, indexed by playerKind. With kind 3 (40), a boss with 200
    * health falls after 5 hits. Kinds 0 and 1 cost nothing.
    */
   private int[] bossDamage = {0, 0, 20, 40, 30, 25, 35, 25, 25};
   private final int[] bossHealthTable = {200, 300, 450};
   public int score;
   public byte lives;
   public byte continues;
   public byte coins;
   public int savedScore;
   public int savedKind;
   public byte savedCoins;
   private long levelStartTime;
   public boolean showingIntro;
   /**
    * One title per level, indexed by selectedLevel minus 1 and drawn on the intro card.
    */
   private String[] levelNames = {"\u0423\u0440\u043e\u0432\u0435\u043d\u044c 1",
           "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 2", "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 3",
           "\u0427\u0435\u0442\u0432\u0435\u0440\u0442\u0430\u044f \u043e\u0442",
           "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 5", "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 6",
           "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 7", "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 8",
           "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 9", "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 10",
           "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 11", "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 12",
           "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 13", "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 14",
           "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 15"};
   /**
    * One sound resource path per level, in the same order as levelNames.
    */
   public String[] musicFiles = {"/1.mid", "/1.mid", "/1.mid", "/1.mid", "/boss.mid", "/2.mid", "/2.mid", "/2.mid", "/2.mid", "/boss.mid", "/3.mid", "/3.mid", "/3.mid", "/3.mid", "/boss.mid"};
   private String scoreLabel = "\u041e\u0446\u0435\u043d\u043a\u0430:";
   private boolean paused;
   /**
    * Row of the pause menu, 0..4. render and selectMenuItem map rows to menuItems in the same way.
    */
   private int menuCursor;
   private String[] menuItems = {"\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u043a \u0438\u0433\u0440\u0435",
           "\u0420\u0435\u0441\u0442\u0430\u0440\u0442", "\u041f\u043e\u043c\u043e\u0449\u044c",
           "\u0417\u0432\u0443\u043a: \u0414\u0430", "\u0417\u0432\u0443\u043a: \u041d\u0435\u0442",
           "\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e"};
   private boolean failShown;
   private long failTime;
   private String failText = "\u041f\u0440\u043e\u0432\u0430\u043b";
   private boolean clearShown;
   private boolean finalShown;
   /**
    * Time the clear or final overlay appeared. update closes the overlay 8000 ms later, or after
    * 1000 ms if key -5 is latched.
    */
   private long overlayTime;
   private String clearText = "\u041f\u043e\u0437\u0434\u0440\u0430\u0432\u043b\u044f\u0435\u043c!!!";
   private String finalText = "\u041f\u043e\u0437\u0434\u0440\u0430\u0432\u043b\u044f\u0435\u043c!!!";
   private Image finalImage = null;
   /**
    * Key code latched by setCommand and read by update. releaseCommand resets it to 0 when the key is
    * released.
    */
   public int pendingCommand;
   /**
    * The final image opens over fadeSteps frames. fadeStep counts up once per render until it
    * reaches fadeSteps.
    */
   private int fadeSteps = 5;
   private int fadeStep;
   /**
    * True while the help scroller covers the pause menu. Key -7 or -5 closes it and returns to the
    * menu rows.
    */
   private boolean helpShown;

   /**
    * Loads the sprites shared by every level and allocates 128 entries per unit array and 16 per
    * slot or spawner table. fireEffect and attackSprite start as null and are assigned when
    * needed.
    */
   public LevelScreen(GameCanvas game) {
      this.game = game;
      this.assets = UiUtil.getInstance();
      this.background = new Sprite(this.assets, this.assets.pak3Path, 13);
      this.hudBar = new Sprite(this.assets, this.assets.pak1Path, 8);
      this.lifeIcon = new Sprite(this.assets, this.assets.pak3Path, 9);
      this.bonusIcon = new Sprite(this.assets, this.assets.pak1Path, 35);
      this.fireEffect = null;
      this.hitEffect = new Sprite(this.assets, this.assets.pak1Path, 40);
      this.smokeEffect = new Sprite(this.assets, this.assets.pak1Path, 34);
      this.beamEffect = new Sprite(this.assets, this.assets.pak1Path, 33);
      this.attackSprite = null;
      this.shadowSprite = new Sprite(this.assets, this.assets.pak1Path, 42);
      this.xCoords = new short[4][];
      this.yCoords = new short[4][];
      this.unitFrames = new byte[3][];
      this.pickedUp = new boolean[128];
      this.unitType = new byte[128];
      this.unitOwner = new short[128];
      this.enemyOwned = new boolean[128];
      this.lastAttackTime = new long[128];
      this.posX = new short[128];
      this.posY = new short[128];
      this.velX = new byte[128];
      this.velY = new byte[128];
      this.alive = new boolean[128];
      this.facingLeft = new boolean[128];
      this.state = new byte[128];
      this.stateChanged = new boolean[128];
      this.frameIndex = new byte[128];
      this.fallTimes = new long[16];
      this.fallTargets = new int[16];
      this.fallActive = new boolean[16];
      this.spawnDirection = new byte[16];
      this.spawnTracking = new boolean[16];
      this.spawnSlot = new int[16];
      this.spawnTime = new long[16];
   }

   public final void startInvulnerable() {
      // The 2000 ms window starts now. updateUnits clears the flag once it has passed, and
      // takeHit and drawUnits read the flag.
      this.invulnerable = true;
      this.invulnerableStart = System.currentTimeMillis();
   }

   private final boolean isBossLevel() {
      // True on levels 5, 10 and 15 (the multiples of 5 up to 15). Those are the levels that
      // loadLevel gives a boss health gauge, which render then draws.
      return this.game.selectedLevel % 5 == 0 ? true : false;
   }

   /**
    * Prepares a level. When keepProgress is false, the full level record is parsed: header, sprite
    * mask, layers 0..2 as 5-byte records, then layer 3 as 8-byte rectangles. When it is true (a
    * restart after losing a life), the parsed data is reused and only units, spawners and timers
    * are reset. The attack and drawing caches are always reset first.
    */
   public final void loadLevel(String pakPath, int levelIndex, boolean keepProgress) {
      this.attackReady = true;
      this.attackSlot = 0;
      this.layer0Start = 0;
      this.layer1Start = 0;
      if (!keepProgress) {
         // Header fields are little-endian: width at byte 2, height at 4, four layer counts at
         // 6..12, and a 32-bit sprite mask at 14. The first layer record starts at byte 18.
         byte[] data = this.assets.loadPakData(pakPath, levelIndex);
         this.levelWidth = UiUtil.readShortLE(2, data);
         this.levelHeight = UiUtil.readShortLE(4, data);
         this.levelHeight = 320;
         this.layer0Count = UiUtil.readShortLE(6, data);
         this.layer1Count = UiUtil.readShortLE(8, data);
         this.layer2Count = UiUtil.readShortLE(10, data);
         this.layer3Count = UiUtil.readShortLE(12, data);
         // Bit n set means unit type n appears in this level. For example, a mask of 0x101 loads
         // sprites for types 0 and 8.
         int spriteMask = UiUtil.readIntLE(14, data);

         for (int type = 0; type < 18; ++type) {
            if ((spriteMask & 1 << type) != 0) {
               if (this.unitSprites[type] == null) {
                  this.unitSprites[type] = new Sprite(this.assets, this.assets.pak1Path, type + 1);
               }

               // Types 8..14 also have an attack sprite (resource type + 18). When one of them
               // matches the carried equipment (type - 6 == playerKind), it becomes the sprite for
               // drawing that equipment.
               if (type >= 8 && type <= 14) {
                  if (this.unitAttackSprites[type] == null) {
                     this.unitAttackSprites[type] = new Sprite(this.assets, this.assets.pak1Path, type + 18);
                  }

                  if (this.playerKind == type - 6) {
                     this.attackSprite = this.unitAttackSprites[type];
                  }
               }
            } else {
               this.unitSprites[type] = null;
               // A type missing from this level keeps its attack sprite only if the player carries
               // the matching kind, so the equipment can still be drawn.
               if (this.playerKind >= 2 && this.playerKind == type - 6) {
                  if (this.unitAttackSprites[type] == null) {
                     this.unitAttackSprites[type] = new Sprite(this.assets, this.assets.pak1Path, type + 18);
                  }

                  this.attackSprite = this.unitAttackSprites[type];
               } else {
                  this.unitAttackSprites[type] = null;
               }
            }
         }

         // Each call returns the offset just past its records, so the layers must be read in this
         // order. Layer 2 is allocated at 128 entries so spawned units can store their anchors in
         // it.
         int offset = this.loadTrack(0, this.layer0Count, data, 18, false);
         offset = this.loadTrack(1, this.layer1Count, data, offset, false);
         offset = this.loadTrack(2, this.layer2Count, data, offset, true);
         short count = this.layer3Count;
         this.xCoords[3] = new short[count];
         this.yCoords[3] = new short[count];
         this.boxWidths = new short[count];
         this.boxHeights = new short[count];
         this.boxRight = new short[count];
         this.boxBottom = new short[count];

         // Each wall record is x, y, width, height as 16-bit little-endian values. The right and
         // bottom edges are precomputed for the overlap tests in resolveCollisions.
         for (int i = 0; i < count; ++i) {
            this.xCoords[3][i] = (short) ((data[offset + 1] & 255) << 8 | data[offset + 0] & 255);
            offset += 2;
            this.yCoords[3][i] = (short) ((data[offset + 1] & 255) << 8 | data[offset + 0] & 255);
            offset += 2;
            this.boxWidths[i] = (short) ((data[offset + 1] & 255) << 8 | data[offset + 0] & 255);
            offset += 2;
            this.boxHeights[i] = (short) ((data[offset + 1] & 255) << 8 | data[offset + 0] & 255);
            offset += 2;
            this.boxRight[i] = (short) (this.xCoords[3][i] + this.boxWidths[i]);
            this.boxBottom[i] = (short) (this.yCoords[3][i] + this.boxHeights[i]);
         }
      }

      // The spawner table is rebuilt on every load, restarts included, so spawner timers and
      // directions start over.
      this.spawnerCount = 0;

      int unit;
      for (unit = 0; unit < this.layer2Count; ++unit) {
         this.unitType[unit] = (byte) (this.unitFrames[2][unit] & 31);
         if (this.unitType[unit] == 1) {
            // the upper three bits hold the spawner direction, 5 means it aims at the player
            byte direction = (byte) ((this.unitFrames[2][unit] & 224) >> 5);
            this.spawnTracking[this.spawnerCount] = direction == 5;
            this.spawnDirection[this.spawnerCount] = direction == 5 ? (byte) 0 : direction;
            this.spawnSlot[this.spawnerCount] = unit;
            this.spawnTime[this.spawnerCount] = 0L;
            ++this.spawnerCount;
         }

         // unitOwner -1 and lastAttackTime 0 let every enemy attack at once, because the 10000 ms check
         // in patrol compares against time 0.
         this.unitOwner[unit] = -1;
         this.lastAttackTime[unit] = 0L;
         this.posX[unit] = this.xCoords[2][unit];
         this.posY[unit] = this.yCoords[2][unit];
         this.velX[unit] = 0;
         this.velY[unit] = 0;
         // On a restart, pickups of types 5..7 whose pickedUp flag is set stay dead. Every other
         // unit comes back at its loaded position.
         if (keepProgress && this.unitType[unit] >= 5 && this.unitType[unit] <= 7) {
            if (this.pickedUp[unit]) {
               this.alive[unit] = false;
            }
         } else {
            this.pickedUp[unit] = false;
            this.alive[unit] = true;
         }

         this.facingLeft[unit] = false;
         this.state[unit] = 0;
         this.stateChanged[unit] = false;
         this.frameIndex[unit] = 0;
      }

      // Slots after the loaded units are freed, so spawn routines can use them.
      for (; unit < 128; ++unit) {
         this.alive[unit] = false;
      }

      // On level 14, slot 50 starts dead whatever the level data says.
      if (this.game.selectedLevel == 14) {
         this.alive[50] = false;
      }

      for (int slot = 0; slot < 16; ++slot) {
         this.fallActive[slot] = false;
      }

      this.extraLifeShown = false;
      this.failShown = false;
      this.clearShown = false;
      this.finalShown = false;
      this.extraLifeTimer = 0;
      this.animTick = 0;
      this.fadeStep = 0;
      // The camera jumps straight to its target at load, instead of moving 8 pixels per tick as it
      // does in update.
      this.cameraX = this.computeViewX();
      this.cameraY = this.computeViewY();
      this.cameraRight = this.cameraX + 240;
      this.pendingCommand = 0;
      this.showingIntro = true;
      this.paused = false;
      this.levelStartTime = System.currentTimeMillis();
      // Boss levels set the boss health and load the skill sprites, plus the sprites of the minion
      // types that boss logic can spawn (12, 8 and 11, 9 and 10), because the level mask may not
      // include them.
      switch (this.game.selectedLevel) {
         case 5:
            this.health = this.bossHealthTable[0];
            this.skillSprite1 = new Sprite(this.assets, this.assets.pak1Path, 37);
            if (this.unitSprites[12] == null) {
               this.unitSprites[12] = new Sprite(this.assets, this.assets.pak1Path, 13);
            }

            if (this.unitAttackSprites[12] == null) {
               this.unitAttackSprites[12] = new Sprite(this.assets, this.assets.pak1Path, 30);
            }
            break;
         case 10:
            this.health = this.bossHealthTable[1];
            this.skillSprite1 = new Sprite(this.assets, this.assets.pak1Path, 37);
            this.skillSprite2 = new Sprite(this.assets, this.assets.pak1Path, 41);
            if (this.unitSprites[8] == null) {
               this.unitSprites[8] = new Sprite(this.assets, this.assets.pak1Path, 9);
            }

            if (this.unitAttackSprites[8] == null) {
               this.unitAttackSprites[8] = new Sprite(this.assets, this.assets.pak1Path, 26);
            }

            if (this.unitSprites[11] == null) {
               this.unitSprites[11] = new Sprite(this.assets, this.assets.pak1Path, 12);
            }

            if (this.unitAttackSprites[11] == null) {
               this.unitAttackSprites[11] = new Sprite(this.assets, this.assets.pak1Path, 29);
            }
            break;
         case 15:
            this.health = this.bossHealthTable[2];
            this.skillSprite1 = new Sprite(this.assets, this.assets.pak1Path, 38);
            this.skillSprite2 = new Sprite(this.assets, this.assets.pak1Path, 39);
            if (this.unitSprites[9] == null) {
               this.unitSprites[9] = new Sprite(this.assets, this.assets.pak1Path, 10);
            }

            if (this.unitAttackSprites[9] == null) {
               this.unitAttackSprites[9] = new Sprite(this.assets, this.assets.pak1Path, 27);
            }

            if (this.unitSprites[10] == null) {
               this.unitSprites[10] = new Sprite(this.assets, this.assets.pak1Path, 11);
            }

            if (this.unitAttackSprites[10] == null) {
               this.unitAttackSprites[10] = new Sprite(this.assets, this.assets.pak1Path, 28);
            }
            break;
         default:
            break;
      }

      // On boss levels the gauge maximum, minion count, hit cooldown and boss timers are reset. On
      // other levels the skill and gauge sprites are dropped.
      switch (this.game.selectedLevel) {
         case 5:
         case 10:
         case 15:
            this.maxHealth = this.health;
            this.minionCount = 0;
            this.hitCooldown = false;
            this.lastHitTime = 0L;
            this.lastSpecialTime = 0L;
            this.lastSpawnTime = 0L;
            this.lastVolleyTime = 0L;
            this.gaugeBack = new Sprite(this.assets, this.assets.pak3Path, 15);
            this.gaugeFill = new Sprite(this.assets, this.assets.pak3Path, 16);
            break;
         default:
            this.skillSprite1 = null;
            this.skillSprite2 = null;
            this.gaugeBack = null;
            this.gaugeFill = null;
            break;
      }

      // Enemy and drop lists kept by the canvas are emptied and capped at 20 and 4, with the play
      // area height set to levelHeight.
      this.game.resetEnemies();
      this.game.setEnemyLimit(20);
      this.game.setFloor(0, this.levelHeight);
      this.game.resetBubbles();
      this.game.setBubbleLimit(4);
   }

   /**
    * Keeps the player's centre one third of the way in from the left edge when facing right, or
    * two thirds when facing left. For example, posX 500, cell width 40, facing right gives 500 +
    * 20 - 80 = 440, passed through UiUtil.clamp with bounds 0 and levelWidth - 240.
    */
   private int computeViewX() {
      int target = this.posX[this.playerIndex] + this.unitSprites[0].cellWidth / 2 - (this.facingLeft[this.playerIndex] ? 2 : 1) * 240 / 3;
      return UiUtil.clamp(target, 0, this.levelWidth - 240);
   }

   private int computeViewY() {
      // Centres the player vertically. Because loadLevel fixes levelHeight at 320, the clamp range
      // is 0..0 and the result is always 0.
      int target = this.posY[this.playerIndex] + this.unitSprites[0].cellHeight / 2 - 160;
      return UiUtil.clamp(target, 0, this.levelHeight - 320);
   }

   private void toggleFacing() {
      this.facingLeft[this.playerIndex] = !this.facingLeft[this.playerIndex];
   }

   public final boolean canAct() {
      // False while the player is in state 4 (entered when the last continue is used) or state 5
      // (the upward exit after which the level restarts or the game ends). In those states input
      // and collisions are skipped.
      return this.state != null && this.state[this.playerIndex] != 4 && this.state[this.playerIndex] != 5 ? true : false;
   }

   /**
    * Enters player state val, sets the matching velocity, and restarts the animation. Negative
    * values are ignored. In state 4 only a move to 5 is accepted, and in state 5 nothing is
    * accepted. The new state is stored last, so branches below still see the previous state.
    */
   public final void setState(int val) {
      if (val < 0) {
         return;
      }

      if (this.state[this.playerIndex] == 4 && val != 5 || this.state[this.playerIndex] == 5) {
         return;
      }

      this.frameIndex[this.playerIndex] = 0;
      switch (val) {
         case 0:
         case 4:
         case 9:
            this.velX[this.playerIndex] = 0;
            this.velY[this.playerIndex] = 0;
            if (val == 9) {
               this.shieldUsed = false;
            }
            break;
         case 1:
            // Walking speed is 4. walkStart is recorded so updateUnits can switch to running
            // after 800 ms.
            this.velX[this.playerIndex] = this.facingLeft[this.playerIndex] ? (byte) -4 : (byte) 4;
            this.velY[this.playerIndex] = 0;
            this.walkStart = System.currentTimeMillis();
            break;
         case 2:
         case 3:
            this.velX[this.playerIndex] = this.facingLeft[this.playerIndex] ? (byte) -6 : (byte) 6;
            this.velY[this.playerIndex] = 0;
            break;
         // Losing the last continue ends here. A life is taken, continues are cleared, and the
         // player rises 6 pixels per tick, which update continues until posY reaches 0.
         case 5:
            this.continues = 0;
            --this.lives;
            this.velX[this.playerIndex] = 0;
            this.velY[this.playerIndex] = -6;
            break;
         // Jump wind-up. jumpDirection turns the player and picks the horizontal speed for the coming
         // jump: 4 from standing, walking or shielding, 6 from running or stopping. From state 10
         // neither branch matches, so the previous nextVelocity is kept.
         case 6:
            this.airAttackUsed = false;
            switch (this.jumpDirection) {
               case 0:
                  this.nextVelocity = 0;
                  break;
               case 1:
                  if (!this.facingLeft[this.playerIndex]) {
                     this.toggleFacing();
                  }

                  if (this.state[this.playerIndex] == 0 || this.state[this.playerIndex] == 1 || this.state[this.playerIndex] == 9) {
                     this.nextVelocity = -4;
                  }

                  if (this.state[this.playerIndex] == 2 || this.state[this.playerIndex] == 3) {
                     this.nextVelocity = -6;
                  }
                  break;
               case 2:
                  if (this.facingLeft[this.playerIndex]) {
                     this.toggleFacing();
                  }

                  if (this.state[this.playerIndex] == 0 || this.state[this.playerIndex] == 1 || this.state[this.playerIndex] == 9) {
                     this.nextVelocity = 4;
                  }

                  if (this.state[this.playerIndex] == 2 || this.state[this.playerIndex] == 3) {
                     this.nextVelocity = 6;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 7:
            // Launch speed is -9, and updateUnits adds 1 per tick in states 7 and 8. That gives a
            // rise of 9 + 8 + ... + 1 = 45 pixels before velY reaches 0 and state 8 begins.
            this.velX[this.playerIndex] = this.nextVelocity;
            this.velY[this.playerIndex] = -9;
            break;
         case 13:
            // Starts the equipment attack as unit type playerKind + 16 (kind 2 gives 18, kind 8
            // gives 24). Kinds 7 and 8 take on the attack's speed and move with it, while the
            // others stand still.
            byte attackSpeed = this.spawnAttack(this.playerIndex, (byte) (this.playerKind + 16));
            if (this.playerKind != 7 && this.playerKind != 8) {
               this.velX[this.playerIndex] = 0;
            } else {
               this.velX[this.playerIndex] = attackSpeed;
            }

            this.velY[this.playerIndex] = 0;
            this.comboStep = 0;
            this.attackReady = false;
            break;
         default:
            break;
      }

      this.state[this.playerIndex] = (byte) val;
      this.stateChanged[this.playerIndex] = true;
   }

   /**
    * Reads count records of x, y (16-bit little-endian) and one frame byte into the given layer,
    * starting at byte index, and returns the index after the last record. When limit is set, the
    * arrays have 128 entries whatever the count.
    */
   private int loadTrack(int layer, int count, byte[] data, int index, boolean limit) {
      int size = limit ? 128 : count;
      this.xCoords[layer] = new short[size];
      this.yCoords[layer] = new short[size];
      this.unitFrames[layer] = new byte[size];

      for (int i = 0; i < count; ++i) {
         this.xCoords[layer][i] = (short) ((data[index + 1] & 255) << 8 | data[index + 0] & 255);
         index += 2;
         this.yCoords[layer][i] = (short) ((data[index + 1] & 255) << 8 | data[index + 0] & 255);
         index += 2;
         this.unitFrames[layer][i] = data[index] >= 0 ? data[index] : (byte) (data[index] + 256);
         ++index;
         // The player is the layer-2 record with frame byte 0. If there are several, the last one
         // wins.
         if (layer == 2 && this.unitFrames[layer][i] == 0) {
            this.playerIndex = i;
         }
      }

      return index;
   }

   /**
    * Draws the records of one scenery layer that fall within the view and returns the first record
    * drawn, which the caller stores for next frame. margin is how far, in pixels, a record may start
    * left of the camera and still be visible. firstSprite is added to each frame byte to index game.sprites.
    * The scans assume records are in ascending x order.
    */
   private int drawUnitRange(Graphics g, int layer, int record, int cap, int margin, int firstSprite) {
      int first = record;
      // Example: cameraX 300 with margin 53 gives edge 247, so records starting left of 247 are treated
      // as off screen.
      int edge = this.cameraX - margin;
      if (this.cameraDir != 0) {
         int i;
         // When the camera moved left, step back from the cached record while records are still at
         // or past the edge. When it moved right, step forward past records left of the edge and
         // then back one. When the camera stayed, the cached start is reused as it is.
         if (this.cameraDir == 1) {
            for (i = record; i > 0 && this.xCoords[layer][i] >= edge; --i) {
            }

            first = i;
         } else {
            for (i = record; i < cap && this.xCoords[layer][i] <= edge; ++i) {
            }

            first = i - 1 < 0 ? 0 : i - 1;
         }
      }

      // Drawing stops at the first record at or past the right edge of the view, so only on-screen
      // records are visited.
      for (int i = first; i < cap && this.xCoords[layer][i] < this.cameraRight; ++i) {
         this.game.sprites[this.unitFrames[layer][i] + firstSprite].drawCell(g, this.xCoords[layer][i] - this.cameraX, this.yCoords[layer][i] - this.cameraY, 0, false);
      }

      return first;
   }

   /**
    * Linear search of the spawner table for the slot. The returned direction is the cell a spawner is
    * drawn with, and 0 is returned when the slot is not a spawner.
    */
   private int getSpawnDirection(int unitIndex) {
      for (int i = 0; i < this.spawnerCount; ++i) {
         if (this.spawnSlot[i] == unitIndex) {
            return this.spawnDirection[i];
         }
      }

      return 0;
   }

   /**
    * Draws the running shadow, then every live slot in index order with its effects and equipment
    * layers, then the extra-life cue. Slot order decides which units appear in front, because
    * higher slots are drawn later.
    */
   private void drawUnits(Graphics g) {
      if (this.state[this.playerIndex] == 2 || this.state[this.playerIndex] == 3) {
         // Phase 0..3 picks both a shadowSprite rectangle and an offset pair. For example, facing
         // left in phase 2 reads shadowOffsets[12] and [13], which are 27 and 3.
         int phase = this.animTick % 4;
         int base = this.facingLeft[this.playerIndex] ? 8 : 0;
         int shadowX = this.posX[this.playerIndex] - this.cameraX + this.shadowOffsets[base + (phase << 1)];
         int shadowY = this.posY[this.playerIndex] - this.cameraY + this.shadowOffsets[base + (phase << 1) + 1];
         int flipOffset = this.facingLeft[this.playerIndex] ? this.shadowSprite.width / 2 : 0;
         this.shadowSprite.drawRegion(g, shadowX, shadowY, this.shadowRects[phase][0] + flipOffset, this.shadowRects[phase][1], this.shadowRects[phase][2], this.shadowRects[phase][3], false);
      }

      for (int unitIdx = 0; unitIdx < 128; ++unitIdx) {
         // blinking units skip every other tick
         if (this.alive[unitIdx] && ((unitIdx != this.playerIndex || !this.invulnerable) && (this.unitType[unitIdx] < 15 || this.unitType[unitIdx] > 17 || !this.hitCooldown) || this.animTick % 2 != 1)) {
            byte frame;
            try {
               // A state or frame index outside the lists takes the catch path: the slot is marked
               // dead and frame 0 is used for this draw.
               frame = this.animFrames[this.unitType[unitIdx]][this.state[unitIdx]][this.frameIndex[unitIdx]];
            } catch (Exception e) {
               frame = 0;
               this.alive[unitIdx] = false;
               e.printStackTrace();
            }

            boolean flip = this.facingLeft[unitIdx];
            // Start of this frame's triple in frameOffsets. Left-facing triples begin 48 entries
            // later, so frame 2 facing left reads entries 54..56.
            int offsetIndex = frame * 3 + (this.facingLeft[unitIdx] ? 48 : 0);
            int x = this.posX[unitIdx] - this.cameraX;
            int y = this.posY[unitIdx] - this.cameraY;
            // Negative frames are effects. The cell is the distance from the group's base, so -41
            // draws hitEffect cell 1 and -52 draws smokeEffect cell 2.
            switch (frame) {
               case -52:
               case -51:
               case -50:
                  this.smokeEffect.drawCell(g, x, y, -frame - 50, false);
                  break;
               case -42:
               case -41:
               case -40:
                  this.hitEffect.drawCell(g, x, y, -frame - 40, false);
                  break;
               case -32:
               case -31:
               case -30:
                  if (this.fireEffect == null) {
                     this.fireEffect = new Sprite(this.assets, this.assets.pak1Path, 36);
                  }

                  this.fireEffect.drawCell(g, x, y, -frame - 30, false);
                  // After the last fire cell the sprite is released, and the next fire frame loads
                  // it again.
                  if (frame == -32) {
                     this.fireEffect = null;
                  }
                  break;
               case -22:
               case -21:
               case -20:
                  this.bonusIcon.drawCell(g, x, y, -frame - 20, false);
                  break;
               case -10:
               case -9: {
                  // Beam frames draw rectangle 0 of row 0 as a base and then rectangle 9 or 10
                  // beside it, with both positions mirrored when the unit faces left.
                  this.beamEffect.drawRegion(g, this.facingLeft[unitIdx] ? x + 3 : x, y + 3, this.frameRects[0][0][0], this.frameRects[0][0][1], this.frameRects[0][0][2], this.frameRects[0][0][3], this.facingLeft[unitIdx]);
                  int rect = -frame;
                  this.beamEffect.drawRegion(g, this.facingLeft[unitIdx] ? x - 22 : x + 6, y - 4, this.frameRects[0][rect][0], this.frameRects[0][rect][1], this.frameRects[0][rect][2], this.frameRects[0][rect][3], this.facingLeft[unitIdx]);
                  break;
               }
               default:
                  break;
            }

            // From here on only body frames (zero or more) and the attack pose -100 are drawn.
            // Other effect frames have already been handled.
            if (frame >= 0 || frame == -100) {
               if (frame == -100) {
                  // The attack pose has no body frame, so it borrows the first triple for
                  // equipment placement.
                  offsetIndex = 0;
               }

               // equipment drawn behind the player
               if (this.unitType[unitIdx] == 0 && this.playerKind != 0) {
                  int kindIndex = this.playerKind - 1;
                  int rect = this.frameOffsets[kindIndex][offsetIndex];
                  if (rect >= 0 && frame != -100) {
                     int partX = x + this.frameOffsets[kindIndex][offsetIndex + 1];
                     int partY = y + this.frameOffsets[kindIndex][offsetIndex + 2];
                     switch (this.playerKind) {
                        case 3:
                        case 5:
                           this.attackSprite.drawRegion(g, partX, partY, this.frameRects[kindIndex][rect][0], this.frameRects[kindIndex][rect][1], this.frameRects[kindIndex][rect][2], this.frameRects[kindIndex][rect][3], this.facingLeft[unitIdx]);
                           break;
                        default:
                           break;
                     }
                  }
               }

               Sprite sprite;
               int cell;
               // Types 0..17 draw from their own sprite. A spawner (type 1) shows the cell for its
               // current direction instead of an animation frame.
               if (this.unitType[unitIdx] < 18) {
                  sprite = this.unitSprites[this.unitType[unitIdx]];
                  switch (this.unitType[unitIdx]) {
                     case 1:
                        cell = this.getSpawnDirection(unitIdx);
                        break;
                     default:
                        cell = frame;
                        break;
                  }
               } else {
                  switch (this.unitType[unitIdx]) {
                     case 18:
                     case 19:
                     case 20:
                     case 21:
                     case 22:
                     case 23:
                     // Attack units 18..24 draw a frameRects rectangle from the attack sprite of
                     // type minus 10, using row type minus 17. They skip horizontal culling and
                     // the equipment steps, and type 23 is never mirrored.
                     case 24: {
                        if (this.unitType[unitIdx] == 23) {
                           flip = false;
                        }

                        int rectSet = this.unitType[unitIdx] - 17;
                        this.unitAttackSprites[this.unitType[unitIdx] - 10].drawRegion(g, x, y, this.frameRects[rectSet][frame][0], this.frameRects[rectSet][frame][1], this.frameRects[rectSet][frame][2], this.frameRects[rectSet][frame][3], flip);
                        continue;
                     }
                     case 25:
                        this.skillSprite1.drawCell(g, x, y, frame, false);
                        continue;
                     case 26:
                        this.skillSprite2.drawCell(g, x, y, frame, false);
                        continue;
                     case 27: {
                        // For skills 27 and 28, facing left selects the cells 3 further on,
                        // because those sheets keep separate left-facing frames instead of being
                        // mirrored.
                        int shift = this.facingLeft[unitIdx] ? 3 : 0;
                        this.skillSprite1.drawCell(g, x, y, frame + shift, false);
                        continue;
                     }
                     case 28: {
                        int shift = this.facingLeft[unitIdx] ? 3 : 0;
                        this.skillSprite2.drawCell(g, x, y, frame + shift, false);
                        continue;
                     }
                     // Spawner shots reuse cell 5 of the type-1 sprite.
                     case 29:
                        sprite = this.unitSprites[1];
                        cell = 5;
                        break;
                     default:
                        sprite = this.unitSprites[0];
                        cell = frame;
                        break;
                  }
               }

               // Only units whose cell overlaps the view horizontally are drawn.
               if (this.posX[unitIdx] + sprite.cellWidth > this.cameraX && this.posX[unitIdx] <= this.cameraRight) {
                  if (frame == -100) {
                     // The attack pose comes from attackFrames for the current comboStep. For
                     // example, kind 3 at step 0 gives 2, so rectangle 2 is drawn from
                     // attackSprite at the offsets attackOffsets[3][side][4..5].
                     int attackFrame = this.attackFrames[this.playerKind][this.comboStep];
                     switch (attackFrame) {
                        case -2:
                           break;
                        case -1:
                           this.unitSprites[0].drawCell(g, x, y, 0, this.facingLeft[unitIdx]);
                           break;
                        default: {
                           // -11 and -12 map to rectangles 1 and 2. The separate codes only matter
                           // for the -1 and -2 cases above.
                           if (attackFrame == -11 || attackFrame == -12) {
                              attackFrame = -attackFrame - 10;
                           }

                           int side = this.facingLeft[unitIdx] ? 1 : 0;
                           int partX = x + this.attackOffsets[this.playerKind][side][attackFrame * 2];
                           int partY = y + this.attackOffsets[this.playerKind][side][attackFrame * 2 + 1];
                           this.attackSprite.drawRegion(g, partX, partY, this.frameRects[this.playerKind - 1][attackFrame][0], this.frameRects[this.playerKind - 1][attackFrame][1], this.frameRects[this.playerKind - 1][attackFrame][2], this.frameRects[this.playerKind - 1][attackFrame][3], this.facingLeft[unitIdx]);
                           break;
                        }
                     }
                  } else {
                     sprite.drawCell(g, x, y, cell, flip);
                  }
               }

               // equipment drawn in front of the player
               if (this.unitType[unitIdx] == 0 && this.playerKind != 0) {
                  int kindIndex = this.playerKind - 1;
                  int rect = this.frameOffsets[kindIndex][offsetIndex];
                  if (rect >= 0 && (frame != -100 || frame == -100 && this.playerKind == 6)) {
                     int partX = x + this.frameOffsets[kindIndex][offsetIndex + 1];
                     int partY = y + this.frameOffsets[kindIndex][offsetIndex + 2];
                     switch (this.playerKind) {
                        case 1:
                           // Kind 1 swaps to rectangle 2 on odd ticks, and kinds 6 and 7 to
                           // rectangle 1, which makes the equipment flicker.
                           if (this.animTick % 2 == 1) {
                              rect = 2;
                           }

                           this.beamEffect.drawRegion(g, partX, partY, this.frameRects[0][rect][0], this.frameRects[0][rect][1], this.frameRects[0][rect][2], this.frameRects[0][rect][3], this.facingLeft[unitIdx]);
                           break;
                        case 2:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                           if ((this.playerKind == 6 || this.playerKind == 7) && this.animTick % 2 == 1) {
                              rect = 1;
                           }

                           this.attackSprite.drawRegion(g, partX, partY, this.frameRects[kindIndex][rect][0], this.frameRects[kindIndex][rect][1], this.frameRects[kindIndex][rect][2], this.frameRects[kindIndex][rect][3], this.facingLeft[unitIdx]);
                           break;
                        default:
                           break;
                     }
                  }
               }
            }
         }
      }

      if (this.extraLifeShown) {
         // extraLifeTimer grows by one per tick, so this cell rises one pixel per tick from 10 pixels
         // above the player.
         this.unitSprites[0].drawCell(g, this.posX[this.playerIndex] - this.cameraX, this.posY[this.playerIndex] - this.cameraY - this.extraLifeTimer - 10, 15, false);
      }
   }

   /**
    * Draws one frame: either the intro card alone, or background, enemies, drops, scenery layers,
    * units, HUD and gauge, followed by any pause menu, help text or result overlay on top.
    */
   public final void render(Graphics g) {
      // The intro card shows the level name, lives and score, and returns before anything else is
      // drawn.
      if (this.showingIntro) {
         UiUtil.drawCenteredText(this.levelNames[this.game.selectedLevel - 1], g, 0, 64, 240, 64, 16776960, GameState.smallFont);
         this.unitSprites[0].drawCell(g, 93, 128, 0, false);
         this.assets.drawNumberWithIcon(g, 115, 133, this.lives, 1);
         UiUtil.drawCenteredText(this.scoreLabel, g, 0, 192, 120, 64, 16776960, GameState.smallFont);
         g.setFont(GameState.largeFont);
         this.assets.drawNumberWithIcon(g, 120, 256, this.score, 0);
         return;
      }

      // The background scrolls at one fifth of the camera speed, and the first tile starts between
      // one tile width left of the screen and 0. For example, cameraX 500 with tiles 120 wide
      // gives -100, and tiles are drawn at -100, 20 and 140.
      int tileX = -(this.cameraX / 5) % this.background.cellWidth;
      // The background strip is aligned with the bottom of the level.
      int tileY = this.levelHeight - this.background.cellHeight - this.cameraY;

      for (; tileX < 240; tileX += this.background.cellWidth) {
         this.background.drawCell(g, tileX, tileY, 0, false);
      }

      this.game.drawEnemies(g, this.cameraX, this.cameraY);
      this.game.drawBubbles(g, this.cameraX, this.cameraY);
      // Layer 0 uses sprites from index 3 with a 53-pixel margin. Layer 1 uses sprites from index
      // 0 with a 26-pixel margin.
      this.layer0Start = this.drawUnitRange(g, 0, this.layer0Start, this.layer0Count, 53, 3);
      this.layer1Start = this.drawUnitRange(g, 1, this.layer1Start, this.layer1Count, 26, 0);
      this.drawUnits(g);
      int iconX = 5;
      // Centres digit-height content in the 24-pixel top bar.
      int hudY = (24 - this.assets.getDigitHeight()) / 2;

      // Each remaining continue is drawn as an icon, left to right, with 2 pixels between icons.
      for (int i = 0; i < this.continues; ++i) {
         this.lifeIcon.draw(g, iconX, hudY);
         iconX += 2 + this.lifeIcon.cellWidth;
      }

      // Room is left for 6 digits at the right edge, with the label in the 50 pixels before them.
      // For example, digits 10 pixels wide put the score at x 180 and the label at 130.
      int scoreX = 240 - 6 * this.assets.getDigitWidth();
      int coinY = 320 - this.hudBar.cellHeight - 2;
      UiUtil.drawCenteredText(this.scoreLabel, g, scoreX - 50, 0, 50, 24, 16776960, GameState.smallFont);
      this.assets.drawNumberWithIcon(g, scoreX, hudY, this.score, 0);
      this.hudBar.draw(g, 200, coinY);
      this.assets.drawNumberWithIcon(g, 215, coinY, this.coins, 20);
      if (this.isBossLevel()) {
         // Only boss levels get this far, and there loadLevel has set gaugeBack and gaugeFill.
         int gaugeX = 240 - this.gaugeBack.width - 4;
         this.gaugeBack.draw(g, gaugeX, 24);
         // The fill width is proportional to the remaining health. For example, width 100 with 150
         // of 300 health gives 50: source x 50, 50 wide, drawn at gaugeX + 58, so the bar shrinks
         // from the left.
         int fill = this.gaugeFill.width * this.health / this.maxHealth;
         int fillX = gaugeX + (8 + this.gaugeFill.width - fill);
         this.gaugeFill.drawRegion(g, fillX, 26, this.gaugeFill.width - fill, 0, fill, this.gaugeFill.height, false);
      }

      if (this.paused) {
         int itemY = 80;
         this.assets.drawFrame(g, 55, 70, 130, 180, true);

         for (int i = 0; i < 5; ++i) {
            // Five rows show six menu entries. Row 3 shows entry 3 or 4 depending on whether sound
            // is on, and row 4 shows entry 5.
            int item = i == 3 && !this.game.audio.musicEnabled ? i + 1 : i;
            if (i > 3) {
               item = i + 1;
            }

            UiUtil.drawCenteredText(this.menuItems[item], g, 0, itemY, 240, 29, 16776960, GameState.smallFont);
            if (this.menuCursor == i) {
               g.setColor(16776960);
               this.assets.drawFrame(g, 60, itemY, 120, 32, false);
            }

            itemY += 32;
         }

         // The help scroller covers the whole screen and is advanced from render, so it scrolls
         // once per drawn frame.
         if (this.helpShown) {
            g.setColor(2236962);
            g.fillRect(0, 0, 240, 320);
            this.game.textPanel.paint(g);
            this.game.textPanel.update();
         }
      }

      if (this.failShown) {
         this.assets.drawFrame(g, 55, 145, 130, 30, true);
         UiUtil.drawCenteredText(this.failText, g, 55, 145, 130, 30, 16776960, GameState.smallFont);
      }

      if (this.clearShown) {
         this.assets.drawFrame(g, 55, 145, 130, 30, true);
         UiUtil.drawCenteredText(this.clearText, g, 55, 145, 130, 30, 16776960, GameState.smallFont);
      }

      if (this.finalShown) {
         // Grows a centred clip rectangle over fadeSteps frames. For example, step 2 of 5 gives a
         // 96 x 128 clip at (72, 96), so the image opens from the middle.
         if (this.fadeStep < this.fadeSteps) {
            ++this.fadeStep;
         }

         int clipW = 240 * this.fadeStep / this.fadeSteps;
         int clipH = 320 * this.fadeStep / this.fadeSteps;
         g.setClip(240 - clipW >> 1, 320 - clipH >> 1, clipW, clipH);
         g.drawImage(this.finalImage, 0, 0, 0);
         g.setColor(16777215);
         // The text is drawn twice, one pixel apart and in two colours.
         g.drawString(this.finalText, 120, 20, Graphics.TOP | Graphics.HCENTER);
         g.setColor(16773120);
         g.drawString(this.finalText, 121, 20, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Places a falling shot (type 26) for a boss volley in the highest free slot, moving down 4
    * pixels per tick. Returns the slot, or 0 when all 128 slots are alive.
    */
   private int spawnBullet(short owner, short x, short y) {
      int slot = -1;

      for (int i = 127; i >= 0; --i) {
         if (!this.alive[i]) {
            slot = i;
            break;
         }
      }

      if (slot != -1) {
         this.unitType[slot] = 26;
         this.facingLeft[slot] = false;
         this.unitOwner[slot] = owner;
         this.enemyOwned[slot] = true;
         this.posX[slot] = x;
         this.posY[slot] = y;
         this.xCoords[2][slot] = this.posX[slot];
         this.yCoords[2][slot] = this.posY[slot];
         this.velX[slot] = 0;
         this.velY[slot] = 4;
         this.alive[slot] = true;
         this.state[slot] = 0;
         this.stateChanged[slot] = true;
         this.frameIndex[slot] = 0;
         return slot;
      } else {
         return 0;
      }
   }

   /**
    * Places a boss minion of the given type in the highest free slot, facing the boss's direction.
    * Returns false when all slots are alive, in which case the caller does not count a spawn.
    */
   private boolean spawnUnit(byte type, boolean flip, short x, short y) {
      int slot = -1;

      for (int i = 127; i >= 0; --i) {
         if (!this.alive[i]) {
            slot = i;
            break;
         }
      }

      if (slot != -1) {
         this.unitType[slot] = type;
         this.facingLeft[slot] = flip;
         this.unitOwner[slot] = 0;
         this.enemyOwned[slot] = false;
         this.posX[slot] = x;
         this.posY[slot] = y;
         this.xCoords[2][slot] = this.posX[slot];
         this.yCoords[2][slot] = this.posY[slot];
         this.velX[slot] = 0;
         this.velY[slot] = 0;
         this.alive[slot] = true;
         this.state[slot] = 0;
         this.stateChanged[slot] = true;
         this.frameIndex[slot] = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Creates an attack unit of kind 18..28 next to its owner and returns its horizontal speed, so
    * the owner can move with it. The player's attack is recorded as attackSlot and is not marked
    * as enemy-owned. Enemy attacks are marked, which is what lets them hurt the player. Returns 0
    * when no slot is free.
    */
   private byte spawnAttack(int owner, byte kind) {
      int slot = -1;

      for (int i = 127; i >= 0; --i) {
         if (!this.alive[i]) {
            slot = i;
            break;
         }
      }

      if (slot != -1) {
         this.unitType[slot] = kind;
         this.facingLeft[slot] = this.facingLeft[owner];
         this.unitOwner[slot] = (short) owner;
         if (owner == this.playerIndex) {
            this.attackSlot = slot;
            (new StringBuffer()).append("playerAttSpeIndex = ").append(this.attackSlot);
            this.enemyOwned[slot] = false;
            // Player attacks read attackOffsetX and attackOffsetY (left stride 7), while enemy
            // attacks read enemyAttackOffsetX and enemyAttackOffsetY (left stride 11). For example, kind 25
            // facing left reads row 18 of the enemy tables.
            this.posX[slot] = (short) (this.posX[owner] + this.attackOffsetX[kind - 18 + (this.facingLeft[slot] ? 7 : 0)][0]);
            this.posY[slot] = (short) (this.posY[owner] + this.attackOffsetY[kind - 18 + (this.facingLeft[slot] ? 7 : 0)][0]);
         } else {
            this.enemyOwned[slot] = true;
            this.posX[slot] = (short) (this.posX[owner] + this.enemyAttackOffsetX[kind - 18 + (this.facingLeft[slot] ? 11 : 0)][0]);
            this.posY[slot] = (short) (this.posY[owner] + this.enemyAttackOffsetY[kind - 18 + (this.facingLeft[slot] ? 11 : 0)][0]);
         }

         // On level 10, kind 25 appears 15 pixels lower than its table offset.
         if (this.game.selectedLevel == 10 && kind == 25) {
            this.posY[slot] += 15;
         }

         // The spawn point becomes the anchor that types 19 and 22 step from in updateUnits.
         this.xCoords[2][slot] = this.posX[slot];
         this.yCoords[2][slot] = this.posY[slot];
         // Speed comes from attackSpeeds and is negated when facing left. For example, kind 28
         // facing left moves at -8.
         this.velX[slot] = this.attackSpeeds[kind - 18];
         this.velX[slot] = this.facingLeft[slot] ? (byte) (-this.velX[slot]) : this.velX[slot];
         this.velY[slot] = 0;
         this.alive[slot] = true;
         this.state[slot] = 0;
         this.stateChanged[slot] = true;
         this.frameIndex[slot] = 0;
         return this.velX[slot];
      } else {
         return 0;
      }
   }

   /**
    * An enemy of type 8..14 launches attack type + 10 and enters state 2. Types 13 and 14 move
    * with their attack, and the others stop. The time is stored in lastAttackTime, which starts the
    * 10000 ms wait before the next attack.
    */
   private void startAttack(int unitIndex, long now) {
      byte attackSpeed = this.spawnAttack(unitIndex, (byte) (this.unitType[unitIndex] + 10));
      this.state[unitIndex] = 2;
      this.stateChanged[unitIndex] = true;
      this.frameIndex[unitIndex] = 0;
      if (this.unitType[unitIndex] != 13 && this.unitType[unitIndex] != 14) {
         this.velX[unitIndex] = 0;
      } else {
         this.velX[unitIndex] = attackSpeed;
      }

      this.velY[unitIndex] = 0;
      this.lastAttackTime[unitIndex] = now;
   }

   /**
    * A boss launches the given skill and stands still in state 2 until its animation ends.
    */
   private void startSkill(int unitIndex, byte kind) {
      this.spawnAttack(unitIndex, kind);
      this.state[unitIndex] = 2;
      this.stateChanged[unitIndex] = true;
      this.frameIndex[unitIndex] = 0;
      this.velX[unitIndex] = 0;
      this.velY[unitIndex] = 0;
   }

   private void selectKind(int type) {
      // Picking up a returned enemy switches to the pickup animation first, then sets the
      // equipment kind (type 8..14 gives 2..8) and the matching attack sprite.
      this.setState(12);
      this.playerKind = type - 6;
      this.attackSprite = this.unitAttackSprites[type];
   }

   /**
    * Advances one tick for every live slot: steps the animation, runs the per-type logic, then
    * adds velocity to position. After the loop it releases falling platforms and ends landed
    * volley shots whose timers have passed. An early return happens only when a boss death
    * finishes the level.
    */
   private void updateUnits() {
      long now = System.currentTimeMillis();

      for (int i = 0; i < 128; ++i) {
         if (this.alive[i]) {
            // lastFrame is the last index of the current frame list, so comparing frameIndex with
            // it detects an animation that has just finished.
            int lastFrame = this.animFrames[this.unitType[i]][this.state[i]].length - 1;
            if (!this.stateChanged[i]) {
               // On the tick a state is entered the frame stays at 0, so every state shows its
               // first frame for at least one tick.
               this.frameIndex[i] = (byte) UiUtil.advanceWrapped(this.frameIndex[i], 1, lastFrame);
            }

            switch (this.unitType[i]) {
               case 0:
                  ++this.animTick;
                  if (this.animTick == 100) {
                     this.animTick = 0;
                  }

                  if (!this.stateChanged[i]) {
                     switch (this.state[i]) {
                        case 1:
                           // Holding a walk for 800 ms turns it into a run.
                           if (now - this.walkStart >= 800L) {
                              this.setState(2);
                           }
                           break;
                        // State 3 lasts one tick and then returns to standing. Releasing a run key
                        // enters it through releaseStates.
                        case 3:
                           this.setState(0);
                           break;
                        case 4:
                           if (this.frameIndex[i] == lastFrame) {
                              this.setState(5);
                           }
                           break;
                        case 6:
                           this.setState(7);
                           break;
                        // The rise ends when gravity has brought velY to 0 or above, and the fall
                        // state takes over.
                        case 7:
                           if (this.velY[i] >= 0) {
                              this.setState(8);
                           }
                           break;
                        case 10:
                           if (this.frameIndex[i] == lastFrame) {
                              this.setState(0);
                           }
                           break;
                        case 11:
                           if (this.frameIndex[i] == lastFrame) {
                              // Dropping the equipment clears the kind only after the drop
                              // animation has finished.
                              this.playerKind = 0;
                              this.setState(0);
                           }
                           break;
                        case 12:
                           if (this.frameIndex[i] == lastFrame) {
                              this.setState(0);
                           }
                           break;
                        case 13:
                           // The attack ends one entry before the end of its pose list. For
                           // example, kind 3 has 4 poses, so state 0 returns when comboStep
                           // reaches 3.
                           ++this.comboStep;
                           if (this.comboStep == this.attackFrames[this.playerKind].length - 1) {
                              this.setState(0);
                           }
                           break;
                        default:
                           break;
                     }
                  }

                  // Saved before this tick's movement, so resolveCollisions can sweep the player's
                  // box from here to the new position.
                  this.lastX = this.posX[i];
                  this.lastY = this.posY[i];
                  this.lastVelX = this.velX[i];
                  this.lastVelY = this.velY[i];
                  if (now - this.invulnerableStart > 2000L) {
                     this.invulnerable = false;
                  }
                  break;
               case 1:
                  // Runs the whole spawner table each time a type-1 unit is updated, so with two
                  // spawners the table runs twice per tick. Firing is still held to one shot per
                  // 5000 ms per spawner.
                  this.updateSpawners();
                  break;
               case 2:
                  // A springboard pressed in resolveCollisions throws the player up: state 7 at
                  // -12, lifted 20 pixels at once. The next tick the board returns to rest.
                  if (this.state[i] == 1) {
                     this.state[i] = 2;
                     this.state[this.playerIndex] = 7;
                     this.velX[this.playerIndex] = 0;
                     this.velY[this.playerIndex] = -12;
                     this.lastY = this.posY[this.playerIndex];
                     this.posY[this.playerIndex] -= 20;
                     break;
                  }

                  if (this.state[i] == 2) {
                     this.state[i] = 0;
                  }
                  break;
               case 3:
                  // A dropped platform is removed once it has fallen below the bottom of the
                  // level.
                  if (this.state[i] == 1 && this.posY[i] >= this.levelHeight) {
                     this.alive[i] = false;
                  }
                  break;
               case 8:
               case 9:
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
                  // Enemy animations end by state: an attack (2) returns to idle, a defeat (3)
                  // removes the enemy, and a shield rebound (4) hands its kind to the player and
                  // removes it.
                  if (this.frameIndex[i] == lastFrame) {
                     if (this.state[i] == 2) {
                        this.state[i] = 0;
                        this.stateChanged[i] = true;
                        this.frameIndex[i] = 0;
                     } else if (this.state[i] == 3) {
                        this.alive[i] = false;
                     } else if (this.state[i] == 4) {
                        this.selectKind(this.unitType[i]);
                        this.alive[i] = false;
                     }
                  }

                  // A dead enemy scores bonusScores[type - 8]. For example, type 10 gives 40. On
                  // boss levels it also frees a minion place.
                  if (!this.alive[i]) {
                     if (this.unitType[i] < 18) {
                        this.score += this.bonusScores[this.unitType[i] - 8];
                     } else {
                        System.out.print("================================ERROR L 2652");
                     }

                     if (this.isBossLevel()) {
                        --this.minionCount;
                     }
                  }

                  // Patrols 40 pixels either side of the anchor at speed 3. An attack starts when
                  // the player is within 70 pixels of the anchor and 10000 ms have passed since
                  // the last one, and the enemy turns to face the player first.
                  if (this.state[i] != 2 && this.state[i] != 3 && this.state[i] != 4) {
                     // patrol within 40 pixels of the spawn point
                     int patrolRight = this.xCoords[2][i] + 40;
                     int patrolLeft = this.xCoords[2][i] - 40;
                     if (this.posX[i] <= patrolRight && this.posX[i] >= patrolLeft) {
                        if (this.posX[this.playerIndex] <= patrolRight + 30 && this.posX[this.playerIndex] >= patrolLeft - 30 && now - this.lastAttackTime[i] >= 10000L) {
                           this.facingLeft[i] = this.posX[this.playerIndex] <= this.posX[i];
                           this.startAttack(i, now);
                           break;
                        }

                        if (this.state[i] == 0) {
                           this.state[i] = 1;
                           this.stateChanged[i] = true;
                           this.frameIndex[i] = 0;
                           this.velX[i] = this.facingLeft[i] ? (byte) -3 : (byte) 3;
                        }
                        break;
                     }

                     // Past the right limit while moving right, the enemy turns back. Past the
                     // left limit while moving left, the same happens in the other direction. An
                     // enemy already heading inward keeps going.
                     if (this.posX[i] >= this.xCoords[2][i] + 40) {
                        if (this.velX[i] > 0) {
                           this.facingLeft[i] = true;
                           this.state[i] = 1;
                           this.stateChanged[i] = true;
                           this.frameIndex[i] = 0;
                           this.velX[i] = this.facingLeft[i] ? (byte) -3 : (byte) 3;
                        }
                        break;
                     }

                     if (this.posX[i] <= this.xCoords[2][i] - 40 && this.velX[i] < 0) {
                        this.facingLeft[i] = false;
                        this.state[i] = 1;
                        this.stateChanged[i] = true;
                        this.frameIndex[i] = 0;
                        this.velX[i] = this.facingLeft[i] ? (byte) -3 : (byte) 3;
                     }
                  }
                  break;
               case 15:
                  // A finished attack or guard animation returns the boss to idle. A finished
                  // death animation adds the boss's bonus and ends the level at once, and the
                  // return skips the rest of this tick.
                  if (this.frameIndex[i] == lastFrame) {
                     if (this.state[i] != 2 && this.state[i] != 4) {
                        if (this.state[i] == 3) {
                           this.alive[i] = false;
                           this.score += this.bonusScores[this.unitType[i] - 8];
                           this.finishLevel();
                           return;
                        }
                     } else {
                        this.state[i] = 0;
                        this.stateChanged[i] = true;
                        this.frameIndex[i] = 0;
                     }
                  }

                  if (this.state[i] == 0 || this.state[i] == 1) {
                     int distance = UiUtil.abs(this.posX[this.playerIndex] - this.posX[i]);
                     // Special attack: at least 12000 ms since the last one, player within 100
                     // pixels, then a 30% roll.
                     if (now - this.lastSpecialTime > 12000L && distance < 100 && UiUtil.randomInRange(0, 100) < 30) {
                        this.facingLeft[i] = this.posX[this.playerIndex] <= this.posX[i];
                        this.startSkill(i, (byte) 25);
                        this.lastSpecialTime = now;
                     } else if (!this.attackReady && distance < 100 && UiUtil.randomInRange(0, 100) < 10) {
                        this.state[i] = 4;
                        this.stateChanged[i] = true;
                        this.frameIndex[i] = 0;
                        this.velX[i] = 0;
                        this.lastSpecialTime = now - 9000L;
                     } else {
                        // Spawns at most two minions, at least 30000 ms apart. The centre test
                        // compares against a random bound from -20 to 20, so negative draws always
                        // fail and spawns happen only now and then near the middle.
                        if (now - this.lastSpawnTime > 30000L && this.minionCount < 2
                                && UiUtil.abs(this.posX[i] - this.levelWidth / 2) <= UiUtil.randomInRange(-20, 20)
                                && this.spawnUnit((byte) 12, this.facingLeft[i], this.posX[i], (short) (this.posY[i] + 8))) {
                           ++this.minionCount;
                           this.lastSpawnTime = now;
                        }

                        // Walks at speed 5 between x 10 and 50 pixels short of the right edge. At
                        // either limit it faces inward and keeps walking.
                        if (this.posX[i] > 10 && this.posX[i] + 50 < this.levelWidth) {
                           if (this.state[i] == 0) {
                              this.state[i] = 1;
                              this.stateChanged[i] = true;
                              this.frameIndex[i] = 0;
                              this.velX[i] = this.facingLeft[i] ? (byte) -5 : (byte) 5;
                           }
                        } else {
                           this.facingLeft[i] = this.posX[i] > 10;
                           this.state[i] = 1;
                           this.stateChanged[i] = true;
                           this.frameIndex[i] = 0;
                           this.velX[i] = this.facingLeft[i] ? (byte) -5 : (byte) 5;
                        }
                     }
                  }

                  // The hit cooldown expires 2000 ms after the last hit.
                  if (now - this.lastHitTime > 2000L) {
                     this.hitCooldown = false;
                  }

                  if (!this.alive[i]) {
                     this.score += this.bonusScores[this.unitType[i] - 8];
                  }
                  break;
               case 16:
                  if (this.frameIndex[i] == lastFrame) {
                     if (this.state[i] != 2 && this.state[i] != 4) {
                        if (this.state[i] == 3) {
                           this.alive[i] = false;
                           this.score += this.bonusScores[this.unitType[i] - 8];
                           this.finishLevel();
                           return;
                        }
                     } else {
                        this.state[i] = 0;
                        this.stateChanged[i] = true;
                        this.frameIndex[i] = 0;
                     }
                  }

                  if (this.state[i] == 0 || this.state[i] == 1) {
                     int distance = UiUtil.abs(this.posX[this.playerIndex] - this.posX[i]);
                     // This boss's special needs 10000 ms, a distance under 80 pixels and a 40%
                     // roll.
                     if (now - this.lastSpecialTime > 10000L && distance < 80 && UiUtil.randomInRange(0, 100) < 40) {
                        this.facingLeft[i] = this.posX[this.playerIndex] <= this.posX[i];
                        this.startSkill(i, (byte) 25);
                        this.lastSpecialTime = now;
                     } else {
                        int centerDistance = UiUtil.abs(this.levelWidth / 2 - this.posX[i]);
                        // Every 40000 ms, when within 30 pixels of the level centre, the boss
                        // stops and drops three shots. Each shot starts up to 100 pixels either
                        // side of it and between y 0 and 50.
                        if (now - this.lastVolleyTime > 40000L && centerDistance < 30) {
                           this.state[i] = 4;
                           this.stateChanged[i] = true;
                           this.frameIndex[i] = 0;
                           this.velX[i] = 0;
                           this.volleySlots[0] = this.spawnBullet((short) i, (short) (this.posX[i] + UiUtil.randomInRange(-100, 100)), (short) UiUtil.randomInRange(0, 50));
                           this.volleySlots[1] = this.spawnBullet((short) i, (short) (this.posX[i] + UiUtil.randomInRange(-100, 100)), (short) UiUtil.randomInRange(0, 50));
                           this.volleySlots[2] = this.spawnBullet((short) i, (short) (this.posX[i] + UiUtil.randomInRange(-100, 100)), (short) UiUtil.randomInRange(0, 50));
                           this.volleyActive[0] = true;
                           this.volleyActive[1] = true;
                           this.volleyActive[2] = true;
                           this.volleyLanded[0] = false;
                           this.volleyLanded[1] = false;
                           this.volleyLanded[2] = false;
                           this.lastSpecialTime = now;
                           this.lastVolleyTime = now;
                        } else {
                           if (now - this.lastSpawnTime > 30000L && this.minionCount < 2
                                   && UiUtil.abs(this.posX[i] - this.levelWidth / 2) <= UiUtil.randomInRange(-20, 20)) {
                              // Each spawn picks type 8 or 11 with even odds, and the vertical
                              // offset depends on the type.
                              int kind = UiUtil.randomInRange(0, 100) < 50 ? 8 : 11;
                              int yOffset = kind == 8 ? 23 : 21;
                              if (this.spawnUnit((byte) kind, this.facingLeft[i], this.posX[i], (short) (this.posY[i] + yOffset))) {
                                 ++this.minionCount;
                                 this.lastSpawnTime = now;
                              }
                           }

                           if (this.posX[i] > 10 && this.posX[i] + 50 < this.levelWidth) {
                              if (this.state[i] == 0) {
                                 this.state[i] = 1;
                                 this.stateChanged[i] = true;
                                 this.frameIndex[i] = 0;
                                 this.velX[i] = this.facingLeft[i] ? (byte) -5 : (byte) 5;
                              }
                           } else {
                              this.facingLeft[i] = this.posX[i] > 10;
                              this.state[i] = 1;
                              this.stateChanged[i] = true;
                              this.frameIndex[i] = 0;
                              this.velX[i] = this.facingLeft[i] ? (byte) -5 : (byte) 5;
                           }
                        }
                     }
                  }

                  if (now - this.lastHitTime > 2000L) {
                     this.hitCooldown = false;
                  }

                  if (!this.alive[i]) {
                     this.score += this.bonusScores[this.unitType[i] - 8];
                  }
                  break;
               case 17:
                  // State 2 is a wind-up. When it ends, skill 28 is launched and the boss charges
                  // in state 5 at the speed in attackSpeeds[10] (8), facing its current direction.
                  if (this.frameIndex[i] == lastFrame) {
                     if (this.state[i] == 2) {
                        this.startSkill(i, (byte) 28);
                        this.state[i] = 5;
                        this.stateChanged[i] = true;
                        this.frameIndex[i] = 0;
                        this.velX[i] = this.facingLeft[i] ? (byte) -this.attackSpeeds[10] : this.attackSpeeds[10];
                        this.lastSpecialTime = now;
                        this.lastVolleyTime = now;
                     } else {
                        if (this.state[i] == 3) {
                           this.alive[i] = false;
                           this.score += this.bonusScores[this.unitType[i] - 8];
                           this.finishLevel();
                           return;
                        }

                        if (this.state[i] == 4 || this.state[i] == 5) {
                           this.state[i] = 0;
                           this.stateChanged[i] = true;
                           this.frameIndex[i] = 0;
                        }
                     }
                  }

                  if (this.state[i] == 0 || this.state[i] == 1) {
                     int distance = UiUtil.abs(this.posX[this.playerIndex] - this.posX[i]);
                     // Special: 8000 ms, under 80 pixels, 70% roll. The boss then holds state 4
                     // until the skill animation ends.
                     if (now - this.lastSpecialTime > 8000L && distance < 80 && UiUtil.randomInRange(0, 100) < 70) {
                        this.facingLeft[i] = this.posX[this.playerIndex] <= this.posX[i];
                        this.startSkill(i, (byte) 27);
                        this.state[i] = 4;
                        this.lastSpecialTime = now;
                     } else {
                        int centerDistance = UiUtil.abs(this.levelWidth / 2 - this.posX[i]);
                        // Every 40000 ms near the centre, the charge wind-up starts.
                        if (now - this.lastVolleyTime > 40000L && centerDistance < 30) {
                           this.state[i] = 2;
                           this.stateChanged[i] = true;
                           this.frameIndex[i] = 0;
                           this.velX[i] = 0;
                           this.lastSpecialTime = now;
                           this.lastVolleyTime = now;
                        } else {
                           if (now - this.lastSpawnTime > 30000L && this.minionCount < 2
                                   && UiUtil.abs(this.posX[i] - this.levelWidth / 2) <= UiUtil.randomInRange(-20, 20)) {
                              int kind = UiUtil.randomInRange(0, 100) < 50 ? 9 : 10;
                              int yOffset = kind == 9 ? 8 : 17;
                              if (this.spawnUnit((byte) kind, this.facingLeft[i], this.posX[i], (short) (this.posY[i] + yOffset))) {
                                 ++this.minionCount;
                                 this.lastSpawnTime = now;
                              }
                           }

                           if (this.posX[i] > 10 && this.posX[i] + 50 < this.levelWidth) {
                              if (this.state[i] == 0) {
                                 this.state[i] = 1;
                                 this.stateChanged[i] = true;
                                 this.frameIndex[i] = 0;
                                 this.velX[i] = this.facingLeft[i] ? (byte) -5 : (byte) 5;
                              }
                           } else {
                              this.facingLeft[i] = this.posX[i] > 10;
                              this.state[i] = 1;
                              this.stateChanged[i] = true;
                              this.frameIndex[i] = 0;
                              this.velX[i] = this.facingLeft[i] ? (byte) -5 : (byte) 5;
                           }
                        }
                     }
                  }

                  if (now - this.lastHitTime > 2000L) {
                     this.hitCooldown = false;
                  }

                  if (!this.alive[i]) {
                     this.score += this.bonusScores[this.unitType[i] - 8];
                  }
                  break;
               case 18:
               case 20:
               case 21:
               case 23:
               case 24:
               case 25:
               case 28:
                  // A finished attack animation removes the attack. If it was the player's, the
                  // attack state ends as well.
                  if (this.frameIndex[i] == lastFrame) {
                     this.alive[i] = false;
                     if (this.unitOwner[i] == this.playerIndex && this.state[this.playerIndex] == 13) {
                        this.setState(0);
                     }
                  }

                  // Attacks 23 and 24 last only while their owner is still attacking (state 2 for
                  // enemies, 13 for the player).
                  if ((this.unitType[i] == 23 || this.unitType[i] == 24)
                          && (this.enemyOwned[i] && this.state[this.unitOwner[i]] != 2 || !this.enemyOwned[i] && this.state[this.unitOwner[i]] != 13)) {
                     this.alive[i] = false;
                  }

                  // Losing the player's attack unblocks the next attack.
                  if (!this.alive[i] && !this.enemyOwned[i]) {
                     this.attackReady = true;
                  }
                  break;
               case 19:
               case 22: {
                  if (this.frameIndex[i] == lastFrame) {
                     this.alive[i] = false;
                     if (this.unitOwner[i] == this.playerIndex && this.state[this.playerIndex] == 13) {
                        this.setState(0);
                     }
                  }

                  // frames above 4 move the attack along its offset table
                  int step = this.animFrames[this.unitType[i]][this.state[i]][this.frameIndex[i]] - 4;
                  if (step > 0) {
                     if (this.unitOwner[i] == this.playerIndex) {
                        this.posX[i] = (short) (this.xCoords[2][i] + this.attackOffsetX[this.unitType[i] - 18 + (this.facingLeft[i] ? 7 : 0)][step]);
                        this.posY[i] = (short) (this.yCoords[2][i] + this.attackOffsetY[this.unitType[i] - 18 + (this.facingLeft[i] ? 7 : 0)][step]);
                     } else {
                        this.posX[i] = (short) (this.xCoords[2][i] + this.enemyAttackOffsetX[this.unitType[i] - 18 + (this.facingLeft[i] ? 11 : 0)][step]);
                        this.posY[i] = (short) (this.yCoords[2][i] + this.enemyAttackOffsetY[this.unitType[i] - 18 + (this.facingLeft[i] ? 11 : 0)][step]);
                     }
                  }

                  // Types 19 and 22 also end as soon as their owner leaves the attack state.
                  if (this.unitOwner[i] != this.playerIndex && this.state[this.unitOwner[i]] != 2 || this.unitOwner[i] == this.playerIndex && this.state[this.unitOwner[i]] != 13) {
                     this.alive[i] = false;
                  }

                  if (!this.alive[i] && !this.enemyOwned[i]) {
                     this.attackReady = true;
                  }
                  break;
               }
               case 26:
               case 27:
               case 29:
                  // Shots end when their impact animation (state 1) finishes. Hitting a wall or
                  // the player puts them into that state.
                  if (this.state[i] == 1 && this.frameIndex[i] == lastFrame) {
                     this.alive[i] = false;
                  }
                  break;
               case 30:
                  if (this.frameIndex[i] == lastFrame) {
                     this.alive[i] = false;
                  }
                  break;
               default:
                  break;
            }

            // Movement is applied after the state logic, so a velocity set above takes effect on
            // the same tick.
            this.posX[i] += this.velX[i];
            this.posY[i] += this.velY[i];
            this.stateChanged[i] = false;
            // Gravity of 1 per tick applies only to the player, and only while rising or falling.
            if (this.unitType[i] == 0 && (this.state[i] == 7 || this.state[i] == 8)) {
               ++this.velY[i];
            }
         }
      }

      long later = System.currentTimeMillis();

      // Platforms stepped on 2000 ms ago start falling at 6 pixels per tick and free their slot.
      for (int slot = 0; slot < 16; ++slot) {
         if (this.fallActive[slot] && later - this.fallTimes[slot] >= 2000L) {
            this.velY[this.fallTargets[slot]] = 6;
            this.state[this.fallTargets[slot]] = 1;
            this.frameIndex[this.fallTargets[slot]] = 0;
            this.fallActive[slot] = false;
         }
      }

      for (int slot = 0; slot < 3; ++slot) {
         // A volley shot that has rested on a wall for 6000 ms enters state 1, and its type-26
         // rule then removes it when that animation ends.
         if (this.volleyActive[slot] && this.volleyLanded[slot] && later - this.volleyLandTimes[slot] >= 6000L) {
            this.state[this.volleySlots[slot]] = 1;
            this.stateChanged[this.volleySlots[slot]] = true;
            this.frameIndex[this.volleySlots[slot]] = 0;
            this.volleyActive[slot] = false;
         }
      }
   }

   /**
    * Decides where each spawner aims and fires one shot per spawner every 5000 ms. A fired spawner
    * takes the highest free slot for the shot and the next lower free slot for a short flash. With
    * only one slot free, the shot appears without the flash.
    */
   private void updateSpawners() {
      long now = System.currentTimeMillis();

      for (int i = 0; i < this.spawnerCount; ++i) {
         boolean fire = false;
         switch (this.spawnDirection[i]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
               // A tracking spawner re-aims while the player is within 70 pixels of it: left of it
               // gives 0 (grounded) or 1 (airborne); right of it gives 4 (grounded), or 2 when
               // airborne within 20 pixels, else 3. For example, the player jumping 30 pixels to
               // the right gives direction 3, offset +20,-20, drift +8,-8.
               if (this.spawnTracking[i]) {
                  int rangeRight = this.xCoords[2][this.spawnSlot[i]] + 70;
                  int rangeLeft = this.xCoords[2][this.spawnSlot[i]] - 70;
                  if (this.posX[this.playerIndex] <= rangeRight && this.posX[this.playerIndex] >= rangeLeft) {
                     int dx = this.posX[this.playerIndex] - this.xCoords[2][this.spawnSlot[i]];
                     if (dx < 0) {
                        if (this.state[this.playerIndex] != 7 && this.state[this.playerIndex] != 8) {
                           this.spawnDirection[i] = 0;
                        } else {
                           this.spawnDirection[i] = 1;
                        }
                     } else if (this.state[this.playerIndex] != 7 && this.state[this.playerIndex] != 8) {
                        this.spawnDirection[i] = 4;
                     } else if (dx < 20) {
                        this.spawnDirection[i] = 2;
                     } else {
                        this.spawnDirection[i] = 3;
                     }
                  }
               }

               if (now - this.spawnTime[i] >= 5000L) {
                  fire = true;
               }
               break;
            default:
               break;
         }

         if (fire) {
            int shotSlot = -1;
            int flashSlot = -1;

            // Scans down from slot 127: the first free slot becomes the shot and the next free
            // slot the flash.
            for (int slot = 127; slot >= 0; --slot) {
               if (!this.alive[slot]) {
                  if (shotSlot != -1) {
                     flashSlot = slot;
                     break;
                  }

                  shotSlot = slot;
               }
            }

            if (shotSlot != -1) {
               // The timer restarts only when a shot was actually placed. With no free slot, the
               // spawner tries again on the next tick.
               this.spawnTime[i] = now;
               this.unitType[shotSlot] = 29;
               this.posX[shotSlot] = (short) (this.posX[this.spawnSlot[i]] + this.spawnShotOffsets[this.spawnDirection[i]][0]);
               this.posY[shotSlot] = (short) (this.posY[this.spawnSlot[i]] + this.spawnShotOffsets[this.spawnDirection[i]][1]);
               this.xCoords[2][shotSlot] = this.posX[shotSlot];
               this.yCoords[2][shotSlot] = this.posY[shotSlot];
               this.facingLeft[shotSlot] = false;
               this.enemyOwned[shotSlot] = true;
               this.velX[shotSlot] = this.spawnShotSpeeds[this.spawnDirection[i]][0];
               this.velY[shotSlot] = this.spawnShotSpeeds[this.spawnDirection[i]][1];
               this.alive[shotSlot] = true;
               this.state[shotSlot] = 0;
               this.stateChanged[shotSlot] = true;
               this.frameIndex[shotSlot] = 0;
            }

            if (flashSlot != -1) {
               this.unitType[flashSlot] = 30;
               this.posX[flashSlot] = (short) (this.posX[this.spawnSlot[i]] + this.spawnShotOffsets[this.spawnDirection[i]][0] / 2);
               this.posY[flashSlot] = (short) (this.posY[this.spawnSlot[i]] + this.spawnShotOffsets[this.spawnDirection[i]][1] / 2);
               this.velX[flashSlot] = 0;
               this.velY[flashSlot] = 0;
               this.alive[flashSlot] = true;
               this.state[flashSlot] = 0;
               this.stateChanged[flashSlot] = true;
               this.frameIndex[flashSlot] = 0;
            }
         }
      }
   }

   /**
    * Called after a lost life. The equipment is dropped, continues are refilled, and the units are
    * reset without reading the level data again.
    */
   private void restartLevel() {
      this.playerKind = 0;
      this.continues = 5;
      this.loadLevel(this.assets.pak2Path, this.game.selectedLevel, true);
   }

   /**
    * Acts on the pause row under the cursor, using the same mapping as render: 0 resume, 1
    * restart, 2 help, 3 sound toggle, 4 exit prompt.
    */
   private void selectMenuItem() {
      switch (this.menuCursor) {
         case 0:
            this.closeMenu();
            return;
         case 1:
            // Restart is refused while continues is 0. Otherwise it restores the lives, coins,
            // equipment and score saved when the level began and reloads the level completely.
            if (this.continues == 0) {
               return;
            }

            this.menuCursor = 0;
            this.startInvulnerable();
            this.lives = levelLives[this.game.selectedLevel - 1];
            this.continues = 5;
            this.coins = this.savedCoins;
            this.playerKind = this.savedKind;
            this.score = this.savedScore;
            this.loadLevel(this.assets.pak2Path, this.game.selectedLevel, false);
            return;
         case 2:
            this.game.textPanel.setText(this.game.helpText, GameCanvas.textBounds, true);
            this.helpShown = true;
            return;
         case 3:
            // After toggling sound the menu stays open, and render shows the other sound label.
            this.game.toggleSound();
            break;
         case 4: {
            // Exit asks for confirmation, and the pause menu stays in place behind the dialog.
            SoftKeyHandler listener = new SoftKeyHandler(this);
            GameState.dialog.open("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?", 1, listener);
            return;
         }
         default:
            break;
      }
   }

   private void closeMenu() {
      this.paused = false;
      this.menuCursor = 0;
   }

   /**
    * One game tick. The canvas's enemies and drops are updated first. Then the first overlay that
    * is showing (fail, intro, clear, final) takes the tick and returns. Otherwise the pause menu
    * or the gameplay keys take input, the simulation and collisions run, the camera moves, and
    * coins are turned into lives.
    */
   public final void update() {
      this.game.setEnemyBounds(this.posX[this.playerIndex] - 240, this.posX[this.playerIndex] + 240);
      this.game.setBubbleRange(this.cameraX + 240, this.posX[this.playerIndex] + 240);
      this.game.updateEnemies();
      this.game.updateBubbles();
      if (this.failShown) {
         // The fail overlay closes after 8000 ms, or after 1000 ms if key -5 is latched. The score
         // is then saved and the canvas is switched to state 3.
         if (System.currentTimeMillis() - this.failTime >= 8000L || this.pendingCommand == -5 && System.currentTimeMillis() - this.failTime >= 1000L) {
            Hud.saveScore(this.score);
            this.game.setState(3);
            this.failShown = false;
         }

         this.inputHandled = true;
         return;
      }

      if (this.showingIntro) {
         long elapsed = System.currentTimeMillis() - this.levelStartTime;
         // The intro card lasts 4000 ms, or can be skipped with key -5 after 1000 ms.
         if (elapsed >= 4000L || this.pendingCommand == -5 && elapsed >= 1000L) {
            this.showingIntro = false;
         }

         this.inputHandled = true;
         return;
      }

      if (this.clearShown) {
         // Leaving the clear overlay moves to the next level. Lives come from levelLives and
         // continues are refilled, and the progress is saved so a menu restart can return to this
         // point.
         if (System.currentTimeMillis() - this.overlayTime >= 8000L || this.pendingCommand == -5 && System.currentTimeMillis() - this.overlayTime >= 1000L) {
            this.clearShown = false;
            ++this.game.selectedLevel;
            this.continues = 5;
            this.lives = levelLives[this.game.selectedLevel - 1];
            this.savedCoins = this.coins;
            this.savedKind = this.playerKind;
            this.savedScore = this.score;
            this.loadLevel(this.assets.pak2Path, this.game.selectedLevel, false);
         }

         this.inputHandled = true;
         return;
      }

      if (this.finalShown) {
         if (System.currentTimeMillis() - this.overlayTime >= 8000L || this.pendingCommand == -5 && System.currentTimeMillis() - this.overlayTime >= 1000L) {
            this.finalShown = false;
            this.finalImage = null;
            this.game.setState(3);
         }

         this.inputHandled = true;
         return;
      }

      if (this.paused) {
         // Menu keys act once per press: -7 resumes, -6 or -5 selects, -2 and -1 move the cursor
         // with wrap-around between rows 0 and 4.
         if (!this.inputHandled) {
            if (this.helpShown) {
               if (this.pendingCommand == -7 || this.pendingCommand == -5) {
                  this.helpShown = false;
               }
            } else {
               switch (this.pendingCommand) {
                  case -7:
                     this.closeMenu();
                     break;
                  case -6:
                  case -5:
                     this.selectMenuItem();
                     break;
                  case -2:
                     this.menuCursor = UiUtil.advanceWrapped(this.menuCursor, 1, 4);
                     break;
                  case -1:
                     this.menuCursor = UiUtil.decrementWrapped(this.menuCursor, 1, 4);
                     break;
                  default:
                     break;
               }
            }

            this.inputHandled = true;
         }
      } else if (!this.inputHandled || this.pendingCommand == -3 || this.pendingCommand == -4 || this.pendingCommand == Canvas.KEY_NUM1 || this.pendingCommand == Canvas.KEY_NUM3 || this.pendingCommand == -1) {
         // movement and attack keys repeat while held
         switch (this.pendingCommand) {
            case -7:
               if (this.paused) {
                  this.closeMenu();
                  break;
               }

               if (!this.failShown && !this.showingIntro) {
                  this.paused = true;
               }
               break;
            case -6:
               if (this.paused) {
                  this.selectMenuItem();
               }
               break;
            case -5:
               if (this.paused) {
                  this.selectMenuItem();
                  break;
               }

               // Confirm raises the shield (state 9) when standing or stopping with no equipment.
               if ((this.state[this.playerIndex] == 0 || this.state[this.playerIndex] == 3) && this.playerKind == 0) {
                  this.setState(9);
               }

               // With equipment, on the ground and with no attack in flight, confirm starts an
               // attack.
               if (this.state[this.playerIndex] >= 0 && this.state[this.playerIndex] <= 3 && this.playerKind != 0 && this.attackReady) {
                  this.setState(13);
               }

               // In the air, one attack per jump is allowed. Kinds 7 and 8 cannot attack in the
               // air.
               if (this.state[this.playerIndex] >= 6 && this.state[this.playerIndex] <= 8 && this.playerKind != 0 && this.attackReady && !this.airAttackUsed) {
                  if (this.playerKind != 7 && this.playerKind != 8) {
                     this.setState(13);
                     this.airAttackUsed = true;
                     break;
                  }

                  System.out.println("=playerChangeKind = " + this.playerKind);
               }
               break;
            case -4:
               // -4 steers right and -3 steers left. Neither works during states 4 and 5.
               if (!this.paused && this.canAct()) {
                  this.steerPlayer(false);
               }
               break;
            case -3:
               if (!this.paused && this.canAct()) {
                  this.steerPlayer(true);
               }
               break;
            case -2:
               if (this.paused) {
                  this.menuCursor = UiUtil.advanceWrapped(this.menuCursor, 1, 4);
               }
               break;
            // Outside the menu, -1 is a straight-up jump. KEY_NUM1 and KEY_NUM3 below jump to the left and
            // right.
            case -1:
               if (this.paused) {
                  this.menuCursor = UiUtil.decrementWrapped(this.menuCursor, 1, 4);
                  break;
               }

               if (this.canAct()) {
                  this.jumpDirection = 0;
                  this.tryJump();
               }
               break;
            case Canvas.KEY_NUM0:
               // KEY_NUM0 drops the equipment from any grounded or airborne state, entering state 11.
               if (!this.paused && (this.state[this.playerIndex] >= 0 && this.state[this.playerIndex] <= 3 || this.state[this.playerIndex] >= 6 && this.state[this.playerIndex] <= 8)
                       && this.playerKind != 0) {
                  this.setState(11);
               }
               break;
            case Canvas.KEY_NUM1:
               if (!this.paused && this.canAct()) {
                  this.jumpDirection = 1;
                  this.tryJump();
               }
               break;
            case Canvas.KEY_NUM3:
               if (!this.paused && this.canAct()) {
                  this.jumpDirection = 2;
                  this.tryJump();
               }
               break;
            default:
               break;
         }

         this.inputHandled = true;
      }

      if (!this.paused) {
         // The extra-life cue lasts 6 ticks (extraLifeTimer counts 1 to 6) and then stops.
         if (this.extraLifeShown) {
            ++this.extraLifeTimer;
            if (this.extraLifeTimer > 5) {
               this.extraLifeTimer = 0;
               this.extraLifeShown = false;
            }
         }

         // In state 5 only the upward float runs. Units, spawners and collisions are frozen until
         // it ends.
         if (this.state[this.playerIndex] != 5) {
            this.updateUnits();
            // Near box for the wall broad phase, refreshed after units move so it matches the
            // player's new position.
            this.nearLeft = this.posX[this.playerIndex] - 7;
            this.nearRight = this.posX[this.playerIndex] + 31;
            this.nearTop = this.posY[this.playerIndex] - 20;
            this.nearBottom = this.posY[this.playerIndex] + 50;
            this.resolveCollisions();
         } else {
            this.posY[this.playerIndex] += this.velY[this.playerIndex];
            // Reaching the top of the level restarts it when lives remain. With no lives the fail
            // overlay is shown, unless debug mode adds a life and restarts instead.
            if (this.posY[this.playerIndex] <= 0) {
               if (this.lives == 0) {
                  if (GameState.invincible) {
                     ++this.lives;
                     this.restartLevel();
                     return;
                  }

                  this.failShown = true;
                  this.failTime = System.currentTimeMillis();
               } else {
                  this.restartLevel();
               }
            }
         }

         // The camera moves at most 8 pixels per tick towards its target. The direction it
         // actually moved is recorded for drawUnitRange.
         int targetX = this.computeViewX();
         int targetY = this.computeViewY();
         int previousX = this.cameraX;
         this.cameraX = approach(this.cameraX, targetX);
         if (previousX > this.cameraX) {
            this.cameraDir = 1;
         } else if (previousX == this.cameraX) {
            this.cameraDir = 0;
         } else {
            this.cameraDir = 2;
         }

         this.cameraY = approach(this.cameraY, targetY);
         this.cameraRight = this.cameraX + 240;
         // Every 100 coins become one life and start the rising cue. The remainder is kept, so 104
         // coins become 4.
         if (this.coins >= 100) {
            this.coins -= 100;
            this.extraLifeShown = true;
            ++this.lives;
         }
      }
   }

   /**
    * Moves cur towards goal by at most 8 without passing it. For example, (100, 105) gives 105 and
    * (100, 120) gives 108.
    */
   private static int approach(int cur, int goal) {
      if (cur < goal) {
         cur += 8;
         if (cur > goal) {
            cur = goal;
         }
      } else if (cur > goal) {
         cur -= 8;
         if (cur < goal) {
            cur = goal;
         }
      }

      return cur;
   }

   /**
    * Strict overlap of two rectangles given by their corners, so rectangles that only touch do not
    * overlap. For example, a spanning 0..10 and b spanning 10..20 returns false.
    */
   private static boolean rectOverlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
      return bx1 < ax2 && by1 < ay2 && bx2 > ax1 && by2 > ay1;
   }

   /**
    * Segment AB against segment CD. First the bounding boxes must overlap, then the signs of
    * paired UiUtil.crossProduct results are multiplied. Products of zero still pass, so an
    * endpoint lying on the other segment counts as a hit.
    */
   private boolean segmentsIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
      return UiUtil.max(ax, bx) >= UiUtil.min(cx, dx) && UiUtil.max(cx, dx) >= UiUtil.min(ax, bx) && UiUtil.max(ay, by) >= UiUtil.min(cy, dy) && UiUtil.max(cy, dy) >= UiUtil.min(ay, by) && UiUtil.crossProduct(cx, cy, bx, by, ax, ay) * UiUtil.crossProduct(bx, by, dx, dy, ax, ay) >= 0 && UiUtil.crossProduct(ax, ay, dx, dy, cx, cy) * UiUtil.crossProduct(dx, dy, bx, by, cx, cy) >= 0;
   }

   // 0 none, 1 landed on top, 2 hit left side, 3 hit right side, 4 hit bottom, 5 standing on top, 6 walked off
   private int sweepCollision(int ox, int oy, int nx, int ny, int ow, int oh, int tx, int ty, int tw, int th) {
      // Unchanged height with the bottom flush to the target's top means the box is standing on
      // it: 5 while the boxes overlap horizontally, otherwise 0, which lets the caller start a
      // fall.
      if (oy == ny && ty == oy + oh) {
         if (nx + ow >= tx && nx <= tx + tw) {
            return 5;
         }

         return 0;
      }

      // The box was flush on top but is now above it (it jumped), which gives 6. That is non-zero,
      // so the caller does not start a fall, and applyCollisionResponse does nothing for it.
      if (ny + oh < ty && ty == oy + oh && ox + ow >= tx && ox <= tx + tw) {
         return 6;
      }

      // Moving down. The paths of the lower corners are tested against the target's top and its
      // nearer side. Moving down and right, the lower right corner is tested first, so landing on
      // top wins over hitting the left side.
      if (oy < ny) {
         if (ox < nx) {
            if (this.segmentsIntersect(ox + ow, oy + oh, nx + ow, ny + oh, tx, ty, tx + tw, ty)) {
               return 1;
            }

            if (this.segmentsIntersect(ox + ow, oy + oh, nx + ow, ny + oh, tx, ty, tx, ty + th)) {
               return 2;
            }

            if (this.segmentsIntersect(ox + ow, oy, nx + ow, ny, tx, ty, tx, ty + th)) {
               return 2;
            }

            if (this.segmentsIntersect(ox, oy + oh, nx, ny + oh, tx, ty, tx + tw, ty)) {
               return 1;
            }
         } else if (ox == nx) {
            // Straight down: each bottom corner's path from old top to new bottom is tested
            // against the target's top edge.
            if (this.segmentsIntersect(ox, oy, nx, ny + oh, tx, ty, tx + tw, ty) || this.segmentsIntersect(ox + ow, oy, nx + ow, ny + oh, tx, ty, tx + tw, ty)) {
               return 1;
            }
         } else {
            if (this.segmentsIntersect(ox, oy + oh, nx, ny + oh, tx, ty, tx + tw, ty)) {
               return 1;
            }

            if (this.segmentsIntersect(ox, oy + oh, nx, ny + oh, tx + tw, ty, tx + tw, ty + th)) {
               return 3;
            }

            if (this.segmentsIntersect(ox, oy, nx, ny, tx + tw, ty, tx + tw, ty + th)) {
               return 3;
            }

            if (this.segmentsIntersect(ox + ow, oy + oh, nx + ow, ny + oh, tx, ty, tx + tw, ty)) {
               return 1;
            }
         }
      } else if (oy == ny) {
         // Pure horizontal move: the top and bottom edges of the new box are tested against the
         // target's left side (2) and then its right side (3).
         if (this.segmentsIntersect(nx, ny, nx + ow, ny, tx, ty, tx, ty + th) || this.segmentsIntersect(nx, ny + oh, nx + ow, ny + oh, tx, ty, tx, ty + th)) {
            return 2;
         }

         if (this.segmentsIntersect(nx, ny, nx + ow, ny, tx + tw, ty, tx + tw, ty + th) || this.segmentsIntersect(nx, ny + oh, nx + ow, ny + oh, tx + tw, ty, tx + tw, ty + th)) {
            return 3;
         }
      } else if (ox < nx) {
         if (this.segmentsIntersect(ox + ow, oy, nx + ow, ny, tx, ty + th, tx + tw, ty + th)) {
            return 4;
         }

         if (this.segmentsIntersect(ox + ow, oy, nx + ow, ny, tx, ty, tx, ty + th)) {
            return 2;
         }

         if (this.segmentsIntersect(ox + ow, oy + oh, nx + ow, ny + oh, tx, ty, tx, ty + th)) {
            return 2;
         }

         if (this.segmentsIntersect(ox, oy, nx, ny, tx, ty + th, tx + tw, ty + th)) {
            return 4;
         }
      } else if (ox == nx) {
         if (this.segmentsIntersect(nx, ny, nx, ny + oh, tx, ty + th, tx + tw, ty + th) || this.segmentsIntersect(ox + ow, oy, nx + ow, ny + oh, tx, ty + th, tx + tw, ty + th)) {
            return 4;
         }
      } else {
         if (this.segmentsIntersect(ox, oy, nx, ny, tx, ty + th, tx + tw, ty + th)) {
            return 4;
         }

         if (this.segmentsIntersect(ox, oy + oh, nx, ny + oh, tx + tw, ty, tx + tw, ty + th)) {
            return 3;
         }

         if (this.segmentsIntersect(ox + ow, oy, nx + ow, ny, tx + tw, ty, tx + tw, ty + th)) {
            return 3;
         }

         if (this.segmentsIntersect(ox + ow, oy, nx + ow, ny, tx, ty + th, tx + tw, ty + th)) {
            return 4;
         }

         if (this.segmentsIntersect(ox + ow, oy + oh, nx + ow, ny + oh, tx, ty + th, tx + tw, ty + th)) {
            return 4;
         }
      }

      // When no path crossed an edge, the leading side of the new box is tested against the
      // target's top and bottom edges, so a box that moved sideways into a corner is still
      // stopped.
      if (ox < nx) {
         if (this.segmentsIntersect(nx + ow, ny, nx + ow, ny + oh, tx, ty, tx + tw, ty) || this.segmentsIntersect(nx + ow, ny, nx + ow, ny + oh, tx, ty + th, tx + tw, ty + th)) {
            return 2;
         }
      } else if (ox > nx && (this.segmentsIntersect(nx, ny, nx, ny + oh, tx, ty, tx + tw, ty) || this.segmentsIntersect(nx, ny, nx, ny + oh, tx, ty + th, tx + tw, ty + th))) {
         return 3;
      }

      return 0;
   }

   /**
    * Ends the current level. The player returns to standing, level 15 saves the score and loads
    * the final image, other levels show the clear overlay, and the highest unlocked level is
    * raised to this one when it is lower. update later reads the overlay time to leave the screen.
    */
   private void finishLevel() {
      this.setState(0);
      if (this.game.selectedLevel == 15) {
         Hud.saveScore(this.score);
         this.finalImage = UiUtil.loadImage("/pass.png");
         this.finalShown = true;
      } else {
         this.clearShown = true;
      }

      if (Hud.loadMission() < this.game.selectedLevel) {
         Hud.saveMission(this.game.selectedLevel);
      }

      this.overlayTime = System.currentTimeMillis();
   }

   /**
    * Continues act as hit points. A hit taken while not invulnerable costs one, debug mode gives
    * it back, and the player then gets 2000 ms of invulnerability. At 0 continues the player dies
    * (state 4) and true is returned so the caller stops its collision pass.
    */
   private boolean takeHit() {
      if (!this.invulnerable) {
         --this.continues;
         if (GameState.invincible) {
            ++this.continues;
         }

         if (this.continues <= 0) {
            this.setState(4);
            return true;
         }

         this.invulnerable = true;
         this.invulnerableStart = System.currentTimeMillis();
      }

      return false;
   }

   /**
    * Resolves one tick of player contact: walls first, then every live unit by type (supports,
    * pickups, enemies, bosses, hazards), the shield, and projectiles against walls and
    * springboards. Then a fall is started when nothing supports the player, and the player is kept
    * inside the level. Skipped while canAct is false.
    */
   private void resolveCollisions() {
      if (!this.canAct()) {
         return;
      }

      boolean airborne = true;
      // Player box from entry 0 of the box tables. For example, posX 100 gives a box from x 107 to
      // 118.
      int playerLeft = this.posX[this.playerIndex] + this.boxLeft[0];
      int playerTop = this.posY[this.playerIndex] + this.boxTop[0];
      int playerRight = playerLeft + this.boxW[0];
      int playerBottom = playerTop + this.boxH[0];
      int lastLeft = this.lastX + this.boxLeft[0];
      int lastTop = this.lastY + this.boxTop[0];

      // Walls are assumed to be in ascending x order. The loop stops at the first wall starting
      // right of the view box.
      for (int wall = 0; wall < this.layer3Count && this.xCoords[3][wall] <= this.nearRight; ++wall) {
         if (rectOverlaps(this.xCoords[3][wall], this.yCoords[3][wall], this.boxRight[wall], this.boxBottom[wall], this.nearLeft, this.nearTop, this.nearRight, this.nearBottom)) {
            int response = this.sweepCollision(lastLeft, lastTop, playerLeft, playerTop, this.boxW[0], this.boxH[0], this.xCoords[3][wall], this.yCoords[3][wall], this.boxWidths[wall], this.boxHeights[wall]);
            // Any contact, including standing on top, counts as support. A tick with no support
            // anywhere puts the player into the fall state.
            if (response != 0) {
               airborne = false;
            }

            this.applyCollisionResponse(response, this.xCoords[3][wall], this.yCoords[3][wall], this.boxWidths[wall], this.boxHeights[wall]);
         }
      }

      int side = this.facingLeft[this.playerIndex] ? 1 : 0;
      int shieldLeft = this.posX[this.playerIndex] + this.shieldBoxes[side][0];
      int shieldTop = this.posY[this.playerIndex] + this.shieldBoxes[side][1];
      int shieldRight = shieldLeft + this.shieldBoxes[side][2];
      int shieldBottom = shieldTop + this.shieldBoxes[side][3];
      // The attack box is built from attackSlot even when the attack has ended. Every use below
      // first checks attackReady.
      int attackLeft = this.posX[this.attackSlot] + this.boxLeft[this.unitType[this.attackSlot]];
      int attackTop = this.posY[this.attackSlot] + this.boxTop[this.unitType[this.attackSlot]];
      int attackRight = attackLeft + this.boxW[this.unitType[this.attackSlot]];
      int attackBottom = attackTop + this.boxH[this.unitType[this.attackSlot]];

      for (int otherIndex = 0; otherIndex < 128; ++otherIndex) {
         if (this.alive[otherIndex]) {
            int otherLeft = this.posX[otherIndex] + this.boxLeft[this.unitType[otherIndex]];
            int otherTop = this.posY[otherIndex] + this.boxTop[this.unitType[otherIndex]];
            int otherRight = otherLeft + this.boxW[this.unitType[otherIndex]];
            int otherBottom = otherTop + this.boxH[this.unitType[otherIndex]];
            switch (this.unitType[otherIndex]) {
               case 2: {
                  int response = this.sweepCollision(lastLeft, lastTop, playerLeft, playerTop, this.boxW[0], this.boxH[0], otherLeft, otherTop, this.boxW[this.unitType[otherIndex]], this.boxH[this.unitType[otherIndex]]);
                  // Landing on an idle springboard presses it, and updateUnits launches the player
                  // on the next tick. The player sinks 6 pixels and stops falling.
                  if (this.state[otherIndex] == 0 && response == 1) {
                     this.stateChanged[otherIndex] = true;
                     this.state[otherIndex] = 1;
                     this.frameIndex[otherIndex] = 0;
                     this.lastY = this.posY[otherIndex];
                     this.posY[this.playerIndex] += 6;
                     this.velY[this.playerIndex] = 0;
                  }

                  if (response != 0) {
                     airborne = false;
                  }

                  this.applyCollisionResponse(response, otherLeft, otherTop, this.boxW[this.unitType[otherIndex]], this.boxH[this.unitType[otherIndex]]);
                  break;
               }
               case 3:
                  if (this.state[otherIndex] == 0) {
                     int response = this.sweepCollision(lastLeft, lastTop, playerLeft, playerTop, this.boxW[0], this.boxH[0], otherLeft, otherTop, this.boxW[this.unitType[otherIndex]], this.boxH[this.unitType[otherIndex]]);
                     // Landing on an idle platform starts its 2000 ms timer. The scan marks -2
                     // when the platform is already queued, so it is never added twice, and the
                     // platform is not queued when all 16 entries are used.
                     if (response == 1) {
                        int freeSlot = -1;

                        for (int slot = 0; slot < 16; ++slot) {
                           if (this.fallActive[slot]) {
                              if (this.fallTargets[slot] == otherIndex) {
                                 freeSlot = -2;
                                 break;
                              }
                           } else if (freeSlot == -1) {
                              freeSlot = slot;
                           }
                        }

                        if (freeSlot >= 0) {
                           this.fallTimes[freeSlot] = System.currentTimeMillis();
                           this.fallTargets[freeSlot] = otherIndex;
                           this.fallActive[freeSlot] = true;
                        }
                     }

                     this.applyCollisionResponse(response, otherLeft, otherTop, this.boxW[this.unitType[otherIndex]], this.boxH[this.unitType[otherIndex]]);
                     if (response != 0) {
                        airborne = false;
                     }
                  }
                  break;
               case 4: {
                  int response = this.sweepCollision(lastLeft, lastTop, playerLeft, playerTop, this.boxW[0], this.boxH[0], otherLeft, otherTop, this.boxW[this.unitType[otherIndex]], this.boxH[this.unitType[otherIndex]]);
                  // Any contact with type 4 ends the level immediately.
                  if (response != 0) {
                     this.finishLevel();
                     return;
                  }
                  break;
               }
               case 5:
                  if (rectOverlaps(otherLeft, otherTop, otherRight, otherBottom, playerLeft, playerTop, playerRight, playerBottom)) {
                     // A type-5 pickup restores a continue, up to 5, and gives 100 points once
                     // continues are full.
                     if (this.continues < 5) {
                        ++this.continues;
                     } else {
                        this.score += 100;
                     }

                     this.alive[otherIndex] = false;
                  }
                  break;
               case 6:
                  if (rectOverlaps(otherLeft, otherTop, otherRight, otherBottom, playerLeft, playerTop, playerRight, playerBottom)) {
                     ++this.lives;
                     this.alive[otherIndex] = false;
                  }
                  break;
               case 7:
                  if (rectOverlaps(otherLeft, otherTop, otherRight, otherBottom, playerLeft, playerTop, playerRight, playerBottom)) {
                     this.score += 10;
                     ++this.coins;
                     this.alive[otherIndex] = false;
                  }
                  break;
               case 8:
               case 9:
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
                  // Enemies that are not dying or turning around are defeated by an idle player
                  // attack that overlaps them. Attacks 18, 20 and 21 stop on impact. Otherwise
                  // body contact costs a continue, except while kinds 7 or 8 are attacking.
                  if (this.state[otherIndex] != 3 && this.state[otherIndex] != 4) {
                     if (!this.attackReady && this.state[this.attackSlot] == 0 && rectOverlaps(otherLeft, otherTop, otherRight, otherBottom, attackLeft, attackTop, attackRight, attackBottom)) {
                        this.state[otherIndex] = 3;
                        this.stateChanged[otherIndex] = true;
                        this.frameIndex[otherIndex] = 0;
                        this.velX[otherIndex] = 0;
                        this.velY[otherIndex] = 0;
                        if (this.unitType[this.attackSlot] == 18 || this.unitType[this.attackSlot] == 20 || this.unitType[this.attackSlot] == 21) {
                           this.state[this.attackSlot] = 1;
                           this.stateChanged[this.attackSlot] = true;
                           this.frameIndex[this.attackSlot] = 0;
                           this.velX[this.attackSlot] = 0;
                           this.velY[this.attackSlot] = 0;
                        }
                     } else if ((this.playerKind != 7 && this.playerKind != 8 || this.state[this.playerIndex] != 13) && rectOverlaps(otherLeft, otherTop, otherRight, otherBottom, playerLeft, playerTop, playerRight, playerBottom) && this.takeHit()) {
                        return;
                     }

                     // Enemies are kept inside the level, between 1 and the level size minus their
                     // cell size.
                     this.posX[otherIndex] = (short) UiUtil.clamp(this.posX[otherIndex], 1, this.levelWidth - this.unitSprites[this.unitType[otherIndex]].cellWidth);
                     this.posY[otherIndex] = (short) UiUtil.clamp(this.posY[otherIndex], 1, this.levelHeight - this.unitSprites[this.unitType[otherIndex]].cellHeight);
                  }
                  break;
               case 15:
               case 16:
               case 17:
                  // Bosses ignore hits during the hit cooldown and after dying. Type 15 in state 4
                  // and type 17 in state 5 take no damage, but the attack still stops against
                  // them.
                  if (!this.hitCooldown && this.state[otherIndex] != 3) {
                     if (!this.attackReady && rectOverlaps(otherLeft, otherTop, otherRight, otherBottom, attackLeft, attackTop, attackRight, attackBottom)) {
                        if ((this.unitType[otherIndex] != 15 || this.state[otherIndex] != 4) && (this.unitType[otherIndex] != 17 || this.state[otherIndex] != 5)) {
                           // For example, with playerKind 4 each hit removes bossDamage[4] = 30.
                           this.health -= this.bossDamage[this.playerKind];
                           if (this.health <= 0) {
                              this.state[otherIndex] = 3;
                              this.stateChanged[otherIndex] = true;
                              this.frameIndex[otherIndex] = 0;
                              this.velX[otherIndex] = 0;
                              this.velY[otherIndex] = 0;
                           } else {
                              this.hitCooldown = true;
                              this.lastHitTime = System.currentTimeMillis();
                           }
                        }

                        if (this.unitType[this.attackSlot] == 18 || this.unitType[this.attackSlot] == 20 || this.unitType[this.attackSlot] == 21) {
                           this.state[this.attackSlot] = 1;
                           this.stateChanged[this.attackSlot] = true;
                           this.frameIndex[this.attackSlot] = 0;
                           this.velX[this.attackSlot] = 0;
                           this.velY[this.attackSlot] = 0;
                        }
                     }

                     if ((this.playerKind != 7 && this.playerKind != 8 || this.state[this.playerIndex] != 13) && rectOverlaps(otherLeft, otherTop, otherRight, otherBottom, playerLeft, playerTop, playerRight, playerBottom) && this.takeHit()) {
                        return;
                     }
                  }
                  break;
               case 18:
               case 19:
               case 20:
               case 21:
               case 22:
               case 23:
               case 24:
               case 25:
               case 26:
               case 27:
               case 28:
               case 29:
                  // Only enemy-owned attacks in their active state hurt, and not while
                  // invulnerable or while kinds 7 and 8 are attacking. The listed types switch to
                  // their impact state on contact.
                  if ((this.playerKind != 7 && this.playerKind != 8 || this.state[this.playerIndex] != 13) && this.state[otherIndex] == 0 && this.enemyOwned[otherIndex] && !this.invulnerable && rectOverlaps(otherLeft, otherTop, otherRight, otherBottom, playerLeft, playerTop, playerRight, playerBottom)) {
                     if (this.unitType[otherIndex] == 18 || this.unitType[otherIndex] == 20 || this.unitType[otherIndex] == 21 || this.unitType[otherIndex] == 25 || this.unitType[otherIndex] == 27 || this.unitType[otherIndex] == 29) {
                        this.state[otherIndex] = 1;
                        this.stateChanged[otherIndex] = true;
                        this.frameIndex[otherIndex] = 0;
                        this.velX[otherIndex] = 0;
                        this.velY[otherIndex] = 0;
                     }

                     if (this.takeHit()) {
                        return;
                     }
                  }

                  // Attacks that leave the level are removed. Types 23, 24 and 28 are held at the
                  // left or right edge instead, and their owner is pushed back with them.
                  if (this.unitType[otherIndex] != 23 && this.unitType[otherIndex] != 24 && this.unitType[otherIndex] != 28) {
                     if (this.posX[otherIndex] <= 0 || this.posX[otherIndex] >= this.levelWidth - this.boxW[this.unitType[otherIndex]] || this.posY[otherIndex] <= 0 || this.posY[otherIndex] >= this.levelHeight) {
                        this.alive[otherIndex] = false;
                     }
                  } else if (this.posX[otherIndex] >= this.levelWidth - this.boxW[this.unitType[otherIndex]]) {
                     this.posX[otherIndex] = (short) (this.levelWidth - this.boxW[this.unitType[otherIndex]] - this.boxLeft[this.unitType[otherIndex]]);
                     this.posX[otherIndex]--;
                     this.velX[otherIndex] = 0;
                     short owner = this.unitOwner[otherIndex];
                     this.posX[owner] = (short) (this.levelWidth - this.boxW[this.unitType[owner]] - this.boxLeft[this.unitType[owner]]);
                     this.posX[owner]--;
                     this.velX[owner] = 0;
                  } else if (this.posX[otherIndex] <= 0) {
                     this.posX[otherIndex] = (short) (-this.boxLeft[this.unitType[otherIndex]]);
                     this.posX[otherIndex]++;
                     this.velX[otherIndex] = 0;
                     short owner = this.unitOwner[otherIndex];
                     this.posX[owner] = (short) (-this.boxLeft[this.unitType[owner]]);
                     this.posX[owner]++;
                     this.velX[owner] = 0;
                  }
                  break;
               default:
                  break;
            }

            // The shield turns around the first enemy it overlaps and makes it walk away at speed
            // 3 in state 4. When that animation ends the player takes the enemy's kind.
            if (this.state[this.playerIndex] == 9 && !this.shieldUsed) {
               switch (this.unitType[otherIndex]) {
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                  case 12:
                  case 13:
                  case 14:
                     if (rectOverlaps(shieldLeft, shieldTop, shieldRight, shieldBottom, otherLeft, otherTop, otherRight, otherBottom)) {
                        this.shieldUsed = true;
                        this.state[otherIndex] = 4;
                        this.stateChanged[otherIndex] = true;
                        this.frameIndex[otherIndex] = 0;
                        this.velX[otherIndex] = this.posX[otherIndex] > this.posX[this.playerIndex] ? (byte) -3 : (byte) 3;
                     }
                     break;
                  default:
                     break;
               }
            }

            // Listed attack types in their active state are checked against nearby walls. The area
            // is a fixed 39 by 40 box plus 7 pixels all round, and the previous position is
            // estimated by subtracting the velocity.
            if (this.state[otherIndex] == 0 && (this.unitType[otherIndex] == 18 || this.unitType[otherIndex] == 20 || this.unitType[otherIndex] == 23 || this.unitType[otherIndex] == 24 || this.unitType[otherIndex] == 25 || this.unitType[otherIndex] == 26 || this.unitType[otherIndex] == 27 || this.unitType[otherIndex] == 28 || this.unitType[otherIndex] == 29)) {
               int areaLeft = otherLeft - 7;
               int areaTop = otherTop - 7;
               int areaRight = otherLeft + 39 + 7;
               int areaBottom = otherTop + 40 + 7;
               int scanLimit = this.posX[otherIndex] + 40;

               for (int wall = 0; wall < this.layer3Count && this.xCoords[3][wall] <= scanLimit; ++wall) {
                  if (rectOverlaps(this.xCoords[3][wall], this.yCoords[3][wall], this.boxRight[wall], this.boxBottom[wall], areaLeft, areaTop, areaRight, areaBottom)) {
                     this.applyHitResponse(otherIndex, this.sweepCollision(otherLeft - this.velX[otherIndex], otherTop - this.velY[otherIndex], otherLeft, otherTop, this.boxW[this.unitType[otherIndex]], this.boxH[this.unitType[otherIndex]], this.xCoords[3][wall], this.yCoords[3][wall], this.boxWidths[wall], this.boxHeights[wall]), wall);
                  }
               }
            }

            // Types 23 and 24 are also checked against live springboards. A side hit pushes the
            // attack and its owner back out of the block.
            if (this.state[otherIndex] == 0 && (this.unitType[otherIndex] == 23 || this.unitType[otherIndex] == 24)) {
               int areaLeft = otherLeft - 7;
               int areaTop = otherTop - 7;
               int areaRight = otherLeft + this.unitAttackSprites[this.unitType[otherIndex] - 10].cellWidth + 7;
               int areaBottom = otherTop + this.unitAttackSprites[this.unitType[otherIndex] - 10].cellHeight + 7;
               int scanLimit = this.xCoords[2][otherIndex] + 40 + 100;

               for (int block = 0; block < 128 && this.xCoords[2][block] <= scanLimit; ++block) {
                  if (this.alive[block] && this.unitType[block] == 2 && rectOverlaps(this.xCoords[2][block], this.yCoords[2][block], this.xCoords[2][block] + this.boxW[this.unitType[block]], this.yCoords[2][block] + this.boxH[this.unitType[block]], areaLeft, areaTop, areaRight, areaBottom)) {
                     int response = this.sweepCollision(otherLeft - this.velX[otherIndex], otherTop - this.velY[otherIndex], otherLeft, otherTop, this.boxW[this.unitType[otherIndex]], this.boxH[this.unitType[otherIndex]], this.xCoords[2][block], this.yCoords[2][block], this.boxW[this.unitType[block]], this.boxH[this.unitType[block]]);
                     if (response == 2) {
                        this.posX[otherIndex] = (short) (this.xCoords[2][block] - this.boxW[this.unitType[otherIndex]] - this.boxLeft[this.unitType[otherIndex]]);
                        this.posX[otherIndex]--;
                        this.velX[otherIndex] = 0;
                        short owner = this.unitOwner[otherIndex];
                        this.posX[owner] = (short) (this.xCoords[2][block] - this.boxW[this.unitType[owner]] - this.boxLeft[this.unitType[owner]]);
                        this.posX[owner]--;
                        this.velX[owner] = 0;
                     } else if (response == 3) {
                        this.posX[otherIndex] = (short) (this.xCoords[2][block] + this.boxW[this.unitType[block]] - this.boxLeft[this.unitType[otherIndex]]);
                        this.posX[otherIndex]++;
                        this.velX[otherIndex] = 0;
                        short owner = this.unitOwner[otherIndex];
                        this.posX[owner] = (short) (this.xCoords[2][block] + this.boxW[this.unitType[block]] - this.boxLeft[this.unitType[owner]]);
                        this.posX[owner]++;
                        this.velX[owner] = 0;
                     }
                  }
               }
            }
         }
      }

      // A dead attack slot means no attack is in flight, so the next one may start.
      if (!this.alive[this.attackSlot]) {
         this.attackReady = true;
      }

      // No support and not already in the air or attacking means the player starts to fall.
      if (airborne && this.state[this.playerIndex] != 7 && this.state[this.playerIndex] != 8 && this.state[this.playerIndex] != 13) {
         this.setState(8);
      }

      // Dropping below the bottom of the level starts the state-5 exit.
      if (this.posY[this.playerIndex] > this.levelHeight - this.unitSprites[0].cellHeight) {
         this.setState(5);
         return;
      }

      this.posX[this.playerIndex] = (short) UiUtil.clamp(this.posX[this.playerIndex], 1, this.levelWidth - this.unitSprites[0].cellWidth);
      this.posY[this.playerIndex] = (short) UiUtil.clamp(this.posY[this.playerIndex], 1, this.levelHeight - this.unitSprites[0].cellHeight);
   }

   /**
    * Moves the player according to a sweepCollision result against the rectangle x, y, w, h. 1
    * lands on top, 2 and 3 push out of the left or right side, 4 bounces off the bottom, and 0, 5
    * and 6 leave the player as is.
    */
   private void applyCollisionResponse(int response, int x, int y, int w, int h) {
      switch (response) {
         case 0:
            return;
         case 1:
            // Landing sets y on the surface, then finds x where the previous tick's path meets
            // that height. For example, lastX 100, lastY 50, velocity (4, 8) and a new y of 54
            // give x = 100 + 4 * 4 / 8 = 102.
            this.posY[this.playerIndex] = (short) (y - this.boxH[0] - this.boxTop[0]);
            this.posX[this.playerIndex] = (short) (this.lastX + (this.posY[this.playerIndex] - this.lastY) * this.lastVelX / this.lastVelY);
            this.setState(0);
            return;
         case 2:
            // Stops the player one pixel left of the wall. A player attack of type 23 or 24 is
            // pushed back with the player.
            this.posX[this.playerIndex] = (short) (x - this.boxW[0] - this.boxLeft[0]);
            --this.posX[this.playerIndex];
            this.velX[this.playerIndex] = 0;
            if (this.unitType[this.attackSlot] != 23 && this.unitType[this.attackSlot] != 24) {
               break;
            }

            this.posX[this.attackSlot] = (short) (x - this.boxW[this.unitType[this.attackSlot]] - this.boxLeft[this.unitType[this.attackSlot]]);
            --this.posX[this.attackSlot];
            this.velX[this.attackSlot] = 0;
            return;
         case 3:
            this.posX[this.playerIndex] = (short) (x + w - this.boxLeft[0]);
            ++this.posX[this.playerIndex];
            this.velX[this.playerIndex] = 0;
            if (this.unitType[this.attackSlot] != 23 && this.unitType[this.attackSlot] != 24) {
               break;
            }

            this.posX[this.attackSlot] = (short) (x + w - this.boxLeft[this.unitType[this.attackSlot]]);
            ++this.posX[this.attackSlot];
            this.velX[this.attackSlot] = 0;
            return;
         case 4:
            // Hitting a ceiling places the player just below it, reverses the vertical speed and
            // starts the fall.
            this.posY[this.playerIndex] = (short) (y + h - this.boxTop[0]);
            this.velY[this.playerIndex] = (byte) (-this.velY[this.playerIndex]);
            ++this.posY[this.playerIndex];
            this.setState(8);
            break;
         default:
            break;
      }
   }

   /**
    * Applies a wall hit to an attack unit. wall is the index of the wall in layer 3. Most shots
    * switch to their impact state. Types 23, 24 and 28 are pushed out together with their owner. A
    * volley shot rests on the wall and starts its timer.
    */
   private void applyHitResponse(int unitIndex, int response, int wall) {
      byte type = this.unitType[unitIndex];
      switch (response) {
         case 0:
            return;
         case 1:
         case 2:
         case 3:
         case 4:
            switch (type) {
               case 18:
               case 20:
               case 25:
               case 27:
               case 29:
                  this.state[unitIndex] = 1;
                  this.stateChanged[unitIndex] = true;
                  this.frameIndex[unitIndex] = 0;
                  this.velX[unitIndex] = 0;
                  this.velY[unitIndex] = 0;
                  return;
               case 23:
               case 24:
               case 28:
                  if (response == 2) {
                     this.posX[unitIndex] = (short) (this.xCoords[3][wall] - this.boxW[type] - this.boxLeft[type]);
                     this.posX[unitIndex]--;
                     this.velX[unitIndex] = 0;
                     short owner = this.unitOwner[unitIndex];
                     this.posX[owner] = (short) (this.xCoords[3][wall] - this.boxW[this.unitType[owner]] - this.boxLeft[this.unitType[owner]]);
                     this.posX[owner]--;
                     this.velX[owner] = 0;
                     // An enemy owner pushed back by its attack is set back to idle, which also
                     // ends the attack in updateUnits.
                     if (this.unitOwner[unitIndex] != this.playerIndex) {
                        this.state[owner] = 0;
                     }
                     return;
                  }

                  if (response == 3) {
                     this.posX[unitIndex] = (short) (this.xCoords[3][wall] + this.boxWidths[wall] - this.boxLeft[type]);
                     ++this.posX[unitIndex];
                     this.velX[unitIndex] = 0;
                     short owner = this.unitOwner[unitIndex];
                     this.posX[owner] = (short) (this.xCoords[3][wall] + this.boxWidths[wall] - this.boxLeft[this.unitType[owner]]);
                     ++this.posX[owner];
                     this.velX[owner] = 0;
                     if (this.unitOwner[unitIndex] != this.playerIndex) {
                        this.state[owner] = 0;
                     }
                     return;
                  }

                  if (response == 4) {
                     this.posY[unitIndex] = (short) (this.yCoords[3][wall] + this.boxHeights[wall] - this.boxTop[type]);
                     ++this.posY[unitIndex];
                     short owner = this.unitOwner[unitIndex];
                     // On a ceiling hit the owner is kept 14 pixels below its attack.
                     this.posY[owner] = (short) (this.posY[unitIndex] + 14);
                  }
                  return;
               case 26:
                  // The shot rests on the wall top. Its volley entry is found by slot and stamped,
                  // and updateUnits ends it 6000 ms later.
                  this.posY[unitIndex] = (short) (this.yCoords[3][wall] - this.boxH[type] - this.boxTop[type]);
                  this.velY[unitIndex] = 0;

                  for (int slot = 0; slot < 3; ++slot) {
                     if (this.volleySlots[slot] == unitIndex) {
                        this.volleyLandTimes[slot] = System.currentTimeMillis();
                        this.volleyLanded[slot] = true;
                        return;
                     }
                  }
                  return;
               default:
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Sets the horizontal direction of travel, starting at speed 4 from rest and otherwise keeping
    * the current speed. The state then decides whether the player walks, turns or stops. forward
    * means the key points the way the player faces.
    */
   private void steerPlayer(boolean left) {
      if (this.velX[this.playerIndex] == 0) {
         this.velX[this.playerIndex] = left ? (byte) -4 : (byte) 4;
      } else if (left) {
         this.velX[this.playerIndex] = this.velX[this.playerIndex] > 0 ? (byte) (-this.velX[this.playerIndex]) : this.velX[this.playerIndex];
      } else {
         this.velX[this.playerIndex] = this.velX[this.playerIndex] > 0 ? this.velX[this.playerIndex] : (byte) (-this.velX[this.playerIndex]);
      }

      boolean forward = left ? this.facingLeft[this.playerIndex] : !this.facingLeft[this.playerIndex];
      switch (this.state[this.playerIndex]) {
         // From standing or stopping, forward starts a walk and backward only turns around.
         case 0:
         case 3:
            if (forward) {
               this.setState(1);
               return;
            }

            this.toggleFacing();
            return;
         case 1:
         case 2:
         case 9:
         case 10:
            // While walking, running or shielding, a backward key turns the player and stops.
            if (!forward) {
               this.toggleFacing();
               this.setState(0);
               if (this.state[this.playerIndex] == 10) {
                  return;
               }
            }
            break;
         case 6:
         case 7:
         case 8:
         case 11:
         case 12:
            // In the air and during the drop and pickup animations, a backward key only turns the
            // player.
            if (!forward) {
               this.toggleFacing();
               return;
            }
            break;
         case 13:
            // During an attack, kinds 7 and 8 keep moving with their attack, and a backward key
            // reverses both player and attack. Other kinds stop moving.
            if (forward) {
               switch (this.playerKind) {
                  case 7:
                     return;
                  case 8:
                     return;
                  default:
                     this.velX[this.playerIndex] = 0;
                     return;
               }
            }

            switch (this.playerKind) {
               case 7:
                  this.toggleFacing();
                  this.facingLeft[this.attackSlot] = this.facingLeft[this.playerIndex];
                  this.velX[this.attackSlot] = this.velX[this.playerIndex];
                  return;
               case 8:
                  this.toggleFacing();
                  this.facingLeft[this.attackSlot] = this.facingLeft[this.playerIndex];
                  this.velX[this.attackSlot] = this.velX[this.playerIndex];
                  return;
               default:
                  this.velX[this.playerIndex] = 0;
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Starts the jump wind-up (state 6) from the grounded states. setState
    * reads the current jumpDirection to aim the jump.
    */
   private void tryJump() {
      switch (this.state[this.playerIndex]) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 9:
         case 10:
            this.setState(6);
            break;
         default:
            break;
      }
   }

   /**
    * Latches a key press for the next update. In debug mode KEY_NUM9 ends the level at once instead.
    */
   public final void setCommand(int key) {
      if (GameState.invincible && key == Canvas.KEY_NUM9) {
         this.finishLevel();
         return;
      }

      this.pendingCommand = key;
      this.inputHandled = false;
   }

   public final void releaseCommand() {
      this.pendingCommand = 0;
      // On key release the player state moves on through releaseStates. For example, walking
      // returns to standing and running to stopping. Entries of -1 keep the current state.
      this.setState(this.releaseStates[this.state[this.playerIndex]]);
   }

   /**
    * Closes the pause menu on the given screen and returns false.
    */
   static boolean clearPaused(LevelScreen screen, boolean unused) {
      screen.paused = false;
      return false;
   }

   /**
    * Puts the pause cursor back on the first row and returns 0.
    */
   static int resetMenu(LevelScreen screen, int unused) {
      screen.menuCursor = 0;
      return 0;
   }

   /**
    * Returns the canvas that owns the given screen.
    */
   static GameCanvas getGame(LevelScreen screen) {
      return screen.game;
   }
}
