/*
 * A start screen state that paints string 52 centred across its width, one third of the way down,
 * and opens ActionHandler when key 5 or 6 is pressed. Its titleId of 5 makes StateManager draw
 * image 71 in the header instead of a text title.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashState extends BaseState
{
    /**
     * Stays -2 until init() assigns it.
     */
    public static int stateId;
    
    public static void show() {
        StateManager.changeState(SplashState.stateId);
    }
    
    private static int drawStringById(final Graphics graphics, final int stringIndex, final int x, final int y) {
        return TextRenderer.drawMultiline(graphics, TextRenderer.strings[stringIndex], x, y);
    }
    
    private static void setFontAndImage(final int fontIndex, final int imageIndex) {
        TextRenderer.setFontAndImage(fontIndex, imageIndex);
    }
    
    public final void init() {
        SplashState.stateId = StateManager.stateCount;
        this.titleId = 5;
        this.softKeyLeft = -1;
        this.softKeyRight = 10;
        layoutForState(0);
    }
    
    /**
     * For a 240 by 300 area at the origin, the text is anchored at (120, 100).
     */
    public final void paint(final Graphics graphics) {
        if (this.needsLayout) {
            this.needsLayout = false;
            this.relayout();
        }
        if (this.needsRedraw) {
            this.needsRedraw = false;
            this.paintBackground(graphics);
            setFontAndImage(0, 5);
            drawStringById(graphics, 52, this.x + this.width / 2, this.y + this.height / 3);
        }
    }
    
    /**
     * Moves forward to ActionHandler instead of popping the history the way MessageState does.
     */
    public final void handleKey(final int key) {
        switch (key) {
            case 5:
            case 6: {
                ActionHandler.show();
                break;
            }
        }
    }
    
    public final int getStateId() {
        return SplashState.stateId;
    }
    
    public final String toString() {
        return new StringBuffer().append("").append(this.getClass().getName()).append(" (id = ").append(SplashState.stateId).append(")").toString();
    }
    
    static {
        SplashState.stateId = -2;
    }
}
