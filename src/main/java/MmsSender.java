import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

/**
 * Sends an image as an MMS message on a background thread.
 */
public final class MmsSender implements Runnable 
{
  private String address = "";
  private String subject = "";
  private byte[] imageData;

  /**
   * Stays true from send until the worker finishes, including the two-second pause after a
   * successful send.
   */
  public static volatile boolean sending;
  /**
   * 0 means in progress or succeeded, and 1 means the send failed.
   */
  public static volatile int status;

  public static void send(String address, String subject, byte[] imageData)
  {
    sending = true;
    status = 0;
    new Thread(new MmsSender(address, subject, imageData)).start();	  
  }
  
  private MmsSender(String address, String subject, byte[] imageData) 
  {
    this.address = address;
    this.subject = subject;
    this.imageData = imageData;
  }
  
  public final void run() 
  {
    sendMessage();
  }
  
  private void sendMessage() 
  {
    MessageConnection conn = null;
    try 
    {
      String uri = "mms://" + address;
      conn = (MessageConnection) Connector.open(uri);

      MultipartMessage message = (MultipartMessage) conn
          .newMessage(MessageConnection.MULTIPART_MESSAGE);
      message.setAddress(uri);
      message.setSubject(subject);
    
      MessagePart imagePart = new MessagePart(imageData, 0, imageData.length, "image/jpeg", "id0", "photoframe.jpg", null);
      message.addMessagePart(imagePart);
    
      conn.send(message);
    
      status = 0;
      
      // short pause after sending
      try
      {
        // The pause is inside the try, so sending stays true for about two more seconds after a
        // successful send.
        Thread.sleep(2000);
      }
      catch (InterruptedException ie) {}
    } 
    catch (Exception e) 
    {
      status = 1;
    } 
    finally 
    {
      // Errors while closing are ignored, and sending is cleared whether the send succeeded or
      // failed.
      try 
      {
        if (conn != null) 
        {
          conn.close();
        }
      } catch (Exception e) {}
      sending = false;
    }
  }
}
