package com.evleren.operatorpanel.heldcallsplugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes the plug-in's messages to the plug-in's log.
 */
public class HeldCallsLog {
    /**
     * Logs an error
     * @param message The error message
     */
    public static void logError(String message) {
        Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, message));
    }
}
