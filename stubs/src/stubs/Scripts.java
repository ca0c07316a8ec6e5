// Stand-in for the Velvavio proxy server (not the real one), written from what the nWeb client
// sends and reads. This part: runs a page's inline scripts in Rhino with a small window/document
// stand-in. alert/confirm/prompt become the client's JSAlert/JSConfirm/JSPrompt events; as the
// answer only comes with the client's next request, the scripts are run again from the start with
// the answers given so far (a replay), until they finish without asking anything new.
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import stubs.Html.Node;

/**
 * Runs a page's inline scripts in Rhino against a reduced browser window, replaying them from the
 * start with the client's earlier dialog answers. Unlike a browser, setInterval here returns 0 and
 * never calls its function, setTimeout ignores its delay and runs each callback once, only after
 * the onload handlers, and location.reload does nothing.
 */
final class Scripts {

    /** A dialog the scripts opened that the client has not answered yet. */
    static final class Dialog extends Error {
        private static final long serialVersionUID = 1L;
        final String event;     // JSAlert, JSConfirm or JSPrompt
        final String message;

        Dialog(String event, String message) {
            super(event);
            this.event = event;
            this.message = message;
        }
    }

    /** What the scripts did besides changing the document. */
    static final class Outcome {
        Dialog dialog;
        String location;
    }

    private static final long TIME_LIMIT = 2000;

    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setInstructionObserverThreshold(10000);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int count) {
            Long deadline = (Long) cx.getThreadLocal("deadline");
            if (deadline != null && System.currentTimeMillis() > deadline) {
                throw new Error("script time limit");
            }
        }
    };

    // The window/document stand-in; the __ functions are the Java side below
    private static final String PRELUDE = ""
            + "var window = this, self = this, top = this, parent = this, frames = this;\n"
            + "var navigator = { userAgent: __ua, appName: 'Netscape', language: 'en', cookieEnabled: true };\n"
            + "var location = { href: __url, toString: function () { return this.href; },\n"
            + "  assign: function (u) { this.href = String(u); }, replace: function (u) { this.href = String(u); },\n"
            + "  reload: function () {} };\n"
            + "function alert(m) { __dialog('JSAlert', String(m)); }\n"
            + "function confirm(m) { return __dialog('JSConfirm', String(m)) == 'OK'; }\n"
            + "function prompt(m, d) { var a = __dialog('JSPrompt', String(m));\n"
            + "  return a.indexOf('OK=') == 0 ? a.substring(3) : null; }\n"
            + "var __timers = [];\n"
            + "function setTimeout(f, t) { __timers.push(f); return __timers.length; }\n"
            + "function clearTimeout(id) { if (id > 0) __timers[id - 1] = null; }\n"
            + "function setInterval(f, t) { return 0; }\n"
            + "function clearInterval(id) {}\n"
            + "var console = { log: function () {}, info: function () {}, warn: function () {}, error: function () {} };\n"
            + "var document = {\n"
            + "  title: __title, location: location, URL: __url, readyState: 'loading',\n"
            + "  write: function () { for (var i = 0; i < arguments.length; i++) __write(String(arguments[i])); },\n"
            + "  writeln: function () { document.write.apply(document, arguments); __write('\\n'); },\n"
            + "  getElementById: function (id) { return __element(String(id)); },\n"
            + "  get cookie() { return __cookies(); },\n"
            + "  set cookie(v) { __setCookie(String(v)); }\n"
            + "};\n";

    private final Node root;
    private final List<String> answers;
    private final Site.Jar jar;
    private int asked;
    private StringBuilder written = new StringBuilder();
    private final Map<Node, Scriptable> elements = new LinkedHashMap<Node, Scriptable>();
    private final Map<Node, Map<String, Object>> initial = new LinkedHashMap<Node, Map<String, Object>>();

    private Scripts(Node root, List<String> answers, Site.Jar jar) {
        this.root = root;
        this.answers = answers;
        this.jar = jar;
    }

    /**
     * Runs the inline scripts of a document, then its onload handlers and timers, changing the tree as
     * they write to it. answers are the client's replies to the dialogs opened so far, in order.
     */
    static Outcome run(Node root, String url, List<String> answers, Site.Jar jar, String userAgent) {
        return new Scripts(root, answers, jar).run(url, userAgent);
    }

    private Outcome run(String url, String userAgent) {
        Outcome outcome = new Outcome();
        List<Node> scripts = new ArrayList<Node>();
        for (Node n : root.all()) {
            String type = n.attr("type");
            // Scripts with a src attribute are skipped, whereas a browser would fetch and run
            // them.
            if (n.name.equals("script") && n.attr("src") == null
                    && (type == null || type.toLowerCase().contains("javascript") || type.toLowerCase().contains("ecmascript"))) {
                scripts.add(n);
            }
        }
        Node body = root.find("body");
        String onload = body == null ? null : body.attr("onload");
        if (scripts.isEmpty() && onload == null) {
            return outcome;
        }
        Node titleNode = root.find("title");
        String title = titleNode == null ? "" : titleNode.textContent().trim();
        Context cx = FACTORY.enterContext();
        try {
            cx.putThreadLocal("deadline", System.currentTimeMillis() + TIME_LIMIT);
            ScriptableObject scope = cx.initStandardObjects();
            scope.put("__url", scope, url);
            scope.put("__ua", scope, userAgent == null ? "" : userAgent);
            scope.put("__title", scope, title);
            define(scope, "__dialog", (c, s, t, a) -> ask(str(a, 0), str(a, 1)));
            define(scope, "__write", (c, s, t, a) -> {
                written.append(str(a, 0));
                return null;
            });
            define(scope, "__element", (c, s, t, a) -> element(c, s, str(a, 0)));
            define(scope, "__cookies", (c, s, t, a) -> jar.header());
            define(scope, "__setCookie", (c, s, t, a) -> {
                jar.set(str(a, 0));
                return null;
            });
            cx.evaluateString(scope, PRELUDE, "prelude", 1, null);
            for (int i = 0; i < scripts.size(); i++) {
                Node script = scripts.get(i);
                eval(cx, scope, script.textContent(), "script" + (i + 1));
                if (written.length() > 0 && script.parent != null) {
                    List<Node> nodes = Html.parseFragment(written.toString());
                    nodes.add(script);
                    script.replaceWith(nodes);
                }
                written = new StringBuilder();
            }
            Scriptable document = (Scriptable) scope.get("document", scope);
            document.put("readyState", document, "complete");
            if (onload != null) {
                eval(cx, scope, onload, "onload");
            }
            // Both the body's onload attribute and a window.onload function run here, in that
            // order. In a browser the attribute and window.onload share one handler, so only the
            // one set last runs.
            call(cx, scope, scope.get("onload", scope));
            Object timers = scope.get("__timers", scope);
            if (timers instanceof Scriptable) {
                Scriptable list = (Scriptable) timers;
                // the timers run once, in the order they were set; those they set in turn as well
                for (int i = 0; i < 50 && list.has(i, list); i++) {
                    Object f = list.get(i, list);
                    if (f instanceof String) {
                        eval(cx, scope, (String) f, "timer");
                    } else {
                        call(cx, scope, f);
                    }
                }
            }
            outcome.location = location(scope, url);
            writeBack();
            Object newTitle = document.get("title", document);
            if (newTitle != null && !String.valueOf(newTitle).equals(title)) {
                setTitle(String.valueOf(newTitle));
            }
        } catch (Dialog d) {
            outcome.dialog = d;
        } finally {
            Context.exit();
        }
        return outcome;
    }

    private static void define(ScriptableObject scope, String name, org.mozilla.javascript.Callable f) {
        scope.put(name, scope, new LambdaFunction(scope, name, 1, f));
    }

    private static String str(Object[] args, int i) {
        return i < args.length ? Context.toString(args[i]) : "";
    }

    // A script error stops that script only, as in a browser; a dialog without an answer stops all
    private static void eval(Context cx, Scriptable scope, String source, String name) {
        try {
            cx.evaluateString(scope, source, name, 1, null);
        } catch (RhinoException e) {
            // the page's own error
        } catch (Dialog d) {
            throw d;
        } catch (Error e) {
            // over the time limit
        }
    }

    private static void call(Context cx, Scriptable scope, Object f) {
        if (f instanceof Function) {
            try {
                ((Function) f).call(cx, scope, scope, new Object[0]);
            } catch (RhinoException e) {
                // the page's own error
            } catch (Dialog d) {
                throw d;
            } catch (Error e) {
                // over the time limit
            }
        }
    }

    private Object ask(String event, String message) {
        if (asked < answers.size()) {
            return answers.get(asked++);
        }
        throw new Dialog(event, message);
    }

    // Where the scripts sent the window, or null when they left it where it was
    private static String location(Scriptable scope, String url) {
        Object loc = scope.get("location", scope);
        String target = null;
        if (loc instanceof Scriptable) {
            target = Context.toString(((Scriptable) loc).get("href", (Scriptable) loc));
        } else if (loc != null && loc != Scriptable.NOT_FOUND) {
            target = Context.toString(loc);
        }
        Scriptable document = (Scriptable) scope.get("document", scope);
        Object docLoc = document.get("location", document);
        if (docLoc instanceof CharSequence) {
            target = docLoc.toString();
        }
        if (target == null) {
            return null;
        }
        target = Page.resolve(url, target);
        // a jump within the page is no new page
        int hash = target.indexOf('#');
        return (hash >= 0 ? target.substring(0, hash) : target).equals(url) ? null : target;
    }

    // document.getElementById: an object with the element's properties, written back after the run
    private Object element(Context cx, Scriptable scope, String id) {
        for (Node n : root.all()) {
            if (id.equals(n.attr("id"))) {
                Scriptable el = elements.get(n);
                if (el != null) {
                    return el;
                }
                Map<String, Object> props = new LinkedHashMap<String, Object>();
                props.put("id", id);
                props.put("tagName", n.name.toUpperCase());
                props.put("name", n.attr("name") == null ? "" : n.attr("name"));
                props.put("type", n.attr("type") == null ? "" : n.attr("type"));
                props.put("value", n.name.equals("textarea") ? n.textContent()
                        : n.attr("value") == null ? "" : n.attr("value"));
                props.put("checked", n.has("checked"));
                // innerHTML starts as the element's text with its markup dropped, unlike a
                // browser, where it gives the element's children as markup.
                props.put("innerHTML", n.textContent());
                props.put("textContent", n.textContent());
                el = cx.newObject(scope);
                for (Map.Entry<String, Object> p : props.entrySet()) {
                    el.put(p.getKey(), el, p.getValue());
                }
                Scriptable style = cx.newObject(scope);
                String css = n.attr("style");
                style.put("display", style, css != null && css.replace(" ", "").contains("display:none") ? "none" : "");
                el.put("style", el, style);
                elements.put(n, el);
                initial.put(n, props);
                return el;
            }
        }
        return null;
    }

    /**
     * Element changes reach the tree only here, after all scripts, onload handlers and timers have
     * run. In a browser they take effect as soon as a script makes them.
     */
    private void writeBack() {
        for (Map.Entry<Node, Scriptable> e : elements.entrySet()) {
            Node n = e.getKey();
            Scriptable el = e.getValue();
            Map<String, Object> was = initial.get(n);
            String value = Context.toString(el.get("value", el));
            if (!value.equals(was.get("value"))) {
                if (n.name.equals("textarea")) {
                    setText(n, value);
                } else {
                    n.attrs.put("value", value);
                }
            }
            boolean checked = Context.toBoolean(el.get("checked", el));
            if (checked != (Boolean) was.get("checked")) {
                if (checked) {
                    n.attrs.put("checked", "checked");
                } else {
                    n.attrs.remove("checked");
                }
            }
            String html = Context.toString(el.get("innerHTML", el));
            String text = Context.toString(el.get("textContent", el));
            if (!html.equals(was.get("innerHTML"))) {
                n.kids.clear();
                for (Node k : Html.parseFragment(html)) {
                    n.add(k);
                }
            } else if (!text.equals(was.get("textContent"))) {
                setText(n, text);
            }
            Scriptable style = (Scriptable) el.get("style", el);
            String display = Context.toString(style.get("display", style));
            if (display.equals("none")) {
                n.attrs.put("hidden", "hidden");
            } else {
                n.attrs.remove("hidden");
                String css = n.attr("style");
                if (css != null && css.replace(" ", "").contains("display:none")) {
                    n.attrs.remove("style");
                }
            }
        }
    }

    private static void setText(Node n, String text) {
        n.kids.clear();
        Node t = new Node("#text");
        t.text = text;
        n.add(t);
    }

    private void setTitle(String title) {
        Node t = root.find("title");
        if (t == null) {
            t = new Node("title");
            root.add(t);
        }
        setText(t, title);
    }
}
