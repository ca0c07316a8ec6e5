/*
 * Builds a tree of nodes, each holding text strings and children that are either Nodes or
 * SelectorPanels whose choices are Nodes. render and emitTexts push texts into a Component through
 * onSelect, but only for nodes whose chain of parents reaches an active node. flush hands texts
 * over through setItems and deactivates the active subtree. For kind 2 and kinds of 3 or more,
 * write, render and flush also remove labels or collapse and expand the widget. getSlot looks up
 * per-index components, falling back to active descendants.
 */
package unnamed;

import java.util.Vector;

public final class Node
{
    /**
     * Kind 2 and kinds of 3 or more trigger the special cases in write, render and flush.
     */
    private short kind;
    public String label;
    public BaseComponent widget;
    public boolean active;
    /**
     * Followed upward by isAttached only while it is a Node.
     */
    private Object parent;
    public boolean hidden;
    /**
     * Holds Node or SelectorPanel entries; the traversals skip entries of any other type.
     */
    private Vector children = new Vector(5);
    /**
     * Created with 12 entries on the first setSlot call, so indices must lie in 0..11.
     */
    private BaseComponent[] slots;
    public long time;
    private Vector texts = new Vector(5);
    public Node()
    {
    }

    /**
     * active always starts as the opposite of hidden, so a hidden node is inactive until render or
     * flush changes it.
     */
    public Node(short s, String s1, BaseComponent component, Object obj, boolean flag)
    {
        kind = s;
        label = s1;
        widget = component;
        parent = obj;
        active = !flag;
        hidden = flag;
    }

    public final void addChild(Object obj)
    {
        children.addElement(obj);
    }

    public final Node findChild(short s)
    {
        for(int i = 0; i < children.size(); i++)
        {
            if(((Node)children.elementAt(i)).kind == s)
                return (Node)children.elementAt(i);
        }

        return null;
    }

    public final void render(Component component)
    {
        active = true;
        emitTexts(component);
        // Nodes of kind 3 or more expand their widget and pass it to the parent's onChildRemoved;
        // flush does the reverse with setCollapsed(true).
        if(kind >= 3)
        {
            widget.setCollapsed(false);
            widget.parent.onChildRemoved(widget);
        }
    }

    /**
     * Climbs from this node while nodes are inactive and returns true at the first active one,
     * itself included. It returns false once the chain reaches a null or non-Node parent; for
     * example, an inactive child of an active Node is attached.
     */
    private boolean isAttached()
    {
        Node node;
        for(node = this; !node.active; node = (Node)node.parent)
        {
            if(node.parent == null || !(node.parent instanceof Node))
                return false;
        }

        return true;
    }

    /**
     * Own texts go out first, then descendants depth-first. SelectorPanel choices are visited
     * whatever their state, because each choice checks its own attachment.
     */
    public final void emitTexts(Component component)
    {
        if(isAttached())
        {
            for(int i = 0; i < texts.size(); i++)
                component.onSelect(texts.elementAt(i).toString());

            for(int j = 0; j < children.size(); j++)
            {
                Object obj;
                if((obj = children.elementAt(j)) instanceof SelectorPanel)
                {
                    SelectorPanel panel = (SelectorPanel)obj;
                    for(int k = 0; k < panel.choices.size(); k++)
                        ((Node)panel.choices.elementAt(k)).emitTexts(component);

                } else
                if(obj instanceof Node)
                    ((Node)obj).emitTexts(component);
            }

        }
    }

    public final void addText(String s)
    {
        texts.addElement(s);
    }

    /**
     * Only an active node sends its texts and recurses, and it clears active before descending.
     * The widget collapse below runs even for inactive nodes.
     */
    public final void flush(Component component)
    {
        if(active)
        {
            active = false;
            component.setItems(texts);
            for(int i = 0; i < children.size(); i++)
            {
                Object obj;
                if((obj = children.elementAt(i)) instanceof SelectorPanel)
                {
                    SelectorPanel panel = (SelectorPanel)obj;
                    for(int j = 0; j < panel.choices.size(); j++)
                        ((Node)panel.choices.elementAt(j)).flush(component);

                } else
                if(obj instanceof Node)
                    ((Node)obj).flush(component);
            }

        }
        if(kind >= 3)
        {
            widget.setCollapsed(true);
            widget.parent.onChildRemoved(widget);
        }
    }

    /**
     * Sets every visited node as handler in pre-order, so the last node visited remains the
     * handler. The first kind-2 node keeps its label but turns flag on, so kind-2 nodes below it
     * have their labels removed. SelectorPanel titles are always removed.
     */
    public final void write(Component component, boolean flag)
    {
        component.setHandler(this);
        if(flag && kind == 2)
            component.removeItem(label);
        else
        if(kind == 2)
            flag = true;
        for(int i = 0; i < children.size(); i++)
        {
            Object obj;
            if((obj = children.elementAt(i)) instanceof SelectorPanel)
            {
                SelectorPanel panel = (SelectorPanel)obj;
                component.removeItem(panel.title);
                for(int j = 0; j < panel.choices.size(); j++)
                    ((Node)panel.choices.elementAt(j)).write(component, flag);

            } else
            if(obj instanceof Node)
                ((Node)obj).write(component, flag);
        }

    }

    /**
     * Runs under the widget's lock. write must run before children is emptied, because it walks
     * the children. widget must be a Container.
     */
    public final void reset(Component component)
    {
        synchronized(widget)
        {
            slots = null;
            write(component, false);
            texts.removeAllElements();
            children.removeAllElements();
            ((Container)widget).clear();
        }
        return;
    }

    public final void setSlot(int i, BaseComponent component)
    {
        if(slots == null)
            slots = new BaseComponent[12];
        slots[i] = component;
    }

    /**
     * A slot set on this node wins; otherwise active children are searched depth-first and the
     * first non-null result ends the search.
     */
    public final BaseComponent getSlot(int i)
    {
        BaseComponent result = null;
        if(slots != null && slots[i] != null)
            return slots[i];
        for(int j = 0; j < children.size(); j++)
        {
            Object obj;
            if((obj = children.elementAt(j)) instanceof SelectorPanel)
            {
                SelectorPanel panel = (SelectorPanel)obj;
                BaseComponent found = null;
                for(int l = 0; l < panel.choices.size(); l++)
                {
                    Node choice;
                    if((choice = (Node)panel.choices.elementAt(l)).active)
                        found = choice.getSlot(i);
                    // Setting l to the size ends the loop after the first hit; j is set the same
                    // way below.
                    if(found != null)
                        l = panel.choices.size();
                }

                result = found;
            } else
            if(obj instanceof Node)
            {
                if(((Node)obj).active)
                    result = ((Node)obj).getSlot(i);
            }
            if(result != null)
                j = children.size();
        }

        return result;
    }
}
