// Stand-in for the Velvavio proxy server (not the real one), written from what the nWeb client
// sends and reads. This part: a served page, its links, forms, controls and images, numbered so
// that the client's events (Submit/Click/Changed;<id>) and dv form bodies (<id>=<value>&...)
// can be mapped back to the site's form fields.
package stubs;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import stubs.Html.Node;

final class Page {

    /** A form of the page. */
    static final class Form {
        String action;
        boolean post;
        final List<Node> controls = new ArrayList<Node>();
    }

    private static final Pattern HIDDEN = Pattern.compile("(?i)display\\s*:\\s*none|visibility\\s*:\\s*hidden");

    final String url;
    final Node root;
    String base;
    String title = "";
    final List<Form> forms = new ArrayList<Form>();
    final Map<Integer, Node> byId = new HashMap<Integer, Node>();
    /** Image URLs by index (1..n); index 0 is the page icon (<link rel="icon">). */
    final Map<Integer, String> imageUrls = new LinkedHashMap<Integer, String>();
    /** The images that could be fetched and decoded, by index. */
    final Map<Integer, Site.Img> images = new HashMap<Integer, Site.Img>();

    /** Builds the page from a document tree on which the scripts have already run. */
    Page(String url, Node root, boolean scriptsRan) {
        this.url = url;
        this.root = root;
        this.base = url;
        Node b = root.find("base");
        if (b != null && b.attr("href") != null) {
            base = resolve(url, b.attr("href"));
        }
        Node t = root.find("title");
        if (t != null) {
            title = collapse(t.textContent()).trim();
        }
        String icon = null;
        for (Node n : root.all()) {
            String rel = n.attr("rel");
            if (icon == null && n.name.equals("link") && rel != null && rel.toLowerCase().contains("icon")
                    && n.attr("href") != null) {
                icon = resolve(base, n.attr("href"));
            }
        }
        clean(root, scriptsRan);
        number(root, null, new int[] { 0 }, new HashMap<String, Integer>());
        if (icon != null) {
            imageUrls.put(0, icon);
        }
    }

    // Drops what the client cannot show: scripts, styles, the head, hidden elements
    private static void clean(Node n, boolean scriptsRan) {
        for (int i = n.kids.size() - 1; i >= 0; i--) {
            Node k = n.kids.get(i);
            if (k.isText()) {
                continue;
            }
            String name = k.name;
            boolean hiddenInput = name.equals("input") && "hidden".equalsIgnoreCase(k.attr("type"));
            String style = k.attr("style");
            if (name.equals("script") || name.equals("style") || name.equals("head") || name.equals("title")
                    || name.equals("meta") || name.equals("link") || name.equals("template") || name.equals("svg")
                    || name.equals("canvas") || name.equals("audio") || (name.equals("noscript") && scriptsRan)
                    || (!hiddenInput && (k.has("hidden") || (style != null && HIDDEN.matcher(style).find())))) {
                n.kids.remove(i);
            } else if (name.equals("video") || name.equals("object") || name.equals("embed")) {
                // a video stays for the client's object (Markup.video), without its fallback content
                Node source = k.find("source");
                if (k.attr("src") == null && source != null && source.attr("src") != null) {
                    k.attrs.put("src", source.attr("src"));
                    if (k.attr("type") == null && source.attr("type") != null) {
                        k.attrs.put("type", source.attr("type"));
                    }
                }
                k.kids.clear();
            } else {
                clean(k, scriptsRan);
            }
        }
    }

    // Numbers links and controls, collects forms and images
    private void number(Node n, Form form, int[] next, Map<String, Integer> seen) {
        String name = n.name;
        if (name.equals("form")) {
            form = new Form();
            form.action = resolve(base, n.attr("action") != null ? n.attr("action") : url);
            form.post = "post".equalsIgnoreCase(n.attr("method"));
            forms.add(form);
            n.form = form;
        }
        boolean control = name.equals("input") || name.equals("select") || name.equals("textarea")
                || name.equals("button") || name.equals("option");
        if (control || ((name.equals("a") || name.equals("area")) && n.attr("href") != null)) {
            n.eid = ++next[0];
            byId.put(n.eid, n);
        }
        if (control && !name.equals("option")) {
            n.form = form;
            if (form != null) {
                form.controls.add(n);
            }
        }
        String src = n.attr("src");
        if (src != null && (name.equals("img") || (name.equals("input") && "image".equalsIgnoreCase(n.attr("type"))))) {
            String abs = resolve(base, src);
            Integer index = seen.get(abs);
            if (index == null) {
                index = imageUrls.size() + 1;
                seen.put(abs, index);
                imageUrls.put(index, abs);
            }
            n.image = index;
        }
        for (Node k : n.kids) {
            number(k, form, next, seen);
        }
    }

    /** The absolute form of href on this page. */
    String abs(String href) {
        return resolve(base, href);
    }

    static String resolve(String base, String href) {
        try {
            String h = href.trim();
            return new URL(new URL(base), h).toString();
        } catch (Exception e) {
            return href;
        }
    }

    static String collapse(String t) {
        return t.replaceAll("[ \\t\\r\\n\\f\\u00a0]+", " ");
    }

    /** The select an option belongs to. */
    static Node selectOf(Node option) {
        for (Node p = option.parent; p != null; p = p.parent) {
            if (p.name.equals("select")) {
                return p;
            }
        }
        return null;
    }

    static List<Node> options(Node select) {
        List<Node> out = new ArrayList<Node>();
        for (Node n : select.all()) {
            if (n.name.equals("option")) {
                out.add(n);
            }
        }
        return out;
    }

    static String optionValue(Node option) {
        String v = option.attr("value");
        return v != null ? v : collapse(option.textContent()).trim();
    }

    static String inputType(Node input) {
        if (input.name.equals("button")) {
            String t = input.attr("type");
            return t == null ? "submit" : t.toLowerCase();
        }
        String t = input.attr("type");
        return t == null ? "text" : t.toLowerCase();
    }

    /**
     * The request a form submission makes. trigger is the button (or image input) that submits it, or
     * null; posted holds the values the client sent, by element id ("1"/"0" for checkboxes, radios
     * and options); controls without a posted value keep the page's.
     */
    Site.Action submit(Form form, Node trigger, Map<Integer, String> posted) {
        StringBuilder q = new StringBuilder();
        for (Node c : form.controls) {
            String name = c.attr("name");
            if (name == null || name.length() == 0 || c.has("disabled")) {
                continue;
            }
            String sent = posted.get(c.eid);
            if (c.name.equals("select")) {
                List<Node> opts = options(c);
                // the client sends the options it knows the state of; then the others are not chosen
                boolean sentAny = false;
                for (Node o : opts) {
                    sentAny |= posted.containsKey(o.eid);
                }
                boolean any = false;
                for (Node o : opts) {
                    boolean selected = sentAny ? "1".equals(posted.get(o.eid)) : o.has("selected");
                    if (selected && (!any || c.has("multiple"))) {
                        pair(q, name, optionValue(o));
                        any = true;
                    }
                }
                if (!any && !c.has("multiple") && !opts.isEmpty()) {
                    pair(q, name, optionValue(opts.get(0)));
                }
                continue;
            }
            if (c.name.equals("textarea")) {
                pair(q, name, sent != null ? sent : c.textContent());
                continue;
            }
            String type = inputType(c);
            if (type.equals("checkbox") || type.equals("radio")) {
                boolean checked = sent != null ? sent.equals("1") : c.has("checked");
                if (checked) {
                    pair(q, name, c.attr("value") != null ? c.attr("value") : "on");
                }
            } else if (type.equals("submit") || type.equals("image")) {
                if (c == trigger) {
                    if (type.equals("image")) {
                        pair(q, name + ".x", "1");
                        pair(q, name + ".y", "1");
                    } else {
                        pair(q, name, c.attr("value") != null ? c.attr("value") : "");
                    }
                }
            } else if (!type.equals("reset") && !type.equals("button") && !type.equals("file")) {
                pair(q, name, sent != null ? sent : (c.attr("value") != null ? c.attr("value") : ""));
            }
        }
        return request(form, q.toString());
    }

    /** The request of a form whose fields arrive already encoded (the client's own GET of action?query). */
    static Site.Action request(Form form, String query) {
        if (form.post) {
            try {
                return new Site.Action(form.action, "POST", query.getBytes("US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        String action = form.action;
        int hash = action.indexOf('#');
        if (hash >= 0) {
            action = action.substring(0, hash);
        }
        int qm = action.indexOf('?');
        return Site.Action.get((qm >= 0 ? action.substring(0, qm) : action) + "?" + query);
    }

    private static void pair(StringBuilder q, String name, String value) {
        try {
            if (q.length() > 0) {
                q.append('&');
            }
            q.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first submit button of a form (what pressing enter in a text field submits with). */
    static Node defaultButton(Form form) {
        for (Node c : form.controls) {
            String type = inputType(c);
            if (type.equals("submit") || type.equals("image")) {
                return c;
            }
        }
        return null;
    }
}
