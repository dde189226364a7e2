/*
 * Splits text into lines by characters, not words, so that each line fits a pixel width in the
 * given font. A one-character separator also forces a break. The lines are returned in order in a
 * Vector of Strings.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
    public static Vector wrap(String text, Font font, int width, String splitChar) {
        Vector result = new Vector();
        String s = text;
        int lineEnd = 0;
        boolean splitCharFound = false;
        while (!s.equals("")) {
            // Grows the line one character at a time while the next longer prefix fits; a
            // separator ends the line and is consumed but not emitted.
            while (font.substringWidth(s, 0, lineEnd + 1) <= width) {
                // An empty separator turns off separator breaks.
                if (!splitChar.equals("")) {
                    if (s.substring(lineEnd, lineEnd + 1).equals(splitChar)) {
                        splitCharFound = true;
                        lineEnd++;
                        break;
                    }
                    splitCharFound = false;
                }
                lineEnd++;
                if (lineEnd >= s.length()) {
                    break;
                }
            }
            
            // Example: "ab~cd" with room to spare gives "ab" then "cd".
            if (splitCharFound) {
                result.addElement(s.substring(0, lineEnd - 1));
            } else {
                result.addElement(s.substring(0, lineEnd));
            }

            if (lineEnd >= s.length()) {
                s = "";
            } else {
                s = s.substring(lineEnd);
            }
            lineEnd = 0;
        }
        return result;
    }
}
