package com.evleren.operatorpanel.customtable.adapters;

import org.eclipse.swt.dnd.TransferData;

/** Receives objects dropped on a table. */
public abstract class CustomTableDropAdapter {
    /** Called with the row object under the mouse, or null, and the dropped object. */
    public abstract void drop(TransferData transfer, Object obj, Object dropObject);
}
