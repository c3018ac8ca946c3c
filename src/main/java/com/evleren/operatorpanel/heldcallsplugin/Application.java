/*
 * Runs the panel as an Eclipse application. start creates the display and then blocks inside
 * createAndRunWorkbench until the workbench closes. Two anonymous advisors set up the window and,
 * once it is open, the per-profile views. The workbench's return code becomes the application's
 * exit code, and stop closes a workbench that is still running, from outside, through the UI
 * thread.
 */
package com.evleren.operatorpanel.heldcallsplugin;

import com.evleren.operatorpanel.connectioncoreplugin.model.CoreProxy;
import com.evleren.operatorpanel.connectioncoreplugin.model.Profile;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Starts the workbench and, once its window is open, the connection core and one held calls view
 * for each of the core's profiles, with the profile's name as the view's secondary id.
 */
public class Application implements IApplication {
    
    @Override
    public Object start(IApplicationContext context) {
        // The display must exist before the workbench is created on it; the finally block disposes
        // it however the workbench ends.
        Display display = PlatformUI.createDisplay();
        
        try {
            // Runs the UI event loop and blocks until the workbench closes, then returns how it
            // ended.
            int returnCode = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                @Override
                public String getInitialWindowPerspectiveId() {
                    return Perspective.ID;
                }
                
                @Override
                public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(final IWorkbenchWindowConfigurer configurer) {
                    return new WorkbenchWindowAdvisor(configurer) {
                        @Override
                        public void preWindowOpen() {
                            // Runs before the window is shown, so the size and title apply from
                            // the first paint; the cool bar and status line are kept hidden.
                            configurer.setInitialSize(new Point(800, 600));
                            configurer.setTitle("Operator Panel");
                            configurer.setShowCoolBar(false);
                            configurer.setShowStatusLine(false);
                        }
                        
                        @Override
                        public void postWindowOpen() {
                            IWorkbenchPage page = configurer.getWindow().getActivePage();
                            
                            // Each profile gets its own view instance, told apart by the profile
                            // name as secondary id; the perspective's wildcard placeholder gives
                            // these instances a place. A PartInitException for one profile is
                            // logged and the loop goes on with the rest.
                            for (Profile profile : CoreProxy.getCore().getProfiles()) {
                                try {
                                    page.showView(Perspective.HELD_CALLS_VIEW_ID, profile.getName(), IWorkbenchPage.VIEW_ACTIVATE);
                                } catch (PartInitException e) {
                                    HeldCallsLog.logError(e.getMessage());
                                }
                            }
                        }
                    };
                }
            });
            
            // A restart request maps to EXIT_RESTART; any other return code maps to EXIT_OK.
            return returnCode == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
        } finally {
            display.dispose();
        }
    }
    
    @Override
    public void stop() {
        // Acts only while the workbench is running. Closing has to run on the display's thread, so
        // syncExec waits there until close returns.
        if (PlatformUI.isWorkbenchRunning()) {
            Display display = PlatformUI.getWorkbench().getDisplay();
            
            display.syncExec(new Runnable() {
                public void run() {
                    PlatformUI.getWorkbench().close();
                }
            });
        }
    }
}
