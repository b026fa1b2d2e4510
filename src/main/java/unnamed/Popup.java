/*
 * Modal message box for a 240x320 screen. showWithListener wraps the text into lines and centres a
 * box sized to them. paint draws a layered frame, the text and, in the two button modes, a row of
 * red labels. In plain mode any action hides the box; in button modes the action code goes to the
 * listener, or hides the box when there is none. The public visible flag is the shared state: show
 * sets it, and both paint and onAction check it first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Popup {
    private static final int PLAIN = 0;
    private static final int BUTTONS_EXIT = 1;
    private static final int BUTTONS_BACK = 2;

    public boolean visible = false;

    private String[] lines;
    private int mode;
    private long timeout;     // frames before auto-hide (PLAIN mode), -1 for none
    private int height;       // box height in px
    private int top;          // top y-coord of box
    private int margin = 22;  // x-margin of box

    private SoftKeyListener listener;

    private static int lineHeight = 21;
    private long elapsed;

    public void showText(String text) {
        showWithListener(text, PLAIN, null);
    }

    public void showWithListener(String text, int mode, SoftKeyListener listener) {
        this.listener = listener;
        // Wrap width is 240 - 66 = 174 px, narrower than the 196 px box so the 8 px text inset
        // fits; '|' is passed to wrapText as its separator character.
        lines = UiUtil.wrapText(text, GameState.smallFont, '|', 240 - (3 * margin));
        this.mode = mode;
        // Two extra line slots pad the text. For example, 3 lines give 105 px and top = (320 -
        // 105) >> 1 = 107; the 10 px added afterwards makes height 115, so the box sits slightly
        // below centre.
        int h = (lines.length + 2) * lineHeight;
        height = h;
        top = (320 - height) >> 1;
        height += 10;
        elapsed = 0;

        // Popups shown through this method never auto-hide; they stay up until onAction dismisses
        // them.
        timeout = -1;

        visible = true;
    }

    public void paint(Graphics g) {
        if (!visible)
            return;

        int x = margin;
        int y = top;
        // Box spans x 22..218, leaving a 22 px margin on each side.
        int boxWidth = 240 - (margin << 1);
        g.setClip(x, y, boxWidth, height);

        // layered rounded frame
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, y, boxWidth, height, 8, 8);
        g.setColor(0x226900);
        g.fillRoundRect(x + 2, y + 2, boxWidth - 4, height - 4, 8, 8);
        g.setColor(0xE9FF6C);
        g.fillRoundRect(x + 3, y + 3, boxWidth - 6, height - 6, 8, 8);
        g.setColor(0xAED300);
        g.fillRoundRect(x + 5, y + 5, boxWidth - 10, height - 10, 8, 8);
        g.setColor(0xE0ED4A);
        g.fillRoundRect(x + 7, y + 7, boxWidth - 14, height - 14, 8, 8);
        // Clip is reset to the full screen so the text and labels are not cut by the frame's clip.
        g.setClip(0, 0, 240, 320);
        
        // Text starts one line below the box top; with anchor 0 each string's top-left corner sits
        // at (30, y).
        y += lineHeight;
        g.setColor(0);
        switch (mode) {
            case PLAIN: {
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], margin + 8, y, 0);
                    y += lineHeight;
                }
                
                if (timeout != -1) {
                    elapsed++;
                    if (elapsed > timeout) {
                        visible = false;
                    }
                }
                break;
            }
            case BUTTONS_EXIT: {
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], margin + 8, y, 0);
                    y += lineHeight;
                }

                // After the loop y is top + (n + 1) * 21, so the labels fill the last padding
                // line, one near the left edge and one at x 188 on the right.
                g.setColor(0xFF0000);
                g.drawString("\u0414\u0430", margin + 7 + 8, y, 0);
                g.drawString("\u041d\u0435\u0442", 240 - margin - 30, y, 0);
                break;
            }
            case BUTTONS_BACK: {
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], margin + 8, y, 0);
                    y += lineHeight;
                }

                g.setColor(0xFF0000);
                g.drawString("\u041d\u0430\u0437\u0430\u0434", 240 - margin - 40, y, 0);
                break;
            }
        }
    }

    public void onPointer(int x, int y) {
        // The hit band is the bottom (21 * 3) >> 1 = 31 px of the box, since * binds before >>.
        // The left zone x 23..71 maps to -6 and the right zone x 169..217 maps to -7.
        if (y < top + height && y > top + height - (lineHeight * 3 >> 1)) {
            if (x > margin && x < margin + 50) {
                // clicked "yes"
                onAction(-6);
            } else if (x > 240 - margin - 50 && x < 240 - margin) {
                // clicked "no"
                onAction(-7);
            }
        }
    }

    public void onAction(int which) {
        if (!visible)
            return;

        if (mode == PLAIN) {
            // any key dismisses the popup
            visible = false;
        } else if (mode == BUTTONS_EXIT) {
            if (listener == null) {
                visible = false;
                return;
            }
            // The popup is not hidden here; whether it closes is left to the listener.
            listener.onKey(which);
        } else if (mode == BUTTONS_BACK) {
            if (listener == null) {
                visible = false;
                return;
            }
            listener.onKey(which);
        }
    }
}
