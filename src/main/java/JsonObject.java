import java.util.Hashtable;

/**
 * A JSON object read from text. Strings stay String; numbers, true and false keep their own text;
 * nested objects and arrays become JsonObject and JsonArray; a null member is left out. Malformed
 * text throws a RuntimeException.
 */
public final class JsonObject {
    /**
     * With a duplicate key the later value replaces the earlier one, unless the later one is null.
     */
    private final Hashtable members = new Hashtable();

    public JsonObject(String text) {
        this(text, new int[1]);
    }

    /**
     * Reads the object starting at pos[0] and leaves pos[0] just after its closing brace.
     */
    JsonObject(String text, int[] pos) {
        expect(text, pos, '{');
        if (skip(text, pos, '}')) {
            return;
        }
        do {
            String key = readString(text, pos);
            expect(text, pos, ':');
            Object value = readValue(text, pos);
            if (value != null) {
                members.put(key, value);
            }
        } while (skip(text, pos, ','));
        expect(text, pos, '}');
    }

    public JsonObject getObject(String key) {
        return (JsonObject) members.get(key);
    }

    public String getString(String key) {
        return (String) members.get(key);
    }

    public int getInt(String key) {
        // Only integer text parses; "1.5" or a missing key throw NumberFormatException.
        return Integer.parseInt((String) members.get(key));
    }

    // Skips white space; past the end of the text charAt throws.
    static char peek(String text, int[] pos) {
        // Every char at or below ' ', control chars included, counts as white space.
        while (text.charAt(pos[0]) <= ' ') {
            pos[0]++;
        }
        return text.charAt(pos[0]);
    }

    static boolean skip(String text, int[] pos, char c) {
        if (peek(text, pos) != c) {
            return false;
        }
        pos[0]++;
        return true;
    }

    static void expect(String text, int[] pos, char c) {
        if (!skip(text, pos, c)) {
            throw new IllegalArgumentException("JSON: '" + c + "' expected at " + pos[0]);
        }
    }

    static String readString(String text, int[] pos) {
        expect(text, pos, '"');
        StringBuffer buffer = new StringBuffer();
        char c;
        // An unterminated string throws StringIndexOutOfBoundsException.
        while ((c = text.charAt(pos[0]++)) != '"') {
            if (c == '\\') {
                c = text.charAt(pos[0]++);
                if (c == 'u') {
                    // Exactly four hex digits; a surrogate pair stays two chars.
                    c = (char) Integer.parseInt(text.substring(pos[0], pos[0] + 4), 16);
                    pos[0] += 4;
                } else if ("bfnrt".indexOf(c) != -1) {
                    // Other escapes such as \" \\ \/ append the escaped char itself.
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    static Object readValue(String text, int[] pos) {
        char c = peek(text, pos);
        if (c == '{') {
            return new JsonObject(text, pos);
        }
        if (c == '[') {
            return new JsonArray(text, pos);
        }
        if (c == '"') {
            return readString(text, pos);
        }
        int start = pos[0];
        // Takes the chars of numbers and of true, false and null, so a stray '}' gives an empty
        // word.
        while (pos[0] < text.length() && "+-.0123456789Eaeflnrstu".indexOf(text.charAt(pos[0])) != -1) {
            pos[0]++;
        }
        String word = text.substring(start, pos[0]);
        if (word.equals("null")) {
            return null;
        }
        // Anything but true or false must read as a number, or parseDouble throws.
        if (!word.equals("true") && !word.equals("false")) {
            // The result is discarded; the call only rejects words such as "nul" or "".
            Double.parseDouble(word);
        }
        return word;
    }
}
