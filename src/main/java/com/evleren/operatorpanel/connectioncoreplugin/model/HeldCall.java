/*
 * Models one held call whose note and caller id can change after creation: the package-private
 * setters, called by Profile as server lines arrive, store the new values and then notify the
 * listeners added here. Events carry no old value and the call itself as the new value, so
 * listeners read the current fields from the object.
 */
package com.evleren.operatorpanel.connectioncoreplugin.model;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/** A held call; timeHeld is ms since the epoch. */
public class HeldCall {
    private String id = null;
    private String name = null;
    private String number = null;
    private String note = null;
    private long timeHeld = 0;
    private ListenerList<IPropertyChangeListener> listeners = null;

    public HeldCall(String id, String name, String number, String note, long timeHeld) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.note = note;
        this.timeHeld = timeHeld;
        listeners = new ListenerList<IPropertyChangeListener>();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getNote() {
        return note;
    }

    public long getTimeHeld() {
        return timeHeld;
    }

    public void addHeldCallModificationListener(IPropertyChangeListener listener) {
        listeners.add(listener);
    }

    public void removeHeldCallModificationListener(IPropertyChangeListener listener) {
        listeners.remove(listener);
    }

    void setNote(String note) {
        this.note = note;
        fire("noteUpdated");
    }

    void setCallerId(String name, String number) {
        this.name = name;
        this.number = number;
        fire("callerIdUpdated");
    }

    private void fire(String property) {
        // Listeners run on the caller's thread; ListenerList iterates a copy, so a listener that
        // removes itself still gets this event.
        PropertyChangeEvent event = new PropertyChangeEvent(this, property, null, this);

        for (IPropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
    }
}
