/*
 * Shows the held calls of one profile in a four-column table, picking the profile by the view's
 * secondary ID and keeping the table's layout and look in the plugin preference store under keys
 * suffixed with the profile name. createPartControl resolves the profile, builds the keys, builds
 * the columns and table, applies stored settings, and then subscribes to the profile, the core and
 * every held call, so that propertyChange can keep rows in step as calls are held, released or
 * edited. Each held call gets its own once-per-second Timer, kept in a map by call ID, that
 * refreshes its row so the duration keeps counting. Drops onto the table and double-clicks on a
 * row become transfer requests on the profile, and these need a selected originating extension.
 * The key fields must be set before buildTable and configuerTable run, and resetToDefault swaps
 * the table field for a freshly built instance.
 */
package com.evleren.operatorpanel.heldcallsplugin.views;

import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.CallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.HeldCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.MeetMeUserCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.QueueCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.model.Call;
import com.evleren.operatorpanel.connectioncoreplugin.model.CoreProxy;
import com.evleren.operatorpanel.connectioncoreplugin.model.Extension;
import com.evleren.operatorpanel.connectioncoreplugin.model.HeldCall;
import com.evleren.operatorpanel.connectioncoreplugin.model.MeetMeRoom;
import com.evleren.operatorpanel.connectioncoreplugin.model.Profile;
import com.evleren.operatorpanel.connectioncoreplugin.model.Queue;
import com.evleren.operatorpanel.connectioncoreplugin.model.Utilities;
import com.evleren.operatorpanel.customtable.CustomTable;
import com.evleren.operatorpanel.customtable.adapters.CustomTableColumnReorderAdapter;
import com.evleren.operatorpanel.customtable.adapters.CustomTableColumnResizeAdapter;
import com.evleren.operatorpanel.customtable.adapters.CustomTableDragAdapter;
import com.evleren.operatorpanel.customtable.adapters.CustomTableDropAdapter;
import com.evleren.operatorpanel.customtable.adapters.CustomTableHeaderSelectionAdapter;
import com.evleren.operatorpanel.customtable.adapters.CustomTableSelectionAdapter;
import com.evleren.operatorpanel.customtable.adapters.CustomTableTextEditAdapter;
import com.evleren.operatorpanel.customtable.columns.CustomTableColumn;
import com.evleren.operatorpanel.customtable.columns.CustomTableTextColumn;
import com.evleren.operatorpanel.heldcallsplugin.Activator;
import com.evleren.operatorpanel.heldcallsplugin.HeldCallsLog;
import com.evleren.operatorpanel.themeplugin.model.ColorBank;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.part.ViewPart;

/**
 * This class is responsible for displaying a table of all currently held calls
 * available via the associated profile.
 * 
 */
public class HeldCallsView extends ViewPart implements IPropertyChangeListener {
    /**
     * Identifies a column for visibility and sorting; NONE maps to no column, which setSortColumn
     * uses to clear sorting, and its name string is what the sort column preference stores.
     */
    public enum ColumnType {NAME, NUMBER, NOTE, DURATION, NONE}
    
    /**
     * Profile whose held calls are shown; stays null when createPartControl cannot resolve the
     * secondary ID, and dispose checks for that case.
     */
    private Profile profile = null;
    /**
     * Kept so resetToDefault can build a replacement table in the same composite and lay it out
     * again.
     */
    private Composite parent = null;
    /**
     * Replaced by resetToDefault, so the listeners and timer tasks read this field at call time
     * rather than holding on to one table instance.
     */
    private CustomTable table = null;
    /**
     * Column objects are compared by identity in the reorder adapter and header handlers to tell
     * which column an event concerns.
     */
    private CustomTableTextColumn nameColumn = null;
    private CustomTableTextColumn numberColumn = null;
    private CustomTableTextColumn noteColumn = null;
    private CustomTableTextColumn durationColumn = null;
    /**
     * One Timer per held call, keyed by held call ID; the key check in startHeldCallTimer keeps a
     * call from getting a second timer.
     */
    private Hashtable<String, Timer> heldCallTableTimers = null;
    private IPreferenceStore preferenceStore = null;
    /**
     * Preference keys are built per profile in initilizePrefrenceKeys, so views for different
     * profiles keep separate column order, visibility and widths.
     */
    private String nameColumnIndexPrefKey = null;
    private String numberColumnIndexPrefKey = null;
    private String noteColumnIndexPrefKey = null;
    private String durationColumnIndexPrefKey = null;
    private String nameColumnVisiblePrefKey = null;
    private String numberColumnVisiblePrefKey = null;
    private String noteColumnVisiblePrefKey = null;
    private String durationColumnVisiblePrefKey = null;
    private String nameColumnWidthPrefKey = null;
    private String numberColumnWidthPrefKey = null;
    private String noteColumnWidthPrefKey = null;
    private String durationColumnWidthPrefKey = null;
    /**
     * Per-profile keys for table-wide settings; each setter writes its value under one of these so
     * it survives restarts.
     */
    private String tableShowHeaderPrefKey = null;
    private String tableShowLinesPrefKey = null;
    private String tableAlternateRowBackgroundPrefKey = null;
    private String tableFitColumnsPrefKey = null;
    private String tableFontSizePrefKey = null;
    private String tableRowHeightPrefKey = null;
    /**
     * Holds the ColumnType name, which configuerTable turns back into an enum with valueOf.
     */
    private String sortColumnPrefKey = null;
    private String sortDirectionPrefKey = null;
    /**
     * Created only after a profile is found; it backs the copy cell and copy row menu items.
     */
    private Clipboard clipboard = null;
    
    
    /**
     * The map is created here, not in createPartControl, so stopAllHeldCallTimers in dispose has a
     * map to walk even when createPartControl returned early.
     */
    public HeldCallsView() {
        heldCallTableTimers = new Hashtable<String, Timer>();
    }
    
    @Override
    public void createPartControl(Composite parent) {
        this.parent = parent;
        preferenceStore = Activator.getDefault().getPreferenceStore();
        // The secondary ID is appended to the part title, so several instances of this view for
        // different profiles can be told apart.
        setPartName(getPartName() + " (" + getViewSite().getSecondaryId() + ")");
        profile = CoreProxy.getCore().getProfile(getViewSite().getSecondaryId());
        
        // Without a profile no table is built; setFocus copes with the null table and dispose
        // skips listener removal.
        if (profile == null) {
            HeldCallsLog.logError("Could not find associated profile");
            return;
        }
            
        clipboard = new Clipboard(parent.getDisplay());
        
        // Adds the table settings action to the view toolbar; the action is given this view so it
        // can call the setters below.
        IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();
        toolbar.add(new TableSettingsAction(this, Messages.HelCallView_table_settings_label));
        
        parent.setLayout(new FillLayout());
        
        // Keys must exist before buildTable reads column widths and configuerTable reads the
        // remaining settings.
        initilizePrefrenceKeys();
        buildTable();
        configuerTable();
        
        // The content provider casts this input to Profile and lists its held calls, so input must
        // be the profile itself.
        table.setInput(profile);
        
        // Calls already held when the view opens get a modification listener and a timer here;
        // later ones arrive through the heldCallAdded event.
        Enumeration<HeldCall> e = profile.getHeldCalls().elements();
        
        while (e.hasMoreElements()) {
            HeldCall heldCall = e.nextElement();
            
            heldCall.addHeldCallModificationListener(this);
            startHeldCallTimer(heldCall);
        }
        
        // Registration comes last so no event reaches propertyChange before the table exists; the
        // view listens to the profile for held call changes and to the core for connection status.
        profile.addProfileModificationListener(this);
        CoreProxy.getCore().addCoreModificationListener(this);
    }
    
    /**
     * Sets the visibility of the header. This visibility will be persisted
     * between sessions.
     * @param visible <code>true</code> to make the header visible
     */
    public void setHeaderVisible(boolean visible) {
        // configuerTable calls this at startup with the stored value, so the store write simply
        // re-saves the same value then.
        table.setHeaderVisible(visible);
        preferenceStore.setValue(tableShowHeaderPrefKey, visible);
    }
    
    /**
     * Checks if the header is currently visible
     * @return <code>true</code> if the header is visible, otherwise <code>false</code>
     */
    public boolean isHeaderVisible() {
        return table.isHeaderVisible();
    }
    
    /**
     * Sets the visibility of the table's grid lines. This visibility will be
     * persisted.
     * @param visible <code>true</code> to make the lines visible
     */
    public void setLinesVisible(boolean visible) {
        table.setLinesVisible(visible);
        preferenceStore.setValue(tableShowLinesPrefKey, visible);
    }
    
    /**
     * Checks if the lines are currently visible
     * @return <code>true</code> if the lines are visible, otherwise <code>false</code>
     */
    public boolean areLinesVisible() {
        return table.areLinesVisible();
    }
    
    /**
     * Sets the alternate row background currently in use by the table to the
     * specified enable state. This state will be persisted between sessions.
     * @param enabled <code>true</code> to enable the alternate row background
     */
    public void setAlternateRowBackgroundEnabled(boolean enabled) {
        // A null color turns the alternate row background off, which is also how
        // isAlternateRowBackgroundEnabled reads the state back.
        Color alternateBackgroundColor = enabled?ColorBank.ALT_LIST:null;
        
        table.setAlternatingRowColor(alternateBackgroundColor);
        preferenceStore.setValue(tableAlternateRowBackgroundPrefKey, enabled);
    }
    
    /**
     * Checks the enable state of the alternate row background
     * @return <code>true</code> if the alternate row background is enabled, otherwise <code>false</code>
     */
    public boolean isAlternateRowBackgroundEnabled() {
        // State is read from the table's current color rather than from the preference store.
        if (table.getAlternatingRowColor() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets if the columns should fit within the width of the table. The enable
     * state will be persisted between sessions.
     * @param enabled <code>true</code> to enable the fit columns feature
     */
    public void setFitColumnsEnabled(boolean enabled) {
        // Persisted like the other setters, so configuerTable restores it on the next build.
        table.setFitColumnsEnabled(enabled);
        preferenceStore.setValue(tableFitColumnsPrefKey, enabled);
    }
    
    /**
     * Checks the enable state of the fit columns feature
     * @return <code>true</code> if the fit columns feature is enabled
     */
    public boolean isFitColumnsEnabled() {
        return table.isFitColumnsEnabled();
    }
    
    /**
     * Sets the font size currently being used by the table. This font size
     * will be persisted between sessions.
     * @param fontSize The font size to be used by the table
     */
    public void setFontSize(int fontSize) {
        // Valid range is set by the table, see getFontSizeLowerLimit and getFontSizeUpperLimit.
        table.setFontSize(fontSize);
        preferenceStore.setValue(tableFontSizePrefKey, fontSize);
    }
    
    /**
     * Gets the current font size used by the table
     * @return The current font size used by the table
     */
    public int getFontSize() {
        return table.getFontSize();
    }
    
    /**
     * Gets the font size upper limit of the table.
     * @return The font size upper limit
     */
    public int getFontSizeUpperLimit() {
        return table.getFontSizeUpperLimit();
    }

    /**
     * Gets the font size lower limit of the table.
     * @return The font size lower limit
     */
    public int getFontSizeLowerLimit() {
        return table.getFontSizeLowerLimit();
    }
    
    /**
     * Sets the row height currently being used by the table. This row height
     * will be persisted between sessions.
     * @param height The desired height of all rows in the table
     */
    public void setRowHeight(int height) {
        // Applies to every row; persisted under the profile's row height key.
        table.setRowHeight(height);
        preferenceStore.setValue(tableRowHeightPrefKey, height);
    }
    
    /**
     * Gets the current height of all the rows within the table
     * @return The current height of all the rows
     */
    public int getRowHeight() {
        return table.getRowHeight();
    }
    
    /**
     * Reset the view back to its default state
     */
    public void resetToDefault() {
        //Set all the table preferences back to their default state
        preferenceStore.setValue(nameColumnIndexPrefKey, preferenceStore.getDefaultInt(nameColumnIndexPrefKey));
        // Each key is set to its registered default, so the defaults registered in buildTable and
        // configuerTable must have run before this method is reached.
        preferenceStore.setValue(numberColumnIndexPrefKey, preferenceStore.getDefaultInt(numberColumnIndexPrefKey));
        preferenceStore.setValue(noteColumnIndexPrefKey, preferenceStore.getDefaultInt(noteColumnIndexPrefKey));
        preferenceStore.setValue(durationColumnIndexPrefKey, preferenceStore.getDefaultInt(durationColumnIndexPrefKey));
        
        preferenceStore.setValue(nameColumnVisiblePrefKey, preferenceStore.getDefaultBoolean(nameColumnVisiblePrefKey));
        preferenceStore.setValue(numberColumnVisiblePrefKey, preferenceStore.getDefaultBoolean(numberColumnVisiblePrefKey));
        preferenceStore.setValue(noteColumnVisiblePrefKey, preferenceStore.getDefaultBoolean(noteColumnVisiblePrefKey));
        preferenceStore.setValue(durationColumnVisiblePrefKey, preferenceStore.getDefaultBoolean(durationColumnVisiblePrefKey));
        
        preferenceStore.setValue(nameColumnWidthPrefKey, preferenceStore.getDefaultInt(nameColumnWidthPrefKey));
        preferenceStore.setValue(numberColumnWidthPrefKey, preferenceStore.getDefaultInt(numberColumnWidthPrefKey));
        preferenceStore.setValue(noteColumnWidthPrefKey, preferenceStore.getDefaultInt(noteColumnWidthPrefKey));
        preferenceStore.setValue(durationColumnWidthPrefKey, preferenceStore.getDefaultInt(durationColumnWidthPrefKey));
        
        // Table-wide settings are reset the same way, including the font size and row height
        // defaults of 8 and 20 from configuerTable.
        preferenceStore.setValue(tableShowHeaderPrefKey, preferenceStore.getDefaultBoolean(tableShowHeaderPrefKey));
        preferenceStore.setValue(tableShowLinesPrefKey, preferenceStore.getDefaultBoolean(tableShowLinesPrefKey));
        preferenceStore.setValue(tableAlternateRowBackgroundPrefKey, preferenceStore.getDefaultBoolean(tableAlternateRowBackgroundPrefKey));
        preferenceStore.setValue(tableFitColumnsPrefKey, preferenceStore.getDefaultBoolean(tableFitColumnsPrefKey));
        preferenceStore.setValue(tableFontSizePrefKey, preferenceStore.getDefaultInt(tableFontSizePrefKey));
        preferenceStore.setValue(tableRowHeightPrefKey, preferenceStore.getDefaultInt(tableRowHeightPrefKey));
        
        // Sort column goes back to NONE and sort direction back to not reversed, per the defaults
        // in configuerTable.
        preferenceStore.setValue(sortColumnPrefKey, preferenceStore.getDefaultString(sortColumnPrefKey));
        preferenceStore.setValue(sortDirectionPrefKey, preferenceStore.getDefaultBoolean(sortDirectionPrefKey));

        //Rebuild the table with the new preferences
        table.dispose();
        // Rebuilding creates new column and table objects, which read the just-reset preferences;
        // the held call timers and listeners are kept, and their tasks use the new table through
        // the field.
        buildTable();
        configuerTable();
        table.setInput(profile);
        // Forces the parent composite to lay out the new table, since it replaced a disposed
        // child.
        parent.layout(true);
    }
    
    /**
     * Shows or hides a column and stores the flag under that column's visibility key;
     * configuerTable calls it only to hide columns stored as not visible.
     */
    public void setColumnVisible(ColumnType type, boolean visible) {
        if (visible) {
            table.showColumn(getColumnByType(type));
        } else {
            table.hideColumn(getColumnByType(type));
        }
        
        // The switch maps the column type to its per-profile visibility key.
        String preferenceKey = "";
        
        switch (type) {
            case NAME:
                preferenceKey = nameColumnVisiblePrefKey;
                break;
            case NUMBER:
                preferenceKey = numberColumnVisiblePrefKey;
                break;
            case NOTE:
                preferenceKey = noteColumnVisiblePrefKey;
                break;
            case DURATION:
                preferenceKey = durationColumnVisiblePrefKey;
                break;
            default:
                break;
        }
        
        preferenceStore.setValue(preferenceKey, visible);
    }
    
    /**
     * Visibility is read from the table rather than from the preference store.
     */
    public boolean isColumnVisible(ColumnType type) {
        return table.isColumnVisible(getColumnByType(type));
    }
    
    /**
     * Passes straight to the table; this view stores no widths here, only in the resize adapters.
     */
    public void normalizeColumns() {
        table.normalizeColumns();
    }
    
    /**
     * Set the column to use for sorting the table, specifying <code>NONE</code>
     * clears the sorting column. The new column setting will be persisted
     * between sessions.
     * @param type The type of sort column to use
     */
    public void setSortColumn(ColumnType type) {
        // getColumnByType returns null for NONE, which clears the table's sort column; the enum
        // name is stored so configuerTable can restore it.
        table.setSortingColumn(getColumnByType(type));
        preferenceStore.setValue(sortColumnPrefKey, type.toString());
    }
    
    /**
     * Set if the table should be reverse sorted. The new sort direction will be
     * persisted between sessions.
     * @param reverse <code>true</code> to reverse sort the table
     */
    public void setSortReversed(boolean reverse) {
        table.setReverseSort(reverse);
        preferenceStore.setValue(sortDirectionPrefKey, reverse);
    }
    
    /**
     * Refresh re-reads all held calls through the content provider, so the new call appears; the
     * listener lets its note and caller ID updates reach propertyChange.
     */
    private void addHeldCall(HeldCall heldCall) {
        table.refresh();
        heldCall.addHeldCallModificationListener(this);
        startHeldCallTimer(heldCall);
    }
    
    /**
     * The timer is stopped first so its task does not keep refreshing a row for a call the refresh
     * is about to drop.
     */
    private void removeHeldCall(String id) {
        stopHeldCallTimer(id);
        table.refresh();
    }
    
    /**
     * Delay 0 and period 1000 ms refresh the row at once and then every second, which keeps the
     * duration text counting.
     */
    private void startHeldCallTimer(HeldCall heldCall) {
        if (!heldCallTableTimers.containsKey(heldCall.getId())) {
            Timer timer = new Timer();
            heldCallTableTimers.put(heldCall.getId(), timer);
            timer.schedule(new HeldCallTimerTask(heldCall), 0, 1000);
        }
    }

    /**
     * Unknown IDs are ignored, so stopping a call that never had a timer is harmless.
     */
    private void stopHeldCallTimer(String id) {
        Timer heldCallTableTimer = null;
        
        if ((heldCallTableTimer = heldCallTableTimers.get(id)) != null) {
            heldCallTableTimer.cancel();
            heldCallTableTimers.remove(id);
        }
    }
    
    /**
     * Each Timer's background thread ends on cancel; the map is replaced rather than cleared, so
     * later startHeldCallTimer calls begin from empty.
     */
    private void stopAllHeldCallTimers() {
        Enumeration<Timer> e = heldCallTableTimers.elements();
        
        while (e.hasMoreElements()) {
            e.nextElement().cancel();
        }

        heldCallTableTimers = new Hashtable<String, Timer>();
    }
    
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Events may come from non-UI threads; syncExec runs the handling on the UI thread and
        // blocks the caller until the table work is done.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                // On disconnect all timers stop and the table is refreshed; held call listeners
                // are left in place.
                if (event.getProperty().equals("connectionStatusChange") &&
                    event.getNewValue() == Profile.ConnectionStatus.DISCONNECTED) {
                    
                    stopAllHeldCallTimers();
                    table.refresh();
                } else if (event.getProperty().equals("heldCallAdded")) {
                    // For heldCallAdded the new value is the HeldCall itself, while
                    // heldCallRemoved below carries only the call ID as the old value.
                    addHeldCall((HeldCall)event.getNewValue());
                } else if (event.getProperty().equals("heldCallRemoved")) {
                    removeHeldCall((String)event.getOldValue());
                } else if (event.getProperty().equals("noteUpdated") ||
                           event.getProperty().equals("callerIdUpdated")) {
                    
                    // Note and caller ID events come from a HeldCall listener, so the event source
                    // is the call and only its row is redrawn.
                    table.refreshItem((HeldCall)event.getSource());
                }
            }
        });
    }
    
    @Override
    public void dispose() {
        // Timers are stopped before the profile check, so they end even when createPartControl
        // returned early.
        stopAllHeldCallTimers();
        
        if (profile == null) {
            return;
        }
        
        // Listeners are removed from the calls currently in the profile, matching the ones added
        // in createPartControl and addHeldCall for calls still held.
        Enumeration<HeldCall> e = profile.getHeldCalls().elements();

        while (e.hasMoreElements()) {
            HeldCall heldCall = e.nextElement();
            
            heldCall.removeHeldCallModificationListener(this);
        }
        
        profile.removeProfileModificationListener(this);
        CoreProxy.getCore().removeCoreModificationListener(this);
        clipboard.dispose();
    }
    
    @Override
    public void setFocus() {
        // The table is null when no profile was found, and its SWT widget may already be disposed
        // during shutdown.
        if (table != null && !table.getViewer().getTable().isDisposed()) {
            table.getViewer().getTable().setFocus();
        }
    }
    
    private void buildTable() {
        // Rows are the values of the profile's held call map, so row order comes from the sort
        // column, not from the map.
        IStructuredContentProvider contentProvider = new IStructuredContentProvider() {            
            @Override
            public Object[] getElements(Object inputElement) {                
                return ((Profile)inputElement).getHeldCalls().values().toArray();
            }
            
            @Override
            public void dispose() {                 
            }
            
            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {              
            }
        };

        CustomTableSelectionAdapter selectionAdapter = new CustomTableSelectionAdapter() {
            public void doubleClicked(Object obj,int mouseButton) {
                // Only the first mouse button acts; the held call is transferred from hold to the
                // profile's selected originating extension, and nothing happens when none is
                // selected.
                if (mouseButton == 1) {
                    HeldCall heldCall = (HeldCall)obj;
                    Extension selectedOriginatingExtension = profile.getSelectedOriginatingExtension();
    
                    if (selectedOriginatingExtension != null) {
                        profile.transferAction(heldCall.getId(), "hold", selectedOriginatingExtension.getExtension(), "extension", selectedOriginatingExtension.getExtension(), false);
                    }
                }
            }
        };

        CustomTableColumnReorderAdapter columnReorderAdapter = new CustomTableColumnReorderAdapter() {
            // Saves each column's new position under its index key, so configuerTable rebuilds the
            // same order; for example, dragging the duration column first stores 0 for duration
            // and shifts the others to 1, 2 and 3.
            public void columnsReorderd(CustomTableColumn[] newColumnOrder) {
                for (int i=0; i<newColumnOrder.length; i++) {
                    if (newColumnOrder[i] == nameColumn) {
                        preferenceStore.setValue(nameColumnIndexPrefKey, i);
                    } else if (newColumnOrder[i] == numberColumn) {
                        preferenceStore.setValue(numberColumnIndexPrefKey, i);
                    } else if (newColumnOrder[i] == noteColumn) {
                        preferenceStore.setValue(noteColumnIndexPrefKey, i);
                    } else if (newColumnOrder[i] == durationColumn) {
                        preferenceStore.setValue(durationColumnIndexPrefKey, i);
                    }
                }
            }
        };
        
        CustomTableDropAdapter dropAdapter = new CustomTableDropAdapter() {
            public void drop(TransferData transfer, Object obj, Object dropObject) {
                // Each branch checks both the transfer type and the dropped object's class before
                // casting, so a mismatched drop is ignored.
                if (CallTransfer.getInstance().isSupportedType(transfer) && dropObject instanceof Call) {                    
                    Call call = (Call)dropObject;
                    
                    // Calls already on hold are ignored without a warning.
                    if (!call.isOnHold()) {
                        Extension selectedOriginatingExtension = null;

                        // Profiles are compared by name; the transfer uses the call's linked
                        // channel ID, moving it from its extension to hold.
                        if (call.getExtension().getProfile().getName().equals(profile.getName()) &&
                            (selectedOriginatingExtension = profile.getSelectedOriginatingExtension()) != null) {
                            
                            profile.transferAction(call.getLinkedChannelId(), "extension", call.getExtension().getExtension(),
                                                            "hold", selectedOriginatingExtension.getExtension(), false);
                        } else {
                            // The same warning is shown when no originating extension is selected,
                            // since both conditions share this branch.
                            MessageDialog.openWarning(Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
                                                      Messages.HeldCallTable_cannot_perform_action_title,  
                                                      Messages.HeldCallTable_cannot_hold_calls_across_profiles);
                        }
                    }
                } else if (QueueCallTransfer.getInstance().isSupportedType(transfer) && dropObject instanceof Queue.QueueChannel) {
                    Queue.QueueChannel queueCall = (Queue.QueueChannel)dropObject;
                    Extension selectedOriginatingExtension = null;

                    if (queueCall.queue.getProfile().getName().equals(profile.getName()) &&
                        (selectedOriginatingExtension = profile.getSelectedOriginatingExtension()) != null) {
                        
                        // A queued caller is moved from its queue, named by the queue's name, to
                        // hold.
                        profile.transferAction(queueCall.id, "queue", queueCall.queue.getName(),
                                                        "hold", selectedOriginatingExtension.getExtension(), false);
                        
                    } else {
                        MessageDialog.openWarning(Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
                                                  Messages.HeldCallTable_cannot_perform_action_title,  
                                                  Messages.HeldCallTable_cannot_hold_calls_across_profiles);
                    }
                } else if (MeetMeUserCallTransfer.getInstance().isSupportedType(transfer) && dropObject instanceof MeetMeRoom.MeetMeUser) {
                    MeetMeRoom.MeetMeUser user = (MeetMeRoom.MeetMeUser)dropObject;
                    Extension selectedOriginatingExtension = null;
                    
                    if (user.room.getProfile().getName().equals(profile.getName()) &&
                        (selectedOriginatingExtension = profile.getSelectedOriginatingExtension()) != null) {
                        
                        // A conference user is moved from the room, named by its number, to hold
                        // using the user's channel ID.
                        profile.transferAction(user.channelId, "meetMeRoom", user.room.getNumber(),
                                                        "hold", selectedOriginatingExtension.getExtension(), false);
                    } else {
                        MessageDialog.openWarning(Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
                                                  Messages.HeldCallTable_cannot_perform_action_title,  
                                                  Messages.HeldCallTable_cannot_hold_calls_across_profiles);
                    }
                }
            }
        };
        
        CustomTableDragAdapter dragAdapter = new CustomTableDragAdapter() {
            // Every row can be dragged, and the dragged object is the HeldCall itself, carried as
            // a HeldCallTransfer.
            public boolean canDrag(Object obj) {
                return true;
            }
            
            public Object getDragObject(Object obj) {
                return obj;
            }
            
            public Image getDragImage(Object obj) {
                // The drag image is a picture of the whole row under the cursor.
                return table.getRowImage(obj);
            }

            public Point getDragImageOffset(Object obj, Image image) {
                Table t = table.getViewer().getTable();
                Point cursorLocation = t.toControl(t.getDisplay().getCursorLocation());
                int headerHight = t.getHeaderHeight();
                
                // Horizontal offset is the cursor x. Vertical offset is the cursor's position
                // inside its row, measured below the header.
                return new Point(cursorLocation.x, (cursorLocation.y - headerHight) % image.getImageData().height);
            }

            public ByteArrayTransfer getTransferType(Object obj) {
                return HeldCallTransfer.getInstance();
            }
        };
                
        // A temporary GC on the shell measures text in its font and is disposed right after to
        // free its native resources.
        GC tempSizeGC = new GC(getSite().getShell());
        //Wide enough for the longer of a sample duration and the header label, plus 20 pixels
        int durationWidth = Math.max(tempSizeGC.textExtent("00:00:00").x, tempSizeGC.textExtent(Messages.HeldCallTable_duration_label).x) + 20;
        tempSizeGC.dispose();
         
        // Width defaults are registered here, before the columns read them; the duration default
        // comes from the measured text, while the others are 100 pixels.
        preferenceStore.setDefault(nameColumnWidthPrefKey, 100);
        preferenceStore.setDefault(numberColumnWidthPrefKey, 100);
        preferenceStore.setDefault(noteColumnWidthPrefKey, 100);
        preferenceStore.setDefault(durationColumnWidthPrefKey, durationWidth);
        
        // contains tells whether a user value is stored; otherwise the just-registered default is
        // used.
        int width = preferenceStore.contains(nameColumnWidthPrefKey) ? preferenceStore.getInt(nameColumnWidthPrefKey) : preferenceStore.getDefaultInt(nameColumnWidthPrefKey);
        nameColumn = new CustomTableTextColumn(Messages.HelCallView_caller_id_name_label, width, true, true, false, 5, false) {
            public String getText(Object obj) {
                return ((HeldCall)obj).getName();
            }
            
            // Case-insensitive name order; reverse swaps the operands rather than negating the
            // result.
            public int compareObjectOnSort(Object obj1, Object obj2, boolean reverse) {
                HeldCall heldCall1 = (HeldCall)obj1;
                HeldCall heldCall2 = (HeldCall)obj2;
                
                if (reverse) {
                    return heldCall2.getName().compareToIgnoreCase(heldCall1.getName());
                } else {
                    return heldCall1.getName().compareToIgnoreCase(heldCall2.getName());
                }
            }
        };
        // Header clicks cycle: another or no sort column goes to ascending on this column,
        // ascending goes to reversed, and reversed clears sorting with NONE.
        nameColumn.addHeaderSelectionAdapter(new CustomTableHeaderSelectionAdapter() {
            @Override
            public void headerSelected() {
                if (table.getSortingColumn() == nameColumn && table.isSortReversed()) {
                    setSortColumn(ColumnType.NONE);
                } else if (table.getSortingColumn() == nameColumn && !table.isSortReversed()) {
                    setSortReversed(true);
                } else {
                    setSortColumn(ColumnType.NAME);
                    setSortReversed(false);
                }
            }
        });
        // Each width change is stored straight away under this column's per-profile key.
        nameColumn.addResizeAdapter(new CustomTableColumnResizeAdapter() {
            public void columnResized(int width) {
                preferenceStore.setValue(nameColumnWidthPrefKey, width);
            }
        });
        // Button 3 is the right mouse button and opens the copy menu for this cell.
        nameColumn.addSelectionAdapter(new CustomTableSelectionAdapter() {
            public void clicked(Object obj,int mouseButton) {
                if (mouseButton == 3) {
                    openTextCopyMenu(nameColumn, obj);
                }
            }
        });
        // All four columns share one drag adapter and one drop adapter, so dragging or dropping on
        // any cell behaves the same.
        nameColumn.setDragAdapter(dragAdapter);
        nameColumn.setDropAdapter(dropAdapter);
        
        width = preferenceStore.contains(numberColumnWidthPrefKey) ? preferenceStore.getInt(numberColumnWidthPrefKey) : preferenceStore.getDefaultInt(numberColumnWidthPrefKey);
        numberColumn = new CustomTableTextColumn(Messages.HelCallView_caller_id_number_label, width, true, true, false, 5, false) {
            public String getText(Object obj) {
                // Display shows the masked number, but compareObjectOnSort below orders by the raw
                // number.
                return Utilities.maskPhoneNumber(((HeldCall)obj).getNumber());
            }
            
            public int compareObjectOnSort(Object obj1, Object obj2, boolean reverse) {
                HeldCall heldCall1 = (HeldCall)obj1;
                HeldCall heldCall2 = (HeldCall)obj2;
                
                if (reverse) {
                    return heldCall2.getNumber().compareToIgnoreCase(heldCall1.getNumber());
                } else {
                    return heldCall1.getNumber().compareToIgnoreCase(heldCall2.getNumber());
                }
            }
        };
        numberColumn.addHeaderSelectionAdapter(new CustomTableHeaderSelectionAdapter() {
            @Override
            public void headerSelected() {
                if (table.getSortingColumn() == numberColumn && table.isSortReversed()) {
                    setSortColumn(ColumnType.NONE);
                } else if (table.getSortingColumn() == numberColumn && !table.isSortReversed()) {
                    setSortReversed(true);
                } else {
                    setSortColumn(ColumnType.NUMBER);
                    setSortReversed(false);
                }
            }
        });
        numberColumn.addResizeAdapter(new CustomTableColumnResizeAdapter() {
            public void columnResized(int width) {
                preferenceStore.setValue(numberColumnWidthPrefKey, width);
            }
        });
        numberColumn.addSelectionAdapter(new CustomTableSelectionAdapter() {
            public void clicked(Object obj,int mouseButton) {
                if (mouseButton == 3) {
                    openTextCopyMenu(numberColumn, obj);
                }
            }
        });
        numberColumn.setDragAdapter(dragAdapter);
        numberColumn.setDropAdapter(dropAdapter);
        
        width = preferenceStore.contains(noteColumnWidthPrefKey) ? preferenceStore.getInt(noteColumnWidthPrefKey) : preferenceStore.getDefaultInt(noteColumnWidthPrefKey);
        // Unlike the other columns, this one has an edit adapter and passes true for its third and
        // last flags.
        noteColumn = new CustomTableTextColumn(Messages.HeldCallTable_note_label, width, true, true, true, 5, true) {
            public String getText(Object obj) {
                return ((HeldCall)obj).getNote();
            }
            
            public int compareObjectOnSort(Object obj1, Object obj2, boolean reverse) {
                HeldCall heldCall1 = (HeldCall)obj1;
                HeldCall heldCall2 = (HeldCall)obj2;
                
                if (reverse) {
                    return heldCall2.getNote().compareToIgnoreCase(heldCall1.getNote());
                } else {
                    return heldCall1.getNote().compareToIgnoreCase(heldCall2.getNote());
                }
            }
        };
        noteColumn.addHeaderSelectionAdapter(new CustomTableHeaderSelectionAdapter() {
            @Override
            public void headerSelected() {
                if (table.getSortingColumn() == noteColumn && table.isSortReversed()) {
                    setSortColumn(ColumnType.NONE);
                } else if (table.getSortingColumn() == noteColumn && !table.isSortReversed()) {
                    setSortReversed(true);
                } else {
                    setSortColumn(ColumnType.NOTE);
                    setSortReversed(false);
                }
            }
        });
        // Edits are sent to the profile with the text trimmed; if no originating extension is
        // selected the edit is not sent.
        noteColumn.addEditAdapter(new CustomTableTextEditAdapter() {
            public void edited(Object obj, String text) {
                HeldCall heldCall = (HeldCall)obj;
                Extension selectedOriginatingExtension = null;
                
                if ((selectedOriginatingExtension = profile.getSelectedOriginatingExtension()) != null) {
                    profile.setHeldCallNoteAction(heldCall.getId(), selectedOriginatingExtension.getExtension(), text.trim());
                }
            }
        });
        noteColumn.addResizeAdapter(new CustomTableColumnResizeAdapter() {
            public void columnResized(int width) {
                preferenceStore.setValue(noteColumnWidthPrefKey, width);
            }
        });
        noteColumn.addSelectionAdapter(new CustomTableSelectionAdapter() {
            public void clicked(Object obj,int mouseButton) {
                if (mouseButton == 3) {
                    openTextCopyMenu(noteColumn, obj);
                }
            }
        });
        noteColumn.setDragAdapter(dragAdapter);
        noteColumn.setDropAdapter(dropAdapter);
        
        width = preferenceStore.contains(durationColumnWidthPrefKey) ? preferenceStore.getInt(durationColumnWidthPrefKey) : preferenceStore.getDefaultInt(durationColumnWidthPrefKey);
        // Unlike the other columns, this one passes false as its first flag.
        durationColumn = new CustomTableTextColumn(Messages.HeldCallTable_duration_label, width, false, true, false, 5, false) {
            public String getText(Object obj) {
                // Elapsed whole seconds since the call was held, as a positive value.
                return Utilities.parseTime(Math.abs((((HeldCall)obj).getTimeHeld() - new Date().getTime())/1000L));
            }
            
            // Sorts on the hold start time, not the shown text. Unreversed, a later hold time
            // sorts first: calls held at 5000 ms and 1000 ms compare as 1000 to 5000, giving a
            // negative result, so the shorter hold comes first.
            public int compareObjectOnSort(Object obj1, Object obj2, boolean reverse) {
                HeldCall heldCall1 = (HeldCall)obj1;
                HeldCall heldCall2 = (HeldCall)obj2;
                
                if (reverse) {
                    return new Long(heldCall1.getTimeHeld()).compareTo(new Long(heldCall2.getTimeHeld()));
                } else {
                    return new Long(heldCall2.getTimeHeld()).compareTo(new Long(heldCall1.getTimeHeld()));
                }
            }
        };
        // Same three-step header click cycle as the other columns, using DURATION.
        durationColumn.addHeaderSelectionAdapter(new CustomTableHeaderSelectionAdapter() {
            @Override
            public void headerSelected() {
                if (table.getSortingColumn() == durationColumn && table.isSortReversed()) {
                    setSortColumn(ColumnType.NONE);
                } else if (table.getSortingColumn() == durationColumn && !table.isSortReversed()) {
                    setSortReversed(true);
                } else {
                    setSortColumn(ColumnType.DURATION);
                    setSortReversed(false);
                }
            }
        });
        // Persisted so a user-set width replaces the measured default next time.
        durationColumn.addResizeAdapter(new CustomTableColumnResizeAdapter() {
            public void columnResized(int width) {
                preferenceStore.setValue(durationColumnWidthPrefKey, width);
            }
        });
        // The copied cell text is the duration as rendered at the moment the menu item is picked.
        durationColumn.addSelectionAdapter(new CustomTableSelectionAdapter() {
            public void clicked(Object obj,int mouseButton) {
                if (mouseButton == 3) {
                    openTextCopyMenu(durationColumn, obj);
                }
            }
        });
        durationColumn.setDragAdapter(dragAdapter);
        durationColumn.setDropAdapter(dropAdapter);

        
        // On macOS the table takes SWT.MULTI and selection is enabled; elsewhere it is single
        // selection with selection disabled. Both use the same highlight color.
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            table = new CustomTable(parent, SWT.NONE, SWT.FULL_SELECTION | SWT.MULTI, contentProvider);
            table.setSelectionEnabled(true);
            table.setHighlightColor(ColorBank.HIGHLIGHT_LIST);
        } else {
            table = new CustomTable(parent, SWT.NONE, SWT.FULL_SELECTION, contentProvider);
            table.setSelectionEnabled(false);
            table.setHighlightColor(ColorBank.HIGHLIGHT_LIST);
        }

        // The double-click handler is attached to the whole table, not to one column.
        table.addSelectionAdapter(selectionAdapter);
        table.addColumnReorderAdapter(columnReorderAdapter);
        // Rows leave only as held calls and accept only regular calls, queued callers and
        // conference users, matching the three drop branches.
        table.setDragSupport(new Transfer[] {HeldCallTransfer.getInstance()});
        table.setDropSupport(new Transfer[] {CallTransfer.getInstance(),
                                             QueueCallTransfer.getInstance(),
                                             MeetMeUserCallTransfer.getInstance()}, dropAdapter);
    }
    
    private void configuerTable() {
        // Default positions put the columns in name, number, note, duration order, indices 0 to 3.
        preferenceStore.setDefault(nameColumnIndexPrefKey, 0);
        preferenceStore.setDefault(numberColumnIndexPrefKey, 1);
        preferenceStore.setDefault(noteColumnIndexPrefKey, 2);
        preferenceStore.setDefault(durationColumnIndexPrefKey, 3);
        
        preferenceStore.setDefault(nameColumnVisiblePrefKey, true);
        preferenceStore.setDefault(numberColumnVisiblePrefKey, true);        
        preferenceStore.setDefault(noteColumnVisiblePrefKey, true);
        preferenceStore.setDefault(durationColumnVisiblePrefKey, true);
        
        preferenceStore.setDefault(tableShowHeaderPrefKey, true);
        preferenceStore.setDefault(tableShowLinesPrefKey, false);
        preferenceStore.setDefault(tableAlternateRowBackgroundPrefKey, true);
        preferenceStore.setDefault(tableFitColumnsPrefKey, true);
        preferenceStore.setDefault(tableFontSizePrefKey, 8);
        preferenceStore.setDefault(tableRowHeightPrefKey, 20);
        
        preferenceStore.setDefault(sortColumnPrefKey, ColumnType.NONE.toString());
        preferenceStore.setDefault(sortDirectionPrefKey, false);
                
        // The array has exactly four slots, so every stored index must be 0 to 3; each column is
        // placed at its stored position.
        CustomTableColumn[] orderdColumnSet = new CustomTableColumn[4];
        
        orderdColumnSet[preferenceStore.contains(nameColumnIndexPrefKey) ? preferenceStore.getInt(nameColumnIndexPrefKey) : preferenceStore.getDefaultInt(nameColumnIndexPrefKey)] = nameColumn;
        orderdColumnSet[preferenceStore.contains(numberColumnIndexPrefKey) ? preferenceStore.getInt(numberColumnIndexPrefKey) : preferenceStore.getDefaultInt(numberColumnIndexPrefKey)] = numberColumn;
        orderdColumnSet[preferenceStore.contains(noteColumnIndexPrefKey) ? preferenceStore.getInt(noteColumnIndexPrefKey) : preferenceStore.getDefaultInt(noteColumnIndexPrefKey)] = noteColumn;
        orderdColumnSet[preferenceStore.contains(durationColumnIndexPrefKey) ? preferenceStore.getInt(durationColumnIndexPrefKey) : preferenceStore.getDefaultInt(durationColumnIndexPrefKey)] = durationColumn;
        
        table.setColumns(orderdColumnSet);
        
        // New columns are shown unless their stored flag is false, so only hiding needs a call
        // here.
        if (!(preferenceStore.contains(nameColumnVisiblePrefKey) ? preferenceStore.getBoolean(nameColumnVisiblePrefKey) : preferenceStore.getDefaultBoolean(nameColumnVisiblePrefKey))) {
            setColumnVisible(ColumnType.NAME, false);
        }
        
        if (!(preferenceStore.contains(numberColumnVisiblePrefKey) ? preferenceStore.getBoolean(numberColumnVisiblePrefKey) : preferenceStore.getDefaultBoolean(numberColumnVisiblePrefKey))) {
            setColumnVisible(ColumnType.NUMBER, false);
        }

        if (!(preferenceStore.contains(noteColumnVisiblePrefKey) ? preferenceStore.getBoolean(noteColumnVisiblePrefKey) : preferenceStore.getDefaultBoolean(noteColumnVisiblePrefKey))) {
            setColumnVisible(ColumnType.NOTE, false);
        }

        if (!(preferenceStore.contains(durationColumnVisiblePrefKey) ? preferenceStore.getBoolean(durationColumnVisiblePrefKey) : preferenceStore.getDefaultBoolean(durationColumnVisiblePrefKey))) {
            setColumnVisible(ColumnType.DURATION, false);
        }
        
        // The stored string is converted back with valueOf, restoring the sort column or NONE.
        setSortColumn(ColumnType.valueOf(preferenceStore.contains(sortColumnPrefKey) ? preferenceStore.getString(sortColumnPrefKey) : preferenceStore.getDefaultString(sortColumnPrefKey)));
        setSortReversed(preferenceStore.contains(sortDirectionPrefKey) ? preferenceStore.getBoolean(sortDirectionPrefKey) : preferenceStore.getDefaultBoolean(sortDirectionPrefKey));
        
        // Each setter applies the stored or default value to the table and writes it back to the
        // store.
        setHeaderVisible(preferenceStore.contains(tableShowHeaderPrefKey) ? preferenceStore.getBoolean(tableShowHeaderPrefKey) : preferenceStore.getDefaultBoolean(tableShowHeaderPrefKey));
        setLinesVisible(preferenceStore.contains(tableShowLinesPrefKey) ? preferenceStore.getBoolean(tableShowLinesPrefKey) : preferenceStore.getDefaultBoolean(tableShowLinesPrefKey));
        setAlternateRowBackgroundEnabled(preferenceStore.contains(tableAlternateRowBackgroundPrefKey) ? preferenceStore.getBoolean(tableAlternateRowBackgroundPrefKey) : preferenceStore.getDefaultBoolean(tableAlternateRowBackgroundPrefKey));
        setFitColumnsEnabled(preferenceStore.contains(tableFitColumnsPrefKey) ? preferenceStore.getBoolean(tableFitColumnsPrefKey) : preferenceStore.getDefaultBoolean(tableFitColumnsPrefKey));
        setFontSize(preferenceStore.contains(tableFontSizePrefKey) ? preferenceStore.getInt(tableFontSizePrefKey) : preferenceStore.getDefaultInt(tableFontSizePrefKey));
        setRowHeight(preferenceStore.contains(tableRowHeightPrefKey) ? preferenceStore.getInt(tableRowHeightPrefKey) : preferenceStore.getDefaultInt(tableRowHeightPrefKey));
    }
    
    private void initilizePrefrenceKeys() {
        // Each key is a fixed setting name, a dot and the profile name; a profile named P gives
        // NameColumnIndex.P.
        nameColumnIndexPrefKey = new StringBuilder("NameColumnIndex.").append(profile.getName()).toString();
        numberColumnIndexPrefKey = new StringBuilder("NumberColumnIndex.").append(profile.getName()).toString();
        noteColumnIndexPrefKey = new StringBuilder("NoteColumnIndex.").append(profile.getName()).toString();
        durationColumnIndexPrefKey = new StringBuilder("DurationColumnIndex.").append(profile.getName()).toString();
        nameColumnVisiblePrefKey = new StringBuilder("NameColumnVisible.").append(profile.getName()).toString();
        numberColumnVisiblePrefKey = new StringBuilder("NumberColumnVisible.").append(profile.getName()).toString();
        noteColumnVisiblePrefKey = new StringBuilder("NoteColumnVisible.").append(profile.getName()).toString();
        durationColumnVisiblePrefKey = new StringBuilder("DurationColumnVisible.").append(profile.getName()).toString();
        nameColumnWidthPrefKey = new StringBuilder("NameColumnWidth.").append(profile.getName()).toString();
        numberColumnWidthPrefKey = new StringBuilder("NumberColumnWidth.").append(profile.getName()).toString();
        noteColumnWidthPrefKey = new StringBuilder("NoteColumnWidth.").append(profile.getName()).toString();
        durationColumnWidthPrefKey = new StringBuilder("DurationColumnWidth.").append(profile.getName()).toString();
        tableShowHeaderPrefKey = new StringBuilder("TableShowHeader.").append(profile.getName()).toString();
        tableShowLinesPrefKey = new StringBuilder("TableShowLines.").append(profile.getName()).toString();
        tableAlternateRowBackgroundPrefKey = new StringBuilder("TableAlternateRowBackground.").append(profile.getName()).toString();
        tableFitColumnsPrefKey = new StringBuilder("TableFitColumns.").append(profile.getName()).toString();
        tableFontSizePrefKey = new StringBuilder("TableFontSize.").append(profile.getName()).toString();
        tableRowHeightPrefKey = new StringBuilder("TableRowHeight.").append(profile.getName()).toString();
        sortColumnPrefKey = new StringBuilder("TableSortColumn.").append(profile.getName()).toString();
        sortDirectionPrefKey = new StringBuilder("TableSortReversed.").append(profile.getName()).toString();
    }
    
    private void openTextCopyMenu(final CustomTableTextColumn column, final Object obj) {
        // A temporary shell is the menu's parent; it is disposed once the menu closes.
        Shell s = new Shell(table.getViewer().getTable().getDisplay());
        Menu m = new Menu(s, SWT.POP_UP);
        
        MenuItem copyCell = new MenuItem(m, SWT.PUSH);
        copyCell.setText(Messages.HeldCallView_copy_cell_label);
        copyCell.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Copies only the clicked cell's text as plain text, using the column's own
                // getText.
                clipboard.setContents(new Object[] {column.getText(obj)}, new Transfer[] {TextTransfer.getInstance()});
            };
        });
        
        MenuItem copyRow = new MenuItem(m, SWT.PUSH);
        copyRow.setText(Messages.HeldCallView_copy_row_label);
        copyRow.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Builds name:text pairs for each visible text column in the table's current
                // order. Two visible columns with headers A and B and cell texts x and y give A:x
                // B:y after the trailing space is trimmed.
                String text = "";
                CustomTableColumn[] columns = table.getColumns();
                
                for (int i=0; i<columns.length; i++) {
                    if (columns[i] instanceof CustomTableTextColumn && table.isColumnVisible(columns[i])) {
                        CustomTableTextColumn textColumn = (CustomTableTextColumn)columns[i];
                        
                        text += textColumn.getName() + ":" + textColumn.getText(obj) + " ";
                    }
                }
                
                clipboard.setContents(new Object[] {text.trim()}, new Transfer[] {TextTransfer.getInstance()});
            };
        });
        
        // Hidden comes before the chosen item's selection, so the shell goes after both.
        m.addMenuListener(new MenuAdapter() {
            // asyncExec defers the shell's disposal until the pending selection event for the
            // chosen item has run.
            public void menuHidden(MenuEvent event) {
                event.display.asyncExec(new Runnable() {
                    public void run() {
                        s.dispose();
                    }
                });
            }
        });
       
        // The menu opens at the cursor and returns without waiting for a choice.
        m.setVisible(true);
    }
    
    /**
     * NONE and any other value return null.
     */
    private CustomTableColumn getColumnByType(ColumnType type) {
        switch (type) {
            case NAME:
                return nameColumn;
            case NUMBER:
                return numberColumn;
            case NOTE:
                return noteColumn;
            case DURATION:
                return durationColumn;
            default:
                return null;
        }
    }
    
    /**
     * Runs on its Timer's background thread, so it cannot touch widgets directly.
     */
    private class HeldCallTimerTask extends TimerTask {
        private HeldCall heldCall = null;
        
        public HeldCallTimerTask(HeldCall heldCall) {
            this.heldCall = heldCall;
        }
        
        public void run() {
            // asyncExec moves the row refresh to the UI thread without blocking the timer; the
            // disposed check covers ticks that run after the table widget is gone.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    if (!table.getViewer().getTable().isDisposed()) {
                        table.refreshItem(heldCall);
                    }
                }
            });
            
        }
    }
    
}
