/*
 * Holds a conference room's profile and number, fixed once built since only getters exist, and the
 * nested type ties one channel id to a room.
 */
package com.evleren.operatorpanel.connectioncoreplugin.model;

/** A conference room. */
public class MeetMeRoom {
    private Profile profile = null;
    private String number = null;

    public MeetMeRoom(Profile profile, String number) {
        this.profile = profile;
        this.number = number;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getNumber() {
        return number;
    }

    /** A channel in a room. */
    public static class MeetMeUser {
        public final MeetMeRoom room;
        public final String channelId;

        /**
         * Arguments are stored as given, without null checks.
         */
        public MeetMeUser(MeetMeRoom room, String channelId) {
            this.room = room;
            this.channelId = channelId;
        }
    }
}
