/*
 * MIDlet entry point. The first startApp fetches the display and builds Game, which starts the
 * loop; later calls resume the existing canvas, and pauseApp pauses it.
 */
package J2ME;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.Game;

public class MyMIDlet extends MIDlet {
    public Display m_display;
    
    protected void destroyApp(boolean unconditional) {
    }
    
    protected void pauseApp() {
        if (Game.instance.canvas != null) Game.instance.canvas.hideNotify();
    }
    
    protected void startApp() {
        try {
            // m_display doubles as the first-start flag, so Game is built only once.
            if(m_display == null) {
                m_display = Display.getDisplay(this);
					new Game(this);
            } else {
					Game.instance.canvas.showNotify();
                // Setting the current canvas again makes MicroEmulator hide it after showing it,
                // which would leave it paused.
                if (m_display.getCurrent() != Game.instance.canvas) m_display.setCurrent(Game.instance.canvas);
            }
        } catch (Exception e) {
            // Any exception during start or resume ends the MIDlet.
            destroyApp(false);
            notifyDestroyed();
        }
    }
}
