import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

    private String number = "";
    private String message = "";

    public static volatile boolean sending = false;
    public static volatile int sendStatus = 0;

    public static void send(String number, String message) {
        // Both flags are set before the thread starts, so a caller polling right after send
        // already sees a send in progress with no error.
        sending = true;
        sendStatus = 0;
        new Thread(new SmsSender(number, message)).start();
    }

    private SmsSender(String number, String message) {
        this.number = number;
        this.message = message;
    }

    public final void run() {
        sendMessage();
    }

    private void sendMessage() {
        MessageConnection connection = null;
        try {
            String debugLabel = "Sending message, number = " + number + ", message = " + message;
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage textMessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setPayloadText(message);
            connection.send(textMessage);
            try {
                // Waits 2 s after sending before the connection is closed.
                Thread.sleep(2000L);
            }
            catch (InterruptedException interruptedException) {
            }
        }
        catch (Exception exception) {
            sendStatus = 1;
            String errorLabel = "Error sending SMS: " + exception;
        }
        finally {
            try {
                if (connection != null)
                    connection.close();
            }
            catch (Exception exception) {
            }
        }
        // Cleared after the close attempt, on success and on failure alike.
        sending = false;
    }
}
