package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
    /**
     * Greedy wrap: each line takes characters while they fit within width px. A splitChar ends the
     * line early and is left out of it.
     */
    public static Vector wrap(String text, Font font, int width, String splitChar) {
        Vector result = new Vector();
        String s = text;
        int lastSpace = 0;
        boolean splitChar2Found = false;
        while (!s.equals("")) {
            while (font.substringWidth(s, 0, lastSpace + 1) <= width) {
                if (!splitChar.equals("")) {
                    if (s.substring(lastSpace, lastSpace + 1).equals(splitChar)) {
                        splitChar2Found = true;
                        lastSpace++;
                        break;
                    }
                    splitChar2Found = false;
                }
                lastSpace++;
                if (lastSpace >= s.length()) {
                    break;
                }
            }
            
            if (splitChar2Found) {
                // Subtracting 1 drops the splitChar, which the loop already counted.
                result.addElement(s.substring(0, lastSpace - 1));
            } else {
                result.addElement(s.substring(0, lastSpace));
            }

            if (lastSpace >= s.length()) {
                s = "";
            } else {
                s = s.substring(lastSpace);
            }
            lastSpace = 0;
        }
        return result;
    }
}
