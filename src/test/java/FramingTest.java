/*
 * Checks that the photo placed under a frame looks the same in the editor preview and in the saved
 * picture. Helpers build a four-colour photo and a grey frame with a transparent window, and
 * quadrant() maps a pixel back to its colour's index. The first test drives MapView directly: it
 * checks scaling and centring, then zooms, moves and turns the photo. It redraws through MapView's
 * private methods and samples the preview against ThumbnailLoader.buildImage for a frame three
 * times as large. The second test runs the whole app on a temporary phone file system, from the
 * camera through frame choice and editor keys to OK. It then checks the one saved file, the fields
 * that refer to it, and the frame border in the saved JPEG.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.app.util.MIDletSystemProperties;

/** The photo placed under the frame (MapView) and saved framed (ThumbnailLoader, Assets). */
public class FramingTest
{
    @Rule
    public final TemporaryFolder phone = new TemporaryFolder();

    /**
     * Indices 0 to 3 are top-left, top-right, bottom-left and bottom-right.
     */
    private static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};

    /** Red, green over blue, yellow. */
    private static Image quadrants(int w, int h)
    {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++)
        {
            // With w=300 and h=200, i=250 is row 0 and column 250, so it lands in the top half and
            // right half: index 1, green.
            rgb[i] = 0xFF000000 | COLOURS[(i / w < h / 2 ? 0 : 2) + (i % w < w / 2 ? 0 : 1)];
        }
        return Image.createRGBImage(rgb, w, h, false);
    }

    /** A grey border round a transparent window. */
    private static Image frame(int w, int h, int border)
    {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++)
        {
            int x = i % w, y = i / w;
            // For the 150x200 frame with border 10, x=5 is grey, while pixels with x from 10 to
            // 139 and y from 10 to 189 are 0, fully transparent.
            rgb[i] = x < border || y < border || x >= w - border || y >= h - border ? 0xFF808080 : 0;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** The quadrant whose colour the pixel has, or -1. */
    private static int quadrant(Image image, int x, int y)
    {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        for (int q = 0; q < 4; q++)
        {
            // Only RGB is compared, and only exactly. A pixel blended at a quadrant edge or with
            // the border gives -1.
            if ((p[0] & 0xFFFFFF) == COLOURS[q]) return q;
        }
        return -1;
    }

    private static Object call(Class<?> c, String name) throws Exception
    {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        // Only no-argument static methods are supported, hence the null receiver.
        return m.invoke(null);
    }

    private static Image preview() throws Exception
    {
        Field f = MapView.class.getDeclaredField("shadowImage");
        f.setAccessible(true);
        return (Image) f.get(null);
    }

    @Test
    public void savedPictureShowsInTheFrameWhatThePreviewShows() throws Exception
    {
        // The screen size is set before setImage, so the frame is scaled for a 240x320 screen.
        MidpTestSupport.initDevice();
        StateManager.screenWidth = 240;
        StateManager.screenHeight = 320;
        MapView.setImage(frame(150, 200, 10));
        MapView.setBackground(quadrants(300, 200));
        // The 150x200 frame is shown at four fifths of its size on this screen.
        assertEquals(120, MapView.frameWidth);
        assertEquals(160, MapView.frameHeight);
        // The photo starts centred on the frame: its quadrants meet at the frame's centre.
        assertEquals(0, quadrant(preview(), 57, 77));
        assertEquals(1, quadrant(preview(), 62, 77));
        assertEquals(2, quadrant(preview(), 57, 82));
        assertEquals(3, quadrant(preview(), 62, 82));

        // Zoom grows by half in integer arithmetic. The offsets move by 9 and -7 in the units of
        // 1024 used here.
        MapView.zoom = MapView.zoom * 3 / 2;
        MapView.offsetX += 9 * 1024;
        MapView.offsetY -= 7 * 1024;
        MapView.rotation = 30;
        // The fields were changed directly, so the preview is rebuilt only through these two
        // calls.
        call(MapView.class, "updateCamera");
        call(MapView.class, "updateRotation");
        Image preview = preview();

        // A single 360x480 frame is set up as the chosen one, with its image placed in the slot
        // named by frameImageSlot.
        FrameSelectState.frameWidths = new int[] {360};
        FrameSelectState.frameHeights = new int[] {480};
        FrameSelectState.frameUrls = new String[1];
        FrameSelectState.selectedIndex = 0;
        LoadingScreen3.frameImageSlot = 11;
        TextRenderer.images = new Image[TextRenderer.imagePaths.length];
        TextRenderer.images[11] = frame(360, 480, 24);
        Image saved = (Image) call(ThumbnailLoader.class, "buildImage");
        // The saved picture takes the frame's height of 480.
        assertEquals(480, saved.getHeight());
        // Large frame = 3 x the medium one on screen; compare the window (the border is 8 px there).
        int compared = 0, differ = 0;
        // The loops start at 9 and stop short of 151 and 111, so they stay inside the window and
        // clear of its 8 px border. They sample every second pixel.
        for (int y = 9; y < 151; y += 2)
        {
            for (int x = 9; x < 111; x += 2)
            {
                compared++;
                // x*3+1 is the middle pixel of the 3x3 block in the saved picture, so preview (9,
                // 9) is compared with saved (28, 28).
                if (quadrant(preview, x, y) != quadrant(saved, x * 3 + 1, y * 3 + 1)) differ++;
            }
        }
        // 51 by 71 gives 3621 samples; up to 108 may differ (10800 < 10863), which leaves room for
        // rounding along the turned quadrant edges.
        assertTrue(differ + " of " + compared + " differ", differ * 100 < compared * 3);
    }

    @Test
    public void okInTheEditorSavesTheFramedPhotoAndOpensTheShareMenu() throws Exception
    {
        File photos = phone.newFolder("root1", "photos");
        MidletHarness.phoneFileSystem(phone.getRoot());
        final MidletHarness app = MidletHarness.start("en", false);
        try
        {
            app.waitForState("ActionHandler");
            // The photos folder is set before the keys that lead to the save.
            MIDletSystemProperties.setProperty("fileconn.dir.photos", "file:///root1/photos/");
            app.key(MidletHarness.FIRE);
            app.waitForState("CameraScreen");
            final Object camera = app.get("StateManager", "currentState");
            MidletHarness.waitUntil("the camera", () -> {
                // FIRE is sent only once the camera has a videoControl and is not busy.
                try { return MidletHarness.get(camera, "videoControl") != null && !(Boolean) MidletHarness.get(camera, "busy"); }
                catch (Exception e) { return false; }
            });
            app.key(MidletHarness.FIRE);
            app.waitForState("FrameSelectState");
            final Object frames = app.get("FrameSelectState", "instance");
            MidletHarness.waitUntil("the frames", () -> {
                // A selectedIndex of 0 is taken as the sign that the frame list has loaded.
                try { return (Integer) MidletHarness.get(MidletHarness.get(frames, "frameMenu"), "selectedIndex") == 0; }
                catch (Exception e) { return false; }
            });
            app.key(MidletHarness.FIRE);
            app.waitForState("MapView");
            // The starting values let the wait check each change in the expected direction; here a
            // falling offsetX counts as moving right.
            final int zoom = (Integer) app.get("MapView", "zoom"), offsetX = (Integer) app.get("MapView", "offsetX");
            app.key('3');
            app.key('6');
            MidletHarness.waitUntil("zoom in and move right", () -> {
                try { return (Integer) app.get("MapView", "zoom") > zoom && (Integer) app.get("MapView", "offsetX") < offsetX; }
                catch (Exception e) { return false; }
            });
            // A move still held (the touch pad sends no release), then a turn: the turned photo is drawn re-centred.
            app.keyPress('4');
            MidletHarness.waitUntil("the preview slid", () -> {
                try { return (Integer) app.get("MapView", "shadowOffsetX") != 0; }
                catch (Exception e) { return false; }
            });
            // The test expects '9' to turn the photo to 10 and the preview offset to return to 0
            // while '4' is still held.
            app.key('9');
            MidletHarness.waitUntil("turned and re-centred", () -> {
                try { return (Integer) app.get("MapView", "rotation") == 10 && (Integer) app.get("MapView", "shadowOffsetX") == 0; }
                catch (Exception e) { return false; }
            });
            // '4' is released before OK, so the held move ends before the picture is saved.
            app.keyRelease('4');
            app.key(MidletHarness.FIRE);
            app.waitForState("MenuState");

            File[] files = photos.listFiles();
            // The saved file's name is not known in advance, so it is read from the folder and
            // then matched against the app's fields.
            assertEquals(1, files.length);
            String name = files[0].getName();
            assertEquals(name, app.get("ThumbnailLoader", "fileName"));
            assertEquals(name, app.get("MenuState", "title"));
            assertEquals(name, app.get("Assets", "photoName"));
            assertArrayEquals(Files.readAllBytes(files[0].toPath()), (byte[]) app.get("Assets", "photoData"));
            // The thumbnail is expected to serve both as the share source and as the title image.
            assertEquals(app.get("ThumbnailLoader", "thumbnail"), app.get("Assets", "sourceImage"));
            assertEquals(app.get("ThumbnailLoader", "thumbnail"), app.get("Assets", "titleImage"));
            // The large built-in frame (slot 11) over the photo: its border in the saved JPEG.
            BufferedImage jpeg = ImageIO.read(files[0]);
            BufferedImage large = ImageIO.read(getClass().getResource("/al.png"));
            assertEquals(large.getWidth(), jpeg.getWidth());
            assertEquals(large.getHeight(), jpeg.getHeight());
            // Pixel (1, 1) lies in the border of both images. A gap under 24 per channel allows
            // for JPEG loss.
            int a = large.getRGB(1, 1), b = jpeg.getRGB(1, 1);
            // The shifts 0, 8 and 16 take blue, green and red; alpha is left out.
            for (int shift = 0; shift < 24; shift += 8)
            {
                assertTrue(Math.abs((a >> shift & 255) - (b >> shift & 255)) < 24);
            }
        }
        finally
        {
            // Stopping in finally means a failed wait still shuts the app down.
            app.stop();
        }
    }
}
