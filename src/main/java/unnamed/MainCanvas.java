/*
 * Runs a 176 by 208 pixel phone game shell from one background thread. The run loop ticks about
 * every 100 ms, advances the current screen, picks the music and asks for a repaint, while paint
 * and the key and pointer callbacks read and change the same screen number and flags. Screen
 * values are 1 logo sprite, 2 still image, 3 loading bar, 4 main menu with rising bubbles and
 * fish, 5 the level played through LevelScreen, 6 a full-screen image and 7 level selection. Input
 * and drawing follow one priority: pause, splash, exit dialog, the shared Dialogs popup, then the
 * current screen.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import game.Midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Nokia's FullCanvas so paint draws the whole display, soft-key area included; the canvas
 * is also the Runnable run by its own game thread.
 */
public final class MainCanvas extends FullCanvas
  implements Runnable
{
  public SoundPlayer sound;
  /**
   * Set by hideNotify and cleared only by the left soft key; while true the run loop skips every
   * update and paint shows the pause notice.
   */
  private boolean paused;
  private Midlet midlet;
  public GameUtil util = GameUtil.getInstance();
  private LevelScreen levelScreen;
  private Image mainImage;
  private Image wordImage;
  /**
   * Current screen number from 1 to 7; setScreen also refreshes the start time and the repaint
   * flag, which direct assignments elsewhere skip.
   */
  private int screen;
  private String loadingText = "载入中…";
  /**
   * Last sprite slot handled by loadSprites; -1 means none, and the next call resumes at loadIndex
   * + 1, so setting it to 5 lets slots 6 to 10 load again.
   */
  private int loadIndex;
  /**
   * After initGame holds eleven slots: 0 is tiled along the bottom, 3 and 6 stand on it at the
   * right and left edges, 9 draws the menu arrows, and loadSprites never fills 7 or 8.
   */
  public Sprite[] sprites = null;
  private int spawnMinX;
  private int waterTop;
  private int spawnMaxX;
  private int waterBottom;
  private Sprite bubbleSprite;
  /**
   * Horizontal wobble per animation frame, indexed by bubbleFrame.
   */
  private int[] bubbleDx = { -1, 0, 0, 1, 0, 0, -2, 0, 0, 2 };
  /**
   * Vertical speed per depth layer, indexed by bubbleLayer; later layers lie nearer the surface
   * and rise faster, from 3 up to 7 pixels per tick.
   */
  private int[] bubbleDy = { -3, -4, -6, -7 };
  private int spawnTimer;
  private int bubbleLimit;
  /**
   * Lower y boundary of each depth layer, filled by initWaterLevel in decreasing order.
   */
  private int[] waterLayers = new int[4];
  /**
   * Parallel per-bubble arrays; slot i counts only while bubbleActive[i] is true, and the other
   * entries of a free slot keep stale values.
   */
  private int[] bubbleX = new int[20];
  private int[] bubbleY = new int[20];
  private int[] bubbleFrame = new int[20];
  private int[] bubbleLayer = new int[20];
  private boolean[] bubbleActive = new boolean[20];
  private Sprite fishSprite;
  /**
   * Horizontal drift per frame; its length also bounds fishFrame through the wrap in updateFishes.
   */
  private int[] fishDx = { -1, 0, 0, 2, 0, 0, -1, 0, 0, 1, 0, 0, -2, 0, 0, 1 };
  /**
   * Vertical step while rising, and in the next array while sinking, chosen by the parity of
   * fishFrame.
   */
  private int[] fishRiseStep = { -1, -2 };
  private int[] fishSinkStep = { 1, 1 };
  /**
   * Sprite frames cycled while a fish rises; a sinking fish uses fishFrameSet, which holds frame 1
   * only.
   */
  private int[] fishFrames = { 0, 2, 1, 1, 1 };
  private int[] fishFrameSet = { 1, 1, 1, 1 };
  private int fishSpawnMin;
  private int fishSpawnMax;
  private int fishSpawnTimer;
  private int fishLimit;
  /**
   * Per-fish slots, used the same way as the bubble arrays.
   */
  private int[] fishX = new int[4];
  private int[] fishY = new int[4];
  private boolean[] fishRising = new boolean[4];
  private int[] fishFrame = new int[4];
  private boolean[] fishActive = new boolean[4];
  private Sprite logoSprite = null;
  private Image image = null;
  private Image popupImage = null;
  private Font font;
  /**
   * The run loop calls repaint only while this is true; paint clears it on screens 1 and 2, whose
   * pictures do not change, and setScreen sets it again.
   */
  private boolean needsRepaint = true;
  /**
   * Time of the last setScreen, used by the timed steps of screens 1 and 2 and by loadSprites.
   */
  private long screenStartTime;
  private long frameTime;
  public static final Font menuFont = Fonts.regular;
  /**
   * Nine labels for eight menu positions: positions 0 to 2 map directly, position 3 picks the
   * sound-on or sound-off label, and higher positions skip one entry.
   */
  private String[] menuItems = { "开始探险", "继续探险", "更多游戏", "音效：开", "音效：关", "高分纪录", "帮助", "关于", "退出游戏" };
  public TextPanel textPanel = new TextPanel();
  public String helpText = "游戏描述：|传说在深海之中隐藏着一个巨大的宝藏，海贼们的亡灵誓死守护着这些他们生前掠夺来的财宝，乔尼需要在冒险中不断的吸收和利用各种怪物的能量来打败这个宝藏最终的守护者骷髅王。||操作方法：|游戏中：|左右移动：方向键左、右或数字键4和6" + 
    "|跑动：朝一个方向持续移动一段时间后变为跑动状态" + 
    "|原地跳跃：方向键上或数字键2" + 
    "|向左跳跃：数字键1或按数字键2起跳后按键向左" + 
    "|向右跳跃：数字键3或按数字键2起跳后按键向右" + 
    "|跑动时跳跃可以跳的更远" + 
    "|初始状态按数字键5可以吸取普通敌人的能量|在获得能量后按下数字键5则使用当前获得的能量攻击" + 
    "|释放能量：数字键0" + 
    "|左软键：确定|右软键：返回或者调出游戏菜单。||菜单中：|方向键：控制选项移动|左软键：确定|右软键：取消||使用规则：|在普通关找到本关的宝箱则过关，|在boss关，需要打败boss才能过关。|游戏中积累100个鱼骨头可换取一条命|";
  private String aboutText = "业务名称:|海底大冒险|公司名称:|示例游戏有限公司|公司网址:|www.games.example|客服电话:|4000000000|13800000000|13800000001|客服E-mail:|support@games.example|版本号:1.0.0";
  private String menuMusicPath = "/main.mid";
  /**
   * Menu position 0 to 7, acted on in keyPressed as new game, continue, more games, sound, high
   * scores, help, about and exit.
   */
  private int menuIndex;
  /**
   * True while scores, help or about text covers the menu; left and right then no longer move the
   * menu, and up and down scroll instead.
   */
  private boolean inTextView;
  /**
   * Drops by 2 per tick while text is shown and is put back to scrollMax by closeText.
   */
  private int scrollY;
  private int scrollMax;
  private boolean scrollLocked;
  private int cloudX;
  private int cloudFrame;
  private int waveX;
  private int waveFrame;
  private int waveOffset;
  /**
   * Arrow highlight flags set by the left and right keys and cleared by the run loop three ticks
   * later.
   */
  private boolean leftPressed = false;
  private boolean rightPressed = false;
  private int heldTimer = 0;
  private String[] rankLabels = { "1.", "2.", "3.", "4.", "5." };
  /**
   * Five high scores, reloaded from SaveData and sorted each time the high-score item is chosen.
   */
  private int[] scores;
  /**
   * One-based level being played; the song arrays are indexed with selectedLevel - 1.
   */
  public byte selectedLevel;
  private boolean running;
  private Thread gameThread = null;
  /**
   * Remembers that music was playing when hideNotify paused, so resuming restarts the last track.
   */
  private boolean musicPendingResume;
  /**
   * Exit dialog: page 0 asks for confirmation, page 1 offers more games or exit.
   */
  private DialogScreen dialog = new DialogScreen(this);
  private SplashScreen splash = new SplashScreen(this, 176, 208);
  /**
   * One-based cursor in the level grid, held between 1 and levelUnlocked by the arrow keys.
   */
  private int levelSelected;
  /**
   * Number of selectable levels: the saved count plus one, capped at 15.
   */
  private int levelUnlocked;
  /**
   * Columns of the level grid; up and down move the cursor by this many levels.
   */
  private static int levelColumns = 4;

  public static int[] textBounds = { 15, 40, 146, 138 };

  /**
   * Starts on the menu screen and starts the game thread at once, so run is already ticking before
   * initGame and attachMidlet are called.
   */
  public MainCanvas()
  {
    new StringBuffer().append("isDoubleBuffered ():").append(isDoubleBuffered());
    this.sound = new SoundPlayer();
    this.loadIndex = -1;
    this.scores = new int[5];
    this.scrollMax = 188;
    this.font = Fonts.regular;
    this.font.getHeight();
    setFullScreenMode(true);
    setScreen(4);
    this.running = true;
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  protected final void showNotify()
  {
  }

  /**
   * Runs when the canvas is hidden; the early return stops a second call from replacing
   * musicPendingResume with false after sound was already switched off.
   */
  public final void hideNotify()
  {
    new StringBuffer().append("hideNotify:").append(this.paused);
    if (this.paused)
      return;

    this.paused = true;
    this.running = false;
    // Clears held input so the player does not keep moving when play resumes.
    if ((this.levelScreen != null) && (this.levelScreen.isActive())) {
      this.levelScreen.lastKey = 0;
      this.levelScreen.setInput(0);
    }
    if ((this.sound != null) && (this.sound.enabled))
    {
      this.sound.enabled = false;
      this.musicPendingResume = true;
      this.sound.stopMusic();
    }
    else
    {
      this.musicPendingResume = false;
    }
  }

  /**
   * Leaves the text view and puts the scroll back at its start value.
   */
  private void closeText()
  {
    this.inTextView = false;
    this.scrollY = this.scrollMax;
    this.scrollLocked = false;
  }

  private void drawHighScores(Graphics g)
  {
    // Rows sit at y 54, 74, 94, 114 and 134, with each score drawn at x 73, 4 pixels below its
    // rank label.
    g.setClip(0, 0, 176, 208);

    int y = 54;
    g.setColor(16776960);
    g.setFont(Dialogs.titleFont);
    g.drawString("高分记录", 88, 4, Graphics.TOP | Graphics.HCENTER);
    g.setFont(Dialogs.bodyFont);
    for (int score = 0; score < 5; score++)
    {
      g.drawString(this.rankLabels[score], 38, y, Graphics.TOP | Graphics.LEFT);
      this.util.drawNumber(g, 73, y + 4, this.scores[score], 0);
      y += 20;
    }
  }

  private void drawGameScene(Graphics g)
  {
    // Top of the ground row: a 16-pixel-tall ground tile would start the row at 192.
    int groundY = 208 - this.sprites[0].cellHeight;

    // Loaded on demand because entering a level and choosing exit set both images to null; coming
    // back to the menu reloads them here.
    if (this.mainImage == null) {
      this.mainImage = GameUtil.loadImage("/main.png");
    }
    if (this.wordImage == null) {
      this.wordImage = GameUtil.loadImage("/word.png");
    }

    g.drawImage(this.mainImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(this.wordImage, 88, 30, Graphics.TOP | Graphics.HCENTER);

    drawBubbles(g, 0, 0);
    drawFishes(g, 0, 0);

    this.sprites[6].draw(g, 0, groundY - this.sprites[6].cellHeight, 0, false);
    this.sprites[3].draw(g, 176 - this.sprites[3].cellWidth, groundY - this.sprites[3].cellHeight, 0, false);

    // Tiles the ground sprite across the full 176-pixel width; the last tile may reach past the
    // right edge.
    for (int x = 0; x < 176; x += this.sprites[0].cellWidth)
      this.sprites[0].draw(g, x, groundY, 0, false);
  }

  // Loads the remaining menu sprites a few at a time so loading can be shown.
  private void loadSprites()
  {
    // count numbers the slots handled in this call: on screen 3 the call returns after the third
    // slot, so the bar grows in steps, while on other screens one call goes through every
    // remaining slot. Slots below 7 come from the frame sheet at id i + 19, slots 9 and 10 from
    // the tile sheet at id i - 3, and slots 7 and 8 are skipped.
    for (int i = this.loadIndex + 1, count = 0; i < 11; i++, count++) {
      if (this.sprites[i] == null) {
        if (i < 7) {
          this.sprites[i] = new Sprite(this.util, this.util.frameSheet, i + 19);
        } else {
          if ((i == 7) || (i == 8))
            continue;
          this.sprites[i] = new Sprite(this.util, this.util.tileSheet, i - 7 + 4);
        }
        // Slot 10 is set back to null right after it is built, so it stays empty, yet loadIndex
        // still reaches 10, which screen 3 waits for.
        if (i == 10) {
          this.sprites[i] = null;
        }
      }
      // Recorded before the time check, so a return resumes after this slot.
      this.loadIndex = i;

      // Hands the rest of the loading to the bar screen; because setScreen refreshes
      // screenStartTime, the run loop's own 2000 ms check in the same tick then fails.
      if ((this.screen == 2) && System.currentTimeMillis() - this.screenStartTime > 2000L) {
        releaseImages();
        setScreen(3);
        return;
      }
      if ((this.screen == 3) && count == 2)
        return;
    }
  }

  /**
   * Drops the screen-2 image and requests garbage collection before the next screen.
   */
  private void releaseImages() {
    this.image = null;
    System.gc();
  }

  public final void setFishSpawnRange(int fromX, int toX)
  {
    this.fishSpawnMin = fromX;
    this.fishSpawnMax = toX;
  }

  public final void setFishLimit(int requestedLimit)
  {
    // Capped at the four fish slots, so spawning never aims for more fish than can exist.
    this.fishLimit = (requestedLimit < 4 ? requestedLimit : 4);
  }

  public final void setBubbleLimit(int requestedLimit)
  {
    // Capped at the twenty bubble slots for the same reason.
    this.bubbleLimit = (requestedLimit < 20 ? requestedLimit : 20);
  }

  public final void setBubbleSpawnRange(int minX, int maxX)
  {
    this.spawnMinX = minX;
    this.spawnMaxX = maxX;
  }

  public final void initWaterLevel(int topY, int bottomY)
  {
    this.waterTop = 0;
    this.waterBottom = bottomY;
    int i = this.waterBottom - this.waterTop;
    for (int j = 0; j < 4; j++)
    {
      // Layer boundaries run from deepest to shallowest. With waterBottom 208 and waterTop 0, the
      // span is 208, so the layers are 156, 104, 52 and 0. Only bottomY is used, and the top is
      // always reset to 0.
      this.waterLayers[j] = (i * (4 - (j + 1)) / 4);
    }
  }

  /**
   * Offsets are subtracted so a scrolling caller can pass its camera; bubbles wholly left of the
   * screen or beyond its 176-pixel width are skipped. The depth layer doubles as the sprite frame,
   * so a bubble changes look as it rises.
   */
  public final void drawBubbles(Graphics g, int offsetX, int offsetY) {
    for (int i = 0; i < 20; i++) {
      int screenX = this.bubbleX[i] - offsetX;
      if ((!this.bubbleActive[i]) || 
        (screenX >= 176) || (screenX + this.bubbleSprite.frameWidth < 0)) continue;
      this.bubbleSprite.draw(g, screenX, this.bubbleY[i] - offsetY, this.bubbleLayer[i], false);
    }
  }

  public final void updateBubbles() {
    // j becomes the first free slot seen and k the number of bubbles active at the start of this
    // tick, including those that leave during it.
    int j = -1;
    int k = 0;
    for (int i = 0; i < 20; i++)
    {
      if (this.bubbleActive[i]) {
        k++;

        // Bubbles rise because every bubbleDy entry is negative; the sideways wobble comes from
        // the current frame.
        this.bubbleX[i] += this.bubbleDx[this.bubbleFrame[i]];
        this.bubbleY[i] += this.bubbleDy[this.bubbleLayer[i]];

        this.bubbleFrame[i] = GameUtil.wrap(this.bubbleFrame[i], 1, 7);

        // Takes the first boundary the bubble is still below: with boundaries 156, 104, 52 and 0,
        // a bubble at y 120 gets layer 1 and rises 4 pixels next tick; at y 0 or above nothing
        // matches and the old layer stays.
        for (int m = 0; m < 4; m++) {
          if (this.bubbleY[i] <= this.waterLayers[m]) continue;
          this.bubbleLayer[i] = m;
          break;
        }

        // Above waterTop the slot is freed and can be reused from the next tick on.
        if (this.bubbleY[i] < this.waterTop) {
          this.bubbleActive[i] = false;
        }

      }
      else if (j == -1) {
        j = i;
      }
    }
    // Spawning happens on the tick the timer reaches 5, that is every sixth call, and adds at most
    // two bubbles while fewer than bubbleLimit are active.
    if (this.spawnTimer == 5) {
      int m = 0;

      // With no free slot, j is still -1 but k is 20, which is not below a limit capped at 20, so
      // the loop is not entered.
      while (k < this.bubbleLimit) {
        int i;
        // The search resumes at the last slot filled, which is now active, so a second bubble goes
        // into the next free slot.
        for (i = j; i < 20; i++) {
          if (this.bubbleActive[i]) continue;
          k++;
          m++;

          this.bubbleX[i] = GameUtil.randomRange(this.spawnMinX, this.spawnMaxX);
          // New bubbles start in the lowest 40 pixels of the water.
          this.bubbleY[i] = GameUtil.randomRange(this.waterBottom - 40, this.waterBottom);
          this.bubbleFrame[i] = 0;
          this.bubbleLayer[i] = 0;
          this.bubbleActive[i] = true;

          break;
        }
        j = i;

        if (m == 2) {
          break;
        }
      }

      this.spawnTimer = 0;
    } else {
      this.spawnTimer += 1;
    }
  }

  /**
   * Frees every slot and restarts the spawn count, so the first new bubbles appear six calls
   * later.
   */
  public final void clearBubbles() {
    for (int i = 0; i < 20; i++) {
      this.bubbleActive[i] = false;
    }
    this.spawnTimer = 0;
  }

  public final void clearFishes() {
    for (int i = 0; i < 4; i++) {
      this.fishActive[i] = false;
    }
    this.fishSpawnTimer = 0;
  }

  public final void updateFishes()
  {
    // Same slot scheme as updateBubbles, with four fish and at most one spawn every 21 calls.
    int j = -1;
    int k = 0;
    for (int i = 0; i < 4; i++)
    {
      if (this.fishActive[i]) {
        k++;

        this.fishX[i] += this.fishDx[this.fishFrame[i]];
        // Rising fish move up 1 or 2 pixels on alternate frames; sinking fish move down 1 pixel.
        this.fishY[i] += (this.fishRising[i] ? this.fishRiseStep[(this.fishFrame[i] % 2)] : this.fishSinkStep[(this.fishFrame[i] % 2)]);

        this.fishFrame[i] = GameUtil.wrap(this.fishFrame[i], 1, this.fishDx.length - 1);

        // A fish swims up until above y 20, then sinks until below waterBottom - 40, so with
        // waterBottom 208 it bobs between 20 and 168.
        if (this.fishRising[i]) {
          if (this.fishY[i] < 20) {
            this.fishRising[i] = false;
          }
        }
        else if (this.fishY[i] > this.waterBottom - 40) {
          this.fishRising[i] = true;
        }

        // The bounds are the bubble spawn range rather than the fish one; a fish outside them is
        // freed.
        if ((this.fishX[i] < this.spawnMinX) || (this.fishX[i] > this.spawnMaxX)) {
          this.fishActive[i] = false;
        }
      }
      else if (j == -1) {
        j = i;
      }
    }
    if (this.fishSpawnTimer == 20) {
      int m = 0;

      while (k < this.fishLimit) {
        int i;
        for (i = j; i < 4; i++) {
          if (this.fishActive[i]) continue;
          m++;

          this.fishX[i] = GameUtil.randomRange(this.fishSpawnMin, this.fishSpawnMax);
          // Fish start 40 to 60 pixels above the water bottom and begin by rising.
          this.fishY[i] = GameUtil.randomRange(this.waterBottom - 60, this.waterBottom - 40);
          this.fishRising[i] = true;
          this.fishFrame[i] = 0;
          this.fishActive[i] = true;

          break;
        }
        j = i;

        if (m == 1) {
          break;
        }
      }

      this.fishSpawnTimer = 0;
    } else {
      this.fishSpawnTimer += 1;
    }
  }

  public final void drawFishes(Graphics g, int offsetX, int offsetY) {
    for (int i = 0; i < 4; i++) {
      int screenX = this.fishX[i] - offsetX;
      int k;
      if ((!this.fishActive[i]) || 
        (screenX >= 176) || (screenX + this.fishSprite.frameWidth < 0)) continue;
      // Rising fish cycle through fishFrames by frame number modulo 5; sinking fish show frame 1.
      if (this.fishRising[i])
      {
        k = this.fishFrame[i] % this.fishFrames.length;
        k = this.fishFrames[k];
      } else {
        k = this.fishFrame[i] % this.fishFrameSet.length;
        k = this.fishFrameSet[k]; } this.fishSprite.draw(g, screenX, this.fishY[i] - offsetY, k, false);
    }
  }

  /**
   * Only flips the flag; the run loop's next currentMusic call then gives the menu track or an
   * empty path.
   */
  public final void toggleSound()
  {
    this.sound.enabled = !this.sound.enabled;
  }

  /**
   * Taps go to a visible Dialogs popup first; otherwise only the strip below y 173 counts, where x
   * up to 60 acts as the left soft key, x from 116 as the right one, and taps in between do
   * nothing.
   */
  protected final void pointerPressed(int x, int y)
  {
    if (Dialogs.current.visible) {
      Dialogs.current.onPointer(x, y);
      return;
    }
    if (y <= 173) {
      return;
    }
    if (x <= 60) {
      keyPressed(-6);
    }
    else if ((x < 58) || (x >= 116))
    {
      if (x >= 116)
        keyPressed(-7);
    }
  }

  /**
   * Checks states in the same priority as keyPressed: pause notice, splash, exit dialog, then the
   * current screen, with a visible Dialogs popup drawn last over the screen.
   */
  protected final void paint(Graphics g)
  {
    int i = 0;
    g.setFont(Fonts.regular);

    g.setClip(0, 0, 176, 208);

    if (this.paused) {
      g.setFont(Fonts.regular);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(15790320);
      String[] lines = GameUtil.splitLines("游戏暂停\n按左软键返回\n\n如果您在打电话，请在挂断电话后返回游戏！\n", Fonts.regular, '\n', 176);
      for (i = 0; i < lines.length; i++) {
        // Centres the block with 22-pixel lines: for four lines the first starts at (208 - 88) / 2
        // = 60.
        g.drawString(lines[i], 88, (208 - lines.length * 22) / 2 + i * 22, Graphics.TOP | Graphics.HCENTER);
      }
      return;
    }if (this.splash.finished) {
      this.splash.draw(g);
      return;
    }if (this.dialog.active) {
      switch (this.dialog.page) {
      case 0:
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16777215);
        g.drawString("确认退出么？", 88, 104, Graphics.TOP | Graphics.HCENTER);
        g.drawString("确认", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("取消", 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
        return;
      case 1:
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(this.dialog.image, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(16777215);
        g.drawString("更多精彩游戏", 88, 74, Graphics.TOP | Graphics.HCENTER);
        g.drawString("尽在游戏频道", 88, 104, Graphics.TOP | Graphics.HCENTER);
        g.drawString("wap.games.example", 88, 134, Graphics.TOP | Graphics.HCENTER);
        g.drawString("确认", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("退出", 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
        break;
      }
      return;
    }if (this.screen == 6) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(this.popupImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
    }
    else if ((this.screen != 1) && (this.screen != 2))
      GameUtil.drawBackground(g);
    else {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 176, 208);
    }
    switch (this.screen)
    {
    case 1:
      this.logoSprite.draw(g, (176 - this.logoSprite.frameWidth) / 2, (208 - this.logoSprite.frameHeight) / 2, 0, false);
      this.needsRepaint = false;
      break;
    case 2:
      g.drawImage(this.image, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
      this.needsRepaint = false;
      break;
    case 3:
      // The bar outline is 100 by 10 at (38, 99), and the fill sits one pixel inside it; loadIndex
      // 5 gives 100 * 5 / 11 - 1 = 44 pixels.
      g.drawString(this.loadingText, (176 - 100) / 2, (208 - 10) / 2 - Fonts.baselineOffset, Graphics.TOP | Graphics.LEFT);
      g.setColor(255, 0, 0);
      g.drawRect((176 - 100) / 2, (208 - 10) / 2, 100, 10);
      g.setColor(255, 255, 0);
      g.fillRect(39, 100, 100 * this.loadIndex / 11 - 1, 9);
      break;
    case 4:
      int k;
      if (this.inTextView) {
        drawGameScene(g);
        // In the text view position 4 shows the scores, while 5 and 6 take the label one entry
        // further on as the title over the text panel, matching the shift in the menu mapping.
        switch (this.menuIndex) {
        case 4:
          GameUtil.drawPanel(g, 0, 0, 176, 208);
          drawHighScores(g);
          break;
        case 5:
        case 6:
          GameUtil.drawPanel(g, 0, 0, 176, 208);
          GameUtil.drawText(this.menuItems[(this.menuIndex + 1)], g, 28, 10, 176 - 28 * 2, 30, 16776960, menuFont);

          this.textPanel.draw(g);
        }

      }
      else
      {
        drawGameScene(g);

        // Maps the position to a label: position 3 shows entry 3 with sound on and 4 with it off,
        // position 4 shows entry 5, and so on up to position 7 and entry 8.
        if (this.menuIndex == 3)
          k = this.menuIndex + (this.sound.enabled ? 0 : 1);
        else
          k = this.menuIndex > 3 ? this.menuIndex + 1 : this.menuIndex;
        // The more-games item gets its own colour.
        int labelColor = this.menuIndex == 2 ? 16729088 : 16776960;

        GameUtil.drawText(this.menuItems[k], g, 38, 156, 100, 30, labelColor, menuFont);

        // Arrows are centred vertically in the 30-pixel label box; frames 2 and 3 are the pressed
        // forms of 0 and 1.
        int arrowY = 156 + (30 - this.sprites[9].frameHeight) / 2;

        this.sprites[9].draw(g, 38, arrowY, this.leftPressed ? 2 : 0, false);
        this.sprites[9].draw(g, 138 - this.sprites[9].frameWidth, arrowY, this.rightPressed ? 3 : 1, false);
      }break;
    case 5:
      this.levelScreen.draw(g);
      break;
    case 7:
      drawGameScene(g);
      GameUtil.drawPanel(g, 0, 0, 176, 208);
      int j = 0;
      // Centres four 35-pixel columns: (176 - 140) / 2 = 18.
      j = (176 - levelColumns * 35 >> 1);
      g.setColor(65280);

      g.setFont(Dialogs.titleFont);

      g.drawString("选择关卡", 88, (59 - Fonts.baselineOffset) - 10, Graphics.TOP | Graphics.HCENTER);
      // Fifteen numbers in rows of four, 30 pixels apart: level n sits in column (n - 1) % 4 and
      // row (n - 1) / 4, and the cursor, unlocked levels and locked levels each get their own
      // colour.
      for (i = 0; i < 15; i++) {
        if (i == this.levelSelected - 1)
          g.setColor(16711680);
        else if (i < this.levelUnlocked)
          g.setColor(16777215);
        else {
          g.setColor(8947848);
        }

        g.drawString("" + (i + 1), j + i % levelColumns * 35, 59 + i / levelColumns * 30, Graphics.TOP | Graphics.LEFT);

        // Drawing the number again one pixel to the right thickens the digits.
        g.drawString("" + (i + 1), j + i % levelColumns * 35 + 1, 59 + i / levelColumns * 30, Graphics.TOP | Graphics.LEFT);
      }

      break;
    }

    if (Dialogs.current.visible)
      Dialogs.current.draw(g);
  }

  /**
   * The finally block exits the game whether or not platformRequest succeeds; attachMidlet must
   * have set midlet first.
   */
  public final void openMoreGames(boolean confirmed)
  {
    try
    {
      this.midlet.platformRequest("http://wap.games.example");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      exitGame();
    }
  }

  /**
   * Each tick measures its own work and sleeps for the rest of 100 ms, giving about ten ticks a
   * second; any exception leaves the loop, and updates stop with it.
   */
  public final void run()
  {
    try
    {
      while (true) {
        long now = System.currentTimeMillis();

        if (!this.paused) {
          if (this.splash.finished)
          {
            this.splash.update();
          }
          else {
            if (!this.dialog.active) {
              switch (this.screen) {
              case 1:
                // The logo stays for one second.
                if (now - this.screenStartTime > 1000L) {
                  this.logoSprite = null;
                  setScreen(2);
                }

                break;
              case 2:
                // Loading begins 300 ms into the screen, and after 2000 ms the menu follows.
                if (now - this.screenStartTime > 300L) {
                  loadSprites();
                }
                if (now - this.screenStartTime > 2000L) {
                  releaseImages();
                  setScreen(4);
                }

                break;
              case 3:
                loadSprites();
                // Screen 3 ends once loadSprites has reached slot 10.
                if (this.loadIndex == 10) {
                  releaseImages();
                  setScreen(4);
                }
                // Kept true so the bar is redrawn as it grows.
                this.needsRepaint = true;

                break;
              case 4:
                if (this.inTextView) {
                  this.scrollY -= 2;
                }
                else {
                  this.cloudX = GameUtil.wrap(this.cloudX, 2, 176);
                  this.cloudFrame = GameUtil.wrap(this.cloudFrame, 1, 2);

                  this.waveX = GameUtil.wrap(this.waveX, 2, 176);
                  this.waveFrame = GameUtil.wrap(this.waveFrame, 1, 1);

                  // The menu arrows stay highlighted for three frames after a press.
                  if ((this.leftPressed) || (this.rightPressed))
                  {
                    this.heldTimer += 1;
                    if (this.heldTimer == 3) {
                      this.leftPressed = false;
                      this.rightPressed = false;
                      this.heldTimer = 0;
                    }
                  }
                }
                updateBubbles();
                updateFishes();
                break;
              case 5:
                this.levelScreen.update();

                break;
              case 6:
                loadSprites();
              }

            }

            // Asked on every unpaused tick, so the track follows screen and sound changes; the
            // path is empty when no music applies.
            this.sound.setMusic(currentMusic());
          }
        }

        if (this.needsRepaint) {
          repaint();
        }
        this.frameTime = (System.currentTimeMillis() - now);

        if (this.frameTime < 100L) {
          Thread.sleep(100L - this.frameTime);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Only the level screen gets repeats, translated as presses are, so a held number key keeps
   * acting.
   */
  protected final void keyRepeated(int keyCode)
  {
    if (this.paused) return;
    switch (this.screen) {
    case 5:
      keyCode = translateKey(keyCode);
      this.levelScreen.onKey(keyCode);
    }
  }

  /**
   * Releases are passed on only on the level screen.
   */
  public final void keyReleased(int keyCode)
  {
    switch (this.screen) {
    case 1:
      return;
    case 2:
      return;
    case 4:
      return;
    case 5:
      this.levelScreen.onKeyReleased();
    }
  }

  /**
   * Entering the menu resets its animation and sets up bubbles, at most 5, and fish, at most 2,
   * over the full width; entering a level frees the menu sprites and images and rewinds loadIndex
   * to 5, so slots 6 to 10 can be loaded again.
   */
  public final void setScreen(int screen)
  {
    if (screen == 4) {
      closeText();
      this.cloudX = 0;
      this.cloudFrame = 0;
      this.waveX = -40;
      this.waveFrame = 0;
      this.waveOffset = 0;
      clearBubbles();
      setBubbleLimit(5);
      setBubbleSpawnRange(0, 176);
      initWaterLevel(0, 208);
      clearFishes();
      setFishSpawnRange(0, 176);
      setFishLimit(2);
    }
    if (screen == 5)
    {
      this.sprites[7] = null;
      this.sprites[8] = null;
      this.sprites[9] = null;
      this.sprites[10] = null;

      this.mainImage = null;
      this.wordImage = null;

      this.loadIndex = 5;
      System.gc();
    }
    this.screen = screen;
    this.screenStartTime = System.currentTimeMillis();
    this.needsRepaint = true;
  }

  /**
   * Plays a short clip when turning sound on, before the flag changes.
   */
  public final void setSound(boolean enabled)
  {
    if (enabled) {
      this.sound.playSound("/logo/sound1.mp3", "audio/mpeg", 1);
    }
    this.sound.enabled = enabled;
  }

  /**
   * Gives the level's song while the level is not finished, the menu track on the menu without the
   * exit dialog, and an empty string otherwise or when sound is off.
   */
  private String currentMusic()
  {
    if (!this.sound.enabled) {
      return "";
    }
    String music = "";

    if ((this.screen == 5) && (!this.levelScreen.finished))
    {
      music = this.levelScreen.songFiles[(this.selectedLevel - 1)];
    }
    else if ((this.screen == 4) && (!this.dialog.active))
    {
      music = this.menuMusicPath;
    }

    return music;
  }

  // Maps the number keys 2, 4, 5, 6 and 8 to the direction and fire key codes.
  private static int translateKey(int keyCode)
  {
    switch (keyCode)
    {
    case KEY_NUM2:
      keyCode = -1;

      break;
    case KEY_NUM6:
      keyCode = -4;

      break;
    case KEY_NUM4:
      keyCode = -3;

      break;
    case KEY_NUM8:
      keyCode = -2;

      break;
    case KEY_NUM5:
      keyCode = -5;
    }

    return keyCode;
  }

  /**
   * Must run before the menu is drawn: it creates the level screen, the sprite array and the
   * bubble and fish sprites, loads the sprite slots, starts menu music when sound is on and sets
   * the splash's started flag.
   */
  public final void initGame()
  {
    this.levelScreen = new LevelScreen(this);
    this.sprites = new Sprite[11];
    this.bubbleSprite = new Sprite(this.util, this.util.tileSheet, 10);
    this.fishSprite = new Sprite(this.util, this.util.tileSheet, 14);
    loadSprites();
    if (this.sound.enabled) {
      this.sound.playMusic(this.menuMusicPath, "audio/midi");
    }
    this.splash.started = true;
  }

  /**
   * Stores the MIDlet that exitGame and openMoreGames use and puts this canvas on its display.
   */
  public final void attachMidlet(Midlet midlet)
  {
    this.midlet = midlet;
    Display.getDisplay(this.midlet).setCurrent(this);
  }

  public final void exitGame()
  {
    this.running = false;

    if (this.sound.enabled) {
      this.sound.stopMusic();
    }
    this.midlet.destroyApp(false);
    this.midlet.notifyDestroyed();
  }

  /**
   * Codes are translated first, so number keys act as arrows and fire on every screen.
   */
  public final void keyPressed(int keyCode)
  {
    keyCode = translateKey(keyCode);

    // While paused only the left soft key resumes; the last track restarts if music was on when
    // the canvas was hidden.
    if (this.paused) {
      if (keyCode == -6)
      {
        this.running = true;

        if (this.musicPendingResume) {
          this.sound.enabled = true;
          System.out.println(this.sound.currentPath);
          this.sound.playMusic(this.sound.currentPath, "audio/midi");
          this.musicPendingResume = false;
        }

        this.paused = false;
      }

      return;
    }

    if (this.splash.finished) {
      SplashScreen.onKey(keyCode);
      return;
    }if (this.dialog.active) {
      switch (this.dialog.page) {
      case 0:
        switch (keyCode) {
        case -7:
          this.dialog.active = false;
          this.dialog.image = null;
          return;
        case -6:
          this.dialog.image = GameUtil.loadImage("/logo/last.png");
          this.dialog.page = 1;
          return;
        default:
          return;
        }
      case 1:
        switch (keyCode) {
        case -7:
          this.dialog.canvas.exitGame();
          break;
        case -6:
          this.dialog.canvas.openMoreGames(true);
          return;
        }
        return;
      }

      return;
    }if (Dialogs.current.visible) {
      Dialogs.current.onKey(keyCode);
      return;
    }switch (this.screen) {
    // Either soft key closes the full-screen image and drops it.
    case 6:
      if (keyCode == -6) {
        setScreen(4);
        this.popupImage = null;
        return;
      }
      if (keyCode == -7) {
        setScreen(4);
        this.popupImage = null;
        return;
      }break;
    case 2:
      return;
    case 1:
      return;
    case 5:
      this.levelScreen.onKey(keyCode);

      break;
    case 7:
      if (keyCode == -7)
      {
        // Assigning screen directly skips setScreen, so the menu's bubbles and fish keep their
        // state.
        this.screen = 4;
        return;
      }if ((keyCode == -6) || (keyCode == -5))
      {
        // Starts the chosen level with camera, position and speed zeroed before setLevel loads it.
        this.selectedLevel = (byte)this.levelSelected;
        this.levelScreen.returnScreen = 5;
        this.levelScreen.songPath = LevelScreen.songPaths[(this.selectedLevel - 1)];
        this.levelScreen.cameraX = (this.levelScreen.cameraY = this.levelScreen.playerX = this.levelScreen.playerY = this.levelScreen.velocityX = this.levelScreen.velocityY = 0);
        this.levelScreen.setLevel(this.util.levelSheet, this.selectedLevel, false);
        setScreen(5);
        return;
      }
      // Keeps the cursor within 1 to levelUnlocked: with 6 unlocked and the cursor on 2, down goes
      // to 6, while from 3 it is refused because 7 is past the limit.
      if ((keyCode == -3) && (this.levelSelected > 1))
        this.levelSelected -= 1;
      else if ((keyCode == -4) && (this.levelSelected < this.levelUnlocked))
        this.levelSelected += 1;
      else if ((keyCode == -2) && (this.levelSelected + levelColumns <= this.levelUnlocked))
        this.levelSelected += levelColumns;
      else if ((keyCode == -1) && (this.levelSelected - levelColumns >= 1))
        this.levelSelected -= levelColumns;
      break;
    case 4:
      switch (keyCode) {
      case -7:
        if (this.inTextView) {
          closeText();
        }
        break;
      case -6:
      case -5:
        if (this.inTextView) {
          closeText();
        }
        else {
          // A new game starts level 1 from a reset LevelScreen.
          if (this.menuIndex == 0)
          {
            this.selectedLevel = 1;

            this.levelScreen.reset();
            this.levelScreen.songPath = LevelScreen.songPaths[(this.selectedLevel - 1)];
            this.levelScreen.returnScreen = 5;

            this.levelScreen.playerX = this.levelScreen.playerY = this.levelScreen.velocityX = this.levelScreen.velocityY = this.levelScreen.cameraX = this.levelScreen.cameraY = 0;

            this.levelScreen.setLevel(this.util.levelSheet, this.selectedLevel, false);
            setScreen(5);
          }
          else if (this.menuIndex == 1)
          {
            // With no saved progress the count plus one is 1, so the popup says there is nothing
            // to continue.
            this.levelUnlocked = (SaveData.getUnlockedCount() + 1);
            if (this.levelUnlocked > 15) {
              this.levelUnlocked = 15;
            }
            this.levelSelected = this.levelUnlocked;

            if (this.levelUnlocked <= 1) {
              Dialogs.current.show("您还没有存档，不能“继续游戏”！");
            } else {
              this.screen = 7;
            }
          } else if (this.menuIndex == 2)
          {
            // Leaving for more games waits for confirmation through the popup's callback.
            ConfirmCallback listener = new ConfirmCallback(this);

            Dialogs.current.show("访问“更多游戏”，会退出程序，|是否继续？", 1, listener);
          } else if (this.menuIndex == 3)
          {
            toggleSound();
          } else if (this.menuIndex == 4)
          {
            this.scores = SaveData.loadScores();
            ScoreSorter.sort(this.scores);

            this.inTextView = true;
          } else if (this.menuIndex == 5)
          {
            this.textPanel.show(this.helpText, textBounds, true);
            this.inTextView = true;
          } else if (this.menuIndex == 6)
          {
            this.textPanel.show(this.aboutText, textBounds, true);

            this.inTextView = true;
          } else if (this.menuIndex == 7) {
            // Frees the menu images before the exit dialog; drawGameScene reloads them if the
            // dialog is cancelled.
            this.mainImage = null;
            this.wordImage = null;

            this.dialog.active = true;
          }
        }break;
      case -1:
        if (this.inTextView) {
          // Up moves scrollY back by one screen height, never past scrollMax, and down in the next
          // case moves it the other way; both keys also go to the text panel.
          this.scrollY += 208;
          if (this.scrollY > this.scrollMax) {
            this.scrollY = this.scrollMax;
          }
          this.textPanel.onKey(keyCode);
        }break;
      case -2:
        if (this.inTextView) {
          this.scrollY -= 208;
          this.textPanel.onKey(keyCode);
        }break;
      case -4:
        if (!this.inTextView) {
          // Right and left step the menu position through GameUtil.wrap and wrapBack with 7 as the
          // upper bound, and light the matching arrow.
          this.menuIndex = GameUtil.wrap(this.menuIndex, 1, 7);

          this.rightPressed = true; } break;
      case -3:
        if (!this.inTextView) {
          this.menuIndex = GameUtil.wrapBack(this.menuIndex, 1, 7);

          this.leftPressed = true; } break;
      }
      return;
    }
  }
}
