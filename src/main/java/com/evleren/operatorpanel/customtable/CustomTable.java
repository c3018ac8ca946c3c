/*
 * Wraps a JFace TableViewer so that columns are described by CustomTableColumn objects, which
 * supply each cell's text, widths and the adapters told of clicks, edits, resizes, drags and
 * drops. One Listener sends every table and column event to handle, which tracks user resizes,
 * refits columns, sets row height and paints selection itself. Hidden columns stay in the table at
 * width 0 and keep their last width on the descriptor, and fitColumns spreads the client width
 * over the visible columns. setColumns must run before normalizeColumns, getRowImage or any drag
 * or drop, which index the column array.
 */
package com.evleren.operatorpanel.customtable;

import com.evleren.operatorpanel.customtable.adapters.*;
import com.evleren.operatorpanel.customtable.columns.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.*;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.*;
import org.eclipse.swt.widgets.*;

/** A TableViewer whose text columns can be hidden, sorted, fitted, edited and dragged. */
public class CustomTable {
    private TableViewer viewer = null;
    private Table table = null;
    private CustomTableColumn[] columns = null;
    private Set<CustomTableColumn> hiddenColumns = null;
    private List<CustomTableSelectionAdapter> selectionAdapters = null;
    private List<CustomTableColumnReorderAdapter> reorderAdapters = null;
    private CustomTableColumn sortingColumn = null;
    private boolean reverseSort = false;
    private Color alternatingRowColor = null;
    private Color highlightColor = null;
    private boolean selectionEnabled = true;
    private boolean fitColumns = false;
    // Set while the table sizes columns itself, so only the user's resizes reach the adapters
    private boolean ignoreColumnEvents = false;
    private Font font = null;
    private int rowHeight = 0;
    /**
     * -1 never equals a real width, so a column Resize that arrives before the table's first
     * Resize is refitted rather than stored as a user resize.
     */
    private int clientWidth = -1;
    private Listener listener = null;
    private CustomTableDragAdapter dragAdapter = null;
    /**
     * Set by dragStart for the dragSetData and dragFinished calls of the same drag.
     */
    private Object dragObject = null;
    private Image dragImage = null;

    /** Creates the viewer with both styles. */
    public CustomTable(Composite parent, int style, int tableStyle, IStructuredContentProvider contentProvider) {
        viewer = new TableViewer(parent, style | tableStyle);
        viewer.setContentProvider(contentProvider);
        table = viewer.getTable();
        hiddenColumns = new HashSet<CustomTableColumn>();
        selectionAdapters = new ArrayList<CustomTableSelectionAdapter>();
        reorderAdapters = new ArrayList<CustomTableColumnReorderAdapter>();
        // Starts at the native item height, so MeasureItem changes nothing until setRowHeight.
        rowHeight = table.getItemHeight();
        listener = new Listener() {
            public void handleEvent(Event e) {
                handle(e);
            }
        };
        // Listening for MeasureItem and EraseItem lets handle set row heights and paint selected
        // rows.
        for (int type : new int[] {SWT.Resize, SWT.MeasureItem, SWT.EraseItem, SWT.MouseDown, SWT.MouseDoubleClick, SWT.Selection}) {
            table.addListener(type, listener);
        }
        TableViewerEditor.create(viewer, new ColumnViewerEditorActivationStrategy(viewer) {
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent e) {
                // Editors open only when started from code or on a single left-button click; other
                // buttons, keys and traversal don't start editing.
                return e.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
                    || e.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION && ((MouseEvent)e.sourceEvent).button == 1;
            }
        }, ColumnViewerEditor.DEFAULT);
        ColumnViewerToolTipSupport.enableFor(viewer);
    }

    public TableViewer getViewer() {
        return viewer;
    }

    public void setInput(Object input) {
        viewer.setInput(input);
    }

    public void refresh() {
        viewer.refresh();
    }

    /** Redraws the object's row. */
    public void refreshItem(Object obj) {
        viewer.update(obj, null);
    }

    /** Disposes the table and its font. */
    public void dispose() {
        // Only the font this table made is disposed; colours passed in stay the caller's.
        table.dispose();
        if (font != null) {
            font.dispose();
        }
    }

    /** Creates the columns in this order; all must be text columns. */
    public void setColumns(CustomTableColumn[] columns) {
        this.columns = columns;
        for (CustomTableColumn c : columns) {
            // A column that is not a CustomTableTextColumn throws ClassCastException here.
            CustomTableTextColumn column = (CustomTableTextColumn)c;
            TextCellEditor editor = column.isEditable() ? new TextCellEditor(table) : null;
            TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
            TableColumn tableColumn = viewerColumn.getColumn();
            tableColumn.setText(column.getName());
            tableColumn.setWidth(column.getWidth());
            tableColumn.setMoveable(column.isMoveable());
            // The descriptor rides on the TableColumn so handle can map a column event back to it.
            tableColumn.setData(column);
            for (int type : new int[] {SWT.Resize, SWT.Move, SWT.Selection}) {
                tableColumn.addListener(type, listener);
            }
            viewerColumn.setLabelProvider(new CellLabelProvider() {
                public void update(ViewerCell cell) {
                    cell.setText(column.getText(cell.getElement()));
                    // Rows at odd indexes (the 2nd, 4th, ...) get the alternating colour; a null
                    // colour leaves the default.
                    cell.setBackground(table.indexOf((TableItem)cell.getItem()) % 2 == 1 ? alternatingRowColor : null);
                }

                public String getToolTipText(Object element) {
                    return column.isToolTip() ? column.getText(element) : null;
                }
            });
            // The text goes to the edit adapters, which change the model
            viewerColumn.setEditingSupport(new EditingSupport(viewer) {
                protected CellEditor getCellEditor(Object element) {
                    return editor;
                }

                protected boolean canEdit(Object element) {
                    return editor != null;
                }

                protected Object getValue(Object element) {
                    return column.getText(element);
                }

                protected void setValue(Object element, Object value) {
                    for (CustomTableTextEditAdapter a : column.getEditAdapters()) {
                        // The new text goes only to the edit adapters; with none, the edit has no
                        // effect here.
                        a.edited(element, (String)value);
                    }
                }
            });
        }
        fitColumns();
    }

    /** Gets the columns in display order. */
    public CustomTableColumn[] getColumns() {
        // getColumnOrder gives creation indexes in display order: {2, 0, 1} yields columns[2],
        // columns[0], columns[1]. Before setColumns the table has no columns, so this returns an
        // empty array.
        int[] order = table.getColumnOrder();
        CustomTableColumn[] ordered = new CustomTableColumn[order.length];
        for (int i=0; i<order.length; i++) {
            ordered[i] = columns[order[i]];
        }
        return ordered;
    }

    /** Shows a hidden column in its old place and width. */
    public void showColumn(CustomTableColumn column) {
        // Removed from the hidden set first so setColumnWidth writes the restored width back to
        // the descriptor.
        hiddenColumns.remove(column);
        setColumnWidth(column, column.getWidth());
        getTableColumn(column).setResizable(true);
        fitColumns();
    }

    /** Hides a column, keeping its place and width. */
    public void hideColumn(CustomTableColumn column) {
        // Added to the hidden set first so setColumnWidth leaves the descriptor's width for
        // showColumn; making it non-resizable keeps the user from dragging it open.
        hiddenColumns.add(column);
        setColumnWidth(column, 0);
        getTableColumn(column).setResizable(false);
        fitColumns();
    }

    public boolean isColumnVisible(CustomTableColumn column) {
        return !hiddenColumns.contains(column);
    }

    /** Sets the column to sort by, or null for none. */
    public void setSortingColumn(CustomTableColumn column) {
        sortingColumn = column;
        sort();
    }

    /** Gets the sorting column, or null. */
    public CustomTableColumn getSortingColumn() {
        return sortingColumn;
    }

    public void setReverseSort(boolean reverse) {
        reverseSort = reverse;
        sort();
    }

    public boolean isSortReversed() {
        return reverseSort;
    }

    public void setHeaderVisible(boolean visible) {
        table.setHeaderVisible(visible);
    }

    public boolean isHeaderVisible() {
        return table.getHeaderVisible();
    }

    public void setLinesVisible(boolean visible) {
        table.setLinesVisible(visible);
    }

    public boolean areLinesVisible() {
        return table.getLinesVisible();
    }

    /** Sets the background of odd rows, or null. */
    public void setAlternatingRowColor(Color color) {
        alternatingRowColor = color;
        // A refresh, because the label provider applies this colour; the highlight needs only a
        // redraw since EraseItem paints it.
        viewer.refresh();
    }

    public Color getAlternatingRowColor() {
        return alternatingRowColor;
    }

    /** Sets the background of selected rows. */
    public void setHighlightColor(Color color) {
        highlightColor = color;
        table.redraw();
    }

    /** Sets if selected rows are drawn as selected. */
    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
        table.redraw();
    }

    /** Sets if the visible columns fill the table's width. */
    public void setFitColumnsEnabled(boolean enabled) {
        fitColumns = enabled;
        fitColumns();
    }

    public boolean isFitColumnsEnabled() {
        return fitColumns;
    }

    /** Sizes each visible column to its widest text plus margins. */
    public void normalizeColumns() {
        GC gc = new GC(table);
        for (CustomTableColumn c : columns) {
            if (isColumnVisible(c)) {
                // Starts from the header text, measured in the table's current font: a 30-pixel
                // header, an 80-pixel widest cell and margin 4 give 88.
                int width = gc.textExtent(c.getName()).x;
                for (TableItem item : table.getItems()) {
                    width = Math.max(width, gc.textExtent(((CustomTableTextColumn)c).getText(item.getData())).x);
                }
                setColumnWidth(c, width + 2 * ((CustomTableTextColumn)c).getMargin());
            }
        }
        gc.dispose();
        // Refits afterwards, so with fitting on, stretch columns are resized again to fill the
        // width.
        fitColumns();
    }

    /** Sets the font size, kept within the limits. */
    public void setFontSize(int size) {
        Font old = font;
        FontData[] data = table.getFont().getFontData();
        // Clamped to 6..24: 30 becomes 24 and 2 becomes 6; only the first FontData entry changes.
        data[0].setHeight(Math.max(getFontSizeLowerLimit(), Math.min(getFontSizeUpperLimit(), size)));
        // The new font is set before the old one is disposed; the first call leaves the table's
        // original font alone, since old is null.
        table.setFont(font = new Font(table.getDisplay(), data));
        if (old != null) {
            old.dispose();
        }
        viewer.refresh();
    }

    public int getFontSize() {
        return table.getFont().getFontData()[0].getHeight();
    }

    /** Gets the largest font size. */
    public int getFontSizeUpperLimit() {
        return 24;
    }

    /** Gets the smallest font size. */
    public int getFontSizeLowerLimit() {
        return 6;
    }

    public void setRowHeight(int height) {
        rowHeight = height;
        // The refresh makes the rows be measured again through MeasureItem.
        viewer.refresh();
    }

    public int getRowHeight() {
        return rowHeight;
    }

    /** Draws the object's row; the caller disposes the image. */
    public Image getRowImage(Object obj) {
        // obj must have a row, or item is null and this throws. The image is as wide as the client
        // area, filled with column 0's background, with each visible column's text at that
        // column's x and not clipped to the cell.
        TableItem item = (TableItem)viewer.testFindItem(obj);
        Image image = new Image(table.getDisplay(), table.getClientArea().width, table.getItemHeight());
        GC gc = new GC(image);
        gc.setBackground(item.getBackground(0));
        gc.fillRectangle(image.getBounds());
        gc.setFont(table.getFont());
        for (int i : table.getColumnOrder()) {
            if (isColumnVisible(columns[i])) {
                gc.drawText(((CustomTableTextColumn)columns[i]).getText(obj), item.getBounds(i).x, 0, true);
            }
        }
        gc.dispose();
        return image;
    }

    /** Lets rows be dragged through the drag adapter of the column under the mouse. */
    public void setDragSupport(Transfer[] transfers) {
        DragSource source = new DragSource(table, DND.DROP_MOVE | DND.DROP_COPY);
        source.setTransfer(transfers);
        source.addDragListener(new DragSourceAdapter() {
            public void dragStart(DragSourceEvent e) {
                ViewerCell cell = viewer.getCell(new Point(e.x, e.y));
                // DragSourceEvent coordinates are relative to the table, so they go to getCell
                // directly; the column under the pointer picks the adapter.
                dragAdapter = cell == null ? null : columns[cell.getColumnIndex()].getDragAdapter();
                // When cell is null, dragAdapter is null and the short circuit skips
                // cell.getElement(); the drag is cancelled when there is no adapter or it refuses
                // the object.
                if (dragAdapter == null || !dragAdapter.canDrag(dragObject = cell.getElement())) {
                    e.doit = false;
                } else {
                    // Kept so that dragFinished can dispose the adapter's image; this table owns
                    // it from here on.
                    e.image = dragImage = dragAdapter.getDragImage(dragObject);
                    Point p = dragAdapter.getDragImageOffset(dragObject, e.image);
                    e.offsetX = p.x;
                    e.offsetY = p.y;
                }
            }

            public void dragSetData(DragSourceEvent e) {
                // Data is given only for the adapter's own transfer type; other types receive
                // none.
                if (dragAdapter.getTransferType(dragObject).isSupportedType(e.dataType)) {
                    e.data = dragAdapter.getDragObject(dragObject);
                }
            }

            public void dragFinished(DragSourceEvent e) {
                dragImage.dispose();
            }
        });
    }

    /** Lets objects be dropped; a column's own drop adapter comes first. */
    public void setDropSupport(Transfer[] transfers, CustomTableDropAdapter dropAdapter) {
        // DROP_DEFAULT is offered so that dragOperationChanged can turn the default into a move.
        DropTarget target = new DropTarget(table, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
        target.setTransfer(transfers);
        target.addDropListener(new DropTargetAdapter() {
            public void dragEnter(DropTargetEvent e) {
                dragOperationChanged(e);
            }

            public void dragOperationChanged(DropTargetEvent e) {
                if (e.detail == DND.DROP_DEFAULT) {
                    // A drag without modifier keys arrives as DROP_DEFAULT and becomes a move.
                    e.detail = DND.DROP_MOVE;
                }
            }

            public void drop(DropTargetEvent e) {
                // Drop coordinates are display-relative, hence toControl before the lookup.
                ViewerCell cell = viewer.getCell(table.toControl(e.x, e.y));
                // A drop outside any cell, or on a column without its own adapter, uses the
                // table's adapter; the row's element, or null when not over a row, and the
                // transferred data are passed on.
                CustomTableDropAdapter a = cell == null ? null : columns[cell.getColumnIndex()].getDropAdapter();
                (a == null ? dropAdapter : a).drop(e.currentDataType, e.item instanceof TableItem ? e.item.getData() : null, e.data);
            }
        });
    }

    /** Adds an adapter told of clicks on any row. */
    public void addSelectionAdapter(CustomTableSelectionAdapter adapter) {
        selectionAdapters.add(adapter);
    }

    /** Adds an adapter told when the user moves a column. */
    public void addColumnReorderAdapter(CustomTableColumnReorderAdapter adapter) {
        reorderAdapters.add(adapter);
    }

    private void handle(Event e) {
        // Events from TableColumns carry their descriptor in getData; all other events come from
        // the table.
        if (e.widget != table) {
            CustomTableColumn c = (CustomTableColumn)e.widget.getData();
            // These events come from setColumnWidth, not from the user.
            if (ignoreColumnEvents) {
                return;
            } else if (e.type == SWT.Resize && (clientWidth != table.getClientArea().width || fitColumns && c == getLastVisibleColumn())) {
                // GTK gives the last column any width the others leave, also while the user drags another
                fitColumns();
            } else if (e.type == SWT.Resize) {
                // A user resize: the descriptor keeps the new width, its adapters learn of it, and
                // then the other columns refit.
                c.setWidth(((TableColumn)e.widget).getWidth());
                for (CustomTableColumnResizeAdapter a : c.getResizeAdapters()) {
                    a.columnResized(c.getWidth());
                }
                fitColumns();
            } else if (e.type == SWT.Move) {
                for (CustomTableColumnReorderAdapter a : reorderAdapters) {
                    a.columnsReorderd(getColumns());
                }
            } else {
                // The remaining column event is Selection, a header click.
                for (CustomTableHeaderSelectionAdapter a : c.getHeaderSelectionAdapters()) {
                    a.headerSelected();
                }
            }
        } else if (e.type == SWT.Resize) {
            // Column Resize events are compared with this width: one arriving while the client
            // width differs from it is treated as a layout change and refitted, not stored.
            clientWidth = table.getClientArea().width;
            fitColumns();
        } else if (e.type == SWT.MeasureItem) {
            e.height = rowHeight;
        } else if (e.type == SWT.Selection) {
            if (!selectionEnabled) {
                // Selection is undone at once when disabled; MouseDown still reaches the selection
                // adapters.
                table.deselectAll();
            }
        } else if (e.type == SWT.EraseItem) {
            // Selection shows as the highlight colour, or not at all
            if ((e.detail & SWT.SELECTED) != 0) {
                // Clearing SELECTED stops native selection drawing; also clearing BACKGROUND keeps
                // the native background from covering the highlight filled here. Without a
                // highlight colour, selected rows draw as unselected.
                e.detail &= ~SWT.SELECTED;
                if (selectionEnabled && highlightColor != null) {
                    e.detail &= ~SWT.BACKGROUND;
                    e.gc.setBackground(highlightColor);
                    e.gc.fillRectangle(e.x, e.y, e.width, e.height);
                }
            }
        } else {
            // Mouse coordinates are relative to the table; a click outside any cell reaches no
            // adapter.
            ViewerCell cell = viewer.getCell(new Point(e.x, e.y));
            if (cell == null) {
                return;
            }
            // Table-wide adapters run first, then the clicked column's; copying keeps the column's
            // adapters out of selectionAdapters.
            List<CustomTableSelectionAdapter> adapters = new ArrayList<CustomTableSelectionAdapter>(selectionAdapters);
            adapters.addAll(columns[cell.getColumnIndex()].getSelectionAdapters());
            for (CustomTableSelectionAdapter a : adapters) {
                if (e.type == SWT.MouseDown) {
                    a.clicked(cell.getElement(), e.button);
                } else {
                    a.doubleClicked(cell.getElement(), e.button);
                }
            }
        }
    }

    private CustomTableColumn getLastVisibleColumn() {
        // Walks the display order and keeps the last visible column; returns null when all columns
        // are hidden.
        CustomTableColumn last = null;
        for (CustomTableColumn c : getColumns()) {
            last = isColumnVisible(c) ? c : last;
        }
        return last;
    }

    private TableColumn getTableColumn(CustomTableColumn column) {
        // A descriptor's place in the creation array is its TableColumn index; one not in the
        // array gives -1, which getColumn rejects.
        return table.getColumn(Arrays.asList(columns).indexOf(column));
    }

    private void setColumnWidth(CustomTableColumn column, int width) {
        // setWidth sends Resize at once; the flag makes handle drop that event instead of taking
        // it as a user resize and refitting again.
        ignoreColumnEvents = true;
        getTableColumn(column).setWidth(width);
        ignoreColumnEvents = false;
        // A hidden column is set to 0 without losing the width kept on its descriptor.
        if (isColumnVisible(column)) {
            column.setWidth(width);
        }
    }

    private void sort() {
        viewer.setComparator(sortingColumn == null ? null : new ViewerComparator() {
            public int compare(Viewer v, Object obj1, Object obj2) {
                // The descriptor does the reversing, given reverseSort; the viewer re-sorts when
                // the comparator is set.
                return sortingColumn.compareObjectOnSort(obj1, obj2, reverseSort);
            }
        });
        table.setSortColumn(sortingColumn == null ? null : getTableColumn(sortingColumn));
        // The header arrow shows UP for ascending and DOWN for reversed.
        table.setSortDirection(sortingColumn == null ? SWT.NONE : reverseSort ? SWT.DOWN : SWT.UP);
    }

    // Stretch columns share the width the others leave by their widths; the last takes the rest
    private void fitColumns() {
        // A width of 0 means the table is not laid out yet; the table's first Resize fits again.
        if (!fitColumns || table.getClientArea().width == 0) {
            return;
        }
        List<CustomTableColumn> stretch = new ArrayList<CustomTableColumn>();
        int spare = table.getClientArea().width;
        int weight = 0;
        for (CustomTableColumn c : getColumns()) {
            if (isColumnVisible(c) && c.isStretch()) {
                stretch.add(c);
                weight += c.getWidth();
            } else if (isColumnVisible(c)) {
                // Visible fixed columns are set back to their stored width, which is taken from
                // the spare.
                setColumnWidth(c, c.getWidth());
                spare -= c.getWidth();
            }
        }
        // When fixed columns are wider than the client area, stretch columns get 0, and that 0 is
        // stored as their width.
        spare = Math.max(0, spare);
        for (int i=0; i<stretch.size(); i++) {
            // Example: client 500, fixed columns 100 and 50, stretch widths 100 and 300: spare is
            // 350, the first gets 350*100/400 = 87 and the second the remaining 263. With weight 0
            // the spare is split evenly, so 300 over three gives 100 each.
            int width = weight == 0 ? spare / (stretch.size() - i) : spare * stretch.get(i).getWidth() / weight;
            weight -= stretch.get(i).getWidth();
            spare -= width;
            // The computed width is stored on the descriptor, so it serves as the weight in the
            // next fit.
            setColumnWidth(stretch.get(i), width);
        }
    }
}
