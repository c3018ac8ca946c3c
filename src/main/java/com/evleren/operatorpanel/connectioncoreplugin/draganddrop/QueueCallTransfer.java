/*
 * Single shared transfer for the QueueChannel drag; getInstance returns the one object, registered
 * under operatorpanel.QueueCall.
 */
package com.evleren.operatorpanel.connectioncoreplugin.draganddrop;

/** Drags a QueueChannel. */
public class QueueCallTransfer extends ModelObjectTransfer {
    private static QueueCallTransfer instance = new QueueCallTransfer();

    private QueueCallTransfer() {
        super("operatorpanel.QueueCall");
    }

    public static QueueCallTransfer getInstance() {
        return instance;
    }
}
