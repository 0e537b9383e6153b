/*
 * Keeps a list of up to 96 items, each stored as a value, a label and an enabled flag in parallel
 * arrays, and lays them out vertically inside slots of a Sprite frame, drawing each one through
 * Resources. In mode 1 the list is a menu: a selected index moves across enabled items and the
 * view scrolls to keep that item visible. In any other mode, item 0 holds one block of text that
 * scrolls by scrollStep and has no selection. Setters call layout because it recomputes the
 * enabled range, offsets, viewport and scroll state that painting, scrolling and key handling
 * read. With circular set, enabled items are split into pages one viewport high, and only the
 * current page's items stay enabled.
 */
import javax.microedition.lcdui.Graphics;

class ScrollList {
    /**
     * 1 selects menu behaviour; any other value makes item 0 a single scrolling text block (see
     * reset).
     */
    private byte mode;
    public int[] values;
    public String[] labels;
    public boolean[] enabled;
    /**
     * Top of each item in content pixels, filled by layoutOffsets; this array is one entry longer
     * than the item arrays.
     */
    public int[] offsets;
    /**
     * Total height of the enabled items plus the gaps between them, set by layoutOffsets.
     */
    public int contentHeight;
    public int count;
    /**
     * Index of the selected item; updateScroll clamps it into first..last.
     */
    public int selected;
    /**
     * Indices of the first and last enabled items, set by layout; seekEnabled and paint stay
     * within them.
     */
    public int first;
    public int last;
    public String title;
    public String hint;
    public int gap;
    /**
     * Value that selectedValue returns outside mode 1 and that applyPending reselects; -1 means
     * none.
     */
    public int pending;
    public int itemSpan;
    public int pageLength;
    public int pagePad;
    byte kind;
    public boolean wrapScroll;
    public BitmapFont owner;
    /**
     * Number of content pixels scrolled above the top of the viewport.
     */
    public int scrollOffset;
    /**
     * Scratch rectangle (x, y, width, height) that Sprite.getBounds fills.
     */
    public short[] itemRect;
    /**
     * List area as x, y, width, height; y and height may be narrowed to sit below an overflowing
     * title or cut to whole page spans.
     */
    public short[] viewport;
    public int originX;
    public int originY;
    public int contentWidth;
    public int contentHeight2;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    public int lastHeight;
    public int scrollStep;
    /**
     * When set and the content fits, items are shifted down by centerShift, which is half the
     * unused viewport height.
     */
    public boolean centered;
    public int centerShift;
    /**
     * -1 turns this off; otherwise the height of a scrolling viewport is cut to a whole number of
     * spans (see layout).
     */
    public short pageSpan;
    public int inset;
    protected int marginX;
    protected int marginY;
    /**
     * True when the content is taller than the list area, so the alt slot and scrolling are used.
     */
    protected boolean scrollable;
    /**
     * Set when content remains below or above the viewport; the arrow slots show these flags.
     */
    protected boolean moreAfter;
    protected boolean moreBefore;
    protected boolean drawFrame;
    /**
     * Turns on page splitting in buildPages and the page keys in handleKey.
     */
    public boolean circular;
    /**
     * While this is true, layout returns at once, so a batch of enable changes is laid out only
     * once.
     */
    protected boolean syncing;
    int currentPage;
    int pageCount;
    /**
     * Page number, counted from 1, of each item; -1 for items that were disabled when pages were
     * built.
     */
    short[] pageOf;
    protected Sprite view;
    /**
     * Slot indices in view; -1 for the header or for an arrow means that part is absent.
     */
    protected int headerSlot;
    protected int activeSlot;
    protected int altSlot;
    protected int slot;
    protected int upArrowSlot;
    protected int downArrowSlot;
    /**
     * When blinkCount is positive, paint hides the selected item while blinkCount / blinkPeriod is
     * even.
     */
    protected int blinkCount = 0;
    protected int blinkPeriod = 0;
    
    public ScrollList() {
        itemRect = new short[4];
        viewport = new short[4];
        pageSpan = -1;
        pending = -1;
        drawFrame = true;
        enabled = new boolean[96];
        labels = new String[96];
        values = new int[96];
        offsets = new int[97];
        mode = 1;
        title =  "";
        // view is still null here, so the layout call inside reset returns at once.
        reset();
        scrollStep = 1;
        wrapScroll = true;
    }
    
    /**
     * Only non-menu modes reset here, so a menu keeps items added before init; the area is stored
     * but is not laid out until the next layout call.
     */
    public final void init(final byte mode, final BitmapFont owner, final String title, final int kind, final int areaX, final int areaY, final int areaWidth, final int areaHeight, final int gap) {
        this.setMode(mode);
        if (mode != 1) {
            this.reset();
        }
        this.gap = gap;
        this.title = title;
        this.kind = (byte)kind;
        this.owner = owner;
        this.setArea(areaX, areaY, areaWidth, areaHeight);
    }
    
    public final void enableCentering() {
        this.centered = true;
    }
    
    public final void setPageSpan(final int n) {
        this.pageSpan = (short)n;
    }
    
    public final void setSlots(final Sprite view, final short headerSlot, final short slot, final short altSlot, final short upArrowSlot, final short downArrowSlot) {
        this.view = view;
        this.headerSlot = headerSlot;
        this.slot = slot;
        this.altSlot = altSlot;
        this.upArrowSlot = upArrowSlot;
        this.downArrowSlot = downArrowSlot;
    }
    
    /**
     * layout calls this with a null Graphics and compares the result with the header slot height,
     * so the result serves as the title's drawn height.
     */
    public int drawTitled(final Graphics graphics, final int x, final int y, final int width, final int height) {
        return Resources.instance.drawTitle(graphics, this, this.title, x, y, width, height);
    }
    
    /**
     * Re-enables all paged items and lays them out, then splits them into pages again using the
     * fresh offsets.
     */
    public void reload() {
        this.syncSelection();
        this.buildPages();
    }
    
    public void syncSelection() {
        this.syncing = true;
        // Every item that has a page number is enabled again so that buildPages measures the whole
        // set; items marked -1 keep their current state.
        if (this.pageOf != null) {
            for (int i = 0; i < this.count; ++i) {
                if (this.pageOf[i] >= 0) {
                    this.setValueEnabled(this.itemId(i), true);
                }
            }
        }
        this.syncing = false;
        // A single layout covers the whole batch, now that syncing is off.
        this.layout();
    }
    
    public void buildPages() {
        if (this.circular) {
            this.pageOf = new short[96];
            this.pageCount = 1;
            // n is the bottom of the current page in content pixels.
            int n = this.viewport[3];
            for (int i = 0; i < this.count; ++i) {
                if (this.enabled[i]) {
                    final int n2 = this.offsets[i] + this.measureHeight(this.valueAt(i), this.viewport[2]);
                    // An item whose bottom reaches the page bottom opens a new page that starts at
                    // its own top. Example: viewport 100 high, items at offsets 0, 40 and 80, each
                    // 30 high: bottoms 30 and 70 stay on page 1, while bottom 110 opens page 2,
                    // whose bottom becomes 180.
                    if (n2 >= n) {
                        n = this.offsets[i] + this.viewport[3];
                        ++this.pageCount;
                    }
                    this.pageOf[i] = (short)this.pageCount;
                }
                else {
                    // Disabled items belong to no page, so showPage never enables them.
                    this.pageOf[i] = -1;
                }
            }
            this.showPage(1);
        }
    }
    
    public void showPage(int n) {
        // Out-of-range page numbers wrap: prevPage from page 1 goes to the last page, and nextPage
        // from the last page goes to page 1.
        if (n < 1) {
            n = this.pageCount;
        }
        else if (n > this.pageCount) {
            n = 1;
        }
        Resources.needsRepaint = true;
        this.currentPage = n;
        // The enable changes are batched so that layout runs once, at the end.
        this.syncing = true;
        for (int i = 0; i < this.count; ++i) {
            if (this.currentPage == this.pageOf[i]) {
                this.setValueEnabled(this.itemId(i), true);
            }
            else {
                this.setValueEnabled(this.itemId(i), false);
            }
        }
        this.syncing = false;
        this.layout();
        // After layout, first is the first item of the page, and it becomes the selection.
        this.selectValue(this.itemId(this.first));
    }
    
    public void nextPage() {
        this.showPage(this.currentPage + 1);
    }
    
    public void prevPage() {
        this.showPage(this.currentPage - 1);
    }
    
    public final int valueAt(final int n) {
        return this.values[n];
    }
    
    public final String labelAt(final int n) {
        return this.labels[n];
    }
    
    public final boolean isEnabled(final int n) {
        return this.enabled[n];
    }
    
    public final void setValue(final int n, final int n2) {
        this.values[n] = n2;
    }
    
    public final void setLabel(final int n, final String s) {
        this.labels[n] = s;
    }
    
    public final void setEnabled(final int n, final boolean b) {
        this.enabled[n] = b;
    }
    
    /**
     * Mode 1 empties the list; other modes keep one enabled item at index 0 with value -1 and an
     * empty label, which appendLabel and clearLabel edit.
     */
    public final void reset() {
        if (this.mode == 1) {
            this.count = 0;
            this.layout();
        }
        else {
            this.count = 1;
            this.setValue(0, -1);
            this.setLabel(0, "");
            this.setEnabled(0, true);
        }
    }
    
    public final void applyPending() {
        if (this.pending != -1) {
            this.selectValue(this.pending);
        }
    }
    
    public final void setMargins(final int marginX, final int marginY) {
        this.marginX = marginX;
        this.marginY = marginY;
    }
    
    public final void setDrawFrame(final boolean drawFrame) {
        this.drawFrame = drawFrame;
    }
    
    /**
     * Items are identified by their value, so helpers that take an id find the item with
     * indexOfValue.
     */
    public final int itemId(final int n) {
        return this.valueAt(n);
    }
    
    /**
     * Linear search; with duplicate values the lowest index wins, and -1 means not found.
     */
    public final int indexOfValue(final int n) {
        for (int i = 0; i < this.count; ++i) {
            if (this.valueAt(i) == n) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Moves from index n by |n2| enabled items in the direction of n2's sign, counting only
     * enabled items it lands on. Stepping outside first..last wraps to the other end when b is
     * true and otherwise stops at that end. Example: first 0, last 4, items 0, 2 and 4 enabled:
     * from 0 with n2 = 1 it passes 1 and returns 2; from 4 with n2 = 1 and b false it returns 4.
     */
    public final int seekEnabled(final int n, final int n2, final boolean b) {
        int n3 = n;
        int n4;
        if (n2 > 0) {
            n4 = 1;
        }
        else {
            if (n2 >= 0) {
                return n;
            }
            n4 = -1;
        }
        int i = n2;
        while (i != 0) {
            n3 += n4;
            if (n3 < this.first) {
                if (!b) {
                    return this.first;
                }
                n3 = this.last;
            }
            else if (n3 > this.last) {
                if (!b) {
                    return this.last;
                }
                n3 = this.first;
            }
            if (this.isEnabled(n3)) {
                i -= n4;
            }
        }
        return n3;
    }
    
    public final int selectedValue() {
        // Menus report the value of the selected item; other modes have no selection and report
        // pending.
        if (this.mode == 1) {
            return this.valueAt(this.selected);
        }
        return this.pending;
    }
    
    /**
     * Only stores the area; layout reads it later.
     */
    public final void setArea(final int areaX, final int areaY, final int areaWidth, final int areaHeight) {
        this.areaX = areaX;
        this.areaY = areaY;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
    }
    
    /**
     * The value from measureHeight is used as the item's extent along the list. A disabled item
     * takes no space and gets the same offset as the next item.
     */
    public final int layoutOffsets(final int n) {
        int n2 = 0;
        for (int i = 0; i < this.count; ++i) {
            final int height = this.measureHeight(this.valueAt(i), n);
            this.offsets[i] = n2;
            if (this.isEnabled(i)) {
                n2 += height + this.gap;
            }
        }
        // The last enabled item adds a trailing gap, which is removed here. Example: enabled
        // heights 20 and 30 with gap 4 give offsets 0 and 24 and contentHeight 54; with no enabled
        // item the result is -gap.
        return this.contentHeight = n2 - this.gap;
    }
    
    public final void layout() {
        // Returns early when there is no frame to lay into yet or a batch is in progress (see
        // syncing).
        if (this.view == null || this.syncing) {
            return;
        }
        this.first = 0;
        this.last = this.count - 1;
        boolean b = false;
        // first and last keep 0 and count - 1 when nothing is enabled, and layout stops there.
        for (int i = 0; i < this.count; ++i) {
            if (this.isEnabled(i)) {
                if (!b) {
                    this.first = i;
                    b = true;
                }
                this.last = i;
            }
        }
        if (!b) {
            return;
        }
        final Sprite view = this.view;
        view.height = this.areaHeight;
        view.width = this.areaWidth;
        int n2 = -1;
        // n2 is the bottom of the title, or -1 when the title fits its header slot.
        if (this.headerSlot != -1) {
            view.getBounds(this.headerSlot, this.itemRect);
            final int drawTitled = this.drawTitled(null, 0, 0, this.itemRect[2], 0);
            if (drawTitled > this.itemRect[3]) {
                n2 = this.itemRect[1] + drawTitled;
            }
        }
        view.getBounds(this.slot, this.itemRect);
        // The inset moves the left edge right and shrinks the width by the same amount, so the
        // right edge stays put.
        this.itemRect[0] += this.inset;
        this.itemRect[2] -= this.inset;
        // Items are measured at the inset width, and the total decides whether the plain slot is
        // enough.
        final int layoutOffsets = this.layoutOffsets(this.itemRect[2]);
        this.activeSlot = this.slot;
        this.scrollable = false;
        int n3 = this.itemRect[1];
        int n4 = this.itemRect[3];
        // Keep the list below a title that overflows its header slot
        if (n2 >= n3) {
            // Example: title bottom 50, slot top 40, slot height 100: a shift of 11 gives top 51
            // and height 89.
            final int n6 = n2 - n3 + 1;
            n3 += n6;
            n4 -= n6;
        }
        // Content taller than the room left switches to altSlot and scrolling, then repeats the
        // inset and title adjustments for that slot.
        if (layoutOffsets > n4) {
            this.activeSlot = this.altSlot;
            this.scrollable = true;
            view.getBounds(this.activeSlot, this.itemRect);
            this.itemRect[0] += this.inset;
            this.itemRect[2] -= this.inset;
            n3 = this.itemRect[1];
            n4 = this.itemRect[3];
            if (n2 >= n3) {
                final int n8 = n2 - n3 + 1;
                n3 += n8;
                n4 -= n8;
            }
            if (this.pageSpan != -1) {
                // n9 grows by one span plus gap while it still fits, so the viewport shows whole
                // spans. Example: span 20, gap 4, room 100: n9 goes 20, 44, 68, 92, and 92 + 24
                // exceeds 100, so the height becomes 92.
                int n9 = this.pageSpan;
                for (int n10 = this.pageSpan + this.gap; n9 + n10 <= n4; n9 += n10) {}
                n4 = Math.min(n4, n9);
            }
        }
        this.contentWidth = view.width;
        this.contentHeight2 = view.height;
        // Centres the frame in the area; the view's size was set to the area's size above.
        this.originX = (this.areaWidth - this.contentWidth) / 2 + this.areaX;
        this.originY = (this.areaHeight - this.contentHeight2) / 2 + this.areaY;
        this.view.setBounds(this.originX, this.originY, this.contentWidth, this.contentHeight2);
        // x and width are read again after the frame is placed, while y and height keep the values
        // computed above.
        this.view.getBounds(this.activeSlot, this.viewport);
        this.viewport[0] += this.inset;
        this.viewport[1] = (short)n3;
        this.viewport[2] -= this.inset;
        this.viewport[3] = (short)n4;
        this.centerShift = 0;
        // Centring applies only to content that fits, shifting it by half the unused height.
        if (!this.scrollable && this.centered) {
            this.centerShift = (this.viewport[3] - layoutOffsets) / 2;
        }
        // Clamps the selection into the new enabled range and recomputes scrolling; outside mode 1
        // this does nothing, and the flags are refreshed below instead.
        this.updateScroll(false);
        if (this.mode != 1) {
            this.refreshScrollFlags();
        }
    }
    
    /**
     * Text-mode helper: appends to item 0's label, restarts scrolling at the top and stores the
     * text's measured height in lastHeight.
     */
    public final void appendLabel(final String s) {
        this.scrollOffset = 0;
        this.setLabel(0, this.labelAt(0) + s);
        this.values[0] = -1;
        this.layout();
        this.lastHeight = -1;
        this.lastHeight = this.measureHeight(this.itemId(0), this.viewport[2]);
    }
    
    /**
     * Appends an enabled item after the current ones and lays out again; always returns true, and
     * capacity is set by the 96-entry arrays.
     */
    public boolean addItem(final int n, final String s) {
        final int count = this.count;
        ++this.count;
        this.setValue(count, n);
        this.setLabel(count, s);
        this.setEnabled(count, true);
        this.layout();
        return true;
    }
    
    public final void setOwner(final BitmapFont owner) {
        this.owner = owner;
        this.layout();
    }
    
    public final void setTitle(final String title) {
        this.title = title;
        this.layout();
    }
    
    /**
     * Unknown values are ignored. Disabling reselects the current value, so a selection that has
     * just become disabled moves forward to the next enabled item.
     */
    public final void setValueEnabled(final int n, final boolean b) {
        final int indexOfValue = this.indexOfValue(n);
        if (indexOfValue == -1) {
            return;
        }
        this.setEnabled(indexOfValue, b);
        this.layout();
        if (!b) {
            this.selectValue(this.selectedValue());
        }
    }
    
    /**
     * Empties item 0's text and scrolls back to the top.
     */
    public final void clearLabel() {
        this.scrollOffset = 0;
        this.setLabel(0, "");
        this.layout();
    }
    
    /**
     * Menus keep the hint separately; other modes put it into item 0 as the scrolling text.
     */
    public final void setHint(final String hint) {
        if (this.mode == 1) {
            this.hint = hint;
            this.layout();
        }
        else {
            this.clearLabel();
            this.appendLabel(hint);
        }
    }
    
    /**
     * Measures by drawing with a null Graphics at zero position and clip; the result of drawItem
     * is taken as the item's height at that width.
     */
    public int measureHeight(final int id, final int width) {
        return this.drawItem(null, id, 0, 0, width, 0, 0, false);
    }
    
    public void paint(final Graphics graphics) {
        // Arrow visibility is pushed to the frame before the frame draws.
        this.updateArrows();
        this.view.setBounds(this.originX, this.originY, this.contentWidth, this.contentHeight2);
        if (this.drawFrame) {
            this.view.draw(graphics);
        }
        if (this.headerSlot != -1) {
            this.view.getBounds(this.headerSlot, this.itemRect);
            this.drawTitled(graphics, this.itemRect[0], this.itemRect[1], this.itemRect[2], this.itemRect[3]);
        }
        final short n = this.viewport[0];
        final int n2 = this.viewport[1] + this.centerShift;
        if (Resources.instance.getState() == 15 && (this.hint == null || this.hint.trim().length() == 0)) {
            this.hint = Resources.getText(402);
        }
        final short n3 = this.viewport[2];
        // n2, the clip top, is moved down by centerShift, and n4 subtracts the shift again, so the
        // clip bottom stays at the viewport's bottom.
        final int n4 = n2 + this.viewport[3] - this.centerShift;
        // Example: with blinkPeriod 3, counts 1 and 2 give 0, which is even, so the selected item
        // is hidden; counts 3 to 5 give 1, so it shows.
        final boolean b = this.blinkCount > 0 && (this.blinkCount / this.blinkPeriod & 0x1) == 0x0;
        graphics.clipRect(n, n2, n3, n4 - n2);
        // Disabled items are skipped because they take no space in the layout.
        for (int i = this.first; i <= this.last; ++i) {
            if (this.isEnabled(i) && (!b || this.selectedValue() != this.valueAt(i))) {
                this.paintItem(graphics, i, n, n2, n3, n4);
            }
        }
        // Drops the item clip before the hint is drawn, using a fixed large rectangle.
        graphics.setClip(0, 0, 1024, 1024);
        Resources.instance.drawHint(graphics, this, this.hint, this.view);
    }
    
    /**
     * Draws item n at its scrolled position, skips it when it lies wholly below or above the
     * viewport, and passes the visible band as clipY and clipHeight; n3 and n5 are the clip top
     * and bottom. Example: clip top 50, scrollOffset 30, item spanning 20 to 45: it is drawn at y
     * 40 with clipY 50 and clipHeight 15.
     */
    public final void paintItem(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = this.offsets[n] - this.scrollOffset;
        if (n6 > this.viewport[3]) {
            return;
        }
        final int n7 = this.itemEnd(n) - this.scrollOffset;
        if (n7 < 0) {
            return;
        }
        final int max = Math.max(n3, n6 + n3);
        this.drawItem(graphics, this.valueAt(n), n2, n6 + n3, n4, max, Math.min(n5, n7 + n3) - max, n == this.selected);
    }
    
    /**
     * Serves both painting (non-null graphics) and measuring (null graphics); the returned int is
     * used as the item's height.
     */
    public int drawItem(final Graphics graphics, final int id, final int x, final int y, final int width, final int clipY, final int clipHeight, final boolean selected) {
        return Resources.instance.drawItem(graphics, this, id, x, y, width, clipY, clipHeight, selected);
    }
    
    /**
     * Bottom of item n: the next enabled item's top minus the gap, or contentHeight when no
     * enabled item follows, since without wrapping seekEnabled returns n itself at the last
     * enabled item.
     */
    public final int itemEnd(final int n) {
        final int next = this.seekEnabled(n, 1, false);
        if (next == n) {
            return this.contentHeight;
        }
        return this.offsets[next] - this.gap;
    }
    
    public final void setScrollStep(final int n) {
        // Lays out first so that a non-positive n takes the current viewport height, making each
        // step a full page.
        this.layout();
        if (n > 0) {
            this.scrollStep = n;
        }
        else {
            this.scrollStep = this.viewport[3];
        }
    }
    
    public final void updateScroll(final boolean b) {
        if (this.mode != 1) {
            return;
        }
        if (this.last < this.first) {
            return;
        }
        // b decides how an out-of-range selection is clamped: with b true, below first goes to
        // last and above last goes to first; with b false, it goes to the nearer end.
        if (this.selected < this.first) {
            if (b) {
                this.selected = this.last;
            }
            else {
                this.selected = this.first;
            }
        }
        else if (this.selected > this.last) {
            if (b) {
                this.selected = this.first;
            }
            else {
                this.selected = this.last;
            }
        }
        if (!this.scrollable) {
            this.scrollOffset = 0;
            this.moreAfter = false;
            this.moreBefore = false;
        }
        else {
            // i and n are the selected item's top and bottom relative to the viewport, n2 is its
            // height and n3 is the viewport height.
            final int i = this.offsets[this.selected] - this.scrollOffset;
            final int n = this.itemEnd(this.selected) - this.scrollOffset;
            final int n2 = n - i;
            final short n3 = this.viewport[3];
            boolean b2 = false;
            int n4;
            // An item running past the bottom is aligned to the bottom, or to the top if it is
            // taller than the viewport; an item above the top is aligned to the top; a visible
            // item leaves the offset unchanged. Example: item at 120, 30 high, viewport 100: the
            // offset becomes 120 - 70 = 50, so the item fills rows 70 to 100.
            if (n > n3) {
                if (n2 > n3) {
                    n4 = 0;
                }
                else {
                    n4 = -(n3 - n2);
                }
                b2 = true;
            }
            else if (i < 0) {
                n4 = 0;
                b2 = true;
            }
            else {
                n4 = i;
            }
            if (b2) {
                this.scrollOffset = this.offsets[this.selected] + n4;
                // The offset is rounded up to a multiple of scrollStep. Example: step 8 turns
                // offset 50 into 56.
                if (this.scrollOffset % this.scrollStep != 0) {
                    this.scrollOffset += this.scrollStep - this.scrollOffset % this.scrollStep;
                }
            }
            this.moreBefore = (this.scrollOffset > 0);
            this.moreAfter = (this.scrollOffset + n3 < this.contentHeight);
        }
        this.updateArrows();
    }
    
    /**
     * Draws each arrow frame whose flag is set.
     */
    public final void paintArrows(final Graphics graphics) {
        if (this.moreAfter) {
            this.view.drawFrame(graphics, this.downArrowSlot);
        }
        if (this.moreBefore) {
            this.view.drawFrame(graphics, this.upArrowSlot);
        }
    }
    
    /**
     * Copies moreAfter and moreBefore onto the arrow slots' visibility, skipping absent slots
     * (-1).
     */
    public final void updateArrows() {
        if (this.view != null) {
            if (this.downArrowSlot != -1) {
                this.view.setVisible(this.downArrowSlot, this.moreAfter);
            }
            if (this.upArrowSlot != -1) {
                this.view.setVisible(this.upArrowSlot, this.moreBefore);
            }
        }
    }
    
    /**
     * Menus move the selection up by one enabled item, wrapping when wrapScroll is set; text mode
     * moves the offset up one step and stops at 0.
     */
    public final void scrollUp() {
        if (this.mode == 1) {
            this.selected = this.seekEnabled(this.selected, -1, this.wrapScroll);
            this.updateScroll(this.wrapScroll);
        }
        else {
            this.scrollOffset -= this.scrollStep;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
            this.refreshScrollFlags();
        }
    }
    
    public final void scrollDown() {
        if (this.mode == 1) {
            this.selected = this.seekEnabled(this.selected, 1, this.wrapScroll);
            this.updateScroll(this.wrapScroll);
        }
        else {
            // Text that fits in the viewport never scrolls.
            if (this.contentHeight <= this.viewport[3]) {
                return;
            }
            this.scrollOffset += this.scrollStep;
            // Past the end, the offset is pulled back to the last full view and then rounded up to
            // a multiple of the step. Example: contentHeight 250, viewport 100, step 40: from 120
            // the offset would reach 160; it is pulled back to 150 and rounded up, so it stays at
            // 160.
            if (this.scrollOffset + this.viewport[3] > this.contentHeight) {
                this.scrollOffset = this.contentHeight - this.viewport[3];
                if (this.scrollOffset % this.scrollStep != 0) {
                    this.scrollOffset += this.scrollStep - this.scrollOffset % this.scrollStep;
                }
            }
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
            this.refreshScrollFlags();
        }
    }
    
    public final void selectValue(final int n) {
        // An unknown value keeps the current index. A disabled selection then moves forward to the
        // next enabled item, or to last if none follows.
        final int indexOfValue = this.indexOfValue(n);
        if (indexOfValue != -1) {
            this.selected = indexOfValue;
        }
        if (this.selected >= 0 && !this.isEnabled(this.selected)) {
            this.selected = this.seekEnabled(this.selected, 1, false);
        }
        this.updateScroll(false);
    }
    
    /**
     * Returns true for the four codes it knows, even when -3 or -4 do nothing because paging is
     * off; any other code returns false so the caller can handle it.
     */
    public final boolean handleKey(final int n) {
        switch (n) {
            case -2:
                this.scrollDown();
                break;
            case -4:
                if (this.circular) {
                    this.nextPage();
                    break;
                }
                break;
            case -1:
                this.scrollUp();
                break;
            case -3:
                if (this.circular) {
                    this.prevPage();
                    break;
                }
                break;
            default:
                return false;
        }
        return true;
    }
    
    /**
     * Text-mode counterpart of the flag update in updateScroll, based only on the offset, the
     * viewport height and contentHeight.
     */
    private final void refreshScrollFlags() {
        if (this.viewport != null) {
            this.moreAfter = (this.scrollOffset + this.viewport[3] < this.contentHeight);
            this.moreBefore = (this.scrollOffset > 0);
        }
        this.updateArrows();
    }
    
    /**
     * Only stores the mode; init is where item storage is reset for non-menu modes.
     */
    public void setMode(final byte mode) {
        this.mode = mode;
    }
    
    public final byte getMode() {
        return this.mode;
    }
}
