/*
 * Declares an empty interface that extends ContentConnection and adds no members.
 */
import javax.microedition.io.ContentConnection;

public interface HttpContentConnection extends ContentConnection
{
}
