/*
 * Shows a sending message with cycling dots while a thread hands ImageCompressScreen.encodedImage,
 * with the phone number and subject from MmsSettings, to MmsSender. The thread starts on the first
 * paint at x 0 and polls MmsSender.sending every 100 ms. Then, only if this state is still
 * current, it finishes the app when the status is 0 or shows error 30 otherwise. Key 6 opens
 * MmsSettings without stopping the thread.
 */
import javax.microedition.lcdui.Graphics;

public final class MmsSendState extends BaseState implements Runnable {
    public static int stateId;

    /**
     * True once the send thread has started for this visit; onEnter resets it.
     */
    private boolean initialized;

    static {
        byte[] defaultSize = {8, 8};
        byte[] defaultKeys = {-1, -1};
        byte[] defaultOffsets = {5, 6};
        String[] imageFiles = {"/aa.png", "/ab.png", "/ac.png", "/ad.png", "/ae.png", "/af.png", "/ag.png", "/ah.png",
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
        // Stays -2 until init assigns the real slot from StateManager, so a call to show before
        // init passes -2.
        stateId = -2;
    }

    private static int measureText(int stringIndex) {
        return TextRenderer.getStringWidth(stringIndex);
    }

    private static void setFontAndImage(int fontIndex, int imageIndex) {
        TextRenderer.setFontAndImage(fontIndex, imageIndex);
    }

    public final void init() {
        stateId = StateManager.stateCount;
        titleId = 5;
        softKeyLeft = -1;
        softKeyRight = 10;
        active = true;
        layoutForState(0);
    }

    /**
     * Reached from ImageEncodeState once encoding is done; it switches to whatever id init stored.
     */
    public static void show() {
        StateManager.changeState(stateId);
    }

    public final void run() {
        try {
            new StringBuffer().append("StateSendMMS.phoneNumber = ").append(MmsSettings.phoneNumber).toString();
            new StringBuffer().append("StateSendMMS.subject = ").append(MmsSettings.subject).toString();
            new StringBuffer().append("StateSavingForMMS.encodedImage = ").append(ImageEncodeState.encodedImage).toString();
            new StringBuffer().append("StateFrameSavingForMMS.encodedImage = ").append(ImageCompressScreen.encodedImage).toString();
            // The bytes sent come from ImageCompressScreen.encodedImage;
            // ImageEncodeState.encodedImage appears only in the log line above.
            MmsSender.send(MmsSettings.phoneNumber, MmsSettings.subject, ImageCompressScreen.encodedImage);
            // There is no timeout: the loop waits for as long as sending stays true.
            while (MmsSender.sending) {
                AppUtil.sleep(100L);
            }
            // If the user has moved to another state meanwhile, the outcome is dropped, so it
            // doesn't pull them back.
            if (StateManager.stateIndex == stateId) {
                if (MmsSender.status != 0) {
                    ErrorScreen.showError(30);
                } else {
                    AppFinisher.finish();
                }
            }
        } catch (Exception e) {
            // Exceptions follow the same rule: only the current state shows the error.
            if (StateManager.stateIndex == stateId) {
                ErrorScreen.showErrorMessage(TextRenderer.strings[30]);
            } else {
                new StringBuffer().append("Error sending MMS: ").append(e).toString();
            }
        }
    }

    public final void onEnter(int previousStateId) {
        new StringBuffer().append("StateSaving.onInit(").append(previousStateId).append(")").toString();
        // Reset so that each entry into the state sends again.
        initialized = false;
    }

    public final void paint(Graphics g) {
        if (super.needsLayout) {
            super.needsLayout = false;
            relayout();
        }
        if (super.needsRedraw) {
            super.needsRedraw = false;
            paintBackground(g);
            int phase = (int) ((System.currentTimeMillis() / 500L) % 3L);
            String dots;
            if (phase == 0) {
                dots = ".";
            } else if (phase == 1) {
                dots = "..";
            } else {
                dots = "...";
            }
            setFontAndImage(0, 5);
            // Measured so the message and its dots can be centred.
            int textWidth = measureText(18);
            drawText(g, new StringBuffer().append(TextRenderer.strings[18]).append(dots).toString(), x + ((width - textWidth) / 2), y + (height / 3));
            // Asks for another paint, so the dots keep moving.
            requestRedraw();
        }
        // Starts at most one send thread per visit.
        if (super.x == 0 && !initialized) {
            initialized = true;
            new Thread(this).start();
        }
    }

    public final void handleKey(int i) {
        switch (i) {
            case 6:
                // The send thread keeps running; once the state changes, its result is ignored by
                // the state check.
                MmsSettings.open();
                break;
            default:
                break;
        }
    }

    public final int getStateId() {
        return stateId;
    }

    public final String toString() {
        return new StringBuffer().append("").append(getClass().getName()).append(" (id = ").append(stateId).append(")").toString();
    }
}
