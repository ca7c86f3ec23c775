import javax.microedition.lcdui.Graphics;

public final class ScrollBar
{
    // Per-font line height and line gap for pixel-based scrolling.
    public static byte[] lineHeights = { 8, 8 };
    public static byte[] lineGaps = { 5, 6 };
    public int barX;
    public int viewLength;  // visible viewport height (from geometry)
    public String label;
    private int scrollOffset;
    private int contentLength;  // total text height plus bottom padding
    public int lastX, lastY;    // origin from last draw(), reused by scroll/drag handlers
    private static int drawText(Graphics g, String str, int x, int y) { return TextRenderer.drawText(g, str, x, y); }
    private static int countLines(String str) { return TextRenderer.countLines(str); }

    // Pixel height of the text in the current font: line heights plus the gaps between lines
    private static int textHeight(String str)
    {
        int lines = countLines(str);
        // Two lines in font 1 give 8*2 + 6*1 = 22 px; a single line has no gap, and an empty count
        // gives a negative gap term.
        return lineHeights[TextRenderer.fontIndex] * lines + lineGaps[TextRenderer.fontIndex] * (lines - 1);
    }

    private static void setFontAndImage(int fontIndex, int imageIndex) { TextRenderer.setFontAndImage(fontIndex, imageIndex); }
    private static void setFont(int fontID) { TextRenderer.setFont(fontID); }

    private int grabOffset;  // offset of the grab zone from the bar's right edge
    private int savedOffset; // saved scroll offset at drag start
    private boolean dragging;

    public ScrollBar(String label, int barX, int viewLength)
    {
        // These assign the fields to themselves and leave both at zero until the first draw().
        this.lastX = lastX;
        this.lastY = lastY;
        this.barX = barX;
        this.viewLength = viewLength;
        this.label = label;

        // Cache the content height for scroll range calculation
        setFont(1);
        // The extra gap of lineGaps[1] pads below the last line so it can scroll fully clear of the
        // bottom edge; the height is measured in font 1, so other fonts will mismatch.
        contentLength = textHeight(label) + lineGaps[1];
    }

    public final void draw(Graphics g, int x, int y)
    {
        // Draw text + thumb indicator
        setFontAndImage(0, 5);
        // Text moves up by scrollOffset; the thumb is drawn at the unshifted origin so it stays
        // put.
        drawText(g, label, x, y - scrollOffset);
        drawThumb(g, x, y);

        // Store origin for handlers
        this.lastX = x;
        this.lastY = y;
    }

    private void drawThumb(Graphics g, int x, int y)
    {
        // Nothing to scroll
        if (contentLength <= viewLength)
            return;

        int barWidth = TextRenderer.images[98].getWidth();
        int pageStart = 0;
        int viewHeight = viewLength - pageStart;
        // With viewLength 100 and contentLength 400, (100-2)*100/400 = 24, which the floor below
        // raises to 25.
        int thumbHeight = (viewHeight - 2) * viewLength / contentLength;

        if (thumbHeight < 25)
            thumbHeight = 25;

        int barLeft = barX - barWidth;
        // The divisor is positive here because the early return guarantees contentLength exceeds
        // viewLength.
        int thumbY = pageStart + (viewHeight - thumbHeight) * scrollOffset / (contentLength - viewHeight - pageStart);

        // Keep the thumb inside the track
        if (thumbY + thumbHeight > viewHeight + pageStart)
            thumbHeight = viewHeight - thumbY;

        // Draw the track, then the thumb
        PatchRenderer.drawVStrip(g, barLeft + x, pageStart + y, viewHeight + pageStart, 97);
        PatchRenderer.drawVStrip(g, barLeft + x, thumbY + y, thumbHeight, 98);
    }

    /**
     * Keeps scrollOffset within 0..contentLength-viewLength; short content always snaps back to
     * zero.
     */
    private void clampOffset()
    {
        if (contentLength > viewLength)
        {
            if (scrollOffset < 0)
                scrollOffset = 0;

            if (scrollOffset > contentLength - viewLength)
                scrollOffset = contentLength - viewLength;
        }
        else
        {
            scrollOffset = 0;
        }
    }

    // Public: handle key scroll (1 = up, 2 = down by one line)
    public final void scroll(int direction)
    {
        // One key step is one font-1 line plus its gap, 8 + 6 = 14 px.
        int stepSize = lineHeights[1] + lineGaps[1];
        switch (direction)
        {
            case 1:  // up
                scrollOffset -= stepSize;
                clampOffset();

                StateManager.requestLayout();
                AppUtil.needsRepaint = true;
                break;

            case 2:  // down
                scrollOffset += stepSize;
                clampOffset();

                StateManager.requestLayout();
                AppUtil.needsRepaint = true;
                break;
        }
    }

    // Public: start drag (record anchor and determine if pointer is on the bar)
    public final void beginDrag()
    {
        savedOffset = scrollOffset;

        // Hit test uses the origin saved by the last draw(), so beginDrag() before any draw
        // measures from zero.
        int thumbX = lastX + barX - grabOffset;
        dragging = (TextRenderer.instance.pointerX >= (thumbX - 20)) &&
                (TextRenderer.instance.pointerX <= (thumbX + 20));
    }

    // Public: drag to new position
    public final void dragTo(int dy)
    {
        // Content drag is ignored in the 20 px strip at the right screen edge, leaving it to the
        // thumb drag below.
        if (!TextRenderer.instance.isStationary() && TextRenderer.instance.pointerX < StateManager.screenWidth - 20)
        {
            scrollOffset -= dy;
            clampOffset();
            StateManager.requestLayout();
        }

        if (dragging)
        {
            int viewHeight = viewLength;
            int thumbHeight = viewHeight * viewHeight / contentLength;
            if (thumbHeight < 25)
                thumbHeight = 25;

            int dragDelta = TextRenderer.instance.pointerY - TextRenderer.instance.anchorY;
            // Pointer travel is scaled from track space to content space: 10 px over a 75 px free
            // track with 300 px of overflow moves 40 px. A thumb that fills the track has no
            // travel.
            if (thumbHeight < viewHeight)
                scrollOffset = savedOffset + dragDelta * (contentLength - viewHeight) / (viewHeight - thumbHeight);

            clampOffset();
            StateManager.requestLayout();
        }
    }
}
