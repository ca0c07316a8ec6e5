// Stand-in for the Velvavio proxy server (not the real one), written from what the nWeb client
// sends and reads. This part: a forgiving HTML parser that turns a site's page into a tree.
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Html {

    /** An element ("#text" for text, "#root" for the document). */
    static final class Node {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<String, String>();
        final List<Node> kids = new ArrayList<Node>();
        Node parent;
        String text;
        // filled in by Page
        int eid;            // the proxy's number for a link or control, echoed back with its events
        int image;          // index of the image part for an img, 0 if none
        Page.Form form;     // the form a control belongs to

        Node(String name) {
            this.name = name;
        }

        String attr(String key) {
            return attrs.get(key);
        }

        boolean has(String key) {
            return attrs.containsKey(key);
        }

        boolean isText() {
            return text != null;
        }

        void add(Node kid) {
            kid.parent = this;
            kids.add(kid);
        }

        /** Puts the given nodes where this one is and removes this one. */
        void replaceWith(List<Node> nodes) {
            int at = parent.kids.indexOf(this);
            parent.kids.remove(at);
            for (Node n : nodes) {
                n.parent = parent;
                parent.kids.add(at++, n);
            }
        }

        String textContent() {
            if (text != null) {
                return text;
            }
            StringBuilder sb = new StringBuilder();
            for (Node k : kids) {
                sb.append(k.textContent());
            }
            return sb.toString();
        }

        /** This node and all below it, in document order. */
        List<Node> all() {
            List<Node> out = new ArrayList<Node>();
            collect(this, out);
            return out;
        }

        private static void collect(Node n, List<Node> out) {
            out.add(n);
            for (Node k : n.kids) {
                collect(k, out);
            }
        }

        Node find(String tag) {
            for (Node n : all()) {
                if (n.name.equals(tag)) {
                    return n;
                }
            }
            return null;
        }
    }

    private static final Set<String> VOID = set("area base br col embed hr img input link meta param source track wbr");
    private static final Set<String> RAW = set("script style textarea title xmp");
    private static final Set<String> CLOSES_P = set("address article aside blockquote center details dir div dl fieldset "
            + "figcaption figure footer form h1 h2 h3 h4 h5 h6 header hr main menu nav ol p pre section table ul li dd dt");
    private static final Set<String> HEAD = set("title meta link style script base noscript template");
    private static final Set<String> TABLE_PARTS = set("table thead tbody tfoot tr td th caption");

    private static final Map<String, Integer> ENTITIES = new HashMap<String, Integer>();

    static {
        String[] latin = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg plusmn "
                + "sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave Aacute "
                + "Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde "
                + "Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave "
                + "aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth "
                + "ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml")
                .split(" ");
        for (int i = 0; i < latin.length; i++) {
            ENTITIES.put(latin[i], 160 + i);
        }
        String[] more = { "quot", "34", "amp", "38", "apos", "39", "lt", "60", "gt", "62", "OElig", "338",
            "oelig", "339", "Scaron", "352", "scaron", "353", "ndash", "8211", "mdash", "8212", "lsquo", "8216",
            "rsquo", "8217", "sbquo", "8218", "ldquo", "8220", "rdquo", "8221", "bdquo", "8222", "bull", "8226",
            "hellip", "8230", "dagger", "8224", "Dagger", "8225", "permil", "8240", "lsaquo", "8249", "rsaquo", "8250",
            "euro", "8364", "trade", "8482", "larr", "8592", "uarr", "8593", "rarr", "8594", "darr", "8595",
            "ensp", "8194", "emsp", "8195", "thinsp", "8201", "prime", "8242", "Prime", "8243", "circ", "710",
            "tilde", "732", "fnof", "402", "hearts", "9829", "check", "10003" };
        for (int i = 0; i < more.length; i += 2) {
            ENTITIES.put(more[i], Integer.valueOf(more[i + 1]));
        }
    }

    private static Set<String> set(String words) {
        return new HashSet<String>(Arrays.asList(words.split(" ")));
    }

    private final String s;
    private int pos;
    private Node cur;

    private Html(String s, Node root) {
        this.s = s;
        this.cur = root;
    }

    /** The document tree of a page. */
    static Node parse(String html) {
        Node root = new Node("#root");
        new Html(html, root).run();
        return root;
    }

    /** The nodes of a piece of markup (document.write output, innerHTML). */
    static List<Node> parseFragment(String html) {
        return new ArrayList<Node>(parse(html).kids);
    }

    private void run() {
        int n = s.length();
        while (pos < n) {
            char c = s.charAt(pos);
            if (c == '<' && pos + 1 < n) {
                char d = s.charAt(pos + 1);
                if (s.startsWith("<!--", pos)) {
                    int end = s.indexOf("-->", pos + 4);
                    pos = end < 0 ? n : end + 3;
                    continue;
                }
                if (d == '!' || d == '?') {
                    skipPast('>');
                    continue;
                }
                if (d == '/' && pos + 2 < n && Character.isLetter(s.charAt(pos + 2))) {
                    pos += 2;
                    String name = readName();
                    skipPast('>');
                    close(name);
                    continue;
                }
                if (Character.isLetter(d)) {
                    pos++;
                    tag();
                    continue;
                }
            }
            int end = s.indexOf('<', pos + 1);
            if (end < 0) {
                end = n;
            }
            text(decode(s.substring(pos, end)));
            pos = end;
        }
    }

    private void skipPast(char c) {
        int end = s.indexOf(c, pos);
        pos = end < 0 ? s.length() : end + 1;
    }

    private String readName() {
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (Character.isWhitespace(c) || c == '>' || c == '/' || c == '=') {
                break;
            }
            pos++;
        }
        return s.substring(start, pos).toLowerCase();
    }

    private void skipBlanks() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    private void tag() {
        Node node = new Node(readName());
        boolean selfClosing = false;
        while (pos < s.length()) {
            skipBlanks();
            if (pos >= s.length()) {
                break;
            }
            char c = s.charAt(pos);
            if (c == '>') {
                pos++;
                break;
            }
            if (c == '/') {
                selfClosing = true;
                pos++;
                continue;
            }
            String key = readName();
            if (key.length() == 0) {
                pos++;
                continue;
            }
            skipBlanks();
            String value = "";
            if (pos < s.length() && s.charAt(pos) == '=') {
                pos++;
                skipBlanks();
                value = readValue();
            }
            if (!node.attrs.containsKey(key)) {
                node.attrs.put(key, decode(value));
            }
        }
        open(node);
        if (VOID.contains(node.name)) {
            return;
        }
        if (RAW.contains(node.name) && !selfClosing) {
            int end = indexOfIgnoreCase("</" + node.name, pos);
            String body = s.substring(pos, end < 0 ? s.length() : end);
            pos = end < 0 ? s.length() : end;
            if (end >= 0) {
                skipPast('>');
            }
            Node t = new Node("#text");
            t.text = node.name.equals("textarea") || node.name.equals("title") ? decode(body) : body;
            cur.add(t);
            close(node.name);
        } else if (selfClosing) {
            close(node.name);
        }
    }

    private String readValue() {
        if (pos >= s.length()) {
            return "";
        }
        char q = s.charAt(pos);
        if (q == '"' || q == '\'') {
            int end = s.indexOf(q, pos + 1);
            if (end < 0) {
                end = s.length();
            }
            String v = s.substring(pos + 1, end);
            pos = Math.min(end + 1, s.length());
            return v;
        }
        int start = pos;
        while (pos < s.length() && !Character.isWhitespace(s.charAt(pos)) && s.charAt(pos) != '>') {
            pos++;
        }
        return s.substring(start, pos);
    }

    private int indexOfIgnoreCase(String what, int from) {
        return s.toLowerCase().indexOf(what, from);
    }

    private void text(String t) {
        if (t.length() == 0) {
            return;
        }
        int last = cur.kids.size() - 1;
        if (last >= 0 && cur.kids.get(last).isText()) {
            cur.kids.get(last).text += t;
            return;
        }
        Node n = new Node("#text");
        n.text = t;
        cur.add(n);
    }

    // Opens an element, closing first what HTML closes implicitly before it
    private void open(Node node) {
        String name = node.name;
        if (!HEAD.contains(name)) {
            // the head ends where the body's content starts, with or without </head>
            closeWithin("head", "");
        }
        if (CLOSES_P.contains(name)) {
            closeWithin("p", "td th table body");
        }
        if (name.equals("a")) {
            closeWithin("a", "td th table");
        }
        if (name.equals("li")) {
            closeWithin("li", "ul ol td th table");
        } else if (name.equals("dt") || name.equals("dd")) {
            closeWithin("dt", "dl td th table");
            closeWithin("dd", "dl td th table");
        } else if (name.equals("option") || name.equals("optgroup")) {
            closeWithin("option", "select");
        } else if (name.equals("tr")) {
            closeWithin("tr", "table");
        } else if (name.equals("td") || name.equals("th")) {
            closeWithin("td", "tr table");
            closeWithin("th", "tr table");
            if (nearest("tr table").name.equals("table")) {
                open(new Node("tr"));
            }
        } else if (name.equals("thead") || name.equals("tbody") || name.equals("tfoot")) {
            closeWithin("tr", "table");
        }
        cur.add(node);
        if (!VOID.contains(name)) {
            cur = node;
        }
    }

    // The nearest open element with one of the names, or the root
    private Node nearest(String names) {
        Set<String> set = set(names);
        for (Node n = cur; n.parent != null; n = n.parent) {
            if (set.contains(n.name)) {
                return n;
            }
        }
        Node root = cur;
        while (root.parent != null) {
            root = root.parent;
        }
        return root;
    }

    // Closes an open element called name unless one of the stop elements comes first
    private void closeWithin(String name, String stops) {
        Set<String> stop = set(stops);
        for (Node n = cur; n.parent != null; n = n.parent) {
            if (n.name.equals(name)) {
                cur = n.parent;
                return;
            }
            if (stop.contains(n.name)) {
                return;
            }
        }
    }

    private void close(String name) {
        boolean tablePart = TABLE_PARTS.contains(name);
        for (Node n = cur; n.parent != null; n = n.parent) {
            if (n.name.equals(name)) {
                cur = n.parent;
                return;
            }
            // an end tag does not reach out of a table cell or table
            if (!tablePart && (n.name.equals("td") || n.name.equals("th") || n.name.equals("table"))) {
                return;
            }
        }
    }

    /** Decodes character references: named ones from the table, decimal and hex ones. */
    static String decode(String t) {
        int amp = t.indexOf('&');
        if (amp < 0) {
            return t;
        }
        StringBuilder sb = new StringBuilder(t.length());
        int i = 0;
        while (amp >= 0) {
            sb.append(t, i, amp);
            int semi = t.indexOf(';', amp);
            int code = -1;
            int end = amp + 1;
            if (semi > amp + 1 && semi - amp < 12) {
                String ref = t.substring(amp + 1, semi);
                try {
                    if (ref.startsWith("#x") || ref.startsWith("#X")) {
                        code = Integer.parseInt(ref.substring(2), 16);
                    } else if (ref.startsWith("#")) {
                        code = Integer.parseInt(ref.substring(1));
                    } else if (ENTITIES.containsKey(ref)) {
                        code = ENTITIES.get(ref);
                    }
                } catch (NumberFormatException e) {
                    code = -1;
                }
                end = semi + 1;
            }
            if (code > 0 && code <= 0x10FFFF) {
                sb.appendCodePoint(code);
                i = end;
            } else {
                sb.append('&');
                i = amp + 1;
            }
            amp = t.indexOf('&', i);
        }
        sb.append(t.substring(i));
        return sb.toString();
    }
}
