/*
 * Single shared transfer for dragging a HeldCall; getInstance returns the one object, which
 * registers the type name operatorpanel.HeldCall.
 */
package com.evleren.operatorpanel.connectioncoreplugin.draganddrop;

/** Drags a HeldCall. */
public class HeldCallTransfer extends ModelObjectTransfer {
    private static HeldCallTransfer instance = new HeldCallTransfer();

    private HeldCallTransfer() {
        super("operatorpanel.HeldCall");
    }

    public static HeldCallTransfer getInstance() {
        return instance;
    }
}
