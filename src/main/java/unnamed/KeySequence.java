/*
 * Each pushed key fills one byte of packedKeys, highest byte first, while bytesLeft counts down
 * from 3. Once four keys are stored, further keys are ignored. checkSequence clears the buffer
 * when 2500 ms have passed since lastKeyTime, or when packedKeys equals targetKeys.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Detects a four-key sequence typed within 2500 ms and toggles invincibility when it matches.
 */
public final class KeySequence {

	private static int packedKeys;

	private static long lastKeyTime;

	private static int bytesLeft;

	private static int targetKeys;

	static {
		targetKeys = 838860800 | 2293760 | 10752 | 50;
		reset();
	}

	public static void pushKey(int key) {
		if (key < -127 && key >= 128) {
			return;
		}
		if (KeySequence.bytesLeft < 0) {
			return;
		}
		byte value = (byte) key;
		// A KEY_NUM2 pressed while the buffer is empty restarts the timing window.
		if (packedKeys == 0 && key == Canvas.KEY_NUM2) {
			lastKeyTime = System.currentTimeMillis();
		}
		packedKeys |= value << 8 * KeySequence.bytesLeft;
		KeySequence.bytesLeft--;
	}

	private static void reset() {
		packedKeys = 0;
		bytesLeft = 3;
		lastKeyTime = System.currentTimeMillis();
	}

	public static boolean checkSequence() {
		if (System.currentTimeMillis() - lastKeyTime >= 2500L) {
			reset();
		} else if (packedKeys == targetKeys) {
			reset();
			GameState.invincible = !GameState.invincible;
			return true;
		}
		return false;
	}
}
