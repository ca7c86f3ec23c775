/*
 * SmsSender is exercised end to end: the sms Connection writes each sent message into its own
 * folder under outbox.dir, with a message.txt header. send() waits until SmsSender.sending clears.
 * The test then checks sendStatus (0 after a good send, 1 after an empty number) and the folders
 * written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SmsSender through MicroEmulator's Connector to the stand-in operator's outbox (sms://). */
public class SmsSenderTest
{
    @Rule
    public final TemporaryFolder outbox = new TemporaryFolder();

    private static void send(String number, String text) throws InterruptedException
    {
        SmsSender.send(number, text);
        MidletHarness.waitUntil("the send", () -> !SmsSender.sending);
    }

    @Test
    public void sendsTheTextToTheNumberAndFailsWithNoNumber() throws Exception
    {
        // The outbox folder must be set before sending, because the connection reads outbox.dir on
        // each send.
        System.setProperty("outbox.dir", outbox.getRoot().getPath());
        send("5550100", "Hello there");
        assertEquals(0, SmsSender.sendStatus);
        File[] sent = outbox.getRoot().listFiles();
        assertEquals(1, sent.length);
        String header = new String(Files.readAllBytes(new File(sent[0], "message.txt").toPath()), "UTF-8");
        assertTrue(header, header.contains("type: text\n") && header.contains("address: sms://5550100\n")
                && header.contains("text: Hello there\n"));

        send("", "Hello there");
        assertEquals(1, SmsSender.sendStatus);
        assertEquals(1, outbox.getRoot().listFiles().length);
    }
}
