import javax.microedition.lcdui.Graphics;

public final class ErrorScreen extends BaseState {
    public static int stateId;
    public static ErrorScreen instance;
    public static String errorMessage;

    static {
        // resource tables built here but not used
        byte[] sizes = {8, 8};
        byte[] offsets = {-1, -1};
        byte[] styles = {5, 6};
        String[] imagePaths = {"/aa.png", "/ab.png", "/ac.png", "/ad.png", "/ae.png", "/af.png", "/ag.png", "/ah.png",
                "/ai.png", "/aj.png", "/ak.png", "/al.png", "/am.png", "/an.png", "/ao.png", "/ap.png", "/aq.png",
                "/ar.png", "/as.png", "/at.png", "/au.png", "/av.png", "/aw.png", "/ax.png", "/ay.png", "/az.png",
                "/ba.png", "/bb.png", "/bc.png", "/bd.png", "/be.png", "/bf.png", "/bg.png", "/bh.png", "/bi.png",
                "/bj.png", "/bk.png", "/bl.png", "/bm.png", "/bn.png", "/bo.png", "/bp.png", "/bq.png", "/br.png",
                "/bs.png", "/bt.png", "/bu.png", "/bv.png", "/bw.png", "/bx.png", "/by.png", "/bz.png", "/ca.png",
                "/cb.png", "/cc.png", "/cd.png", "/ce.png", "/cf.png", "/cg.png", "/ch.png", "/ci.png", "/cj.png",
                "/ck.png", "/cl.png", "/cm.png", "/cn.png", "/co.png", "/cp.png", "/cq.png", "/cr.png", "/cs.png",
                "/ct.png", "/cu.png", "/cv.png", "/cw.png", "/cx.png", "/cy.png", "/cz.png", "/da.png", "/db.png",
                "/dc.png", "/dd.png", "/de.png", "/df.png", "/dg.png", "/dh.png", "/di.png", "/dj.png", "/dk.png",
                "/dl.png", "/dm.png", "/dn.png", "/do.png", "/dp.png", "/dq.png", "/dr.png", "/ds.png", "/dt.png",
                "/du.png", "/dv.png", "/dw.png", "/dx.png", "/dy.png"};
        stateId = -2;
    }

    /**
     * Draws multiline text at the specified position. Wrapper delegating to TextRenderer.
     *
     * @param g Graphics context
     * @param text Text to render
     * @param centerX X-coordinate of text center
     * @param startY Y-coordinate where rendering starts
     * @return Value returned by TextRenderer.drawMultiline
     */
    private static int drawMultiline(Graphics g, String text, int centerX, int startY) {
        return TextRenderer.drawMultiline(g, text, centerX, startY);
    }

    /**
     * Wraps text to fit within the specified width. Wrapper delegating to TextRenderer.
     *
     * @param text Text to wrap
     * @param maxWidth Maximum width for text lines
     * @return Wrapped text with line breaks
     */
    private static String wrapText(String text, int maxWidth) {
        return TextRenderer.wrapString(text, maxWidth);
    }

    /**
     * Sets the font and the font image for text rendering. Wrapper delegating to TextRenderer.
     *
     * @param fontIndex Font index
     * @param imageIndex Image slot of the font atlas
     */
    private static void setFontAndImage(int fontIndex, int imageIndex) {
        TextRenderer.setFontAndImage(fontIndex, imageIndex);
    }

    /**
     * Initializes the error screen. Sets up layout for error display with back button.
     */
    public final void init() {
        stateId = StateManager.stateCount;
        // showError reads instance.width, so init must run before any error is shown.
        instance = this;
        titleId = 24;

        softKeyLeft = -1;
        softKeyRight = 10;

        active = true;

        // Cleared here so paint draws no message until one is shown.
        errorMessage = null;

        layoutForState(0);
    }

    /**
     * Renders the error screen with the error message.
     *
     * @param g The Graphics context for drawing
     */
    public final void paint(Graphics g) {
        if (needsLayout) {
            needsLayout = false;
            relayout();
        }

        if (needsRedraw) {
            needsRedraw = false;
            paintBackground(g);

            if (errorMessage != null) {
                setFontAndImage(0, 5);
                drawMultiline(g, errorMessage, x + (width / 2), y + (height / 3));
            }
        }
    }

    /**
     * Shows an error screen with the given text ID.
     *
     * @param textId The ID of the error message to display
     */
    public static void showError(int textId) {
        // Ignored while the error screen is already showing, so the first message is kept.
        if (StateManager.stateIndex == stateId) return;

        errorMessage = TextRenderer.strings[textId];
        // Wrapped with 10 pixels to spare so the text fits inside the screen width.
        errorMessage = wrapText(errorMessage, instance.width - 10);
        
    new StringBuffer().append("Error: ").append(errorMessage).toString();
        
        StateManager.changeState(stateId);
    }

    /**
     * Shows an error screen with the given message.
     *
     * @param message The error message to display
     */
    public static void showErrorMessage(String message) {
        if (StateManager.stateIndex == stateId) return;

    new StringBuffer().append("Error: ").append(message).toString();

        errorMessage = message;
        // Same wrapping as showError, for literal text.
        errorMessage = wrapText(errorMessage, instance.width - 10);
        StateManager.changeState(stateId);
    }

    /**
     * Handles key input for the error screen.
     *
     * @param key The key code that was pressed
     */
    public final void handleKey(int key) {
        switch (key) {
        case 6:
            // When the camera screen is next in history, the back action is used instead of a
            // plain goBack.
            if (StateManager.stateHistory[1] == CameraScreen.instance) {
                ActionHandler.show();
                return;
            }
            StateManager.goBack();
            break;
        }
    }

    /**
     * Returns the ID of this state.
     *
     * @return The state ID
     */
    public final int getStateId() {
        return stateId;
    }

    public final String toString() {
        return "" + getClass().getName() + " (id = " + stateId + ")";
    }

}
