// Stands in for the operator's SMS/MMS network (JSR-205 MessageConnection for sms:// and mms:// URLs):
// send writes each message into a folder of its own under the system property outbox.dir (default ./outbox).
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        // A client connection needs an address: the network refuses one without it.
        if (name.endsWith("://")) throw new IllegalArgumentException("no address: " + name);
        url = name;
        return this;
    }

    public Message newMessage(String type) {
        if (!type.equals(TEXT_MESSAGE) && !type.equals(MULTIPART_MESSAGE)) throw new IllegalArgumentException(type);
        return new OutboxMessage(type, url);
    }

    public void send(Message msg) throws IOException {
        OutboxMessage m = (OutboxMessage) msg;
        File outbox = new File(System.getProperty("outbox.dir", "outbox"));
        File dir;
        synchronized (Connection.class) {
            long n = System.currentTimeMillis();
            while ((dir = new File(outbox, "message-" + n)).exists()) n++;
            if (!dir.mkdirs()) throw new IOException("cannot create " + dir);
        }
        PrintWriter header = new PrintWriter(new File(dir, "message.txt"), "UTF-8");
        header.println("type: " + m.type);
        header.println("address: " + m.getAddress());
        if (m.getSubject() != null) header.println("subject: " + m.getSubject());
        if (m.getPayloadText() != null) header.println("text: " + m.getPayloadText());
        MessagePart[] parts = m.getMessageParts();
        for (int i = 0; i < parts.length; i++) {
            String file = "part" + i + (parts[i].getContentLocation() != null ? "-" + parts[i].getContentLocation() : "");
            header.println("part " + i + ": " + parts[i].getMIMEType() + ", id " + parts[i].getContentID() + ", location "
                    + parts[i].getContentLocation() + ", " + parts[i].getContent().length + " bytes in " + file);
            FileOutputStream out = new FileOutputStream(new File(dir, file));
            out.write(parts[i].getContent());
            out.close();
        }
        header.close();
    }

    /**
     * Closing does nothing, so send keeps working afterwards; in JSR-205, send on a closed
     * MessageConnection throws IOException.
     */
    public void close() {
    }
}
