/*
 * Lays out and draws a menu panel that is either a focusable list of up to 96 items or a single
 * text item scrolled in fixed steps. updateLayout measures each row through the shared GameState
 * drawing callbacks and fits the rows into the area of a renderer sprite part. It records a row
 * offset per item, the view rectangle and whether scrolling is needed. paint, handleKey, scrollUp
 * and focusItemId then read that state to move the focus or scroll offset and redraw. The renderer
 * must be set through setSprites before updateLayout does anything.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollableList {
    // Mode 1 is a selectable list; any other mode holds a single text item that is scrolled by steps.
    byte mode;
    public int[] itemIds;
    public String[] itemLabels;
    public boolean[] itemEnabled;
    /**
     * Top of each row within the content, measured from the first enabled row; disabled rows take
     * the offset of the next row and add no height.
     */
    private int[] itemOffsets;
    /**
     * Total height of the enabled rows, without the spacing after the last one.
     */
    private int contentHeight;
    public int itemCount;
    /**
     * Index into the item arrays of the focused row in list mode; kept between firstEnabledIndex
     * and lastEnabledIndex by updateScroll.
     */
    private int focusIndex;
    private int firstEnabledIndex;
    private int lastEnabledIndex;
    public String label;
    private String text;
    private int itemSpacing;
    public int selectedId;
    public int backCommand;
    public int leftSoftkey;
    public int rightSoftkey;
    private boolean dirty;
    /**
     * Number of content pixels scrolled past the top of the view; it is subtracted from each row
     * offset when painting.
     */
    private int scrollOffset;
    /**
     * Scratch array filled with x, y, width and height of a sprite part.
     */
    private short[] cursorBounds;
    /**
     * List area as x, y, width and height; updateLayout overwrites y and height so the area sits
     * below an overflowing title and holds whole pages.
     */
    public short[] viewBounds;
    private int panelX;
    private int panelY;
    private int renderWidth;
    private int renderHeight;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    public int scrollStep;
    public boolean centerVertically;
    private int verticalPadding;
    /**
     * Height of one page used to trim the scrolling area to whole pages; -1 turns the trimming
     * off.
     */
    public short pageSize;
    private boolean scrollable;
    private boolean canScrollForward;
    private boolean canScrollBack;
    private boolean panelVisible;
    /**
     * While set, updateLayout returns at once, so layout can enable many items with one relayout
     * at the end.
     */
    private boolean updating;
    private short[] itemLinks;
    private Sprite renderer;
    private int titleSprite;
    private int activeSprite;
    private int altSprite;
    private int listSprite;
    private int upArrowSprite;
    private int downArrowSprite;
    private int reservedB;
    private int reservedC;

    public ScrollableList() {
        this.label = "";
        this.reservedB = 0;
        this.reservedC = 0;
        this.cursorBounds = new short[4];
        this.viewBounds = new short[4];
        this.pageSize = -1;
        this.selectedId = -1;
        this.panelVisible = true;
        this.itemEnabled = new boolean[96];
        this.itemLabels = new String[96];
        this.itemIds = new int[96];
        this.itemOffsets = new int[97];
        this.mode = 1;
        this.initItems();
        this.scrollStep = 1;
        this.dirty = false;
    }

    /**
     * Switching to a non-list mode resets the items to the single text entry, while list mode
     * keeps its existing items.
     */
    public final void reset(final byte mode, final TextRenderer textRenderer, final String label, final int offsetX, final int offsetY, final int reserved, final int width, final int height, final int extra) {
        this.mode = mode;
        if (mode != 1) {
            this.initItems();
        }
        this.itemSpacing = 2;
        this.label = label;
        this.offsetX = 0;
        this.offsetY = 0;
        this.width = width;
        this.height = height;
    }

    public final void setSprites(final Sprite renderer, final short titleSprite, final short listSprite, final short altSprite, final short upArrowSprite, final short downArrowSprite) {
        this.renderer = renderer;
        this.titleSprite = titleSprite;
        this.listSprite = listSprite;
        this.altSprite = altSprite;
        this.upArrowSprite = upArrowSprite;
        this.downArrowSprite = downArrowSprite;
    }

    private int paintTitle(final Graphics graphics, final int x, final int y, final int w, final int h) {
        return GameState.instance.drawMenuLabel(graphics, this, x, y, w, h);
    }

    /**
     * Re-enables every item whose link entry is zero or more, then runs a single layout pass,
     * because the updating flag blocks the layout that setItemEnabled would otherwise trigger for
     * each item.
     */
    public final void layout() {
        this.updating = true;
        if (this.itemLinks != null) {
            for (int i = 0; i < this.itemCount; ++i) {
                if (this.itemLinks[i] >= 0) {
                    this.setItemEnabled(this.itemIds[i], true);
                }
            }
        }
        this.updating = false;
        this.updateLayout();
    }

    /**
     * List mode starts empty; the other modes hold exactly one enabled item with id -1 whose label
     * is the scrolled text.
     */
    public final void initItems() {
        if (this.mode == 1) {
            this.itemCount = 0;
            this.updateLayout();
            return;
        }
        this.itemCount = 1;
        this.itemIds[0] = -1;
        this.itemLabels[0] = "";
        this.itemEnabled[0] = true;
    }

    public final void applySelection() {
        if (this.selectedId != -1) {
            this.focusItemId(this.selectedId);
        }
    }

    public final void hidePanel(final boolean flag) {
        this.panelVisible = false;
    }

    private int getItemId(final int index) {
        return this.itemIds[index];
    }

    public final int indexOfItemId(final int id) {
        for (int i = 0; i < this.itemCount; ++i) {
            if (this.itemIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    // Moves the given number of enabled items from index; wraps around when wrap is set, otherwise stops at the enabled range.
    private int nextEnabledIndex(int index, int steps, final boolean wrap) {
        int direction;
        if (steps > 0) {
            direction = 1;
        }
        else {
            // A step count of zero returns the index unchanged.
            if (steps >= 0) {
                return index;
            }
            direction = -1;
        }
        while (steps != 0) {
            if ((index += direction) < this.firstEnabledIndex) {
                if (!wrap) {
                    return this.firstEnabledIndex;
                }
                index = this.lastEnabledIndex;
            }
            else if (index > this.lastEnabledIndex) {
                if (!wrap) {
                    return this.lastEnabledIndex;
                }
                index = this.firstEnabledIndex;
            }
            if (this.itemEnabled[index]) {
                steps -= direction;
            }
        }
        return index;
    }

    /**
     * In list mode the id comes from the focused row; in text mode it is the stored selectedId.
     */
    public final int getSelectedId() {
        if (this.mode == 1) {
            return this.itemIds[this.focusIndex];
        }
        return this.selectedId;
    }

    /**
     * Finds the enabled range, measures each row at the list part's width, and chooses between the
     * plain and the scrolling sprite part depending on whether the rows fit. Nothing changes when
     * the renderer is unset, when updating is set or when no item is enabled.
     */
    public final void updateLayout() {
        if (this.renderer != null && !this.updating) {
            this.firstEnabledIndex = 0;
            this.lastEnabledIndex = this.itemCount - 1;
            boolean found = false;
            for (int i = 0; i < this.itemCount; ++i) {
                if (this.itemEnabled[i]) {
                    if (!found) {
                        this.firstEnabledIndex = i;
                        found = true;
                    }
                    this.lastEnabledIndex = i;
                }
            }
            if (found) {
                this.renderer.height = this.height;
                this.renderer.width = this.width;
                // Stays -1 unless the title measures taller than its frame, so only an overflowing
                // title pushes the list area down.
                int titleBottom = -1;
                if (this.titleSprite != -1) {
                    this.renderer.computeBounds(this.titleSprite, this.cursorBounds);
                    final int titleHeight = this.paintTitle(null, 0, 0, this.cursorBounds[2], 0);
                    if (titleHeight > this.cursorBounds[3]) {
                        titleBottom = this.cursorBounds[1] + titleHeight;
                    }
                }
                this.renderer.computeBounds(this.listSprite, this.cursorBounds);
                final short rowWidth = this.cursorBounds[2];
                int offset = 0;
                // Example with enabled rows of heights 10, 12 and 8 and spacing 2: offsets become
                // 0, 12 and 26, offset ends at 36 and contentHeight is 34.
                for (int j = 0; j < this.itemCount; ++j) {
                    final int rowHeight = this.measureRow(this.itemIds[j], rowWidth);
                    this.itemOffsets[j] = offset;
                    if (this.itemEnabled[j]) {
                        offset += rowHeight + this.itemSpacing;
                    }
                }
                this.contentHeight = offset - this.itemSpacing;
                final int totalHeight = this.contentHeight;
                this.activeSprite = this.listSprite;
                this.scrollable = false;
                int areaTop = this.cursorBounds[1];
                int areaHeight = this.cursorBounds[3];
                // Keep the list area below the title when the title overflows its frame.
                if (titleBottom >= areaTop) {
                    // Example: an area starting at 20 under a title ending at 25 gives an overlap
                    // of 6, so the area starts at 26 and loses 6 pixels of height.
                    final int overlap = titleBottom - areaTop + 1;
                    areaTop += overlap;
                    areaHeight -= overlap;
                }
                // Rows that overflow switch to the alternate sprite part, whose bounds are read
                // again and adjusted for the title in the same way.
                if (totalHeight > areaHeight) {
                    this.activeSprite = this.altSprite;
                    this.scrollable = true;
                    this.renderer.computeBounds(this.activeSprite, this.cursorBounds);
                    areaTop = this.cursorBounds[1];
                    areaHeight = this.cursorBounds[3];
                    if (titleBottom >= areaTop) {
                        final int overlap = titleBottom - areaTop + 1;
                        areaTop += overlap;
                        areaHeight -= overlap;
                    }
                    if (this.pageSize != -1) {
                        // Grows the height by whole pages while it still fits: pageSize 20,
                        // spacing 2 and area 70 give 20, 42, then 64, since 86 would exceed 70.
                        int pageEnd = this.pageSize;
                        final int pageStep = this.pageSize + this.itemSpacing;
                        while (pageEnd + pageStep <= areaHeight) {
                            pageEnd += pageStep;
                        }
                        areaHeight = Math.min(areaHeight, pageEnd);
                    }
                }
                this.renderWidth = this.renderer.width;
                this.renderHeight = this.renderer.height;
                // Centres the panel in the screen area; a width of 240 and render width of 200
                // give panelX 20 plus offsetX.
                this.panelX = (this.width - this.renderWidth) / 2 + this.offsetX;
                this.panelY = (this.height - this.renderHeight) / 2 + this.offsetY;
                this.renderer.setBounds(this.panelX, this.panelY, this.renderWidth, this.renderHeight);
                this.renderer.computeBounds(this.activeSprite, this.viewBounds);
                this.viewBounds[1] = (short)areaTop;
                this.viewBounds[3] = (short)areaHeight;
                this.verticalPadding = 0;
                // Centring only applies when all rows fit: a view of 100 and rows totalling 60
                // give a padding of 20 above the first row.
                if (!this.scrollable && this.centerVertically) {
                    this.verticalPadding = (this.viewBounds[3] - totalHeight) / 2;
                }
                this.updateScroll(false);
                if (this.mode != 1) {
                    this.updateScrollState();
                }
            }
        }
    }

    /**
     * Unknown ids are ignored.
     */
    public final void setItemEnabled(final int id, final boolean enabled) {
        final int index = this.indexOfItemId(id);
        if (index == -1) {
            return;
        }
        this.itemEnabled[index] = enabled;
        this.updateLayout();
        // Disabling may remove the focused row, so the focus is set again, which moves it forward
        // to the next enabled row.
        if (!enabled) {
            this.focusItemId(this.getSelectedId());
        }
    }

    public final void clearLabel() {
        this.scrollOffset = 0;
        this.itemLabels[0] = "";
        this.updateLayout();
    }

    /**
     * In list mode the string becomes the message box text drawn under the list; otherwise
     * clearLabel empties the label first, so the label ends up holding only the new text.
     */
    public final void appendText(final String text) {
        if (this.mode == 1) {
            this.text = text;
            this.updateLayout();
            return;
        }
        this.clearLabel();
        this.scrollOffset = 0;
        this.itemLabels[0] = this.itemLabels[0] + text;
        this.itemIds[0] = -1;
        this.updateLayout();
        this.measureRow(this.getItemId(0), this.viewBounds[2]);
    }

    /**
     * Draws through GameState and returns the row height; a null graphics is used to measure
     * without drawing.
     */
    private int paintItem(final Graphics graphics, final int id, final int x, final int y, final int rowWidth, final int clipY, final int clipHeight, final boolean focused) {
        return GameState.instance.drawMenuEntry(graphics, this, id, x, y, rowWidth, clipY, clipHeight, focused);
    }

    private int measureRow(final int id, final int rowWidth) {
        return this.paintItem(null, id, 0, 0, rowWidth, 0, 0, false);
    }

    /**
     * Draws the panel, the title and the visible enabled rows, then the message box with the clip
     * reset so the box is not cut by the list area.
     */
    public final void paint(final Graphics graphics) {
        this.updateArrows();
        this.renderer.setBounds(this.panelX, this.panelY, this.renderWidth, this.renderHeight);
        if (this.panelVisible) {
            this.renderer.paint(graphics);
        }
        if (this.titleSprite != -1) {
            this.renderer.computeBounds(this.titleSprite, this.cursorBounds);
            this.paintTitle(graphics, this.cursorBounds[0], this.cursorBounds[1], this.cursorBounds[2], this.cursorBounds[3]);
        }
        final int left = this.viewBounds[0];
        final int top = this.viewBounds[1] + this.verticalPadding;
        // In game state 15 an empty message is replaced by a string from the game's string table.
        if (GameState.getState() == 15 && (this.text == null || this.text.trim().length() == 0)) {
            this.text = GameState.getString(402);
        }
        // The clip covers the view area below the padding; rows are also trimmed through the
        // clipY and clipHeight passed to each item.
        graphics.clipRect(left, top, this.viewBounds[2], this.viewBounds[3] - this.verticalPadding);
        for (int i = this.firstEnabledIndex; i <= this.lastEnabledIndex; ++i) {
            if (this.itemEnabled[i]) {
                final int rowTop = this.itemOffsets[i] - this.scrollOffset;
                // Rows starting below the view or ending above it are skipped.
                if (rowTop <= this.viewBounds[3]) {
                    final int rowBottom = this.itemEnd(i) - this.scrollOffset;
                    if (rowBottom >= 0) {
                        // Example: with the view top at 50, height 100 and no padding, a row
                        // spanning 90 to 120 in view space gets the clip range 140 to 150.
                        final int clipTop = Math.max(top, rowTop + top);
                        final int clipBottom = Math.min(top + rowBottom, top + this.viewBounds[3] - this.verticalPadding);
                        this.paintItem(graphics, this.itemIds[i], left, rowTop + top, this.viewBounds[2], clipTop, clipBottom - clipTop, i == this.focusIndex);
                    }
                }
            }
        }
        graphics.setClip(0, 0, 1024, 1024);
        GameState.drawMessageBox(graphics, this.text);
    }

    /**
     * Returns where an enabled row ends: the next enabled row's offset less the spacing, or
     * contentHeight for the last enabled row.
     */
    private int itemEnd(final int index) {
        final int next = this.nextEnabledIndex(index, 1, false);
        if (next == index) {
            return this.contentHeight;
        }
        return this.itemOffsets[next] - this.itemSpacing;
    }

    /**
     * Clamps the focus into the enabled range, then scrolls in list mode so the focused row is
     * visible. With wrap, focus below the range goes to the last row and focus above it goes to
     * the first.
     */
    private void updateScroll(final boolean wrap) {
        if (this.mode != 1) {
            return;
        }
        if (this.lastEnabledIndex < this.firstEnabledIndex) {
            return;
        }
        if (this.focusIndex < this.firstEnabledIndex) {
            if (!wrap) {
                this.focusIndex = this.firstEnabledIndex;
            }
            else {
                this.focusIndex = this.lastEnabledIndex;
            }
        }
        else if (this.focusIndex > this.lastEnabledIndex) {
            if (wrap) {
                this.focusIndex = this.firstEnabledIndex;
            }
            else {
                this.focusIndex = this.lastEnabledIndex;
            }
        }
        // When all rows fit the offset stays at zero and neither arrow shows.
        if (!this.scrollable) {
            this.scrollOffset = 0;
            this.canScrollForward = false;
            this.canScrollBack = false;
        }
        else {
            int top = this.itemOffsets[this.focusIndex] - this.scrollOffset;
            final int bottom = this.itemEnd(this.focusIndex) - this.scrollOffset;
            final int rowHeight = bottom - top;
            boolean adjust = false;
            // A row reaching below the view is aligned to the view bottom, or to its top when
            // taller than the view. Example: view 100, row from 150 to 180 and offset 0 give top
            // -70 and a new offset of 80, so the row spans 70 to 100.
            if (bottom > this.viewBounds[3]) {
                top = ((rowHeight > this.viewBounds[3]) ? 0 : (-(this.viewBounds[3] - rowHeight)));
                adjust = true;
            }
            else if (top < 0) {
                top = 0;
                adjust = true;
            }
            if (adjust) {
                this.scrollOffset = this.itemOffsets[this.focusIndex] + top;
                // Round the offset up to a multiple of the scroll step.
                if (this.scrollOffset % this.scrollStep != 0) {
                    // Example: an offset of 80 with step 3 becomes 81.
                    this.scrollOffset += this.scrollStep - this.scrollOffset % this.scrollStep;
                }
            }
            this.canScrollBack = (this.scrollOffset > 0);
            this.canScrollForward = (this.scrollOffset + this.viewBounds[3] < this.contentHeight);
        }
        this.updateArrows();
    }

    /**
     * Draws only the arrows whose direction still has content to scroll to.
     */
    public final void paintScrollArrows(final Graphics graphics) {
        if (this.canScrollForward) {
            this.renderer.paintFrame(graphics, this.downArrowSprite);
        }
        if (this.canScrollBack) {
            this.renderer.paintFrame(graphics, this.upArrowSprite);
        }
    }

    /**
     * Shows or hides the arrow sprite parts to match the current scroll flags; a part id of -1
     * means there is no arrow.
     */
    private void updateArrows() {
        if (this.renderer != null) {
            if (this.downArrowSprite != -1) {
                this.renderer.setPartVisible(this.downArrowSprite, this.canScrollForward);
            }
            if (this.upArrowSprite != -1) {
                this.renderer.setPartVisible(this.upArrowSprite, this.canScrollBack);
            }
        }
    }

    /**
     * In list mode the focus moves to the previous enabled row without wrapping; in text mode the
     * offset drops by one step, never below zero.
     */
    public final void scrollUp() {
        if (this.mode == 1) {
            this.focusIndex = this.nextEnabledIndex(this.focusIndex, -1, false);
            this.updateScroll(false);
            return;
        }
        this.scrollOffset -= this.scrollStep;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        this.updateScrollState();
    }

    /**
     * An unknown id keeps the current focus; a disabled focused row moves forward to the next
     * enabled row before scrolling.
     */
    public final void focusItemId(final int id) {
        final int index = this.indexOfItemId(id);
        if (index != -1) {
            this.focusIndex = index;
        }
        if (this.focusIndex >= 0 && !this.itemEnabled[this.focusIndex]) {
            this.focusIndex = this.nextEnabledIndex(this.focusIndex, 1, false);
        }
        this.updateScroll(false);
    }

    /**
     * Key -1 scrolls up and -2 scrolls down; -3 and -4 are consumed without any action, and any
     * other key is reported as not handled.
     */
    public final boolean handleKey(final int key) {
        switch (key) {
            case -1: {
                this.scrollUp();
                return true;
            }
            case -2: {
                if (this.mode == 1) {
                    this.focusIndex = this.nextEnabledIndex(this.focusIndex, 1, false);
                    this.updateScroll(false);
                    return true;
                }
                // Text that fits the view has nothing to scroll.
                if (this.contentHeight <= this.viewBounds[3]) {
                    return true;
                }
                this.scrollOffset += this.scrollStep;
                // The offset is clamped so the view ends at the text end, then rounded up to the
                // step. Example: contentHeight 250, view 100 and step 40 give 200, clamped to 150
                // and rounded to 160.
                if (this.scrollOffset + this.viewBounds[3] > this.contentHeight) {
                    this.scrollOffset = this.contentHeight - this.viewBounds[3];
                    if (this.scrollOffset % this.scrollStep != 0) {
                        this.scrollOffset += this.scrollStep - this.scrollOffset % this.scrollStep;
                    }
                }
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
                this.updateScrollState();
                return true;
            }
            case -3: {
                return true;
            }
            case -4: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Recomputes both arrow flags from the offset, view height and text height in text mode, which
     * updateScroll skips.
     */
    private void updateScrollState() {
        if (this.viewBounds != null) {
            this.canScrollForward = (this.scrollOffset + this.viewBounds[3] < this.contentHeight);
            this.canScrollBack = (this.scrollOffset > 0);
        }
        this.updateArrows();
    }
}
