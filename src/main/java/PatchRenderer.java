/*
 * Draws stretchable skins from TextRenderer.images by treating each image as thirds: the caps or
 * corners are drawn once and the middle section is repeated. Each piece is drawn by placing the
 * whole image at an offset and clipping it, so only the wanted slice shows. drawHStrip and
 * drawVStrip stretch along one axis, and drawFrame stretches a nine-part border around an optional
 * centre. drawButton chooses a font, a text image and a strip image by focus, then centres the
 * label on the strip. The clip is left at the last piece drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class PatchRenderer
{
    // Per-font line heights.
    public static byte[] lineHeights = { 8, 8 };
    private static int drawText(Graphics g, String str, int x, int y) { return TextRenderer.drawText(g, str, x, y); }
    private static int measureText(String str) { return TextRenderer.measureWidth(str); }
    private static void setFontAndImage(int fontIndex, int imageIndex) { TextRenderer.setFontAndImage(fontIndex, imageIndex); }

    // 9-slice horizontal strip rendering
    public static void drawHStrip(Graphics g, int x, int y, int width, int imageIndex)
    {
        // Cache image dimensions
        int imgWidth = TextRenderer.images[imageIndex].getWidth();
        int imgHeight = TextRenderer.images[imageIndex].getHeight();
        // Example: a 31 px wide image gives edge 10 and middleCol 11, so the middle section takes
        // the remainder.
        int edge = imgWidth / 3;      // left/right cap width
        int h = imgHeight;            // strip height
        int middleCol = imgWidth - (edge * 2);  // repeated middle section width

        // Draw left cap
        g.setClip(x, y, edge, h);
        // The whole image is drawn at x, but the clip shows only its left third.
        g.drawImage(TextRenderer.images[imageIndex], x, y, 0);

        // Draw right cap
        g.setClip(x + width - edge, y, edge, h);
        // The image's right edge is aligned with the strip's right edge, so the clip shows only
        // its right third.
        g.drawImage(TextRenderer.images[imageIndex], x + width - imgWidth, y, 0);

        // Tile the stretchable middle
        for (int px = edge; px < width - edge; px += middleCol)
        {
            int adj = 0;

            // The last tile is trimmed so it stops at the right cap. Example: width 45, edge 10
            // and middleCol 10 give tiles at 10, 20 and 30. At px 30 the test 30 > 25 holds, adj
            // is 35 - 40 = -5, and the clip ends at 35.
            if (px > (width - middleCol - edge))
                adj = (width - edge) - (middleCol + px);

            g.setClip(x + px, y, middleCol + adj, h);
            // Shifting the image left by one cap puts its middle section at x + px.
            g.drawImage(TextRenderer.images[imageIndex], x + px - edge, y, 0);
        }
    }

    // 9-slice vertical strip rendering
    public static void drawVStrip(Graphics g, int x, int y, int h, int imageIndex)
    {
        int imgWidth = TextRenderer.images[imageIndex].getWidth();
        int imgHeight = TextRenderer.images[imageIndex].getHeight();
        int w = imgWidth;
        // Same thirds split as drawHStrip, applied vertically. The middle row takes the remainder
        // of the height.
        int edge = imgHeight / 3;
        int middleRow = imgHeight - (edge * 2);

        // Draw top cap
        g.setClip(x, y, w, edge);
        g.drawImage(TextRenderer.images[imageIndex], x, y, 0);

        // Draw bottom cap
        g.setClip(x, y + h - edge, w, edge);
        g.drawImage(TextRenderer.images[imageIndex], x, y + h - imgHeight, 0);

        // Tile the stretchable middle
        for (int py = edge; py < h - edge; py += middleRow)
        {
            int adj = 0;

            // Trims the last vertical tile so it ends where the bottom cap begins, as in the
            // horizontal case.
            if (py > (h - middleRow - edge))
                adj = (h - edge) - (middleRow + py);

            g.setClip(x, y + py, w, middleRow + adj);
            g.drawImage(TextRenderer.images[imageIndex], x, y + py - edge, 0);
        }
    }

    // 9-slice frame rendering
    public static void drawFrame(Graphics g, int x, int y, int width, int h, int imageIndex , int color)
    {
        int imgWidth = TextRenderer.images[imageIndex].getWidth();
        int imgHeight = TextRenderer.images[imageIndex].getHeight();
        int edge = imgWidth / 3;
        int h2 = imgHeight / 3;
        int middleCol = imgWidth - (edge * 2);
        int middleRow = imgHeight - (h2 * 2);

        // Is the center to be drawn?
        if (color == -2)
        {
            // Draw the center
            for (int wx = x + edge; wx < (x + width) - edge; wx += edge)
            {
                for (int wy = y + h2; wy < (y + h) - h2; wy += h2)
                {
                    g.setClip(wx, wy, edge, h2);
                    // Shifting the image back by one corner puts its centre cell inside the clip.
                    g.drawImage(TextRenderer.images[imageIndex], wx - edge, wy - h2, 0);
                }
            }
        }
        else if (color == -1)
        {
            // Draw transparently
        }
        else
        {
            // Draw using some color
            g.setColor(color);
            // The clip must match the fill rectangle, because a clip left by an earlier call would
            // cut the fill short.
            g.setClip(x + edge, y + h2, (width - edge * 2), (h - h2 * 2));
            g.fillRect(x + edge, y + h2, (width - edge * 2), (h - h2 * 2));
        }

        // left top corner
        g.setClip(x, y, edge, h2);
        g.drawImage(TextRenderer.images[imageIndex], x, y, 0);

        // right top corner
        g.setClip(x + width - edge, y, edge, h2);
        g.drawImage(TextRenderer.images[imageIndex], x + width - imgWidth, y, 0);

        // left bottom corner
        g.setClip(x, y + h - h2, edge, h2);
        g.drawImage(TextRenderer.images[imageIndex], x, y + h - imgHeight, 0);

        // right bottom corner
        g.setClip(x + width - edge, y + h - h2, edge, h2);
        g.drawImage(TextRenderer.images[imageIndex], x + width - imgWidth, y + h - imgHeight, 0);

        // Tile the stretchable top middle
        int index = 0;
        for (int px = edge; px < (width - edge); px += middleCol)
        {
            // The value is set only on the final tile, so earlier tiles keep the 0 from the line
            // above.
            if (px > (width - middleCol - edge))
                index = (width - edge) - (middleCol + px);
            g.setClip(x + px, y, middleCol + index, h2);
            g.drawImage(TextRenderer.images[imageIndex], x + px - edge, y, 0);
        }

        // Tile the stretchable bottom middle
        for (int px = edge; px < (width - edge); px += middleCol)
        {
            index = 0;
            if (px > (width - middleCol - edge))
                index = (width - middleCol - edge) - px;
            g.setClip(x + px, (y + h) - h2, middleCol + index, h2);
            g.drawImage(TextRenderer.images[imageIndex], x + px - edge, (y + h) - imgHeight, 0);
        }

        // Draw the left side
        index = 0;
        // The sides tile the middle row between the top and bottom corners, with the same end trim
        // applied to height.
        for (int px = h2; px < (h - h2); px += middleRow)
        {
            if (px > (h - middleRow - h2))
                index = (h - middleRow - h2) - px;
            g.setClip(x, y + px, edge, middleRow + index);
            g.drawImage(TextRenderer.images[imageIndex], x, y + px - h2, 0);
        }

        // Draw the right side
        index = 0;
        for (int px = h2; px < (h - h2); px += middleRow)
        {
            if (px > (h - middleRow - h2))
                index = (h - middleRow - h2) - px;
            g.setClip((x + width) - edge, y + px, edge, middleRow + index);
            g.drawImage(TextRenderer.images[imageIndex], (x + width) - imgWidth, y + px - h2, 0);
        }
    }

    // Button rendering
    public static void drawButton(Graphics g, int x, int y, int width, String label, boolean focused)
    {
        // Set text mode
        setFontAndImage(focused ? 1 : 0, focused ? 4 : 5);

        // Prepare button background
        int textWidth = measureText(label);
        // Vertical offset centers text of lineHeights[0] height within the unpressed button image.
        int textOffsetY = (TextRenderer.images[6].getHeight() - lineHeights[0]) / 2;

        // A focused button uses font 1, text image 4 and strip 7; an unfocused one uses font 0,
        // text image 5 and strip 6.
        drawHStrip(g, x, y, width, focused ? 7 : 6);

        // Set coordinates
        drawText(g, label, (x + (width - textWidth) / 2), y + textOffsetY);
    }
}
