/*
 * Runs the game's whole front end on one full-screen canvas: run loops about every 100 ms, updates
 * whichever numbered state is current and asks for a repaint, and paint draws that state. Key and
 * pointer callbacks move between states, mostly through setState, which rebuilds the main-menu
 * scene on entering state 4 and frees menu-only sprites and images on entering gameplay. The menu
 * background animates enemies and bubbles kept in parallel fixed-size slot arrays, with a
 * free-slot search and timed spawning. Gameplay update, drawing and input are handed to
 * LevelScreen. start must run loadResources before any state touches levelScreen or sprites, and
 * hideNotify plus the -6 key pause and resume the loop's work.
 */
package unnamed;

import game.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas with its own update and repaint thread. States: 1 and 2 are still pictures, 3
 * is the loading bar, 4 is the main menu, 5 is gameplay through LevelScreen, 6 shows dialogImage, 7
 * is level select.
 */
public final class GameCanvas extends Canvas implements Runnable {


    /**
     * Its musicEnabled flag is the sound switch read by currentMusic, pause, keyPressed and
     * exitApp.
     */
    public MusicPlayer audio;

    /**
     * Set by hideNotify and cleared in keyPressed by key -6 while paused. While true, run skips
     * all state updates and paint shows only the pause screen.
     */
    private boolean paused;

    /**
     * Set by attachMidlet and needed by openWebsite and exitApp, so attachMidlet has to run before
     * either.
     */
    private Midlet midlet;
    public UiAssets uiAssets = UiAssets.getInstance();
    //地图管理器
    private LevelScreen levelScreen;


    /**
     * Loaded lazily by drawMenuScene. It is nulled on entering gameplay and when the exit dialog
     * opens, and the next menu draw loads it again.
     */
    private Image mainImage;

    /**
     * Title picture, loaded and freed together with mainImage and drawn centred near the top of
     * the menu.
     */
    private Image wordImage;
    //状态
    private int state;


    /**
     * Escaped label drawn just above the loading bar in state 3.
     */
    private String loadingText = "\u8f7d\u5165\u4e2d\u2026";


    /**
     * Highest sprite slot loadSprites has handled; -1 makes the first call start at slot 0. The
     * loading bar scales it against 11, and setState(5) sets it to 5 so a later loadSprites call
     * starts from slot 6.
     */
    private int loadIndex;
    //主界面的精灵数组
    public Sprite[] sprites = null;
    //主界面敌人可飞的范围
    private int minX;

    /**
     * setFloor forces this to 0; an enemy whose y drops below it is deactivated.
     */
    private int topY;

    /**
     * Right bound for menu enemies; updateBubbles also deactivates any bubble outside minX..maxX.
     */
    private int maxX;

    /**
     * Spawn heights for enemies and bubbles and the four lane thresholds are all derived from
     * this.
     */
    private int bottomY;

    /**
     * Its cell index is the enemy's lane, so an enemy changes look as it rises through the lanes.
     */
    private Sprite enemySprite;

    /**
     * Horizontal step taken at each tick, indexed by the enemy's frame counter, which gives a
     * side-to-side wobble.
     */
    private int[] enemyDx = new int[]{-1, 0, 0, 1, 0, 0, -2, 0, 0, 2};

    /**
     * Vertical step per lane. Every value is negative, so enemies only rise, and they rise faster
     * in higher lanes: 3 px per tick in lane 0, 7 px in lane 3.
     */
    private int[] enemyDy = new int[]{-3, -4, -6, -7};

    /**
     * Counts ticks between spawn rounds in updateEnemies.
     */
    private int enemyTimer;

    /**
     * Maximum number of active enemies, capped at the 20 slots by setEnemyLimit.
     */
    private int enemyLimit;

    /**
     * Lane thresholds filled by setFloor, from the lowest lane (index 0) to the highest.
     */
    private int[] laneY = new int[4];

    /**
     * Enemy slots: index i of enemyX, enemyY, enemyFrame, enemyLane and enemyActive all describe
     * the same enemy, and a slot is reused once enemyActive[i] is false.
     */
    private int[] enemyX = new int[20];

    private int[] enemyY = new int[20];

    private int[] enemyFrame = new int[20];

    private int[] enemyLane = new int[20];

    private boolean[] enemyActive = new boolean[20];

    /**
     * Cell sheet for menu bubbles; drawBubbles picks a cell from bubbleFrames or bubbleAnimFrames.
     */
    private Sprite bubbleSprite;

    /**
     * Horizontal drift per tick. Its length (16) also sets the wrap bound of each bubble's frame
     * counter in updateBubbles.
     */
    private int[] bubbleDx = new int[]{-1, 0, 0, 2, 0, 0, -1, 0, 0, 1, 0, 0, -2, 0, 0, 1};

    /**
     * Rising step, chosen by frame parity, so a rising bubble climbs 1 or 2 px on alternate ticks.
     */
    private int[] bubbleDy = new int[]{-1, -2};

    /**
     * Sinking step, 1 px per tick whatever the frame parity.
     */
    private int[] bubbleStepY = new int[]{1, 1};

    /**
     * Cells cycled while a bubble rises (frame modulo 5).
     */
    private int[] bubbleFrames = new int[]{0, 2, 1, 1, 1};

    /**
     * Cells cycled while a bubble sinks (frame modulo 4).
     */
    private int[] bubbleAnimFrames = new int[]{1, 1, 1, 1};

    /**
     * Lower and upper bounds of a new bubble's x, set by setBubbleRange.
     */
    private int bubbleMinX;

    private int bubbleMaxX;

    /**
     * Counts ticks between bubble spawn rounds.
     */
    private int bubbleTimer;

    /**
     * Maximum number of active bubbles, capped at the 4 slots by setBubbleLimit.
     */
    private int bubbleLimit;

    /**
     * Bubble slots, laid out in parallel like the enemy arrays; bubbleUp marks a slot that is
     * currently rising.
     */
    private int[] bubbleX = new int[4];

    private int[] bubbleY = new int[4];

    private boolean[] bubbleUp = new boolean[4];

    private int[] bubbleFrame = new int[4];

    private boolean[] bubbleActive = new boolean[4];

    /**
     * Picture centred on a white screen in state 1; run nulls it when state 1 times out.
     */
    private Sprite currentSprite = null;

    /**
     * Picture centred in state 2; releaseImages drops it.
     */
    private Image cachedImage = null;

    /**
     * Picture drawn bottom-left in state 6; either soft key in that state nulls it and returns to
     * the menu.
     */
    private Image dialogImage = null;
    //字体
    private Font font;
    //为true时每帧重绘
    private boolean repaintNeeded =true;
    //每个state开始的时间
    private long stateStartTime;
    //每次循环的时间（ms）
    private long frameTime;
    //菜单字体
    public static final Font menuFont = GameState.smallFont;
    //主界面菜单
    private String[] menuItems = new String[]{"开始探险", "继续探险", "更多游戏",
            "音效：开", "音效：关", "高分纪录",
            "帮助", "关于", "退出游戏"};
    //关于和帮助的
    public ScrollText textPanel = new ScrollText();
    //主菜单：帮助
    public String helpText = "\u6e38\u620f\u63cf\u8ff0\uff1a|\u4f20\u8bf4\u5728\u6df1\u6d77\u4e4b\u4e2d\u9690\u85cf\u7740\u4e00\u4e2a\u5de8\u5927\u7684\u5b9d\u85cf\uff0c\u6d77\u8d3c\u4eec\u7684\u4ea1\u7075\u8a93\u6b7b\u5b88\u62a4\u7740\u8fd9\u4e9b\u4ed6\u4eec\u751f\u524d\u63a0\u593a\u6765\u7684\u8d22\u5b9d\uff0c\u4e54\u5c3c\u9700\u8981\u5728\u5192\u9669\u4e2d\u4e0d\u65ad\u7684\u5438\u6536\u548c\u5229\u7528\u5404\u79cd\u602a\u7269\u7684\u80fd\u91cf\u6765\u6253\u8d25\u8fd9\u4e2a\u5b9d\u85cf\u6700\u7ec8\u7684\u5b88\u62a4\u8005\u9ab7\u9ac5\u738b\u3002||\u64cd\u4f5c\u65b9\u6cd5\uff1a|\u6e38\u620f\u4e2d\uff1a|\u5de6\u53f3\u79fb\u52a8\uff1a\u65b9\u5411\u952e\u5de6\u3001\u53f3\u6216\u6570\u5b57\u952e4\u548c6|\u8dd1\u52a8\uff1a\u671d\u4e00\u4e2a\u65b9\u5411\u6301\u7eed\u79fb\u52a8\u4e00\u6bb5\u65f6\u95f4\u540e\u53d8\u4e3a\u8dd1\u52a8\u72b6\u6001|\u539f\u5730\u8df3\u8dc3\uff1a\u65b9\u5411\u952e\u4e0a\u6216\u6570\u5b57\u952e2|\u5411\u5de6\u8df3\u8dc3\uff1a\u6570\u5b57\u952e1\u6216\u6309\u6570\u5b57\u952e2\u8d77\u8df3\u540e\u6309\u952e\u5411\u5de6|\u5411\u53f3\u8df3\u8dc3\uff1a\u6570\u5b57\u952e3\u6216\u6309\u6570\u5b57\u952e2\u8d77\u8df3\u540e\u6309\u952e\u5411\u53f3|\u8dd1\u52a8\u65f6\u8df3\u8dc3\u53ef\u4ee5\u8df3\u7684\u66f4\u8fdc|\u521d\u59cb\u72b6\u6001\u6309\u6570\u5b57\u952e5\u53ef\u4ee5\u5438\u53d6\u666e\u901a\u654c\u4eba\u7684\u80fd\u91cf|\u5728\u83b7\u5f97\u80fd\u91cf\u540e\u6309\u4e0b\u6570\u5b57\u952e5\u5219\u4f7f\u7528\u5f53\u524d\u83b7\u5f97\u7684\u80fd\u91cf\u653b\u51fb|\u91ca\u653e\u80fd\u91cf\uff1a\u6570\u5b57\u952e0|\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\u6216\u8005\u8c03\u51fa\u6e38\u620f\u83dc\u5355\u3002||\u83dc\u5355\u4e2d\uff1a|\u65b9\u5411\u952e\uff1a\u63a7\u5236\u9009\u9879\u79fb\u52a8|\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a|\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88||\u4f7f\u7528\u89c4\u5219\uff1a|\u5728\u666e\u901a\u5173\u627e\u5230\u672c\u5173\u7684\u5b9d\u7bb1\u5219\u8fc7\u5173\uff0c|\u5728boss\u5173\uff0c\u9700\u8981\u6253\u8d25boss\u624d\u80fd\u8fc7\u5173\u3002|\u6e38\u620f\u4e2d\u79ef\u7d2f100\u4e2a\u9c7c\u9aa8\u5934\u53ef\u6362\u53d6\u4e00\u6761\u547d|";
    //关于
    private String aboutText = "\u4e1a\u52a1\u540d\u79f0:|\u6d77\u5e95\u5927\u5192\u9669|\u516c\u53f8\u540d\u79f0:|\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4|\u516c\u53f8\u7f51\u5740:|www.studio.example|\u5ba2\u670d\u7535\u8bdd:|4000000000|10000000000|10000000001|\u5ba2\u670dE-mail:|support@studio.example|\u7248\u672c\u53f7:1.0.0";

    /**
     * MIDI track started in a loop by loadResources and returned by currentMusic for the menu.
     */
    private String mainMusic = "/main.mid";
    //主菜单当前选项
    private int menuIndex;
    //是否显示高分、帮助或关于页面
    private boolean showingText;

    /**
     * Scroll offset of a text page. It drops 2 px per menu tick, pages move it by 240, paging up
     * clamps it at scrollMax, and closeText resets it to scrollMax.
     */
    private int scrollY;
    //主界面游戏说明翻到头 定值
    private int scrollMax;

    private boolean scrolling;

    /**
     * Cloud and hill offsets and frames advance each menu tick and are reset by setState(4); the
     * hill starts at -40.
     */
    private int cloudX;

    private int cloudFrame;

    private int hillX;

    private int hillFrame;

    private int tick;

    /**
     * Lights the left or right menu arrow. run clears both arrows after three menu ticks through
     * pressCounter.
     */
    private boolean leftPressed = false;

    private boolean rightPressed = false;

    private int pressCounter = 0;
    //名次标签
    private String[] scoreRanks = new String[]{"1.","2.","3.","4.","5."};
    //分数
    private int[] highScores;

    /**
     * 1-based level number. levelLives and levelScreen.musicFiles are indexed with this value
     * minus one.
     */
    public byte selectedLevel;

    private boolean running;
    //gamecanvas的循环
    private Thread gameThread = null;
    //从暂停中恢复需要使音乐继续
    private boolean resumePending;
    //上一次记录耗时的时间点
    private long loadStartTime;
    //本次记录耗时的时间点
    private long lastLogTime;
    //确认对话框
    private PromptDialog confirmDialog = new PromptDialog(this);
    //游戏logo画面
    private SplashScreen splash = new SplashScreen(this, 320, 240);
    //选择关卡的
    private int currentLevel;
    //已解锁的关卡
    private int unlockedLevels;
    //选择关卡时每行显示的关卡数
    private static int menuColumns = 4;
    //文本面板区域
    public static int[] textBounds = new int[] {15,40,290,170};

    /**
     * Builds the sound player and score array, switches to full screen, enters state 4 and starts
     * the loop thread. Sprites and levelScreen are only created later by loadResources.
     */
    public GameCanvas() {
        new StringBuffer().append("isDoubleBuffered ():").append(this.isDoubleBuffered());
        audio = new MusicPlayer();
        // -1 makes the first loadSprites call begin at slot 0.
        loadIndex = -1;

        // 最高分数组
        this.highScores = new int[5];

        // Top position for text pages: 220 px.
        scrollMax = 110 * 2;
        font = GameState.smallFont;
        font.getHeight();
        setFullScreenMode(true);
        // Entering state 4 sets up the menu animation ranges for the full 320x240 screen.
        setState(4);
        running = true;
        // The thread is built around this canvas and started at once, so the loop can run before
        // start is called.
        gameThread = new EngineThread(this);
        gameThread.start();
    }


    protected final void showNotify() {
    }


    /**
     * The paused check makes pause run once per hide, even if the platform calls this more than
     * once.
     */
    public final void hideNotify() {

        new StringBuffer().append("hideNotify:").append(paused);
        if (!paused) {
            paused = true;
            this.pause();
        }
    }

    /**
     * Assumes loadResources has already created levelScreen.
     */
    private void pause() {
        this.running = false;
        // If the level can act, its pending command is cleared and it is put into state 0 while
        // the game is paused.
        if (this.levelScreen.canAct()) {
            this.levelScreen.pendingCommand = 0;
            this.levelScreen.setState(0);
        }
        // Music is switched off and resumePending remembers it, so the -6 resume in keyPressed can
        // turn it back on and replay it.
        if (this.audio.musicEnabled) {
            this.audio.musicEnabled = false;
            this.resumePending = true;
            this.audio.stop();
        } else {
            this.resumePending = false;
        }
    }

    /**
     * Frees every bubble slot and restarts the spawn timer; setState(4) calls it.
     */
    public final void resetBubbles() {
        for (int i = 0; i < 4; i++) {
            this.bubbleActive[i] = false;
        }
        this.bubbleTimer = 0;
    }

    /**
     * Example: 6 becomes 4, 2 stays 2. A value of 0 or less stops spawning, because the active
     * count is never below it.
     */
    public final void setBubbleLimit(final int n) {
        this.bubbleLimit = ((n < 4) ? n : 4);
    }

    /**
     * Draws each active bubble shifted by the view offsets. A rising bubble cycles bubbleFrames
     * and a sinking one cycles bubbleAnimFrames, both indexed by its frame counter.
     */
    public final void drawBubbles(final Graphics graphics, final int offsetX, final int offsetY) {
        for (int i = 0; i < 4; ++i) {
            // offsetX and offsetY are the horizontal and vertical view offsets. Bubbles lying wholly left
            // or right of the screen are skipped.
            int screenX = this.bubbleX[i] - offsetX;
            if (this.bubbleActive[i]) {
                // 320 is the screen width used throughout this class.
                if (screenX < 320) {
                    if (screenX + this.bubbleSprite.cellWidth >= 0) {
                        this.bubbleSprite.drawCell(graphics, screenX, this.bubbleY[i] - offsetY, this.bubbleUp[i] ? this.bubbleFrames[this.bubbleFrame[i] % this.bubbleFrames.length] : this.bubbleAnimFrames[this.bubbleFrame[i] % this.bubbleAnimFrames.length], false);
                    }
                }
            }
        }
    }

    /**
     * Sets the x range new bubbles spawn in; removal still uses minX and maxX.
     */
    public final void setBubbleRange(final int fromX, final int toX) {
        this.bubbleMinX = fromX;
        this.bubbleMaxX = toX;
    }

    /**
     * First pass: moves each active bubble, counts the active ones and notes the first free slot.
     * Second part: when the timer reaches 20 (every 21st call), one bubble is added if fewer than
     * bubbleLimit are active.
     */
    public final void updateBubbles() {
        int available = -1;
        int count = 0;
        for (int i = 0; i < 4; ++i) {
            if (this.bubbleActive[i]) {
                ++count;
                this.bubbleX[i] += this.bubbleDx[this.bubbleFrame[i]];
                // A rising bubble moves by bubbleDy (up); a sinking one moves by bubbleStepY
                // (down).
                this.bubbleY[i] += (this.bubbleUp[i] ? this.bubbleDy[this.bubbleFrame[i] % 2] : this.bubbleStepY[this.bubbleFrame[i] % 2]);
                // The frame counter wraps at bubbleDx.length - 1, so it always indexes bubbleDx.
                this.bubbleFrame[i] = UiAssets.advanceOrReset(this.bubbleFrame[i], 1, this.bubbleDx.length - 1);
                // Direction flips give a bounce: a rising bubble starts sinking above y 20, and a
                // sinking one rises again below bottomY - 40. With bottomY 240 that is y 200.
                if (this.bubbleUp[i]) {
                    if (this.bubbleY[i] < 20) {
                        this.bubbleUp[i] = false;
                    }
                }
                else if (this.bubbleY[i] > this.bottomY - 40) {
                    this.bubbleUp[i] = true;
                }
                // Bubbles are removed only by drifting sideways out of the enemy bounds.
                if (this.bubbleX[i] < this.minX || this.bubbleX[i] > this.maxX) {
                    this.bubbleActive[i] = false;
                }
            }
            else if (available == -1) {
                available = i;
            }
        }
        if (this.bubbleTimer == 20) {
            int created = 0;
            // The search starts at the first free slot from the pass above, and created == 1 ends
            // the round after one spawn.
            while (count < this.bubbleLimit) {
                int j;
                for (j = available; j < 4; ++j) {
                    if (!this.bubbleActive[j]) {
                        ++created;
                        // The values set by setBubbleRange are used as the two bounds of the spawn x.
                        // Spawn y lies between bottomY - 60 and bottomY - 40.
                        this.bubbleX[j] = UiUtil.randomInRange(this.bubbleMinX, this.bubbleMaxX);
                        this.bubbleY[j] = UiUtil.randomInRange(this.bottomY - 60, this.bottomY - 40);
                        this.bubbleUp[j] = true;
                        this.bubbleFrame[j] = 0;
                        this.bubbleActive[j] = true;
                        break;
                    }
                }
                available = j;
                if (created == 1) {
                    break;
                }
            }
            this.bubbleTimer = 0;
        }
        else {
            ++this.bubbleTimer;
        }
    }


    /**
     * Frees all 20 enemy slots and restarts the spawn timer; setState(4) calls it.
     */
    public final void resetEnemies() {
        for (int i = 0; i < 20; i++) {
            this.enemyActive[i] = false;
        }
        this.enemyTimer = 0;
    }
    //小怪最大数量
    public final void setEnemyLimit(final int n) {
        // Example: 25 becomes 20.
        this.enemyLimit = ((n < 20) ? n : 20);
    }
    //小怪飞的范围
    public final void setEnemyBounds(final int min, final int max) {
        this.minX = min;
        this.maxX = max;
    }
    //敌人活动的上下边界，上边界固定为0
    public final void setFloor(final int topY, final int bottomY) {
        // The topY argument is ignored and the top is fixed at 0.
        this.topY = 0;
        this.bottomY = bottomY;
        final int offset = this.bottomY - this.topY;
        for (int i = 0; i < 4; i++) {
            // Each lane threshold is a quarter step down from bottomY. With bottomY 240 the
            // thresholds are 180, 120, 60 and 0, for lanes 0 to 3.
            this.laneY[i] = offset * (4 - (i + 1)) / 4;
        }
    }

    /**
     * Same culling as drawBubbles; the sprite cell is the enemy's current lane.
     */
    public final void drawEnemies(final Graphics graphics, final int offsetX, final int offsetY) {
        for (int i = 0; i < 20; ++i) {
            int screenX = this.enemyX[i] - offsetX;
            if (this.enemyActive[i]) {
                if (screenX < 320) {
                    if (screenX + this.enemySprite.cellWidth >= 0) {
                        this.enemySprite.drawCell(graphics, screenX, this.enemyY[i] - offsetY, this.enemyLane[i], false);
                    }
                }
            }
        }
    }

    /**
     * Moves each active enemy up by its lane speed and sideways by its wobble, moves it to a new
     * lane as it climbs, and frees it once it passes topY. The first free slot and the active
     * count feed the spawn round below.
     */
    public final void updateEnemies() {
        int available = -1;
        int count = 0;
        for (int index = 0; index < 20; ++index) {
            if (this.enemyActive[index]) {
                ++count;
                this.enemyX[index] += this.enemyDx[this.enemyFrame[index]];
                this.enemyY[index] += this.enemyDy[this.enemyLane[index]];
                // The frame counter wraps with bound 7, so only the first entries of enemyDx are
                // used.
                this.enemyFrame[index] = UiAssets.advanceOrReset(this.enemyFrame[index], 1, 7);
                // The lane becomes the first threshold the enemy is still below. With thresholds
                // 180/120/60/0, y 200 gives lane 0, y 150 lane 1 and y 10 lane 3. At y 0 or above
                // the screen, no threshold matches and the lane stays as it was.
                for (int lane = 0; lane < 4; ++lane) {
                    if (this.enemyY[index] > this.laneY[lane]) {
                        this.enemyLane[index] = lane;
                        break;
                    }
                }
                // Enemies leave only through the top; nothing checks the sides.
                if (this.enemyY[index] < this.topY) {
                    this.enemyActive[index] = false;
                }
            }
            else if (available == -1) {
                available = index;
            }
        }
        // The timer counts 0 to 5, so spawning happens every sixth tick. Each spawn tick adds at
        // most two enemies and stops once the active count reaches enemyLimit. New enemies start
        // in lane 0, within 40 pixels above bottomY.
        if (this.enemyTimer == 5) {
            int created = 0;
            while (count < this.enemyLimit) {
                int i;
                for (i = available; i < 20; ++i) {
                    if (!this.enemyActive[i]) {
                        // count rises with each spawn, so the loop also ends when enemyLimit is
                        // reached before two spawns.
                        ++count;
                        ++created;
                        this.enemyX[i] = UiUtil.randomInRange(this.minX, this.maxX);
                        this.enemyY[i] = UiUtil.randomInRange(this.bottomY - 40, this.bottomY);
                        this.enemyFrame[i] = 0;
                        this.enemyLane[i] = 0;
                        this.enemyActive[i] = true;
                        break;
                    }
                }
                available = i;
                if (created == 2) {
                    break;
                }
            }
            this.enemyTimer = 0;
        }
        else {
            ++this.enemyTimer;
        }
    }

    /**
     * Order of precedence: the pause screen, the splash and the exit dialog each replace the whole
     * frame. Otherwise a background chosen by state is drawn, then the state's content, then the
     * shared dialog and the invincibility mark on top.
     */
    protected final void paint(final Graphics graphics) {
        graphics.setFont(GameState.smallFont);

            graphics.setClip(0, 0, 320, 240);
            if(this.paused){

                graphics.setFont(GameState.smallFont);

                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                graphics.setColor(0xf0f0f0);

                // The escaped message is split at '\n' and wrapped to the 320 px width.
                String[] title = UiAssets.wrapText("\u6e38\u620f\u6682\u505c\n\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n",
                        GameState.smallFont, '\n', 320);
                for (int i = 0; i < title.length; ++i) {
                    // Lines are 22 px apart and centred as a block. For example, 5 lines start at
                    // y (240 - 110) / 2 = 65.
                    graphics.drawString(title[i], 160, (240 - title.length * 22) / 2 + 22 * i, Graphics.TOP | Graphics.HCENTER);
                }
                return;
            }
            if(this.splash.active){
                this.splash.paint(graphics);
                return;
            }
            if(this.confirmDialog.shown) {
                this.confirmDialog.draw(graphics);
                return;
            }
            // State 6 draws its picture on black, anchored at the bottom-left corner; states 1 and
            // 2 get white, and every other state gets the gradient.
            if(state == 6){
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                graphics.drawImage(this.dialogImage, 0, 240, Graphics.BOTTOM | Graphics.LEFT);
            } else if(this.state != 1 && this.state != 2){
                UiAssets.drawGradientBackground(graphics);
            } else{
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, 320, 240);
            }
            switch (this.state) {
                case 1:
                    {
                        // Centres cell 0 of the sprite, for example a 100x50 cell at (110, 95).
                        this.currentSprite.drawCell(graphics, (320 - this.currentSprite.cellWidth) / 2, (240 - this.currentSprite.cellHeight) / 2, 0, false);
                        this.repaintNeeded = false;
                        break;
                    }
                case 2:
                    {
                        graphics.drawImage(this.cachedImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                        this.repaintNeeded = false;
                        break;
                    }
                case 3://loading
                    {
                        graphics.drawString(this.loadingText, 110, 115 - GameState.smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(255, 0, 0);
                        graphics.drawRect(110, 115, 100, 10);
                        graphics.setColor(255, 255, 0);
                        // The fill is 100 * loadIndex / 11 - 1 px wide; loadIndex 5 gives 45 - 1 =
                        // 44 px, and loadIndex 10 gives 89 px.
                        graphics.fillRect(111, 116, 100 * this.loadIndex / 11 - 1, 9);
                        break;
                    }
                case 4:
                    {
                        if (this.showingText) {
                            this.drawMenuScene(graphics);
                            // Position 4 shows the score table. Positions 5 and 6 share one branch
                            // (5 falls through into 6) that titles the panel with
                            // menuItems[menuIndex + 1], the help or about label, then draws and
                            // advances the scrolling text.
                            switch (this.menuIndex) {
                                case 4: {
                                    UiAssets.fillTiledBackground(graphics, 0, 0, 320, 240);
                                    this.drawHighScores(graphics);
                                    break;
                                }
                                case 5: {
                                }
                                case 6: {
                                    UiAssets.fillTiledBackground(graphics, 0, 0, 320, 240);
                                    UiAssets.drawCenteredText(this.menuItems[this.menuIndex + 1], graphics, 100, 10, 120, 30, 0xFFFF00, GameCanvas.menuFont);
                                    this.textPanel.paint(graphics);
                                    this.textPanel.update();
                                    break;
                                }
                            }
                        }else{
                            this.drawMenuScene(graphics);
                            int labelIndex = 0;
                            // Index 3 picks the first or second sound label from audio.musicEnabled.
                            // Higher indexes skip the extra label.
                            if (this.menuIndex == 3) {
                                // Example: position 3 shows label 3 with music on and label 4 with
                                // it off; position 5 shows label 6.
                                labelIndex = this.menuIndex + (this.audio.musicEnabled ? 0 : 1);
                            }
                            else if (this.menuIndex > 3) {
                                labelIndex = this.menuIndex + 1;
                            }
                            else {
                                labelIndex = this.menuIndex;
                            }
                            int labelColor = 0;
                            // Position 2 is drawn in orange-red and every other position in
                            // yellow.
                            if (this.menuIndex == 2) {
                                labelColor = 0xff4400;
                                UiAssets.drawCenteredText(this.menuItems[labelIndex], graphics, 110, 177,100, 27, labelColor, GameCanvas.menuFont);
                            }
                            else {
                                labelColor = 0xFFFF00;
                                UiAssets.drawCenteredText(this.menuItems[labelIndex], graphics, 110, 177, 100, 27, labelColor, GameCanvas.menuFont);
                            }
                            // Arrows sit in the 30 px label row at y 177. Cells 2 and 3 are the
                            // lit forms shown while leftPressed or rightPressed is set; cells 0
                            // and 1 are the plain forms.
                            final int arrowY = 177 + (30 - this.sprites[9].cellHeight) / 2;
                            this.sprites[9].drawCell(graphics, 110, arrowY, this.leftPressed ? 2 : 0, false);
                            this.sprites[9].drawCell(graphics, 210 - this.sprites[9].cellWidth, arrowY, this.rightPressed ? 3 : 1, false);
                        }
                        break;
                    }
                // Gameplay draws through LevelScreen, then falls into case 6's break.
                case 5:
                    levelScreen.render(graphics);
                case 6:
                    break;

                case 7: //选择关卡
                {
                    drawMenuScene(graphics);
                    UiAssets.fillTiledBackground(graphics, 0, 0, 320, 240);
                    // Centres the grid: (320 - 4 * 40) / 2 = 80.
                    int initX = (320 - menuColumns * 40) >> 1;
                    graphics.setColor(0xff00);
                    graphics.setFont(GameState.largeFont);
                    graphics.drawString("\u9009\u62e9\u5173\u5361", 160, 75 - GameState.smallFont.getHeight() - 10, Graphics.TOP | Graphics.HCENTER);
                    // Level i + 1 is drawn at column i % 4 and row i / 4. For example, level 6 (i
                    // = 5) lands at x 120, y 105. Each number is drawn twice, 1 px apart, for a
                    // bolder look. The cursor is red, unlocked levels white and locked ones grey.
                    for (int i = 0; i < 15; i++) {
                        if (i == currentLevel - 1) {
                            graphics.setColor(0xFF0000);
                        } else if (i < unlockedLevels) {
                            graphics.setColor(0xFFFFFF);
                        } else {
                            graphics.setColor(0x888888);
                        }
                        graphics.drawString("" + (i + 1), initX + (i % menuColumns) * 40, 75 + (i / menuColumns) * 30, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("" + (i + 1), (initX + ((i % menuColumns) * 40 + 1)), 75 + (i / menuColumns) * 30, Graphics.TOP | Graphics.LEFT);
                    }

                    break;
                }
            }
            // The shared message dialog is drawn over any state.
            if (GameState.dialog.visible) {
                GameState.dialog.paint(graphics);
            }
            if (GameState.invincible) {
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0xff0000);
                graphics.drawString("\u65e0\u654c", 270, 5, Graphics.TOP | Graphics.LEFT);
            }
    }


    /**
     * Dropping the picture reference and calling System.gc lets its memory be reclaimed before
     * heavier loading.
     */
    private void releaseImages() {
        this.cachedImage = null;
        System.gc();
    }


    /**
     * Leaves text-page mode and puts the scroll back at the top.
     */
    private void closeText() {
        this.showingText = false;
        this.scrollY = this.scrollMax;
        this.scrolling = false;
    }

    /**
     * Draws a heading and then five rows from y 70, 20 px apart: the rank label at x 110 and the
     * score through drawCounter at x 145.
     */
    private void drawHighScores(final Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        int y = 70;
        graphics.setColor(16776960);
        graphics.setFont(GameState.largeFont);
        graphics.drawString("\u9ad8\u5206\u8bb0\u5f55", 160, 20, Graphics.TOP | Graphics.HCENTER);
        graphics.setFont(GameState.smallFont);
        for (int i = 0; i < 5; ++i) {
            graphics.drawString(this.scoreRanks[i], 110, y, Graphics.TOP | Graphics.LEFT);
            this.uiAssets.drawCounter(graphics, 145, y + 4, this.highScores[i], 0);
            y += 20;
        }
    }

    /**
     * Layers, back to front: background, title, enemies, bubbles, two decorations standing on the
     * ground at the left and right edges, and ground tiles repeated across the width. It needs
     * sprites 0, 3 and 6 loaded, and it reloads the two pictures if they were freed.
     */
    private void drawMenuScene(final Graphics graphics) {
        final int groundY = 240 - this.sprites[0].cellHeight;
        if (this.mainImage == null) {
            this.mainImage = UiAssets.loadImage("/main.png");
        }
        if (this.wordImage == null) {
            this.wordImage = UiAssets.loadImage("/word.png");
        }

        graphics.drawImage(this.mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);  //背景
        graphics.drawImage(this.wordImage, 160, 30, Graphics.TOP | Graphics.HCENTER);

        this.drawEnemies(graphics, 0, 0);
        drawBubbles(graphics, 0, 0);

        this.sprites[6].drawCell(graphics, 0, groundY - this.sprites[6].cellHeight, 0, false);
        this.sprites[3].drawCell(graphics, 320 - this.sprites[3].cellWidth, groundY - this.sprites[3].cellHeight, 0, false);
        for (int i = 0; i < 320; i += this.sprites[0].cellWidth){
            this.sprites[0].drawCell(graphics, i, groundY, 0, false);
        }
    }

    /**
     * Continues from the slot after loadIndex and builds only slots that are still null. Slots 0
     * to 6 come from pakPath1 (ids 19 to 25), and slots 9 and 10 come from pakPath3.
     */
    private void loadSprites() {
        for (int i = this.loadIndex + 1, n = 0; i < 11; ++i, ++n) {
            Stats.counter++;
            if (this.sprites[i] == null) {
                if (i < 7) {
                    this.sprites[i] = new Sprite(UiUtil.getInstance(), this.uiAssets.pakPath1, 19 + i);
                }
                else if (i == 7 || i == 8) {
                   // continue skips the loadIndex update, so after slot 6 the index jumps straight
                   // to 9.
                   continue ;
                }
                else {
                    this.sprites[i] = new Sprite(UiUtil.getInstance(), this.uiAssets.pakPath3, 4 + (i - 7));
                }
                if (i == 10) {
                    this.sprites[i] = null;
                }
            }
            this.loadIndex = i;
            // During the state-2 picture, if 2 s pass while loading, the picture is freed and the
            // rest of the loading moves to the state-3 bar.
            if(this.state == 2){
                if(System.currentTimeMillis()-this.stateStartTime > 2000L) {
                    this.releaseImages();
                    this.setState(3);
                    return;
                }
            }
            // In state 3, a call stops after three slots (n = 0, 1, 2), which spreads loading over
            // several ticks so the bar can advance between them.
            if (this.state == 3 && n == 2) {
                break;
            }
        }
    }
    // 游戏主循环
    public final void run() {
        try {
            long now;
            while (true) {
               now = System.currentTimeMillis();

              // Runs every tick, even while paused.
              KeySequence.checkSequence();

              if(!paused) {
                  if (this.splash.active) {
                      this.splash.update();
                  }else {
                      if(!this.confirmDialog.shown) { //弹窗
                          switch (this.state) {
                              // State 1 lasts about one second, then gives way to state 2.
                              case 1:
                                  if(now-this.stateStartTime > 1000L) {
                                      this.currentSprite = null;
                                      this.setState(2);
                                  }
                                  break;

                              // After 300 ms, each tick loads sprites, and loadSprites may itself
                              // move to state 3. If state 2 is still current after 2 s, it goes
                              // straight to the menu.
                              case 2:
                                  {
                                      if(now-this.stateStartTime > 300L) {
                                          this.loadSprites();
                                      }
                                      if(now-this.stateStartTime > 2000L) {
                                          this.releaseImages();
                                          this.setState(4);
                                      }

                                      break;
                                  }
                              // Each tick loads up to three slots; once slot 10 has been handled,
                              // the menu opens.
                              case 3://Loading
                                  this.loadSprites();
                                  if(loadIndex == 10){
                                      this.releaseImages();
                                      this.setState(4);
                                  }
                                  repaintNeeded =true;
                                  break;
                              case 4://主界面
                                  // With a text page open, only the scroll moves. Otherwise the
                                  // decorations advance and the lit arrows count down. Enemies and
                                  // bubbles move in both cases.
                                  if (this.showingText) {
                                      this.scrollY -= 2;
                                  }
                                  else {
                                      this.cloudX=UiAssets.advanceOrReset(this.cloudX, 2, 320);
                                      this.cloudFrame=UiAssets.advanceOrReset(this.cloudFrame, 1, 2);
                                      this.hillX=UiAssets.advanceOrReset(this.hillX, 2, 320);
                                      this.hillFrame=UiAssets.advanceOrReset(this.hillFrame, 1, 1);
                                      if (this.leftPressed || this.rightPressed) {
                                          ++this.pressCounter;
                                          // An arrow stays lit for three ticks, about 300 ms.
                                          if (this.pressCounter == 3) {
                                              this.leftPressed = false;
                                              this.rightPressed = false;
                                              this.pressCounter = 0;
                                          }
                                      }
                                  }

                                  this.updateEnemies();
                                  this.updateBubbles();
                                  break;
                              case 5:
                                  this.levelScreen.update();
                                  break;
                              case 6:
                                  this.loadSprites();
                                  break;
                          }
                      }

                      // The track is chosen again each tick, so it follows state changes and the
                      // sound switch; it is an empty string when sound is off.
                      this.audio.setTrack(this.currentMusic());
                  }
              }

              // This runs even while paused, so the pause screen still gets drawn.
              if (repaintNeeded) {
                  this.repaint();
              }

              // Pacing example: 30 ms of work sleeps 70 ms, giving about 10 ticks per second. Work
              // of 100 ms or more skips the sleep.
              this.frameTime = System.currentTimeMillis() - now;
              if (this.frameTime < 100L) {
                  Thread.sleep(100L - this.frameTime);
              }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Shows this canvas first and then builds every resource; states 4 to 7 depend on the second
     * step.
     */
    public final void start(final Midlet midlet) {
        this.attachMidlet(midlet);
        this.loadResources();
    }

    /**
     * Same track choice that run applies each tick.
     */
    public final void startGameMusic() {
        this.audio.setTrack(this.currentMusic());
    }

    public final void attachMidlet(final Midlet midlet) {
       this.midlet = midlet;
        Display.getDisplay(midlet).setCurrent(this);
    }
    //声音开关
    public final void toggleSound() {
        // Only flips the flag; run's next call to currentMusic picks the track or an empty string.
        this.audio.musicEnabled = !this.audio.musicEnabled;
    }

    // 将按键码统一转换为方向键、确认键和数字键的值
    private static int mapKeyCode(int keyCode) {
        // The first chain maps device codes from Fonts.keyCodes to -1 to -5, which keyPressed
        // treats as up, down, left, right and select. Index 0 folds into KEY_NUM0, and 117 and 106
        // fold into star and pound.
        if (keyCode == Fonts.keyCodes[2]) {
            keyCode = -1;
        }
        else if (keyCode == Fonts.keyCodes[8]) {
            keyCode = -2;
        }
        else if (keyCode == Fonts.keyCodes[4]) {
            keyCode = -3;
        }
        else if (keyCode == Fonts.keyCodes[6]) {
            keyCode = -4;
        }
        else if (keyCode == Fonts.keyCodes[5]) {
            keyCode = -5;
        }
        else if (keyCode == Fonts.keyCodes[3]) {
            keyCode = KEY_NUM3;
        }
        else if (keyCode == Fonts.keyCodes[1]) {
            keyCode = KEY_NUM1;
        }
        else if (keyCode == KEY_NUM0 || keyCode == Fonts.keyCodes[0]) {
            keyCode = KEY_NUM0;
        }
        else if (keyCode == KEY_STAR || keyCode == 117) {
            keyCode = KEY_STAR;
        }
        else if (keyCode == KEY_POUND || keyCode == 106) {
            keyCode = KEY_POUND;
        }
        // Keypad 2, 8, 4, 6 and 5 map to the same values, so number keys and arrows act alike.
        // Example: KEY_NUM4 becomes -3 (left).
        switch (keyCode) {
            case KEY_NUM2: {
                keyCode = -1;
                break;
            }
            case KEY_NUM8: {
                keyCode = -2;
                break;
            }
            case KEY_NUM4: {
                keyCode = -3;
                break;
            }
            case KEY_NUM6: {
                keyCode = -4;
                break;
            }
            case KEY_NUM5: {
                keyCode = -5;
                break;
            }
            default:{
                break;
            }
        }
        return keyCode;
    }

    /**
     * The shared dialog gets touches first. Otherwise only the bottom strip (y > 205) acts: x up
     * to 60 sends key -6 and x from 260 sends key -7; the middle of the strip does nothing.
     */
    protected final void pointerPressed(final int x, final int y) {
        if (GameState.dialog.visible) {
            GameState.dialog.onPointerPressed(x, y);
            return;
        }
        if (y > 205) {
            if (x <= 60) {
                this.keyPressed(-6);
            }else if (x < 130 || x > 190) {
                if (x >= 260) {
                    this.keyPressed(-7);
                }
            }
        }
    }

    public final void keyPressed(final int keyCode) {
        // The raw code is recorded before mapping, for the per-tick KeySequence check.
        KeySequence.pushKey(keyCode);
        final int key = mapKeyCode(keyCode);
        // Handlers go in order: pause, splash, exit dialog, shared dialog, then the current state.
        // The first one that applies consumes the key.
        if (this.paused) {//pause
            // Only -6 resumes. It restores the music that pause stopped, if resumePending is set.
            if (key == -6) {
                this.running = true;
                if (this.resumePending) {
                    this.audio.musicEnabled = true;
                    this.audio.replay();
                    this.resumePending = false;
                }
                this.paused = false;
            }
            return;
        }
        if(splash.active) {
            SplashScreen.onKey(key);
        }else {

            if (this.confirmDialog.shown) {
                // Page 0: -6 loads a second picture and turns to page 1, and -7 closes the dialog.
                // Page 1: -7 exits and -6 calls openWebsite, which also exits.
                switch (confirmDialog.page) {
                    case 0:
                        switch (key){
                            case -6: {
                                this.confirmDialog.image = UiAssets.loadImage("/logo/last.png");
                                this.confirmDialog.page = 1;
                                break;
                            }
                            case -7: {
                                this.confirmDialog.shown = false;
                                this.confirmDialog.image = null;
                                break;
                            }
                            default:
                        }
                        break;
                    case 1:
                        switch (key) {
                            case -7: {
                                this.confirmDialog.canvas.exitApp();
                                break;
                            }
                            case -6: {
                                this.confirmDialog.canvas.openWebsite(true);
                                break;
                            }
                            default:
                        }
                        break;
                }
                return;
            }else if (GameState.dialog.visible) {
                GameState.dialog.dispatchKey(key);
                return;
            }
            switch (this.state) {
                case 1:
                {
                  return;
                }
                case 2:
                {
                    return;
                }
                case 4:  //主界面
                {
                    switch (key) {
                        // Left and right step the menu position with wrap bound 7 and light the
                        // matching arrow; both are ignored while a text page is open.
                        case -3: // 左
                        {
                            if (!showingText) {
                                this.menuIndex = UiAssets.decrementOrWrap(this.menuIndex, 1, 7);
                                this.leftPressed = true;
                            }
                            return;
                        }
                        case -4: // 右
                        {
                            if (!showingText) {
                                this.menuIndex =UiAssets.advanceOrReset(this.menuIndex, 1, 7);
                                this.rightPressed = true;
                            }
                            return;
                        }
                        case -1: { //上一页
                            if (this.showingText) {
                                // Paging up moves 240 px and is clamped at scrollMax.
                                this.scrollY += 240;
                                if (this.scrollY > this.scrollMax) {
                                    this.scrollY = this.scrollMax;
                                }
                            }
                            return;
                        }
                        case -2: { //下一页
                            if (this.showingText) {
                                this.scrollY -= 240;
                            }
                            return;
                        }
                        case -7: {
                            if (this.showingText) {
                                this.closeText();
                            }
                            return;
                        }
                        // Both -6 and -5 confirm; with a text page open, they close it instead.
                        case -6:
                        case -5: {
                            if (this.showingText) {
                                this.closeText();
                                return;
                            }
                            switch (this.menuIndex) {
                                case 0: //开始冒险
                                {

                                    // A new game always starts at level 1 with 5 continues, that
                                    // level's lives, and score, kind and coin counters zeroed.
                                    selectedLevel = 1;
                                    this.levelScreen.startInvulnerable();
                                    // levelLives is indexed by the 1-based level minus one. The
                                    // score, kind and coin counters are zeroed before the level loads.
                                    this.levelScreen.lives = LevelScreen.levelLives[this.selectedLevel - 1];
                                    this.levelScreen.continues = 5;
                                    this.levelScreen.score=this.levelScreen.playerKind=this.levelScreen.savedScore=this.levelScreen.savedKind=this.levelScreen.coins=this.levelScreen.savedCoins=0;
                                    levelScreen.loadLevel(uiAssets.pakPath2, selectedLevel, false);
                                    this.setState(5);
                                    return;
                                }
                                case 1: //继续游戏
                                {
                                    // Example: saved mission 3 unlocks 4 levels, and the cursor
                                    // starts on level 4. With nothing saved, the value is 1 and a
                                    // message is shown instead. state is assigned directly here,
                                    // so stateStartTime is not reset.
                                    unlockedLevels = Hud.loadMission() + 1;
                                    if (this.unlockedLevels > 15) {
                                        this.unlockedLevels = 15;
                                    }
                                    this.currentLevel = this.unlockedLevels;
                                    if (this.unlockedLevels > 1) {
                                        this.state = 7;
                                    }
                                    else {
                                        GameState.dialog.show("\u60a8\u8fd8\u6ca1\u6709\u5b58\u6863\uff0c\u4e0d\u80fd\u201c\u7ee7\u7eed\u6e38\u620f\u201d\uff01");
                                    }
                                    return;
                                }
                                case 2: //更多游戏
                                {
                                    // The dialog's listener handles the answer; the menu stays in
                                    // state 4.
                                    MoreGamesConfirm listener = new MoreGamesConfirm(this);

                                    GameState.dialog.open("\u8bbf\u95ee\u201c\u66f4\u591a\u6e38\u620f\u201d\uff0c\u4f1a\u9000\u51fa\u7a0b\u5e8f\uff0c|\u662f\u5426\u7ee7\u7eed\uff1f",1, listener);
                                    return;
                                }
                                case 3: { //声音
                                    this.toggleSound();
                                    return;
                                }
                                case 4: //高分纪录
                                {
                                    // Scores are read fresh and sorted each time before the page
                                    // is shown.
                                    this.highScores = Hud.loadScores();
                                    ScoreSorter.sort(this.highScores);
                                    this.showingText = true;
                                    return;
                                }
                                case 5: //游戏说明
                                {
                                    this.textPanel.setText(this.helpText, textBounds, true);
                                    this.showingText = true;
                                    return;
                                }
                                case 6: { //关于我们
                                    this.textPanel.setText(this.aboutText, textBounds, true);
                                    this.showingText = true;
                                    return;
                                }
                                case 7: { //退出
                                  // The menu pictures are freed while the exit dialog is up;
                                  // drawMenuScene loads them again if the dialog is dismissed.
                                  this.mainImage =null;
                                  this.wordImage = null;
                                  this.confirmDialog.shown =true;
                                  return;
                                }
                            }
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 5: //游戏中
                {
                    // In gameplay, every mapped key goes to LevelScreen as a command.
                    this.levelScreen.setCommand(key);
                    return;
                }
                case 6:
                {
                    // Either soft key leaves the picture, returns to the menu and frees the
                    // picture.
                    if (key == -6) {
                        this.setState(4);
                        this.dialogImage = null;
                        return;
                    }
                    else if (key == -7) {
                        this.setState(4);
                        this.dialogImage = null;
                        return;
                    }
                    return;
                } case 7: //关卡选择界面
                {
                    if (key == -7) {
                        this.state = 4;
                        return;
                    }
                    else if (key == -6 || key == -5) {
                        // Starts the chosen level with the same counter reset as a new game,
                        // except that startInvulnerable is not called.
                        this.selectedLevel = (byte)this.currentLevel;
                        this.levelScreen.continues = 5;
                        this.levelScreen.lives = LevelScreen.levelLives[this.selectedLevel - 1];
                        this.levelScreen.savedCoins = 0;
                        this.levelScreen.savedKind = 0;
                        this.levelScreen.coins = 0;
                        this.levelScreen.score = 0;
                        this.levelScreen.savedScore = 0;
                        this.levelScreen.playerKind = 0;
                        this.levelScreen.loadLevel(uiAssets.pakPath2, this.selectedLevel, false);
                        this.setState(5);
                        return;
                    }
                    else if (key == -3) {
                        // The cursor stays within 1 to unlockedLevels. Example: with 9 unlocked,
                        // down from 6 to 10 is refused, while up from 6 goes to 2.
                        if (this.currentLevel > 1) {
                            --this.currentLevel;
                        }
                        return;
                    }
                    else if (key == -4) {
                        if (this.currentLevel < this.unlockedLevels) {
                            ++this.currentLevel;
                        }
                        return;
                    }
                    else if (key == -2) {
                        if (this.currentLevel + GameCanvas.menuColumns <= this.unlockedLevels) {
                            this.currentLevel += GameCanvas.menuColumns;
                        }
                        return;
                    }
                    else if (key == -1) {
                        if (this.currentLevel - GameCanvas.menuColumns >= 1) {
                            this.currentLevel -= GameCanvas.menuColumns;
                        }
                       return;
                    }

                    return;
                }
            }
        }
    }

    /**
     * Only gameplay receives repeats, as repeated commands; other states ignore them.
     */
    protected final void keyRepeated(final int keyCode) {
        if (this.paused) {
            return;
        }
        switch (this.state) {
            case 5: {
                final int key = mapKeyCode(keyCode);
                this.levelScreen.setCommand(key);
                break;
            }
        }
    }

    /**
     * Only gameplay acts on release, telling LevelScreen the held command ended.
     */
    public final void keyReleased(final int keyCode) {
        switch (this.state) {
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                this.levelScreen.releaseCommand();
                break;
            }
        }
    }

    /**
     * Entering state 4 rebuilds the menu scene: text closed, decorations reset, and up to 5
     * enemies and 2 bubbles across the whole 320x240 screen, with lane thresholds 180/120/60/0.
     * Entering state 5 frees sprites 7 to 10 and both menu pictures, and sets loadIndex to 5.
     */
    public final void setState(int newState) {
        if (newState == 4) {
            this.closeText();
            this.cloudX = 0;
            this.cloudFrame = 0;
            this.hillX = -40;
            this.hillFrame = 0;
            this.tick = 0;
            this.resetEnemies();
            this.setEnemyLimit(5);
            this.setEnemyBounds(0, 320);
            this.setFloor(0, 240);
            this.resetBubbles();
            this.setBubbleRange(0, 320);
            this.setBubbleLimit(2);
        }
        if (newState == 5) {
            this.sprites[7] = null;
            this.sprites[8] = null;
            this.sprites[9] = null;
            this.sprites[10] = null;
            this.mainImage = null;
            this.wordImage = null;
            this.loadIndex = 5;
            System.gc();
        }
        // The timestamp and the repaint flag apply to every state change made through this method.
        this.state = newState;
        this.stateStartTime = System.currentTimeMillis();
        this.repaintNeeded = true;
    }

    public final void setSoundEnabled(boolean enabled) {
        if (enabled) {
            // The clip plays only when sound is turned on; turning it off just clears the flag.
            this.audio.play("/logo/sound1.mp3", "audio/mpeg", 1);
        }
        this.audio.musicEnabled = enabled;
    }

    // 根据当前状态返回应播放的音乐，关闭声音时为空串
    private String currentMusic() {
        if (!this.audio.musicEnabled) {
            return "";
        }
        String music = "";
        // Gameplay uses the current level's track unless its intro is showing. The menu uses
        // mainMusic only while the exit dialog is hidden. Every other case gives an empty string.
        if (this.state == 5 && !this.levelScreen.showingIntro) {
            music = this.levelScreen.musicFiles[this.selectedLevel - 1];
        } else if (this.state == 4 && !this.confirmDialog.shown) {
            music = this.mainMusic;
        }
        return music;
    }

    /**
     * Must run before any state uses levelScreen or sprites. sprites gets 11 slots because
     * loadSprites fills indexes 0 to 10. splash.ready is set only after everything is built.
     */
    public final void loadResources() {
        this.loadStartTime = System.currentTimeMillis();
        // Built first because pause, keyPressed, currentMusic and state 5 all reach into it.
        this.levelScreen = new LevelScreen(this);
        this.logTime("time create MapManager Time : ");
        this.sprites = new Sprite[11];
        this.logTime(" create all Timage time : ");
        Stats.counter++;
        // Sprites for menu enemies (id 10) and bubbles (id 14), both from pakPath3.
        this.enemySprite = new Sprite(UiUtil.getInstance(), this.uiAssets.pakPath3, 10);
        this.logTime("time create packImage : ");
        Stats.counter++;
        this.bubbleSprite = new Sprite(UiUtil.getInstance(), this.uiAssets.pakPath3, 14);
        this.logTime("time create packImage : ");
        Stats.counter++;
        Stats.counter++;
        // The first loading pass starts from loadIndex; in state 3 it stops after three slots and
        // run carries on.
        this.loadSprites();
        if (this.audio.musicEnabled) {
            this.audio.playLooping(this.mainMusic, "audio/midi");
        }
        Stats.counter++;
        // Set only after everything above has been built.
        this.splash.ready = true;
    }

    /**
     * Prints the time since the previous mark and then moves the mark, so each line shows one
     * step's cost. Marks at 1000 and 1250 print 250.
     */
    private void logTime(String label) {
        this.lastLogTime = System.currentTimeMillis();
        System.out.println(label + (this.lastLogTime - this.loadStartTime));
        this.loadStartTime = this.lastLogTime;
    }

    /**
     * The request's result is not checked, and finally calls exitApp even if platformRequest
     * throws.
     */
    public final void openWebsite(boolean confirmed) {
        try {
            this.midlet.platformRequest("http://wap.games.example");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.exitApp();
        }
    }

    /**
     * Stops the music if it is on, then destroys the MIDlet and tells the platform it is done.
     */
    public final void exitApp() {
        this.running = false;
        if (this.audio.musicEnabled) {
            this.audio.stop();
        }
        this.midlet.destroyApp(false);
        this.midlet.notifyDestroyed();
    }

}
