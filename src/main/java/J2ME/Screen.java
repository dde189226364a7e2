package J2ME;

import javax.microedition.lcdui.Graphics;

/**
 * A key release arrives as onKey(1000). Each frame runs update and then paint.
 */
public interface Screen {
    /** Handle a key event on this screen. */
    void onKey(int keyCode);

    /** Advance this screen by one frame. */
    void update();

    /** Paint this screen.
     * @param g the particular graphics port you want to draw to
     */
    void paint(Graphics g);

    /** Called when the canvas is hidden. */
    void hide();
}
