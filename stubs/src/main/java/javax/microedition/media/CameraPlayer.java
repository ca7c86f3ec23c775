// Stands in for a phone camera (JSR-135 capture:// Player with a VideoControl): the scene is the picture file
// named by the system property camera.picture, or the stubs' sample picture; no live preview is drawn.
package javax.microedition.media;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

class CameraPlayer implements Player, VideoControl {
    private int state = UNREALIZED;
    private BufferedImage scene;
    private Canvas canvas;
    private int displayWidth, displayHeight;

    public void realize() throws MediaException {
        if (state != UNREALIZED) return;
        String path = System.getProperty("camera.picture");
        try {
            scene = path != null ? ImageIO.read(new File(path)) : ImageIO.read(CameraPlayer.class.getResource("/camera.jpg"));
        } catch (IOException e) {
            throw new MediaException("camera: " + e);
        }
        if (scene == null) throw new MediaException("camera: cannot read " + path);
        displayWidth = scene.getWidth();
        displayHeight = scene.getHeight();
        state = REALIZED;
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    /**
     * From CLOSED this stub sets STARTED anyway, since realize returns early; a JSR-135 Player
     * throws IllegalStateException when started after close.
     */
    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) state = PREFETCHED;
    }

    public void deallocate() {
        if (state > REALIZED) state = REALIZED;
    }

    public void close() {
        state = CLOSED;
        scene = null;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/jpeg";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so no STARTED, STOPPED or CLOSED events are delivered, unlike a
     * JSR-135 Player.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        if (state == UNREALIZED || state == CLOSED) throw new IllegalStateException("player not realized");
        return type.equals("VideoControl") || type.equals(VideoControl.class.getName()) ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO) throw new IllegalArgumentException("only USE_DIRECT_VIDEO");
        canvas = (Canvas) arg;
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
        if (fullScreenMode) setDisplaySize(canvas.getWidth(), canvas.getHeight());
    }

    public void setVisible(boolean visible) {
    }

    public int getSourceWidth() {
        return scene.getWidth();
    }

    public int getSourceHeight() {
        return scene.getHeight();
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    // imageType as "encoding=jpeg&width=W&height=H" (null: JPEG at the scene's size).
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state == CLOSED) throw new IllegalStateException("player closed");
        String encoding = param(imageType, "encoding", "jpeg");
        if (!encoding.equals("jpeg")) throw new MediaException("unsupported encoding " + encoding);
        int width = Integer.parseInt(param(imageType, "width", "" + scene.getWidth()));
        int height = Integer.parseInt(param(imageType, "height", "" + scene.getHeight()));
        BufferedImage shot = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(scene, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(shot, "jpeg", out);
        } catch (IOException e) {
            throw new MediaException("snapshot: " + e);
        }
        return out.toByteArray();
    }

    private static String param(String imageType, String name, String otherwise) {
        if (imageType == null) return otherwise;
        String[] pairs = imageType.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) return pairs[i].substring(name.length() + 1);
        }
        return otherwise;
    }
}
