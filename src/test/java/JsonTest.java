/*
 * Checks JsonArray and JsonObject against a frame-list reply and an error reply. Also checks that
 * malformed or wrongly shaped text makes either constructor throw a RuntimeException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonTest
{
    @Test
    public void readsAFramesReplyAsParseFrameListDoes()
    {
        JsonArray frames = new JsonArray(" [ {\"url\": \"http://app.example/getFrame?id=1\", \"width\": 240, \"height\": 320,"
                + " \"lock_group\": 0, \"note\": null},\n{\"url\":\"a\\/b\\u0041\\n\",\"width\":-3,\"height\":1e2,\"lock_group\":2,"
                + "\"more\":{\"ok\":[true,false,[]]}} ] ");
        assertEquals(2, frames.size());
        JsonObject first = frames.getObject(0);
        assertEquals("http://app.example/getFrame?id=1", first.getString("url"));
        assertEquals(240, first.getInt("width"));
        assertEquals(320, first.getInt("height"));
        assertEquals(0, first.getInt("lock_group"));
        // A JSON null comes back from getString as a Java null, not as the text null.
        assertNull(first.getString("note"));
        assertEquals("a/bA\n", frames.getObject(1).getString("url"));
        assertEquals(-3, frames.getObject(1).getInt("width"));
        assertEquals(2, frames.getObject(1).getInt("lock_group"));
        // the error reply TextRenderer.parseError looks for
        assertEquals("Bad", new JsonObject("{\"error\": {\"code\": \"1\", \"message\": \"Bad\"}}").getObject("error").getString("message"));
    }

    @Test
    public void malformedTextThrows()
    {
        // parseError relies on an array reply (or a PNG) not reading as an object
        String[] bad = { "[{\"url\": \"x\"}]", "\u0089PNG\r\n", "{\"a\" 1}", "{\"a\": tru}", "{\"a\": 1,}", "",
            "[{\"width\": 240", "[1 2]", "[", "{}" };
        for (int i = 0; i < bad.length; i++)
        {
            try
            {
                // The first six entries go to JsonObject and the rest to JsonArray. So "" must
                // fail as an object, and "{}" must fail as an array.
                if (i < 6)
                {
                    new JsonObject(bad[i]);
                }
                else
                {
                    new JsonArray(bad[i]);
                }
                // Reached only when a constructor accepted the text. fail throws AssertionError,
                // which is an Error, so the RuntimeException catch below does not swallow it.
                fail("parsed: " + bad[i]);
            }
            catch (RuntimeException expected)
            {
            }
        }
    }
}
