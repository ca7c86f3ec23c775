// Stands in for JSR-135's Manager: shadows MicroEmulator's (whose createPlayer gives no camera) with a capture:// camera.
package javax.microedition.media;

import java.io.IOException;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    private static final PCTone pcTone = new PCTone();

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.startsWith("capture://")) throw new MediaException("no player for " + locator);
        return new CameraPlayer();
    }

    // MicroEmulator's tone player calls this.
    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
