/*
 * A status screen that compresses the current source image on a background thread while the screen
 * shows the name of the current stage with animated dots. The first paint at x origin 0 starts the
 * worker. It scales the image to at most 360 px wide, JPEG-encodes it at quality 50 into
 * encodedImage, then opens the MMS send state. Key 6 sets the cancel flag and opens MMS settings;
 * the worker checks that flag only after encoding. A memory failure shows error 28, and any other
 * failure shows its message.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image compression screen
public final class ImageCompressScreen extends BaseState implements Runnable
{
    /**
     * Stays -2 until init records the real state id, so init must run before refresh switches to
     * this screen.
     */
    public static int screenId = -2;

    /**
     * Ensures that paint starts only one worker thread per visit; onEnter clears it again.
     */
    private boolean started;
    private boolean cancelled;

    // String index of the current stage
    private int stage;

    // The result is written into this variable
    public static byte[] encodedImage;
    public static Image compositeImage;

    private static int drawText3(Graphics g, String str, int x, int y) { return TextRenderer.drawText(g, str, x, y); }
    private static int measureText(int index) { return TextRenderer.getStringWidth(index); }
    private static void setFontAndImage(int fontIndex, int imageIndex) { TextRenderer.setFontAndImage(fontIndex, imageIndex); }

    public final void init()
    {
        // The id is the state count at the moment init runs.
        screenId = StateManager.stateCount;

        // Title bar initialization
        titleId = 5;

        // Soft keys
        softKeyLeft = -1;
        softKeyRight = 10;
        active = true;

        // Layout initialization
        layoutForState(0);
    }

    public static void refresh()
    {
        StateManager.changeState(screenId);
    }

    public final void run()
    {
        // Try to compose the image
        try
        {
            // Take the source image
            stage = 21;
            compositeImage = Assets.sourceImage;

            // Scale the image down to at most 360 px wide
            int maxWidth = 360;
            // Example: a 640x480 source gives targetWidth 360 and targetHeight 480*360/640 = 270.
            // A 200x150 source keeps its size. Integer division truncates the height.
            int targetWidth = compositeImage.getWidth() < maxWidth ? compositeImage.getWidth() : maxWidth;
            int targetHeight = compositeImage.getHeight() * targetWidth / compositeImage.getWidth();
            compositeImage = ImageTools.scaleKeyed(compositeImage, targetWidth, targetHeight);
            // Frees the full-size bitmap before the encoder allocates its own buffers.
            System.gc();

            // Compress the image
            JpegEncoder encoder = new JpegEncoder();
            encodedImage = encoder.encode(compositeImage, 50);
            // Encoding is not interrupted by a cancel. The result is still stored, but the screen
            // does not move on to the send state.
            if (cancelled) return;

            // Release memory
            compositeImage = null;
            System.gc();

            MmsSendState.show();
        }
        // Out of memory
        catch (OutOfMemoryError ex)
        {
            ex.printStackTrace();

            // Release memory
            System.gc();
            // Error: low on memory
            ErrorScreen.showError(28);
            AppUtil.sleep(200L);
        }
        // Otherwise, just show the exception
        catch (Throwable t)
        {
            // Show the error message
            ErrorScreen.showErrorMessage(TextRenderer.strings[25] + ": " + t);
        }
    }

    public final void onEnter(int previousStateId)
    {
        // Resets the flag and the stage text so the next paint starts a fresh worker.
        started = false;
        stage = 20;
    }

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
            {
                // Draw dynamic stage information
                String str = TextRenderer.strings[stage];
                // The dot count cycles every 500 ms. Example: at 1250 ms, 1250/500 = 2 and 2 % 3 =
                // 2, which gives "...".
                int dots = (int) (System.currentTimeMillis() / 500L % 3L);
                str += (dots == 0 ? "." : (dots == 1 ? ".." : "..."));
                setFontAndImage(0, 5);
                // The width comes from the bare string, so the dots extend to the right of the
                // centred text.
                int textWidth = measureText(stage);
                int coord = x + (width - textWidth) / 2;
                drawText3(g, str, coord, y + height / 3);
            }
            // Asks for another redraw on every paint so the dots keep animating.
            requestRedraw();
        }

        // The worker starts only once the screen's x origin is 0.
        if (x == 0 && !started)
        {
            started = true;
            cancelled = false;
            new Thread(this).start();
        }
    }

    public final void handleKey(int keyCode)
    {
        {
            switch (keyCode)
            {
            case 6:
                cancelled = true;
                MmsSettings.open();
                break;

            }
        }
    }

    public final int getStateId()
    {
        return screenId;
    }

    public final String toString()
    {
        return "" + getClass().getName() + " (id = " + screenId + ")";
    }
}
