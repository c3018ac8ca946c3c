package com.evleren.operatorpanel.heldcallsplugin;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The application's only perspective: the held calls views, one per profile, and no editor area.
 */
public class Perspective implements IPerspectiveFactory {
    public static final String ID = "com.evleren.operatorpanel.heldcallsplugin.perspective";
    public static final String HELD_CALLS_VIEW_ID = "com.evleren.operatorpanel.heldcallsplugin.views.HeldCallsView";
    
    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(false);
        // Views with a secondary id (the profile name) only have a place through a wildcard placeholder.
        layout.addPlaceholder(HELD_CALLS_VIEW_ID + ":*", IPageLayout.LEFT, 0.95f, layout.getEditorArea());
    }
}
