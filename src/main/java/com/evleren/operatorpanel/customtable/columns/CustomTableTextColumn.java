package com.evleren.operatorpanel.customtable.columns;

import com.evleren.operatorpanel.customtable.adapters.CustomTableTextEditAdapter;

import java.util.ArrayList;
import java.util.List;

/** A column showing a text for each row object. */
public abstract class CustomTableTextColumn extends CustomTableColumn {
    private boolean editable = false;
    private int margin = 0;
    private boolean toolTip = false;
    private List<CustomTableTextEditAdapter> editAdapters = null;

    /** The margin is added on each side of the widest text when columns are normalized. */
    public CustomTableTextColumn(String name, int width, boolean stretch, boolean moveable, boolean editable, int margin, boolean toolTip) {
        super(name, width, stretch, moveable);
        this.editable = editable;
        this.margin = margin;
        this.toolTip = toolTip;
        editAdapters = new ArrayList<CustomTableTextEditAdapter>();
    }

    /** Gets the text shown for the row object. */
    public abstract String getText(Object obj);

    /** Adds an adapter that receives edited texts. */
    public void addEditAdapter(CustomTableTextEditAdapter adapter) {
        editAdapters.add(adapter);
    }

    public List<CustomTableTextEditAdapter> getEditAdapters() {
        return editAdapters;
    }

    /** Checks if a left click opens a text editor on a cell. */
    public boolean isEditable() {
        return editable;
    }

    public int getMargin() {
        return margin;
    }

    /** Checks if a cell's full text shows as a tooltip. */
    public boolean isToolTip() {
        return toolTip;
    }
}
