/*
 * Single shared transfer for dragging a MeetMeUser; the private constructor runs once and
 * registers the type name operatorpanel.MeetMeUserCall.
 */
package com.evleren.operatorpanel.connectioncoreplugin.draganddrop;

/** Drags a MeetMeUser. */
public class MeetMeUserCallTransfer extends ModelObjectTransfer {
    private static MeetMeUserCallTransfer instance = new MeetMeUserCallTransfer();

    private MeetMeUserCallTransfer() {
        super("operatorpanel.MeetMeUserCall");
    }

    public static MeetMeUserCallTransfer getInstance() {
        return instance;
    }
}
