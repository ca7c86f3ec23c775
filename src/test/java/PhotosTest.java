/*
 * Each test puts photos from stubs/photos into a temporary folder that serves as the phone's file
 * system, starts the app through MidletHarness, drives it with key presses, and looks up the app's
 * state by class and member name. The app's HTTP is routed through the http.proxyHost and
 * http.proxyPort system properties. stubs.FramesServer is started at most once per JVM, and the
 * static framesPort records its port. A test can point http.proxyPort at a one-off server
 * answering fixed text, or at a free port to make the server unreachable. stop() resets the
 * property to framesPort after every test, so the next test reaches the frames server again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.app.util.MIDletSystemProperties;

import com.sun.net.httpserver.HttpServer;

/**
 * The phone's own photos (Transition) in MicroEmulator with a JSR-75 file system in a temporary
 * folder, on to the frame choice with its "More" item and the frames server's frames.
 */
public class PhotosTest
{
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so photos, the saved picture
     * and the c/photos layout never carry over between tests.
     */
    @Rule
    public final TemporaryFolder phone = new TemporaryFolder();
    private MidletHarness app;
    /**
     * Static because the frames server outlives each test; it holds the port that stop() puts back
     * into http.proxyPort after a test redirected it.
     */
    private static String framesPort;
    /**
     * Set only by serverAnswers; it stays null in tests that talk to the frames server alone.
     */
    private HttpServer otherServer;

    /**
     * The app is stopped before the servers go; either may be null when a test failed early or
     * never used them.
     */
    @After
    public void stop() throws Exception
    {
        if (app != null)
        {
            app.stop();
        }
        if (otherServer != null)
        {
            otherServer.stop(0);
        }
        if (framesPort != null)
        {
            System.setProperty("http.proxyPort", framesPort);
        }
    }

    /** Starts stubs.FramesServer once in this JVM (unless http.proxyPort names one); the app's HTTP goes to it as its proxy. */
    private static void framesServer() throws IOException
    {
        // On the first call in a JVM the property is unset; later calls find the port that stop()
        // restored and start nothing.
        if (System.getProperty("http.proxyPort") == null)
        {
            String port = freePort();
            // Set before main, which reads frames.dir into the server's static folder once at
            // start.
            System.setProperty("frames.dir", "stubs/frames");
            stubs.FramesServer.main(new String[] { port });
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
        }
        framesPort = System.getProperty("http.proxyPort");
    }

    /** A loopback port nobody listens on. */
    private static String freePort() throws IOException
    {
        // Port 0 lets the system pick an unused port; after close, getLocalPort still reports that
        // number, and with nothing bound there connections to it are refused.
        ServerSocket free = new ServerSocket(0);
        free.close();
        return String.valueOf(free.getLocalPort());
    }

    /** The app's HTTP goes to a server answering every request with text. */
    private void serverAnswers(final String text) throws IOException
    {
        // Calling framesServer first makes sure framesPort is known, so stop() moves the proxy
        // back off this short-lived server.
        framesServer();
        otherServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otherServer.createContext("/", exchange -> {
            byte[] body = text.getBytes("UTF-8");
            // The declared length equals the body's byte count, so the client reads exactly the
            // text as UTF-8 bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        otherServer.start();
        // This overrides the port framesServer just set, which stop() later restores.
        System.setProperty("http.proxyPort", String.valueOf(otherServer.getAddress().getPort()));
    }

    private void openPhotos(String... photos) throws Exception
    {
        // The nested c/photos folder is created even with no photos given, so the empty-folder
        // case still has the folder.
        File dir = phone.newFolder("c", "photos");
        for (String photo : photos)
        {
            // The copies are made before the app starts, so its first listing of the folder
            // already sees them.
            Files.copy(new File("stubs/photos", photo).toPath(), new File(dir, photo).toPath());
        }
        MidletHarness.phoneFileSystem(phone.getRoot());
        start(false);
    }

    /**
     * keepRecords is passed to MidletHarness.start; the restart test passes true to find the
     * earlier run's cache again.
     */
    private void start(boolean keepRecords) throws Exception
    {
        app = MidletHarness.start("en", keepRecords);
        app.waitForState("ActionHandler");
        app.key(MidletHarness.DOWN);
        app.key(MidletHarness.FIRE);
    }

    /** From the one photo on to the frame grid; presses its More item; returns FrameSelectState. */
    private Object more() throws Exception
    {
        app.waitForState("Transition");
        final Object state = app.get("StateManager", "currentState");
        // The grid counts an item before it selects it.
        MidletHarness.waitUntil("the photo", () -> count(field(state, "photoMenu")) == 1
                && (Integer) field(field(state, "photoMenu"), "selectedIndex") == 0);
        app.key(MidletHarness.FIRE);
        // Built-in frames fill indices 0 to builtIn - 1, so the More item is the one extra entry,
        // at index builtIn.
        app.waitForState("FrameSelectState");
        final Object frames = app.get("FrameSelectState", "instance");
        final int builtIn = (Integer) app.get("FrameSelectState", "builtInFrameCount");
        // Keys are sent only once the More item has an x position other than -1.
        MidletHarness.waitUntil("the More item placed", () -> count(field(frames, "frameMenu")) == builtIn + 1
                && ((int[]) field(field(frames, "frameMenu"), "itemX"))[builtIn] != -1);
        app.key(MidletHarness.LEFT);
        app.key(MidletHarness.FIRE);
        return frames;
    }

    /** Waits for the server's three frames in the grid, each with its thumbnail. */
    private void serverFramesShow(final Object frames) throws Exception
    {
        final int builtIn = (Integer) app.get("FrameSelectState", "builtInFrameCount");
        // The wait compares by reference, so a slot counts as loaded as soon as it holds any Image
        // object other than this one.
        final Image placeholder = ((Image[]) app.get("TextRenderer", "images"))[102];
        MidletHarness.waitUntil("the server's three frames", () -> count(field(frames, "frameMenu")) == builtIn + 3);
        final Image[] thumbnails = (Image[]) field(field(frames, "frameMenu"), "images");
        MidletHarness.waitUntil("their thumbnails", () -> thumbnails[builtIn] != placeholder
                && thumbnails[builtIn + 1] != placeholder && thumbnails[builtIn + 2] != placeholder);
        // FramesServer's thumbnail is the large width / 5, so 72 means the first frame's PNG is
        // 360 pixels wide.
        assertEquals(72, thumbnails[builtIn].getWidth());
    }

    @Test
    public void thePhotosAreListedAndTheChosenOneGoesToTheFrameChoiceWithMore() throws Exception
    {
        openPhotos("night.jpg", "sunset.jpg");
        app.waitForState("Transition");
        final Object state = app.get("StateManager", "currentState");
        // Two copied photos must give two grid items before the labels are read.
        MidletHarness.waitUntil("two photos", () -> count(field(state, "photoMenu")) == 2);
        Object photos = field(state, "photoMenu");
        String second = ((String[]) MidletHarness.get(photos, "labels"))[1];
        app.key(MidletHarness.RIGHT);
        app.key(MidletHarness.FIRE);
        app.waitForState("FrameSelectState");
        Image chosen = (Image) app.get("LoadingScreen3", "previewImage");
        // A chosen preview 640 pixels wide is taken as sunset.jpg, any other width as night.jpg.
        // Either way, the check holds only if the second label names the photo actually opened,
        // whatever order the list uses.
        assertTrue(second.endsWith(chosen.getWidth() == 640 ? "/sunset.jpg" : "/night.jpg"));

        final Object frames = app.get("FrameSelectState", "instance");
        final int builtIn = (Integer) app.get("FrameSelectState", "builtInFrameCount");
        MidletHarness.waitUntil("the More item", () -> count(field(frames, "frameMenu")) == builtIn + 1);
        // The single item after the built-in frames carries the label moreButton.
        assertEquals("moreButton", ((String[]) field(field(frames, "frameMenu"), "labels"))[builtIn]);
    }

    @Test
    public void moreAddsTheFramesServersFramesAndOneIsPlacedAndSavedWithItsPictures() throws Exception
    {
        // The proxy properties must be in place before the app starts making requests.
        framesServer();
        openPhotos("night.jpg");
        serverFramesShow(more());
        int builtIn = (Integer) app.get("FrameSelectState", "builtInFrameCount");
        // FramesServer builds frame URLs from the request's Host header, so app.example here is
        // the host the app asked for. Index builtIn + 1 is the second file in sorted order, 2.png.
        assertEquals("http://app.example/getFrame?id=2", ((String[]) app.get("FrameSelectState", "frameUrls"))[builtIn + 1]);
        assertEquals(480, ((int[]) app.get("FrameSelectState", "frameWidths"))[builtIn + 1]);

        // Frame 2 (480 x 360): its medium picture (200 x 150) fitted in the editor, its large one in the saved picture.
        MIDletSystemProperties.setProperty("fileconn.dir.photos", "file:///c/photos/");
        // The removed More item left the selection on the last built-in frame.
        app.key(MidletHarness.RIGHT);
        // Two RIGHT presses move from builtIn - 1 to builtIn + 1, which is frame 2.
        app.key(MidletHarness.RIGHT);
        app.key(MidletHarness.FIRE);
        app.waitForState("MapView");
        // FramesServer's medium size for 480 x 360 is 480 * 150 / 360 = 200 by 150. The expected
        // width scales that to a height of 160: 200 * 160 / 150 = 32000 / 150 = 213 in integer
        // arithmetic.
        assertEquals(200 * 160 / 150, app.get("MapView", "frameWidth"));
        app.key(MidletHarness.FIRE);
        app.waitForState("MenuState");
        File saved = new File(phone.getRoot(), "c/photos/" + app.get("ThumbnailLoader", "fileName"));
        // A width of 480 is the large PNG's own size, unlike the medium 200, so the saved file
        // used the large picture.
        assertEquals(480, ImageIO.read(saved).getWidth());
    }

    @Test
    public void aLargeFrameThatCannotBeFetchedEndsTheSavingOnTheErrorScreen() throws Exception
    {
        framesServer();
        openPhotos("night.jpg");
        serverFramesShow(more());
        // With More removed, a single RIGHT from the last built-in frame selects the first server
        // frame.
        app.key(MidletHarness.RIGHT);
        app.key(MidletHarness.FIRE);
        app.waitForState("MapView");
        // The proxy is redirected only after the editor opens, so thumbnails and the medium
        // picture were fetched but the large picture cannot be.
        System.setProperty("http.proxyPort", freePort());
        app.key(MidletHarness.FIRE);
        app.waitForState("ErrorScreen");
        // The test passes only once no live thread has a ThumbnailLoader frame on its stack, that
        // is, once the saving work has stopped.
        MidletHarness.waitUntil("the saving thread to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(
                stack -> java.util.Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("ThumbnailLoader"))));
    }

    @Test
    public void moreThanSixtyFourFramesFillTheGridAndTheRestAreLeftOut() throws Exception
    {
        StringBuilder list = new StringBuilder("[");
        for (int i = 0; i < 70; i++)
        {
            // Each entry has the same keys FramesServer writes; the first entry gets no leading
            // comma, so the result is one valid JSON array of 70.
            list.append(i == 0 ? "" : ",").append("{\"url\": \"http://app.example/getFrame?id=").append(i)
                .append("\", \"width\": 480, \"height\": 360, \"lock_group\": 0}");
        }
        serverAnswers(list.append("]").toString());
        openPhotos("night.jpg");
        final Object frames = more();
        MidletHarness.waitUntil("64 frames", () -> {
            // app.get may throw while the state is changing; returning false just keeps the wait
            // going.
            try { return count(field(frames, "frameMenu")) == 64 && (Boolean) app.get("FrameSelectState", "framesLoaded"); }
            catch (Exception e) { return false; }
        });
        // Still on the frame choice, so the frames beyond the grid's capacity were dropped without
        // leading to an error.
        assertEquals("FrameSelectState", app.state());
    }

    @Test
    public void afterARestartWithoutTheServerTheCachedFramesComeUp() throws Exception
    {
        framesServer();
        openPhotos("night.jpg");
        serverFramesShow(more());
        final Object cache = app.get("TextRenderer", "instance");
        // The count of 4 is the frame list plus the three thumbnails, per the wait's own
        // description.
        MidletHarness.waitUntil("the list and thumbnails kept", () -> (Integer) field(cache, "cacheCount") == 4);
        app.stop();
        System.setProperty("http.proxyPort", freePort());
        // The proxy now points at a dead port and the records are kept, so frames can only come
        // from the earlier run's cache.
        start(true);
        serverFramesShow(more());
    }

    @Test
    public void withoutTheServerAndNothingCachedMoreEndsOnTheErrorScreen() throws Exception
    {
        framesServer();
        // framesServer is still called so that framesPort is known and stop() can restore it. The
        // dead port is set before the app starts, and start(false) leaves nothing cached.
        System.setProperty("http.proxyPort", freePort());
        openPhotos("night.jpg");
        more();
        app.waitForState("ErrorScreen");
        // The message must be the loaded string at index 39, not text coming from a server.
        assertEquals(((String[]) app.get("TextRenderer", "strings"))[39], app.get("ErrorScreen", "errorMessage"));
        app.key(MidletHarness.SOFT_RIGHT);
        app.waitForState("FrameSelectState");
    }

    @Test
    public void anErrorObjectFromTheServerShowsItsMessage() throws Exception
    {
        // The server returns an error object instead of a list; its message text must reach the
        // error screen unchanged.
        serverAnswers("{\"error\": {\"code\": 3, \"message\": \"No frames\"}}");
        openPhotos("night.jpg");
        more();
        app.waitForState("ErrorScreen");
        assertEquals("No frames", app.get("ErrorScreen", "errorMessage"));
    }

    @Test
    public void aFramesListThatIsNoJsonEndsOnTheErrorScreen() throws Exception
    {
        // The JSON is cut off inside its first object, so parsing fails.
        serverAnswers("[{\"url\": ");
        openPhotos("night.jpg");
        more();
        app.waitForState("ErrorScreen");
        String message = (String) app.get("ErrorScreen", "errorMessage");
        assertTrue(message, message.startsWith("Error parsing"));
    }

    @Test
    public void withoutPhotosTheNoPhotosScreenShows() throws Exception
    {
        openPhotos();
        app.waitForState("SplashState");
        app.key(MidletHarness.SOFT_RIGHT);
        app.waitForState("ActionHandler");
    }

    private static Object field(Object object, String name)
    {
        try
        {
            // A null object yields null instead of throwing, so waits can poll before a menu
            // exists. Reflection failures surface as AssertionError.
            return object == null ? null : MidletHarness.get(object, name);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    private static int count(Object grid)
    {
        // A grid that does not exist yet counts as -1, which matches no expected count, so waits
        // keep polling instead of unboxing null.
        return grid == null ? -1 : (Integer) field(grid, "count");
    }
}
