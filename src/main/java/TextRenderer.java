import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Bitmap font renderer that maps characters to image glyphs. */
public final class TextRenderer {

    /** Highest drawn line width in pixels during the previous drawing or calculation. */
    public int maxLineWidth;

    private Image[] glyphs;
    /** Horizontal spacing between adjacent characters. */
    private byte charSpacing;
    /** Blank space between lines. */
    byte lineGap;
    /** Character width used when the font is missing a glyph. */
    private byte defaultCharWidth;
    /** Pixel height of each line. */
    byte lineHeight;
    /** Width metrics for each character. */
    byte[] glyphWidths;

    /** Loads a font saved as: defaultCharWidth:1; lineGap:1; charSpacing:1; glyphCount:2; lineHeight:1; character codes:glyphCount; followed by the glyph images. */
    public final boolean load(InputStream in) {
        try {
            DataInputStream data = new DataInputStream(in);
            defaultCharWidth = data.readByte();
            lineGap = data.readByte();
            charSpacing = data.readByte();
            short size = data.readShort();
            lineHeight = data.readByte();
            short[] codes = new short[256];
            for (int i = 0; i < size; i++) {
                short b = (byte) data.readByte();
                if (b < 0)
                    b += 256;
                codes[i] = b;
            }
            Image[] images = GameState.loadImages(in);

            glyphs = new Image[256];
            glyphWidths = new byte[256];
            if (images == null) {
                return false; // return silently
            }

            for (int i = 0; i < size; i++)
                glyphs[codes[i]] = images[i];

            for (int i = 0; i < 256; i++) {
                // if key does not exist, or it's empty, use alternative Case
                if (glyphs[i] == null && i >= 'A') {
                    char cur = (char) i;
                    char var = (cur > '`') ? (char) (cur - ('a' - 'A')) : (char) (cur + ('a' - 'A'));
                    if (var >= 0 && var < glyphs.length) {
                        glyphs[i] = glyphs[var];
                    }
                }

                if (glyphs[i] != null)
                    glyphWidths[i] = (byte) glyphs[i].getWidth();
                else
                    glyphWidths[i] = defaultCharWidth;
            }
            try { data.close(); } catch (Exception ex) { }

        } catch (Throwable e) {
            GameState.log("if:" + e.toString());
            return false;
        }
        return true;
    }

    /** Returns vertical spacing for one text line. */
    public final short getLineStep() {
        return (short) (lineHeight + lineGap);
    }

    /** Returns the width of the widest line of the text. */
    public final int getTextWidth(String t) {
        int cw = 0;
        int max = 0;
        for (int j = 0; j < t.length(); j++)
            if (t.charAt(j) == '\n') {
                if (cw > max)
                    max = cw;
                cw = 0;
            } else {
                cw += charWidth(t.charAt(j)) + charSpacing;
            }
        if (cw > max) max = cw;
        return max - charSpacing;
    }

    /** Returns text height after wrapping to a width limit. */
    public final int getTextHeight(String t, int width) {
        return layoutText(null, t, 0, 0, width, (short) 1, 10000, 0, 32767, true);
    }

    /**
     * Draws text at a position using a default left-aligned wrap width.
     * Use drawText(g, t, x, y, width, alignment) for advanced text layout. */
    public final int drawText(Graphics g, String t, int x, int y) {
        return layoutText(g, t, x, y, 1024, (short) 1, 10000, 0, 32767, false);
    }


    /** Draws text with width wrapping and alignment. */
    public final int drawText(Graphics g, String t, int x, int y, int width, short alignment) {
        return layoutText(g, t, x, y, width, alignment, 10000, 0, 32767, false);
    }

    /** Draws wrapped text centered within a dialog or message box. */
    public final int drawTextInBox(Graphics g, String text, short[] dims) {
        int th = this.getTextHeight(text, dims[2]);
        int drawn = this.drawText(g, text, dims[0], dims[1] +
                (dims[3] - th) / 2, dims[2], (short) 3);
        return drawn;
    }

    /** Returns a character's advance; characters past the 256 glyphs take the default width. */
    public final int charWidth(char c) {
        return c < glyphWidths.length ? glyphWidths[c] : defaultCharWidth;
    }

    /** Draws a single character at a position. */
    public final int drawChar(Graphics g, char c, int x, int y) {
        if (c < glyphs.length && glyphs[c] != null) {
            g.drawImage(glyphs[c], x, y, Graphics.TOP | Graphics.LEFT);
            return glyphWidths[c];
        }
        return defaultCharWidth;
    }


    /** Draws or measures text wrapped to a width. Alignment 2 is right-aligned,
        3 is centered and any other value is left-aligned. The widest laid-out
        line is stored in maxLineWidth. */
    public final int layoutText(Graphics g, String text, int x, int y, int width, short alignment, int yOffset, int lineOffset, int maxChars, boolean measure) {
        text = text.trim();
        int pos = 0;
        if (g == null) measure = true;
        if (text.length() == 0) return 0;

        // when drawing, layout stops once a line would reach below y + yOffset
        final int yregion = (measure) ? 0 : yOffset;

        final int oy = y;
        int height = 0, ox = x, ex = x + width;
        final int base = y;
        if (!measure) {
            // the first lineOffset lines are laid out above y and not drawn
            y -= lineOffset * (lineHeight + lineGap);
        }
        int lineEnd = 0;
        boolean done = false;
        final int maxLength = text.length();

        maxLineWidth = 0;
        while (!done) {
            boolean lineDone = false;
            // Skip at the begining of the line
            while (pos < maxLength && text.charAt(pos) == ' ') {
                pos++;
            }
            if (pos == maxLength) {
                lineDone = true; // no text to draw
                done = true;
            }
            // remember the beggining of the fragment
            int lineStart = pos;
            // process characters until next whitespace word, limit of rect width, or special character
            while (!lineDone) {
                final char currentChar = text.charAt(pos);
                if (currentChar == '\n') {
                    // force newline, breat immediately
                    lineDone = true;
                    lineEnd = pos++;
                } else {
                    int c_width = charWidth(currentChar);
                    //finish loop if it will make exceed width limit; the first character of
                    // a line is always taken, so a width narrower than a glyph still advances
                    if (x + c_width > ex && pos != lineStart) {
                        lineDone = true;
                        //ends line immediately on a whitespace if lines is truncated
                        // in the middle of a word by the width limit.
                        lineEnd = pos;
                        for (int j = pos; j != lineStart; j--) {
                            if (text.charAt(j) == ' ') {
                                lineEnd = pos = j;
                                break;
                            }

                        }
                    } else {
                        x += c_width + charSpacing;
                        pos++;
                        if (pos >= maxLength) {
                            lineDone = true;
                            lineEnd = pos;
                            done = true;
                        }
                    }
                }

                // if some text was processed, draw and do transformation
                if (lineDone) {
                    // lines above the starting y are skipped
                    if (y >= oy) {
                        int lineWidth = 0;
                        for (int i = lineStart; i < lineEnd; i++) {
                            char c2 = text.charAt(i);
                            lineWidth += charWidth(c2);
                            if (i + 1 != lineEnd) {
                                lineWidth += charSpacing;
                            }
                        }
                        if (lineWidth > maxLineWidth) {
                            maxLineWidth = lineWidth;
                        }
                        int px = ox;
                        switch (alignment) {
                            case 2:
                                px = ex - lineWidth;
                                break;
                            case 3:
                                px = (ex + ox - lineWidth) / 2;
                                break;
                            default:
                        }
                        for (int i = lineStart; i < lineEnd; i++) {
                            if (--maxChars < 0) { // early finish because the character limit was reached
                                done = true;
                                break;
                            }
                            if (!measure) {
                                char c2 = text.charAt(i);
                                int c_width = charWidth(c2);
                                if (c2 != ' ') {
                                    drawChar(g, c2, px, y);
                                }
                                px += c_width + charSpacing;
                            }
                        }
                    }
                    
                    y += lineHeight + lineGap; // move to next line!    
                    x = ox; // reset inline (left) position
                    height++; // increase the number of lines
                    
                    // early finish if next line would exceed rect height
                    if (!measure && maxChars > 0 && (y + lineHeight > base + yregion)) {
                        done = true;
                    }

                }
            }
        }
        if (measure) {
            int bx = height * (lineHeight + lineGap); // height * (lineheight + gap)
            if (bx > 0) {
                bx -= lineGap; // -= gap
            }
            return bx;
        } else {
            return y - oy;
        }
    }


}
