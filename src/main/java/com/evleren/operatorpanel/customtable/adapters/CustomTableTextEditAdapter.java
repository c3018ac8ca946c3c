package com.evleren.operatorpanel.customtable.adapters;

/** Receives the text entered in an editable cell. */
public abstract class CustomTableTextEditAdapter {
    /** Called with the row object and the entered text. */
    public abstract void edited(Object obj, String text);
}
