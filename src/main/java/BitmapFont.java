/*
 * Renders and measures text with a table of glyph images indexed by character code 0 to 255,
 * loaded from a stream. loadFont fills the glyph and width tables, and charWidth and drawChar read
 * them. Every wrapping draw or measure funnels into layoutText, which breaks lines at spaces,
 * aligns them, and either draws or only counts. layoutText leaves measuredWidth, overflowed and
 * complete behind as side results, and measureWrappedWidth reads measuredWidth straight after a
 * measuring pass. loadFont must succeed before text is drawn or measured, because those paths
 * index the tables it allocates.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
	/**
	 * Indexed by character code; an entry is null where no image was loaded and no case fallback
	 * applied.
	 */
	private Image[] glyphs;
	/**
	 * Pixel advance per code: the glyph image's width, or defaultWidth where no glyph exists.
	 */
	private byte[] glyphWidths;
	private byte defaultWidth;
	private byte lineGap;
	private byte lineHeight;
	public byte letterSpacing;
	/**
	 * Widest line recorded by the last non-empty layoutText call, without trailing letter spacing;
	 * reset to 0 at the start of each such call.
	 */
	public int measuredWidth;
	/**
	 * Set by layoutText when drawing stopped because the next line would pass the height limit.
	 */
	private boolean overflowed;
	/**
	 * Set by layoutText when the last laid-out line reached the end of the text, or when the
	 * trimmed text is empty.
	 */
	private boolean complete;

	/**
	 * The stream holds defaultWidth, lineGap, letterSpacing, a short count, lineHeight, then count
	 * unsigned codes, then the images. A count above 256 throws inside, so the method returns
	 * false.
	 */
	public final boolean loadFont(InputStream in) {
		try {
			DataInputStream data = new DataInputStream(in);
			this.defaultWidth = data.readByte();
			this.lineGap = data.readByte();
			this.letterSpacing = data.readByte();
			short count = data.readShort();
			this.lineHeight = data.readByte();
			short[] codes = new short[256];

			for (int n = 0; n < count; ++n) {
				// readByte is signed, so codes 128 to 255 arrive as -128 to -1; adding 256 turns
				// -1 back into 255.
				short code = (short) data.readByte();
				if (code < 0) {
					code += 256;
				}

				codes[n] = code;
			}

			// Images are read from the same underlying stream right after the code table, so
			// images[n] belongs to codes[n].
			Image[] images = GameState.loadImages(in);
			this.glyphs = new Image[256];
			this.glyphWidths = new byte[256];
			if (images == null) {
				return false;
			}

			for (int n = 0; n < count; ++n) {
				this.glyphs[codes[n]] = images[n];
			}

			// Letter-case fallback applies only from code 65 upward: 97 with no image borrows 65's
			// glyph, and 65 with no image borrows 97's.
			for (int c = 0; c < 256; ++c) {
				if (this.glyphs[c] == null && c >= 65) {
					// fall back to the glyph of the other letter case
					char other = (char) c;
					if (other > 96) {
						other = (char) (other - 32);
					} else {
						other = (char) (other + 32);
					}

					if (other >= 0 && other < 256) {
						this.glyphs[c] = this.glyphs[other];
					}
				}

				// Widths are taken after the fallback, so a borrowed glyph also supplies its
				// width.
				if (this.glyphs[c] != null) {
					this.glyphWidths[c] = (byte) this.glyphs[c].getWidth();
				} else {
					this.glyphWidths[c] = this.defaultWidth;
				}
			}

			images = null;
			codes = null;

			try {
				data.close();
			} catch (Exception e) {
				;
			}
		} catch (Throwable t) {
			// The failure text is left in MainCanvas.errorMessage with an "if:" prefix.
			MainCanvas.errorMessage = "if:" + t.toString();
			t.printStackTrace();
			return false;
		}

		return true;
	}

	public final short getLineGap() {
		return this.lineGap;
	}

	public final short getGlyphHeight() {
		return this.lineHeight;
	}

	/**
	 * Vertical step per line, the same amount layoutText advances y for each line.
	 */
	public final short getLineHeight() {
		return (short) (this.lineHeight + this.lineGap);
	}

	/**
	 * Gives the widest newline-separated line with no wrapping; each character adds its width plus
	 * letterSpacing, and one spacing is removed at the end. For example, "ab" with widths 5 and 6
	 * and spacing 1 gives 13 - 1 = 12.
	 */
	public int measureWidth(String text) {
		int lineWidth = 0;
		int maxWidth = 0;

		for (int n = 0; n < text.length(); ++n) {
			if (text.charAt(n) == 10) {
				if (lineWidth > maxWidth) {
					maxWidth = lineWidth;
				}

				lineWidth = 0;
			} else {
				lineWidth += this.charWidth(text.charAt(n)) + this.letterSpacing;
			}
		}

		if (lineWidth > maxWidth) {
			maxWidth = lineWidth;
		}

		return maxWidth - this.letterSpacing;
	}

	/**
	 * Runs a measure-only layout with a null Graphics at the given wrap width, then returns the
	 * widest line that pass recorded.
	 */
	public int measureWrappedWidth(String text, int width) {
		this.layoutText((Graphics) null, text, 0, 0, width, (short) 1, 10000, 0, 32767, true);
		return this.measuredWidth;
	}

	public int measureWrappedHeight(String text, int width) {
		return this.layoutText((Graphics) null, text, 0, 0, width, (short) 1, 10000, 0, 32767, true);
	}

	/**
	 * Draws left-aligned with a 1024-pixel wrap width, so in practice lines break only at newlines
	 * or when very long.
	 */
	public int drawText(Graphics g, String text, int x, int y) {
		return this.layoutText(g, text, x, y, 1024, (short) 1, 10000, 0, 32767, false);
	}

	public int drawTextWidth(Graphics g, String text, int x, int y, int width) {
		return this.layoutText(g, text, x, y, width, (short) 1, 10000, 0, 32767, false);
	}

	public int drawTextAligned(Graphics g, String text, int x, int y, int width, short align) {
		return this.layoutText(g, text, x, y, width, align, 10000, 0, 32767, false);
	}

	public int drawChar(Graphics g, char ch, int x, int y) {
		// A code with no glyph draws nothing but still advances by defaultWidth.
		if (ch < this.glyphs.length && this.glyphs[ch] != null) {
			g.drawImage(this.glyphs[ch], x, y, Graphics.TOP | Graphics.LEFT);
			return this.glyphWidths[ch];
		} else {
			return this.defaultWidth;
		}
	}

	/** Characters past the 256 glyphs take the default width. */
	public int charWidth(char ch) {
		return ch < this.glyphWidths.length ? this.glyphWidths[ch] : this.defaultWidth;
	}

	/**
	 * Bits 0 and 1 of flags pick horizontal placement (2 centre, 3 right) and bits 2 and 3 pick
	 * vertical placement (8 centre, 12 bottom). Bit 16 wraps the text to width; without it, the
	 * unwrapped measureWidth is used along with the height from an unbounded wrap width.
	 */
	public int drawAligned(Graphics g, String text, int x, int y, int width, int height, byte flags) {
		byte horizontal = (byte) (flags & 3);
		byte vertical = (byte) (flags & 12);
		short align = 1;
		int textWidth = width;
		int textHeight = this.measureWrappedHeight(text, Integer.MAX_VALUE);
		if ((flags & 16) != 0) {
			textHeight = this.measureWrappedHeight(text, width);
		} else {
			textWidth = this.measureWidth(text);
		}

		switch (horizontal) {
			case 2:
				align = 3;
				// Centring both shifts x and passes align 3, so each line is centred inside the
				// textWidth box that starts at the shifted x.
				x += (width - textWidth) / 2;
				break;
			case 3:
				align = 2;
				x += width - textWidth;
		}

		switch (vertical) {
			case 8:
				y += (height - textHeight) / 2;
				break;
			case 12:
				y += height - textHeight;
		}

		return this.drawTextAligned(g, text, x, y, textWidth, align);
	}

	/**
	 * box holds x, y, width and height; the text wraps at the box width and y moves down by half
	 * the leftover height. For example, a box 40 high with 24 pixels of text moves y down 8.
	 */
	public int drawTextInBox(Graphics g, String text, short[] box) {
		return this.drawTextAligned(g, text, box[0],
				box[1] + (box[3] - this.measureWrappedHeight(text, box[2])) / 2, box[2], (short) 3);
	}

	public int drawTextLayout(Graphics g, String text, int x, int y, int width, short align, int maxHeight, int skipLines,
			boolean measureOnly) {
		return this.layoutText(g, text, x, y, width, align, maxHeight, skipLines, 32767, measureOnly);
	}

	public int layoutText(Graphics g, String text, int x, int y, int width, short align, int maxHeight, int skipLines,
			int maxChars, boolean measureOnly) {
		// Trimming comes first, so the height, width and complete flag all refer to the trimmed
		// text.
		text = text.trim();
		int pos = 0;
		if (g == null) {
			measureOnly = true;
		}

		if (text.length() == 0) {
			this.complete = true;
			return 0;
		} else {
			this.overflowed = false;
			this.complete = false;
			int lineCount = 0;
			this.measuredWidth = 0;
			int startX = x;
			int maxX = x + width;
			int bottom;
			int startY;
			// When measuring, bottom is only a placeholder, because the overflow check runs only
			// when drawing.
			if (measureOnly) {
				bottom = y;
				startY = y;
			} else {
				bottom = y + maxHeight;
				startY = y;
				// skipped lines are laid out above the visible area
				y -= skipLines * (this.lineHeight + this.lineGap);
			}

			boolean done = false;
			int lineEnd = 0;
			int length = text.length();

			while (!done) {
				boolean lineBreak = false;

				// Spaces at the start of each line are skipped, including the space where the
				// previous line wrapped.
				while (pos < length && text.charAt(pos) == 32) {
					++pos;
				}

				if (pos == length) {
					lineBreak = true;
					done = true;
				}

				int lineStart = pos;
				while (!lineBreak) {
					if (text.charAt(pos) == 10) {
						lineBreak = true;
						lineEnd = pos;
						++pos;
					} else {
						int charW = this.charWidth(text.charAt(pos));
						// A character that would pass maxX ends the line, unless it is the line's
						// first, which is always taken so that a width narrower than a glyph still
						// advances. The break moves back to the last space after lineStart; with
						// no space, it breaks at that character. The space is then consumed by the
						// leading-space skip on the next line.
						if (x + charW > maxX && pos != lineStart) {
							lineEnd = pos;
							lineBreak = true;

							// wrap at the last space of the line, if any
							for (int back = pos; back != lineStart; --back) {
								if (text.charAt(back) == 32) {
									lineEnd = back;
									pos = back;
									break;
								}
							}
						} else {
							x += charW + this.letterSpacing;
							if (++pos >= length) {
								lineEnd = pos;
								lineBreak = true;
								done = true;
							}
						}
					}

					if (lineBreak) {
						// Lines still above startY are the ones skipped via skipLines: they
						// advance y but are not measured or drawn and do not use up maxChars.
						if (y >= startY) {
							int lineWidth = 0;

							// Spacing after the last character is excluded; three 4-pixel
							// characters with spacing 1 give 4+1+4+1+4 = 14.
							for (int k = lineStart; k < lineEnd; ++k) {
								lineWidth += this.charWidth(text.charAt(k));
								if (k + 1 != lineEnd) {
									lineWidth += this.letterSpacing;
								}
							}

							if (lineWidth > this.measuredWidth) {
								this.measuredWidth = lineWidth;
							}

							int drawX = startX;
							// align 2 right-aligns against maxX, align 3 centres between startX
							// and maxX, and any other value keeps the line left-aligned.
							switch (align) {
								case 2:
									drawX = maxX - lineWidth;
									break;
								case 3:
									drawX = (maxX + startX - lineWidth) / 2;
							}

							int index;
							for (index = lineStart; index < lineEnd; ++index) {
								// maxChars counts down across all visible lines, and layout ends
								// mid-line once it runs out.
								--maxChars;
								if (maxChars < 0) {
									done = true;
									break;
								}

								if (!measureOnly) {
									char ch = text.charAt(index);
									int chWidth = this.charWidth(ch);
									// Spaces are not drawn but still advance drawX.
									if (ch != 32) {
										this.drawChar(g, ch, drawX, y);
									}

									drawX += chWidth + this.letterSpacing;
								}
							}

							if (index >= length) {
								this.complete = true;
							}
						}

						y += this.lineHeight + this.lineGap;
						x = startX;
						++lineCount;
						// Only when drawing: layout stops and overflowed is set once the next
						// line's height would pass y+maxHeight.
						if (!measureOnly && maxChars > 0 && y + this.lineHeight > bottom) {
							done = true;
							this.overflowed = true;
						}
					}
				}
			}

			if (measureOnly) {
				// The measured height drops the last line's gap. For example, 3 lines with
				// lineHeight 10 and lineGap 2 give 3*12-2 = 34.
				int total = lineCount * (this.lineHeight + this.lineGap);
				if (total > 0) {
					total -= this.lineGap;
				}

				return total;
			} else {
				// When drawing, the result is (lineCount - skipLines) times the line step; 5 lines
				// with 2 skipped and a step of 12 give 36.
				return y - startY;
			}
		}
	}
}
