package com.evleren.operatorpanel.customtable.adapters;

/** Receives the width of a column the user resized. */
public abstract class CustomTableColumnResizeAdapter {
    /** Called with the new width. */
    public abstract void columnResized(int width);
}
