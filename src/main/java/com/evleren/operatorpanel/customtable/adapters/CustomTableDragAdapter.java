package com.evleren.operatorpanel.customtable.adapters;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/** Supplies what a drag started on a row carries. */
public abstract class CustomTableDragAdapter {
    /** Checks if the row object may be dragged. */
    public abstract boolean canDrag(Object obj);

    /** Gets the object handed to the drop target. */
    public abstract Object getDragObject(Object obj);

    /** Gets the drag image; the table disposes it. */
    public abstract Image getDragImage(Object obj);

    /** Gets the cursor position within the drag image. */
    public abstract Point getDragImageOffset(Object obj, Image image);

    /** Gets the transfer carrying the drag object. */
    public abstract ByteArrayTransfer getTransferType(Object obj);
}
