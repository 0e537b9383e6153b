/*
 * Holds a resizable layout read from a stream. Each part has a rectangle whose edges are fixed
 * offsets plus 4.12 fixed-point shares of how far the current size exceeds originX and originY.
 * Each part also has a kind in the low four bits, flag bits above them and up to two data shorts.
 * The part kinds are a tiled image, a colour fill, an outline, a nested sprite looked up with
 * GameState.getScene, and text. Parts are numbered depth-first through nested sprites from 1, and
 * the same numbering drives the visibility mask, computeBounds and paintFrame. load must run
 * before initVisibility and any painting.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class Sprite {

	public short originX;
	public short originY;
	private short partCount;
	private byte[] partKinds;
	/**
	 * Four shorts per part: left, top, right and bottom offsets.
	 */
	private short[] partRects;
	/**
	 * Four 4.12 factors per part, one per edge; 4096 makes the edge follow all of the growth
	 * beyond the origin size, and 2048 half of it.
	 */
	private short[] partScales;
	private short[] partData;
	private int drawX;
	private int drawY;
	public int width;
	public int height;
	/**
	 * One bit per part index, and a set bit hides that part; bit 0 is never used.
	 */
	private byte[] visibility;
	/**
	 * One shared scratch array for all instances, used by fitToSize.
	 */
	private static short[] scratch = new short[4];
	
	public void initVisibility() {
		// totalBits/8+1 bytes: with 10 indices this gives 2 bytes, covering bits 0 to 15.
		visibility = new byte[this.totalBits() / 8 + 1];
		updateVisibility(visibility, 1);
	}
	
	/**
	 * Sets the hide bit of every part whose kind lacks flag 0x20, then recurses into nested
	 * sprites at bit+1, because the nested part itself uses index bit.
	 */
	private void updateVisibility(byte[] bits, int bit) {
		for (int part = 0; part < this.partCount; ++part) {
			if ((this.partKinds[part] & 0x20) == 0) {
				setMaskBit(bits, bit, true);
			}
			
			switch (this.partKinds[part] & 0xf) {
			case 7:
				GameState.getScene(this.getPartData(part, (byte) 0)).updateVisibility(bits, bit + 1);
				break;
			}
			
			// Steps by the part's whole span so the indices match paintParts and computeBox.
			bit += partSpan(part);
		}
		
	}
	
	public void load(DataInputStream dataInputStream) throws IOException {
		// Reads the base size first, and the current size starts equal to it.
		originX = dataInputStream.readShort();
		originY = dataInputStream.readShort();
		this.width = originX;
		this.height = originY;
		this.partCount = dataInputStream.readShort();
		this.partKinds = new byte[this.partCount];
		this.partRects = new short[this.partCount << 2];
		this.partData = new short[this.partCount << 1];
		this.partScales = new short[this.partCount << 2];
		
		for (int part = 0; part < this.partCount; ++part) {
			int offset = part << 2;
			
			for (int index = 0; index < 4; ++index) {
				this.partRects[offset + index] = dataInputStream.readShort();
			}
			
			for (int index = 0; index < 4; ++index) {
				this.partScales[offset + index] = dataInputStream.readShort();
			}
			
			this.partKinds[part] = dataInputStream.readByte();
			
			switch (this.partKinds[part] & 0xf) {
			case 0: 
				this.setPartData(part, (byte) 0, dataInputStream.readShort());
				break;
			
			case 1: 
				this.setPartData(part, (byte) 0, dataInputStream.readShort());
				this.setPartData(part, (byte) 1, dataInputStream.readShort());
				break;
			
			case 2:
			case 3:
			case 4:
			case 5: 
				// Kinds 2 to 5 store one byte, which paint uses as a colour index through
				// GameState.getInt; kinds not listed here read no data.
				this.setPartData(part, (byte) 0, dataInputStream.readByte());
				break;
			
			case 7: 
				this.setPartData(part, (byte) 0, dataInputStream.readByte());
				break;
				
			case 8: 
				byte fontId = dataInputStream.readByte();
				short flags = dataInputStream.readShort();
				byte anchor = dataInputStream.readByte();
				// Packs the font id into the high byte and the anchor into the low byte; paint
				// splits them back apart and uses the second short as a string index.
				this.setPartData(part, (byte) 0, (fontId << 8) | anchor);
				this.setPartData(part, (byte) 1, flags);
				break;
			
			}

		}

	}
	
	/**
	 * Samples the part's box at sizes 100 and 1000 and interpolates linearly to the size that
	 * gives the target box; -1 keeps the previous size, the result is never below the origin size,
	 * and drawX and drawY are unchanged.
	 */
	public final void fitToSize(int part, int width, int height) {
		int prevWidth = this.width;
		int prevHeight = this.height;
		int i;
		int j;
		short[] crect = scratch;
		this.width = 100;
		this.height = 100;
		this.computeBounds(part, crect);
		i = crect[2];
		j = crect[3];
		int k;
		int l;
		this.width = k = 1000;
		this.height = l = 1000;
		this.computeBounds(part, crect);
		k = crect[2];
		l = crect[3];
		if (width != -1) {
			// Slope of box width per sprite width in 4.12 fixed point, and the target's distance
			// from the box at 100 divided by it: if the box grows from 20 to 920 between 100 and
			// 1000, the slope is 4096 and a target of 420 gives 100 + 400 = 500; growing from 20
			// to 1820 the slope is 8192 and it gives 100 + 200 = 300. The box must change size
			// between the samples, or the division is by zero.
			this.width = 100 + ((width - i << 12) / ((k - i << 12) / 900));
		} else {
			this.width = prevWidth;
		}

		if (height != -1) {
			this.height = 100 + ((height - j << 12) / ((l - j << 12) / 900));
		} else {
			this.height = prevHeight;
		}

		// The base size is the floor.
		if (this.width < this.originX) {
			this.width = this.originX;
		}

		if (this.height < this.originY) {
			this.height = this.originY;
		}
	}
	
	public final void computeBounds(int element, short[] array) {
		// Zeroed first, so an element index past the last part leaves all four values at 0;
		// element 0 gives the whole sprite's box.
		array[0] = 0;
		array[1] = 0;
		array[2] = 0;
		array[3] = 0;
		computeBox(element, this.drawX, this.drawY, this.width, this.height, array);
	}

	// Returns -1 once the requested element has been found, otherwise the number of elements walked.
	private int computeBox(int length, int x, int y, int width, int height, short[] array) {
		// Numbering example: with plain part A and nested sprite B of two plain children, element
		// 1 is A, 2 is B's box, and 3 and 4 are B's children.
		int length2 = length;
		if (length == 0) {
			array[0] = (short) x;
			array[1] = (short) y;
			array[2] = (short) width;
			array[3] = (short) height;
			return -1;
		} else {
			--length;
			int scaledWidth = width - this.originX;
			int scaledHeight = height - this.originY;

			for (int i = 0; i < this.partCount; ++i) {
				boolean isSprite = (this.partKinds[i] & 0xf) == 7;
				// A plain part is taken when the countdown hits zero; a nested sprite is always
				// entered, and when the target is not inside it, it returns how many indices it
				// walked (its span), which is subtracted.
				if (length == 0 || isSprite) {
					int index = i << 2;
					// Each edge is position plus offset plus factor times excess size, shifted by
					// 12: offset 10, factor 2048 and excess 40 give 10+20 = 30.
					int newX = x + this.partRects[index] + (this.partScales[index] * scaledWidth >> 12);
					int newY = y + this.partRects[index + 1] + (this.partScales[index + 1] * scaledHeight >> 12);
					int right = x + this.partRects[index + 2] + (this.partScales[index + 2] * scaledWidth >> 12);
					int bottom = y + this.partRects[index + 3] + (this.partScales[index + 3] * scaledHeight >> 12);
					int newBoxWidth = right - newX;
					int newBoxHeight = bottom - newY;
					if (!isSprite) {
						array[0] = (short) newX;
						array[1] = (short) newY;
						array[2] = (short) newBoxWidth;
						array[3] = (short) newBoxHeight;
						return -1;
					}

					int usedLength = GameState.getScene(this.getPartData(i, (byte) 0)).computeBox(length, newX,
							newY, newBoxWidth, newBoxHeight, array);
					length -= usedLength;
					if (usedLength == -1) {
						return -1;
					}
				} else {
					--length;
				}
			}

			return length2 - length;
		}
	}
	
	public final void setBounds(int x, int y, int width, int height) {
		this.drawX = x;
		this.drawY = y;
		this.width = width;
		this.height = height;
	}

	public final void paint(Graphics graphics) {
		// Uses the stored position and size and honours the visibility mask.
		paintInBox(graphics, this.drawX, this.drawY, this.width, this.height);
	}

	
	public final void paintAt(Graphics graphics, int x, int y) {
		this.paintInBox(graphics, x, y, this.width, this.height);
	}

	
	public final void paintInBox(Graphics graphics, int x, int y, int width, int height) {
		paintParts(graphics, x, y, width, height, this.visibility, 1, -1);
	}

	
	public final void paintFrame(Graphics graphics, int frame) {
		// Draws only the part whose index equals frame, ignoring the mask.
		paintParts(graphics, this.drawX, this.drawY, this.width, this.height, null, 1, frame);
	}

	
	private void paintParts(Graphics graphics, int x, int y, int width, 
			int height, byte[] visibility, int bit, int frame) {
		int dw = width - this.originX;
		int dh = height - this.originY;

		for (int i = 0; i < this.partCount; ++i) {
			int bitOffset = bit;
			bit += partSpan(i);
			boolean skip = false;
			boolean stopAfter = false;
			// Frame mode: a plain part draws only on an exact index match; a nested sprite draws
			// when frame is its own index or falls within its span.
			if (visibility == null) {
				skip = true;
				switch (this.partKinds[i] & 0xf) {
				case 7:
					// On an exact match, the whole nested sprite is drawn and the walk ends.
					if (bitOffset == frame) {
						skip = false;
						stopAfter = true;
					} else if (frame > bitOffset && frame <= bit) {
						skip = false;
					}
					break;
				
				default:
					if (bitOffset == frame) {
						skip = false;
					}
					break;
				}
			} else {
				// Mask mode: a set bit hides the part.
				skip = (visibility[bitOffset / 8] >> bitOffset % 8 & 1) == 1;
			}

			if (!skip) {
				int index = i << 2;
				int newX = x + this.partRects[index] + (this.partScales[index] * dw >> 12);
				int newY = y + this.partRects[index + 1] + (this.partScales[index + 1] * dh >> 12);
				int right = x + this.partRects[index + 2] + (this.partScales[index + 2] * dw >> 12);
				int bottom = y + this.partRects[index + 3] + (this.partScales[index + 3] * dh >> 12);
				int newBoxWidth = right - newX;
				int newBoxHeight = bottom - newY;
				// partKinds is a byte, so mask 0x100 never matches and fromBottom is always false here.
				boolean fromBottom = (this.partKinds[i] & 0x100) != 0;
				// The kind byte is sign-extended to int, so bit 0x80 set also sets 0x100:
				// fromRight and fromBottom are then both true, and both false otherwise.
				boolean fromRight = (this.partKinds[i] & 0x80) != 0;
				switch (this.partKinds[i] & 0xf) {
				
				// draw tiled 
				case 1:
					SpriteSet tiledSprite = GameState.getSprite(this.getPartData(i, (byte) 0));
					tiledSprite.drawTiled(graphics, this.getPartData(i, (byte) 1), newX, 
							newY, newBoxWidth, newBoxHeight, !fromBottom, !fromRight);
					break;
				
				// fill
				case 2:
				case 3:
				case 4:
					// The colour is GameState.getInt of the part's first data value.
					setPartColor(i, graphics);
					graphics.fillRect(newX, newY, newBoxWidth, newBoxHeight);
					break;
	            // draw rect
				case 5:
	                this.setPartColor(i, graphics);
	                // One is taken off because drawRect covers width+1 by height+1 pixels, so the
	                // outline stays inside the box.
	                graphics.drawRect(newX, newY, newBoxWidth - 1, newBoxHeight - 1);
	                break;
				
				// draw nested sprite
	            case 7:
	                Sprite sprite = GameState.getScene(this.getPartData(i, (byte) 0));
	                if (stopAfter) {
	                    // In frame mode, switches to the nested sprite's own mask with offset 0 so
	                    // its children use its own indices starting at 1.
	                    visibility = sprite.visibility;
	                    bitOffset = 0;
	                }
	                // Flag 0x40 repeats the nested sprite at its base size across the box,
	                // clipped: a box 50 wide with stamp 20 gives columns at 0, 20 and 40, the last
	                // one clipped to 10; from the right, they fall at 30, 10 and -10.
	                if ((this.partKinds[i] & 0x40) != 0) {
	                    int clipX = graphics.getClipX();
	                    int clipY = graphics.getClipY();
	                    int clipWidth = graphics.getClipWidth();
	                    int clipHeight = graphics.getClipHeight();
	                    graphics.clipRect(newX, newY, newBoxWidth, newBoxHeight);
	                    boolean leftFirst = !fromRight;
	                    boolean topFirst = !fromBottom;
	                    int stampWidth = sprite.originX;
	                    int stampHeight = sprite.originY;
	                    int horizontalStep = -stampWidth;
	                    int horizontalStart = newX + newBoxWidth - stampWidth;
	                    int verticalStep = -stampHeight;
	                    int verticalStart = newY + newBoxHeight - stampHeight;
	                    if (leftFirst) {
	                        horizontalStep = stampWidth;
	                        horizontalStart = newX;
	                    }
	                    if (topFirst) {
	                        verticalStep = stampHeight;
	                        verticalStart = newY;
	                    }
	                    int drawX = horizontalStart;
	                    int columnWidth = newBoxWidth;
	                    while (columnWidth > 0) {
	                        int drawY = verticalStart;
	                        int tileWidth = Math.min(stampWidth, columnWidth);
	                        int tileHeight;
	                        for (int rowHeight = newBoxHeight; rowHeight > 0; rowHeight -= tileHeight) {
	                            tileHeight = Math.min(stampHeight, rowHeight);
	                            sprite.paintParts(graphics, drawX, drawY, stampWidth, 
	                                    stampHeight, visibility, bitOffset + 1, frame);
	                            drawY += verticalStep;
	                        }
	                        drawX += horizontalStep;
	                        columnWidth -= tileWidth;
	                    }
	                    // Restores the earlier clip.
	                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	                } else {
	                    sprite.paintParts(graphics, newX, newY, newBoxWidth, 
	                            newBoxHeight, visibility, bitOffset + 1, frame);
	                }
	                // In frame mode this ends the search, since the requested part has been drawn.
	                if (stopAfter) {
	                    return;
	                }
	                break;
	            case 8:
	                short textData = this.getPartData(i, (byte) 0);
	                byte fontIndex = (byte) (textData >> 8);
	                byte alignment = (byte) textData;
	                short stringIndex = this.getPartData(i, (byte) 1);
	                TextRenderer widget = GameState.getFont(fontIndex);
	                String text = GameState.getString(stringIndex);
	                int textX = newX;
	                int textY = newY;
	                int constrainedWidth = newBoxWidth;
	                // Bits 0 and 1 give horizontal placement (2 centre, 3 right, else left), bits
	                // 2 and 3 give vertical placement (8 middle, 12 bottom, else top), and bit 4
	                // turns on wrapping.
	                byte horizontalAlign = (byte) (alignment & 3);
	                byte verticalAlign = (byte) (alignment & 12);
	                boolean wrap = (alignment & 16) != 0;
	                short textAlign = 1;
	                // Wrapped text is measured at the box width; otherwise the width becomes the
	                // text's own width, so centring a 60-wide text in a 100-wide box moves it
	                // right by 20.
	                int textHeight = widget.getTextHeight(text, Integer.MAX_VALUE);
	                if (wrap) {
	                    textHeight = widget.getTextHeight(text, constrainedWidth);
	                } else {
	                    constrainedWidth = widget.getTextWidth(text);
	                }
	                switch (horizontalAlign) {
	                case 2:
	                    textAlign = 3;
	                    textX += (newBoxWidth - constrainedWidth) / 2;
	                    break;
	                case 3:
	                    textAlign = 2;
	                    textX += newBoxWidth - constrainedWidth;
	                    break;
	                }
	                switch (verticalAlign) {
	                case 8:
	                    textY += (newBoxHeight - textHeight) / 2;
	                    break;
	                case 12:
	                    textY += newBoxHeight - textHeight;
	                    break;
	                }
	                widget.drawText(graphics, text, textX, textY, constrainedWidth, textAlign);
	            }
			}
		}

	}
	
	public final void setPartVisible(int index, boolean visible) {
		// Clears the bit to show a part and sets it to hide one; the mask must already exist from
		// initVisibility.
		setMaskBit(this.visibility, index, !visible);
	}
	
	private int totalBits() {
		// Starts at 1 for the sprite's own index: two plain parts plus a nested sprite of three
		// plain parts give 1+1+1+4 = 7.
		int spanTotal = 1;

		for (int i = 0; i < this.partCount; ++i) {
			spanTotal += partSpan(i);
		}

		return spanTotal;
	}

	
	private void setPartData(int part, byte idx, int value) {
		// Two shorts per part; idx is 0 or 1.
		this.partData[(part << 1) + idx] = (short) value;
	}

	
	private short getPartData(int part, byte idx) {
		return this.partData[(part << 1) + idx];
	}

	
	private void setPartColor(int part, Graphics graphics) {
		graphics.setColor(GameState.getInt(this.getPartData(part, (byte) 0)));
	}

	
	private static final void setMaskBit(byte[] mask, int maskIndex, boolean value) {
		// Index 11 is byte 1, bit 3.
		int byteIndex = maskIndex / 8;
		int bitIndex = maskIndex % 8;
		if (value) {
			mask[byteIndex] = (byte) (mask[byteIndex] | 1 << bitIndex);
		} else {
			mask[byteIndex] &= ~(1 << bitIndex);
		}
	}
	
	private final int partSpan(int part) {
		// A nested sprite spans its scene's totalBits; every other part spans one index.
		return (this.partKinds[part] & 0xf) == 7 ? GameState.getScene(this.getPartData(part, (byte) 0)).totalBits() : 1;
	}

	public Sprite() {
	}

}
