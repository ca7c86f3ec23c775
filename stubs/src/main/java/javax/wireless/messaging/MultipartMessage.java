// Stands in for JSR-205's MultipartMessage (called members only), which MicroEmulator lacks.
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    String getSubject();

    void setSubject(String subject);

    void addMessagePart(MessagePart part) throws SizeExceededException;

    MessagePart[] getMessageParts();
}
