/*
 * Checks TextRenderer's reply cache in a running app by calling its private methods and reading
 * its fields and records through reflection. start() launches or relaunches the MIDlet, with
 * keepRecords deciding whether the earlier records survive, and picks up TextRenderer.instance.
 * call() invokes a declared method by name, and record() reads one record through
 * AppUtil.readRecord. One test saves two replies, restarts and reads them back. The other fills
 * all 128 slots and checks which slot each new reply takes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * TextRenderer's reply cache in the running app: the index in record 512 of "photoframe.rms", the
 * replies in records 256..383, and which record a full cache gives up.
 */
public class FramesCacheTest
{
    private MidletHarness app;
    private Object cache;

    @After
    public void stop() throws Exception
    {
        app.stop();
    }

    private void start(boolean keepRecords) throws Exception
    {
        if (app != null)
        {
            // The running instance is stopped first, so only one app uses the record store at a
            // time.
            app.stop();
        }
        app = MidletHarness.start("en", keepRecords);
        app.waitForState("ActionHandler");
        cache = app.get("TextRenderer", "instance");
    }

    private Object call(Object target, String name, Object... args) throws Throwable
    {
        // A Class target means a static method; any other target is the receiver.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Only the declared methods of that exact class are searched, and the first one with a
        // matching name is used whatever its parameters.
        for (Method m : c.getDeclaredMethods())
        {
            if (m.getName().equals(name))
            {
                m.setAccessible(true);
                // A method handle: the reflection's generated accessors would load through the MIDlet's class loader.
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                return target instanceof Class ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private byte[] record(int id)
    {
        try
        {
            return (byte[]) call(Class.forName("AppUtil", true, app.midlet.getClass().getClassLoader()), "readRecord", "photoframe.rms", id);
        }
        catch (Throwable e)
        {
            // Wrapping the Throwable lets record() be used inside waitUntil lambdas and asserts
            // without a throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void repliesAndTheirIndexAreKeptInRecordsAndReadBackAfterARestart() throws Throwable
    {
        start(false);
        // The last argument limits how much is kept: {1, 2, 3} with 2 leaves {1, 2} in record 256,
        // while {4, 5} is kept whole in record 257.
        call(cache, "putCache", "http://app.example/a", new byte[] {1, 2, 3}, 2);
        call(cache, "putCache", "http://app.example/b", new byte[] {4, 5}, 2);
        // Records are written in the background, so the test waits for the second one before
        // reading any.
        MidletHarness.waitUntil("both saved", () -> record(257) != null);
        assertArrayEquals(new byte[] {1, 2}, record(256));
        assertArrayEquals(new byte[] {4, 5}, record(257));
        assertNotNull(record(512));

        // With keepRecords true, the cache count and URLs can only come from the index in the kept
        // records.
        start(true);
        assertEquals(2, MidletHarness.get(cache, "cacheCount"));
        assertEquals("http://app.example/b", ((String[]) MidletHarness.get(cache, "cacheUrls"))[1]);
        assertArrayEquals(new byte[] {4, 5}, (byte[]) call(cache, "loadFromRecord", "http://app.example/b"));
    }

    @Test
    public void aFullCacheGivesUpAnImagesRecordFirstThenTheOldestReplys() throws Throwable
    {
        start(false);
        for (int i = 0; i < 128; i++)
        {
            // 128 saves fill records 256 to 383; slot 40 is the only entry whose name ends in
            // frame.png.
            call(cache, "saveToRecord", "http://app.example/" + (i == 40 ? "frame.png" : "list" + i), new byte[] {(byte) i}, 1);
        }
        // The arrays are read before the next saves, and the checks below read them again, so the
        // test expects them to be updated in place.
        String[] urls = (String[]) MidletHarness.get(cache, "cacheUrls");
        int[] times = (int[]) MidletHarness.get(cache, "cacheTimes");
        // Even with every slot taken, slot 40 is given up first rather than slot 0, the oldest.
        call(cache, "saveToRecord", "http://app.example/new", new byte[] {-1}, 1);
        assertEquals("http://app.example/new", urls[40]);
        assertArrayEquals(new byte[] {-1}, record(256 + 40));

        // Moving slot 70's time back by 600000 makes it the oldest, so the next save replaces it.
        times[70] -= 600000;
        call(cache, "saveToRecord", "http://app.example/newer", new byte[] {-2}, 1);
        assertEquals("http://app.example/newer", urls[70]);
        assertArrayEquals(new byte[] {-2}, record(256 + 70));
        // Both saves replaced an existing slot, so the count stays at 128.
        assertEquals(128, MidletHarness.get(cache, "cacheCount"));
    }
}
