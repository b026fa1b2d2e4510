package unnamed;

/**
 * Key codes of a QWERTY phone keyboard, indexed by the digit printed on the key.
 */
public final class Fonts {
	public static final int[] keyCodes = {'m', 'r', 't', 'y', 'f', 'g', 'h', 'v', 'b', 'n'};
}
