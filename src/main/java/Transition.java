import javax.microedition.lcdui.Graphics;

/**
 * The phone's own photos: a grid of the JPEG files found on the file system. The chosen photo
 * becomes the picture to frame.
 */
public final class Transition extends BaseState implements Runnable {
    public static int stateId = -2;
    private ImageGrid photoMenu;

    public final void init() {
        stateId = StateManager.stateCount;
        titleId = 7;
        softKeyLeft = 7;
        softKeyRight = 10;
        layoutForState(0);
    }

    /**
     * Goes on to the frame choice with LoadingScreen3.previewImage set.
     */
    public static void advance() {
        FrameSelectState.goBack();
    }

    public final void update() {
        // The grid starts empty; run fills it. It leaves 5 px above and 5 px below.
        photoMenu = new ImageGrid(this, 0, 5, width, (height - 5) - 5);
        // The file system search runs off the UI thread.
        new Thread(this).start();
    }

    // Searches the file systems on its own thread; the grid loads the thumbnails itself.
    public final void run() {
        String[] files = PhotoFiles.findFiles("jpg");
        // With no files, SplashState is shown. The loop then adds nothing, and a layout is still
        // requested.
        if (files.length == 0) {
            SplashState.show();
        }
        for (int i = 0; i < files.length; i++) {
            photoMenu.addPath(files[i]);
        }
        // Asks for a layout after every path is in the grid.
        StateManager.requestLayout();
    }

    // Stops the grid's loader thread whenever the state is left.
    public final void unload() {
        photoMenu.clear();
    }

    public final void relayout() {
        layoutForState(state);
        // relayout can come before update has made the grid.
        if (photoMenu != null) {
            photoMenu.setSize(width, (height - 5) - 5);
        }
    }

    public final void paint(Graphics g) {
        if (needsLayout) {
            needsLayout = false;
            relayout();
        }
        if (needsRedraw) {
            needsRedraw = false;
            paintBackground(g);
            photoMenu.paint(g);
        }
    }

    public final void handleKey(int key) {
        // Every key goes to the grid first, so 5 and 7 open the photo that is selected after the
        // move.
        photoMenu.moveSelection(key);
        switch (key) {
            case 5:
            case 7:
                // An empty grid ignores 5 and 7.
                if (photoMenu.count > 0) {
                    try {
                        LoadingScreen3.previewImage = PhotoFiles.loadImage(photoMenu.labels[photoMenu.selectedIndex]);
                        advance();
                    } catch (OutOfMemoryError e) {
                        // PhotoFiles refuses files of 1 MiB or more this way too.
                        System.gc();
                        ErrorScreen.showError(28);
                    } catch (Throwable t) {
                        // Any other failure is shown as string 25 followed by the throwable's
                        // text.
                        ErrorScreen.showErrorMessage(TextRenderer.strings[25] + ": " + t);
                    }
                }
                return;
            case 6:
                StateManager.goBack();
                return;
            default:
                return;
        }
    }

    public final void onPointerPress() {
        photoMenu.handlePointerPressed();
    }

    public final void onPointerRelease() {
        photoMenu.handleTap();
    }

    public final void onPointerDrag(int dx, int dy) {
        // Only vertical drags move the grid; dx is ignored.
        photoMenu.handleDrag(dy);
    }

    public final int getStateId() {
        return stateId;
    }

    public final String toString() {
        return new StringBuffer().append("").append(getClass().getName()).append(" (id = ").append(stateId).append(")").toString();
    }
}
