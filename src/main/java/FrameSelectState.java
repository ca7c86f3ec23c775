/*
 * Loads a table of built-in frames from the "/frames.bin" resource and shows their thumbnails in a
 * selectable ImageGrid. update builds the grid and starts run on a new thread, which loads
 * thumbnails into TextRenderer image slots 13, 16, 19 and onward, adds each to the grid and ends
 * with a "moreButton" entry. Choosing that entry queues a server request, and parseFrameList
 * appends the JSON reply after the built-in frames. Choosing a frame stores its index, frees the
 * thumbnails and opens LoadingScreen3. Frame sizes, URLs and lock groups live in static arrays
 * indexed by frame number.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class FrameSelectState extends BaseState implements Runnable {
    public static int stateId;
    public static FrameSelectState instance;
    public ImageGrid frameMenu;

    /**
     * Lock group per frame index; onRestore writes 0 into every entry of the chosen group, and
     * entries are also forced to 0 when TextRenderer.keepStoredState is false.
     */
    public static int[] frameLockGroups;
    /**
     * These arrays have a fixed size of 64; a larger frame count from the file would overflow
     * them, and server frames past 64 are not added.
     */
    public static int[] frameWidths;
    public static int[] frameHeights;
    /**
     * Only server frames get a URL here; built-in indexes stay null.
     */
    public static String[] frameUrls;
    /**
     * Grid index of the frame last chosen in handleKey.
     */
    public static int selectedIndex;
    /**
     * Frames known right now: run sets it from the resource count, and parseFrameList grows it
     * past builtInFrameCount.
     */
    public static int frameCount;
    /**
     * Once true, later server lists keep the lock groups already stored, so groups cleared by
     * onRestore are not overwritten by a new list.
     */
    public static boolean framesLoaded;
    /**
     * Count read by loadFrameLocks; server frames are stored starting at this index.
     */
    public static int builtInFrameCount;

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
        // Stays -2 until init assigns the state slot.
        stateId = -2;
    }

    public final void init() {
        instance = this;
        // Takes the current StateManager.stateCount as this state's id, which goBack and
        // getStateId later return.
        stateId = StateManager.stateCount;
        titleId = 6;
        softKeyLeft = 7;
        softKeyRight = 10;
        layoutForState(0);
    }

    /**
     * Runs only while frameLockGroups is null. The resource holds a count byte, then one
     * lock-group byte per frame, then a 16-bit width and a 16-bit height per frame.
     */
    public static void loadFrameLocks() {
        if (frameLockGroups == null) {
            DataInputStream dataInputStream = null;
            InputStream resource = null;
            try {
                resource = new Object().getClass().getResourceAsStream("/frames.bin");
                dataInputStream = new DataInputStream(resource);
                // read returns one unsigned byte, or -1 at end of stream, in which case neither
                // loop runs.
                frameCount = dataInputStream.read();
                frameLockGroups = new int[64];
                new StringBuffer().append("numFrames = ").append(frameCount).toString();
                for (int i = 0; i < frameCount; i++) {
                    frameLockGroups[i] = dataInputStream.read();
                    if (!TextRenderer.keepStoredState) {
                        frameLockGroups[i] = 0;
                    }
                    new StringBuffer().append("initFrameLocks.lockGroups[").append(i).append("] = ").append(frameLockGroups[i]).toString();
                }
                frameWidths = new int[64];
                frameHeights = new int[64];
                frameUrls = new String[64];
                int index = 0;
                while (true) {
                    if (index >= frameCount) {
                        break;
                    }
                    // readShort reads a signed big-endian 16-bit value.
                    frameWidths[index] = dataInputStream.readShort();
                    frameHeights[index] = dataInputStream.readShort();
                    index++;
                }
                // Set only after the whole table was read.
                builtInFrameCount = frameCount;
            } catch (Exception e) {
                // On failure the arrays may be partly filled and builtInFrameCount stays
                // unchanged.
                new StringBuffer().append("Error reading locks, ").append(e).toString();
            } finally {
                AppUtil.closeStream(dataInputStream);
                AppUtil.closeStream(resource);
            }
        }
    }

    /**
     * The grid keeps a 5-pixel margin above and below, the same size update gives it.
     */
    public final void relayout() {
        layoutForState(state);
        if (frameMenu != null) {
            frameMenu.setSize(width, (height - 5) - 5);
        }
    }

    /**
     * Reads just the count byte again, and returns -1 when the resource can't be read.
     */
    private static int readFrameCount() {
        int num = -1;
        DataInputStream dataInputStream = null;
        InputStream resource = null;
        try {
            resource = new Object().getClass().getResourceAsStream("/frames.bin");
            dataInputStream = new DataInputStream(resource);
            num = dataInputStream.read();
        } catch (Exception e) {
            new StringBuffer().append("Error reading locks, ").append(e).toString();
        } finally {
            AppUtil.closeStream(dataInputStream);
            AppUtil.closeStream(resource);
        }
        return num;
    }

    public final void run() {
        // A frame chosen meanwhile clears frameMenu on the UI thread, so this thread keeps its own.
        ImageGrid menu = frameMenu;
        // With -1, the loop bound 13 + (-3) = 10 is below 13, so only the moreButton is added.
        frameCount = readFrameCount();
        new StringBuffer().append("numFrames = ").append(frameCount).toString();
        int i = 13;
        // Thumbnail slots are 3 apart starting at 13: with 4 frames, the loop loads slots 13, 16,
        // 19 and 22.
        while (i < 13 + (frameCount * 3)) {
            TextRenderer.loadImage(i);
            if (TextRenderer.images[i] != null) {
                // Images narrower than 5 pixels are dropped and their slot nulled instead of being
                // shown.
                if (TextRenderer.images[i].getWidth() < 5) {
                    TextRenderer.images[i] = null;
                    new StringBuffer().append("invalid frame #").append(i).toString();
                } else {
                    menu.addImage(TextRenderer.images[i]);
                    // A layout and repaint after each image lets the grid fill in as thumbnails
                    // arrive.
                    StateManager.requestLayout();
                    AppUtil.canvas.repaint();
                }
            }
            i += 3;
        }
        // handleKey recognises this entry by its "moreButton" label.
        menu.addPath("moreButton");
        StateManager.requestLayout();
    }

    public final void paint(Graphics g) {
        if (needsLayout) {
            needsLayout = false;
            relayout();
        }
        if (super.needsRedraw) {
            super.needsRedraw = false;
            paintBackground(g);
            if (frameMenu != null) {
                frameMenu.paint(g);
            }
        }
    }

    public static void goBack() {
        StateManager.changeState(stateId);
    }

    /**
     * Each call makes a new grid and starts another loader thread.
     */
    public final void update() {
        frameMenu = new ImageGrid(this, 0, 5, width, (height - 5) - 5);
        frameMenu.selectionMode = true;
        frameMenu.moreText = TextRenderer.strings[80];
        new Thread(this).start();
    }

    /**
     * Frees thumbnail slots 13 to 70 in steps of 3, twenty slots in all, and drops the grid before
     * the next state loads the large picture.
     */
    private void clearMenu() {
        for (int i = 13; i <= 70; i += 3) {
            TextRenderer.images[i] = null;
        }
        if (frameMenu != null) {
            frameMenu.clear();
        }
        frameMenu = null;
        System.gc();
    }

    public final void handleKey(int i) {
        // Every key goes to the grid first, so arrow keys move the selection before the switch
        // acts.
        if (frameMenu != null) {
            frameMenu.moveSelection(i);
        }
        switch (i) {
            // Keys 5 and 7 select; key 6 goes back.
            case 5:
            case 7:
                if (frameMenu != null) {
                    if ("moreButton".equals(frameMenu.labels[frameMenu.selectedIndex])) {
                        // Switching moreText to string 81 marks the request as sent, so pressing
                        // again doesn't queue a second one.
                        if (!TextRenderer.strings[81].equals(frameMenu.moreText)) {
                            frameMenu.moreText = TextRenderer.strings[81];
                            TextRenderer.instance.enqueue(new StringBuffer().append("http://app.example/getFrames?").append(TextRenderer.buildStatsQuery()).toString(), true);
                        }
                    } else {
                        // The large picture sits two slots below the frame's thumbnail slot
                        // (13 + 3n - 2).
                        int frameImageSlot = 11 + (frameMenu.selectedIndex * 3);
                        // Stored before clearMenu, which sets frameMenu to null.
                        selectedIndex = frameMenu.selectedIndex;
                        clearMenu();
                        LoadingScreen3.frameImageSlot = frameImageSlot;
                        LoadingScreen3.show();
                    }
                }
                StateManager.requestLayout();
                AppUtil.canvas.repaint();
                return;
            case 6:
                StateManager.goBack();
                return;
            default:
                return;
        }
    }

    public final void onRestore() {
        // Needs frameMenu and the arrays from loadFrameLocks; every frame that shares the selected
        // frame's group is set to 0, the selected frame included.
        int group = frameLockGroups[frameMenu.selectedIndex];
        new StringBuffer().append("Unlocking group ").append(group).toString();
        for (int i = 0; i < frameCount; i++) {
            if (frameLockGroups[i] == group) {
                frameLockGroups[i] = 0;
            }
        }
    }

    public final void onPointerPress() {
        if (frameMenu != null) {
            frameMenu.handlePointerPressed();
        }
    }

    public final void onPointerRelease() {
        if (frameMenu != null) {
            frameMenu.handleTap();
        }
    }

    public final void onPointerDrag(int dx, int dy) {
        if (frameMenu != null) {
            frameMenu.handleDrag(dy);
        }
    }

    public final int getStateId() {
        return stateId;
    }

    public final String toString() {
        return new StringBuffer().append("").append(getClass().getName()).append(" (id = ").append(stateId).append(")").toString();
    }

    public final void parseFrameList(String frameJson) throws Exception {
        // Server frames always restart at builtInFrameCount, so a second list overwrites the array
        // entries of the first.
        frameCount = builtInFrameCount;
        // Removes the moreButton only when it sits at index builtInFrameCount, right after the
        // built-in thumbnails.
        if (frameCount < frameMenu.count && "moreButton".equals(frameMenu.labels[frameCount])) {
            frameMenu.removeAt(frameCount);
        }
        JsonArray jsonArray = new JsonArray(frameJson);
        // Stops once the 64-entry arrays are full, even if the JSON holds more items.
        for (int i = 0; i < jsonArray.size() && frameCount < frameUrls.length; i++) {
            JsonObject item = jsonArray.getObject(i);
            String url = item.getString("url");
            int frameWidth = item.getInt("width");
            int frameHeight = item.getInt("height");
            int lockGroup = item.getInt("lock_group");
            frameWidths[frameCount] = frameWidth;
            frameHeights[frameCount] = frameHeight;
            frameUrls[frameCount] = url;
            if (!framesLoaded) {
                frameLockGroups[frameCount] = TextRenderer.keepStoredState ? lockGroup : 0;
            }
            // The grid fetches each thumbnail by its URL with size=thumbnail and the stats query
            // appended.
            frameMenu.addPath(new StringBuffer().append(url).append("&size=thumbnail&").append(TextRenderer.buildStatsQuery()).toString());
            frameCount++;
        }
        StateManager.requestLayout();
        AppUtil.canvas.repaint();
        // A JSON error throws before this line, leaving framesLoaded and the saved state
        // unchanged, though some array entries may already be written.
        framesLoaded = true;
        AppUtil.saveState();
    }
}
