/*
 * Runs the start menu: two or three centred buttons under an icon, with the middle button present
 * only when StateManager reports Bluetooth, plus a wrapped title on large portrait screens.
 * Selection and geometry sit in static fields, so enterWithTitle can set the title and switch to
 * this state without an instance. paint records each button's y in optionY, and onPointerRelease
 * hit-tests taps against those values. Keys move the selection with wrap-around and activate the
 * chosen entry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuState extends BaseState
{
    private static int selectedIndex;
    private static int optionCount;
    private static int[] optionY;
    private static Image icon;
    private static final boolean hasBluetooth = StateManager.hasBluetooth();

    private static int drawMultiline(Graphics g, String text, int x, int y)
    {
        return TextRenderer.drawMultiline(g, text, x, y);
    }

    private static int countLines(String text)
    {
        return TextRenderer.countLines(text);
    }

    private static String wrapText(String text, int maxWidth)
    {
        return TextRenderer.wrapString(text, maxWidth);
    }

    /**
     * Height is the number of lines times the line height, plus the font's extra spacing between
     * lines: three lines in font 0 give 3 × 8 + 2 × 5 = 34.
     */
    private static int measureHeight(String text)
    {
        int nrLines = countLines(text);
        return lineHeights[TextRenderer.fontIndex] * nrLines + extraSpacing[TextRenderer.fontIndex] * (nrLines - 1);
    }

    private static void setFontAndImage(int fontIndex, int imageIndex)
    {
        TextRenderer.setFontAndImage(fontIndex, imageIndex);
    }

    public final void init()
    {
        // The id is taken from StateManager.stateCount when an instance is built; until then
        // stateId stays -2, which is the value enterWithTitle would switch to.
        stateId = StateManager.stateCount;
        titleId = 5;
        softKeyLeft = 7;
        softKeyRight = 10;
        layoutForState(0);
        optionCount = 1;
        selectedIndex = 0;
        if (hasBluetooth)
        {
            optionCount++;
        }
        optionCount++;
        optionY = new int[optionCount];
    }

    public final void paint(Graphics g)
    {
        if (needsLayout)
        {
            needsLayout = false;
            requestRedraw();
        }
        if (needsRedraw)
        {
            needsRedraw = false;
            paintBackground(g);
            setFontAndImage(0, 5);
            if (TextRenderer.images[96] == null)
            {
                TextRenderer.loadImage(96);
            }
            // Falls back to image 96 when enterWithTitle found no title image.
            if (icon == null)
            {
                icon = TextRenderer.images[96];
            }
            int titleWidth = icon.getWidth();
            int titleHeight = icon.getHeight();
            int buttonHeight = TextRenderer.images[6].getHeight() + 2;
            String titleText = wrapText(TextRenderer.strings[43] + title, width - 15);
            int spacing;
            // On large portrait screens the spare height is split into four gaps around the icon,
            // the title text and the button block; otherwise it is split into three gaps. For
            // example, height 300, three 30 px buttons and a 100 px icon give (300 - 90 - 100) / 3
            // = 36.
            if (AppUtil.isLarge() && StateManager.screenHeight > StateManager.screenWidth)
            {
                spacing = (height - buttonHeight * optionCount - measureHeight(titleText) - titleHeight) / 4;
            }
            else
            {
                spacing = (height - buttonHeight * optionCount - titleHeight) / 3;
            }
            int centerX = width / 2;
            int offset = spacing;
            int buttonIndex = 0;
            g.drawImage(icon, x + (width - titleWidth) / 2, y + offset, 0);
            offset += titleHeight + spacing;
            if (AppUtil.isLarge() && StateManager.screenHeight > StateManager.screenWidth)
            {
                drawMultiline(g, titleText, x + centerX, y + offset);
                offset += measureHeight(titleText) + spacing;
            }
            drawButton(g, offset, TextRenderer.strings[56], selectedIndex == buttonIndex);
            // Offsets are relative to the area's top, as drawButton expects; with the numbers
            // above the buttons land at 172, 202 and 232.
            optionY[buttonIndex++] = offset;
            if (hasBluetooth)
            {
                offset += buttonHeight;
                drawButton(g, offset, TextRenderer.strings[57], selectedIndex == buttonIndex);
                optionY[buttonIndex++] = offset;
            }
            offset += buttonHeight;
            drawButton(g, offset, TextRenderer.strings[58], selectedIndex == buttonIndex);
            optionY[buttonIndex++] = offset;
        }
    }

    public static void enterWithTitle(String title)
    {
        selectedIndex = 0;
        MenuState.title = title;
        icon = Assets.titleImage;
        if (icon != null)
        {
            // Scales to 40% of the screen height, e.g. 128 px on a 320 px screen.
            icon = ImageTools.scaleToHeight(icon, StateManager.screenHeight * 4 / 10);
        }
        StateManager.changeState(stateId);
    }

    public final void unload()
    {
        TextRenderer.images[96] = null;
        System.gc();
    }

    public final void handleKey(int keyCode)
    {
        switch (keyCode)
        {
        case 1:
            // Wrap-around: with three options, up from 0 gives (0 + 3 - 1) % 3 = 2, and down from
            // 2 gives (2 + 3 + 1) % 3 = 0.
            selectedIndex = (selectedIndex + optionCount - 1) % optionCount;
            requestLayout();
            AppUtil.needsRepaint = true;
            return;
        case 2:
            selectedIndex = (selectedIndex + optionCount + 1) % optionCount;
            requestLayout();
            AppUtil.needsRepaint = true;
            break;
        case 5:
        case 7:
            // Every branch below returns, so activation never falls through into case 6.
            switch (selectedIndex)
            {
            case 0:
                ActionHandler.show();
                return;
            default:
                if (hasBluetooth && selectedIndex == 1)
                {
                    // Any failure to find or create the class is swallowed, and the menu stays
                    // current.
                    try
                    {
                        // the extra option's state is loaded by class name
                        BaseState b = (BaseState) Class.forName("BluetoothScanner").newInstance();
                        StateManager.changeState(b.getStateId());
                        return;
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
                // Reached for the last option, which is index 1 without Bluetooth or index 2 with
                // it.
                MmsSettings.open();
                return;
            }
        case 6:
            ActionHandler.show();
            return;
        }
    }

    public final void onPointerRelease()
    {
        // Hit rows are lineHeights[0] + 22 px tall, which is 30 px with the default 8, measured
        // down from each recorded button offset.
        int buttonHeight = lineHeights[0] + 20 + 2;
        for (int i = 0; i < optionCount; i++)
        {
            if (TextRenderer.instance.pointerY >= y + optionY[i] && TextRenderer.instance.pointerY < y + optionY[i] + buttonHeight)
            {
                selectedIndex = i;
                requestLayout();
                // Key code 5 is the one handleKey treats as activation, so a tap both selects and
                // triggers the button.
                StateManager.dispatchKeyPress(5);
            }
        }
    }

    public static int stateId = -2;

    public final int getStateId()
    {
        return stateId;
    }

    public static String title;
    /**
     * These hide BaseState.lineHeights inside this class; measureHeight and onPointerRelease read
     * these values.
     */
    public static byte[] lineHeights = { 0x08, 0x08 };
    public static byte[] extraSpacing = { 0x05, 0x06 };

    public final String toString()
    {
        return "" + this.getClass().getName() + " (id = " + stateId + ")";
    }

}
