import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class BaseState
{
    public static int drawText(Graphics g, String text, int x, int y)
    {
        return TextRenderer.drawText(g, text, x, y);
    }

    public static int drawTextWidth(Graphics g, String text, int x, int y)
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

    public static void setCursor(int font, int palette)
    {
        TextRenderer.setFontAndImage(font, palette);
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
    public int state = -1;
    public int softKeyLeft = -1;
    public int softKeyRight = -1;
    public int titleBarHeight = -1;
    public int lastState;

    public void init()
    {
    }

    public final void layoutForState(int mode)
    {
        state = mode;
        switch (mode)
        {
        case 0:
            x = 0;
            y = titleBarHeight == -1 ? 0 : StateManager.headerHeight;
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

    public void handleCommand(int keyCode)
    {
    }

    public void update()
    {
    }

    public void onHide()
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

    public void onTimer(int timerId)
    {
    }

    public void onResume()
    {
    }

    public void handlePointer()
    {
    }

    public void handlePointerPressed(int x, int y)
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

    public BaseState()
    {
        init();
    }

    public static void showAlert(String message, int type)
    {
        MainMIDlet.instance.showTextBox("", message, 2048, type);
        Display.getDisplay(MainMIDlet.instance).setCurrent(MainMIDlet.instance.textBox);
    }

    public final void paintBackground(Graphics g)
    {
        if (AppUtil.tileWidth == -1)
        {
            AppUtil.tileWidth = TextRenderer.images[3].getWidth();
            AppUtil.tileHeight = TextRenderer.images[3].getHeight();
        }
        g.setClip(x, y, width, height);
        int yy = 0;
        while (yy < width)
        {
            int xx = 0;
            while (xx < height)
            {
                g.drawImage(TextRenderer.images[3], x + yy, y + xx, 0);
                xx += AppUtil.tileHeight;
            }
            yy += AppUtil.tileWidth;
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

    public final void paintTiled(Graphics g, int rx, int ry, int rw, int rh)
    {
        g.setClip(rx, ry, rw, rh);
        int yy = 0;
        while (yy < width)
        {
            int xx = 0;
            while (xx < height)
            {
                g.drawImage(TextRenderer.images[3], x + yy, y + xx, 0);
                xx += AppUtil.tileHeight;
            }
            yy += AppUtil.tileWidth;
        }
    }

    public final void drawButton(Graphics g, int y, String label, boolean focused)
    {
        setFont(1);
        int minWidth = measureWidth("Xxxxxxxxxxxxxxxxx") + 20;
        setCursor(focused ? 1 : 0, focused ? 4 : 5);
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
        setCursor(0, 5);
        int labelWidth = measureWidth(label);
        g.setClip(x, this.y, width, height);
        drawText(g, label, x + 10, this.y + y + 5);
        if (focused)
        {
            g.setClip(x, this.y, width, height);
            g.setColor(0x8F1EBB);
            g.fillRect(x + 10, this.y + y + 5 + padding[0] + 1, labelWidth, 1);
        }
    }

    public final void drawOption(Graphics g, int y, String label, String value, boolean highlight)
    {
        setCursor(0, 5);
        int buttonWidth = width - 20;
        int buttonHeight = TextRenderer.images[8].getHeight();
        int buttonOffsetY = (buttonHeight - padding[0]) / 2;
        int buttonY = y + padding[0] + 3;
        PatchRenderer.drawHStrip(g, x + 10, this.y + buttonY, buttonWidth, highlight ? 9 : 8);
        drawText(g, label, x + 10, this.y + y);
        drawTextWidth(g, truncateText(value, buttonWidth - 20), x + width / 2, this.y + buttonY + buttonOffsetY);
    }

    public static byte[] padding = { 0x08, 0x08 };

}
