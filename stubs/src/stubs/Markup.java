// Stand-in for the Velvavio proxy server (not the real one), written from what the nWeb client
// sends and reads. This part: the page markup of the Full/SnapShot views (content type text/xml),
// read by the client's HtmlParser/HtmlRenderer. Only names the client's Encodings table knows are
// written; every element is closed or self-closed and every attribute value double-quoted, since
// the client's parser closes what is left open only at its parent's closing tag and skips other quoting.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.Html.Node;

final class Markup {

    private static final Set<String> BLOCKS = new HashSet<String>(java.util.Arrays.asList(("div center blockquote "
            + "section article nav header footer main aside address fieldset figure figcaption details summary dl "
            + "dd legend caption form menu dir").split(" ")));
    private static final Set<String> INPUT_TYPES = new HashSet<String>(java.util.Arrays.asList(
            "text password checkbox radio submit reset hidden image button".split(" ")));

    private final StringBuilder out = new StringBuilder();
    private final Page page;
    private int pre;

    private Markup(Page page) {
        this.page = page;
    }

    /** The markup of a page, UTF-8. */
    static byte[] write(Page page) {
        Markup m = new Markup(page);
        m.out.append("<obbml");
        m.attr("basehref", page.base);
        if (page.url.startsWith("https:")) {
            m.attr("onsubmit", "ssl");
        }
        m.out.append("><head><title>").append(text(page.title)).append("</title></head><body>");
        m.kids(page.root);
        m.out.append("</body></obbml>");
        return m.out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A page of the proxy's own: what went wrong, for the client to show. */
    static byte[] message(String url, String title, String message) {
        StringBuilder sb = new StringBuilder("<obbml");
        if (url != null) {
            sb.append(" basehref=\"").append(value(url)).append('"');
        }
        sb.append("><head><title>").append(text(title)).append("</title></head><body><p><b>").append(text(title))
                .append("</b></p><p>").append(text(message)).append("</p>");
        if (url != null) {
            sb.append("<p>").append(text(url)).append("</p>");
        }
        return sb.append("</body></obbml>").toString().getBytes(StandardCharsets.UTF_8);
    }

    // Text: '<' always opens a tag and '&' an entity, so both are written as numeric references
    private static String text(String t) {
        StringBuilder sb = new StringBuilder(t.length() + 8);
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '<') {
                sb.append("&#60;");
            } else if (c == '&') {
                sb.append("&#38;");
            } else if (c < 0x20 && c != '\n') {
                sb.append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Attribute values: entities are decoded in the values of known attributes
    private static String value(String v) {
        StringBuilder sb = new StringBuilder(v.length() + 8);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '"') {
                sb.append("&#34;");
            } else if (c == '&') {
                sb.append("&#38;");
            } else if (c < 0x20) {
                sb.append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void attr(String name, Object v) {
        if (v != null) {
            out.append(' ').append(name).append("=\"").append(value(v.toString())).append('"');
        }
    }

    private void copy(Node n, String... names) {
        for (String name : names) {
            attr(name, n.attr(name));
        }
    }

    private void kids(Node n) {
        for (Node k : n.kids) {
            node(k);
        }
    }

    private void wrap(String tag, Node n) {
        out.append('<').append(tag).append('>');
        kids(n);
        out.append("</").append(tag).append('>');
    }

    private void node(Node n) {
        if (n.isText()) {
            if (pre > 0) {
                out.append(text(n.text));
            } else {
                out.append(text(Page.collapse(n.text)));
            }
            return;
        }
        String name = n.name;
        if (name.equals("b") || name.equals("strong")) {
            wrap("b", n);
        } else if (name.equals("i") || name.equals("em") || name.equals("cite") || name.equals("var")
                || name.equals("dfn")) {
            wrap("i", n);
        } else if (name.equals("u") || name.equals("ins")) {
            wrap("u", n);
        } else if (name.equals("p")) {
            out.append("<p");
            align(n);
            out.append('>');
            kids(n);
            out.append("</p>");
        } else if (name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
            out.append("<p");
            align(n);
            out.append("><b>");
            kids(n);
            out.append("</b></p>");
        } else if (name.equals("dt")) {
            out.append("<div><b>");
            kids(n);
            out.append("</b></div>");
        } else if (BLOCKS.contains(name) && !name.equals("form")) {
            out.append("<div");
            attr("align", name.equals("center") ? "center" : alignOf(n));
            out.append('>');
            kids(n);
            out.append("</div>");
        } else if (name.equals("pre") || name.equals("listing") || name.equals("xmp")) {
            pre++;
            wrap("pre", n);
            pre--;
        } else if (name.equals("br")) {
            out.append("<br/>");
        } else if (name.equals("hr")) {
            out.append("<hr");
            copy(n, "size", "width", "align");
            out.append("/>");
        } else if (name.equals("ul") || name.equals("ol")) {
            wrap(name, n);
        } else if (name.equals("li")) {
            out.append("<li");
            copy(n, "value");
            out.append('>');
            kids(n);
            out.append("</li>");
        } else if (name.equals("table")) {
            table(n);
        } else if (name.equals("a")) {
            anchor(n);
        } else if (name.equals("img")) {
            img(n);
        } else if (name.equals("video") || name.equals("object") || name.equals("embed")) {
            video(n);
        } else if (name.equals("form")) {
            out.append("<form");
            attr("action", n.form != null ? n.form.action : page.url);
            attr("name", n.attr("name"));
            out.append('>');
            kids(n);
            out.append("</form>");
        } else if (name.equals("input") || name.equals("button")) {
            input(n);
        } else if (name.equals("select")) {
            select(n);
        } else if (name.equals("textarea")) {
            out.append("<textarea");
            attr("name", n.attr("name"));
            attr("index", n.eid);
            if (n.has("readonly")) {
                attr("readonly", "readonly");
            }
            out.append('>').append(text(n.textContent())).append("</textarea>");
        } else if (name.equals("iframe") || name.equals("frame")) {
            if (n.attr("src") != null) {
                out.append("<frame");
                attr("src", page.abs(n.attr("src")));
                attr("name", n.attr("title") != null ? n.attr("title") : n.attr("name"));
                out.append("/>");
            }
        } else if (name.equals("map")) {
            out.append("<map");
            attr("name", n.attr("name"));
            out.append('>');
            kids(n);
            out.append("</map>");
        } else if (name.equals("area")) {
            if (n.attr("href") != null) {
                out.append("<area");
                copy(n, "shape", "coords", "alt");
                attr("href", page.abs(n.attr("href")));
                attr("index", n.eid);
                out.append("/>");
            }
        } else if (name.equals("font")) {
            font(n);
        } else {
            // span, label, html, body and the rest: their content only
            kids(n);
        }
    }

    private static String alignOf(Node n) {
        String a = n.attr("align");
        if (a == null) {
            return null;
        }
        a = a.toLowerCase();
        return a.equals("left") || a.equals("center") || a.equals("right") ? a : null;
    }

    private void align(Node n) {
        attr("align", alignOf(n));
    }

    private void font(Node n) {
        String size = n.attr("size");
        int s = -1;
        if (size != null) {
            try {
                size = size.trim();
                s = size.startsWith("+") || size.startsWith("-") ? 3 + Integer.parseInt(size.replace("+", ""))
                        : Integer.parseInt(size);
            } catch (NumberFormatException e) {
                s = -1;
            }
        }
        if (s < 0) {
            kids(n);
            return;
        }
        out.append("<font");
        attr("size", Math.max(1, Math.min(7, s)));
        out.append('>');
        kids(n);
        out.append("</font>");
    }

    private void anchor(Node n) {
        String href = n.attr("href");
        String label = n.attr("id") != null ? n.attr("id") : n.attr("name");
        if (href != null && href.trim().toLowerCase().startsWith("javascript:")) {
            href = null;
        }
        if (href == null && label == null) {
            kids(n);
            return;
        }
        out.append("<a");
        if (href != null) {
            attr("href", page.abs(href));
            attr("index", n.eid);
            attr("accesskey", n.attr("accesskey"));
            if (n.has("download")) {
                // the client hands the link to the phone (through the proxy's /acadownload/)
                attr("download", 1);
            }
        }
        attr("name", label);
        out.append('>');
        kids(n);
        out.append("</a>");
    }

    private void img(Node n) {
        String src = n.attr("src");
        String alt = n.attr("alt");
        if (src == null && alt == null) {
            return;
        }
        out.append("<img");
        if (src != null) {
            attr("src", page.abs(src));
        }
        attr("alt", alt != null ? alt : "");
        Site.Img img = page.images.get(n.image);
        if (img != null) {
            attr("width", img.width());
            attr("height", img.height());
            attr("imgindex", n.image);
        }
        attr("usemap", n.attr("usemap"));
        out.append("/>");
    }

    // A video or sound for the client's player box, VideoItem; type video/nov-preview becomes a
    // "Get Video" link there. Other objects (plug-ins) are left out.
    private void video(Node n) {
        String src = n.attr(n.name.equals("object") ? "data" : "src");
        String type = n.attr("type") != null ? n.attr("type").trim().toLowerCase() : null;
        if (src == null || src.trim().length() == 0
                || (type != null && !type.startsWith("video/") && !type.startsWith("audio/"))) {
            return;
        }
        out.append("<object");
        attr("type", type);
        attr("src", page.abs(src));
        out.append("/>");
    }

    private void input(Node n) {
        String type = Page.inputType(n);
        if (type.equals("file")) {
            return;
        }
        if (!INPUT_TYPES.contains(type)) {
            type = "text";
        }
        out.append("<input");
        attr("type", type);
        attr("name", n.attr("name"));
        String v = n.attr("value");
        if (n.name.equals("button")) {
            String label = Page.collapse(n.textContent()).trim();
            v = label.length() > 0 ? label : v;
        }
        attr("value", v);
        attr("index", n.eid);
        if (n.has("checked")) {
            attr("checked", "checked");
        }
        if (n.has("readonly")) {
            attr("readonly", "readonly");
        }
        attr("size", n.attr("size"));
        if (type.equals("image")) {
            attr("src", n.attr("src") != null ? page.abs(n.attr("src")) : null);
            attr("alt", n.attr("alt") != null ? n.attr("alt") : n.attr("value"));
            if (page.images.get(n.image) != null) {
                attr("imgindex", n.image);
            }
        }
        out.append("/>");
    }

    private void select(Node n) {
        out.append("<select");
        attr("name", n.attr("name"));
        attr("index", n.eid);
        if (n.has("multiple")) {
            attr("multiple", "multiple");
        }
        attr("size", n.attr("size"));
        out.append('>');
        // an option of a select that acts on change is sent back as Submit;<option index> when picked
        boolean acts = n.has("onchange");
        for (Node o : Page.options(n)) {
            out.append("<option");
            attr("value", Page.optionValue(o));
            attr("index", o.eid);
            if (o.has("selected")) {
                attr("selected", "selected");
            }
            if (acts) {
                attr("onclick", "1");
            }
            out.append('>').append(text(Page.collapse(o.textContent()).trim())).append("</option>");
        }
        out.append("</select>");
    }

    // Tables go out with the number of columns and rows the client's TableLayout needs up front
    private void table(Node t) {
        List<Node> rows = new ArrayList<Node>();
        for (Node k : t.kids) {
            if (k.name.equals("caption")) {
                out.append("<div align=\"center\">");
                kids(k);
                out.append("</div>");
            } else if (k.name.equals("tr")) {
                addRow(rows, k);
            } else if (k.name.equals("thead") || k.name.equals("tbody") || k.name.equals("tfoot")) {
                for (Node r : k.kids) {
                    if (r.name.equals("tr")) {
                        addRow(rows, r);
                    }
                }
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        // place the cells on a grid to count the columns, spans included
        List<boolean[]> taken = new ArrayList<boolean[]>();
        int cols = 0;
        for (int r = 0; r < rows.size(); r++) {
            int c = 0;
            for (Node cell : cells(rows.get(r))) {
                while (isTaken(taken, r, c)) {
                    c++;
                }
                int cs = Math.max(1, span(cell.attr("colspan"), 1));
                int rs = span(cell.attr("rowspan"), 1);
                if (rs == 0 || r + rs > rows.size()) {
                    rs = rows.size() - r;
                }
                for (int y = r; y < r + rs; y++) {
                    for (int x = c; x < c + cs; x++) {
                        take(taken, y, x);
                    }
                }
                c += cs;
                cols = Math.max(cols, c);
            }
        }
        out.append("<table");
        attr("cols", cols);
        attr("rows", rows.size());
        copy(t, "cellspacing", "width");
        align(t);
        out.append('>');
        for (Node row : rows) {
            out.append("<tr");
            align(row);
            valign(row);
            out.append('>');
            for (Node cell : cells(row)) {
                out.append('<').append(cell.name);
                int cs = span(cell.attr("colspan"), 1);
                int rs = span(cell.attr("rowspan"), 1);
                if (cs > 1) {
                    attr("colspan", cs);
                }
                if (rs > 1) {
                    attr("rowspan", rs);
                }
                align(cell);
                valign(cell);
                copy(cell, "width");
                out.append('>');
                kids(cell);
                out.append("</").append(cell.name).append('>');
            }
            out.append("</tr>");
        }
        out.append("</table>");
    }

    private void valign(Node n) {
        String v = n.attr("valign");
        if (v != null && (v.equalsIgnoreCase("top") || v.equalsIgnoreCase("middle") || v.equalsIgnoreCase("bottom"))) {
            attr("valign", v.toLowerCase());
        }
    }

    private static void addRow(List<Node> rows, Node tr) {
        if (!cells(tr).isEmpty()) {
            rows.add(tr);
        }
    }

    static List<Node> cells(Node tr) {
        List<Node> out = new ArrayList<Node>();
        for (Node k : tr.kids) {
            if (k.name.equals("td") || k.name.equals("th")) {
                out.add(k);
            }
        }
        return out;
    }

    private static int span(String v, int dflt) {
        try {
            int n = Integer.parseInt(v.trim());
            return Math.max(0, Math.min(n, 100));
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static boolean isTaken(List<boolean[]> taken, int r, int c) {
        return r < taken.size() && c < taken.get(r).length && taken.get(r)[c];
    }

    private static void take(List<boolean[]> taken, int r, int c) {
        while (taken.size() <= r) {
            taken.add(new boolean[0]);
        }
        boolean[] row = taken.get(r);
        if (c >= row.length) {
            row = java.util.Arrays.copyOf(row, Math.max(c + 1, row.length * 2));
            taken.set(r, row);
        }
        row[c] = true;
    }
}
