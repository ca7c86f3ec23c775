/*
 * Downloads the resource at url with an HTTP GET on its own thread and hands the result to the
 * TextRenderer passed in. A 200 response body is copied, up to 128 KB, into view.replyBuffer.
 * cancelled is checked between steps and before each read. The finally block runs on every path,
 * including the SecurityException return. It closes the stream and connection, publishes
 * replyLength and requestPending, and clears downloading. It then either marks the reply complete,
 * or caches a non-empty 200 body and calls onReply.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable {

    /**
     * Kept in fields so the finally block can close them; both are set back to null after closing.
     */
    public HttpConnection connection = null;
    public InputStream inputStream = null;
    /**
     * Set from outside to stop a download; it is reset to false in finally, so the next run starts
     * uncancelled.
     */
    public boolean cancelled;
    public TextRenderer view;
    public String url;
    /**
     * Bytes copied into view.replyBuffer; forced to 0 on a non-200 response or an exception, so
     * replyLength then becomes 0.
     */
    public int bytesReceived;
    public boolean downloading;
    public int responseCode;
    public long startTime;

    public HttpFetcher(TextRenderer view) {
        this.view = view;
    }

    private static boolean shouldAbort() {
        return false;
    }

    public final void run() {
        bytesReceived = 0;
        // -1 means no response was read; only 200 leads to caching.
        responseCode = -1;
        try {
            if (shouldAbort())
                return;

            Thread.sleep(1000L);

            Thread.sleep(10L);
            // Opens the URL in READ_WRITE mode with the timeout flag set; getResponseCode below
            // sends the request.
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod("GET");
            if (cancelled)
                return;
            responseCode = connection.getResponseCode();
            if (cancelled)
                return;
            String debugLabel = "responseCode = " + responseCode + " (from " + url + ")";
            if (responseCode == 200) {
                inputStream = connection.openInputStream();
                if (cancelled)
                    return;
                byte chunk[] = new byte[1024];
                int chunkLen = 0;
                // Copy at most 128 KB into the shared reply buffer
                while (bytesReceived < 0x20000 && !cancelled
                        && (chunkLen = inputStream.read(chunk, 0, 1024)) > 0)
                    for (int i = 0; i < chunkLen; i++) {
                        view.replyBuffer[bytesReceived] = chunk[i];
                        bytesReceived++;
                    }

                view.retryAttempts = 0;
            } else {
                String errorLabel = "Error connecting (1) to " + url;
                errorLabel = "response = " + responseCode;
                // Any status other than 200 is passed to view.retry, and the reply is treated as
                // empty.
                view.retry("response = " + responseCode);
                bytesReceived = 0;
            }
        }
        catch (SecurityException exception) {
            // Shows error 40 and returns; the finally block below still runs.
            ErrorScreen.showError(40);
            return;
        }
        catch (Exception exception) {
            String errorLabel = "Error connecting (2) to " + url;
            errorLabel = "" + exception;
            bytesReceived = 0;
        }
        finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (connection != null)
                    connection.close();
                inputStream = null;
                connection = null;
                // Captured before cancelled is reset, so the branch below still sees a
                // cancellation.
                boolean wasCancelled = cancelled;
                cancelled = false;
                String debugLabel = "received " + bytesReceived + " bytes from " + url;
                view.requestPending = true;
                view.replyLength = bytesReceived;
                downloading = false;
                // A null url, "<terminated>" or a cancelled run only marks the reply complete,
                // without caching or onReply.
                if (url == null || "<terminated>".equals(url) || wasCancelled) {
                    view.replyComplete = true;
                } else {
                    if (responseCode == 200 && bytesReceived != 0)
                        view.putCache(url, view.replyBuffer, bytesReceived);
                    view.onReply(url);
                }
            }
            catch (Exception e) {
                String errorLabel = "Error closing connection to " + url;
                errorLabel = errorLabel + "\r\n    " + e;
                // If closing fails, it still reports an empty, finished reply, so the view is not
                // left waiting.
                cancelled = false;
                view.requestPending = true;
                view.replyLength = 0;
                downloading = false;
            }
        }
    }
}
