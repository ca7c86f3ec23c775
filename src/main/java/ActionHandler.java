/*
 * Main menu state: it draws five centred buttons, moves a wrap-around selection with the up and
 * down keys or a pointer press, and on fire or the left soft key switches to the state tied to the
 * chosen item. paint records each button's top in itemTops, and itemAt hit-tests pointer positions
 * against those tops, so pointer input depends on the last paint. Each selection change calls
 * StateManager.requestLayout.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The main menu: take a photo, choose a photo, help, about, exit.
 */
public final class ActionHandler extends BaseState
{
    /**
     * Stays -2 until init runs and sets it to StateManager.stateCount; show and getStateId pass
     * this value on.
     */
    public static int stateId = -2;
    private static final int ITEM_COUNT = 5;
    // Text ids of the items; strings[0] is never loaded, so "take a photo" is 5.
    private static final int[] ITEM_TEXTS = { 5, 1, 2, 3, 4 };
    /**
     * Static, so the highlighted item (0..4) survives leaving and re-entering the menu.
     */
    private static int selectedIndex;
    /**
     * Filled by paint as offsets from the state's y; itemAt adds y back.
     */
    private static int[] itemTops = new int[ITEM_COUNT];

    public final void init()
    {
        stateId = StateManager.stateCount;
        titleId = 5;
        softKeyLeft = 11;
        softKeyRight = 8;
        layoutForState(0);
    }

    /**
     * Brings the menu up; when it is in the history, the history pops back to it.
     */
    public static void show()
    {
        StateManager.changeState(stateId);
    }

    public final void paint(Graphics g)
    {
        if (needsLayout)
        {
            // Each flag is cleared before its work, so a request made during relayout or drawing
            // is not lost.
            needsLayout = false;
            relayout();
        }
        if (needsRedraw)
        {
            needsRedraw = false;
            paintBackground(g);
            // Must match itemAt. Example: a 20 px image gives 22 px buttons, 110 px for five; with
            // height 200, top = (200 - 110) / 2 = 45, so the buttons start at 45, 67, 89, 111 and
            // 133.
            int buttonHeight = TextRenderer.images[6].getHeight() + 2;
            int top = (height - buttonHeight * ITEM_COUNT) / 2;
            for (int i = 0; i < ITEM_COUNT; i++)
            {
                drawButton(g, top, TextRenderer.strings[ITEM_TEXTS[i]], selectedIndex == i);
                itemTops[i] = top;
                top += buttonHeight;
            }
        }
    }

    public final void handleKey(int key)
    {
        switch (key)
        {
        case 1:
            // Adding ITEM_COUNT keeps the left side non-negative, because Java's % can return a
            // negative result: from 0, (0 + 5 - 1) % 5 = 4.
            selectedIndex = (selectedIndex + ITEM_COUNT - 1) % ITEM_COUNT;
            StateManager.requestLayout();
            break;
        case 2:
            // Wraps from the last item back to the first: (4 + 1) % 5 = 0.
            selectedIndex = (selectedIndex + 1) % ITEM_COUNT;
            StateManager.requestLayout();
            break;
        // Fire (5) and the left soft key (7) both choose the selected item.
        case 5:
        case 7:
            switch (selectedIndex)
            {
            case 0:
                StateManager.changeState(CameraScreen.screenId);
                break;
            case 1:
                StateManager.changeState(Transition.stateId);
                break;
            case 2:
                MessageState.show();
                break;
            case 3:
                ScrollScreen.refresh();
                break;
            // Item 4 and any other index go to Screen.screenId, the same target as the right soft
            // key (6) below.
            default:
                StateManager.changeState(Screen.screenId);
            }
            break;
        case 6:
            StateManager.changeState(Screen.screenId);
            break;
        }
    }

    /**
     * A press on an item selects it.
     */
    public final void onPointerPress()
    {
        int i = itemAt(TextRenderer.instance.pointerY);
        if (i != -1)
        {
            selectedIndex = i;
            StateManager.requestLayout();
        }
    }

    /**
     * A release on the selected item chooses it.
     */
    public final void onPointerRelease()
    {
        int i = itemAt(TextRenderer.instance.pointerY);
        if (i != -1 && i == selectedIndex)
        {
            // Chooses through StateManager with key 5, the code handleKey treats as choose. A
            // release on a different item than the one pressed does nothing.
            StateManager.dispatchKeyPress(5);
        }
    }

    /**
     * Returns the index whose band [y + top, y + top + buttonHeight) contains pointerY, or -1 when
     * there is none.
     */
    private int itemAt(int pointerY)
    {
        int buttonHeight = TextRenderer.images[6].getHeight() + 2;
        for (int i = 0; i < ITEM_COUNT; i++)
        {
            if (pointerY >= y + itemTops[i] && pointerY < y + itemTops[i] + buttonHeight)
            {
                return i;
            }
        }
        return -1;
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
