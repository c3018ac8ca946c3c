/*
 * Holds a call queue's profile and name, fixed when built; the nested QueueChannel pairs a queue
 * with a channel id in public final fields.
 */
package com.evleren.operatorpanel.connectioncoreplugin.model;

/** A call queue. */
public class Queue {
    private Profile profile = null;
    private String name = null;

    public Queue(Profile profile, String name) {
        this.profile = profile;
        this.name = name;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getName() {
        return name;
    }

    /** A channel in a queue. */
    public static class QueueChannel {
        public final Queue queue;
        public final String id;

        public QueueChannel(Queue queue, String id) {
            this.queue = queue;
            this.id = id;
        }
    }
}
