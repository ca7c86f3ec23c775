// Stands in for JSR-205's Message (called members only), which MicroEmulator lacks.
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String addr);
}
