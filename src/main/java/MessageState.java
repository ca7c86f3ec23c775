/*
 * Shows a scrollable help message as one of StateManager's states. show() builds the wrapped text
 * and its ScrollBar, then switches to this state. relayout() rebuilds both after a layout change.
 * Pointer and key input go to that shared box, and keys 5 and 6 return through the history. The
 * box and the instance are static, so init() must have run before buildLabel() reads the
 * instance's width and height.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageState extends BaseState
{
    /**
     * Holds -2 until init() assigns this state's slot number.
     */
    public static int stateId;
    private static MessageState instance;
    public static String helpText;
    private static ScrollBar messageBox;
    
    private static String wrapText(final String text, final int maxWidth) {
        return TextRenderer.wrapString(text, maxWidth);
    }
    
    private static void setFontAndImage(final int fontIndex, final int imageIndex) {
        TextRenderer.setFontAndImage(fontIndex, imageIndex);
    }
    
    public static void show() {
        MessageState.buildLabel();
        StateManager.changeState(MessageState.stateId);
    }
    
    /**
     * Returns early, keeping the previous text and box, until the image table and image 98 exist.
     * The wrap width leaves 10 pixels of margin on each side, plus the width of image 98 and one
     * pixel. For a 240-pixel screen and a 16-pixel image, that gives 240 - 10 - 10 - 16 - 1 = 203.
     */
    private static void buildLabel() {
        if (TextRenderer.images == null) {
            return;
        }
        if (TextRenderer.images[98] == null) {
            return;
        }
        MessageState.helpText = new StringBuffer().append("\u00a7").append(TextRenderer.strings[74]).toString();
        final int max = StateManager.screenWidth - 10 - 10 - TextRenderer.images[98].getWidth() - 1;
        setFontAndImage(0, 5);
        MessageState.helpText = wrapText(MessageState.helpText, max);
        // The box is 10 pixels narrower than the state, matching the 10-pixel offset that paint()
        // draws it at.
        MessageState.messageBox = new ScrollBar(MessageState.helpText, MessageState.instance.width - 10, MessageState.instance.height);
    }
    
    public final void relayout() {
        layoutForState(this.state);
        buildLabel();
    }
    
    /**
     * The id is StateManager.stateCount at the time init() runs. Title 70 and right soft key 10
     * are read by StateManager when it paints the header and the soft bar.
     */
    public final void init() {
        MessageState.stateId = StateManager.stateCount;
        MessageState.instance = this;
        this.titleId = 70;
        this.softKeyLeft = -1;
        this.softKeyRight = 10;
        layoutForState(0);
    }
    
    public final void onPointerPress() {
        MessageState.messageBox.beginDrag();
    }
    
    /**
     * Layout and redraw use separate flags, so a frame with neither set paints nothing.
     */
    public final void paint(final Graphics graphics) {
        if (this.needsLayout) {
            this.needsLayout = false;
            this.relayout();
        }
        if (this.needsRedraw) {
            this.needsRedraw = false;
            this.paintBackground(graphics);
            MessageState.messageBox.draw(graphics, this.x + 10, this.y);
        }
    }
    
    public final void onPointerDrag(final int dx, final int dy) {
        MessageState.messageBox.dragTo(dy);
    }
    
    /**
     * Every key reaches the scroll box first, so keys 5 and 6 are also passed to scroll() before
     * the state goes back.
     */
    public final void handleKey(final int key) {
        MessageState.messageBox.scroll(key);
        switch (key) {
            case 5:
            case 6: {
                StateManager.goBack();
                break;
            }
        }
    }
    
    public final int getStateId() {
        return MessageState.stateId;
    }
    
    public final String toString() {
        return new StringBuffer().append("").append(this.getClass().getName()).append(" (id = ").append(MessageState.stateId).append(")").toString();
    }
    
    static {
        MessageState.stateId = -2;
    }
}
