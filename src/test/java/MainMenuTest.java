/*
 * Each test starts the app through MidletHarness and drives it with key presses and taps. Before
 * sending the next input, it polls until StateManager.currentState holds an object of the named
 * class. Some tests read the app's static fields by name to check values or to find where to tap.
 * The @After hook ends any MIDlet still running after a test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The program as MainMIDlet and AppUtil join it, run in MicroEmulator: start, main menu, exit and
 * the app state kept in the record store, the camera that cannot start.
 */
public class MainMenuTest
{
    /**
     * Set by each test, directly or through startAtMenu, so that stop() can end that run.
     */
    private MidletHarness app;

    @After
    public void stop() throws Exception
    {
        if (app != null)
        {
            app.stop();
        }
    }

    /**
     * Starts with English as the only language and returns once ActionHandler, the state the tests
     * treat as the main menu, is current. keepRecords true reuses the previous start's record
     * stores.
     */
    private MidletHarness startAtMenu(boolean keepRecords) throws Exception
    {
        app = MidletHarness.start("en", keepRecords);
        app.waitForState("ActionHandler");
        return app;
    }

    @Test
    public void startLoadsAndGoesThroughTheLanguageMenuToTheMainMenu() throws Exception
    {
        // With two languages the LanguageMenu state comes first. DOWN then FIRE picks the second
        // entry, which the assertion expects to be de.
        app = MidletHarness.start("en,de", false);
        app.waitForState("LanguageMenu");
        app.key(MidletHarness.DOWN);
        app.key(MidletHarness.FIRE);
        app.waitForState("ActionHandler");
        assertEquals("de", app.get("LoadingScreen", "language"));
    }

    @Test
    public void mainMenuKeysMoveWrapAndChoose() throws Exception
    {
        startAtMenu(false);
        app.key(MidletHarness.DOWN);
        app.key(MidletHarness.DOWN);
        app.key(MidletHarness.FIRE);
        app.waitForState("MessageState");
        app.key(MidletHarness.SOFT_RIGHT);
        app.waitForState("ActionHandler");
        app.key(MidletHarness.DOWN);
        app.key(MidletHarness.SOFT_LEFT);
        app.waitForState("ScrollScreen");
        app.key(MidletHarness.SOFT_RIGHT);
        app.waitForState("ActionHandler");
        app.key(MidletHarness.DOWN);
        app.key(MidletHarness.DOWN);
        // UP undoes one of the two DOWNs, so movement is tried in both directions before FIRE.
        app.key(MidletHarness.UP);
        app.key(MidletHarness.FIRE);
        app.waitForState("Screen");
    }

    @Test
    public void heldKeysAreKeptByCodeUntilReleased() throws Exception
    {
        startAtMenu(false);
        // The array is fetched once, and the app's later writes show through this same reference.
        // It is indexed by the app's own key code: '3' sets index 13 and RIGHT (-4) sets index 4,
        // as the wait message states.
        final boolean[] held = (boolean[]) app.get("AppUtil", "keyStates");
        app.keyPress('3');
        app.keyPress(MidletHarness.RIGHT);
        MidletHarness.waitUntil("digit 3 (code 13) and right (code 4) held", () -> held[13] && held[4]);
        app.keyRelease('3');
        MidletHarness.waitUntil("digit 3 released", () -> !held[13]);
        // Releasing '3' must not clear RIGHT, which is still held.
        assertTrue(held[4]);
    }

    @Test
    public void tappingAnItemChoosesItAndTheRightSoftZoneAsksToExit() throws Exception
    {
        startAtMenu(false);
        // The wait treats item 4 lying below item 0 as the sign that painting has filled in the
        // offsets.
        final int[] tops = (int[]) app.get("ActionHandler", "itemTops");
        MidletHarness.waitUntil("the menu painted", () -> tops[4] > tops[0]);
        int top = (Integer) MidletHarness.get(app.get("StateManager", "currentState"), "y");
        // The offsets count from the state's y, so this tap lands 3 pixels into item 3, which
        // opens ScrollScreen.
        app.tap(120, top + tops[3] + 3);
        app.waitForState("ScrollScreen");
        app.key(MidletHarness.SOFT_RIGHT);
        app.waitForState("ActionHandler");
        // (235, 315) lies in the bottom-right corner of the 240 x 320 screen, the right soft zone,
        // which opens the exit question.
        app.tap(235, 315);
        app.waitForState("Screen");
    }

    @Test
    public void exitQuestionBackReturnsAndAcceptEndsTheMidlet() throws Exception
    {
        startAtMenu(false);
        app.key(MidletHarness.SOFT_RIGHT);
        app.waitForState("Screen");
        app.key(MidletHarness.SOFT_RIGHT);
        app.waitForState("ActionHandler");
        app.key(MidletHarness.SOFT_RIGHT);
        app.waitForState("Screen");
        // After FIRE accepts, destroyed() notices notifyDestroyed because the emulator's current
        // MIDlet is no longer this one.
        app.key(MidletHarness.FIRE);
        MidletHarness.waitUntil("notifyDestroyed", app::destroyed);
    }

    @Test
    public void sentScreenKeysReturnToTheMainMenu() throws Exception
    {
        startAtMenu(false);
        // finish is called by reflection through the app's class loader. FIRE on the resulting
        // screen, and later SOFT_RIGHT, each lead back to the menu.
        app.invoke("AppFinisher", "finish");
        app.waitForState("AppFinisher");
        app.key(MidletHarness.FIRE);
        app.waitForState("ActionHandler");
        app.invoke("AppFinisher", "finish");
        app.waitForState("AppFinisher");
        app.key(MidletHarness.SOFT_RIGHT);
        app.waitForState("ActionHandler");
    }

    @Test
    public void pauseSavesTheStateAndResumeCarriesOn() throws Exception
    {
        startAtMenu(false);
        // pauseApp must have written record 1 of photoframe.rms by the time it returns, because
        // the check follows at once.
        app.pause();
        assertNotNull(MidletHarness.records().openRecordStore("photoframe.rms", false).getRecord(1));
        app.resume();
        app.key(MidletHarness.UP);
        app.key(MidletHarness.UP);
        app.key(MidletHarness.UP);
        app.key(MidletHarness.FIRE);
        app.waitForState("MessageState");
    }

    @Test
    public void firstRunIdIsKeptAcrossARestart() throws Exception
    {
        startAtMenu(false);
        int firstRunId = (Integer) app.get("TextRenderer", "firstRunTimestamp");
        assertTrue(firstRunId > 0);
        app.key(MidletHarness.SOFT_RIGHT);
        app.waitForState("Screen");
        app.key(MidletHarness.FIRE);
        MidletHarness.waitUntil("notifyDestroyed", app::destroyed);

        // true keeps the in-memory record stores, so the second run must load the same id instead
        // of making a new one.
        startAtMenu(true);
        assertEquals(firstRunId, app.get("TextRenderer", "firstRunTimestamp"));
    }

    @Test
    public void aCameraThatCannotStartShowsTheErrorAndBackGoesToTheMainMenu() throws Exception
    {
        // The property is cleared in finally so later tests get the default, even when the wait
        // fails.
        System.setProperty("camera.picture", "no-such-picture.jpg");
        try
        {
            startAtMenu(false);
            app.key(MidletHarness.FIRE);
            app.waitForState("ErrorScreen");
        }
        finally
        {
            System.clearProperty("camera.picture");
        }
        // The message must equal the entry at index 38 of TextRenderer.strings.
        assertEquals(((String[]) app.get("TextRenderer", "strings"))[38], app.get("ErrorScreen", "errorMessage"));
        app.key(MidletHarness.SOFT_RIGHT);
        app.waitForState("ActionHandler");
    }
}
