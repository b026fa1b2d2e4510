/*
 * Game-wide statics: small and large bold system fonts, the single shared DialogBox and an
 * invincibility flag.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class GameState {
	public static Font smallFont = Font.getFont(0, 1, 8);
	public static Font largeFont = Font.getFont(0, 1, 16);
    public static DialogBox dialog = new DialogBox();
 
	public static boolean invincible = false;
}
