/*
 * Runs the MIDlet as one full-screen canvas. start measures the screen, creates the TextRenderer
 * and starts a thread. That thread updates TextRenderer.instance, repaints, waits for the paint
 * and sleeps 1000 / frameRate ms, repeating until back clears running. Key events are mapped by
 * toCode to small codes, recorded in keyStates and passed to TextRenderer. Pointer events store
 * the position in TextRenderer's pointer fields before calling its handlers. Record store access
 * is serialised on rmsLock, and the app state lives in record 1 of one store shared with other
 * records. The rest are string helpers and capability checks that test whether a class can be
 * loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The full-screen canvas, the frame loop, key and pointer input, the record store and small
 * helpers.
 */
public final class AppUtil extends Canvas implements Runnable
{
    /**
     * Set by the constructor; restore uses it to request a repaint from outside the canvas.
     */
    public static Canvas canvas;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int tileWidth = -1;
    public static int tileHeight = -1;
    /**
     * Frames per second. The loop sleeps 1000 / frameRate ms, so 20 gives 50 ms per frame; the
     * value must be positive.
     */
    public static int frameRate = 20;
    // Held keys by code: 1..4 arrows, 5 fire, 6 right soft key, 7 left soft key, 10..19 digits.
    public static boolean[] keyStates = new boolean[20];
    /**
     * readRecord and writeRecord hold this lock, so the record store is never opened from two
     * threads at once.
     */
    public static final Object rmsLock = new Object();
    public static boolean offline;
    public static boolean busy;
    public static boolean dirty;
    public static boolean needsRepaint;
    public static boolean inputHandled;
    public static boolean redrawRequested;
    public static boolean cameraActive;
    public static boolean debugCursor;
    public static int cursorX;
    public static int cursorY;

    private static final String STORE = "photoframe.rms";
    // The app state record; the HTTP cache uses 256..383 and 512 of the same store.
    private static final int STATE_RECORD = 1;

    /**
     * Upper-case digits, so urlEncode writes escapes such as "%2F".
     */
    private static final String HEX = "0123456789ABCDEF";

    private static MainMIDlet midlet;
    /**
     * Set in start and cleared by back; the loop checks it once per frame.
     */
    private static boolean running;

    public AppUtil(MainMIDlet midlet, Display display)
    {
        AppUtil.midlet = midlet;
        canvas = this;
        // Full screen mode is set before start calls getWidth and getHeight, so those calls return
        // the whole screen.
        setFullScreenMode(true);
    }

    public final void start()
    {
        // The view begins the same size as the screen; sizeChanged resets both together.
        screenWidth = viewWidth = getWidth();
        screenHeight = viewHeight = getHeight();
        // The renderer is created before the loop thread starts, because run and the input
        // handlers reach it through TextRenderer.instance.
        new TextRenderer(this);
        running = true;
        new Thread(this).start();
    }

    public final void run()
    {
        while (running)
        {
            try
            {
                // A failure in one frame's update is printed and the loop goes on, so the thread
                // does not end.
                TextRenderer.instance.update();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            repaint();
            // serviceRepaints blocks until the pending paint has finished, so each frame is drawn
            // before the sleep.
            serviceRepaints();
            // The sleep is fixed and does not subtract the time update and paint took, so a frame
            // lasts at least 1000 / frameRate ms.
            sleep(1000 / frameRate);
        }
    }

    protected final void paint(Graphics g)
    {
        TextRenderer.paint(g);
    }

    protected final void sizeChanged(int w, int h)
    {
        screenWidth = viewWidth = w;
        screenHeight = viewHeight = h;
        StateManager.resize();
    }

    /**
     * Maps a key code to the keyStates index. '0'..'9' become 10..19, so KEY_NUM5 gives 15. -6
     * becomes 7 and -7 becomes 6. The game actions up, down, left, right and fire become 1..5. Any
     * other key gives 0. The soft key codes are tested before getGameAction.
     */
    private int toCode(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return keyCode - KEY_NUM0 + 10;
        }
        // Soft key codes of the common handsets (and MicroEmulator): -6 left, -7 right.
        if (keyCode == -6)
        {
            return 7;
        }
        if (keyCode == -7)
        {
            return 6;
        }
        switch (getGameAction(keyCode))
        {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 3;
        case RIGHT:
            return 4;
        case FIRE:
            return 5;
        }
        return 0;
    }

    protected final void keyPressed(int keyCode)
    {
        int code = toCode(keyCode);
        // Press sets the held flag and release clears it; repeats (keyRepeated) dispatch again
        // without touching the flag. Unmapped keys all share slot 0.
        keyStates[code] = true;
        dispatchKey(code);
    }

    protected final void keyRepeated(int keyCode)
    {
        dispatchKey(toCode(keyCode));
    }

    private static void dispatchKey(int code)
    {
        try
        {
            // An IOException from the key handler is dropped, so input handling never fails
            // upward.
            TextRenderer.dispatchKey(code);
        }
        catch (IOException e)
        {
        }
    }

    protected final void keyReleased(int keyCode)
    {
        int code = toCode(keyCode);
        keyStates[code] = false;
        try
        {
            // A release goes to dispatchAction, while press and repeat go to dispatchKey.
            TextRenderer.dispatchAction(code);
        }
        catch (IOException e)
        {
        }
    }

    protected final void pointerPressed(int x, int y)
    {
        TextRenderer r = TextRenderer.instance;
        // Press sets the anchor and the current point to the same position; drags then move only
        // the current point.
        r.pointerX = r.anchorX = x;
        r.pointerY = r.anchorY = y;
        r.onPress();
    }

    protected final void pointerDragged(int x, int y)
    {
        TextRenderer r = TextRenderer.instance;
        // Deltas are measured from the last reported position. A press at y 50 then a drag to 42
        // gives dy = -8, and the next drag is measured from 42.
        int dx = x - r.pointerX;
        int dy = y - r.pointerY;
        r.pointerX = x;
        r.pointerY = y;
        r.onDrag(dx, dy);
    }

    protected final void pointerReleased(int x, int y)
    {
        TextRenderer r = TextRenderer.instance;
        r.pointerX = x;
        r.pointerY = y;
        r.onRelease();
    }

    public static void pause()
    {
        // Pausing only saves the state; the frame loop keeps running.
        saveState();
    }

    public static void restore()
    {
        try
        {
            // An IOException from the refresh is ignored, and the repaint below is requested in
            // any case.
            TextRenderer.instance.flushAndRefresh();
        }
        catch (IOException e)
        {
        }
        canvas.repaint();
    }

    public static void back()
    {
        // Clearing running first ends the frame loop after its current frame.
        running = false;
        midlet.notifyDestroyed();
    }

    public static void resetForStateChange()
    {
        // Clears every held flag, so no key stays marked as held from before the change.
        for (int i = 0; i < keyStates.length; i++)
        {
            keyStates[i] = false;
        }
    }

    /**
     * Reads the saved app state, or starts a fresh one when there is none.
     */
    public static void loadState()
    {
        // Null covers a missing store, a missing record, an empty record or a store error; each of
        // these starts a fresh state.
        byte[] data = readRecord(STORE, STATE_RECORD);
        if (data == null)
        {
            TextRenderer.initTimestamp();
        }
        else
        {
            TextRenderer.instance.readState(new DataInputStream(new ByteArrayInputStream(data)));
        }
    }

    /**
     * Saves the app state.
     */
    public static void saveState()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // When writeState returns false nothing is written, and a failed store write is ignored,
        // so saving is best effort.
        if (TextRenderer.writeState(new DataOutputStream(bos)))
        {
            try
            {
                saveRecord(STORE, STATE_RECORD, bos.toByteArray());
            }
            catch (RecordStoreException e)
            {
            }
        }
    }

    /**
     * Returns the record's bytes, or null when the store, the record or its data is missing.
     */
    public static byte[] readRecord(String store, int id)
    {
        synchronized (rmsLock)
        {
            try
            {
                // false means the store is not created. A missing store throws
                // RecordStoreNotFoundException, a RecordStoreException, so the method returns
                // null. The finally closes the store even on the return path.
                RecordStore rs = RecordStore.openRecordStore(store, false);
                try
                {
                    return rs.getRecord(id);
                }
                finally
                {
                    rs.closeRecordStore();
                }
            }
            catch (RecordStoreException e)
            {
                return null;
            }
        }
    }

    /**
     * Writes size bytes of data as record id, first adding empty records until the id exists.
     */
    public static void writeRecord(String store, int id, byte[] data, int size) throws RecordStoreException
    {
        synchronized (rmsLock)
        {
            // true creates the store on first write.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try
            {
                // Record ids are handed out in order by addRecord, so empty placeholders are added
                // until id exists. Example: on a new store, id 1 adds one record; id 256 adds 256
                // records, and ids 1..255 stay empty unless written.
                while (rs.getNextRecordID() <= id)
                {
                    rs.addRecord(null, 0, 0);
                }
                // An id that exists but was deleted still makes setRecord throw; that exception
                // reaches the caller after the store is closed.
                rs.setRecord(id, data, 0, size);
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
    }

    public static void saveRecord(String store, int id, byte[] data) throws RecordStoreException
    {
        writeRecord(store, id, data, data.length);
    }

    /**
     * UTF-8 percent-encoding for URL query values; null gives "".
     */
    public static String urlEncode(String s)
    {
        if (s == null)
        {
            return "";
        }
        byte[] bytes;
        try
        {
            // If UTF-8 is unsupported, the platform's default encoding is used instead.
            bytes = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking gives 128..255 for bytes of 0x80 and above instead of negative values, so c
            // >> 4 stays a valid HEX index.
            int c = bytes[i] & 0xFF;
            // Only ASCII letters, digits and - _ . ~ pass through. Every other byte becomes %XX,
            // so a space gives "%20" and a two-byte UTF-8 character gives two escapes.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~')
            {
                sb.append((char) c);
            }
            else
            {
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /**
     * The platform name without its software version: "Nokia6300/07.21" gives "Nokia6300".
     */
    public static String getModel()
    {
        // The property can be null; then null is returned unchanged.
        String p = System.getProperty("microedition.platform");
        if (p != null && p.indexOf('/') != -1)
        {
            p = p.substring(0, p.indexOf('/'));
        }
        return p;
    }

    /**
     * The letters the model name starts with: "Nokia6300" gives "Nokia".
     */
    public static String getVendor()
    {
        String model = getModel();
        if (model == null)
        {
            return null;
        }
        int i = 0;
        // Stops at the first character that is neither upper nor lower case. "Nokia6300" stops at
        // '6', and a name that starts with a digit gives "".
        while (i < model.length() && (Character.isUpperCase(model.charAt(i)) || Character.isLowerCase(model.charAt(i))))
        {
            i++;
        }
        return model.substring(0, i);
    }

    /**
     * Replaces every occurrence of from in s with to.
     */
    public static String replace(String s, String from, String to)
    {
        int i = s.indexOf(from);
        while (i != -1)
        {
            s = s.substring(0, i) + to + s.substring(i + from.length());
            // The search resumes after the inserted text, so a replacement that contains from is
            // not matched again. Example: replace("aaa", "a", "ab") gives "abab" + "a", then
            // "ababab", then stops.
            i = s.indexOf(from, i + to.length());
        }
        return s;
    }

    /**
     * The MIDlet version, shown in the about text.
     */
    public static String getVersion()
    {
        return midlet.getAppProperty("MIDlet-Version");
    }

    public static boolean isLarge()
    {
        // Compares pixel counts against 76,800, so a 320 x 240 landscape screen also counts as
        // large.
        return screenWidth * screenHeight >= 240 * 320;
    }

    public static boolean supportsCamera()
    {
        // Only checks that the class can be loaded, not that a camera works.
        return hasClass("javax.microedition.media.control.VideoControl");
    }

    public static boolean isFileSavingEnabled()
    {
        return hasClass("javax.microedition.io.file.FileConnection");
    }

    private static boolean hasClass(String name)
    {
        try
        {
            Class.forName(name);
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    /**
     * The lower-case form of an upper-case letter (other codes are returned as they are), so a
     * font without lower case still draws it.
     */
    public static int alternateChar(int c)
    {
        return Character.toLowerCase((char) c);
    }

    public static void sleep(long ms)
    {
        try
        {
            // An interrupt ends the sleep early and is ignored.
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    public static void closeStream(InputStream in)
    {
        // Accepts null; errors on close are ignored.
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
