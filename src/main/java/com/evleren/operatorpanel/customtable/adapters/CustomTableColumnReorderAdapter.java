package com.evleren.operatorpanel.customtable.adapters;

import com.evleren.operatorpanel.customtable.columns.CustomTableColumn;

/** Receives the column order after the user moves a column. */
public abstract class CustomTableColumnReorderAdapter {
    /** Called with the columns in display order. */
    public abstract void columnsReorderd(CustomTableColumn[] newColumnOrder);
}
