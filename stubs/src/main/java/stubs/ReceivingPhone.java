// Stands in for the phone the photo is sent to: an OBEX Object Push service on BlueCove's emulated Bluetooth network.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

// java -Dbluecove.stack=emulator -Dbluecove.deviceID=1 -Dphone.dir=received stubs.ReceivingPhone
// (the emulator's RMI service com.intel.bluetooth.rmi.Server must be running; it names the device, see bluecove.emulator.properties)
public class ReceivingPhone extends ServerRequestHandler {
    private final File dir;

    ReceivingPhone(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(System.getProperty("phone.dir", "received"));
        dir.mkdirs();
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        // The service class is OBEX Object Push, 0x1105 (a URL's UUID is read as 128-bit: "1105" would be another).
        SessionNotifier notifier = (SessionNotifier) Connector.open("btgoep://localhost:" + new UUID(0x1105) + ";name=OPP");
        System.out.println("Receiving phone \"" + local.getFriendlyName() + "\" " + local.getBluetoothAddress()
                + ": OBEX Object Push, saving into " + dir.getAbsolutePath());
        while (true) {
            notifier.acceptAndOpen(new ReceivingPhone(dir));
        }
    }

    public int onPut(Operation op) {
        try {
            InputStream in = op.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) body.write(buffer, 0, n);
            in.close();
            return save((String) op.getReceivedHeaders().getHeader(HeaderSet.NAME), body.toByteArray());
        } catch (IOException e) {
            System.out.println("Receiving failed: " + e);
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }

    // BlueCove takes a PUT whose body all comes in its final packet for a DELETE (it looks the body header up among
    // the header values, not the ids), so that PUT arrives here with its end-of-body header.
    public int onDelete(HeaderSet request, HeaderSet reply) {
        try {
            byte[] body = (byte[]) request.getHeader(0x49);
            if (body == null) return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
            return save((String) request.getHeader(HeaderSet.NAME), body);
        } catch (IOException e) {
            System.out.println("Receiving failed: " + e);
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }

    private int save(String name, byte[] body) throws IOException {
        File file = new File(dir, new File(name != null ? name : "object-" + System.currentTimeMillis()).getName());
        FileOutputStream out = new FileOutputStream(file);
        out.write(body);
        out.close();
        System.out.println("Received " + file.getName() + " (" + body.length + " bytes)");
        return ResponseCodes.OBEX_HTTP_OK;
    }
}
