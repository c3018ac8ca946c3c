/*
 * Client for one server: connect starts a daemon thread that opens a socket, applies each
 * tab-separated line it reads to the held-call table and fires property changes to profile
 * listeners, while note and caller id changes go to each HeldCall's own listeners. The action
 * methods write tab-separated lines through the shared writer, which is set only while connected.
 * When the stream ends or anything throws, the thread clears the writer and the table and reports
 * DISCONNECTED.
 */
package com.evleren.operatorpanel.connectioncoreplugin.model;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Scanner;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/** A server connection and its held calls; events fire on the connection thread. */
public class Profile {
    public enum ConnectionStatus {CONNECTED, DISCONNECTED}

    private String name = null;
    private String host = null;
    private int port = 0;
    private Extension extension = null;
    private Hashtable<String, HeldCall> heldCalls = null;
    private ListenerList<IPropertyChangeListener> listeners = null;
    /**
     * Written by the connection thread and read by action callers; null means not connected, and
     * send then drops the line.
     */
    private volatile PrintWriter writer = null;

    public Profile(String name, String host, int port, String extension) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.extension = extension != null ? new Extension(this, extension) : null;
        heldCalls = new Hashtable<String, HeldCall>();
        listeners = new ListenerList<IPropertyChangeListener>();
    }

    public String getName() {
        return name;
    }

    /** The live table of held calls, keyed by id. */
    public Hashtable<String, HeldCall> getHeldCalls() {
        return heldCalls;
    }

    /** The configured extension, or null. */
    public Extension getSelectedOriginatingExtension() {
        return extension;
    }

    public void addProfileModificationListener(IPropertyChangeListener listener) {
        listeners.add(listener);
    }

    public void removeProfileModificationListener(IPropertyChangeListener listener) {
        listeners.remove(listener);
    }

    /** Connects on a daemon thread that applies server lines until the stream ends. */
    public void connect() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Stays DISCONNECTED if the socket fails, so the final event then reports
                // DISCONNECTED to DISCONNECTED.
                ConnectionStatus status = ConnectionStatus.DISCONNECTED;

                try (Socket socket = new Socket(host, port)) {
                    Scanner reader = new Scanner(socket.getInputStream(), "UTF-8");
                    writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
                    status = ConnectionStatus.CONNECTED;
                    // Fired after the writer is set, so a listener reacting to CONNECTED can
                    // already send.
                    fire("connectionStatusChange", ConnectionStatus.DISCONNECTED, status);

                    while (reader.hasNextLine()) {
                        // Limit -1 keeps trailing empty fields: "note\t7\t" gives note, 7 and an
                        // empty note, where a plain split would drop it and field[2] would throw.
                        apply(reader.nextLine().split("\t", -1));
                    }
                } catch (Exception e) {
                    // A failed connect ends like a closed stream
                }

                writer = null;
                // Cleared without removal events
                heldCalls.clear();
                fire("connectionStatusChange", status, ConnectionStatus.DISCONNECTED);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void transferAction(String id, String fromType, String from, String toType, String to, boolean flag) {
        send("transfer", id, fromType, from, toType, to, String.valueOf(flag));
    }

    public void setHeldCallNoteAction(String id, String extension, String note) {
        send("note", id, extension, note);
    }

    private void send(String... field) {
        // A local copy, so the check and the println use one writer even if the connection thread
        // clears the field meanwhile.
        PrintWriter out = writer;

        if (out != null) {
            out.println(String.join("\t", field));
        }
    }

    private void apply(String[] field) {
        // Every kind puts the held call id in field 1; a line with fewer fields than its kind
        // reads throws, which ends the connection through the catch.
        HeldCall heldCall = heldCalls.get(field[1]);

        if (field[0].equals("held")) {
            // held lines give id, name, number, note and epoch milliseconds; a repeated id
            // replaces the entry and fires another add without a removal.
            heldCall = new HeldCall(field[1], field[2], field[3], field[4], Long.parseLong(field[5]));
            heldCalls.put(field[1], heldCall);
            fire("heldCallAdded", null, heldCall);
        } else if (heldCall == null) {
            return;
        } else if (field[0].equals("unheld")) {
            heldCalls.remove(field[1]);
            // The call is already gone from the table, so the event carries only its id as old
            // value.
            fire("heldCallRemoved", field[1], null);
        } else if (field[0].equals("note")) {
            heldCall.setNote(field[2]);
        } else if (field[0].equals("callerid")) {
            heldCall.setCallerId(field[2], field[3]);
        }
    }

    private void fire(String property, Object oldValue, Object newValue) {
        PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);

        for (IPropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
    }
}
