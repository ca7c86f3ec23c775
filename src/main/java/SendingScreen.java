import javax.microedition.lcdui.Graphics;

/**
 * Screen displayed while sending via OBEX. Shows a message with an animated ellipsis and runs the
 * OBEX sending process.
 */
public class SendingScreen extends BaseState implements Runnable
{
        public static int stateId;
        private boolean started;
        private static String url;

        static
        {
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
         * Passes the arguments on to TextRenderer.drawText.
         */
        public static int drawText(Graphics g, String text, int x, int y)
        {
                return TextRenderer.drawText(g, text, x, y);
        }

        /**
         * Returns TextRenderer.getStringWidth for the id, which paint uses as the text width when
         * centring.
         */
        public static int getTextWidth(int textId)
        {
                return TextRenderer.getStringWidth(textId);
        }

        public static void setFontAndImage(int fontIndex, int imageIndex)
        {
                TextRenderer.setFontAndImage(fontIndex, imageIndex);
        }

        /**
         * Initializes the sending screen state and sets up the UI layout.
         */
        public final void init()
        {
                stateId = StateManager.stateCount;
                titleId = 5;
                softKeyLeft = -1;
                softKeyRight = 10;
                // Marked active, with a right soft key set and no left one.
                active = true;

                layoutForState(0);
        }

        /**
         * Stores the OBEX service URL to send to and switches to this screen.
         *
         * @param url The service URL
         */
        public static void showMessage(String url)
        {
                // Stored statically for the sending thread to read, so it must be set before the
                // state change starts the paint that launches that thread.
                SendingScreen.url = url;
                StateManager.changeState(stateId);
        }

        /**
         * Implementation of Runnable interface. Sends via OBEX in a separate thread and waits for the sending to complete.
         * On success, while this screen is still shown, finishes through AppFinisher.
         */
        public void run()
        {
                ObexSender.send(Assets.photoData, Assets.photoName, url);
                // Polls every 100 ms until the sender clears its flag, so the thread blocks for
                // the whole transfer.
                while (ObexSender.sending)
                {
                        AppUtil.sleep(100L);
                }

                // Finishes only on result 0 and only if the user has not moved to another screen
                // meanwhile.
                if (ObexSender.resultCode == 0 && StateManager.stateIndex == stateId)
                {
                        AppFinisher.finish();
                }
        }

        /**
         * Clears the started flag so the sending thread is started again on the next paint.
         *
         * @param command The value passed in
         */
        public final void onEnter(int previousStateId)
        {
                new StringBuffer().append("StateSendingOBEX.onInit(").append(previousStateId).append(")").toString();
                // Lets the next qualifying paint start another send.
                started = false;
        }

        /**
         * Renders the sending screen. Draws text 18 with an animated ellipsis and starts the OBEX
         * sending thread when appropriate.
         *
         * @param g The Graphics context for drawing
         */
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

                        final String ellipsis;
                        // The ellipsis cycles through 1, 2 and 3 dots every 500 ms, advancing only
                        // when a redraw is requested.
                        switch ((int) ((System.currentTimeMillis() / 500) % 3))
                        {
                        case 0: ellipsis = "."; break;
                        case 1: ellipsis = ".."; break;
                        default: ellipsis = "..."; break;
                        }

                        setFontAndImage(0, 5);
                        int textWidth = getTextWidth(18);
                        drawText(g, TextRenderer.strings[18] + ellipsis, x + (width - textWidth) / 2, y + (height / 3));

                        requestRedraw();
                }

                // The send starts only once the screen sits at x == 0, and started keeps repaints
                // from launching a second thread.
                if (x == 0 && !started)
                {
                        started = true;
                        new Thread(this).start();
                }
        }

        /**
         * Handles key input on the sending screen.
         *
         * @param key The key code that was pressed
         */
        public final void handleKey(int key)
        {
                switch (key)
                {
                case 6:
                        ActionHandler.show();
                        break;
                }
        }

        /**
         * Returns the ID of this state.
         *
         * @return The state ID
         */
        public final int getStateId()
        {
                return stateId;
        }

        public String toString() {
                return "" + getClass().getName() + " (id = " + stateId + ")";
        }

}
