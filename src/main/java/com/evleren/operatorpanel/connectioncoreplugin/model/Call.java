/*
 * Holds a call on an extension: the extension, the linked channel id and whether the call is on
 * hold, all fixed when the object is built.
 */
package com.evleren.operatorpanel.connectioncoreplugin.model;

/** A call on an extension. */
public class Call {
    private Extension extension = null;
    private String linkedChannelId = null;
    private boolean onHold = false;

    public Call(Extension extension, String linkedChannelId, boolean onHold) {
        this.extension = extension;
        this.linkedChannelId = linkedChannelId;
        this.onHold = onHold;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public Extension getExtension() {
        return extension;
    }

    public String getLinkedChannelId() {
        return linkedChannelId;
    }
}
