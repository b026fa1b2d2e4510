/*
 * Callback that DialogBox hands key codes to for type 1 and 2 dialogs.
 */
package unnamed;

public interface SoftKeyListener {
    void onKey(int keyCode);
}
