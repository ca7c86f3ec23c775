// Stands in for JSR-205's TextMessage (called members only), which MicroEmulator lacks.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String data);
}
