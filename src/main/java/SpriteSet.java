import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
    Sprite set and composite renderer.
    Loads sprite frames and supports multi-part composites with
    per-part x,y positions. */
public final class SpriteSet {

    private short[] sequenceRanges; // {start, length} pairs per logical animation
    private short[] moduleRanges;   // {start, part count} pairs per composite shape
    private short[] frameIndices;   // frame IDs used by sequences
    private short[] partData;       // packed 3-word parts: {frameId, dx, dy}
    private short frameIndexCount;
    private Image[] frames;

    /** Loads the sprite data from a stream. */
    public final boolean load(DataInputStream in) {
        if (0 == readSection(in, null, 0, 0, 1))
            return true;
        return false;
    }

    /** Loads the sprite data, passing a palette index to the frame loader. */
    public final boolean load(DataInputStream in, int paletteIndex) {
        if (0 == readSection(in, null, paletteIndex, 0, 1))
            return true;
        return false;
    }

    private int readSection(DataInputStream in, InputStream inputStream, int paletteIndex, int index, int count) {
        boolean hasTransparency = false, shortComponentPositions = false, externalPalette = false;
        try {
            byte flip = 0;
            if (index == 0) {
                frames = null;
                byte flags = in.readByte();
                boolean shortPartIds = (flags & 0x01) != 0;
                shortComponentPositions = (flags & 0x02) != 0;
                boolean shortFrameIds = (flags & 0x04) != 0;
                externalPalette = (flags & 0x08) != 0;
                hasTransparency = (flags & 0x10) != 0;

                // Parse Sequence Data
                in.readShort(); // skipped header value
                short seqcount = in.readByte();
                short seqindex = 0;
                if (seqcount > 0) {
                    short frameBase = in.readShort();
                    frameIndexCount = in.readShort();
                    frameIndices = new short[frameIndexCount];

                    sequenceRanges = new short[seqcount * 2];
                    for (int seq = 0; seq < seqcount; seq++) {
                        short size = in.readByte();
                        sequenceRanges[(seq << 1) + 1] = size;
                        sequenceRanges[seq << 1] = seqindex;
                        for (int fr = 0; fr < size; fr++) {
                            int fIndex = 0;
                            if (shortFrameIds) {  // frameIndex is a short
                                fIndex = in.readShort();
                                fIndex += frameBase;
                            } else {
                                fIndex = in.readByte();
                                fIndex += frameBase;
                            }
                            frameIndices[seqindex + fr] = (short) fIndex;
                        }
                        seqindex += size;
                    }
                }

                // Parse composite Data
                short moduleCount = in.readShort();
                short partCount = in.readShort();
                if (moduleCount > 0) {
                    moduleRanges = new short[moduleCount << 1];
                    partData = new short[partCount * 3];
                    short partIndex = 0;
                    for (int module = 0; module < moduleCount; module++) {
                        short partSize = in.readByte();
                        moduleRanges[module << 1] = partIndex;
                        moduleRanges[(module << 1) + 1] = partSize;
                        for (int c = 0; c < partSize; c++) {
                            short sr;
                            if (shortPartIds) {  // frameID is a short
                                sr = in.readShort();
                            } else {
                                sr = in.readByte();
                            }

                            short x, y;
                            if (shortComponentPositions) { // x,y are shorts
                                x = in.readShort();
                                y = in.readShort();
                            } else {
                                x = in.readByte();
                                y = in.readByte();
                            }

                            int j = (partIndex + c) * 3;
                            partData[j] = sr;
                            partData[j + 1] = x;
                            partData[j + 2] = y;

                        }

                        partIndex += partSize;
                    }
                }
            }
            // Parse Frames data
            frames = GameState.loadImageSheet(in, externalPalette, paletteIndex, frames, index, count, hasTransparency, flip);
            if (index == count - 1) {
                return 0; 
            } else {
                return 1;
            }
        } catch (Throwable e) {
            GameState.log(e.toString());
            return -1;
        }


    }

    /** Tiles a sprite across a rectangle, starting from its top-left corner. */
    public final void drawTiled(Graphics g, short f, int fx, int fy, int fw, int fh) {
        drawTiled(g, f, fx, fy, fw, fh, true, true);
    }

    /** Draws a tiled sprite fill and optionally starts the tiles from the far edges. */
    public final void drawTiled(Graphics g, short f, int fx, int fy, int fw, int fh, boolean topFirst, boolean leftFirst) {
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        g.clipRect(fx, fy, fw, fh);
        int startX = fx, startY = fy;
        int w = fw;
        int h = fh;

        int sw = getFrameWidth(f);
        int sh = getFrameHeight(f);
        int stepX = -sw;
        int stepY = -sh;
        int tx = startX + w - sw;
        int ty = startY + h - sh;
        if (leftFirst) {
            stepX = sw;
            tx = startX;
        }
        if (topFirst) {
            stepY = sh;
            ty = startY;
        }

        int y1;
        int tileW, tileH;
        for (int x1 = tx; w > 0; x1 += stepX, w -= tileW) {
            tileW = Math.min(sw, w);
            for (h = fh, y1 = ty; h > 0; y1 += stepY, h -= tileH) {
                tileH = Math.min(sh, h);
                drawComposite(g, f, x1, y1, false);
            }
        }

        g.setClip(savedX, savedY, savedW, savedH);
    }


    /** Draws a sprite centered inside a rectangle given as {x, y, width, height}. */
    public final void drawCentered(Graphics g, short f, short[] dimensions) {
        drawComposite(g, f, dimensions[0] + ((dimensions[2] - getFrameWidth(f)) / 2),
                dimensions[1] + ((dimensions[3] - getFrameHeight(f)) / 2), false);
    }

    /** Draws a basic frame or composite shape at a position. Negative IDs name
        composites; nothing is drawn for them when no composite data is loaded. */
    public final void drawComposite(Graphics g, short frameID, int x, int y, boolean skipOffset) {
        int Id, pos;
        Vector queue = new Vector();
        queue.addElement(new Integer(frameID));
        queue.addElement(new Integer(x));
        queue.addElement(new Integer(y));
        queue.addElement(new Boolean(skipOffset));
        while (!queue.isEmpty()) {
            frameID = (short) ((Integer) queue.elementAt(0)).intValue();
            x = ((Integer) queue.elementAt(1)).intValue();
            y = ((Integer) queue.elementAt(2)).intValue();
            skipOffset = ((Boolean) queue.elementAt(3)).booleanValue();
            queue.removeElementAt(0);
            queue.removeElementAt(0);
            queue.removeElementAt(0);
            queue.removeElementAt(0);
            if (frameID < 0) {
                if (partData != null) {
                    pos = -frameID - 1;
                    if (!skipOffset) {
                        x += getOffsetX(frameID);
                        y += getOffsetY(frameID);
                    }
                    int partCount = moduleRanges[(pos << 1) + 1];
                    int partStart = moduleRanges[pos << 1];
                    for (int i = 0; i < partCount; i++) {
                        int j = (partStart + i) * 3;
                        Id = partData[j];
                        pos = partData[j + 1];
                        int dy = partData[j + 2];
                        queue.addElement(new Integer(Id));
                        queue.addElement(new Integer(x + pos));
                        queue.addElement(new Integer(y + dy));
                        queue.addElement(new Boolean(Id < 0));
                    }
                }
            } else {
                g.drawImage(frames[frameID], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Returns the drawable X offset of a basic frame or composite bounding box. */
    public final short getOffsetX(short frameID) {
        if (frameID >= 0)
            return 0;
        return (short) getBoundsMetric(frameID, 4);
    }

    /** Returns the drawable Y offset of a basic frame or composite bounding box. */
    public final short getOffsetY(short frameID) {
        if (frameID >= 0)
            return 0;
        return (short) getBoundsMetric(frameID, 5);
    }

    /** Returns the drawable width of a basic frame or composite bounding box. */
    public final short getFrameWidth(short frameID) {
        if (frameID >= 0)
            return (short) frames[frameID].getWidth();
        return (short) getBoundsMetric(frameID, 2);
    }

    /** Returns the drawable height of a basic frame or composite bounding box. */
    public final short getFrameHeight(short frameID) {
        if (frameID >= 0)
            return (short) frames[frameID].getHeight();
        return (short) getBoundsMetric(frameID, 3);
    }

    /** Returns sequence frame height. */
    public final short getRegionHeight(short sequence, int fr) {
        short frame = getFrameIndex(sequence, fr);
        return getFrameHeight(frame);
    }

    /** Returns sequence frame width. */
    public final short getRegionWidth(short sequence, int fr) {
        short frame = getFrameIndex(sequence, fr);
        return getFrameWidth(frame);
    }

    /** Returns the number of frame entries in a logical animation. */
    public final int getFrameCount(short id) {
        return sequenceRanges[(id << 1) + 1];
    }


    /** Resolves one frame ID from a logical animation. */
    public final short getFrameIndex(short id, int index) {
        short start = sequenceRanges[id << 1];
        return frameIndices[start + index];
    }

    /** Draws one frame from a logical animation at a position. */
    public final void drawSequence(Graphics g, short id, int index, int x, int y) {
        drawComposite(g, getFrameIndex(id, index), x, y, true);
    }


    /** Returns composite bounds packed as {x1, y1, x2, y2} in a new array. */
    private short[] getBounds(short frameID) {
        short[] ret = new short[4];
        int x1, y1, x2, y2;
        int pos = -frameID - 1;
        x1 = y1 = Integer.MAX_VALUE;
        x2 = y2 = Integer.MIN_VALUE;

        int partCount = moduleRanges[(pos << 1) + 1];
        int partStart = moduleRanges[pos << 1];
        int j = partStart * 3;            // j loops over all entries of partCount
        int max = j + partCount * 3;
        while (j < max) {                         // get data of each part
            short id = partData[j++];               // entry 1 - sprite id
            short x = partData[j++];         // entry 2 - position x
            short y = partData[j++];         // entry 3 - position y
            short w = getFrameWidth(id);                    // get sprite width
            short h = getFrameHeight(id);                   // get sprite height
            int dx2 = x + w - 1;
            int dy2 = y + h - 1;
            if (x < x1) x1 = x;
            if (y < y1) y1 = y;
            if (dx2 > x2) x2 = dx2;
            if (dy2 > y2) y2 = dy2;
        }
        ret[0] = (short) x1;
        ret[1] = (short) y1;
        ret[2] = (short) x2;
        ret[3] = (short) y2;
        return ret;
    }

    /** Shared bounds calculation for width, height, offset X, and offset Y. */
    private int getBoundsMetric(short frameID, int measureType) {
        short[] ret = getBounds(frameID);
        switch (measureType) {
            case 2: // getFrameWidth('2')
                return ret[2] - ret[0] + 1;
            case 3: // getFrameHeight('3')
                return ret[3] - ret[1] + 1;
            case 4:   // getOffsetX('4')
                return -ret[0];
            case 5:   // getOffsetY('5')
                return -ret[1];
            default:
                return 0;
        }
    }
}
