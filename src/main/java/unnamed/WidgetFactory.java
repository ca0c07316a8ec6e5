/*
 * Static builders that turn a RecordReader record, often together with the HtmlRenderer, into
 * widgets. Most forward straight to a constructor. createLayoutBox and createContainer also clear
 * flag 1024 and set flag 512 on the result, and createContainer applies the requested background
 * and the renderer's linkId.
 */
package unnamed;

import java.util.Vector;

public final class WidgetFactory {

    public static SlideShow createSlideShow(RecordReader d) {
        return new SlideShow(d);
    }

    public static TableLayout createTableLayout(int i, RecordReader d, int j, int k) {
        return new TableLayout(d, j, k);
    }

    public static LayoutBox createLayoutBox(int i, RecordReader g, int j, int k) {
        LayoutBox tablecellcomponent = new LayoutBox(g, j, k);
        // Flag 1024 is cleared only if set, then flag 512 is set.
        if (tablecellcomponent.hasFlag(1024)) tablecellcomponent.setFlag(1024, false);
        tablecellcomponent.setFlag(512, true);
        return tablecellcomponent;
    }

    public static SizedPanel createSizedPanel(int i, RecordReader c, HtmlRenderer jj) {
        return new SizedPanel(c, jj);
    }

    public static Container createContainer(int background, HtmlRenderer jj, int align) {
        // Built with the renderer's linkId and the given align; the requested background then
        // overrides the constructor's.
        Container scrollpane = new Container(0, jj.linkId, align, 4);
        scrollpane.background = background;
        if (scrollpane.hasFlag(1024)) scrollpane.setFlag(1024, false);
        scrollpane.setFlag(512, true);
        return scrollpane;
    }

    public static CheckBox createCheckBox(RecordReader rr, Vector gg, int i) {
        return new CheckBox(rr, gg, i);
    }

    public static ButtonItem createButtonItem(RecordReader i, HtmlRenderer jj, int id) {
        return new ButtonItem(i, jj, id);
    }

    public static Button createButton(RecordReader rrr, HtmlRenderer jj) {
        return new Button(rrr, jj);
    }

    public static SplitLayout createSplitLayout(RecordReader ee) {
        return new SplitLayout(ee);
    }

    public static ChoiceItem createChoiceItem(RecordReader rr, HtmlRenderer jj) {
        return new ChoiceItem(rr, jj);
    }

    public static ImageElement createImageElement(int i, RecordReader g, HtmlRenderer jj) {
        return new ImageElement(i, g, jj);
    }

    public static LinkItem createLinkItem(RecordReader bb, HtmlRenderer jj) {
        return new LinkItem(bb, jj);
    }

    public static TextBlock createTextBlock(RecordReader rr, HtmlRenderer jj) {
        return new TextBlock(rr);
    }
}
