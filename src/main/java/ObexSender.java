import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Pushes a picture to a Bluetooth OBEX Object Push service. send runs on the caller's thread
 * (SendingScreen's sending thread); sending is true while it runs.
 */
public final class ObexSender
{
    public static boolean sending;
    public static int resultCode;

    /**
     * Sends data as a JPEG called name to the service at url (btgoep://, opened as btspp://).
     * resultCode is 0 when the peer took the object; on failure it is 1 and error 41 is shown.
     */
    public static void send(byte[] data, String name, String url)
    {
        sending = true;
        PacketConnection connection = null;
        try
        {
            connection = new PacketConnection((StreamConnection) Connector.open("btspp" + url.substring(url.indexOf(':'))));
            connection.connect(null);
            SparseObjectMap headers = connection.newMessage();
            headers.setEntry(0x01, name);
            // OBEX header ids: 0x01 Name, 0xC3 Length (four-byte), 0x42 Type. They all go out in
            // the first PUT packet.
            headers.setEntry(0xC3, new Long(data.length));
            headers.setEntry(0x42, "image/jpeg");
            Request request = connection.createRequest(headers);
            request.write(data);
            request.close();
            connection.disconnect(null);
            resultCode = 0;
        }
        catch (Exception e)
        {
            resultCode = 1;
            ErrorScreen.showError(41);
        }
        // Closed on success and on failure. A close error is ignored so that sending is still
        // cleared.
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (IOException e)
            {
            }
        }
        sending = false;
    }
}
