/*
 * Loads each language listed in /langs.txt into the shared Strings table the way the app reads it,
 * line k becoming string k. It then requires every language to have the same line count and a
 * non-empty text for every id in USED. The menu test checks the labels CommandText gives, and that
 * each item of the given menu groups opens a submenu or has an action listed in HANDLED. Strings
 * is shared across tests, so whichever language was loaded last decides what later lookups return.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * The resource files read the way Localization reads them (UTF-8, split on '\n', the last line ignored):
 * /langs.txt lines are name/id/file/ranges, line k of /<name>-strings.str is string k.
 */
public class StringsTest {

    // every id the code reads (Strings.get/getString/text, Texts.get, SettingsForm titles)
    private static final int[] USED = {
        10, 11, 12, 13, 14, 15, 16, 23, 24, 28, 31, 33, 34, 35, 42, 43, 51, 52, 54, 57, 58, 59, 67, 73, 80, 82,
        86, 88, 89, 95, 98, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 116, 117, 118, 120, 122, 123,
        131, 132, 134, 136, 137, 139, 145, 150, 151, 153, 154, 170, 180, 181, 185, 186
    };

    // menu actions BrowserCanvas.onSize handles (36/42/47/53 -> 31, 40/45/51/59 -> 34)
    private static final String HANDLED = " 18 19 20 21 22 23 28 29 36 38 40 42 45 47 49 51 53 55 56 57 59 ";

    /**
     * The file is read as UTF-8 in 512-char chunks, and any CR fails the test, since a split on
     * '\n' alone would leave it at the end of every line.
     */
    private static String[] readLines(String path) throws IOException {
        InputStream in = StringsTest.class.getResourceAsStream(path);
        assertNotNull(path, in);
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer text = new StringBuffer();
        char[] chunk = new char[512];
        int read;
        while ((read = reader.read(chunk)) != -1) {
            text.append(chunk, 0, read);
        }
        reader.close();
        assertTrue(path + " has CR", text.toString().indexOf('\r') < 0);
        return StringUtil.split(text.toString(), '\n');
    }

    private static int load(String name) throws IOException {
        String[] lines = readLines("/" + name + "-strings.str");
        // A file ending in a newline splits into a last element of "", which is why the loop
        // starts at lines.length - 2.
        assertEquals(name + " ends with a newline", "", lines[lines.length - 1]);
        for (int i = lines.length - 2; i >= 0; --i) {
            Strings.put(i, lines[i]);
        }
        // The count includes the empty last element, so the expected 188 means 187 strings.
        return lines.length;
    }

    @Test
    public void everyLanguageHasEveryString() throws IOException {
        String[] langs = readLines("/langs.txt");
        // Two language lines plus the empty element after the final newline.
        assertEquals(3, langs.length);
        assertEquals("", langs[2]);
        int size = -1;
        for (int i = 0; i < langs.length - 1; i++) {
            String[] fields = StringUtil.split(langs[i], '/');
            assertEquals(4, fields.length);
            assertEquals(fields[0] + "-strings.str", fields[2]);
            int lines = load(fields[0]);
            // size starts at -1 so the first language sets the count and each later one must equal
            // it.
            assertTrue(size < 0 || size == lines);
            size = lines;
            for (int k = 0; k < USED.length; k++) {
                assertTrue(fields[0] + " string " + USED[k], Strings.get(USED[k]).length() > 0);
            }
        }
        assertEquals("en", StringUtil.split(langs[0], '/')[0]);
        assertEquals(188, size);
    }

    @Test
    public void menusShowTheLoadedLanguage() throws IOException {
        load("de");
        // Loading de overwrites the same ids, and string 23 then reads as German.
        assertEquals("Abbrechen", Strings.get(23));
        assertEquals("Bild 3 von 10", Strings.get(80) + " 3 " + Strings.get(118) + " 10");
        // en is loaded last so the CommandText checks below, and any later test, read English.
        load("en");
        assertEquals("Cancel", Strings.get(23));
        // KeyMapper compares the left soft-key label with string 98 by reference
        assertSame(Strings.get(98), CommandText.getLabel(24));
        // Each item must have a label and either open a submenu or have an action in HANDLED. The
        // spaces around the number keep " 2 " from matching inside " 22 ".
        int[] groups = {17, 21, 22, 23, 24, 32, 33};
        for (int g = 0; g < groups.length; g++) {
            assertTrue(CommandText.opensMenu(groups[g]));
            for (int i = 0; i < CommandText.getItemCount(groups[g]); i++) {
                int item = CommandText.getItem(groups[g], i);
                assertTrue(groups[g] + "/" + i, CommandText.getLabel(item).length() > 0);
                assertTrue(CommandText.isSubmenu(item) || HANDLED.indexOf(" " + CommandText.getAction(item) + " ") >= 0);
            }
        }
        assertEquals("Exit", CommandText.getLabel(14));
        assertEquals(80, CommandText.toKeyCode(31));
    }
}
