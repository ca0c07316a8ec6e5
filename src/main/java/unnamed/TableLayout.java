/*
 * Lays out LayoutBox children in a rows-by-columns grid sized from record attributes, while
 * TextItem children are kept aside as floaters stacked beside the table. Callers build rows with
 * openRow and closeRow, which record each row's range of child indices. layoutCells then binds
 * children to grid slots in resetGrid, derives column widths from the children's minimum and
 * maximum content widths, and grows columns through distributeWidths. It then either positions
 * cells on a fixed grid or, when the table is too wide and not fixed, wraps cells onto extra
 * lines. onResize skips work while the set of children is unchanged, and onToggle drops the grid
 * arrays so the next layout rebuilds them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * WARNING: table layout should not contain box sizes larger than maximum value
 * of int type!
 * 
 */
public final class TableLayout extends Container implements Palette {
    // Column width array.
    private int colWidths[];
    // Max width array of pre-layout cells.
    private int maxWidths[];

    // Row height array.
    private int rowHeights[];
    /**
     * True where a single-column cell in that column is percent-sized; such columns are left out
     * when distributeWidths is also allowed to grow uncapped columns.
     */
    private boolean growable[];

    // First and last child index of each row.
    private int rowStart[];
    /**
     * Set by closeRow to the last child index; it equals rowStart minus one when the row got no
     * children and stays -1 for a row never closed, so the row range loops run zero times in both
     * cases.
     */
    private int rowEnd[];
    // Row flags: bits 0-2 horizontal alignment, bits 3 and up vertical alignment.
    private int rowFlags[];

    // Layout grid.
    private int grid[][];

    /**
     * Gap between adjacent columns and rows in the fitting grid layout; negative attribute values
     * are clamped to 0, and the wrapping layout uses fixed 2-pixel gaps instead.
     */
    private int spacing = 0;

    /**
     * Grid size from the cols and rows attributes; when an attribute is absent the count stays 0
     * and the grid has no slots in that direction.
     */
    private int columns = 0;
    private int rows = 0;
    /**
     * TextItem children, created on first use; they are sized, positioned and painted apart from
     * the grid.
     */
    private Vector floaters;
    /**
     * -1 means no preferred width; otherwise it is a percentage of the canvas right edge when flag
     * 524288 is set, or a width used as is when it is not.
     */
    private int prefWidth = -1;

    /**
     * Reads spacing, grid size, the 11725 flag and the preferred width from the record, and marks
     * every row as unopened with start and end -1 and no alignment bits.
     */
    public TableLayout(RecordReader lrec, int defTextColor, int visUnits) {
        super(defTextColor, visUnits, 4);

        try {
            setFlag(512, true);
            spacing = lrec.getInt(10818);
            if (spacing < 0)
                spacing = 0;
            if (lrec.hasAttr(10728)) // cols
                columns = lrec.getInt(10728);
            if (lrec.hasAttr(13602)) // rows
                rows = lrec.getInt(13602);
            // Row arrays are sized once from rows here; openRow records nothing for rows beyond
            // this count.
            rowStart = new int[rows];
            rowEnd = new int[rows];
            rowFlags = new int[rows];

            for (int i = 0; i < rows; i++) {
                rowStart[i] = -1;
                rowEnd[i] = -1;
                rowFlags[i] = 0;
            }

            // Flag 64 << 10 keeps layoutCells out of the wrapping layout; attribute 11725 equal to
            // 1 turns it on from the start.
            setFlag(64 << 10, false);
            if (lrec.hasAttr(11725) && lrec.getInt(11725) == 1)
                setFlag(64 << 10, true);

            // Flag 524288 later decides whether this value is read as a percentage of the right
            // edge or as an absolute width.
            prefWidth = BaseComponent.parseIntAttr(this, lrec, 524288);
            background = defTextColor;
        } catch (Exception e) {
        }
    }

    /**
     * Opens the next unopened row so that it starts at the child that will be added next, closing
     * the previous row first if it is still open.
     */
    public final void openRow(int row, int align) {
        int index;
        int last = lastFilledIndex();

        // Ensure that previous cell was in a valid position.
        if (last >= 0 && rowEnd[last] == -1) {
            // Last position had not been closed; close it.
            closeRow();
        }
        // Rows fill strictly in order, so the new row is the one after the last opened; when all
        // rows are already open nothing is recorded.
        index = last + 1;
        if (index >= rows)
            return;
        // Open a new row starting at the next child.
        rowStart[index] = getChildCount();
        // The low bits always receive 1 and the high bits receive align; for align 2 the flags
        // become 1 | (2 << 3) = 17, so getAlignX gives 1 and getAlignY gives 2.
        rowFlags[index] &= ~((1 << 3) - 1); // clear first 3 bits
        rowFlags[index] |= (1 & ((1 << 3) - 1)); // set first 3 bits
        rowFlags[index] &= (1 << 3) - 1; // clear the other bits
        rowFlags[index] |= ((align << 3) & ~((1 << 3) - 1)); // set the other bits

    }

    /**
     * Ends the most recently opened row at the current last child; a row opened with no children
     * since gets rowEnd = rowStart - 1 and counts as empty, e.g. rowStart 3 with 3 children gives
     * rowEnd 2.
     */
    public final void closeRow() {

        // Index of the last child.
        int last = getChildCount() - 1;
        // Close the current row.
        rowEnd[lastFilledIndex()] = last;
        if (last >= 0)
            getChild(last).select();
    }

    /**
     * Relies on rows being opened in order: returns the index just before the first unopened row,
     * -1 when none is open and rows - 1 when all are.
     */
    private int lastFilledIndex() {
        for (int i = 0; i < rows; i++) {
            if (rowStart[i] == -1)
                return i - 1;
        }
        return rows - 1;
    }

    private int getAlignX(int index) {
        return rowFlags[index] & ((1 << 3) - 1); // get the first 3 bits
    }

    private int getAlignY(int index) {
        return (rowFlags[index] & ~((1 << 3) - 1)) >> 3; // get the rest of the
        // bits
    }

    /**
     * Clearing lastIndex forces the next onResize to lay out again; every remaining child is
     * reinitialised before the container handles the removal.
     */
    public final void onChildRemoved(BaseComponent child) {
        getState().lastIndex = -1;
        int count = getChildCount();
        for (int i = 0; i < count; i++)
            ((LayoutBox) getChild(i)).onInit();
        super.onChildRemoved(child);
    }

    /**
     * Only LayoutBox children go through the container; TextItem children become floaters with
     * this table as their parent, and any other child is neither added nor recorded here.
     */
    public final void onChildAdded(BaseComponent child) {
        if (child instanceof LayoutBox)
            super.onChildAdded(child);
        else if (child instanceof TextItem) {
            if (floaters == null)
                floaters = new Vector(1, 2);
            floaters.addElement(child);
            child.parent = this;
        }
    }

    /**
     * Grows columns from..to until their sum reaches width and returns the new sum. Columns below
     * a finite max grow first, each by an equal share capped at its headroom; only when none can,
     * and distributeToGrowable is false, do non-growable columns take equal uncapped shares.
     * Shares are at least 1 and passes repeat until the target is met or nothing may grow.
     * Example: widths 10,20 with maxes 30,25 and width 60 become 25,25 then 30,25, so with
     * distributeToGrowable true it returns 55.
     */
    private int distributeWidths(int from, int to, int width, boolean distributeToGrowable) {
        int calcWidth, count, count2;
        do {
            calcWidth = 0;
            count = 0;
            count2 = 0;
            for (int i = from; i <= to; i++) {
                calcWidth += colWidths[i];
                if (maxWidths[i] != Integer.MAX_VALUE) {
                    if (colWidths[i] < maxWidths[i])
                        count++;
                }
                if (!distributeToGrowable) {
                    if (!growable[i])
                        count2++;
                }
            }
            // Stops once the target is met or when no column may grow in the current mode.
            if (!(calcWidth < width && ((distributeToGrowable && count > 0) || (!distributeToGrowable && (count > 0 || count2 > 0)))))
                return calcWidth;
            if (count > 0) {
                int newWidth = (width - calcWidth) / count;
                // A gap smaller than the column count still adds 1 per column, so each pass makes
                // progress.
                if (newWidth == 0)
                    newWidth = 1;
                int left;
                for (int i = 0, column = from; column <= to; column++) {
                    if (maxWidths[column] != Integer.MAX_VALUE) {
                        if ((left = maxWidths[column] - colWidths[column]) >= newWidth) {
                            colWidths[column] += newWidth;
                            calcWidth += newWidth;
                        } else if (left > 0) {
                            colWidths[column] += left;
                            calcWidth += left;
                        }
                        // Returning mid-pass means the leftmost columns take the last pixels
                        // before the target is hit.
                        if (calcWidth >= width)
                            return calcWidth;
                    }
                }

            } else if (count2 > 0) {
                int newWidth = (width - calcWidth) / count2;
                if (newWidth == 0)
                    newWidth = 1;
                for (int column = from; column <= to; column++) {
                    if (!growable[column]) {
                        colWidths[column] += newWidth;
                        calcWidth += newWidth;
                    }

                    if (calcWidth >= width)
                        return calcWidth;
                }
            }

        } while ((distributeToGrowable && count > 0) || (!distributeToGrowable && (count > 0 || count2 > 0)));

        return calcWidth;
    }

    /**
     * Lays out the table at most once per set of children. With the percentage flag, prefWidth
     * sets a minimum: right edge 240 and prefWidth 50 raise any width below 120 to 120. Without
     * the flag, prefWidth replaces the offered width outright.
     */
    public final void onResize(int width, int maxHeight) {
        // Skip the layout if it was already done for the current children.
        if (getState().lastIndex == getChildCount() - 1)
            return;

        if (prefWidth != -1) {
            if (hasFlag(524288) && prefWidth != 0) {
                int minWidth = (BrowserCanvas.instance.getRightEdge() * prefWidth) / 100;
                if (width < minWidth)
                    width = minWidth;
            } else if (!hasFlag(524288))
                width = prefWidth;
        }

        // Allocate and distribute cells.
        layoutCells(width, maxHeight);

        // Recording the last child index turns the next call into a no-op until a child is added
        // or removed; onToggle then drops the grid arrays.
        getState().lastIndex = getChildCount() - 1;
        onToggle(true);
    }

    /**
     * Width of the widest row when each cell contributes only its minimum content width; spacing
     * and spans are ignored, and unopened or unclosed rows add 0.
     */
    public final int calcMinContentWidth() {
        int max = 0;

        for (int i = 0; i < rows; i++) {
            int sum = 0;
            for (int item = rowStart[i]; item != -1 && ((item <= rowEnd[i])); item++)
                sum += ((LayoutBox) getChild(item)).getMinContentWidth();
            if (max < sum)
                max = sum;
        }

        return max;
    }

    /**
     * Same row scan as calcMinContentWidth but summing maximum content widths, again without
     * spacing or spans.
     */
    public final int calcMaxContentWidth() {
        int max = 0;

        for (int i = 0; i < rows; i++) {
            int sum = 0;
            for (int item = rowStart[i]; item != -1 && (item <= rowEnd[i]); item++)
                sum += getChild(item).getMaxContentWidth();
            if (max < sum)
                max = sum;
        }

        return max;
    }

    /**
     * Clears per-layout sizes: column widths go to 0, maxWidths to the Integer.MAX_VALUE marker
     * for no cap, and growable to false. When rebinding, it also places children: grid holds a
     * child index in a cell's top-left slot, -2 in slots covered by a span and -1 where empty.
     */
    private void resetGrid(boolean rebindChildren) {

        // Clear grid.
        for (int tableRow = 0; tableRow < rows; tableRow++) {
            // Clear row height.
            rowHeights[tableRow] = 0;

            for (int tableColumn = 0; tableColumn < columns; tableColumn++) {
                // Clear column widths.
                if (tableRow == 0) {
                    colWidths[tableColumn] = 0;
                    maxWidths[tableColumn] = Integer.MAX_VALUE;
                    growable[tableColumn] = false;
                }

                if (rebindChildren)
                    grid[tableRow][tableColumn] = -1;
            }
        }

        // Align cell positions on a table grid.
        if (rebindChildren) {
            LayoutBox cell = null;
            int tableRow, tableCell;

            // For each table row...
            for (tableRow = 0; tableRow < rows; ++tableRow) {
                tableCell = 0;
                if (rowStart[tableRow] != -1) {
                    for (int item = rowStart[tableRow]; item <= rowEnd[tableRow]; item++) {

                        // Find next free column.
                        while ((tableCell < columns) && grid[tableRow][tableCell] == -2)
                            tableCell++;

                        // With no free column left, the rest of this row's children stay off the
                        // grid and get no size or position from layoutCells.
                        if (tableCell >= columns)
                            break;

                        // Insert item to the grid.
                        grid[tableRow][tableCell] = item;

                        int iw, ih;
                        cell = ((LayoutBox) getChild(item));
                        // Spans are clamped to the space left in the grid and written back to the
                        // child, so later layouts read the clamped values.
                        ih = cell.gridHeight;
                        if (ih > (rows - tableRow)) {
                            ih = (rows - tableRow);
                            cell.gridHeight = ih;
                        }

                        iw = cell.gridWidth;
                        // gridWidth -1 spans every column; e.g. with 3 columns, a cell at column 0
                        // covers columns 1 and 2, which ends placement for that row.
                        if (iw == -1) {
                            iw = columns;
                            cell.gridWidth = iw;
                        }
                        if (iw > (columns - tableCell)) {
                            iw = (columns - tableCell);
                            cell.gridWidth = iw;
                        }
                        // Mark covered cells.
                        // Mark covered rows (table cell is skipped due to
                        // width == 1).
                        for (int row = 1; row < ih; row++)
                            grid[tableRow + row][tableCell] = -2;

                        // Mark covered columns (table row is skipped due to
                        // height == 1).
                        for (int column = 1; column < iw; column++)
                            grid[tableRow][tableCell + column] = -2;

                        // Mark area covered by cell.
                        for (int row = 1; row < ih; row++)
                            for (int column = 1; column < iw; column++)
                                grid[tableRow + row][tableCell + column] = -2;

                        // Skips past the columns this cell covers, so the next child starts after
                        // the span.
                        tableCell += iw;
                    }
                }
            }
        }
    }

    /**
     * Minimum content width is the base width every cell asks for.
     */
    private static int cellWidth(LayoutBox cell) {
        return cell.getMinContentWidth();
    }

    /**
     * True only for a preferred width of exactly 100 percent.
     */
    public final boolean isFixedWidth() {
        if (prefWidth == 100 && hasFlag(524288))
            return true;
        else
            return false;
    }

    /**
     * Sizes columns and rows, then sizes and positions every child, then sets the table's size and
     * places floaters. Order: column widths from single-column cells, widening for spanning cells,
     * then either the wrapping layout or the grid layout.
     */
    private void layoutCells(int width, int maxHeight) {
        // grid is null on first use and after onToggle, so children are rebound then; otherwise
        // only the sizes are cleared.
        if (grid == null) {
            grid = new int[rows][columns];
            colWidths = new int[columns];
            rowHeights = new int[rows];
            maxWidths = new int[columns];
            growable = new boolean[columns];
            resetGrid(true);
        } else
            resetGrid(false);

        // Dimension of current cell.
        int cellWidth, cellHeight;
        // Column and row counter variable.
        int tableRow, tableColumn = 0;
        // Cell index.
        int index;

        int cellXSpan;
        // UI-DOM child element.
        LayoutBox child = null;

        // Calculate column widths.
        for (tableRow = 0; tableRow < rows; ++tableRow) {
            for (tableColumn = 0; tableColumn < columns; ++tableColumn) {
                // Validate cell entry.
                index = grid[tableRow][tableColumn];
                // Skips empty (-1) and span-covered (-2) slots.
                if (index < 0)
                    continue;

                // Find width of cell.
                child = (LayoutBox) getChild(index);
                cellXSpan = child.gridWidth;

                // Each column keeps the largest minimum width of its cells, and its max becomes
                // the largest min(max(maxContent, minContent), width) over those cells; e.g. cells
                // with min 30 and max contents 80 and 300 at width 240 give width 30 and max 240.
                if (cellXSpan <= 1) {
                    cellWidth = cellWidth(child);
                    // Set column to the size of the widest cell within it.
                    colWidths[tableColumn] = Math.max(colWidths[tableColumn], cellWidth);
                    if (maxWidths[tableColumn] == Integer.MAX_VALUE)
                        maxWidths[tableColumn] = Math.min(Math.max(child.getMaxContentWidth(), cellWidth), width);
                    else
                        maxWidths[tableColumn] = Math.max(Math.min(Math.max(child.getMaxContentWidth(), cellWidth), width),
                                                          maxWidths[tableColumn]);

                    // Mark the column growable if this cell can grow.
                    if (!growable[tableColumn] && child.isPercentSized())
                        growable[tableColumn] = true;
                }
            }
        }

        // Next take care of individual cells that span multiple columns.
        for (tableRow = 0; tableRow < rows; ++tableRow) {
            for (tableColumn = 0; tableColumn < columns; ++tableColumn) {
                // Validate cell entry.
                index = grid[tableRow][tableColumn];
                if (index >= 0)
                    child = (LayoutBox) getChild(index);

                if (index >= 0 && ((cellXSpan = child.gridWidth) > 1)) {

                    // Calculate width of a spanning cell
                    cellWidth = cellWidth(child);

                    int currentWidth = 0;
                    int prefWidths = 0;
                    // endSpan is exclusive; gridWidth was clamped in resetGrid, so the span stays
                    // within columns.
                    int endSpan = tableColumn + cellXSpan;

                    // For each column spanned by the cell
                    for (int spanIndex = tableColumn; spanIndex < endSpan; spanIndex++) {
                        // Add the width of the current column
                        currentWidth += this.colWidths[spanIndex];

                        // Uncapped columns add nothing to the span's combined maximum.
                        prefWidths += (maxWidths[spanIndex] == Integer.MAX_VALUE) ? 0 : maxWidths[spanIndex];
                    }

                    int minWidth = Math.min(child.getMaxContentWidth(),
                     BrowserCanvas.instance.getRightEdge());
                    // If the cell needs more than the spanned caps allow, the last spanned column
                    // with a nonzero width and a cap takes the difference, or the first spanned
                    // column if there is none; e.g. caps 40 and none with minWidth 100 raise the
                    // first cap to 100.
                    if (minWidth > prefWidths) {
                        int preferedIndex = endSpan - 1;
                        for (; preferedIndex >= tableColumn; preferedIndex--) {
                            // Skip columns without width or without a limit.
                            if ((colWidths[preferedIndex] != 0)
                                && (maxWidths[preferedIndex] != Integer.MAX_VALUE))
                                break;
                        }
                        if (preferedIndex < tableColumn)
                            preferedIndex = tableColumn;

                        // An uncapped chosen column receives the whole minWidth as its cap.
                        if (maxWidths[preferedIndex] == Integer.MAX_VALUE)
                            maxWidths[preferedIndex] = minWidth;
                        else
                            maxWidths[preferedIndex] += minWidth - prefWidths;
                        prefWidths = minWidth;
                    }

                    // True if current width of the columns that the
                    // cell spans is less than the required width of the
                    // spanning cell.

                    if (currentWidth < cellWidth) {
                        // A lone child, or a cell spanning the whole table, grows its columns
                        // toward minWidth rather than cellWidth; when the caps already cover
                        // cellWidth and the columns have some width, only capped growth is used;
                        // otherwise non-growable columns may also grow.
                        if ((getChildCount() == 1) || (cellXSpan == columns))
                            distributeWidths(tableColumn, endSpan - 1, minWidth, false);
                        else if (prefWidths >= cellWidth && currentWidth != 0)
                            distributeWidths(tableColumn, endSpan - 1, cellWidth, true);
						else
                            distributeWidths(tableColumn, endSpan - 1, cellWidth, false);
                    }
                }
            }
        }

        // Calculate actual table dimension.
        // Actual table height.
        int actualHeight = 0;
        // Actual table width.
        int actualWidth = 0;
        for (tableColumn = 0; tableColumn < columns; tableColumn++)
            actualWidth += colWidths[tableColumn];

        // Add space between columns.
        int spacingWidth = 0;
        if (spacing != 0) {
            // Counts only the inner gaps between columns.
            spacingWidth += spacing * (columns - 1);
        }

        int startX = 0, startY = 0, currentX = 0, currentY = startY, propWidth = 0;

        // Detect tables with a fixed width of 100%.
        if (isFixedWidth() && (actualWidth > (width - spacingWidth))) {
            int newWidthLeft = (width - spacingWidth);
            int widthUsed = 0;
            int autoColumns = columns;
            for (int i = 0; i < columns; i++) {
                if (growable[i]) {
                    widthUsed += colWidths[i];
                    autoColumns--;
                }
            }
            // autoColumns of 0, with every column growable, avoids a division by zero and leaves
            // all widths unchanged.
            int toAdjust = autoColumns > 0 ? (newWidthLeft - widthUsed) / autoColumns : 0;
            for (int i = 0; i < columns; i++) {
                if (!growable[i]) {
                    colWidths[i] = toAdjust;
                }
            }
            setFlag(64 << 10, true);
            actualWidth = newWidthLeft;
        }

        int totalHeight = 0;
        // Too wide and wrapping allowed: columns are grouped into runs that fit the width, and the
        // cells of each table row wrap onto extra lines, using fixed 2-pixel gaps instead of
        // spacing.
        if (!hasFlag(64 << 10) && (actualWidth + spacingWidth) > width) {
            // Scan columns...
            int column;
            propWidth = 0;
            int columnStart = 0;
            int fitWidth = 0;
            int columnInterval = 0;
            int tmp = 0;

            // Each run allows 2 pixels per inner gap, and a run is closed and widened toward
            // _width when the next column would overflow it. Example at width 200 with widths 120,
            // 100 and 50: column 0 forms a run widened toward 200, and columns 1 and 2 form the
            // last run, widened toward 198.
            for (int i = 0; i < columns; i++) {
                int columnWidth = colWidths[i];
                int _width = width - ((columnInterval - 1) << 1);
                if (((fitWidth + columnWidth) > _width) && (columnInterval > 0)) {
                    try {
                        // Capped-only growth is chosen when the leftover per column exceeds 5
                        // pixels; propWidth keeps the widest run, capped at width.
                        tmp = distributeWidths(columnStart,
                                             ((columnStart + columnInterval) - 1),
                                             _width,
											 (_width - fitWidth) / columnInterval > 5);
                        propWidth = Math.max(propWidth, Math.min(tmp, width));
                    } catch (Exception e) {
                    }
                    columnInterval = 0;
                    columnStart = i;
                    fitWidth = 0;
                }

                fitWidth += columnWidth + 2;
                columnInterval++;
            }

            // The last run is widened after the loop because no overflow closes it.
            if (columnInterval > 0) {
                int _width = width - ((columnInterval - 1) << 1);
                try {
                    tmp = distributeWidths(columnStart,
                                         ((columnStart + columnInterval) - 1),
                                         _width,
										 (_width - fitWidth) / columnInterval > 5);
                    propWidth = Math.max(propWidth, Math.min(tmp, width));
                } catch (Exception e) {
                }
            }

            // Starting values only; each slot used below is overwritten with the cell's assigned
            // width before its line is placed.
            int[][] cellsWidth = new int[rows][columns];
            for (int i = 0; i < rows; i++)
                for (int j = 0; j < columns; j++) {
                    if ((index = grid[i][j]) >= 0) {
                        child = (LayoutBox) getChild(index);
                        cellsWidth[i][j] = cellWidth(child);
                    } else
                        cellsWidth[i][j] = 0;
                }
            // Scan rows...
            int totalWidth = 0;
            int runningWidth;
            // Cell being placed in the current group.
            LayoutBox cell;
            // Within one table row, cells go onto a line until the next would pass width; that
            // line is then placed and a new line starts at that cell. startY and actualHeight run
            // on across all table rows.
            for (tableRow = 0; tableRow < rows; ++tableRow) {

                columnStart = 0;
                columnInterval = 0;
                runningWidth = 0;
                cellHeight = 0;

                // Scan columns...
                for (column = 0; column < columns; ++column) {

                    index = grid[tableRow][column];

                    if (index >= 0) {
                        child = (LayoutBox) getChild(index);

                        totalWidth = 0;
                        for (int i = column, n = column + child.gridWidth; i < n; i++) {
                            totalWidth += colWidths[i];
                        }
                        // Capping at width means a cell alone never triggers a break, so each line
                        // holds at least one cell.
                        if (totalWidth > width)
                            totalWidth = width;
                        int tmpPP = totalWidth;

                        child.onResize(totalWidth, maxHeight);

                        cellsWidth[tableRow][column] = tmpPP;

                        // The current cell is already resized here but is placed on the next line.
                        if ((runningWidth + totalWidth) > width) {
                            int diff = startX = 0;
                            // Slack over 1 pixel is handled by the table's align value: 2 offsets
                            // the line by half of it and 3 by all of it; other values start at x
                            // 0.
                            if ((diff = width - runningWidth) > 1) {

                                int packMode = getAlign();
                                if (packMode == 2)
                                    startX += (diff / 2);
                                else if (packMode == 3)
                                    startX += diff;
                            }

                            int endRow = columnStart + columnInterval;
                            for (int i = columnStart, _i; i < endRow; i++) {
                                if ((_i = grid[tableRow][i]) >= 0) {
                                    cell = (LayoutBox) getChild(_i);
                                    cellWidth = cellsWidth[tableRow][i];
                                    try {
                                        cell.setSize(cellWidth, cellHeight);
                                        cell.setPosition(startX, startY);
                                        cell.setBaseline(-1);
                                        startX += cellWidth;
                                        // A 2-pixel gap follows each cell except one whose span
                                        // reaches the end of the line.
                                        if (i + cell.gridWidth < endRow)
                                            startX += 2;
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            if (propWidth < startX)
                                propWidth = startX;

                            columnStart = column;
                            columnInterval = 0;
                            runningWidth = 0;

                            // Each line is as tall as its tallest cell plus 2 pixels.
                            cellHeight += 2;
                            startY += cellHeight;
                            actualHeight += cellHeight;
                            cellHeight = 0;
                        }

                        // Adds the same 2-pixel gap per cell that the column runs allowed for.
                        runningWidth += totalWidth + 2;

                        if (cellHeight < child.height)
                            cellHeight = child.height;
                    }
                    columnInterval++;
                }

                // Places the final line of the table row, which no overflow closed.
                if (columnInterval > 0) {

                    // Position cells of current table row using current
                    // alignment.
                    int diff = startX = 0;
                    if ((diff = width - runningWidth) > 1) {

                        int packMode = getAlign();
                        if (packMode == 2)
                            startX += (diff / 2);
                        else if (packMode == 3)
                            startX += diff;
                    }

                    int endRow = columnStart + columnInterval;
                    for (int i = columnStart, _i; i < endRow; i++) {
                        if ((_i = grid[tableRow][i]) >= 0) {
                            cell = (LayoutBox) getChild(_i);
                            cellWidth = cellsWidth[tableRow][i];
                            try {
                                cell.setSize(cellWidth, cellHeight);
                                cell.setPosition(startX, startY);
                                cell.setBaseline(-1);
                                startX += cellWidth;
                                if (i + cell.gridWidth < endRow)
                                    startX += 2;
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (propWidth < startX)
                        propWidth = startX;
                    cellHeight += 2;
                    startY += cellHeight;
                    actualHeight += cellHeight;
                }
            }
            totalHeight = actualHeight;
        }
        // Table can be allocated with the given width and height.
        else {
            // Distribute the remaining width between columns.
            if (columns > 0 && actualWidth + spacingWidth < width) {
                // If table have to fill remaining area...
                boolean fillWidth = true;
                if (prefWidth != -1) fillWidth = false;
                actualWidth = distributeWidths(0, columns - 1, width - spacingWidth, fillWidth);
            }
            // Scan rows...
            for (tableRow = 0; tableRow < rows; ++tableRow) {
                // Scan columns...
                for (tableColumn = 0; tableColumn < columns; ++tableColumn) {

                    // Scan cell in a static grid.
                    index = grid[tableRow][tableColumn];

                    if (index >= 0) {

                        // Calculate cell size.
                        child = (LayoutBox) getChild(index);

                        // Actual width of the cell.
                        int aWidth = 0;

                        // A spanned width includes the spacing between, but not after, the spanned
                        // columns.
                        int endColumn = tableColumn + child.gridWidth;
                        for (int i = tableColumn; i < endColumn; i++) {
                            // Find the cells width.
                            aWidth += colWidths[i];
                            // Use spacing between cells if we are not on
                            // extreme boundaries of the grid.
                            if (spacing != 0 && i < endColumn - 1)
                                aWidth += spacing;
                        }

                        // Fit a child into the a cell.
                        child.onResize(aWidth, maxHeight);

                        // If cell is not spanned and it using more space than
                        // currently allocated space...
                        if ((child.gridHeight == 1) && (rowHeights[tableRow] < child.height))
                            rowHeights[tableRow] = child.height;
                    }
                }
            }

            // Second pass: children may end up wider than offered, so single-column cells widen
            // their column, and spanning cells spread the excess, less inner spacing, over their
            // columns.
            for (tableRow = 0; tableRow < rows; ++tableRow) {
                // Scan columns...
                for (int tableColumn2 = 0; tableColumn2 < columns; ++tableColumn2) {

                    // Scan cell in a static grid.
                    index = grid[tableRow][tableColumn2];

                    if (index >= 0) {

                        // Calculate cell size.
                        child = (LayoutBox) getChild(index);

                        if (child.gridWidth == 1) {
                            // Adjust column width if child is not spanned
                            // and it uses more space than currently
                            // allocated space.
                            if (colWidths[tableColumn2] < child.width)
                                colWidths[tableColumn2] = child.width;
                        } else {
                            // Width of the spanned columns.
                            int aWidth = 0;
                            // Spacing between the spanned columns.
                            int rWidth = 0;

                            int endColumn2 = tableColumn2 + child.gridWidth;
                            for (int i = tableColumn2; i < endColumn2; i++) {
                                aWidth += colWidths[i];
                                if (spacing != 0 && i < endColumn2 - 1)
                                    rWidth += spacing;
                            }
                            if (aWidth + rWidth < child.width)
                                distributeWidths(tableColumn2, endColumn2 - 1, child.width - rWidth, false);
                        }
                    }
                }
            }

            // Correct individual row height for table cells with height more
            // than 1 cell spacing.
            for (tableRow = 0; tableRow < rows; tableRow++) {
                for (tableColumn = 0; tableColumn < columns; tableColumn++) {
                    // Scan cell in a static grid.
                    index = grid[tableRow][tableColumn];

                    if (index >= 0) {
                        // Calculate cell size.
                        child = (LayoutBox) getChild(index);

                        if (child.gridHeight > 1) {
                            // Actual required height of the cell.
                            // Actual available height of an empty cell.
                            int aHeight = 0;
                            int rHeight = child.height;
                            // Sum heights of the spanned rows.

                            int endRow = tableRow + child.gridHeight;
                            // Spacing between the spanned rows is not counted in the available
                            // height.
                            for (int i = tableRow; i < endRow; i++)
                                aHeight += rowHeights[i];

                            // Correct cell heights according to required
                            // cell height.
                            if (rHeight > aHeight) {
                                int spacingHeight = 0;
                                // Spanned rows share the shortfall evenly, and the remainder adds
                                // one pixel each to the first rows: height 50 over three rows of
                                // 10 gives 17, 17 and 16.
                                cellHeight = (rHeight - aHeight) / child.gridHeight;
                                spacingHeight = (rHeight - aHeight) % child.gridHeight;

                                for (int i = tableRow; i < endRow; i++) {
                                    rowHeights[i] += cellHeight;
                                    if (spacingHeight > 0) {
                                        rowHeights[i]++;
                                        spacingHeight--;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Position cells.
            if ((width - actualWidth - spacingWidth) > 1) {
                int diff;
                // Slack over 1 pixel shifts every row by the table's align value: 2 by half of it,
                // 3 by all of it.
                if ((diff = width - actualWidth - spacingWidth) > 1) {

                    int packMode = getAlign();
                    if (packMode == 2)
                        currentX += (diff / 2);
                    else if (packMode == 3)
                        currentX += diff;
                }
            }
            currentY = 0;
            // For each table row...
            for (tableRow = 0; tableRow < rows; ++tableRow) {
                // Start the row at the aligned horizontal offset.
                startX = currentX;

                // For each table column...
                for (tableColumn = 0; tableColumn < columns; ++tableColumn) {

                    // Calculate cell height.
                    cellHeight = 0;
                    // Calculate cell width.
                    cellWidth = 0;

                    // Cell index.
                    index = grid[tableRow][tableColumn];

                    // If cell exists...
                    if (index >= 0) {
                        child = (LayoutBox) getChild(index);

                        int endRow = tableRow + child.gridHeight;

                        int v_space = 0;
                        // Spacing is passed to the child only when the cell stops short of the
                        // last row (v_space) or of the last column (h_space).
                        if ((spacing != 0) && (endRow != rows))
                            v_space = spacing;

                        for (int i = tableRow; i < endRow; i++) {
                            cellHeight += rowHeights[i];
                            if (spacing != 0 && i < endRow - 1)
                                cellHeight += spacing;
                        }

                        cellWidth = 0;

                        endRow = tableColumn + child.gridWidth;

                        int h_space = 0;
                        if ((spacing != 0) && (endRow != columns))
                            h_space = spacing;

                        for (int i = tableColumn; i < endRow; i++) {
                            cellWidth += colWidths[i];
                            if (spacing != 0 && i < endRow - 1)
                                cellWidth += spacing;
                        }

                        int packMode = 0;

                        // Resize and position child.
                        child.setSize(cellWidth, cellHeight);
                        child.setPosition(startX, currentY);
                        child.setBaseline(-1);

                        // Align child.
                        packMode = getAlignX(tableRow);
                        // A child's own nonzero align overrides the row's; rows opened by openRow
                        // hold 1 here, and only 2 or 3 lead to alignChildren.
                        int childAlign;
                        if ((childAlign = child.getAlign()) != 0)
                            packMode = childAlign;

                        if (packMode == 2 || packMode == 3)
                            child.alignChildren(packMode, h_space);

                        // Vertical alignment comes from openRow's align unless the child has its
                        // own; any nonzero value makes the child lay out its children.
                        packMode = getAlignY(tableRow);
                        int childAlignMode;
                        if ((childAlignMode = child.getValign()) != 0)
                            packMode = childAlignMode;

                        if (packMode != 0)
                            child.layoutChildren(packMode, v_space);
                    }

                    // Move to another column.
                    startX += colWidths[tableColumn];
                    // Use spacing of extreme table border.
                    if (spacing != 0)
                        startX += spacing;
                }
                // Move to another table row.
                currentY += rowHeights[tableRow];
                if (spacing != 0)
                    currentY += spacing;
            }
            // startX advanced over every slot, empty or covered, plus spacing, so propWidth is the
            // last row's end including the alignment offset and trailing spacing; totalHeight
            // likewise includes the spacing after the last row.
            propWidth = startX;
            totalHeight = currentY;
        }

        // Set the calculated size of TABLE.
        setSize(propWidth, totalHeight);

        // Floaters share one width, the larger of the table width and each floater's minimum
        // width; maxHeight2 holds that width.
        if (floaters != null) {
            int size = floaters.size();
            // find the common width of floating elements
            int maxHeight2 = propWidth;
            BaseComponent flb;
            for (int i = 0; i < size; i++) {
                int w = ((BaseComponent) floaters.elementAt(i)).getMinContentWidth();
                if (maxHeight2 < w) maxHeight2 = w;
            }
            // resize floating elements to the common width
            for (int i = 0; i < size; i++) {
                ((BaseComponent) floaters.elementAt(i)).onResize(maxHeight2, maxHeight);
            }

            // stack floaters aligned right, below the table when
            // bottom-aligned
            int y = 0;
            // Floaters stack downward from y 0, or from the table's bottom when the caption align
            // is 3; each is shifted by the slack between the shared width and its own width.
            for (int i = 0, py; i < size; i++) {
                flb = ((BaseComponent) floaters.elementAt(i));
                py = y;
                if (getCaptionAlign() == 3)
                    py += totalHeight;
                flb.setPosition(0, py);
                flb.moveBy(2, maxHeight2 - flb.width, false); // right
                y += flb.height;
            }

            // Otherwise the floaters sit above the grid, so each table child is moved down by
            // their total height.
            if (getCaptionAlign() != 3) {
                // shift table children below the floating elements
                int j = children.size();
                for (int i = 0; i < j; i++) {
                    ((BaseComponent) children.elementAt(i)).scrollBy(y);
                }
            }

            // total height = height of text + height of floating elements
            setSize(maxHeight2, totalHeight + y);
        }

    }

    /**
     * Floaters are painted after the container, each with the origin moved to its position and
     * restored afterwards so the next one starts from the table's origin.
     */
    public final void paint(Graphics g) {
        super.paint(g);
        if (floaters != null) {
            int size = floaters.size();
            BaseComponent fl;
            for (int i = 0; i < size; i++) {
                fl = (BaseComponent) floaters.elementAt(i);
                g.translate(fl.x, fl.y);
                fl.paint(g);
                g.translate(-fl.x, -fl.y);
            }
        }
    }

    /**
     * Points focusIndex at the first child that holds a focus index of its own; if none does,
     * focusIndex keeps its value.
     */
    public final void onFocusLost() {
        for (int i = 0, n = getChildCount(); i < n; i++) {
            if (((LayoutBox) children.elementAt(i)).focusIndex != -1) {
                focusIndex = i;
                return;
            }
        }
    }

    /**
     * The focused child fills in its own bounds, which are then offset by its position into this
     * table's coordinates.
     */
    public final void fillBounds(Rect cursorBounds) {
        if (focusIndex != -1) {
            LayoutBox child = (LayoutBox) children.elementAt(focusIndex);
            child.fillBounds(cursorBounds);
            cursorBounds.left += child.x;
            cursorBounds.top += child.y;
        }
    }

    /**
     * Shifts x by dx whatever the mode.
     */
    public final void moveBy(int mode, int dx, boolean onCursorKey) {
        x += dx;
    }

    /**
     * Only the low 2 bits of align survive: align 3 is stored as 3 << 17 and read back as 3 by
     * getCaptionAlign, which places floaters below the table.
     */
    public final void setCaptionAlign(int align) {
        flags &= ~(0x3 << 17);
        flags |= (align << 17 & (0x3 << 17)); // bits 17-18

    }

    private int getCaptionAlign() {
        return ((flags & (0x3 << 17)) >> 17);
    }

    /**
     * Dropping these arrays makes the next layoutCells reallocate them and rebind children;
     * growable, the row ranges and the floaters are kept.
     */
    public final void onToggle(boolean visible) {
        super.onToggle(visible);
        grid = null;
        colWidths = null;
        maxWidths = null;
        rowHeights = null;
    }
}
