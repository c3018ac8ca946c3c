/*
 * Builds one process-wide core on first access: getCore reads the settings, creates and connects a
 * Profile for each listed name, and later calls return the same object. Profiles keep their listed
 * order, and listeners added here are kept apart from each profile's own listeners.
 */
package com.evleren.operatorpanel.connectioncoreplugin.model;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.IPropertyChangeListener;

/** The connection core: one profile per name in the settings. */
public class CoreProxy {
    private static CoreProxy core = null;
    private LinkedHashMap<String, Profile> profiles = null;
    private ListenerList<IPropertyChangeListener> listeners = null;

    private CoreProxy() {
        profiles = new LinkedHashMap<String, Profile>();
        listeners = new ListenerList<IPropertyChangeListener>();
    }

    /** Creates the core and connects its profiles on the first call. */
    public static synchronized CoreProxy getCore() {
        // The lock plus the null check make the read and the connections happen once, even if
        // threads race on the first call.
        if (core == null) {
            Properties settings = new Properties();
            String file = System.getProperty("heldcalls.settings");

            // The heldcalls.settings system property names a file; without it the classpath
            // resource is read. An IOException becomes an IllegalStateException.
            try (InputStream in = file != null ? new FileInputStream(file) : CoreProxy.class.getResourceAsStream("/profiles.properties")) {
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }

            // Assigned before the loop, so an entry that throws leaves the earlier profiles
            // registered and connected.
            core = new CoreProxy();

            // Commas may have spaces around them: "main , backup" gives main and backup, read from
            // main.host, main.port and main.extension; with no extension key the profile has no
            // extension.
            for (String name : settings.getProperty("profiles").split(" *, *")) {
                Profile profile = new Profile(name, settings.getProperty(name + ".host"), Integer.parseInt(settings.getProperty(name + ".port")), settings.getProperty(name + ".extension"));
                core.profiles.put(name, profile);
                profile.connect();
            }
        }

        return core;
    }

    public Profile getProfile(String name) {
        return profiles.get(name);
    }

    public Collection<Profile> getProfiles() {
        return profiles.values();
    }

    public void addCoreModificationListener(IPropertyChangeListener listener) {
        listeners.add(listener);
    }

    public void removeCoreModificationListener(IPropertyChangeListener listener) {
        listeners.remove(listener);
    }
}
