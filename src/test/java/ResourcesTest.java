import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The texts (/t_en, /t_de) and fonts (/font_small.bin, /font_medium.bin) as TextRenderer loads them at start. */
public class ResourcesTest
{
    @Test
    public void eachTextAndFontLoads() throws Exception
    {
        loads("en", "More");
        loads("de", "Mehr");
    }

    private static void loads(String language, String more) throws Exception
    {
        MidletHarness app = MidletHarness.start(language, false);
        app.waitForState("ActionHandler");
        app.stop(); // no painting from here on changes the font under the measuring below
        // Index 80 holds the More label in both languages.
        assertEquals(more, ((String[]) app.get("TextRenderer", "strings"))[80]);
        // TextRenderer's static state lives in the class loaded by the MIDlet's class loader, not
        // in the test's.
        Class<?> text = Class.forName("TextRenderer", true, app.midlet.getClass().getClassLoader());
        Method width = text.getMethod("measureWidth", String.class);
        for (int font = 0; font < 2; font++)
        {
            text.getMethod("setFont", int.class).invoke(null, font);
            assertTrue((Integer) width.invoke(null, more) > 0);
            // ii being narrower than MM shows that widths are measured per glyph.
            assertTrue((Integer) width.invoke(null, "ii") < (Integer) width.invoke(null, "MM"));
        }
    }
}
