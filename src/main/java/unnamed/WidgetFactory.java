package unnamed;

import java.util.Vector;

public final class WidgetFactory {

    public static SlideShow createBrowserBar(RecordReader d) {
        SlideShow tablecomponent = new SlideShow(d);
        return tablecomponent;
    }

    public static TableLayout createBarWidget(int i, RecordReader d, int j, int k) {
        TableLayout tablerowcomponent = new TableLayout(d, j, k);
        return tablerowcomponent;
    }

    public static LayoutBox createStyledWidget(int i, RecordReader g, int j, int k) {
        LayoutBox tablecellcomponent = new LayoutBox(g, j, k);
        if (tablecellcomponent.hasFlag(1024)) tablecellcomponent.setFlag(1024, false);
        tablecellcomponent.setFlag(512, true);
        return tablecellcomponent;
    }

    public static SizedPanel createLinkWidget(int i, RecordReader c, HtmlRenderer jj) {
        SizedPanel imagegroupcomponent = new SizedPanel(c, jj);
        return imagegroupcomponent;
    }

    public static Container createTextWidget(int blackAlready, HtmlRenderer jj, int blinkColor) {
        Container scrollpane = new Container(0, jj.linkId, blinkColor, 4);
        scrollpane.background = blackAlready;
        if (scrollpane.hasFlag(1024)) scrollpane.setFlag(1024, false);
        scrollpane.setFlag(512, true);
        return scrollpane;
    }

    public static CheckBox createListWidget(RecordReader rr, Vector gg, int i) {
        CheckBox listcomponent = new CheckBox(rr, gg, i);
        return listcomponent;
    }

    public static ButtonItem createFormWidget(RecordReader i, HtmlRenderer jj, int id) {
        ButtonItem linecomponent = new ButtonItem(i, jj, id);
        return linecomponent;
    }

    public static Button createImageWidget(RecordReader rrr, HtmlRenderer jj) {
        Button imagecomponent = new Button(rrr, jj);
        return imagecomponent;
    }

    public static SplitLayout createTableWidget(RecordReader ee) {
        SplitLayout panelcomponent = new SplitLayout(ee);
        return panelcomponent;
    }

    public static ChoiceItem createFrameWidget(RecordReader rr, HtmlRenderer jj) {
        ChoiceItem popupcomponent = new ChoiceItem(rr, jj);
        return popupcomponent;
    }

    public static ImageElement createContainerWidget(int i, RecordReader g, HtmlRenderer jj) {
        ImageElement imageelement = new ImageElement(i, g, jj);
        return imageelement;
    }

    public static LinkItem createPopupWidget(RecordReader bb, HtmlRenderer jj) {
        LinkItem popupcomponent = new LinkItem(bb, jj);
        return popupcomponent;
    }

    public static TextBlock createButtonWidget(RecordReader rr, HtmlRenderer jj) {
        TextBlock buttoncomponent = new TextBlock(rr);
        return buttoncomponent;
    }
}
