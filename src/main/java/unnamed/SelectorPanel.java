/*
 * Keeps parallel lists of choices (Node) and their names, with the widget of the current choice in
 * selected. select renders a choice by name after flushing the previous one. selectNext and
 * selectPrevious only move selected through the list, with wrap-around.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SelectorPanel extends Container implements Palette {

    /**
     * Index-aligned with choiceNames: select finds a name's index there and reads the Node at the
     * same index here.
     */
    public Vector choices = new Vector();
    public Vector choiceNames = new Vector();
    public BaseComponent selected = null;
    public String title;
    public Node current;

    public SelectorPanel(String s) {

        super(-2, 25);
        this.setFlag(512, true);
        this.title = s;
    }

    // Flushes the previously selected choice and renders the one with the given name.
    public final void select(String name, Component browser) {

        // The name must be present; an unknown name gives index -1, and elementAt throws.
        Node node = (Node) this.choices.elementAt(this.choiceNames.indexOf(name));
        int i;
        if (this.selected != null && (i = this.indexOfChoice(this.selected)) >= 0) {
            Node n = ((Node) this.choices.elementAt(i));
            n.flush(browser);
        }
        node.render(browser);
        // selected stores the widget, not the Node, and indexOfChoice finds it again by reference.
        this.selected = node.widget;
    }

    /**
     * Linear search by reference; setting j to the size stops at the first match. Returns -1 when
     * no widget matches.
     */
    private int indexOfChoice(BaseComponent imageelement) {

        int i = -1;
        for (int j = 0; j < this.choices.size(); j++)
            if (((Node) this.choices.elementAt(j)).widget == imageelement) {
                i = j;
                j = this.choices.size();
            }

        return i;
    }

    // Selects the next choice, wrapping around; a single choice toggles on and off.
    public final void selectNext() {

        if (this.choices.size() == 1) {
            if (this.selected == null) {
                this.selected = ((Node) this.choices.elementAt(0)).widget;
                return;
            }
            this.selected = null;
            return;
        }
        int i;
        // No current match gives -1 + 1 = 0, the first choice; from the last of three choices, 3
        // wraps to 0.
        if ((i = this.indexOfChoice(this.selected) + 1) >= this.choices.size()) i = 0;
        this.selected = ((Node) this.choices.elementAt(i)).widget;
    }

    // Selects the previous choice, wrapping around; a single choice toggles on and off.
    public final void selectPrevious() {

        if (this.choices.size() == 1) {
            if (this.selected == null) {
                this.selected = ((Node) this.choices.elementAt(0)).widget;
                return;
            }
            this.selected = null;
            return;
        }
        int i;
        // No current match gives -2, which wraps to the last choice.
        if ((i = this.indexOfChoice(this.selected) - 1) < 0) i = this.choices.size() - 1;
        this.selected = ((Node) this.choices.elementAt(i)).widget;
    }

    public final void onResize(int i, int j) {

        // Records the new size before the base resize runs.
        this.setSize(i, j);
        super.onResize(i, j);
    }

    public final void paint(Graphics g) {

        super.paint(g);
    }


}
