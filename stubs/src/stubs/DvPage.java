// Stand-in for the Velvavio proxy server (not the real one), written from what the nWeb client
// sends and reads. This part: a plain stand-in of the desktop renderer. It lays the page out at a
// desktop-like width and writes the binary "dv" page the client's ActiveScreen.readFrom reads:
// section 1 (page globals), section 3 (painting commands 0-100 for DrawList, focusable areas
// 101-150 for RegionTable, controls 151-200 for ResourceTable), big-endian throughout.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.Html.Node;

final class DvPage {

    /** The widths and heights of the client's small, medium and large fonts, from its DVFontUpdate table. */
    static final class Fonts {
        final int[] height = { 12, 16, 20 };
        final byte[][] plain = new byte[3][];
        final byte[][] bold = new byte[3][];

        /**
         * Reads the client's table (BrowserCanvas.buildFontTable): u16 1, u16 0, u8 3; per font u8 baseline,
         * u8 descent; u8 ranges; per range u16 start, u16 count, u16 mode (0: not described), and when
         * mode has bit 1, per font u16 type and four width arrays (plain, bold, italic, bold italic) of
         * count bytes, or of one byte when mode has bit 2; a type 0 entry of a one-character range has none.
         */
        static Fonts parse(byte[] table) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
            Fonts f = new Fonts();
            in.readUnsignedShort();
            in.readUnsignedShort();
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                int h = in.readUnsignedByte() + in.readUnsignedByte();
                if (i < 3 && h > 0) {
                    f.height[i] = h;
                }
            }
            for (int i = 0; i < 3; i++) {
                f.plain[i] = new byte[65536];
                f.bold[i] = new byte[65536];
            }
            int ranges = in.readUnsignedByte();
            for (int r = 0; r < ranges; r++) {
                int start = in.readUnsignedShort();
                int n = in.readUnsignedShort();
                int mode = in.readUnsignedShort();
                if ((mode & 1) == 0) {
                    continue;
                }
                int described = (mode & 2) != 0 ? 1 : n;
                for (int font = 0; font < count; font++) {
                    int type = in.readUnsignedShort();
                    if (type == 0 && described == 1) {
                        continue;
                    }
                    byte[][] arrays = new byte[4][described];
                    for (byte[] a : arrays) {
                        in.readFully(a);
                    }
                    if (font >= 3) {
                        continue;
                    }
                    for (int k = 0; k < n && start + k < 65536; k++) {
                        int from = described == 1 ? 0 : k;
                        f.plain[font][start + k] = arrays[0][from];
                        f.bold[font][start + k] = arrays[1][from];
                    }
                }
            }
            return f;
        }
    }

    // dv font size codes (DrawList opcode 5): 0 medium, 1 small, 2 large; the table lists small, medium, large
    private static final int[] TABLE_FONT = { 1, 0, 2 };
    private static final int MEDIUM = 0;
    private static final int SMALL = 1;
    private static final int LARGE = 2;
    private static final int MARGIN = 4;
    private static final int BLACK = 0x000000;
    private static final int LINK = 0x0000CC;
    private static final int GREY = 0x808080;
    private static final int MAX_Y = 32000;

    /** The text style in force. */
    private static final class Style {
        int size = MEDIUM;
        boolean bold;
        boolean italic;
        int color = BLACK;
        Node link;

        Style copy() {
            Style s = new Style();
            s.size = size;
            s.bold = bold;
            s.italic = italic;
            s.color = color;
            s.link = link;
            return s;
        }

        boolean same(Style o) {
            return size == o.size && bold == o.bold && italic == o.italic && color == o.color && link == o.link;
        }
    }

    /** A piece of a line: a run of text, an image or a control. */
    private static final class Item {
        int x;
        int w;
        int h;
        String text;
        Style style;
        Node node;      // the img or the control
    }

    /** Bytes, big-endian. */
    private static final class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out s16(int v) {
            write(v >> 8);
            write(v);
            return this;
        }

        Out s32(int v) {
            return s16(v >> 16).s16(v);
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    private final Page page;
    private final Fonts fonts;
    private final int width;
    private final Out paint = new Out();
    private int paintCount;     // every painting opcode takes a DrawList slot, colour and font ones too
    private final List<byte[]> controls = new ArrayList<byte[]>();
    private final Map<Node, Integer> controlIndex = new HashMap<Node, Integer>();
    private final Map<Integer, List<int[]>> areas = new LinkedHashMap<Integer, List<int[]>>();
    private final int[] state = { -1, -1, -1 };     // colour, style and size last written

    private int left;
    private int right;
    private int y = MARGIN;
    private int lineX;
    private boolean space;
    private int pre;
    private int gapAt = -1;
    private Style style = new Style();
    private final List<Item> line = new ArrayList<Item>();
    private final List<Integer> listCounters = new ArrayList<Integer>();

    private DvPage(Page page, Fonts fonts, int width) {
        this.page = page;
        this.fonts = fonts == null ? new Fonts() : fonts;
        this.width = width;
        this.left = MARGIN;
        this.right = width - MARGIN;
        this.lineX = left;
    }

    /** The width the page is laid out at for a screen screenWidth pixels wide: that of a small desktop. */
    static int pageWidth(int screenWidth) {
        return Math.max(320, Math.min(1024, 2 * Math.max(screenWidth, 120)));
    }

    /** The widest an image may be on the page. */
    static int imageWidth(int screenWidth) {
        return pageWidth(screenWidth) - 2 * MARGIN;
    }

    /** The dv page of page, laid out at pageWidth(screenWidth). */
    static byte[] write(Page page, Fonts fonts, int screenWidth) {
        DvPage dv = new DvPage(page, fonts, pageWidth(screenWidth));
        dv.kids(page.root);
        dv.flush();
        return dv.bytes();
    }

    private byte[] bytes() {
        Out areaOps = new Out();
        for (Map.Entry<Integer, List<int[]>> a : areas.entrySet()) {
            List<int[]> rects = a.getValue();
            int n = Math.min(rects.size(), 255);
            areaOps.u8(101).s16(a.getKey()).u8(n);
            for (int i = 0; i < n; i++) {
                int[] r = rects.get(i);
                areaOps.s16(r[0]).s16(r[1]).s16(r[2]).s16(r[3]);
            }
        }
        Out commands = new Out();
        for (byte[] c : controls) {
            commands.bytes(c);
        }
        commands.bytes(paint.toByteArray()).bytes(areaOps.toByteArray()).u8(12);

        int imageCount = 1;
        for (int index : page.imageUrls.keySet()) {
            imageCount = Math.max(imageCount, index + 1);
        }
        byte[] title = page.title.getBytes(StandardCharsets.UTF_8);
        if (title.length > 1000) {
            title = java.util.Arrays.copyOf(title, 1000);
        }
        Out globals = new Out();
        globals.s16(1).s16(4).s16(width).s16(Math.min(MAX_Y, y + MARGIN));    // page dimensions
        globals.s16(3).s16(2).s16(paintCount);                                  // painting commands
        globals.s16(4).s16(2).s16(areas.size());                                // focusable areas
        globals.s16(5).s16(2).s16(controls.size());                             // controls
        globals.s16(6).s16(2).s16(imageCount);                                  // images, 0 being the page icon
        globals.s16(7).s16(title.length).bytes(title);                          // title
        globals.s16(8).s16(4).s32(0xFFFFFF);                                    // background colour
        globals.s16(13).s16(1).u8(1);                                           // show zoomed in

        Out dv = new Out();
        dv.s16(1).s32(globals.size()).bytes(globals.toByteArray());
        dv.s16(3).s32(commands.size()).bytes(commands.toByteArray());
        return dv.toByteArray();
    }

    // --- measuring

    private int fontHeight(Style s) {
        return fonts.height[TABLE_FONT[s.size]];
    }

    private int textWidth(String t, Style s) {
        int f = TABLE_FONT[s.size];
        int guess = (fonts.height[f] * 9 + 10) / 20 + (s.bold ? 1 : 0);
        int w = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            int cw = fonts.plain[f] == null ? 0 : ((s.bold ? fonts.bold : fonts.plain)[f][c] & 0xFF);
            w += cw > 0 ? cw : guess;
        }
        return w;
    }

    // --- walking the tree

    private void kids(Node n) {
        for (Node k : n.kids) {
            node(k);
        }
    }

    private void node(Node n) {
        if (n.isText()) {
            text(n.text);
            return;
        }
        String name = n.name;
        Style saved = style.copy();
        if (name.equals("b") || name.equals("strong") || name.equals("th") || name.equals("dt")) {
            style.bold = true;
            kids(n);
        } else if (name.equals("i") || name.equals("em") || name.equals("cite") || name.equals("var")) {
            style.italic = true;
            kids(n);
        } else if (name.equals("small")) {
            style.size = SMALL;
            kids(n);
        } else if (name.equals("big")) {
            style.size = LARGE;
            kids(n);
        } else if (name.equals("font")) {
            style.color = color(n.attr("color"), style.color);
            kids(n);
        } else if (name.equals("a")) {
            String href = n.attr("href");
            if (href != null && !href.trim().toLowerCase().startsWith("javascript:")) {
                style.link = n;
                style.color = LINK;
            }
            kids(n);
        } else if (name.equals("br")) {
            if (line.isEmpty()) {
                y += fontHeight(style) + 2;
            } else {
                flush();
            }
        } else if (name.equals("hr")) {
            gap(4);
            color(GREY);
            rect(1, left, y, right - left, 1);
            y += 1;
            gap(4);
        } else if (name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
            gap(8);
            style.bold = true;
            style.size = name.charAt(1) <= '2' ? LARGE : MEDIUM;
            kids(n);
            gap(8);
        } else if (name.equals("ul") || name.equals("ol") || name.equals("blockquote") || name.equals("dd")) {
            gap(4);
            left += 16;
            lineX = left;
            listCounters.add(name.equals("ol") ? 1 : name.equals("ul") ? 0 : -1);
            kids(n);
            flush();
            listCounters.remove(listCounters.size() - 1);
            left -= 16;
            lineX = left;
            gap(4);
        } else if (name.equals("li")) {
            flush();
            int last = listCounters.size() - 1;
            int counter = last < 0 ? 0 : listCounters.get(last);
            if (counter > 0) {
                listCounters.set(last, counter + 1);
            }
            text(counter > 0 ? counter + ". " : "\u2022 ");
            kids(n);
            flush();
        } else if (name.equals("pre")) {
            gap(6);
            pre++;
            kids(n);
            pre--;
            gap(6);
        } else if (name.equals("p") || name.equals("div") || name.equals("center") || name.equals("form")
                || name.equals("section") || name.equals("article") || name.equals("header") || name.equals("footer")
                || name.equals("nav") || name.equals("main") || name.equals("aside") || name.equals("address")
                || name.equals("fieldset") || name.equals("dl") || name.equals("dt") || name.equals("figure")
                || name.equals("caption") || name.equals("tr")) {
            gap(name.equals("p") ? 6 : 2);
            kids(n);
            gap(name.equals("p") ? 6 : 2);
        } else if (name.equals("table")) {
            table(n);
        } else if (name.equals("img")) {
            image(n);
        } else if (name.equals("input") || name.equals("button") || name.equals("select") || name.equals("textarea")) {
            control(n);
        } else if ((name.equals("iframe") || name.equals("frame")) && n.attr("src") != null) {
            Node a = new Node("a");
            a.attrs.put("href", n.attr("src"));
            a.eid = -1;
            style.link = a;
            style.color = LINK;
            text("[" + (n.attr("title") != null ? n.attr("title") : n.attr("src")) + "]");
        } else {
            kids(n);
        }
        style = saved;
    }

    private static int color(String css, int dflt) {
        if (css != null && css.startsWith("#") && css.length() == 7) {
            try {
                return Integer.parseInt(css.substring(1), 16);
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
        return dflt;
    }

    private void text(String t) {
        if (pre > 0) {
            String[] lines = t.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    flush();
                    if (lines[i - 1].length() == 0) {
                        y += fontHeight(style);
                    }
                }
                if (lines[i].length() > 0) {
                    word(lines[i].replace('\t', ' '));
                }
            }
            return;
        }
        String c = Page.collapse(t);
        if (c.startsWith(" ")) {
            space = true;
        }
        String[] words = c.trim().split(" ");
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() > 0) {
                space |= i > 0;
                word(words[i]);
            }
        }
        if (c.endsWith(" ") && c.length() > 0) {
            space = true;
        }
    }

    private void word(String w) {
        int ww = textWidth(w, style);
        int sp = space && !line.isEmpty() ? textWidth(" ", style) : 0;
        if (lineX + sp + ww > right && !line.isEmpty()) {
            flush();
            sp = 0;
        }
        Item last = line.isEmpty() ? null : line.get(line.size() - 1);
        if (last != null && last.text != null && last.style.same(style)) {
            last.text += (sp > 0 ? " " : "") + w;
            last.w += sp + ww;
        } else {
            Item it = new Item();
            it.x = lineX + sp;
            it.w = ww;
            it.h = fontHeight(style);
            it.text = w;
            it.style = style.copy();
            line.add(it);
        }
        lineX += sp + ww;
        space = false;
    }

    private void place(Node node, int w, int h) {
        int sp = space && !line.isEmpty() ? textWidth(" ", style) : 0;
        if (lineX + sp + w > right && !line.isEmpty()) {
            flush();
            sp = 0;
        }
        Item it = new Item();
        it.x = lineX + sp;
        it.w = w;
        it.h = h;
        it.node = node;
        it.style = style.copy();
        line.add(it);
        lineX += sp + w;
        space = false;
    }

    private void gap(int px) {
        flush();
        if (gapAt != y) {
            y += px;
            gapAt = y;
        }
    }

    private void flush() {
        if (line.isEmpty()) {
            return;
        }
        int h = 0;
        for (Item it : line) {
            h = Math.max(h, it.h);
        }
        for (Item it : line) {
            draw(it, y + h - it.h);
        }
        y += h + 2;
        line.clear();
        lineX = left;
        space = false;
    }

    // --- tables: columns of equal width, each cell laid out in its own box

    private void table(Node t) {
        List<List<Node>> rows = new ArrayList<List<Node>>();
        for (Node k : t.kids) {
            if (k.name.equals("caption")) {
                node(k);
            } else if (k.name.equals("tr")) {
                rows.add(Markup.cells(k));
            } else if (k.name.equals("thead") || k.name.equals("tbody") || k.name.equals("tfoot")) {
                for (Node r : k.kids) {
                    if (r.name.equals("tr")) {
                        rows.add(Markup.cells(r));
                    }
                }
            }
        }
        int cols = 0;
        for (List<Node> row : rows) {
            int c = 0;
            for (Node cell : row) {
                c += span(cell);
            }
            cols = Math.max(cols, c);
        }
        if (cols == 0) {
            return;
        }
        gap(2);
        boolean border = t.attr("border") != null && !t.attr("border").trim().equals("0");
        int spacing = 2;
        int outerLeft = left;
        int outerRight = right;
        int colW = Math.max(24, (right - left - spacing * (cols + 1)) / cols);
        for (List<Node> row : rows) {
            int top = y;
            int bottom = top;
            int c = 0;
            List<int[]> boxes = new ArrayList<int[]>();
            for (Node cell : row) {
                int cs = span(cell);
                int x0 = outerLeft + spacing + c * (colW + spacing);
                int x1 = x0 + cs * colW + (cs - 1) * spacing;
                Style saved = style.copy();
                left = x0 + 2;
                right = x1 - 2;
                lineX = left;
                y = top + 2;
                gapAt = y;
                node(cell);
                flush();
                style = saved;
                bottom = Math.max(bottom, y + 2);
                boxes.add(new int[] { x0, x1 });
                c += cs;
            }
            if (border) {
                color(GREY);
                for (int[] b : boxes) {
                    rect(2, b[0], top, b[1] - b[0], bottom - top);
                }
            }
            y = bottom + spacing;
        }
        left = outerLeft;
        right = outerRight;
        lineX = left;
        gap(2);
    }

    private static int span(Node cell) {
        try {
            return Math.max(1, Math.min(50, Integer.parseInt(cell.attr("colspan").trim())));
        } catch (RuntimeException e) {
            return 1;
        }
    }

    // --- images and controls

    private void image(Node n) {
        Site.Img img = page.images.get(n.image);
        if (img != null) {
            place(n, img.width(), img.height());
            return;
        }
        String alt = n.attr("alt");
        if (alt != null && alt.trim().length() > 0) {
            text("[" + alt.trim() + "]");
        }
    }

    private void control(Node n) {
        String type = Page.inputType(n);
        Style small = style.copy();
        small.size = SMALL;
        int h = fontHeight(small) + 6;
        if (n.name.equals("select")) {
            int w = 40;
            for (Node o : Page.options(n)) {
                w = Math.max(w, textWidth(Page.collapse(o.textContent()).trim(), small) + 24);
            }
            place(n, Math.min(w, right - left), h);
        } else if (n.name.equals("textarea")) {
            int rows = number(n.attr("rows"), 3);
            place(n, Math.min(right - left, textWidth("m", small) * number(n.attr("cols"), 30) + 8),
                    rows * fontHeight(small) + 6);
        } else if (type.equals("checkbox") || type.equals("radio")) {
            place(n, 12, 12);
        } else if (type.equals("submit") || type.equals("reset") || type.equals("button") || type.equals("image")) {
            if (type.equals("image") && page.images.get(n.image) != null) {
                Site.Img img = page.images.get(n.image);
                place(n, img.width(), img.height());
            } else {
                place(n, textWidth(label(n), style) + 12, fontHeight(style) + 6);
            }
        } else if (!type.equals("hidden") && !type.equals("file")) {
            place(n, Math.min(right - left, textWidth("m", small) * number(n.attr("size"), 20) + 8), h);
        }
    }

    private static int number(String v, int dflt) {
        try {
            return Math.max(1, Math.min(200, Integer.parseInt(v.trim())));
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static String label(Node n) {
        String text = n.name.equals("button") ? Page.collapse(n.textContent()).trim() : "";
        if (text.length() > 0) {
            return text;
        }
        String v = n.attr("value");
        if (v != null) {
            return v;
        }
        return "reset".equals(Page.inputType(n)) ? "Reset" : "Submit";
    }

    // --- writing commands

    private void draw(Item it, int iy) {
        if (iy + it.h > MAX_Y || paintCount > 30000) {
            return;
        }
        Node link = it.style.link;
        if (it.text != null) {
            color(it.style.color);
            op(4, (it.style.bold ? 1 : 0) | (it.style.italic ? 2 : 0), 1);
            op(5, it.style.size, 2);
            byte[] utf = bmp(it.text).getBytes(StandardCharsets.UTF_8);
            paint.u8(13).s16(it.x).s16(iy).s16(it.w).s16(it.h).s16(utf.length).bytes(utf);
            paintCount++;
            if (link != null) {
                // drawLine(x1, y1, x2, y2) travels in the x, y, w, h slots
                rect(3, it.x, iy + it.h - 1, it.x + it.w, iy + it.h - 1);
                area(link(link), it.x, iy, it.w, it.h);
            }
            return;
        }
        Node n = it.node;
        if (n.name.equals("img")) {
            paint.u8(6).s16(it.x).s16(iy).s16(it.w).s16(it.h).s16(n.image);
            paintCount++;
            if (link != null) {
                area(link(link), it.x, iy, it.w, it.h);
            }
            return;
        }
        int index = control(n, it.x, iy, it.w, it.h);
        String type = Page.inputType(n);
        boolean button = !n.name.equals("select") && !n.name.equals("textarea")
                && (type.equals("submit") || type.equals("reset") || type.equals("button") || type.equals("image"));
        if (button && n.image > 0 && page.images.get(n.image) != null) {
            paint.u8(6).s16(it.x).s16(iy).s16(it.w).s16(it.h).s16(n.image);
            paintCount++;
        } else if (button) {
            color(0xE0E0E0);
            rect(1, it.x, iy, it.w, it.h);
            color(GREY);
            rect(2, it.x, iy, it.w - 1, it.h - 1);
            color(BLACK);
            op(4, 0, 1);
            op(5, it.style.size, 2);
            byte[] utf = bmp(label(n)).getBytes(StandardCharsets.UTF_8);
            paint.u8(13).s16(it.x + 6).s16(iy + 3).s16(it.w - 12).s16(it.h - 6).s16(utf.length).bytes(utf);
            paintCount++;
        } else {
            if (!type.equals("checkbox") && !type.equals("radio")) {
                color(GREY);
                rect(2, it.x, iy, it.w - 1, it.h - 1);
            }
            paint.u8(14).s16(it.x).s16(iy).s16(it.w).s16(it.h).s16(index);
            paintCount++;
        }
        area(index, it.x, iy, it.w, it.h);
    }

    // The client's UTF-8 reader knows one- to three-byte sequences only
    private static String bmp(String t) {
        StringBuilder sb = new StringBuilder(t.length());
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (Character.isHighSurrogate(c)) {
                sb.append('?');
            } else if (!Character.isLowSurrogate(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void color(int rgb) {
        if (state[0] != rgb) {
            paint.u8(0).u8(0).u8(rgb >> 16).u8(rgb >> 8).u8(rgb);
            paintCount++;
            state[0] = rgb;
        }
    }

    private void op(int op, int value, int slot) {
        if (state[slot] != value) {
            paint.u8(op).u8(value);
            paintCount++;
            state[slot] = value;
        }
    }

    private void rect(int op, int x, int y, int w, int h) {
        paint.u8(op).s16(x).s16(y).s16(w).s16(h);
        paintCount++;
    }

    private void area(int index, int x, int y, int w, int h) {
        List<int[]> rects = areas.get(index);
        if (rects == null) {
            rects = new ArrayList<int[]>();
            areas.put(index, rects);
        }
        rects.add(new int[] { x, y, w, h });
    }

    // The control entry of a link (151: href, id)
    private int link(Node a) {
        Integer index = controlIndex.get(a);
        if (index == null) {
            index = add(a, entry(151, field(14, page.abs(a.attr("href"))), field(22, a.eid)));
        }
        return index;
    }

    // The control entry of a form control; a select is followed by its options (158)
    private int control(Node n, int x, int y, int w, int h) {
        Integer known = controlIndex.get(n);
        if (known != null) {
            return known;
        }
        String name = n.attr("name") == null ? "" : n.attr("name");
        String type = Page.inputType(n);
        if (n.name.equals("select")) {
            List<Node> options = Page.options(n);
            int index = add(n, entry(157, field(20, name), field(21, (short) options.size()),
                    field(12, (byte) (n.has("multiple") ? 1 : 0)), field(4, (byte) (n.has("onchange") ? 1 : 0)),
                    field(22, n.eid)));
            for (Node o : options) {
                add(o, entry(158, field(20, Page.collapse(o.textContent()).trim()), field(18, Page.optionValue(o)),
                        field(19, (byte) (o.has("selected") ? 1 : 0)), field(22, o.eid)));
            }
            return index;
        }
        if (n.name.equals("textarea") || !(type.equals("checkbox") || type.equals("radio") || type.equals("submit")
                || type.equals("reset") || type.equals("button") || type.equals("image"))) {
            String value = n.name.equals("textarea") ? n.textContent() : n.attr("value") == null ? "" : n.attr("value");
            // a form without a button is sent when its text is entered (ON_CHANGE)
            boolean sends = !n.name.equals("textarea") && n.form != null && Page.defaultButton(n.form) == null;
            return add(n, entry(153, field(18, value), field(20, name), field(17, (short) number(n.attr("maxlength"), 0)),
                    field(10, (byte) (type.equals("password") ? 1 : 0)), field(4, (byte) (sends ? 1 : 0)), field(22, n.eid),
                    field(25, new short[] { (short) x, (short) y, (short) w, (short) h })));
        }
        if (type.equals("checkbox") || type.equals("radio")) {
            return add(n, entry(type.equals("radio") ? 154 : 155, field(19, (byte) (n.has("checked") ? 1 : 0)),
                    field(20, name), field(18, n.attr("value") == null ? "on" : n.attr("value")), field(22, n.eid)));
        }
        return add(n, entry(156, field(18, label(n)), field(20, name), field(11, (byte) (type.equals("reset") ? 1 : 0)),
                field(22, n.eid)));
    }

    private int add(Node n, byte[] entry) {
        int index = controls.size();
        controls.add(entry);
        controlIndex.put(n, index);
        return index;
    }

    // u8 op, s16 length, then the fields
    private static byte[] entry(int op, byte[]... fields) {
        Out body = new Out();
        for (byte[] f : fields) {
            body.bytes(f);
        }
        return new Out().u8(op).s16(body.size()).bytes(body.toByteArray()).toByteArray();
    }

    // u8 id, s16 length, data: text as UTF-8, Integer s32, Short s16, Byte u8, short[] s16 each
    private static byte[] field(int id, Object value) {
        Out data = new Out();
        if (value instanceof String) {
            data.bytes(bmp((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof Integer) {
            data.s32((Integer) value);
        } else if (value instanceof Short) {
            data.s16((Short) value);
        } else if (value instanceof Byte) {
            data.u8((Byte) value);
        } else {
            for (short s : (short[]) value) {
                data.s16(s);
            }
        }
        return new Out().u8(id).s16(data.size()).bytes(data.toByteArray()).toByteArray();
    }
}
