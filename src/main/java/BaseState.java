/*
 * Provides the shared base for screen states: a rectangle inside the view, redraw and layout flags
 * that subclass paint methods consume, empty lifecycle and input hooks for subclasses to override,
 * and helpers that draw tiles, buttons, labels and option rows relative to that rectangle. The
 * static text helpers forward straight to TextRenderer. MenuState sets titleId and its soft keys
 * in init before calling layoutForState(0), because the rectangle depends on those fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class BaseState
{
    public static int drawText(Graphics g, String text, int x, int y)
    {
        return TextRenderer.drawText(g, text, x, y);
    }

    public static int drawCentred(Graphics g, String text, int x, int y)
    {
        return TextRenderer.drawMultiline(g, text, x, y);
    }

    public static int measureWidth(String text)
    {
        return TextRenderer.measureWidth(text);
    }

    public static String truncateText(String text, int maxWidth)
    {
        return TextRenderer.truncate(text, maxWidth);
    }

    public static void applyFontAndImage(int fontIndex, int imageIndex)
    {
        TextRenderer.setFontAndImage(fontIndex, imageIndex);
    }

    public static void setFont(int font)
    {
        TextRenderer.setFont(font);
    }

    public int y;
    public int width;
    public int height;
    public int x;
    public boolean needsRedraw;
    public boolean needsLayout;
    public boolean active;
    public boolean visible;
    /**
     * Last mode passed to layoutForState and replayed by relayout; -1 until the first layout.
     */
    public int state = -1;
    /**
     * -1 means no soft key on that side; when both sides are -1, layoutForState leaves no room for
     * the soft-key bar.
     */
    public int softKeyLeft = -1;
    public int softKeyRight = -1;
    public int titleId = -1;
    public int slideDirection;

    public void init()
    {
    }

    /**
     * Mode 0 fills the view width and the height left between header and soft bar: viewHeight 320,
     * headerHeight 30 and softBarHeight 20 give y = 30 and height 270. Any other mode only records
     * the mode and keeps the current rectangle.
     */
    public final void layoutForState(int mode)
    {
        state = mode;
        switch (mode)
        {
        case 0:
            x = 0;
            y = titleId == -1 ? 0 : StateManager.headerHeight;
            width = AppUtil.viewWidth;
            height = AppUtil.viewHeight - y - ((softKeyLeft == -1 && softKeyRight == -1) ? 0 : StateManager.softBarHeight);
            break;
        default:
            break;
        }
    }

    public void relayout()
    {
        layoutForState(state);
    }

    public void paint(Graphics g)
    {
    }

    public void onEnter(int previousStateId)
    {
    }

    public void update()
    {
    }

    public void onRestore()
    {
    }

    public void unload()
    {
    }

    public void setMessage(String message)
    {
    }

    public final void requestRedraw()
    {
        needsRedraw = true;
    }

    public final void requestLayout()
    {
        needsLayout = true;
    }

    public void handleKey(int keyCode)
    {
    }

    public void onKeyRelease(int keyCode)
    {
    }

    public void onPointerPress()
    {
    }

    public void onPointerRelease()
    {
    }

    public void onPointerDrag(int dx, int dy)
    {
    }

    public String toString()
    {
        return "base state class";
    }

    public int getStateId()
    {
        return -1;
    }

    /**
     * init is overridable, so a subclass override runs here before that subclass's own instance
     * field initializers, which would then overwrite anything init assigned to those fields.
     */
    public BaseState()
    {
        init();
    }

    public static void showTextBox(String text, int constraints)
    {
        MainMIDlet.instance.showTextBox("", text, 2048, constraints);
        Display.getDisplay(MainMIDlet.instance).setCurrent(MainMIDlet.instance.textBox);
    }

    /**
     * The tile size is read from image 3 once and cached in AppUtil, where -1 marks it as unset.
     * The loop then covers the clipped area with whole tiles, and the clip cuts off the last row
     * and column.
     */
    public final void paintBackground(Graphics g)
    {
        if (AppUtil.tileWidth == -1)
        {
            AppUtil.tileWidth = TextRenderer.images[3].getWidth();
            AppUtil.tileHeight = TextRenderer.images[3].getHeight();
        }
        g.setClip(x, y, width, height);
        int dx = 0;
        while (dx < width)
        {
            int dy = 0;
            while (dy < height)
            {
                g.drawImage(TextRenderer.images[3], x + dx, y + dy, 0);
                dy += AppUtil.tileHeight;
            }
            dx += AppUtil.tileWidth;
        }
    }

    public final void paintBottomImage(Graphics g)
    {
        if (TextRenderer.images[94] == null)
        {
            TextRenderer.loadImage(94);
        }
        int bw = TextRenderer.images[94].getWidth();
        int bh = TextRenderer.images[94].getHeight();
        g.drawImage(TextRenderer.images[94], x + (width - bw) / 2, y + height - bh, 0);
    }

    /**
     * Clips to the given rectangle but tiles the whole state area, so only that rectangle changes.
     * It reads the tile size that paintBackground caches, so paintBackground must have run first.
     */
    public final void paintTiled(Graphics g, int rx, int ry, int rw, int rh)
    {
        g.setClip(rx, ry, rw, rh);
        int dx = 0;
        while (dx < width)
        {
            int dy = 0;
            while (dy < height)
            {
                g.drawImage(TextRenderer.images[3], x + dx, y + dy, 0);
                dy += AppUtil.tileHeight;
            }
            dx += AppUtil.tileWidth;
        }
    }

    /**
     * The button is at least as wide as a fixed sample string plus 20 px, and is widened to fit
     * the label plus 20 px, then centred. For example, a 100 px sample and a 130 px label on a 240
     * px area give width 150 at x offset 45.
     */
    public final void drawButton(Graphics g, int y, String label, boolean focused)
    {
        setFont(1);
        int minWidth = measureWidth("Xxxxxxxxxxxxxxxxx") + 20;
        applyFontAndImage(focused ? 1 : 0, focused ? 4 : 5);
        int labelWidth = measureWidth(label);
        if (labelWidth + 20 > minWidth)
        {
            minWidth = labelWidth + 20;
        }
        int buttonX = (width - minWidth) / 2;
        PatchRenderer.drawButton(g, x + buttonX, this.y + y, minWidth, label, focused);
    }

    public final void drawLabel(Graphics g, int y, String label, boolean focused)
    {
        applyFontAndImage(0, 5);
        int labelWidth = measureWidth(label);
        g.setClip(x, this.y, width, height);
        drawText(g, label, x + 10, this.y + y + 5);
        if (focused)
        {
            g.setClip(x, this.y, width, height);
            g.setColor(0x8F1EBB);
            g.fillRect(x + 10, this.y + y + 5 + lineHeights[0] + 1, labelWidth, 1);
        }
    }

    /**
     * Draws two rows: the label at y, then a strip image (9 when highlighted, else 8)
     * lineHeights[0] + 3 px lower, which is 11 px with the default 8. The value is cut to the
     * strip width less 20 px and centred in the strip, whose height comes from image 8.
     */
    public final void drawOption(Graphics g, int y, String label, String value, boolean highlight)
    {
        applyFontAndImage(0, 5);
        int buttonWidth = width - 20;
        int buttonHeight = TextRenderer.images[8].getHeight();
        int buttonOffsetY = (buttonHeight - lineHeights[0]) / 2;
        int buttonY = y + lineHeights[0] + 3;
        PatchRenderer.drawHStrip(g, x + 10, this.y + buttonY, buttonWidth, highlight ? 9 : 8);
        drawText(g, label, x + 10, this.y + y);
        drawCentred(g, truncateText(value, buttonWidth - 20), x + width / 2, this.y + buttonY + buttonOffsetY);
    }

    /**
     * Pixel height of one text line for each font index; the helpers here read index 0.
     */
    public static byte[] lineHeights = { 0x08, 0x08 };

}
