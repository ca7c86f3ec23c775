/*
 * Shows one text string (TextRenderer.strings[44] with "§" in front), wrapped to the screen width
 * inside a ScrollBar that can be scrolled by key or pointer drag. init must run before update,
 * because update sizes the ScrollBar from the stored instance. update must run before paint or
 * input, because it creates the label those methods use. labelReady is set once that is done. Keys
 * 5 and 7 go to GameOverState, and key 6 goes back.
 */
import javax.microedition.lcdui.Graphics;

public final class Screen extends BaseState
{
    private static String wrapText(String s, int width)
    {
        return TextRenderer.wrapString(s, width);
    }
    
    private static void setFontAndImage(int fontIndex, int imageIndex)
    {
        TextRenderer.setFontAndImage(fontIndex, imageIndex);
    }
    public static int screenId = -2;

    public static boolean labelReady;
    public static String labelText;
    private static ScrollBar label;
    private static Screen instance;

    public final void init()
    {
        // Unlike the id guard in BluetoothScanner, the id is reassigned on every init.
        screenId = StateManager.stateCount;
        instance = this;
        titleId = 5;
        softKeyLeft = 13;
        softKeyRight = 10;
        active = true;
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
            label.draw(g, x + 10, y);
        }
    }

    public final void update()
    {
        labelText = "§" + TextRenderer.strings[44];

        int arrowWidth = TextRenderer.images[98].getWidth();
        // Leaves room for the side margins and the arrow image. For example, a screen width of 240
        // with an 8-pixel arrow gives 240 - 20 - 8 - 1 = 211.
        int maxLabelWidth = StateManager.screenWidth - 20 - arrowWidth - 1;
        setFontAndImage(0, 5);
        labelText = wrapText(labelText, maxLabelWidth);
        label = new ScrollBar(labelText, instance.width - 10, instance.height);

        labelReady = true;
    }

    public final void onPointerPress()
    {
        label.beginDrag();
    }

    public final void onPointerDrag(int dx, int dy)
    {
        label.dragTo(dy);
    }

    public final void handleKey(int key)
    {
        // Every key reaches the ScrollBar first, including the keys that then leave the screen.
        label.scroll(key);
        switch (key)
        {
            case 5:
            case 7:
                StateManager.changeState(GameOverState.stateId);
                break;

            case 6:
                StateManager.goBack();
                break;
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
