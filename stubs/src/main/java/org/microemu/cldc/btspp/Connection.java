// Stands in for a phone's JSR-82 btspp:// connections: hands the URL to BlueCove.
package org.microemu.cldc.btspp;

import java.io.IOException;
import com.intel.bluetooth.MicroeditionConnector;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {
    public javax.microedition.io.Connection open(String name) throws IOException {
        return MicroeditionConnector.open(name);
    }
}
