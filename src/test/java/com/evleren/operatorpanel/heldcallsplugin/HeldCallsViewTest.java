package com.evleren.operatorpanel.heldcallsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evleren.operatorpanel.heldcallsplugin.views.HeldCallsView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * The held calls view as the program opens it, against the telephony stand-in.
 */
public class HeldCallsViewTest extends WorkbenchTestCase {
    
    @Test
    public void showsTheProfilesHeldCallsWithTickingDurations() throws Exception {
        serverDoes("hold 1 5551234 Alice Smith");
        HeldCallsView view = view("Main");
        Table table = ui(() -> table(view).getViewer().getTable());
        waitFor("the held call's row", () -> table.getItemCount() == 1);
        assertEquals("Held Calls (Main)", ui(() -> view.getPartName()));
        assertEquals("Alice Smith|***1234|", ui(() -> table.getItem(0).getText(0) + "|" + table.getItem(0).getText(1) + "|" + table.getItem(0).getText(2)));
        String duration = ui(() -> table.getItem(0).getText(3));
        assertTrue(duration, duration.matches("00:00:0\\d"));
        waitFor("the duration to tick", () -> !table.getItem(0).getText(3).equals(duration));
    }
    
    @Test
    public void unknownProfileLogsAnErrorAndBuildsNothing() throws Exception {
        List<String> errors = new ArrayList<String>();
        ILogListener listener = (status, plugin) -> errors.add(status.getMessage());
        Activator.getDefault().getLog().addLogListener(listener);
        ui(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            HeldCallsView view = (HeldCallsView)page.showView(Perspective.HELD_CALLS_VIEW_ID, "Nobody", IWorkbenchPage.VIEW_ACTIVATE);
            assertNull(table(view));
            page.hideView(view);
            return null;
        });
        Activator.getDefault().getLog().removeLogListener(listener);
        assertEquals(List.of("Could not find associated profile"), errors);
    }
}
