package com.evleren.operatorpanel.heldcallsplugin;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "com.evleren.operatorpanel.heldcallsplugin";
    
    private static Activator plugin = null;
    
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }
    
    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }
    
    /**
     * Returns the shared instance
     * @return The shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }
}
