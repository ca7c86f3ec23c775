import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The phone's own photos (Transition) in MicroEmulator with a JSR-75 file system in a temporary
 * folder, on to the frame choice with its "More" item and the frames server's frames.
 */
public class PhotosTest
{
    private MidletHarness app;
    private final TemporaryFolder phone = new TemporaryFolder();

    @After
    public void stop() throws Exception
    {
        if (app != null)
        {
            app.stop();
        }
        phone.delete();
    }

    private void openPhotos(String... photos) throws Exception
    {
        phone.create();
        File dir = phone.newFolder("c", "photos");
        for (String photo : photos)
        {
            Files.copy(new File("stubs/photos", photo).toPath(), new File(dir, photo).toPath());
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("fsRoot", phone.getRoot().getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(params);
        app = MidletHarness.start("en", false);
        app.waitForState("ActionHandler");
        app.key(MidletHarness.DOWN);
        app.key(MidletHarness.FIRE);
        app.waitForState("Transition");
    }


    @Test
    public void thePhotosAreListedAndTheChosenOneGoesToTheFrameChoiceWithMore() throws Exception
    {
        openPhotos("night.jpg", "sunset.jpg");
        final Object photos = MidletHarness.get(app.get("StateManager", "currentState"), "photoMenu");
        MidletHarness.waitUntil("two photos", () -> count(photos) == 2);
        app.key(MidletHarness.RIGHT);
        app.key(MidletHarness.FIRE);
        app.waitForState("FrameSelectState");
        Image chosen = (Image) app.get("LoadingScreen3", "previewImage");
        String[] labels = (String[]) MidletHarness.get(photos, "labels");
        assertTrue(labels[1].endsWith(chosen.getWidth() == 640 ? "sunset.jpg" : "night.jpg"));

        final Object frames = MidletHarness.get(app.get("FrameSelectState", "instance"), "frameMenu");
        final int builtIn = (Integer) app.get("FrameSelectState", "pendingFrameCount");
        MidletHarness.waitUntil("the More item", () -> count(frames) == builtIn + 1);
        assertEquals("moreButton", ((String[]) MidletHarness.get(frames, "labels"))[builtIn]);
    }

    @Test
    public void withoutPhotosTheNoPhotosScreenShows() throws Exception
    {
        openPhotos();
        app.waitForState("SplashState");
    }

    private static int count(Object grid)
    {
        try
        {
            return (Integer) MidletHarness.get(grid, "count");
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
