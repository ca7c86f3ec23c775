import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.cldc.file.FileSystemRegistryImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs MainMIDlet in MicroEmulator 2.0.4 inside the test JVM, without a window (MicroEmulator's
 * Headless context, a 240 x 320 device, record stores in memory). Each start loads the app afresh
 * through MicroEmulator's MIDlet class loader (so the bytecode is the one the emulator runs and a
 * restart really restarts); the app's fields are therefore read by name with get(), not through
 * the test's own copies of the classes. Input goes through the emulator's display, as a phone's
 * keys and screen deliver it.
 */
public final class MidletHarness
{
    // MicroEmulator's default device key codes.
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Shared by waitForState and waitUntil, which poll every 20 ms.
     */
    public static final long TIMEOUT_MS = 20000;

    /**
     * Static so that it outlives a MidletHarness: start(..., true) hands the same stores to the
     * next start.
     */
    private static RecordStoreManager records = new MemoryRecordStoreManager();

    public final MIDlet midlet;
    // Kept from the start: the emulator forgets them once the MIDlet is destroyed, which a key
    // press may do (exit) before the test sends the key's release.
    private final MIDletAccess access;
    private final DisplayAccess display;

    private MidletHarness(MIDlet midlet)
    {
        this.midlet = midlet;
        access = MIDletBridge.getMIDletAccess(midlet);
        display = access.getDisplayAccess();
    }

    /**
     * Starts the MIDlet with the project's JAD, its Languages property set to languages;
     * keepRecords keeps the record stores of the previous start (a restart on the same phone).
     */
    public static MidletHarness start(String languages, boolean keepRecords) throws Exception
    {
        // Set before the emulator is built so no window is opened.
        System.setProperty("java.awt.headless", "true");
        if (!keepRecords)
        {
            records = new MemoryRecordStoreManager();
        }
        StringBuilder jad = new StringBuilder();
        // Any Languages line in the JAD is dropped and one is appended, so the property appears
        // exactly once.
        for (String line : Files.readAllLines(Paths.get("src/main/jad/MainMIDlet.jad"), StandardCharsets.UTF_8))
        {
            if (!line.startsWith("Languages:"))
            {
                jad.append(line).append('\n');
            }
        }
        jad.append("Languages: ").append(languages).append('\n');
        File jadFile = File.createTempFile("harness", ".jad");
        jadFile.deleteOnExit();
        Files.write(jadFile.toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));

        // Headless keeps its Common in a private field. It is taken out so the record stores and
        // start parameters can be set before the MIDlet starts.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        emulator.setRecordStoreManager(records);
        // A list from Arrays.asList has a fixed size, so the arguments are copied into an
        // ArrayList.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320",
                "MainMIDlet", "--propertiesjad", jadFile.getPath())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // If the current MIDlet is null or some other class, the app did not start.
        if (midlet == null || !midlet.getClass().getName().equals("MainMIDlet"))
        {
            throw new IllegalStateException("MainMIDlet did not start: " + midlet);
        }
        return new MidletHarness(midlet);
    }

    /** The phone's JSR-75 file system: each folder in root is a root (file:///folder/...). */
    public static void phoneFileSystem(File root) throws Exception
    {
        new FileSystem().registerImplementation(Collections.singletonMap("fsRoot", root.getPath()));
        // FileSystemRegistry keeps the roots of the file system registered when it was first used.
        Field roots = FileSystemRegistry.class.getDeclaredField("impl");
        roots.setAccessible(true);
        roots.set(null, new FileSystemRegistryImpl(root.getPath(), null));
    }

    public static RecordStoreManager records()
    {
        return records;
    }

    /** A static field of one of the running app's classes. */
    public Object get(String className, String fieldName) throws Exception
    {
        // The app's own class loader is used, so this reads the running copy of the class and not
        // the test's copy.
        Class<?> c = Class.forName(className, true, midlet.getClass().getClassLoader());
        Field f = c.getDeclaredField(fieldName);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A field of an object of the running app. */
    public static Object get(Object object, String fieldName) throws Exception
    {
        // getDeclaredField sees only one class's own fields, so inherited fields are searched up
        // the hierarchy.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(object);
            }
            catch (NoSuchFieldException e)
            {
                // declared further up
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    /** The class name of StateManager.currentState, or null. */
    public String state() throws Exception
    {
        Object s = get("StateManager", "currentState");
        return s == null ? null : s.getClass().getName();
    }

    public void waitForState(String className) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Compares the class name only, so any instance of the state class matches.
        while (!className.equals(state()))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("expected state " + className + ", still " + state());
            }
            Thread.sleep(20);
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public void keyPress(int keyCode)
    {
        display.keyPressed(keyCode);
    }

    public void keyRelease(int keyCode)
    {
        display.keyReleased(keyCode);
    }

    /** Presses and releases a key (a device key code: UP ... SOFT_RIGHT, or '0'..'9'). */
    public void key(int keyCode)
    {
        keyPress(keyCode);
        keyRelease(keyCode);
    }

    public void pointerPress(int x, int y)
    {
        display.pointerPressed(x, y);
    }

    public void pointerDrag(int x, int y)
    {
        display.pointerDragged(x, y);
    }

    public void pointerRelease(int x, int y)
    {
        display.pointerReleased(x, y);
    }

    public void tap(int x, int y)
    {
        pointerPress(x, y);
        pointerRelease(x, y);
    }

    /** The system pauses the MIDlet (e.g. a call comes in). */
    public void pause()
    {
        access.pauseApp();
    }

    /** The system resumes the MIDlet. */
    public void resume() throws Exception
    {
        access.startApp();
    }

    /** True once the MIDlet has called notifyDestroyed (the emulator then runs its launcher). */
    public boolean destroyed()
    {
        // Compares by identity: after notifyDestroyed the current MIDlet is the emulator's
        // launcher.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Calls a static method without arguments of one of the running app's classes. */
    public Object invoke(String className, String methodName) throws Exception
    {
        return Class.forName(className, true, midlet.getClass().getClassLoader()).getMethod(methodName).invoke(null);
    }

    /** Ends the MIDlet the way the app ends itself (AppUtil.back()), if it still runs. */
    public void stop() throws Exception
    {
        // A test that already exited the app must not end it a second time.
        if (!destroyed())
        {
            invoke("AppUtil", "back");
        }
    }
}
