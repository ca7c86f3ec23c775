/*
 * Form state with three rows: phone number, subject and a send button. Up and down move the
 * selection with wrap-around; fire, the left soft key or a pointer release chooses a row. A text
 * row opens a TextBox through showTextBox, and setMessage stores the returned text in the row
 * selected at that moment. Send calls ImageCompressScreen.refresh, and the right soft key goes
 * back. Both fields are static, so they keep their text between visits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The MMS form: phone number and subject, each edited in a TextBox, and the send button.
 */
public final class MmsSettings extends BaseState {
    public static int stateId = -2;
    public static String phoneNumber = "";
    public static String subject = "";
    // 0 phone number, 1 subject, 2 send.
    private static int selectedIndex;

    public final void init() {
        stateId = StateManager.stateCount;
        titleId = 11;
        softKeyLeft = 7;
        softKeyRight = 10;
        layoutForState(0);
    }

    public static void open() {
        StateManager.changeState(stateId);
    }

    // One form row: the label, the option strip below it and a gap.
    private static int rowHeight() {
        // Example: a 16 px line and a 20 px strip give 49 px, so the rows start at 10, 59 and 108
        // below y.
        return lineHeights[0] + TextRenderer.images[8].getHeight() + 13;
    }

    public final void paint(Graphics g) {
        if (needsLayout) {
            needsLayout = false;
            relayout();
        }
        if (needsRedraw) {
            needsRedraw = false;
            paintBackground(g);
            drawOption(g, 10, TextRenderer.strings[8], phoneNumber, selectedIndex == 0);
            drawOption(g, 10 + rowHeight(), TextRenderer.strings[9], subject, selectedIndex == 1);
            drawButton(g, 10 + rowHeight() * 2, TextRenderer.strings[10], selectedIndex == 2);
        }
    }

    public final void handleKey(int key) {
        switch (key) {
            case 1:
                // Adding 2 mod 3 steps up with wrap-around: 0 -> 2 -> 1 -> 0.
                selectedIndex = (selectedIndex + 2) % 3;
                StateManager.requestLayout();
                return;
            case 2:
                selectedIndex = (selectedIndex + 1) % 3;
                StateManager.requestLayout();
                return;
            case 5:
            case 7:
                if (selectedIndex == 0) {
                    showTextBox(phoneNumber, TextField.PHONENUMBER);
                } else if (selectedIndex == 1) {
                    showTextBox(subject, TextField.ANY);
                } else {
                    ImageCompressScreen.refresh();
                }
                return;
            case 6:
                StateManager.goBack();
                return;
            default:
                return;
        }
    }

    // The text of the TextBox opened for the selected field.
    public final void setMessage(String text) {
        // Depends on the selection not changing while the TextBox is open; any index other than 0
        // writes the subject.
        if (selectedIndex == 0) {
            phoneNumber = text;
        } else {
            subject = text;
        }
    }

    public final void onPointerRelease() {
        // Example: with 49 px rows, a release 70 px below y gives (70 - 10) / 49 = 1, the subject
        // row.
        int row = (TextRenderer.instance.pointerY - y - 10) / rowHeight();
        // The >= test is needed because integer division truncates toward zero, so offsets of
        // -1..-48 would also give row 0. A release alone selects and chooses.
        if (TextRenderer.instance.pointerY >= y + 10 && row < 3) {
            selectedIndex = row;
            StateManager.dispatchKeyPress(5);
        }
    }

    public final int getStateId() {
        return stateId;
    }

    public final String toString() {
        return new StringBuffer().append("").append(getClass().getName()).append(" (id = ").append(stateId).append(")").toString();
    }
}
