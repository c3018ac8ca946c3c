package com.evleren.operatorpanel.customtable.adapters;

/** Receives clicks on a column header. */
public abstract class CustomTableHeaderSelectionAdapter {
    /** Called when the header is clicked. */
    public abstract void headerSelected();
}
