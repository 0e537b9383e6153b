/*
 * Loads a sheet of images and two lookup tables from a binary stream, then draws frames from them.
 * A frame id of zero or more indexes an image; a negative id -(k + 1) names composite k, a list of
 * (part id, x, y) entries in frameEntries whose range is kept in groupRanges. Animation sequences
 * map a sequence number and an index through spanTable into frameIndices to get a frame id.
 * drawTree expands composites breadth first, and width, height and the offsets come from bounds
 * computed over a composite's parts on every call. Loading can be split into chunks: the tables
 * are read with chunk 0, images with every chunk, and mirroring is applied after the last chunk.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
    /**
     * For each sequence, a start index into frameIndices and a frame count.
     */
    private short[] spanTable;
    /**
     * For each composite, a start entry and an entry count into frameEntries.
     */
    private short[] groupRanges;
    private short[] frameIndices;
    /**
     * Triples of part id, x offset and y offset; a part id may itself be a composite.
     */
    private short[] frameEntries;
    /**
     * Total number of frame ids across all sequences.
     */
    private short cellCount;
    private Image[] images;
    
    /**
     * Reads a whole sheet as a single chunk; returns true only on success.
     */
    public boolean loadFrom(final DataInputStream dataInputStream) {
        return 0 == this.loadData(dataInputStream, null, 0, 0, 1);
    }
    
    /**
     * Like loadFrom, but passes a palette index to the image loader.
     */
    public boolean loadAt(final DataInputStream dataInputStream, final int paletteIndex) {
        return 0 == this.loadData(dataInputStream, null, paletteIndex,  0, 1);
    }
    
    public int loadData(final DataInputStream dataInputStream, final InputStream inputStream, final int paletteIndex, final int chunk, final int chunkCount) {
        return this.loadData(dataInputStream, inputStream, paletteIndex, chunk, chunkCount, (byte)0);
    }
    
    /**
     * Loads in chunks. chunk is the index, of chunkCount chunks. The tables are read only on
     * chunk 0. Returns 0 after the last chunk, 1 while more chunks remain, and -1 on any error.
     */
    public int loadData(final DataInputStream dataInputStream, final InputStream inputStream, final int paletteIndex, final int chunk, final int chunkCount, final byte flip) {
        // These flags come from the chunk-0 header; on later chunks both are passed to the loader
        // as false.
        boolean externalPalette = false;
        boolean hasTransparency = false;
        try {
            if (chunk == 0) {
                this.images = null;
                // Header flags select short or byte encodings for the following tables
                final byte byte1 = dataInputStream.readByte();
                // Bits 0 to 2 choose shorts over bytes for part ids, x/y offsets and sequence
                // frame ids; bits 3 and 4 go to the image loader.
                final int n4 = (byte1 & 0x1) != 0x0 ? 1 : 0;
                final int n5 = (byte1 & 0x2) != 0x0 ? 1 : 0;
                final int n6 = (byte1 & 0x4) != 0x0 ? 1 : 0;
                externalPalette = ((byte1 & 0x8) != 0x0);
                hasTransparency = ((byte1 & 0x10) != 0x0);
                // This header short is read and discarded.
                dataInputStream.readShort();
                // Counts are read as signed bytes, so each one holds at most 127.
                final short n7 = (short)dataInputStream.readByte();
                if (n7 > 0) {
                    // short1 is a base that is added to every sequence frame id read below.
                    final short short1 = dataInputStream.readShort();
                    this.cellCount = dataInputStream.readShort();
                    this.frameIndices = new short[this.cellCount];
                    this.spanTable = new short[2 * n7];
                    short n8 = 0;
                    for (int i = 0; i < n7; ++i) {
                        final short n9 = (short)dataInputStream.readByte();
                        this.spanTable[i * 2 + 1] = n9;
                        // Starts accumulate the counts. Example: counts 3 and 2 give spanTable 0,
                        // 3, 3, 2.
                        this.spanTable[i * 2 + 0] = n8;
                        for (int j = 0; j < n9; ++j) {
                            int n10;
                            if (n6 != 0) {
                                n10 = dataInputStream.readShort() + short1;
                            }
                            else {
                                n10 = dataInputStream.readByte() + short1;
                            }
                            this.frameIndices[n8 + j] = (short)n10;
                        }
                        n8 += n9;
                    }
                }
                // Composite count, then the total number of entries across all composites.
                final short short2 = dataInputStream.readShort();
                final short short3 = dataInputStream.readShort();
                if (short2 > 0) {
                    this.groupRanges = new short[short2 * 2];
                    this.frameEntries = new short[short3 * 3];
                    short n11 = 0;
                    for (int k = 0; k < short2; ++k) {
                        final short n12 = (short)dataInputStream.readByte();
                        final short n13 = (short)-(k + 1);
                        this.groupRanges[k * 2 + 0] = n11;
                        this.groupRanges[k * 2 + 1] = n12;
                        for (int l = 0; l < n12; ++l) {
                            short short4;
                            if (n4 != 0) {
                                short4 = dataInputStream.readShort();
                            }
                            else {
                                short4 = (short)dataInputStream.readByte();
                            }
                            short short5;
                            short short6;
                            if (n5 != 0) {
                                short5 = dataInputStream.readShort();
                                short6 = dataInputStream.readShort();
                            }
                            else {
                                short5 = (short)dataInputStream.readByte();
                                short6 = (short)dataInputStream.readByte();
                            }
                            // The entries of composite k sit one after another, starting at
                            // groupRanges[2k].
                            final int n14 = (n11 + l) * 3;
                            this.frameEntries[n14 + 0] = short4;
                            this.frameEntries[n14 + 1] = short5;
                            this.frameEntries[n14 + 2] = short6;
                        }
                        n11 += n12;
                    }
                }
            }
            // The images array from earlier chunks is passed back in, along with the chunk index
            // and count.
            this.images = GameState.loadImageSheet(dataInputStream, externalPalette, paletteIndex, this.images, chunk, chunkCount, hasTransparency, flip);
            if (chunk == chunkCount - 1) {
                if (flip == 1 && this.frameEntries != null) {
                    // Mirror the x offsets of all parts horizontally. A nested composite's own
                    // parts are mirrored about its origin, so only its offset changes sign.
                    for (int n15 = 0; n15 < this.frameEntries.length; n15 += 3) {
                        final short part = this.frameEntries[n15 + 0];
                        // Example: an image part at x 5 that is 10 wide moves to -15, so it spans
                        // -15 to -6, the mirror of 5 to 14; a composite part at 5 moves to -5.
                        final int width = part < 0 ? 0 : this.images[part].getWidth();
                        final short n16 = this.frameEntries[n15 + 1];
                        this.frameEntries[n15 + 1] = (short)(-n16-width);
                    }
                }
                return 0;
            }
            return 1;
        }
        catch (final Throwable t) {
            GameState.log(t.toString());
            return -1;
        }
    }
    
    /**
     * Tiles frameID over the rectangle, with the clip limiting it, and restores the caller's clip
     * afterwards. By default tiles start at the bottom-right and step left and up. leftFirst
     * starts at the left and steps right, and topFirst starts at the top and steps down.
     */
    public void drawTiled(final Graphics graphics, final short frameID, final int x, final int y, final int w, final int h, final boolean topFirst, final boolean leftFirst) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Intersecting with the rectangle cuts the tiles at its edges as well as at the caller's
        // clip.
        graphics.clipRect(x, y, w, h);
        int min = w;
        final short width = this.width(frameID);
        final short height = this.height(frameID);
        int n6 = -width;
        int n7 = -height;
        // By default the last tile sits flush with the right and bottom edges, and tiles step by
        // negative width and height.
        int n8 = x + w - width;
        int n9 = y + h - height;
        if (leftFirst) {
            n6 = width;
            n8 = x;
        }
        if (topFirst) {
            n7 = height;
            n9 = y;
        }
        int n10 = n8;
        // min counts down the width still to cover, one tile column at a time, and the inner loop
        // counts down the height by rows. Example: w 25, tile width 10: three columns at x + 15, x
        // + 5 and x - 5 by default, the last one cut by the clip.
        while (min > 0) {
            int min2 = n9;
            final int min3 = Math.min(width, min);
            int min4;
            for (int i = h; i > 0; i -= min4) {
                min4 = Math.min(height, i);
                // skipOffset is false, so a composite tile's bounding box, not its origin, lands
                // at the position.
                this.drawTree(graphics, frameID, n10, min2, false);
                min2 += n7;
            }
            min -= min3;
            n10 += n6;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * dimensions holds x, y, width, height.
     */
    public void drawCentered(final Graphics graphics, final short frameID, final short[] dimensions) {
        // Example: x 0, width 100, frame 30 wide: drawn at x 35; drawTree adds the composite's
        // offset, so it is the composite's box that ends up centred.
        this.drawTree(graphics, frameID, dimensions[0] + (dimensions[2] - this.width(frameID)) / 2, dimensions[1] + (dimensions[3] - this.height(frameID)) / 2, false);
    }
    
    // Negative ids are composite frames; they are expanded into their parts with a queue instead of recursion
    public void drawTree(final Graphics graphics, final short frameID, final int x, final int y, final boolean skipOffset) {
        // Each queue record is four elements: id, x, y and skipOffset.
        final Vector vector = new Vector();
        vector.addElement(new Integer(frameID));
        vector.addElement(new Integer(x));
        vector.addElement(new Integer(y));
        vector.addElement(new Boolean(skipOffset));
        while (!vector.isEmpty()) {
            final short shortValue = ((Integer)vector.elementAt(0)).shortValue();
            int intValue = ((Integer)vector.elementAt(1)).intValue();
            int intValue2 = ((Integer)vector.elementAt(2)).intValue();
            final boolean booleanValue = ((Boolean)vector.elementAt(3)).booleanValue();
            vector.removeElementAt(0);
            vector.removeElementAt(0);
            vector.removeElementAt(0);
            vector.removeElementAt(0);
            if (shortValue < 0) {
                // Without composite tables, a negative id draws nothing.
                if (this.frameEntries == null) {
                    continue;
                }
                final int n4 = -shortValue - 1;
                // Only a composite drawn without skipOffset is shifted by its offsets so that its
                // box starts at x, y; nested composites are placed by their entry offset alone,
                // because their records carry true.
                if (!booleanValue) {
                    intValue += this.offsetX(shortValue);
                    intValue2 += this.offsetY(shortValue);
                }
                final short n5 = this.groupRanges[n4 * 2 + 1];
                for (short n6 = this.groupRanges[n4 * 2 + 0], n7 = 0; n7 < n5; ++n7) {
                    final int n8 = (n6 + n7) * 3;
                    final short n9 = this.frameEntries[n8 + 0];
                    final short n10 = this.frameEntries[n8 + 1];
                    final short n11 = this.frameEntries[n8 + 2];
                    // Parts go to the end of the queue, so a nested composite's parts are drawn
                    // after every record already queued.
                    vector.addElement(new Integer(n9));
                    vector.addElement(new Integer(intValue + n10));
                    vector.addElement(new Integer(intValue2 + n11));
                    vector.addElement(new Boolean(n9 < 0));
                }
            }
            else {
                graphics.drawImage(this.images[shortValue], intValue, intValue2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Images have no offset; a composite's offset is minus its minimum x, which moves its box to
     * the origin.
     */
    public short offsetX(final short n) {
        if (n >= 0) {
            return 0;
        }
        return (short)this.extent(n, 4);
    }
    
    public short offsetY(final short n) {
        if (n >= 0) {
            return 0;
        }
        return (short)this.extent(n, 5);
    }
    
    /**
     * Images report their own size, and composites report the inclusive span of their parts'
     * bounds. Example: parts reaching from x -5 to 14 give a width of 20 and an offsetX of 5.
     */
    public short width(final short n) {
        if (n >= 0) {
            return (short)this.images[n].getWidth();
        }
        return (short)this.extent(n, 2);
    }
    
    public short height(final short n) {
        if (n >= 0) {
            return (short)this.images[n].getHeight();
        }
        return (short)this.extent(n, 3);
    }
    
    /**
     * Height of the frame at index in animation sequence, a plain image or a composite, as height gives it.
     */
    public short heightOf(final short sequence, final int index) {
        return this.height(this.frameAt(sequence, index));
    }
    
    public short widthOf(final short sequence, final int index) {
        return this.width(this.frameAt(sequence, index));
    }
    
    /**
     * Number of frames in animation sequence.
     */
    public int frameCount(final short sequence) {
        return this.spanTable[sequence * 2 + 1];
    }
    
    /**
     * No range check is made: index must be below frameCount(sequence).
     */
    public short frameAt(final short sequence, final int index) {
        final short start = this.spanTable[sequence * 2 + 0];
        return this.frameIndices[start + index];
    }
    
    /**
     * skipOffset true places a composite by its own origin rather than by its bounding box, unlike
     * drawCentered and drawTiled.
     */
    public void drawFrame(final Graphics graphics, final short sequence, final int index, final int x, final int y) {
        this.drawTree(graphics, this.frameAt(sequence, index), x, y, true);
    }
    
    /**
     * Returns a new array of min x, min y, max x and max y, with the maxima inclusive; the tables
     * are scanned on every call, and extent calls this once for each measure.
     */
    public short[] boundsOf(final short n) {
        final short[] array = new short[4];
        this.computeBounds(n, array, 0);
        return array;
    }
    
    /**
     * Measure types: 2 is width, 3 is height, 4 and 5 are the x and y offsets, and anything else
     * gives 0.
     */
    private int extent(final short frameID, final int measureType) {
        final short[] boundsOf = this.boundsOf(frameID);
        switch (measureType) {
            case 4: {
                return -boundsOf[0];
            }
            case 5: {
                return -boundsOf[1];
            }
            case 2: {
                return boundsOf[2] - boundsOf[0] + 1;
            }
            case 3: {
                return boundsOf[3] - boundsOf[1] + 1;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Each part's box runs from its entry offset over its width and height, which are computed
     * recursively for nested composites, and the result is the union of those boxes. The loop
     * exits through the return after the last part.
     */
    private void computeBounds(final short n, final short[] array, final int n2) {
        for (int n3 = -n - 1, n4 = Integer.MAX_VALUE, n5 = Integer.MIN_VALUE, n6 = Integer.MAX_VALUE, n7 = Integer.MIN_VALUE, n8 = this.groupRanges[n3 * 2 + 1], n9 = this.groupRanges[n3 * 2 + 0], n10 = (n9 + n8) * 3, i = n9 * 3; i < n10; ) {
            final short n11 = this.frameEntries[i++];
            final short n12 = this.frameEntries[i++];
            final short n13 = this.frameEntries[i++];
            final short width = this.width(n11);
            final short height = this.height(n11);
            final short n14 = n12;
            final short n15 = n13;
            final int n16 = n12 + width - 1;
            final int n17 = n13 + height - 1;
            if (n14 < n4) {
                n4 = n14;
            }
            if (n15 < n6) {
                n6 = n15;
            }
            if (n16 > n5) {
                n5 = n16;
            }
            if (n17 > n7) {
                n7 = n17;
            }
            if (i >= n10) {
                array[n2 + 0] = (short)n4;
                array[n2 + 1] = (short)n6;
                array[n2 + 2] = (short)n5;
                array[n2 + 3] = (short)n7;
                return;
            }
        }
        // A composite with no parts skips the loop and stores the int extremes cast to short.
        array[n2 + 0] = (short)Integer.MAX_VALUE;
        array[n2 + 1] = (short)Integer.MAX_VALUE;
        array[n2 + 2] = (short)Integer.MIN_VALUE;
        array[n2 + 3] = (short)Integer.MIN_VALUE;
    }
}
