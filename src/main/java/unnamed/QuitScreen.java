/*
 * Asks whether to quit the game: the left soft key (-6) ends the application, the right one (-7)
 * returns to scene 3. paint draws the prompt centred with the two answer labels in the bottom
 * corners.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import J2ME.Screen;

public final class QuitScreen implements Screen
{
    public final void onKey(final int keyCode) {
        switch (keyCode) {
            // Clears the canvas's screen before notifyDestroyed ends the MIDlet.
            case -6: {
                Game.instance.canvas.setScreen(null);
                Game.instance.midlet.notifyDestroyed();
                break;
            }
            case -7: {
                Game.instance.switchScene(3);
                break;
            }
        }
    }

    public final void update() {
    }

    public final void paint(final Graphics graphics) {
        graphics.setColor(43, 30, 49);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(16777215);
        graphics.drawString("是否退出游戏", 64, 70, 17);
        // Anchor 36 is left plus bottom and 40 right plus bottom, so each label sits over its soft
        // key.
        graphics.drawString("是", 0, 160, 36);
        graphics.drawString("否", 128, 160, 40);
    }

    public final void hide() {
    }
}
