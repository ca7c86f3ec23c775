/*
 * Loads images, fonts and language data on a background thread while the screen paints a tiled
 * background. update starts the thread that runs run. run loads image 78 first and then repaints,
 * so paint has its background tile before the slower font and cache setup. After that it reads the
 * "Languages" application property and hands the value either to LanguageMenu or to LoadingScreen,
 * with state transitions turned off during that step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen2 extends BaseState implements Runnable {
    public static int stateId;
    /**
     * Incremented once after the first three images and once per font, so it reaches 4 when run
     * completes.
     */
    private int loadedSteps;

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
        // Holds -2 until init gives this state its real id.
        stateId = -2;
    }

    public final void init() {
        // The id is whatever StateManager.stateCount holds when init runs.
        stateId = StateManager.stateCount;
        titleId = -1;
        softKeyLeft = -1;
        softKeyRight = -1;

        layoutForState(0);
    }

    /**
     * Implementation of Runnable interface. This method is run in a separate thread to allow other drawing to happen while the
     * loading proceeds.
     */
    public final void run() {
        TextRenderer.loadImage(78);
        TextRenderer.loadImage(3);
        TextRenderer.loadImage(94);
        loadedSteps++;

        // Requests a frame as soon as image 78 is available, so the background appears while the
        // fonts still load.
        AppUtil.canvas.repaint();

        for (int i = 0; i < 3; i++) {
            TextRenderer.initFonts(i);
            loadedSteps++;
        }

        TextRenderer.loadImage(4);
        TextRenderer.loadImage(5);
        TextRenderer.loadImage(6);
        TextRenderer.loadImage(7);
        TextRenderer.loadImage(102);

        TextRenderer.instance.initCache();
        TextRenderer.instance.init();

        // Turned off for the language step and back on right after it.
        StateManager.transitionDisabled = true;

        String languages = MainMIDlet.instance.getAppProperty("Languages");
        // With no property set, "ru" is used as the only language.
        if (languages == null) languages = "ru";

        // A comma marks a list, for example "ru,en", which goes to LanguageMenu; a single code
        // such as "ru" is set directly.
        if (languages.indexOf(",") != -1) {
            LanguageMenu.loadLanguages(languages);
        } else {
            LoadingScreen.setLanguage(languages);
        }

        StateManager.transitionDisabled = false;
    }

    /**
     * Starts the loading thread.
     */
    public final void update() {
        // Every call starts another thread running run.
        new Thread(this).start();
    }

    /**
     * Renders the loading screen by tiling image 78 over the whole screen.
     *
     * @param g The Graphics context for drawing
     */
    public final void paint(Graphics g) {
        int sw = StateManager.screenWidth;
        int sh = StateManager.screenHeight;

        // paint can run before anything is loaded, so the array is created here, sized to
        // imagePaths, to make the index 78 lookup possible; its slots stay null until loaded.
        if (TextRenderer.images == null) {
            int len = TextRenderer.imagePaths.length;
            if (TextRenderer.images == null) {
                TextRenderer.images = new Image[len];
            }
        }

        try {
            // Nothing is drawn until run has loaded image 78.
            if (TextRenderer.images[78] == null) return;

            int tw = TextRenderer.images[78].getWidth();
            int th = TextRenderer.images[78].getHeight();

            // tile the background image over the whole screen
            g.setClip(0, 0, sw, sh);
            // With a 240-pixel-wide screen and a 64-pixel tile, columns start at 0, 64, 128 and
            // 192, and the clip cuts off the last one.
            for (int x = 0; x < sw; x += tw) {
                for (int y = 0; y < sh; y += th) {
                    g.drawImage(TextRenderer.images[78], x, y, 0);
                }
            }
        } catch(Exception e) {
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
