/*
 * Each test points outbox.dir at a temporary folder, starts the app, and puts a picture into
 * Assets.sourceImage by reflection. It then opens the form through MmsSettings.open. One test
 * fills in the number and subject through TextBoxes and inspects the files written to the outbox.
 * The other sends with no number, checks the error screen and the return to the form, and checks
 * that the outbox stays empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MMS form (MmsSettings) in MicroEmulator, through the encoder to the stand-in operator's outbox. */
public class MmsSettingsTest
{
    /**
     * A fresh folder per test, removed afterwards, so outbox contents never carry over between
     * tests.
     */
    @Rule
    public final TemporaryFolder outbox = new TemporaryFolder();
    private MidletHarness app;

    @After
    public void stop() throws Exception
    {
        if (app != null)
        {
            app.stop();
        }
    }

    /** Types text into the TextBox the chosen field opened and presses OK. */
    private void type(String text) throws Exception
    {
        MidletHarness.waitUntil("the TextBox", () -> textBox() != null);
        TextBox box = textBox();
        // After setString, the OK command is delivered straight to the MIDlet's CommandListener,
        // as pressing OK would deliver it.
        box.setString(text);
        ((CommandListener) app.midlet).commandAction((Command) app.get("MainMIDlet", "okCommand"), box);
    }

    private TextBox textBox()
    {
        try
        {
            // Reads the MIDlet's textBox field from its class or a superclass. The wait treats
            // null as not yet opened.
            return (TextBox) MidletHarness.get(app.midlet, "textBox");
        }
        catch (Exception e)
        {
            // Reflection failures become an AssertionError because waitUntil's BooleanSupplier
            // cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theFormSendsThePictureToTheNumberWithTheSubject() throws Exception
    {
        System.setProperty("outbox.dir", outbox.getRoot().getPath());
        app = MidletHarness.start("en", false);
        app.waitForState("ActionHandler");
        byte[] jpeg = Files.readAllBytes(new File("stubs/photos/night.jpg").toPath());
        // Assets has to come from the MIDlet's class loader. The test's own copy of the class
        // would be a different class with its own static field.
        Class.forName("Assets", true, app.midlet.getClass().getClassLoader()).getField("sourceImage")
                .set(null, Image.createImage(jpeg, 0, jpeg.length));
        app.invoke("MmsSettings", "open");
        app.waitForState("MmsSettings");
        app.key(MidletHarness.FIRE);
        type("5550100");
        // a tap on the subject row chooses it
        int rowHeight = 8 + ((Image[]) app.get("TextRenderer", "images"))[8].getHeight() + 13;
        int top = (Integer) MidletHarness.get(app.get("StateManager", "currentState"), "y");
        app.tap(120, top + 10 + rowHeight + 5);
        type("Hello");
        assertEquals("5550100", app.get("MmsSettings", "phoneNumber"));
        assertEquals("Hello", app.get("MmsSettings", "subject"));
        // DOWN then FIRE on the row below the subject sends the message, and a successful send
        // ends on AppFinisher.
        app.key(MidletHarness.DOWN);
        app.key(MidletHarness.FIRE);
        app.waitForState("AppFinisher");

        // Exactly one message folder must appear, holding message.txt with the address and subject
        // lines and the JPEG part.
        File[] sent = outbox.getRoot().listFiles();
        assertEquals(1, sent.length);
        String header = new String(Files.readAllBytes(new File(sent[0], "message.txt").toPath()), "UTF-8");
        assertTrue(header, header.contains("address: mms://5550100\n") && header.contains("subject: Hello\n"));
        assertEquals(360, ImageIO.read(new File(sent[0], "part0-photoframe.jpg")).getWidth());
    }

    @Test
    public void withNoNumberTheErrorShowsAndBackReturnsToTheForm() throws Exception
    {
        System.setProperty("outbox.dir", outbox.getRoot().getPath());
        app = MidletHarness.start("en", false);
        app.waitForState("ActionHandler");
        Class.forName("Assets", true, app.midlet.getClass().getClassLoader()).getField("sourceImage")
                .set(null, Image.createImage(40, 30));
        app.invoke("MmsSettings", "open");
        app.waitForState("MmsSettings");
        app.key(MidletHarness.UP);
        app.key(MidletHarness.FIRE);
        app.waitForState("ErrorScreen");
        // The error must equal the entry at index 30 of TextRenderer.strings.
        assertEquals(((String[]) app.get("TextRenderer", "strings"))[30], app.get("ErrorScreen", "errorMessage"));
        app.key(MidletHarness.SOFT_RIGHT);
        app.waitForState("MmsSettings");
        assertEquals(0, outbox.getRoot().listFiles().length);
    }
}
