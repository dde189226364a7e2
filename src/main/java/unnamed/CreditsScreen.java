/*
 * Scrolling credits. The text is split into lines once, at construction. Each paint draws the
 * lines offset by scrollY and then moves them up by the current speed, restarting below the screen
 * once they have left the top. Keys -2 and '8' raise the speed, any release resets it, and -7
 * returns to scene 3.
 */
package unnamed;

import J2ME.Screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CreditsScreen implements Screen {
    private Vector lines;
    private int scrollY = 50;
    private int scrollSpeed = 1;

    // Lines are separated by '~'
    private String infoText =
            "\u5f00\u53d1\u5546~"+
            "\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4~"+
            "\u6837\u672c\u4e92\u5a31\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c~"+
            "\u670d\u52a1\u63d0\u4f9b\uff1a~"+
            "\u6837\u672c\u4e92\u5a31~"+
            "\u5ba2\u670d\u7535\u8bdd\uff1a~"+
            "400-555-0100~"+
            "\u90ae\u7bb1\uff1a~support@publisher.example~"+
            "\u66f4\u591a\u8be6\u60c5\u8bf7\u8bbf\u95eewww.publisher.example";
    
    public CreditsScreen() {
        // Wraps to 108 px of the 128 px screen; each '~' also ends a line and is dropped.
        lines = TextWrapper.wrap(infoText, FontInfo.font, 108, "~");
    }

    public final void onKey(int keyCode) {
        switch (keyCode) {
            case 1000:
                scrollSpeed = 1;
                break;
            case -2:
            case '8':
                // Each press adds 1, up to 10 px per paint; the release code 1000 drops it back to
                // 1.
                if (scrollSpeed < 10) scrollSpeed++;
                break;
            case -7:
                Game.instance.switchScene(3);
                break;
        }
    }
    
    public final void update() {
        
    }
    
    public final void paint(Graphics g) {
        g.setColor(43, 30, 49);
        g.fillRect(0, 0, 128, 160);

        // The clip keeps scrolling text out of the bottom strip, one line plus 2 px high, where
        // the back label is drawn.
        g.setClip(0, 0, 128, 160 - FontInfo.lineHeight - 2);
        g.setColor(0xFFFFFF);

        
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(lines.elementAt(i) + "", 2, 10 + i * FontInfo.lineHeight + scrollY, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 128, 160);
        g.drawString("返回", 128, 160, Graphics.BOTTOM | Graphics.RIGHT);

        // Example: with 12 lines of 14 px, the text restarts at 160, just below the screen, once
        // scrollY is -188 or lower.
        if (scrollY + lines.size() * FontInfo.lineHeight > -20) {
            scrollY -= scrollSpeed;
        } else {
            scrollY = 160;
        }
    }
    
    public final void hide() {
        
    }
    
}
