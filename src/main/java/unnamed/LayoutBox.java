/*
 * Container box whose children can be shifted horizontally, line by line, or vertically inside its
 * width and height. Grid spans come from attributes, and an optional size, percent, is either
 * returned as is or taken as a percentage of the canvas right edge, depending on flag 262144. The
 * content width methods use that size in place of, or as a cap on, the sizes the parent Container
 * computes.
 */
package unnamed;

import java.util.Vector;

/**
 * 盒模型.<br>
 */
public final class LayoutBox extends Container implements Palette {
    public int gridWidth = 1;                                     //宽度站多少格
    public int gridHeight = 1;                                    //高度站多少格
    /**
     * Stays -1 when no size was parsed. With flag 262144 set it is a percentage of the canvas
     * right edge; without it, it is returned directly as a width.
     */
    private int percent = -1;                                //以屏高或者宽为准，比率
    private int baseline = -1;                               //首行基线，-1 = 需要重新计算

    public LayoutBox(RecordReader attrs, int width, int height) {
        super(width, height, 1);                             //调用父类的Size初始化
        try {
            // Any failure while reading attributes falls back to a 1 x 1 grid, and percent keeps
            // -1 unless parseIntAttr had already returned.
            if (attrs.hasAttr(10812)) {
                gridWidth = attrs.getIntAttr(10812);
            }
            if (attrs.hasAttr(13685)) {
                gridHeight = attrs.getIntAttr(13685);
            }
            percent = BaseComponent.parseIntAttr(this, attrs, 262144);
        } catch (Exception ignore) {
            gridWidth = gridHeight = 1;
        }

    }

    /*
     * If scale is percent,it will return pixels. Or return itself.
     */
    public final int getMinContentWidth() {

        // A percent value without the flag is the width itself.
        if (percent != -1 && !hasFlag(262144)) {
            return percent;
        } else {
            int h = super.getMinContentWidth();
            int whith = getMaxContentWidth();
            // Content wider than the canvas right edge asks for at least half that edge. With edge
            // 240, max content 300 and min 80, this returns 120.
            int maxHeight = BrowserCanvas.getInstance().getRightEdge();
            if (whith > maxHeight) {
                maxHeight = maxHeight >> 1;
                if (h < maxHeight) {
                    return maxHeight;
                }
            }
            if (percent != -1) {
                if (hasFlag(262144)) {
                    // calculate height
                    int minH = BrowserCanvas.instance.getRightEdge() * percent / 100;
                    return (minH >= h) ? h : minH;
                }
            }
            return h;
        }
    }

    /* If scale is percent,it will return pixels. Or return itself. 
     */
    public final int getMaxContentWidth() {
        if (percent == -1) {
            return super.getMaxContentWidth();
        } else {
            if (hasFlag(262144)) {
                return (BrowserCanvas.instance.getRightEdge() * percent) / 100;
            } else {
                return percent;
            }
        }
    }

    /**
     * 尺寸是否由比率决定（100% 屏宽除外）.<br>
     */
    public final boolean isPercentSized() {
        // A size of exactly 100 with the flag does not count as percent sized.
        boolean avoid = !(percent == -1) && !(percent == 100 && hasFlag(262144));
        return avoid;
    }

    public final void setBaseline(int baseline) {
        this.baseline = baseline;
    }

    public final void setValign(int mode) {
        // The vertical alignment mode sits in bits 16 and 17 of flags and the other bits are kept.
        // Only the low two bits of mode survive, so mode 2 is stored as 0x20000.
        flags &= ~0x30000;
        flags |= ((mode << 16 & 0x30000));
    }

    public final int getValign() {
        return (flags & 0x30000) >> 16;
    }

    /**
     * 子组件对齐.<br>
     */
    public final void alignChildren(int direction, int extraWidth) {
        // Only directions 2 and 3 move anything. Children are grouped into lines: a child whose
        // top lies above the lowest bottom of the current group joins it; otherwise the group is
        // aligned and a new one starts. A first child with y >= 0 always starts a group, since
        // maxy begins at -1.
        if (direction != 2 && direction != 3) {
            return;
        }
        int childNum = children.size();
        int totalWidth = width - extraWidth;

        Vector group = new Vector(childNum);
        int minx = 0, maxx = -1, maxy = -1;
        for (int n = 0; n < childNum; n++) {
            BaseComponent c = (BaseComponent) children.elementAt(n);
            if (c.y < maxy) {
                maxy = Math.max(maxy, c.y + c.height);
                minx = Math.min(minx, c.x);
                maxx = Math.max(maxx, c.x + c.width);
            } else {
                // need relocate
                alignGroup(direction, group, totalWidth, minx, maxx);

                group.removeAllElements();
                minx = c.x;
                maxx = c.x + c.width;
                maxy = c.y + c.height;
            }
            group.addElement(c);
        }

        // The last group is aligned after the loop.
        alignGroup(direction, group, totalWidth, minx, maxx);
    }

    private static void alignGroup(int direction, Vector group, int totalWidth, int minx, int maxx) {
        int members = group.size();
        if (members > 0) {
            int dx = 0;
            // Direction 3 moves the group so its right edge meets totalWidth, and direction 2
            // centres it. With totalWidth 100 and a group spanning 10 to 70, dx is 30 for
            // direction 3, and (100-70-10)/2 = 10 for direction 2, giving 20 to 80.
            if (direction == 3) {
                dx = totalWidth - maxx;
            } else if (direction == 2) {
                dx = (totalWidth - maxx - minx) >> 1;
            }

            if (dx != 0) {
                for (int i = 0; i < members; i++) {
                    BaseComponent c = (BaseComponent) group.elementAt(i);
                    c.moveBy(direction, dx, false);
                }
            }
        }
    }

    /**
     * 纵向对齐子组件.<br>
     */
    public final void layoutChildren(int direction, int extraWidth) {
        int childNum = children.size();
        if (childNum <= 0) {
            return;
        }

        boolean isAligned = false;
        int minHeight = Integer.MAX_VALUE;
        int maxHeight = 0;
        BaseComponent c;
        for (int n = 0; n < childNum; n++) {
            c = (BaseComponent) children.elementAt(n);
            int y = c.y;
            int h = c.height;
            // isAligned becomes true when a later child with non-zero height starts at or below
            // the lowest bottom seen so far, so the children are stacked vertically.
            if (n > 0 && !isAligned && h != 0) {
                if (y >= maxHeight) {
                    isAligned = true;
                }
            }

            minHeight = Math.min(minHeight, y);
            maxHeight = Math.max(maxHeight, y + h);
        }

        // extraWidth is reused from here on as the free height inside this box.
        extraWidth = this.height - extraWidth;
        if (isAligned) {

            // Stacked children move as one block. Direction 3 puts the block's bottom at the free
            // height, 1 moves its top to 0, and 2 centres it: a block from 10 to 50 in a free
            // height of 100 moves by (50-10)/2 = 20. Other directions leave it in place.
            if (direction == 3 || direction == 1) {

                int dy = 0;
                if (direction == 3) {
                    dy = extraWidth - maxHeight;
                } else {
                    dy = -minHeight;
                }
                if (dy != 0) {
                    for (int n = 0; n < childNum; n++) {
                        c = (BaseComponent) children.elementAt(n);
                        c.scrollBy(dy);
                    }
                }
                return;
            } else if (direction == 2) {

                int dy = extraWidth - maxHeight;
                if (minHeight != dy && ((dy = (dy - minHeight) >> 1) != 0)) {
                    for (int n = 0; n < childNum; n++) {
                        c = (BaseComponent) children.elementAt(n);
                        c.scrollBy(dy);
                    }
                }
                return;
            }
        } else {
            // simple
            boolean allEqualsOnYAxis = true;
            if (childNum > 0) {
                int y = ((BaseComponent) (children.elementAt(0))).y;
                for (int n = 0; n < childNum; n++) {
                    BaseComponent b = (BaseComponent) children.elementAt(n);
                    if (b.y != y) {
                        allEqualsOnYAxis = false;
                        break;
                    }
                }
            }
            if (allEqualsOnYAxis) {
                for (int n = 0; n < childNum; n++) {
                    c = (BaseComponent) children.elementAt(n);
                    int dy = 0;
                    if (direction == 3) {
                        dy = extraWidth - c.y - c.height;
                    } else if (direction == 2) {
                        dy = ((extraWidth - (c.y << 1)) - c.height) >> 1;
                    } else {
                        dy = -c.y;
                    }
                    if (dy != 0) {
                        c.scrollBy(dy);
                    }
                }
            }
            return;
        }
    }
}
