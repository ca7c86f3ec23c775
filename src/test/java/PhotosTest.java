import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.cldc.file.FileSystemRegistryImpl;

/**
 * The phone's own photos (Transition) in MicroEmulator with a JSR-75 file system in a temporary
 * folder, on to the frame choice with its "More" item and the frames server's frames.
 */
public class PhotosTest
{
    @Rule
    public final TemporaryFolder phone = new TemporaryFolder();
    private MidletHarness app;

    @After
    public void stop() throws Exception
    {
        if (app != null)
        {
            app.stop();
        }
    }

    private void openPhotos(String... photos) throws Exception
    {
        File dir = phone.newFolder("c", "photos");
        for (String photo : photos)
        {
            Files.copy(new File("stubs/photos", photo).toPath(), new File(dir, photo).toPath());
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("fsRoot", phone.getRoot().getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(params);
        // FileSystemRegistry keeps the roots of the first file system registered in this JVM
        Field roots = FileSystemRegistry.class.getDeclaredField("impl");
        roots.setAccessible(true);
        roots.set(null, new FileSystemRegistryImpl(phone.getRoot().getPath(), null));
        app = MidletHarness.start("en", false);
        app.waitForState("ActionHandler");
        app.key(MidletHarness.DOWN);
        app.key(MidletHarness.FIRE);
    }

    @Test
    public void thePhotosAreListedAndTheChosenOneGoesToTheFrameChoiceWithMore() throws Exception
    {
        openPhotos("night.jpg", "sunset.jpg");
        app.waitForState("Transition");
        final Object state = app.get("StateManager", "currentState");
        MidletHarness.waitUntil("two photos", () -> count(field(state, "photoMenu")) == 2);
        Object photos = field(state, "photoMenu");
        String second = ((String[]) MidletHarness.get(photos, "labels"))[1];
        app.key(MidletHarness.RIGHT);
        app.key(MidletHarness.FIRE);
        app.waitForState("FrameSelectState");
        Image chosen = (Image) app.get("LoadingScreen3", "previewImage");
        assertTrue(second.endsWith(chosen.getWidth() == 640 ? "/sunset.jpg" : "/night.jpg"));

        final Object frames = app.get("FrameSelectState", "instance");
        final int builtIn = (Integer) app.get("FrameSelectState", "pendingFrameCount");
        MidletHarness.waitUntil("the More item", () -> count(field(frames, "frameMenu")) == builtIn + 1);
        assertEquals("moreButton", ((String[]) field(field(frames, "frameMenu"), "labels"))[builtIn]);
    }

    @Test
    public void moreAddsTheFramesServersFrames() throws Exception
    {
        if (System.getProperty("http.proxyPort") == null)
        {
            ServerSocket free = new ServerSocket(0);
            String port = String.valueOf(free.getLocalPort());
            free.close();
            System.setProperty("frames.dir", "stubs/frames");
            stubs.FramesServer.main(new String[] { port });
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
        }
        openPhotos("night.jpg");
        app.waitForState("Transition");
        final Object state = app.get("StateManager", "currentState");
        MidletHarness.waitUntil("the photo", () -> count(field(state, "photoMenu")) == 1);
        app.key(MidletHarness.FIRE);
        app.waitForState("FrameSelectState");
        final Object frames = app.get("FrameSelectState", "instance");
        final int builtIn = (Integer) app.get("FrameSelectState", "pendingFrameCount");
        MidletHarness.waitUntil("the More item", () -> count(field(frames, "frameMenu")) == builtIn + 1);
        app.key(MidletHarness.LEFT);
        app.key(MidletHarness.FIRE);
        MidletHarness.waitUntil("the server's three frames", () -> count(field(frames, "frameMenu")) == builtIn + 3);
        assertEquals("http://app.example/getFrame?id=2", ((String[]) app.get("FrameSelectState", "frameUrls"))[builtIn + 1]);
        assertEquals(480, ((int[]) app.get("FrameSelectState", "frameWidths"))[builtIn + 1]);
        final Image[] thumbnails = (Image[]) field(field(frames, "frameMenu"), "images");
        MidletHarness.waitUntil("a thumbnail from the server", () -> thumbnails[builtIn] != null && thumbnails[builtIn].getWidth() == 72);
    }

    @Test
    public void withoutPhotosTheNoPhotosScreenShows() throws Exception
    {
        openPhotos();
        app.waitForState("SplashState");
    }

    private static Object field(Object object, String name)
    {
        try
        {
            return object == null ? null : MidletHarness.get(object, name);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    private static int count(Object grid)
    {
        return grid == null ? -1 : (Integer) field(grid, "count");
    }
}
