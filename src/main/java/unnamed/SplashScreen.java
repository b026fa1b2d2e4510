/*
 * Runs the start-up sequence in order: a logo splash, a question about sound, a scripted logo
 * animation, then a loading message. update advances the static phase flags and sleeps to pace the
 * animation. paint draws whichever phase the flags select, and the static onKey answers the sound
 * question. Once the animation ends, update starts the game music, clears active and drops every
 * image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
	/**
	 * active turns false once the sequence is over and the images have been released.
	 */
	public boolean active = true, ready;
	private int width, height;
	private GameCanvas canvas;
	
	/**
	 * These flags and animStep are static, so every instance shares them and the constructor does
	 * not reset them. That is what lets the static onKey change the phase.
	 */
	private static boolean soundEnabled = false,
			animating = true,
			splashPhase = true,
			soundQuestionPhase = true;

	private Image gameLogo, soundAskImage;

	private long lastFrameTime = 0;
    private int splashTicks;
	private static int frameDelay = 40;
	
	private Image logo51 = null,
			logo52 = null,
			background = null;
	private Image[] logos;
	
	private static int animStep = 0;
	
	/**
	 * Default x of slots 0, 1 and 2; paint uses y 100 as the base.
	 */
	private int[] logoX = { 35, 88, 140 };

	private int[] logoOffsets = { 16, 14, 5, 1, -3, -2, 2 };

	private int[] logoTypes = { 18, 15, -2, 0 };
			
	/**
	 * Each row is one frame: indices 0-5 are three (mode, value) pairs for slots 0-2, and index 6
	 * is the sleep in ms. Mode -1 hides the slot and mode 5 picks a special image by value. Any
	 * other mode indexes logos, with the value added to y 100. Row 0 draws logos 2, 0 and 1 at x
	 * 35, 88 and 140, y 102, then waits 500 ms.
	 */
	private int[][] animScript = {
			{ 2, logoOffsets[6], 0, logoOffsets[6], 1, logoOffsets[6], 500 },
			{ 2, logoOffsets[2], 0, logoOffsets[2], 1, logoOffsets[2],
					frameDelay },
			{ 2, logoOffsets[1], 0, logoOffsets[1], 1, logoOffsets[1],
					frameDelay },
			{ 2, logoOffsets[0], 0, logoOffsets[0], 1, logoOffsets[0],
					frameDelay, 2 },
			{ -1, logoTypes[0], -1, logoTypes[0], -1, logoTypes[0], frameDelay },
			{ -1, logoTypes[0], 5, logoTypes[0], -1, logoTypes[0], frameDelay },
			{ -1, logoTypes[0], 5, logoTypes[1], -1, logoTypes[0], frameDelay },
			{ -1, logoTypes[0], 5, logoTypes[2], -1, logoTypes[0], frameDelay },
			{ -1, logoTypes[0], 5, logoTypes[3], -1, logoTypes[0], frameDelay },
			{ -1, logoTypes[0], 5, logoTypes[0], -1, logoTypes[0], frameDelay },
			{ -1, logoTypes[0], 5, logoTypes[1], 5, logoTypes[0], frameDelay, 1 },
			{ -1, logoTypes[0], 5, logoTypes[2], 5, logoTypes[1], frameDelay },
			{ 5, logoTypes[0], 5, logoTypes[3], 5, logoTypes[2], frameDelay },
			{ 5, logoTypes[1], 5, logoTypes[0], 5, logoTypes[3], frameDelay },
			{ 5, logoTypes[2], 5, logoTypes[1], 5, logoTypes[0], frameDelay },
			{ 5, logoTypes[3], 5, logoTypes[2], 5, logoTypes[1], frameDelay },
			{ 5, logoTypes[0], 5, logoTypes[3], 5, logoTypes[2], frameDelay },
			{ 5, logoTypes[1], 5, logoTypes[0], 5, logoTypes[3], frameDelay },
			{ 5, logoTypes[2], 2, logoOffsets[0], 5, logoTypes[0], frameDelay },
			{ 5, logoTypes[3], 2, logoOffsets[1], 5, logoTypes[1], frameDelay },
			{ 5, logoTypes[0], 2, logoOffsets[2], 5, logoTypes[2], frameDelay },
			{ 5, logoTypes[1], 2, logoOffsets[3], 5, logoTypes[3], frameDelay },
			{ 5, logoTypes[2], 2, logoOffsets[4], 5, logoTypes[0], frameDelay },
			{ 5, logoTypes[3], 2, logoOffsets[5], 5, logoTypes[1], frameDelay },
			{ 3, logoOffsets[0], 2, logoOffsets[6], 5, logoTypes[2], frameDelay },
			{ 3, logoOffsets[1], 2, logoOffsets[6], 5, logoTypes[3], frameDelay },
			{ 3, logoOffsets[2], 2, logoOffsets[6], 5, logoTypes[0], frameDelay },
			{ 3, logoOffsets[3], 2, logoOffsets[6], 5, logoTypes[1], frameDelay },
			{ 3, logoOffsets[4], 2, logoOffsets[6], 5, logoTypes[2], frameDelay },
			{ 3, logoOffsets[5], 2, logoOffsets[6], 5, logoTypes[3], frameDelay },
			{ 4, logoOffsets[0], 2, logoOffsets[6], 3, logoOffsets[6], frameDelay },
			{ 4, logoOffsets[1], 2, logoOffsets[6], 3, logoOffsets[6], frameDelay },
			{ 4, logoOffsets[2], 2, logoOffsets[6], 3, logoOffsets[6], frameDelay },
			{ 4, logoOffsets[6], 2, logoOffsets[6], 3, logoOffsets[6], 1000 } };
	
	public SplashScreen(GameCanvas canvas, int width, int height) {
		this.canvas = canvas;
		// The size is fixed at 176x220 whatever is passed in.
		this.width = 176;
		this.height = 220;
		
		loadImages();
	}
	
	/**
	 * Answers the sound question. Either key leaves soundQuestionPhase and starts the animation, and -6
	 * sets the flag later passed to setSound.
	 */
	public static void onKey(int keyCode) {
		if (soundQuestionPhase) {
			if (keyCode == -6) {
				soundEnabled = true;
				animating = true;
				soundQuestionPhase = false;
			} else if (keyCode == -7) {
				soundEnabled = false;
				animating = true;
				soundQuestionPhase = false;
			}
		}
	}
	
	public final void paint(Graphics g) {
		g.setClip(0, 0, this.width, this.height);
		g.setColor(0);
		g.fillRect(0, 0, this.width, this.height);
		int centerY = this.height >> 1;
		if (splashPhase) {
			g.drawImage(gameLogo, this.width >> 1, centerY,
					Graphics.HCENTER | Graphics.VCENTER);
			return;
		} else if (soundQuestionPhase) {
			g.drawImage(gameLogo, this.width >> 1, centerY,
					Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(soundAskImage, 0, this.height, Graphics.BOTTOM
					| Graphics.LEFT);
			return;
		} else if (animating) {
			int drawY = 100;
			int drawX;
			
			g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
			// With the fixed 176x220 size, this shifts drawing down by 6 pixels.
			g.translate((this.width - 176) >> 1, (this.height - 208) >> 1);
			g.drawImage(background, 0, 0, 0);
			
			for (int i = 0; i < 3; i++) {
				if (this.animScript[animStep][i << 1] != -1) {
					drawX = this.logoX[i];
					
					// Modes 3 and 4 draw logos[3] or logos[4], but at the x of slot 0 or slot 2,
					// whatever slot they sit in.
					if (this.animScript[animStep][i << 1] == 3)
						drawX = this.logoX[0];
					else if (this.animScript[animStep][i << 1] == 4)
						drawX = this.logoX[2];
					
					// Per-slot shift added to drawX: 0, -1, -1.
					if (this.animScript[animStep][i << 1] == 5) {
						int[] slotXShifts = { 0, -1, -1 };

						// In mode 5 the value picks the image. 18 gives logo51 top-anchored at y
						// 73 and -2 gives logo52 at y 72, both shifted 1 pixel left in slots 1 and
						// 2. 15 gives logos[5] centred at y 100, and 0 draws nothing.
						if (this.animScript[animStep][(i << 1) + 1] == this.logoTypes[0]) {
							drawY = 73;
							g.drawImage(this.logo51, drawX
											+ slotXShifts[i], drawY,
									Graphics.TOP | Graphics.HCENTER);
						} else if (this.animScript[animStep][(i << 1) + 1] == this.logoTypes[1]) {
							drawY = 100;
							g.drawImage(this.logos[this.animScript[animStep][i << 1]],
									drawX, drawY, Graphics.HCENTER
											| Graphics.VCENTER);
						} else if (this.animScript[animStep][(i << 1) + 1] == this.logoTypes[2]) {
							drawY = 72;
							g.drawImage(this.logo52, drawX
											+ slotXShifts[i], drawY,
									Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						// A value such as 16 puts the image centred at y 116.
						drawY = this.animScript[animStep][(i << 1) + 1] + 100;
						g.drawImage(this.logos[this.animScript[animStep][i << 1]],
								drawX, drawY, Graphics.HCENTER
										| Graphics.VCENTER);
					}
				}
			}
			
			g.translate(-32, -56);
			return;
		} else {
			g.setColor(0);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			g.setColor(0xffffff);
			g.drawString("正在加载...", this.width >> 1, this.height >> 1,
					Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	public final void update() {
		try {
			if (splashPhase) {
				this.splashTicks++;
				// splashTicks reaches 11 on the eleventh update, which ends the splash. Because of
				// the else-if chain, that call does nothing more.
				if (this.splashTicks > 10)
					splashPhase = false;
				else
					return;
			} else if (soundQuestionPhase)
				return;
			else if (!animating) {
				this.canvas.startGameMusic();
				this.active = false;
				// Clearing these references lets the images be collected once the sequence is
				// done.
				gameLogo = null;
				soundAskImage = null;
				background = null;
				logos = null;
				logo51 = null;
				logo52 = null;
				return;
			} else {
				// Passes the sound answer to the canvas once, before the first frame's sleep.
				if (animStep == 0)
					this.canvas.setSoundEnabled(soundEnabled);
				
				Thread.sleep(animScript[animStep][6]);
				
				animStep++;
				
				// Tops up the wait so that at least frameDelay (40 ms) passes after the previous
				// update ended. This is skipped on the first frame, while lastFrameTime is still
				// 0.
				if (this.lastFrameTime != 0) {
					long elapsed = System.currentTimeMillis() - this.lastFrameTime;
					if (elapsed < frameDelay)
						Thread.sleep(frameDelay - elapsed);
				}
				
				this.lastFrameTime = System.currentTimeMillis();
				
				// animStep is checked right after the increment, so paint never indexes past the
				// last row while animating is set.
				if (animStep < animScript.length)
					return;
				else
					animating = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A failed load is printed and stops the rest from loading, which leaves the later images
	 * null.
	 */
	private void loadImages() {
		try {
			soundAskImage = Image.createImage("/logo/soundAsk.png");
			gameLogo = Image.createImage("/logo/gameLogo.png");
			background = Image.createImage("/logo/bg.png");
			logos = new Image[6];
			for (int i = 0; i < 6; i++)
				logos[i] = Image.createImage("/logo/logo" + i + ".png");
			logo51 = Image.createImage("/logo/logo51.png");
			logo52 = Image.createImage("/logo/logo52.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
