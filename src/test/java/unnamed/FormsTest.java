/*
 * Drives the mobile-view browser with key presses over served form pages and pages from the JAR,
 * and checks field values, logged requests and which tab panel is shown. Each test reaches a field
 * by counting DOWN presses from the first focusable item, so adding a control to a page shifts
 * every count after it. link() moves the focus to a link by its onclick script, tab() returns the
 * text of the tab shown in the group "tabs", and waitForText() waits for text on an idle canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import com.velvavio.j2me.browser.nWeb;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 14 (fill in and submit a form of a mobile-view page) and 21 (in-page tabs). */
public class FormsTest {

    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
        // Focus visits form.html in the order q, pw, c, t, ref, radio a, radio b, s, Go; the first
        // test presses DOWN once per step in this order.
        Browser.serve("/forms/form.html", "<html><head><title>Form</title></head><body><p>Fill in</p>"
                + "<form action=\"/forms/result.html\" method=\"get\">"
                + "<input type=\"text\" name=\"q\" value=\"abc\"><br><input type=\"password\" name=\"pw\"><br>"
                + "<input type=\"checkbox\" name=\"c\" value=\"yes\"><br>"
                + "<input type=\"checkbox\" name=\"t\" checked><br><input type=\"text\" name=\"ref\" value=\"R-1\" readonly><br>"
                + "<input type=\"radio\" name=\"r\" value=\"a\" checked><br><input type=\"radio\" name=\"r\" value=\"b\"><br>"
                + "<select name=\"s\"><option value=\"1\">One</option><option value=\"2\">Two</option></select><br>"
                + "<input type=\"submit\" value=\"Go\"></form></body></html>");
        Browser.serve("/forms/post.html", "<html><head><title>Post</title></head><body>"
                + "<form action=\"/forms/result.html\" method=\"post\"><input type=\"text\" name=\"q\"><br>"
                + "<select name=\"s\" onchange=\"this.form.submit()\"><option value=\"1\">One</option>"
                + "<option value=\"2\">Two</option></select><br><input type=\"reset\" value=\"Clear\"></form></body></html>");
        Browser.serve("/forms/result.html", "<html><head><title>Result</title></head><body><p>Thanks</p></body></html>");
    }

    @Before
    public void browser() {
        Browser.reset();
    }

    @Test
    public void fillsInAndSubmitsAForm() throws Exception {
        Browser.open(Browser.url("/forms/form.html"));

        // text: the phone's editor with the field's text, FIRE takes what was typed
        Button text = (Button) Browser.page().getModel();
        // q is the first focusable item, so its model is taken before any key is pressed.
        Browser.press(Browser.FIRE);
        assertTrue(nWeb.display.getCurrent() instanceof Form);
        Browser.type("def");
        Browser.press(Browser.FIRE);
        assertSame(ScreenCanvas.getInstance(), nWeb.display.getCurrent());
        // The typed text is appended to the page's abc, giving abcdef.
        assertEquals("abcdef", text.getValue());

        // password: a text box of its own
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        assertTrue(nWeb.display.getCurrent() instanceof TextBox);
        Browser.type("secret");
        // The pw TextBox is closed with OK; its value is only checked in the final query.
        Browser.command(CommandSet.okCommand);

        Browser.press(Browser.DOWN);
        CheckBox check = (CheckBox) Browser.page().getModel();
        Browser.press(Browser.FIRE);
        assertTrue(check.isChecked());

        // a box the page ticked, unticked, stays out of the query; a read-only field opens no editor
        Browser.press(Browser.DOWN);
        // t, which the page checked, is unchecked by this FIRE, so the query has no t.
        Browser.press(Browser.FIRE);
        assertTrue(!((CheckBox) Browser.page().getModel()).isChecked());
        Browser.press(Browser.DOWN);
        // FIRE on ref leaves the canvas current, so no editor opened, and ref still goes out as
        // R-1.
        Browser.press(Browser.FIRE);
        assertSame(ScreenCanvas.getInstance(), nWeb.display.getCurrent());

        Browser.press(Browser.DOWN);
        // first is radio a, which the page checked; firing b checks b and unchecks a.
        CheckBox first = (CheckBox) Browser.page().getModel();
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        assertTrue(((CheckBox) Browser.page().getModel()).isChecked());
        assertTrue(!first.isChecked());

        // select: the pop-up list, the second option
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        // FIRE on the select puts screen type 260 on top; DOWN and FIRE choose Two and return to
        // the browser.
        assertEquals(260, Browser.top().type);
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        assertSame(Browser.browser(), Browser.top());

        Browser.press(Browser.DOWN);
        assertTrue(Browser.page().getModel() instanceof ButtonItem);
        // before marks the log, so a failure prints only the requests that came after the submit.
        int before = Browser.requests.size();
        Browser.press(Browser.FIRE);
        waitForText("Thanks");
        assertEquals("Result", Browser.browser().title);
        // Expected order: q=abcdef, pw=secret, c=yes, no t, ref=R-1, r=b, s=2.
        assertTrue(Browser.requests.subList(before, Browser.requests.size()).toString(),
                Browser.requests.contains("GET /forms/result.html?q=abcdef&pw=secret&c=yes&ref=R-1&r=b&s=2"));
    }

    @Test
    public void remembersTypedTextResetsAndSubmitsWhenAChoiceChanges() throws Exception {
        Browser.open(Browser.url("/forms/post.html"));
        Button text = (Button) Browser.page().getModel();
        Browser.press(Browser.FIRE);
        Browser.type("typed once");
        Browser.press(Browser.FIRE);
        assertEquals("typed once", text.getValue());

        // the editor offers what was typed in fields of that name before
        Browser.press(Browser.FIRE);
        // The second FIRE on the same field reopens the editor; an item that starts with the text
        // typed before must be among its StringItems.
        Form editor = (Form) nWeb.display.getCurrent();
        boolean offered = false;
        for (int i = 0; i < editor.size(); i++) {
            offered |= editor.get(i) instanceof StringItem && ((StringItem) editor.get(i)).getText().startsWith("typed once");
        }
        assertTrue(offered);
        // the suggestions wait for a pause in typing on one timer, not one per key
        java.util.Set before = new java.util.HashSet(Thread.getAllStackTraces().keySet());
        // The thread set was taken before typing, so only timer threads that start during these
        // three keys are counted.
        Browser.type("a");
        Browser.type("b");
        Browser.type("c");
        // Starting at 2 makes the loop run; it polls every 50 ms until at most one new
        // java.util.TimerThread is alive, or until two seconds have passed.
        int timers = 2;
        long end = System.currentTimeMillis() + 2000;
        while (timers > 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            timers = 0;
            for (Object t : Thread.getAllStackTraces().keySet()) {
                timers += t.getClass().getName().equals("java.util.TimerThread") && !before.contains(t) ? 1 : 0;
            }
        }
        assertTrue(timers <= 1);
        // Cancel closes the editor, and the abc typed into it is not checked.
        Browser.command(CommandSet.cancelCommand);

        // reset: the text the page gave
        Browser.press(Browser.DOWN);
        // Two DOWNs from q pass the select and reach Clear; firing it empties q, which had no
        // value in the page.
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        assertEquals("", text.getValue());

        // a choice of a select that acts on change is sent at once
        Browser.press(Browser.UP);
        // UP goes back to the select; FIRE opens it and DOWN, FIRE choose Two, which sends the
        // form without a submit button.
        Browser.press(Browser.FIRE);
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        waitForText("Thanks");
        // The logged line for a POST has no body, so only the method and path are compared.
        assertEquals("POST /forms/result.html", Browser.requests.lastElement());
    }

    @Test
    public void switchesThePanelsOfTheStartPageWithoutReloading() throws Exception {
        // before is checked at the end to show that switching panels made no request.
        Browser.open("file://start.html");
        Component page = Browser.page();
        int before = Browser.requests.size();
        assertTrue(Browser.text().indexOf("Add bookmark") >= 0);
        assertTrue(Browser.text().indexOf("All history") < 0);

        // Focus goes to the link that makes history_panel the visible panel of dynamic_content.
        link("tab://pico.setGroupVisible('dynamic_content','history_panel')");
        Browser.press(Browser.FIRE);
        assertTrue(Browser.text(), Browser.text().indexOf("All history") >= 0);
        assertTrue(Browser.text().indexOf("Add bookmark") < 0);

        link("tab://pico.setGroupVisible('dynamic_content','favorites_panel')");
        Browser.press(Browser.FIRE);
        assertTrue(Browser.text().indexOf("Add bookmark") >= 0);
        assertTrue(Browser.text().indexOf("All history") < 0);
        // The same page object and an unchanged request count show the switch happens in place.
        assertSame(page, Browser.page());
        assertEquals(before, Browser.requests.size());
    }

    @Test
    public void stepsThroughTabsAndRunsThePageCommands() throws Exception {
        // a page of the JAR (src/test/resources/forms/tabs.html): the stand-in proxy writes no page scripts
        Browser.open("file://forms/tabs.html");
        // Three FIREs on setGroupNext go from First to Second to Third and wrap back to First.
        assertEquals("First tab", tab());

        link("tab://pico.setGroupNext('tabs')");
        Browser.press(Browser.FIRE);
        assertEquals("Second tab", tab());
        Browser.press(Browser.FIRE);
        Browser.press(Browser.FIRE);
        assertEquals("First tab", tab());
        // Prev from First wraps round to the last tab, Third.
        link("tab://pico.setGroupPrev('tabs')");
        Browser.press(Browser.FIRE);
        assertEquals("Third tab", tab());

        // The alert shows the argument as written, without quotes.
        link("tab://pico.alert(Hello there)");
        Browser.press(Browser.FIRE);
        Alert alert = (Alert) nWeb.display.getCurrent();
        assertEquals("Hello there", alert.getString());
        // The canvas may come back only after the dismiss is handled, hence the wait rather than
        // an assertion.
        Browser.command(Alert.DISMISS_COMMAND);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return nWeb.display.getCurrent() == ScreenCanvas.getInstance();
            }
        });

        // The wait ends when the title is nWeb and the text shows Bookmarks, the start page.
        link("tab://pico.loadURL('file://start.html')");
        Browser.press(Browser.FIRE);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return "nWeb".equals(Browser.browser().title) && Browser.text().indexOf("Bookmarks") >= 0;
            }
        });
    }

    @Test
    public void sendsEveryChoiceOfAMultipleSelectAndNoneWhenNoneIsChosen() throws Exception {
        Browser.serve("/i21/multi.html", "<html><head><title>Multi</title></head><body>"
                + "<form action=\"/forms/result.html\" method=\"get\"><input type=\"text\" name=\"q\" value=\"x\"><br>"
                + "<select name=\"m\" multiple><option value=\"a\">A</option><option value=\"b\">B</option>"
                + "<option value=\"c\">C</option></select><br><input type=\"submit\" value=\"Go\"></form></body></html>");
        // none chosen: the form is sent without the select
        Browser.open(Browser.url("/i21/multi.html"));
        // Two DOWNs from q pass the untouched select and reach Go; the query then carries only
        // q=x.
        Browser.press(Browser.DOWN);
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        waitForText("Thanks");
        assertEquals("GET /forms/result.html?q=x", Browser.requests.lastElement());

        // two chosen: both are sent
        Browser.open(Browser.url("/i21/multi.html"));
        // DOWN to the select, FIRE to open it, FIRE to choose a, DOWN twice and FIRE to choose c,
        // LEFT_SOFT to leave the list, then DOWN to Go and FIRE.
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        Browser.waitForScreen(260);
        Browser.press(Browser.FIRE);
        Browser.press(Browser.DOWN);
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        Browser.press(Browser.LEFT_SOFT);
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        waitForText("Thanks");
        assertEquals("GET /forms/result.html?q=x&m=a&m=c", Browser.requests.lastElement());
    }

    @Test
    public void anAccessKeyOfAPanelOpensItsLink() throws Exception {
        // JAR pages (src/test/resources/i21): the panel's content is loaded by its onshow script
        Browser.open("file://i21/keys.html");
        assertTrue(Browser.text(), Browser.text().indexOf("Tabs page") >= 0);
        // Key 2 is pressed while the page shows; the wait ends on the title Tabs with the canvas
        // idle.
        Browser.press('2');
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return "Tabs".equals(Browser.browser().title) && !BrowserCanvas.getInstance().isBusy();
            }
        });
    }

    @Test
    public void aTabLinkStepsTheTabsAndAnUpdateOfAGroupNotOnThePageStopsNoCommand() throws Exception {
        Browser.open("file://i22/tabs.html");
        assertEquals("First tab", tab());

        // a link whose address is tab://
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                TextSource m = Browser.page().getModel();
                return m != null && "tab://pico.setGroupNext('tabs')".equals(m.getText());
            }
        });
        Browser.press(Browser.FIRE);
        assertEquals("Second tab", tab());

        // updateGroup names a group news that the page lacks, yet the setGroupPrev after it still
        // runs and moves from Second back to First.
        link("tab://pico.updateGroup('news','latest');pico.setGroupPrev('tabs')");
        Browser.press(Browser.FIRE);
        assertEquals("First tab", tab());
    }

    /**
     * Waits for the text and an idle canvas together, so the next step sees the finished load.
     */
    static void waitForText(final String text) throws InterruptedException {
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return Browser.text().indexOf(text) >= 0 && !BrowserCanvas.getInstance().isBusy();
            }
        });
    }

    @Test
    public void aFieldKeptFromTheFirstPartOfAPageIsPostedAsItsIndexAndValue() {
        // what setPage keeps of a field of the part before a page of http://more/: its text in the pool
        StringRef kept = new StringRef(25);
        "abc".getChars(0, 3, StringRef.charPool, kept.allocate(3, false));
        // allocate(3, false) reserves three chars in StringRef.charPool and returns their offset,
        // where abc is copied; appendTo writes the index 25, '=' and the text, and returns true.
        StringBuffer body = new StringBuffer();
        assertTrue(kept.appendTo(body));
        assertEquals("25=abc", body.toString());
    }

    // moves the focus down (or else up) to the link whose onclick script is the tab:// address
    static void link(String script) throws InterruptedException {
        // Twelve DOWN presses, then up to 24 UP presses, so a link above the starting point is
        // found as well; the script is compared with getTextAt(10) of a LinkItem.
        for (int i = 0; i < 36; i++) {
            TextSource m = Browser.page().getModel();
            if (m instanceof LinkItem && script.equals(((LinkItem) m).getTextAt(10))) {
                return;
            }
            Browser.press(i < 12 ? Browser.DOWN : Browser.UP);
        }
        fail("no link " + script);
    }

    // the tab of the group "tabs" that is shown
    static String tab() {
        // At most one child may be enabled, since a second one fails the null check; if none is
        // enabled the result is null.
        SelectorPanel group = (SelectorPanel) ((BrowserPage) Browser.page()).findItem("tabs");
        String shown = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChild(i).isSelfEnabled()) {
                assertEquals(null, shown);
                StringBuffer sb = new StringBuffer();
                // collect gathers the child's text, and trim drops the surrounding whitespace.
                Browser.collect(group.getChild(i), sb);
                shown = sb.toString().trim();
            }
        }
        return shown;
    }
}
