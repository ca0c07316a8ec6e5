package unnamed;

import java.util.Hashtable;

/**
 * The names of the page markup (contentKind 4097) and the ids the parser hands on for them:
 * HtmlRenderer switches on the tag ids, RecordReader users ask for attributes by id.
 * Tag and attribute names are matched ignoring case, entity names exactly.
 * Unknown tags get -1 (the parser skips them and their closing tags), unknown
 * attributes -1 (their values are dropped), unknown entities '?' (the text stays as written).
 *
 * The ids follow from the names: c0 * c1 + c2 + length for a tag and c0 * c2 + c4 + length
 * for an attribute (c0 = first character; a character past the end counts as a space), plus one
 * where that number was taken (td 11635, colspan 10812). Names marked "own" are this table's
 * choice for ids whose meaning is the proxy's and whose name is not known; the proxy writes
 * exactly the names below.
 */
public final class Encodings {
    private final Hashtable tags = new Hashtable(64);
    private final Hashtable attributes = new Hashtable(128);
    private final Hashtable entities = new Hashtable(256);

    // Latin-1 entities, &nbsp; (160) to &yuml; (255) in order
    private static final String[] LATIN1 = {
        "nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect",
        "uml", "copy", "ordf", "laquo", "not", "shy", "reg", "macr",
        "deg", "plusmn", "sup2", "sup3", "acute", "micro", "para", "middot",
        "cedil", "sup1", "ordm", "raquo", "frac14", "frac12", "frac34", "iquest",
        "Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig", "Ccedil",
        "Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml",
        "ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "times",
        "Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig",
        "agrave", "aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil",
        "egrave", "eacute", "ecirc", "euml", "igrave", "iacute", "icirc", "iuml",
        "eth", "ntilde", "ograve", "oacute", "ocirc", "otilde", "ouml", "divide",
        "oslash", "ugrave", "uacute", "ucirc", "uuml", "yacute", "thorn", "yuml"
    };

    // Built after LATIN1, which the constructor reads
    private static final Encodings DEFAULT = new Encodings();

    private Encodings() {
        // Tags, with what HtmlRenderer does with them
        tag("a", 3137);            // link: href, name, id, accesskey, index, onclick/onfocus/onblur, download, exitafter, direct
        tag("b", 3169);            // bold
        tag("i", 3393);            // italic
        tag("p", 3617);            // paragraph block: id, class, style, background, onshow
        tag("u", 3777);            // underline
        tag("base", 9625);         // base URL: href
        tag("caption", 9722);      // table caption
        tag("div", 10621);         // block, as p
        tag("map", 10688);         // image map: name
        tag("marquee", 10694);     // scrolling strip: behavior, direction, loop, scrollamount, scrolldelay
        tag("panel", 10979);       // own: box that collects its content as one block
        tag("obbml", 10981);       // document root: basehref, index, onsubmit="ssl" for a secure page
        tag("body", 10982);        // page: onload, text, link, vlink, background
        tag("object", 10990);      // video: type, src
        tag("col", 11100);         // column: align, valign
        tag("area", 11163);        // image map area: shape, coords, href, alt, index
        tag("br", 11206);          // line break
        tag("table", 11355);       // table: cols, rows (counted by the proxy), cellspacing, width, fixed
        tag("li", 11374);          // list item: value
        tag("font", 11436);        // size, color
        tag("form", 11440);        // form: action, name
        tag("img", 11551);         // image: src, alt, localsrc, usemap, width, height, imgindex, visible
        tag("td", 11635);          // table cell: colspan, rowspan, align, valign
        tag("input", 11667);       // type submit/button/reset/image/checkbox/radio/hidden or text
        tag("select", 11729);      // size, multiple, name, index, readonly, onchange, save
        tag("frame", 11730);       // shown as a link: src, name, basehref
        tag("textarea", 11844);    // its text is the value
        tag("hr", 11890);          // rule: size, color, width, align
        tag("ol", 12022);          // list
        tag("th", 12098);          // header cell: bold, centred
        tag("title", 12301);       // its text is the page title
        tag("option", 12554);      // value, selected, index, onclick/onsubmit
        tag("ul", 12670);          // list
        tag("pre", 12872);         // preformatted text
        tag("span", 12981);        // inline run
        tag("spacer", 12983);      // gap: type horizontal/vertical, size
        tag("tr", 13258);          // table row: align, valign

        // Attributes
        attribute("id", 3394);
        attribute("index", 3617);                 // own: the proxy's number for the element, sent back with its events
        attribute("class", 9723);
        attribute("accesskey", 9727);             // '*', '#' or a digit
        attribute("background", 9815);            // background image URL
        attribute("bgcolor", 9817);
        attribute("background-repeat", 9822);
        attribute("background-position", 9824);
        attribute("background-attachment", 9826);
        attribute("checked", 10113);
        attribute("align", 10300);
        attribute("behavior", 10318);             // marquee: slide, alternate
        attribute("href", 10540);
        attribute("cols", 10728);                 // table: number of columns
        attribute("localsrc", 10809);             // own (WML's name): image from the application's resources
        attribute("color", 10811);
        attribute("colspan", 10812);
        attribute("cellspacing", 10818);
        attribute("onblur", 11001);
        attribute("height", 11030);
        attribute("onchange", 11094);
        attribute("coords", 11095);
        attribute("onclick", 11101);
        attribute("readonly", 11177);
        attribute("shape", 11261);
        attribute("border", 11279);
        attribute("alt", 11287);
        attribute("action", 11369);
        attribute("basehref", 11382);             // base URL of the document or frame
        attribute("src", 11420);
        attribute("onfocus", 11428);
        attribute("direction", 11508);            // marquee: right reverses it
        attribute("fixed", 11725);                // own: 1 keeps a too wide table's columns side by side
        attribute("multiple", 11885);
        attribute("link", 11916);                 // body: link colour
        attribute("usemap", 11920);
        attribute("width", 12009);
        attribute("download", 12016);             // 1: the link is handed to the platform
        attribute("loop", 12024);
        attribute("name", 12026);
        attribute("onload", 12091);               // body: commands run when the page has loaded
        attribute("placeholder", 12103);          // own: an image without src or alt is still laid out
        attribute("vlink", 12502);
        attribute("selected", 12527);
        attribute("value", 12850);
        attribute("valign", 12853);
        attribute("onsubmit", 12871);
        attribute("onshow", 12882);               // ';'-separated commands of a control block
        attribute("type", 13028);
        attribute("exitafter", 13089);            // own: 1 closes the browser after handing the link to the platform
        attribute("direct", 13090);               // own: 1 hands the link itself to the platform, not through the proxy
        attribute("imgindex", 13098);             // own: number of the image part of the response that fills this image
        attribute("visible", 13110);              // own: "true" when the image needs no command to be shown
        attribute("scrolldelay", 13229);
        attribute("scrollamount", 13230);
        attribute("rows", 13602);                 // table: number of rows
        attribute("save", 13606);                 // select: remember the choice for the next visit
        attribute("rowspan", 13685);
        attribute("text", 13956);                 // body: text colour
        attribute("style", 14021);
        attribute("size", 14066);

        // Entities
        entity("quot", '"');
        entity("amp", '&');
        entity("apos", '\'');
        entity("lt", '<');
        entity("gt", '>');
        for (int i = 0; i < LATIN1.length; i++) {
            entity(LATIN1[i], 160 + i);
        }
        entity("OElig", 338);
        entity("oelig", 339);
        entity("Scaron", 352);
        entity("scaron", 353);
        entity("Yuml", 376);
        entity("fnof", 402);
        entity("circ", 710);
        entity("tilde", 732);
        entity("ensp", 8194);
        entity("emsp", 8195);
        entity("thinsp", 8201);
        entity("ndash", 8211);
        entity("mdash", 8212);
        entity("lsquo", 8216);
        entity("rsquo", 8217);
        entity("sbquo", 8218);
        entity("ldquo", 8220);
        entity("rdquo", 8221);
        entity("bdquo", 8222);
        entity("dagger", 8224);
        entity("Dagger", 8225);
        entity("bull", 8226);
        entity("hellip", 8230);
        entity("permil", 8240);
        entity("prime", 8242);
        entity("Prime", 8243);
        entity("lsaquo", 8249);
        entity("rsaquo", 8250);
        entity("euro", 8364);
        entity("trade", 8482);
        entity("larr", 8592);
        entity("uarr", 8593);
        entity("rarr", 8594);
        entity("darr", 8595);
        entity("harr", 8596);
    }

    private void tag(String name, int id) {
        tags.put(name, new Integer(id));
    }

    private void attribute(String name, int id) {
        attributes.put(name, new Integer(id));
    }

    private void entity(String name, int code) {
        entities.put(name, new Integer(code));
    }

    public static final Encodings getDefault() {
        return DEFAULT;
    }

    private static int find(Hashtable table, char[] buf, int off, int len, boolean ignoreCase, int unknown) {
        if (buf == null || len <= 0) {
            return unknown;
        }
        String name = new String(buf, off, len);
        Integer id = (Integer) table.get(ignoreCase ? name.toLowerCase() : name);
        return id != null ? id.intValue() : unknown;
    }

    public static final int lookupTag(char[] buf, int off, int len) {
        return find(DEFAULT.tags, buf, off, len, true, -1);
    }

    public static final int lookupAttribute(char[] buf, int off, int len) {
        return find(DEFAULT.attributes, buf, off, len, true, -1);
    }

    // The character of an entity name given without '&' and ';'
    public static final int lookupEntity(char[] buf, int off, int len) {
        return find(DEFAULT.entities, buf, off, len, false, '?');
    }

    // Entities are decoded in the values of known attributes; the values of
    // unknown ones (id -1) are dropped anyway
    public static final boolean allowsEntities(int attrId) {
        return attrId > 0;
    }
}
