/*
 * Screen shown once a picture has been sent: it centres text 12 horizontally, a third of the way
 * down the state's area. Fire (5) or the right soft key (6) returns to the main menu through
 * ActionHandler.show. Its state id is taken from StateManager.stateCount in init.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The "sent" message shown after a picture went out; keys 5 and 6 return to the main menu.
 */
public final class AppFinisher extends BaseState
{
    /**
     * Stays -2 until init assigns StateManager.stateCount; finish changes to this id.
     */
    public static int stateId = -2;

    public static void finish()
    {
        StateManager.changeState(stateId);
    }

    public final void init()
    {
        stateId = StateManager.stateCount;
        titleId = 5;
        softKeyLeft = -1;
        softKeyRight = 10;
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
            TextRenderer.setFontAndImage(0, 5);
            // Centred on x + width / 2, at one third of the height below y.
            TextRenderer.drawMultiline(g, TextRenderer.strings[12], x + width / 2, y + height / 3);
        }
    }

    public final void handleKey(int key)
    {
        switch (key)
        {
        case 5:
        case 6:
            ActionHandler.show();
            break;
        }
    }

    public final int getStateId()
    {
        return stateId;
    }

    public final String toString()
    {
        return "" + getClass().getName() + " (id = " + stateId + ")";
    }
}
