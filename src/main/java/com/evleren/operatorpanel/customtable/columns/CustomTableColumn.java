package com.evleren.operatorpanel.customtable.columns;

import com.evleren.operatorpanel.customtable.adapters.*;

import java.util.ArrayList;
import java.util.List;

/** A column of a CustomTable, with the adapters told of its events. */
public abstract class CustomTableColumn {
    private String name = null;
    private int width = 0;
    private boolean stretch = false;
    private boolean moveable = false;
    private List<CustomTableHeaderSelectionAdapter> headerSelectionAdapters = null;
    private List<CustomTableColumnResizeAdapter> resizeAdapters = null;
    private List<CustomTableSelectionAdapter> selectionAdapters = null;
    private CustomTableDragAdapter dragAdapter = null;
    private CustomTableDropAdapter dropAdapter = null;

    /** A stretch column shares the spare width when the table fits its columns. */
    public CustomTableColumn(String name, int width, boolean stretch, boolean moveable) {
        this.name = name;
        this.width = width;
        this.stretch = stretch;
        this.moveable = moveable;
        headerSelectionAdapters = new ArrayList<CustomTableHeaderSelectionAdapter>();
        resizeAdapters = new ArrayList<CustomTableColumnResizeAdapter>();
        selectionAdapters = new ArrayList<CustomTableSelectionAdapter>();
    }

    public String getName() {
        return name;
    }

    /** Gets the width, which a hidden column gets back when shown. */
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isStretch() {
        return stretch;
    }

    public boolean isMoveable() {
        return moveable;
    }

    /** Adds an adapter told of header clicks. */
    public void addHeaderSelectionAdapter(CustomTableHeaderSelectionAdapter adapter) {
        headerSelectionAdapters.add(adapter);
    }

    public List<CustomTableHeaderSelectionAdapter> getHeaderSelectionAdapters() {
        return headerSelectionAdapters;
    }

    /** Adds an adapter told of user resizes. */
    public void addResizeAdapter(CustomTableColumnResizeAdapter adapter) {
        resizeAdapters.add(adapter);
    }

    public List<CustomTableColumnResizeAdapter> getResizeAdapters() {
        return resizeAdapters;
    }

    /** Adds an adapter told of clicks on the column's cells. */
    public void addSelectionAdapter(CustomTableSelectionAdapter adapter) {
        selectionAdapters.add(adapter);
    }

    public List<CustomTableSelectionAdapter> getSelectionAdapters() {
        return selectionAdapters;
    }

    /** Sets the adapter for drags from the column's cells. */
    public void setDragAdapter(CustomTableDragAdapter dragAdapter) {
        this.dragAdapter = dragAdapter;
    }

    public CustomTableDragAdapter getDragAdapter() {
        return dragAdapter;
    }

    /** Sets the adapter for drops on the column's cells. */
    public void setDropAdapter(CustomTableDropAdapter dropAdapter) {
        this.dropAdapter = dropAdapter;
    }

    public CustomTableDropAdapter getDropAdapter() {
        return dropAdapter;
    }

    /** Compares two row objects for sorting by this column. */
    public abstract int compareObjectOnSort(Object obj1, Object obj2, boolean reverse);
}
