// Stands in for a phone's JSR-205 TextMessage / MultipartMessage: holds what the MIDlet sets until the outbox writes it.
package org.microemu.cldc.sms;

import java.util.Vector;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

class OutboxMessage implements TextMessage, MultipartMessage {
    final String type;
    private String address;
    private String subject;
    private String text;
    private final Vector parts = new Vector();

    OutboxMessage(String type, String address) {
        this.type = type;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String addr) {
        address = addr;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String data) {
        text = data;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Accepts any part, even a null one or one whose content ID is already present; JSR-205
     * rejects both with IllegalArgumentException.
     */
    public void addMessagePart(MessagePart part) {
        parts.addElement(part);
    }

    public MessagePart[] getMessageParts() {
        MessagePart[] all = new MessagePart[parts.size()];
        parts.copyInto(all);
        return all;
    }
}
