/*
 * Shows a progress message with cycling dots while a background thread scales
 * ThumbnailLoader.thumbnail and JPEG-encodes it. paint starts the thread once the state sits at x
 * 0. run fits the image to at most 360 pixels wide, encodes it at quality 50 into the static
 * encodedImage, and switches to MmsSendState. Key 6 marks the work cancelled and opens
 * MmsSettings; errors go to ErrorScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageEncodeState extends BaseState implements Runnable {
    public static int stateId;

    /**
     * True once the thread is launched for this visit; onEnter resets it.
     */
    private boolean started;
    /**
     * Set by key 6 and checked only after encoding, so an encode already under way still runs to
     * the end.
     */
    private boolean cancelled;
    /**
     * String index that paint draws: 20 on entry, 21 once run begins.
     */
    private int messageIndex;

    public static byte[] encodedImage;
    public static Image compositeImage;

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
        super.active = true;
        layoutForState(0);
    }

    public final void run() {
        try {
            messageIndex = 21;
            compositeImage = ThumbnailLoader.thumbnail;
            new StringBuffer().append("compositeImage = ").append(compositeImage).toString();
            new StringBuffer().append("StateSaving.compositeImage = ").append(ThumbnailLoader.thumbnail).toString();
            // Scales down only: an 800x600 image becomes 360x270, while a 200x150 image keeps its
            // size; a zero width makes the division throw, which ends in the Throwable branch.
            int targetWidth = 360;
            if (compositeImage.getWidth() < 360) {
                targetWidth = compositeImage.getWidth();
            }
            int targetHeight = (compositeImage.getHeight() * targetWidth) / compositeImage.getWidth();
            compositeImage = ImageTools.scaleKeyed(compositeImage, targetWidth, targetHeight);
            // Releases the unscaled image before the encoder allocates its buffers.
            System.gc();
            encodedImage = new JpegEncoder().encode(compositeImage, 50);
            // A cancel during encoding skips the state change but leaves the bytes in
            // encodedImage.
            if (cancelled) {
                return;
            }
            new StringBuffer().append("done - ").append(encodedImage.length).append(" bytes").toString();
            compositeImage = null;
            System.gc();
            MmsSendState.show();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            ErrorScreen.showError(28);
            AppUtil.sleep(200L);
        } catch (Throwable th) {
            ErrorScreen.showErrorMessage(new StringBuffer().append(TextRenderer.strings[25]).append(": ").append(th).toString());
        }
    }

    public final void onEnter(int previousStateId) {
        new StringBuffer().append("StateSaving.onInit(").append(previousStateId).append(")").toString();
        started = false;
        // The first message is shown until run switches it to 21.
        messageIndex = 20;
    }

    public final void paint(Graphics g) {
        if (super.needsLayout) {
            super.needsLayout = false;
            relayout();
        }
        if (super.needsRedraw) {
            super.needsRedraw = false;
            paintBackground(g);
            // Cycles every 1.5 seconds: the first 500 ms of each cycle show one dot, the next 500
            // ms two, and the last 500 ms three.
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
            int textWidth = measureText(messageIndex);
            // Centred horizontally, a third of the way down the state's area.
            drawText(g, new StringBuffer().append(TextRenderer.strings[messageIndex]).append(dots).toString(), x + ((width - textWidth) / 2), y + (height / 3));
            // Asks for another paint, so the dots keep moving.
            requestRedraw();
        }
        // Starting here instead of in onEnter ties the work to the first paint at x 0.
        if (super.x == 0 && !started) {
            started = true;
            cancelled = false;
            new Thread(this).start();
        }
    }

    public final void handleKey(int i) {
        switch (i) {
            case 6:
                cancelled = true;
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
