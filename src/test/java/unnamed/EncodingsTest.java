/*
 * Checks the ids Encodings returns for tag, attribute and entity names, and which attribute ids
 * allow entities. The helpers pass the name's start and length inside a larger char array, so a
 * lookup must stop at the length given and not at a delimiter or the array's end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The name tables as HtmlParser uses them: the name in a buffer, followed by a space. */
public class EncodingsTest {

    private static int tag(String name) {
        return Encodings.lookupTag((name + " ").toCharArray(), 0, name.length());
    }

    private static int attribute(String name) {
        return Encodings.lookupAttribute((name + " ").toCharArray(), 0, name.length());
    }

    private static int entity(String name) {
        // Offset 1 skips the &, and the length leaves out the closing ;.
        return Encodings.lookupEntity(("&" + name + ";").toCharArray(), 1, name.length());
    }

    @Test
    public void tagsGiveTheIdsTheRendererSwitchesOn() {
        assertEquals(3137, tag("a"));
        assertEquals(3617, tag("p"));
        assertEquals(11355, tag("table"));
        assertEquals(11635, tag("td"));
        assertEquals(11667, tag("input"));
        assertEquals(12983, tag("spacer"));
        assertEquals(11551, tag("IMG"));
        // the document BrowserCanvas writes for a bare image
        assertEquals(10981, tag("obbml"));
        assertEquals(12301, tag("title"));
        assertEquals(10982, tag("body"));
        // unknown tags are skipped, closing tags included
        assertEquals(-1, tag("head"));
        assertEquals(-1, tag("!--"));
        assertEquals(-1, Encodings.lookupTag(new char[] {' '}, 0, 0));
    }

    @Test
    public void attributesGiveTheIdsTheReadersAskFor() {
        assertEquals(10540, attribute("href"));
        assertEquals(11420, attribute("SRC"));
        assertEquals(11287, attribute("alt"));
        assertEquals(11382, attribute("basehref"));
        // index gives the same number as the tag p, so ids from the tag and attribute lookups are
        // not unique across the two.
        assertEquals(3617, attribute("index"));
        assertEquals(10811, attribute("color"));
        assertEquals(10812, attribute("colspan"));
        assertEquals(9822, attribute("background-repeat"));
        // Offset 3 and length 4 pick href out of the text of a tag; the = that follows is outside
        // the name.
        assertEquals(10540, Encodings.lookupAttribute("<a href=".toCharArray(), 3, 4));
        // Unknown attributes, and a prefix of a known one, only have to give 0 or less.
        assertTrue(attribute("onmouseover") <= 0);
        assertTrue(attribute("hre") <= 0);
    }

    @Test
    public void entitiesGiveCharacters() {
        assertEquals('&', entity("amp"));
        assertEquals('<', entity("lt"));
        assertEquals('"', entity("quot"));
        assertEquals('\'', entity("apos"));
        assertEquals(160, entity("nbsp"));
        assertEquals(169, entity("copy"));
        assertEquals(233, entity("eacute"));
        assertEquals(201, entity("Eacute"));
        assertEquals(255, entity("yuml"));
        assertEquals(8364, entity("euro"));
        // names are case-sensitive; unknown ones keep their text
        assertEquals('?', entity("AMP"));
        assertEquals('?', entity("bogus"));
    }

    @Test
    public void entitiesAreDecodedInKnownAttributesOnly() {
        assertTrue(Encodings.allowsEntities(attribute("href")));
        // -1, the result for an unknown attribute, allows no entities.
        assertFalse(Encodings.allowsEntities(-1));
        // Successive calls to getDefault return the same object.
        assertTrue(Encodings.getDefault() == Encodings.getDefault());
    }
}
