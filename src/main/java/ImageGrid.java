import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageGrid implements Runnable {  
    static {
        byte[] byteArr = new byte[] { 8, 8 };
        byte[] byteArr2 = new byte[] { -1, -1 };
        byte[] byteArr3 = new byte[] { 5, 6 };
        String[] strArr = new String[] { 
            "/aa.png", "/ab.png", "/ac.png", "/ad.png", "/ae.png", "/af.png", "/ag.png", "/ah.png", "/ai.png", "/aj.png", "/ak.png", "/al.png", "/am.png", "/an.png", "/ao.png",
            "/ap.png", "/aq.png", "/ar.png", "/as.png", "/at.png", "/au.png", "/av.png", "/aw.png", "/ax.png", "/ay.png", "/az.png", "/ba.png", "/bb.png", "/bc.png", "/bd.png",
            "/be.png", "/bf.png", "/bg.png", "/bh.png", "/bi.png", "/bj.png", "/bk.png", "/bl.png", "/bm.png", "/bn.png", "/bo.png", "/bp.png", "/bq.png", "/br.png", "/bs.png",
            "/bt.png", "/bu.png", "/bv.png", "/bw.png", "/bx.png", "/by.png", "/bz.png", "/ca.png", "/cb.png", "/cc.png", "/cd.png", "/ce.png", "/cf.png", "/cg.png", "/ch.png",
            "/ci.png", "/cj.png", "/ck.png", "/cl.png", "/cm.png", "/cn.png", "/co.png", "/cp.png", "/cq.png", "/cr.png", "/cs.png", "/ct.png", "/cu.png", "/cv.png", "/cw.png",
            "/cx.png", "/cy.png", "/cz.png", "/da.png", "/db.png", "/dc.png", "/dd.png", "/de.png", "/df.png", "/dg.png", "/dh.png", "/di.png", "/dj.png", "/dk.png", "/dl.png",
            "/dm.png", "/dn.png", "/do.png", "/dp.png", "/dq.png", "/dr.png", "/ds.png", "/dt.png", "/du.png", "/dv.png", "/dw.png", "/dx.png", "/dy.png" 
        };
    }

    private static int stringWidth(String str) {
        return TextRenderer.measureWidth(str);
    }

    private static void useFont(int i) {
        TextRenderer.setFont(i);
    }

    /**
     * Supplies the x and y that, together with originX and originY, place the grid on screen; item
     * coordinates are relative to that origin, and vertical ones are shifted by scrollY.
     */
    private BaseState parent;
    public int originX;
    public int originY;
    public int gridWidth;
    public int gridHeight;
    /**
     * images, labels, itemX, itemY, itemWidth and itemHeight are parallel arrays indexed by item
     * and valid below count. A label is the path or URL used to load the picture, null for items
     * added by addImage, or "moreButton" for a button item.
     */
    public Image[] images;   
    public String[] labels;  
    /**
     * An itemX of -1 marks an item that layout has not placed yet; paint and both pointer handlers
     * skip such items.
     */
    private int[] itemX; 
    private int[] itemY; 
    private int[] itemWidth; 
    private int[] itemHeight;
    public int selectedIndex;
    public int count;  
    private int selectedColumn; 
    private int selectedRow;   
    private int rowCount;
    private int maxColumns;
    /**
     * rowLengths[r] is the number of items in row r as of the last layout; columnOf, rowOf and
     * indexAt derive every position from it, so they are only right once layout has run for the
     * current items.
     */
    private int[] rowLengths;
    /**
     * scrollY is the offset painted now, targetScrollY is where scrolling is heading, and
     * scrollStep is the signed amount updateScroll adds each frame.
     */
    private int scrollY;
    private int targetScrollY;
    private int scrollStep;   
    /**
     * scrollY at the moment of the press, used as the base when the scrollbar thumb is dragged.
     */
    private int dragStartScroll;
    private boolean scrollbarTouched;
    /**
     * Total height of all rows from the last layout, without a trailing gap.
     */
    private int contentHeight;
    private int gapX = 5;
    private int gapY = 5;
    public int thumbWidth;    
    public int thumbHeight;
    public int defaultItemWidth;  
    public int defaultItemHeight;
    public boolean running;
    public boolean selectionMode;
    public String moreText;
    /**
     * Set after a SecurityException; from then on loadPendingImages returns at once.
     */
    private boolean loadFailed;
    /**
     * Written by paint when scrolling has settled and cleared by the loader thread before each
     * load pass.
     */
    private boolean loadRequested;

    /**
     * The thumbnail box is half the grid height tall with a 240:320 width ratio; when two of those
     * would not fit across, it becomes 40% of the width with the height derived from that.
     * Example: gridHeight 200 gives 75×100, which fits a 240-wide grid; in a 140-wide grid it
     * becomes 56×74. Placeholder cells use the inverse ratio, so 56 wide gives 42 high. The loader
     * thread starts last, after every field is set, and runs until running is cleared.
     */
    public ImageGrid(BaseState baseState, int originX, int originY, int gridWidth, int gridHeight) {
        this.parent = baseState;
        this.originX = originX;
        this.originY = originY;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        selectedIndex = -1;
        selectedColumn = 0;
        selectedRow = 0;
        selectionMode = false;
        moreText = "More";
        thumbHeight = gridHeight / 2;
        thumbWidth = (thumbHeight * 240) / 320;  
        if (gridWidth < 2 * thumbWidth) {
            thumbWidth = (gridWidth * 4) / 10; 
            thumbHeight = (thumbWidth * 320) / 240; 
        }
        defaultItemWidth = thumbWidth;     
        defaultItemHeight = (thumbWidth * 240) / 320;
        scrollY = 0;
        targetScrollY = 0;
        loadFailed = false;
        running = true;
        new Thread(this).start();    
    }

    /**
     * Appends an item that shows TextRenderer.images[102] until the loader replaces it, since
     * loadPendingImages treats that image like a missing one. Arrays are created with 64 slots and
     * grown as soon as count reaches capacity, so the slot at count always exists for the next
     * add. The item is then laid out, the view is scrolled toward the selection, and the first
     * item becomes selected if nothing was.
     */
    public final void addPath(String path) {
        if (images == null) {
            images = new Image[64];
            labels = new String[64];
            itemX = new int[64];
            itemY = new int[64];
            itemWidth = new int[64];
            itemHeight = new int[64];
            rowLengths = new int[64];
        }              
        itemX[count] = -1;
        images[count] = TextRenderer.images[102];
        labels[count] = path;
        itemWidth[count] = defaultItemWidth;
        itemHeight[count] = defaultItemHeight;
        count++;          
        if (count >= images.length) {
            resizeArrays(count + 64);
        }
        layout();
        refresh();
        if (selectedIndex == -1) selectedIndex = 0;
    }

    /**
     * Shifts every entry above index down by one; rowLengths is not shifted because layout
     * rebuilds it. The selection is clamped to the new last item, which is -1 once the grid is
     * empty, and an empty grid hands over to SplashState.show().
     */
    public final void removeAt(int index) {
        for (int i = index; i < count - 1; i++) {
            images[i] = images[i + 1];           
            labels[i] = labels[i + 1];
            itemX[i] = itemX[i + 1];
            itemY[i] = itemY[i + 1];
            itemWidth[i] = itemWidth[i + 1];
            itemHeight[i] = itemHeight[i + 1];
        }
        count--;    
        layout();
        refresh();
        if (selectedIndex > count - 1) selectedIndex = count - 1;
        if (count == 0) SplashState.show();
    }

    /**
     * Like addPath, but the cell takes the image's own size and the label is null, so the loader
     * never reloads or frees this item. The view is not scrolled to the selection here.
     */
    public final void addImage(Image image) {
        if (images == null) {
            images = new Image[64];
            labels = new String[64];
            itemX = new int[64];
            itemY = new int[64];
            itemWidth = new int[64];
            itemHeight = new int[64];
            rowLengths = new int[64];
        }              
        itemX[count] = -1;
        images[count] = image;
        labels[count] = null;
        itemWidth[count] = image.getWidth();
        itemHeight[count] = image.getHeight();
        count++;          
        if (count >= images.length) {
            resizeArrays(count + 64);
        }
        layout();
        if (selectedIndex == -1) selectedIndex = 0;
    }

    /**
     * Copies every old slot into the larger arrays; both callers pass count + 64. Dropping the old
     * arrays before System.gc() lets their memory be reclaimed.
     */
    private void resizeArrays(int newSize) {
        Image[] newImages = new Image[newSize];
        String[] newLabels = new String[newSize];
        int[] newItemX = new int[newSize];
        int[] newItemY = new int[newSize];
        int[] newItemWidth = new int[newSize];
        int[] newItemHeight = new int[newSize];
        int[] newRowLengths = new int[newSize];
        int oldLength = images.length;
        for (int index = 0; index < oldLength; index++) {  
            newImages[index] = images[index];
            newLabels[index] = labels[index];
            newItemX[index] = itemX[index];
            newItemY[index] = itemY[index];
            newItemWidth[index] = itemWidth[index];
            newItemHeight[index] = itemHeight[index];
            newRowLengths[index] = rowLengths[index];
        }
        images = newImages;
        labels = newLabels;
        itemX = newItemX;
        itemY = newItemY;
        itemWidth = newItemWidth;
        itemHeight = newItemHeight;
        rowLengths = newRowLengths;
        System.gc();
    }

    /**
     * Clearing running ends the loader thread's loop; with count reset to 0, the next add
     * allocates fresh arrays.
     */
    public final void clear() {
        running = false;
        count = 0;
        images = null;
        labels = null;
        itemX = null;
        itemY = null;
        itemWidth = null;
        itemHeight = null;
        rowLengths = null;
        System.gc();
    }

    /**
     * Frees the pictures but keeps labels and sizes. Labelled items are loaded again once they are
     * in view, and paint draws an outline in their place meanwhile; items from addImage have no
     * label and stay blank.
     */
    public final void releaseImages() {
        for (int idx = 0; idx < count; idx++) {
            images[idx] = null;
        }
        System.gc();
    }

    // Rows hold at most two items, each centered in half of the grid width.
    private void layout() {
        // Items are taken in order, and a row closes when adding the next item plus the gaps would
        // pass gridWidth - 3, at the last item, or at two items. The row height is that of its
        // tallest item, each item is centered vertically in it, and the next row starts rowHeight
        // + gapY lower. Example: gridWidth 240 with 72-wide items: 72 + 3×5 + 72 = 159 stays under
        // 237, so the first item waits and the second closes the row at two items.
        int rowWidth = 0;
        int itemsInRow = 0;
        int y = 0;
        rowCount = 0;
        maxColumns = 0;
        for (int i = 0; i < count; i++) {
            rowWidth += itemWidth[i];
            itemsInRow++;
            int nextWidth = (i == count - 1) ? 0 : itemWidth[i + 1]; 
            if (rowWidth + (itemsInRow + 1) * gapX + nextWidth > gridWidth - 3 || i == count - 1 || itemsInRow >= 2) {            
                int rowHeight = 0;
                for (int j = i + 1 - itemsInRow; j < i + 1; j++) {
                    int h;
                    if ((h = itemHeight[j]) > rowHeight) {
                        rowHeight = h;
                    }
                }              
                // This row's length must be stored before the placement loop below, because
                // columnOf reads rowLengths for the current row.
                rowLengths[rowCount] = itemsInRow;                      
                if (itemsInRow > maxColumns) {
                    maxColumns = itemsInRow;
                }
                for (int j = i + 1 - itemsInRow; j < i + 1; j++) {
                    // Each item is centered in its half of the usable width. With gridWidth 240
                    // and a 72-wide item, cellWidth is 118, column 0 gets x = 23 and column 1 gets
                    // x = 141.
                    int cellWidth = (gridWidth - 3) / 2; 
                    int x = cellWidth * columnOf(j) + (cellWidth - itemWidth[j]) / 2;
                    int itemTop = y + (rowHeight - itemHeight[j]) / 2; 
                    itemX[j] = x;
                    itemY[j] = itemTop;
                }
                itemsInRow = 0;
                rowWidth = 0;
                y += rowHeight + gapY;            
                rowCount++;            
            }
            // A "moreButton" item keeps its row position but is pushed against the right edge.
            if ("moreButton".equals(labels[i])) {
                itemX[i] = gridWidth - itemWidth[i]; 
            }
        }
        // With no items y is 0, so contentHeight becomes -gapY, which paintScrollbar treats as
        // content that fits.
        contentHeight = y - gapY;
    }

    /**
     * Only relays the items; scroll offsets are left as they are.
     */
    public final void setSize(int width, int height) {
        gridWidth = width;
        gridHeight = height;
        layout();
    }

    /**
     * Loader thread: it polls every 30 ms and runs one load pass per request, so loading only
     * starts after paint has seen the scroll settle. Any Throwable ends the thread.
     */
    public final void run() {
        try {
            while (running) {
                if (loadRequested) {
                    loadRequested = false;
                    loadPendingImages();
                }
                AppUtil.sleep(30L);           
            }
        } catch (Throwable ex) {
            new StringBuffer().append("Exception in imageGrid.run(): ").append(ex).append(" - it's ok :)").toString();
        } 
    }

    // Loads thumbnails that came into view and drops those that left it.
    private void loadPendingImages() {
        // Visibility is tested against targetScrollY rather than scrollY, so a pass covers the
        // place the view is heading. An item counts as visible if any part of it overlaps the
        // grid's height, with both bounds inclusive.
        if (loadFailed) return;
        for (int idx = 0; idx < count; idx++) {  
            if ("moreButton".equals(labels[idx])) {
                // Button items are only resized: two thirds of the grid width, and the height of
                // TextRenderer.images[6].
                itemWidth[idx] = (gridWidth * 2) / 3;
                itemHeight[idx] = TextRenderer.images[6].getHeight();
            } else {   
                int top = parent.y + originY + itemY[idx] - targetScrollY;
                int height = itemHeight[idx];
                if (images[idx] == null || images[idx] == TextRenderer.images[102]) {
                    // Only labelled items that overlap the view are loaded; an unlabelled item has
                    // nothing to load from.
                    if (top + height >= parent.y + originY && top <= parent.y + originY + gridHeight && labels[idx] != null) {
                        try {
                            if (labels[idx].indexOf("http://") == -1) {
                                Image image = PhotoFiles.loadThumbnail(labels[idx]);
                                AppUtil.sleep(30L);
                                images[idx] = ImageTools.fitInside(image, thumbWidth, thumbHeight);
                                itemWidth[idx] = images[idx].getWidth();
                                itemHeight[idx] = images[idx].getHeight();
                                AppUtil.sleep(30L);
                            } else {
                                // For a URL, queued requests matching "getFrame?" are dropped and
                                // this label is queued, unless a download is already running. No
                                // picture is set here; setImage locates items by this same label
                                // string.
                                TextRenderer.instance.removeUrl("getFrame?");
                                AppUtil.sleep(100L);
                                if (!TextRenderer.instance.currentRequest.downloading) TextRenderer.instance.enqueue(labels[idx], true);                                  
                            }                      
                        } catch (SecurityException e) {
                            new StringBuffer().append("couldn't load image: ").append(e).toString();
                            loadFailed = true;
                            return;
                        } catch (Throwable ex) {
                            System.gc();
                            AppUtil.sleep(200L);
                            new StringBuffer().append("Could not load image ").append(labels[idx]).append(": ").append(ex).toString(); 
                            removeAt(idx);
                        }
                        // Relayout after every attempt because the cell size may have changed; the
                        // view jumps to the selection unless the pointer is held.
                        layout();
                        if (!TextRenderer.pointerHeld) scrollToSelection(true);
                        StateManager.requestLayout();
                    }
                } else {
                    // Loaded pictures entirely outside the view are freed only when the item has a
                    // label, since only those can be loaded again.
                    if (top + height < parent.y + originY || top > parent.y + originY + gridHeight) {
                        if (labels[idx] != null) {    
                            images[idx] = null;
                            System.gc();
                        }
                    }
                }
            }
        }
    }

    /**
     * The first pass draws selection frames, so that the images drawn in the second pass lie on
     * top of them. Button items are left out because drawButton shows their selection through its
     * flag.
     */
    public final void paint(Graphics graphics) {
        for (int idx = 0; idx < count; idx++) {  
            if (itemX[idx] == -1 || "moreButton".equals(labels[idx])) continue;
            if (!selectionMode) {
                if (idx == selectedIndex) paintSelection(graphics, idx);
            } else {
                // In selection mode, a selected item that is grouped frames every member of its
                // group; a selected item that is ungrouped frames only itself.
                if ((idx == selectedIndex && FrameSelectState.frameLockGroups[idx] == 0) || (FrameSelectState.frameLockGroups[selectedIndex] > 0 &&
                FrameSelectState.frameLockGroups[selectedIndex] == FrameSelectState.frameLockGroups[idx])) paintSelection(graphics, idx);
            }
        }
        for (int idx = 0; idx < count; idx++) {  
            if (itemX[idx] == -1) continue;
            int drawX = parent.x + originX + itemX[idx]; 
            int drawY = parent.y + originY + itemY[idx] - scrollY;
            int drawWidth = itemWidth[idx];
            int drawHeight = itemHeight[idx];
            // Items lying wholly above or below the grid are not drawn.
            if (drawY + drawHeight < parent.y + originY || drawY > parent.y + originY + gridHeight) continue;
            if ("moreButton".equals(labels[idx])) {
                useFont(1);
                int buttonWidth = stringWidth(moreText) + 20;
                // The button is right-aligned inside the grid, gapX + 3 pixels from the edge, and
                // is 20 pixels wider than its text.
                PatchRenderer.drawButton(graphics, parent.x + originX + gridWidth - buttonWidth - gapX - 3, drawY, buttonWidth, moreText, idx == selectedIndex);
            } else {
                graphics.setClip(drawX, drawY, gridWidth, gridHeight);
                if (images[idx] == null) {   
                    // An item without a picture is drawn as an outline of its cell size.
                    graphics.setColor(13816530);
                    graphics.drawRect(drawX, drawY, drawWidth - 1, drawHeight - 1);
                } else {
                    int width = images[idx].getWidth();
                    int height = images[idx].getHeight();
                    // The picture is centered in its cell, which can be larger than the picture,
                    // for example a placeholder size.
                    graphics.setClip(drawX + (drawWidth - width) / 2, drawY + (drawHeight - height) / 2, width, height);
                    graphics.drawImage(images[idx], drawX + (drawWidth - width) / 2, drawY + (drawHeight - height) / 2, 0);
                    // Grouped items get TextRenderer.images[79] in their bottom-right corner.
                    if (selectionMode && FrameSelectState.frameLockGroups[idx] > 0) {
                        int markWidth = TextRenderer.images[79].getWidth();
                        int markHeight = TextRenderer.images[79].getHeight();
                        graphics.drawImage(TextRenderer.images[79], (drawX + drawWidth) - markWidth, (drawY + drawHeight) - markHeight, 0);
                    }
                }
            }
        }
        paintScrollbar(graphics);
        updateScroll();
        // A load pass is requested only on a frame where the scroll animation has reached its
        // target.
        loadRequested = targetScrollY == scrollY;
    }

    /**
     * Draws a frame 5 pixels beyond the item on each side. For grouped items the frame grows to
     * cover neighbouring members, so that each group is framed once. For a side-by-side pair the
     * right item draws it, stretched left, while the left item skips; for a stacked pair the top
     * item draws it, stretched down, while the bottom item skips.
     */
    private void paintSelection(Graphics graphics, int index) {
        int x = parent.x + originX + itemX[index];
        int y = parent.y + originY + itemY[index] - scrollY;
        int width = itemWidth[index];
        int height = itemHeight[index];
        int col = columnOf(index);
        int row = rowOf(index);
        int groupId = selectionMode ? FrameSelectState.frameLockGroups[index] : 0;
        int xOffset = 0;
        int yOffset = 0;
        int yOffsetBottom = 0;
        boolean skipBox = false;
            if (groupId > 0) {
                int leftIdx = indexAt(col - 1, row);
                int rightIdx = indexAt(col + 1, row);
                int upIdx = indexAt(col, row - 1);
                int downIdx = indexAt(col, row + 1);
                int maxHeight = itemHeight[index];
                if (leftIdx != -1 && itemHeight[leftIdx] > maxHeight) {
                    maxHeight = itemHeight[leftIdx];
                }
                if (rightIdx != -1 && itemHeight[rightIdx] > maxHeight) {
                    maxHeight = itemHeight[rightIdx];
                }
                // heightDiff is zero or negative. Example: an item 40 high next to one 60 high
                // gives -20, so yOffset and yOffsetBottom are both 10 and the frame spans the
                // taller neighbour's height.
                int heightDiff = itemHeight[index] - maxHeight;
                yOffset = 0 - heightDiff / 2;
                yOffsetBottom = 0 - heightDiff / 2;
                if (leftIdx != -1 && FrameSelectState.frameLockGroups[leftIdx] == groupId) {
                    xOffset += itemX[index] - itemX[leftIdx];
                } else if (upIdx != -1 && FrameSelectState.frameLockGroups[upIdx] == groupId) {
                    skipBox = true;
                }
                if (downIdx != -1 && FrameSelectState.frameLockGroups[downIdx] == groupId) {
                    // Extends the bottom edge down to the bottom of the item below.
                    yOffsetBottom += itemY[downIdx] - ((itemY[index] + yOffset) + itemHeight[index]) + itemHeight[downIdx];
                } else if (rightIdx != -1 && FrameSelectState.frameLockGroups[rightIdx] == groupId) {
                    skipBox = true;
                }
            }
        if (!skipBox) {
            PatchRenderer.drawFrame(graphics, (x - 5) - xOffset, (y - 5) - yOffset, (width + 10) + xOffset + 0, ((height + 10) + yOffset) + yOffsetBottom, 10, -2);
        }
    }

    private void paintScrollbar(Graphics graphics) {
        // Nothing is drawn when the content fits the grid.
        if (contentHeight <= gridHeight) return;
        int width = TextRenderer.images[98].getWidth();
        int viewH = gridHeight;
        // The thumb is proportional to the visible share, with a minimum of 25. Example: viewH 200
        // and contentHeight 800 give a thumb of 49; at scrollY 300 its offset is 151 × 300 / 600 =
        // 75.
        int thumbH = (viewH - 2) * viewH / contentHeight; 
        if (thumbH < 25) thumbH = 25;
        int trackX = gridWidth - width;
        int startOffset = 0;
        int thumbOffset;
        // A thumb that would run past the bottom of the track is cut to fit.
        if ((thumbOffset = (viewH - thumbH) * scrollY / (contentHeight - viewH)) + thumbH > viewH) {
            thumbH = viewH - thumbOffset;
        }
        // The track and thumb are placed from parent.y, not from originY; both are drawn by tiling
        // images[97] and images[98] within clips.
        int trackTop = startOffset + parent.y;
        int thumbTop = thumbOffset + parent.y;                 
        int trackTileH = TextRenderer.images[97].getHeight();
        graphics.setClip(trackX, trackTop, width, viewH);
        for (int y = trackTop; y < trackTop + viewH; y += trackTileH) {
            graphics.drawImage(TextRenderer.images[97], trackX, y, 0);
        }
        int thumbTileH = TextRenderer.images[98].getHeight();
        graphics.setClip(trackX, thumbTop, width, thumbH);
        for (int y = thumbTop; y < thumbTop + thumbH; y += thumbTileH) {
            graphics.drawImage(TextRenderer.images[98], trackX, y, 0);
        }
    }

    /**
     * Each call moves scrollY by one step, and snaps to the target once less than a step remains.
     * While they still differ, a layout pass is requested so that another frame follows. Example:
     * from 0 toward 100 with step 20 it takes five frames.
     */
    private void updateScroll() {
        if (scrollY != targetScrollY) StateManager.requestLayout();
        if ((scrollStep > 0 && targetScrollY - scrollY >= scrollStep) || (scrollStep < 0 && targetScrollY - scrollY <= scrollStep)) {
            scrollY += scrollStep;
        } else {   
            scrollY = targetScrollY;
        }
    }

    private void refresh() {
        scrollToSelection(false);
    }  

    /**
     * The row's tallest item is used, either the selected one or one of its neighbours, so that
     * the whole row comes into view. Scrolling happens only if that item is cut off: it is aligned
     * to the top when above the view and to the bottom when below. jump applies the target at
     * once. Otherwise the step is a fifth of the distance and at least 1 in size, so a distance of
     * 7 moves 1 per frame.
     */
    private void scrollToSelection(boolean jump) {
        if (selectedIndex >= count || selectedIndex < 0) {
            return;
        }
        int col = columnOf(selectedIndex);
        int row = rowOf(selectedIndex);
        int leftIdx = indexAt(col - 1, row);
        int rightIdx = indexAt(col + 1, row);
        int maxHeight = itemHeight[selectedIndex];
        int targetIdx = selectedIndex;
        if (leftIdx != -1 && itemHeight[leftIdx] > maxHeight) {
            maxHeight = itemHeight[leftIdx];
            targetIdx = leftIdx;
        }
        if (rightIdx != -1 && itemHeight[rightIdx] > maxHeight) targetIdx = rightIdx;    
        if (itemY[targetIdx] - scrollY < 0) targetScrollY = itemY[targetIdx];
        if (itemY[targetIdx] + itemHeight[targetIdx] - scrollY > gridHeight) targetScrollY = itemY[targetIdx] + itemHeight[targetIdx] - gridHeight; 
        if (jump) scrollY = targetScrollY;
        scrollStep = (targetScrollY - scrollY) / 5;
        if (scrollStep == 0 && targetScrollY > scrollY) scrollStep = 1;
        if (scrollStep == 0 && targetScrollY < scrollY) scrollStep = -1;
    }

    /**
     * Keeps both offsets within 0 to contentHeight - gridHeight - 1, and at 0 when the content
     * fits.
     */
    private void clampScroll() {
        if (contentHeight > gridHeight) {
            if (scrollY < 0) scrollY = 0;   
            if (scrollY > contentHeight - gridHeight - 1) scrollY = contentHeight - gridHeight - 1;
            if (targetScrollY < 0) targetScrollY = 0;                         
            if (targetScrollY > contentHeight - gridHeight - 1) targetScrollY = contentHeight - gridHeight - 1;
        } else {
            scrollY = 0;
            targetScrollY = 0;
        }
    }

    /**
     * Directions 1 and 2 change the row while keeping the remembered column; indexAt clamps to the
     * last item of a shorter row. Directions 3 and 4 step the index back or forward with
     * wraparound and recompute row and column. In selection mode the move repeats while it lands
     * on a member of the group it started from; for 1 and 2 the row bounds end that repetition.
     */
    public final void moveSelection(int direction) {
        int group = selectionMode ? FrameSelectState.frameLockGroups[selectedIndex] : 0;
        switch (direction) {
            case 1:
                if (selectedRow > 0) {                      
                    selectedRow--;
                    selectedIndex = indexAt(selectedColumn, selectedRow);                
                    refresh();
                    StateManager.requestLayout();
                    AppUtil.inputHandled = true;                     
                    if (group != 0 && group == FrameSelectState.frameLockGroups[selectedIndex]) moveSelection(direction);
                }
                return;                
            case 2:
                if (selectedRow < rowCount - 1) {                 
                    selectedRow++;
                    selectedIndex = indexAt(selectedColumn, selectedRow);                
                    refresh();
                    StateManager.requestLayout();
                    AppUtil.inputHandled = true;                        
                    if (group != 0 && group == FrameSelectState.frameLockGroups[selectedIndex]) moveSelection(direction);
                }
                return;  
            case 3:
                if (count == 0) {
                    return;
                }
                selectedIndex = (selectedIndex + count - 1) % count; 
                selectedColumn = columnOf(selectedIndex);
                selectedRow = rowOf(selectedIndex);
                refresh();
                StateManager.requestLayout();
                AppUtil.inputHandled = true;                        
                // The wrap to the last item ends the walk, so a group holding every item stops.
                if (group != 0 && group == FrameSelectState.frameLockGroups[selectedIndex] && selectedIndex != count - 1) moveSelection(direction);
                return;
            case 4:
                if (count == 0) {
                    return;
                }
                selectedIndex = (selectedIndex + 1) % count; 
                selectedColumn = columnOf(selectedIndex);
                selectedRow = rowOf(selectedIndex);
                refresh();
                StateManager.requestLayout();
                AppUtil.inputHandled = true;                        
                // Falls through to the default return. The wrap to the first item ends the walk.
                if (group != 0 && group == FrameSelectState.frameLockGroups[selectedIndex] && selectedIndex != 0) moveSelection(direction);
            default:
                return;
        }
    }

    public final void handlePointerPressed() {
        // The starting scroll is kept for a thumb drag; a press in the rightmost 20 screen pixels
        // counts as touching the scrollbar.
        dragStartScroll = scrollY;
        scrollbarTouched = TextRenderer.instance.pointerX >= StateManager.screenWidth - 20;       
        // Selects the first item under the pointer without activating it.
        for (int idx = 0; idx < count; idx++) {
            if (itemX[idx] == -1) continue;
            int drawX = parent.x + originX + itemX[idx];
            int drawY = parent.y + originY + itemY[idx] - scrollY;
            int drawWidth = itemWidth[idx];
            int drawHeight = itemHeight[idx];
            if (TextRenderer.instance.pointerX < drawX || TextRenderer.instance.pointerX >= drawX + drawWidth || 
                TextRenderer.instance.pointerY < drawY || TextRenderer.instance.pointerY >= drawY + drawHeight) continue;  
            selectedIndex = idx;
            selectedColumn = columnOf(selectedIndex);
            selectedRow = rowOf(selectedIndex);
            refresh();
            StateManager.requestLayout();
            return;
        }
    }

    /**
     * Acts only when the pointer has not moved. The hit item is selected and activated by sending
     * key code 5 through StateManager.
     */
    public final void handleTap() {
        if (TextRenderer.instance.isStationary()) {
            for (int idx = 0; idx < count; idx++) {
                if (itemX[idx] == -1) continue;
                int drawX = parent.x + originX + itemX[idx];
                int drawY = parent.y + originY + itemY[idx] - scrollY;
                int drawWidth = itemWidth[idx];
                int drawHeight = itemHeight[idx];
                if (TextRenderer.instance.pointerX < drawX) continue;
                if (TextRenderer.instance.pointerX >= drawX + drawWidth) continue;
                if (TextRenderer.instance.pointerY < drawY) continue;
                if (TextRenderer.instance.pointerY >= drawY + drawHeight) continue;
                selectedIndex = idx;
                selectedColumn = columnOf(selectedIndex);
                selectedRow = rowOf(selectedIndex);
                refresh();
                StateManager.requestLayout();
                StateManager.dispatchKeyPress(5);
                return;
            }
        }
    }

    /**
     * A drag outside the scrollbar strip moves the content with the pointer, so scrolling
     * decreases as the pointer moves down. The target is set equal to the offset, which stops any
     * animation.
     */
    public final void handleDrag(int deltaY) {
        if (!TextRenderer.instance.isStationary()) {
            if (TextRenderer.instance.pointerX < StateManager.screenWidth - 20) {
                scrollY = scrollY - deltaY; 
                targetScrollY = scrollY;
                clampScroll();
                StateManager.requestLayout();
            }
        }
        if (scrollbarTouched) {
            int viewH = gridHeight;
            // Example: viewH 200 and contentHeight 800 give a thumb of 50, so pulling it 30 pixels
            // scrolls 30 × 600 / 150 = 120.
            int thumbH = viewH * viewH / contentHeight; 
            if (thumbH < 25) thumbH = 25;
            // Dragging the thumb maps pointer travel onto the scroll range; the formula divides by
            // viewH - thumbH, so a thumb that fills the track does not move it.
            if (viewH > thumbH) scrollY = dragStartScroll + (TextRenderer.instance.pointerY - TextRenderer.instance.anchorY) * (contentHeight - viewH) / (viewH - thumbH);  
            targetScrollY = scrollY;
            clampScroll();
            StateManager.requestLayout();
        }
    }

    /**
     * Walks the items, restarting the column at each row end recorded in rowLengths. Example: with
     * rows of 2, 2 and 1, index 3 is column 1 of row 1. The cost grows with index.
     */
    private int columnOf(int index) {
        int column = 0;
        int row = 0;
        for (int idx = 0; idx < index; idx++) {
            if (column == rowLengths[row] - 1) {
                column = -1;
                row++;                
            }
            column++;
        }
        return column;
    }  

    /**
     * Same walk as columnOf, but returns the row.
     */
    private int rowOf(int index) {
        int column = 0;
        int row = 0;
        for (int idx = 0; idx < index; idx++) {
            if (column == rowLengths[row] - 1) {
                column = -1;
                row++;                
            }
            column++;
        }
        return row;
    }  

    /**
     * Returns -1 outside maxColumns or rowCount. A column beyond a shorter row maps to that row's
     * last item; with rows of 2 and 1, indexAt(1, 1) gives 2.
     */
    private int indexAt(int column, int row) {
        if (column < 0 || column >= maxColumns || row < 0 || row >= rowCount) {
            return -1;
        }
        int base = 0;
        for (int r = 0; r < row; r++) {
            base += rowLengths[r];
        }
        int result;
        if (column < rowLengths[row]) {
            result = base + column;
        } else {
            result = base + rowLengths[row] - 1;
        }
        return result;
    }

    /**
     * Only the first item whose label equals label takes the image and its size. Layout is redone
     * even when no item matches, and the view then jumps to the selection unless the pointer is
     * held.
     */
    public final void setImage(String label, Image image) {
        for (int idx = 0; idx < count; idx++) {
            if (label.equals(labels[idx])) {
                images[idx] = image;
                itemWidth[idx] = images[idx].getWidth();
                itemHeight[idx] = images[idx].getHeight();
                break;
            }
        }
        layout();
        if (!TextRenderer.pointerHeld) scrollToSelection(true);       
        StateManager.requestLayout();
        AppUtil.canvas.repaint();
    }

}
