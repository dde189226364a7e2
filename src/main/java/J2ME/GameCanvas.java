/*
 * Full-screen canvas that runs the game loop on its own thread. Each tick it updates the current
 * Screen, repaints and waits for the paint to finish, then sleeps out the rest of a 40 ms frame.
 * Key presses reach the screen as their key codes, and every release arrives as the code 1000. The
 * MIDlet's pause and resume calls set the paused flag, which stops the loop's work while it is
 * set.
 */
package J2ME;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import unnamed.FontInfo;

public final class GameCanvas extends Canvas implements Runnable {

    private boolean running = true;
    /**
     * volatile because the system notifications write it while the loop thread reads it.
     */
    private volatile boolean paused = false;
    private static long frameDelay = 40;
    private static long frameStart, frameElapsed;

    private Screen screen;
    private boolean hasScreen;
    
    public GameCanvas() {
        setFullScreenMode(true);
    }
    
    /**
     * A null screen keeps the old reference but stops painting, input and updates from reaching
     * it.
     */
    public final synchronized void setScreen(Screen screen) {
        if (screen != null) {
            this.screen = screen;
            hasScreen = true;
        } else {
            hasScreen = false;
        }
    }
    
    protected final void paint(Graphics g) {
        if (hasScreen) {
		
				g.setFont(FontInfo.font);
				screen.paint(g);
		

        }
    }

    protected final void keyPressed(int keyCode) {
		
        if (hasScreen) {
            screen.onKey(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
		    
			if (hasScreen) {
            // 1000 is the shared release code; CreditsScreen uses it to reset its scroll speed.
            screen.onKey(1000);
        }
    }

    public final void run() {
        while (running) {
            if (!paused) {
                frameStart = System.currentTimeMillis();

                if (isShown()) {
                    if (hasScreen) screen.update();
                    repaint();
                    // Blocks until paint has run, so update and paint alternate and the timing
                    // below covers both.
                    serviceRepaints();
                }

                try {
                    frameElapsed = (System.currentTimeMillis() - frameStart);

                    // Example: a 15 ms frame sleeps 25 ms. A negative elapsed time, or one of 40
                    // ms or more, skips the sleep.
                    if ((frameElapsed >= 0) && (frameElapsed < frameDelay)) {
                        Thread.sleep(frameDelay - frameElapsed);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public final void hideNotify() {
        paused = true;
        if (hasScreen) screen.hide();
    }

    protected final void showNotify() {
        paused = false;
    }
}
