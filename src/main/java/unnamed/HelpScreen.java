/*
 * Shows a two-page help screen: left and right keys cycle the page title between bouncing arrows,
 * select toggles a panel with that page's text wrapped to fit, and back either closes the panel or
 * leaves for another scene. The panel text is wrapped lazily during paint and cached in lines
 * until the panel is closed, at which point paint drops the cache. Page titles and texts are
 * parallel arrays indexed by pageIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.Screen;

public final class HelpScreen implements Screen
{
    private String[] titles;
    private String[] helpTexts;
    /**
     * Indexes both titles and helpTexts, so the two arrays must stay the same length.
     */
    private int pageIndex;
    /**
     * 0 moves the arrows inward by one pixel per paint up to offset 4, 1 moves them back to 0; a
     * full bounce takes ten paints.
     */
    private int animDir;
    private int arrowOffset;
    private Image arrowLeft;
    private Image arrowRight;
    private boolean showDetail;
    /**
     * Null means the current page has not been wrapped yet; only paint fills and clears it.
     */
    private Vector lines;
    /**
     * Copied once at construction, so later changes to FontInfo.lineHeight do not reach an existing
     * screen.
     */
    private int lineHeight = FontInfo.lineHeight;
    private int panelHeight;
    private String currentText;

    public HelpScreen() {
        titles = new String[] { "\u57fa\u672c\u64cd\u4f5c\u8bf4\u660e", "\u6218\u6597\u64cd\u4f5c\u8bf4\u660e" };
        helpTexts = new String[] {
                "\u901a\u8fc7\u4f7f\u75282\uff0c4\uff0c6\uff0c8\u952e\u8fdb\u884c\u4e0a\u5de6\u53f3\u4e0b\u7684\u5bf9\u5e94\u64cd\u4f5c\uff0c\u5de6\u8f6f\u952e\u4e3a\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u4e3a\u8fd4\u56de\u3002",
                "\u5728\u6267\u884c\u4efb\u52a1\u4e2d\uff0c4\u4e0e6\u952e\u4e3a\u5de6\u53f3\u79fb\u52a8\uff0c2\u952e\u4e3a\u8df3\u8dc3\uff0c5\u952e\u4e3a\u653b\u51fb\uff0c\u8fde\u7eed\u63095\u952e\u4e3a\u8fde\u7eed\u653b\u51fb\u30020\u952e\u4e3a\u4f7f\u7528\u673a\u67aa\uff0c*\u6216#\u952e\u4e3a\u4f7f\u7528\u6280\u80fd\u3002" };
        try {
            this.arrowLeft = Image.createImage("/app/xiaojiantou.png");
            this.arrowRight = Image.createImage("/app/xiaojiantou2.png");
        }
        catch (Exception ex) {}
    }

    /**
     * Negative codes are soft and directional keys, positive ones are digit characters. Page
     * changes are ignored while the panel is open, so the wrapped lines never belong to a
     * different page.
     */
    public final void onKey(final int keyCode) {
        switch (keyCode) {
            case -3:
            case -1:
            case 50:
            case 52: {
                if (!this.showDetail) {
                    // Wraps around: from page 0 this goes to the last page, and the next-page
                    // branch goes from the last back to 0.
                    this.pageIndex = ((this.pageIndex > 0) ? (this.pageIndex - 1) : (this.titles.length - 1));
                }
                break;
            }
            case -2:
            case -4:
            case 54:
            case 56: {
                if (!this.showDetail) {
                    this.pageIndex = ((this.pageIndex < this.titles.length - 1) ? (this.pageIndex + 1) : 0);
                }
                break;
            }
            case -6:
            case -5:
            case 53: {
                // The same keys both open and close the panel.
                this.showDetail = !this.showDetail;
                break;
            }
            case -7: {
                if (this.showDetail) {
                    this.showDetail = false;
                    return;
                }
                // Back leaves for scene 9 when sceneIndex is above 0 and scene 3 otherwise,
                // resetting sceneIndex to 0 either way.
                if (Game.instance.sceneIndex > 0) {
                    Game.instance.switchScene(9);
                    Game.instance.sceneIndex = 0;
                }
                else {
                    Game.instance.switchScene(3);
                    Game.instance.sceneIndex = 0;
                }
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
        // Anchor 17 is horizontal centre plus top, so the title is centred on x 64.
        graphics.drawString(this.titles[this.pageIndex], 64, 80, 17);
        // Anchor 24 puts the left arrow's right edge at 10 plus offset, and anchor 20 the right
        // arrow's left edge at 118 minus offset, so both arrows move toward the title together.
        graphics.drawImage(this.arrowLeft, 10 + this.arrowOffset, 80, 24);
        graphics.drawImage(this.arrowRight, 118 - this.arrowOffset, 80, 20);
        if (this.animDir == 0) {
            if (this.arrowOffset < 4) {
                ++this.arrowOffset;
            }
            else {
                this.animDir = 1;
            }
        }
        else if (this.animDir == 1) {
            if (this.arrowOffset > 0) {
                --this.arrowOffset;
            }
            else {
                this.animDir = 0;
            }
        }
        // Anchor 40 is right plus bottom, pinning the label to the screen's bottom-right corner.
        graphics.drawString("\u8fd4\u56de", 128, 160, 40);
        this.currentText = this.helpTexts[this.pageIndex];
        if (this.showDetail) {
            // The first paint after opening only wraps and measures, so the panel appears from the
            // next paint on.
            if (this.lines == null) {
                this.lines = TextWrapper.wrap(this.currentText, FontInfo.font, 118, "~");
                // Five pixels of padding above and below the lines. Example: 3 lines at 14 px give
                // 52, so the panel is centred on y 80 and starts at y 54.
                this.panelHeight = this.lines.size() * this.lineHeight + 10;
            }
            else {
                // Layered fills form the frame: a dark panel, a light rectangle inset 1 px, a dark
                // one inset 3 px leaving a 2 px light border, and two dark 2 px bars cut through
                // it near each side.
                graphics.setColor(2892596);
                graphics.fillRect(0, 80 - this.panelHeight / 2, 128, this.panelHeight);
                graphics.setColor(15263214);
                graphics.fillRect(1, 80 - this.panelHeight / 2 + 1, 126, this.panelHeight - 2);
                graphics.setColor(2892596);
                graphics.fillRect(3, 80 - this.panelHeight / 2 + 3, 122, this.panelHeight - 6);
                graphics.fillRect(6, 80 - this.panelHeight / 2 + 1, 2, this.panelHeight - 2);
                graphics.fillRect(121, 80 - this.panelHeight / 2 + 1, 2, this.panelHeight - 2);
                graphics.setColor(16777215);
                for (int i = 0; i < this.lines.size(); ++i) {
                    graphics.drawString((String)this.lines.elementAt(i), 5, 80 - this.panelHeight / 2 + i * this.lineHeight + 5, 20);
                }
            }
        }
        else {
            // Dropping the cache when the panel is closed makes the next opening wrap the current
            // page's text again.
            this.lines = null;
        }
    }

    public final void hide() {
    }
}
