package com.evleren.operatorpanel.customtable.adapters;

/** Receives clicks on table rows. */
public abstract class CustomTableSelectionAdapter {
    /** Called when a row is clicked. */
    public void clicked(Object obj, int mouseButton) {}

    /** Called when a row is double-clicked. */
    public void doubleClicked(Object obj, int mouseButton) {}
}
