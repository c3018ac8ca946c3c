/*
 * Single shared transfer for dragging a Call, registered under the type name operatorpanel.Call by
 * its base class.
 */
package com.evleren.operatorpanel.connectioncoreplugin.draganddrop;

/** Drags a Call. */
public class CallTransfer extends ModelObjectTransfer {
    private static CallTransfer instance = new CallTransfer();

    private CallTransfer() {
        super("operatorpanel.Call");
    }

    public static CallTransfer getInstance() {
        return instance;
    }
}
