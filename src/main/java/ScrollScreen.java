/*
 * A scrolling about screen. It shows string 75 with the version inserted in place of "${0}",
 * wrapped to the width left after the margins and the scrollbar. A ScrollBar draws the text and
 * handles key and pointer scrolling. refresh and relayout both rebuild the text and the bar. Keys
 * 5 and 6 return to the previous state.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollScreen extends BaseState
{
    public static int screenId = -2;
    /**
     * Set by init. buildLabel reads its width and height, so init must run first.
     */
    private static ScrollScreen instance;
    public static String aboutText;
    private static ScrollBar scrollBar;
    private static String wrapText(String text, int width)
    {
        return TextRenderer.wrapString(text, width);
    }

    private static void setFontAndImage(int fontIndex, int imageIndex)
    {
        TextRenderer.setFontAndImage(fontIndex, imageIndex);
    }

    public final void init()
    {
        screenId = StateManager.stateCount;
        instance = this;

        // Title bar initialization
        titleId = 71;

        // Soft keys
        softKeyLeft = -1;
        softKeyRight = 10;

        // Layout initialization
        layoutForState(0);
    }

    public final void paint(Graphics g)
    {
        if (needsLayout)
        {
            needsLayout = false;
            relayout();
        }
        if (needsRedraw)
        {
            needsRedraw = false;
            paintBackground(g);
            scrollBar.draw(g, x + 10, y);
        }
    }

    public static void refresh()
    {
        buildLabel();
        StateManager.changeState(screenId);
    }

    private static void buildLabel()
    {
        // Safety check in case images have not been loaded yet
        if (TextRenderer.images == null)
            return;
        // Returns before building anything if the images are not loaded, so scrollBar can still be
        // unset at that point.
        if (TextRenderer.images[98] == null)
            return;

        // Create text for the primary area
        aboutText = "§" + TextRenderer.strings[75];
        aboutText = AppUtil.replace(aboutText, "${0}", AppUtil.getVersion());

        // Find out the available screen width
        int maxTextWidth = StateManager.screenWidth - 20;
        int scrollbarWidth = TextRenderer.images[98].getWidth();
        maxTextWidth -= scrollbarWidth + 1;

        // Limit text to the available screen width
        setFontAndImage(0, 5);
        aboutText = wrapText(aboutText, maxTextWidth);

        // Create a scrollbar
        scrollBar = new ScrollBar(aboutText, instance.width - 10, instance.height);
        scrollBar = new ScrollBar(aboutText, instance.width - 10, instance.height);
    }

    public final void relayout()
    {
        // Change layout attributes
        layoutForState(this.state);

        // Recreate drawables
        buildLabel();
    }

    public final void onPointerPress()
    {
        scrollBar.beginDrag();
    }

    public final void onPointerDrag(int dx, int dy)
    {
        scrollBar.dragTo(dy);
    }

    public final void handleKey(int keyCode)
    {
        {
            // Every key reaches the bar first. Only codes 1 and 2 scroll, and the others fall
            // through to the switch.
            scrollBar.scroll(keyCode);
            switch (keyCode)
            {
            case 5:
            case 6:
                 StateManager.goBack();
                break;

            }
        }
    }

    public final int getStateId()
    {
        return screenId;
    }

    public final String toString()
    {
        return "" + getClass().getName() + " (id = " + screenId + ")";
    }
}
