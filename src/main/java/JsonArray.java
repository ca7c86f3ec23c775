/*
 * Parses a JSON array from '[' to ']' using JsonObject's helpers. The shared pos[0] cursor lets an
 * array nested inside an object or another array resume where its caller stopped. Items hold
 * whatever readValue returns, null included.
 */
import java.util.Vector;

/**
 * A JSON array read from text; its values are held as JsonObject describes.
 */
public final class JsonArray {
    private final Vector items = new Vector();

    public JsonArray(String text) {
        this(text, new int[1]);
    }

    JsonArray(String text, int[] pos) {
        JsonObject.expect(text, pos, '[');
        // "[]" gives an empty array without reading any value.
        if (JsonObject.skip(text, pos, ']')) {
            return;
        }
        do {
            items.addElement(JsonObject.readValue(text, pos));
        } while (JsonObject.skip(text, pos, ','));
        JsonObject.expect(text, pos, ']');
    }

    public int size() {
        return items.size();
    }

    public JsonObject getObject(int index) {
        // The cast fails for any item that is not a JsonObject.
        return (JsonObject) items.elementAt(index);
    }
}
