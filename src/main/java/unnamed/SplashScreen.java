/*
 * Startup splash that shows three logos for one second each. Time is counted at 40 ms per update
 * to match the canvas frame delay, not measured. After the last logo it frees the images and opens
 * the menu scene; keys are ignored.
 */
package unnamed;

import J2ME.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Screen {
    private Image[] logos;
    private long elapsed;
    private int logoIndex = 0;

    public SplashScreen() {

        // If a load fails, the entries after it stay null.
        try {
				logos = new Image[3];
				logos[0] = Image.createImage("/logo0.png");
				logos[1] = Image.createImage("/logo1.png");
				logos[2] = Image.createImage("/logo2.png");      

        } catch (Exception ignored) {

        }

    }

    public final void onKey(int keyCode) {
        
    }

    public final void update() {
        elapsed += 40L;


        if (elapsed >= 1000L) {
            elapsed = 0;
            logoIndex++;

            // Passing the third logo drops the images and switches to scene 3, the menu.
            if (logoIndex == logos.length) {
                logos = null;
                Game.instance.switchScene(3);
               
            }
        }
    }

    public final void paint(Graphics g) {
        // The first two logos sit on white, the third on a dark background.
        if (logoIndex < 2) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x423331);
        }

        g.fillRect(0, 0, 128, 160);

       
        g.drawImage(logos[logoIndex], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void hide() {
        
    }
}
