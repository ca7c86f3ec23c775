/*
 * Runs the share menu's Bluetooth push from start to finish inside this JVM. A class-level hook
 * writes a copy of the emulator properties with a short, non-random device inquiry and points
 * BlueCove at it. Each test then gives the app an emulated stack of its own and calls share(),
 * which loads a JPEG into Assets, opens MenuState and presses DOWN then FIRE to reach
 * BluetoothScanner. One test first starts a receiving phone on device 1 and compares the file it
 * writes with the source; the other has no device around and expects ErrorScreen. After each test
 * the app is stopped and BlueCove is shut down.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The share menu's Bluetooth push in MicroEmulator on BlueCove's emulated network, served in this JVM:
 * the app's stack is the default one, the receiving phone (stubs.ReceivingPhone, device 1) has its own.
 */
public class BluetoothShareTest
{
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private MidletHarness app;

    @BeforeClass
    public static void network() throws Exception
    {
        // The stand-in's device names, and a short inquiry without random delay.
        File properties = File.createTempFile("bluecove", ".properties");
        // The file is deleted only when the JVM exits, because the system property keeps pointing
        // at it for the whole run.
        properties.deleteOnExit();
        // Reading and writing with ISO-8859-1 carries every byte of the original properties
        // through unchanged. The leading newline keeps the two added keys off the file's last
        // line.
        Files.write(properties.toPath(), (new String(Files.readAllBytes(new File("stubs/bluecove.emulator.properties")
                .toPath()), "ISO-8859-1") + "\ndeviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n").getBytes("ISO-8859-1"));
        System.setProperty("bluecove.emulator.properties", properties.getPath());
    }

    /** A Bluetooth stack of its own on a new thread (deviceId null: the next free one), which then runs body. */
    private static Object stack(String deviceId, Runnable body) throws InterruptedException
    {
        // A one-element array lets the lambda hand the stack id back. It is written before
        // countDown, so the thread returning from await sees it.
        Object[] id = new Object[1];
        CountDownLatch ready = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            try
            {
                EmulatorTestsHelper.useThreadLocalEmulator(deviceId, null);
                id[0] = BlueCoveImpl.getThreadBluetoothStackID();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
            finally
            {
                // Counting down in finally means a failed setup still releases await; id[0] then
                // stays null.
                ready.countDown();
            }
            // body runs only after the caller has been released, on the thread that owns this
            // stack. For the receiving phone it keeps running while the test goes on.
            body.run();
        });
        // A daemon thread means a body that never returns cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        ready.await();
        return id[0];
    }

    private void share() throws Exception
    {
        // The empty body creates a stack and nothing more; its id becomes the default for threads
        // without a stack of their own, such as the app's threads.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(stack(null, () -> {}));
        app = MidletHarness.start("en", false);
        app.waitForState("ActionHandler");
        // The classes are looked up through the MIDlet's class loader, so the statics set here are
        // the ones the running app reads.
        ClassLoader loader = app.midlet.getClass().getClassLoader();
        byte[] jpeg = Files.readAllBytes(new File("stubs/photos/night.jpg").toPath());
        Class.forName("Assets", true, loader).getField("photoName").set(null, "photo_1.jpg");
        Class.forName("Assets", true, loader).getField("photoData").set(null, jpeg);
        Class.forName("MenuState", true, loader).getMethod("enterWithTitle", String.class).invoke(null, "photo_1.jpg");
        app.waitForState("MenuState");
        app.key(MidletHarness.DOWN);
        app.key(MidletHarness.FIRE);
        app.waitForState("BluetoothScanner");
    }

    @After
    public void stop() throws Exception
    {
        // app is still null if share() failed before the MIDlet started.
        if (app != null)
        {
            app.stop();
        }
        BlueCoveImpl.shutdown();
    }

    @Test
    public void thePhotoArrivesOnTheChosenPhone() throws Exception
    {
        // phone.dir is set before the receiving phone starts, so it saves into the temporary
        // folder that the assertion reads.
        System.setProperty("phone.dir", folder.getRoot().getPath());
        stack("1", () -> {
            try
            {
                stubs.ReceivingPhone.main(new String[0]);
            }
            catch (Exception e)
            {
                // shut down
            }
        });
        share();
        // The scanner state object is taken once and then polled for its fields.
        Object scanner = app.get("StateManager", "currentState");
        MidletHarness.waitUntil("the phone in the list", () -> {
            // Any reflection failure counts as false, so polling simply goes on.
            try { return (Integer) MidletHarness.get(scanner, "deviceCount") == 1; }
            catch (Exception e) { return false; }
        });
        assertEquals("Test phone", ((String[]) MidletHarness.get(scanner, "deviceNames"))[0]);
        // FIRE picks the only phone listed.
        app.key(MidletHarness.FIRE);
        app.waitForState("AppFinisher");
        File received = new File(folder.getRoot(), "photo_1.jpg");
        assertArrayEquals(Files.readAllBytes(new File("stubs/photos/night.jpg").toPath()), Files.readAllBytes(received.toPath()));
    }

    @Test
    public void withNoPhoneAroundTheErrorShowsAndBackReturnsToTheShareMenu() throws Exception
    {
        share();
        app.waitForState("ErrorScreen");
        // The expected text comes from the app's own string table, so it matches whichever
        // language the app started with.
        assertEquals(((String[]) app.get("TextRenderer", "strings"))[33], app.get("ErrorScreen", "errorMessage"));
        app.key(MidletHarness.SOFT_RIGHT);
        app.waitForState("MenuState");
    }
}
