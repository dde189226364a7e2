package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The font every screen draws with: the phone's small system font, and its height.
 */
public final class FontInfo {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = font.getHeight();
}
