/*
 * Drives the held calls views opened by the workbench through their real widgets, and checks what
 * the test server receives and what is persisted. The tests share one workbench, server and
 * preference store, so state carries over: held calls added by earlier tests stay in the Main
 * view, and settings saved by one test are seen by the next. NAME_ASCENDING fixes the run order,
 * so whenTheServerGoesAway, which destroys the server, runs last. Rows are compared as name|masked
 * number|note strings.
 */
package com.evleren.operatorpanel.heldcallsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.CallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.HeldCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.MeetMeUserCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.QueueCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.model.Call;
import com.evleren.operatorpanel.connectioncoreplugin.model.CoreProxy;
import com.evleren.operatorpanel.connectioncoreplugin.model.Extension;
import com.evleren.operatorpanel.connectioncoreplugin.model.MeetMeRoom;
import com.evleren.operatorpanel.connectioncoreplugin.model.Queue;
import com.evleren.operatorpanel.connectioncoreplugin.model.Utilities;
import com.evleren.operatorpanel.heldcallsplugin.views.HeldCallsView;
import com.evleren.operatorpanel.heldcallsplugin.views.HeldCallsView.ColumnType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SwtCallable;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The held calls view as the program opens it, against the telephony stand-in. The stand-in is
 * stopped by the last test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeldCallsViewTest extends WorkbenchTestCase {
    
    @Test
    public void showsTheProfilesHeldCallsWithTickingDurations() throws Exception {
        HeldCallsView view = held("11", "Alice");
        assertEquals("Held Calls (Main)", ui(() -> view.getPartName()));
        // Column 3 is the duration. The row index is found afresh on each call rather than fixed
        // once.
        SwtCallable<String, Exception> duration = () -> table(view).getViewer().getTable().getItem(rows(view).indexOf("Alice|***0011|")).getText(3);
        String first = ui(duration);
        // A call just put on hold shows a duration under ten seconds, such as 00:00:03.
        assertTrue(first, first.matches("00:00:0\\d"));
        // Passes once the timer has rewritten the cell with a later value.
        waitFor("the duration to tick", () -> !duration.call().equals(first));
    }
    
    @Test
    public void unknownProfileLogsAnErrorAndBuildsNothing() throws Exception {
        // Collects the messages logged while the view opens; the listener is removed afterwards so
        // later logging doesn't add to this list.
        List<String> errors = new ArrayList<String>();
        ILogListener listener = (status, plugin) -> errors.add(status.getMessage());
        Activator.getDefault().getLog().addLogListener(listener);
        ui(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            // No profile is called Nobody, so the view builds no table. It is hidden again so it
            // doesn't stay open for later tests.
            HeldCallsView view = (HeldCallsView)page.showView(Perspective.HELD_CALLS_VIEW_ID, "Nobody", IWorkbenchPage.VIEW_ACTIVATE);
            assertNull(table(view));
            page.hideView(view);
            return null;
        });
        Activator.getDefault().getLog().removeLogListener(listener);
        assertEquals(List.of("Could not find associated profile"), errors);
    }
    
    @Test
    public void serverEventsAddChangeAndRemoveRows() throws Exception {
        HeldCallsView view = held("21", "Bob");
        // A caller id event changes the name and number of call 21 in its row; a hangup then
        // removes that row.
        serverDoes("callerid 21 5550099 Robert");
        waitFor("the new caller id", () -> rows(view).contains("Robert|***0099|"));
        serverDoes("hangup 21");
        waitFor("the row to go", () -> !rows(view).contains("Robert|***0099|"));
    }
    
    @Test
    public void doubleClickTakesACallOffHoldToTheOriginatingExtension() throws Exception {
        // The held call shows in both the Main and Other views.
        serverDoes("hold 31 5550031 Carol");
        waitFor("Carol's row", () -> rows(view("Other")).contains("Carol|***0031|") && rows(view("Main")).contains("Carol|***0031|"));
        // Other has no originating extension: nothing is sent.
        mouse(view("Other"), "Carol", 0, SWT.MouseDoubleClick, 1);
        // A right-button double-click is expected to send nothing. The single expected line below
        // shows that only the left double-click on Main reached the server.
        mouse(view("Main"), "Carol", 0, SWT.MouseDoubleClick, 3);
        mouse(view("Main"), "Carol", 0, SWT.MouseDoubleClick, 1);
        waitFor("the row to go", () -> !rows(view("Main")).contains("Carol|***0031|"));
        assertEquals(List.of("got transfer\t31\thold\t201\textension\t201\tfalse"), serverGot("\t31\t"));
    }
    
    @Test
    public void droppedCallsArePutOnHoldOrWarnedAbout() throws Exception {
        // Calls from Main's own extension, queue and MeetMe room are dropped. Each resulting row
        // names its source, such as extension 202||, with an empty number and note.
        Extension own = new Extension(CoreProxy.getCore().getProfile("Main"), "202");
        Extension other = new Extension(CoreProxy.getCore().getProfile("Other"), "302");
        drop(view("Main"), CallTransfer.getInstance(), new Call(own, "41", false));
        drop(view("Main"), QueueCallTransfer.getInstance(), new Queue.QueueChannel(new Queue(own.getProfile(), "Sales"), "42"));
        drop(view("Main"), MeetMeUserCallTransfer.getInstance(), new MeetMeRoom.MeetMeUser(new MeetMeRoom(own.getProfile(), "300"), "43"));
        waitFor("the dropped calls' rows", () -> rows(view("Main")).containsAll(List.of("extension 202||", "queue Sales||", "meetMeRoom 300||")));
        // Only the first drop's transfer line is checked here; it moves call 41 from extension 202
        // to hold.
        assertEquals(List.of("got transfer\t41\textension\t202\thold\t201\tfalse"), serverGot("\t41\t"));
        
        // Another profile's call, and a drop on a profile without an originating extension.
        drop(view("Main"), CallTransfer.getInstance(), new Call(other, "44", false));
        assertEquals("A call can only be held from its own profile, with an originating extension selected.", warning());
        drop(view("Other"), QueueCallTransfer.getInstance(), new Queue.QueueChannel(new Queue(other.getProfile(), "Sales"), "45"));
        assertEquals("A call can only be held from its own profile, with an originating extension selected.", warning());
        // \t4[45]\t matches ids 44 and 45, so the empty list shows that neither refused drop
        // reached the server.
        assertEquals(List.of(), serverGot("\t4[45]\t"));
    }
    
    @Test
    public void aRowIsDraggedAsItsHeldCall() throws Exception {
        HeldCallsView view = held("51", "Dave");
        Object heldCall = CoreProxy.getCore().getProfile("Main").getHeldCalls().get("51");
        Object[] dragged = ui(() -> {
            Table table = table(view).getViewer().getTable();
            Widget source = (Widget)table.getData(DND.DRAG_SOURCE_KEY);
            Event start = dndEvent(null, null);
            // Aims 2 pixels inside the row's column 1 cell, so the drag starts on that row.
            start.x = table.getItem(rows(view).indexOf("Dave|***0051|")).getBounds(1).x + 2;
            start.y = table.getItem(rows(view).indexOf("Dave|***0051|")).getBounds(1).y + 2;
            // doit starts true; the drag source's listener may set it to false to refuse the drag.
            start.doit = true;
            source.notifyListeners(DND.DragStart, start);
            Event setData = dndEvent(HeldCallTransfer.getInstance(), null);
            source.notifyListeners(DND.DragSetData, setData);
            Clipboard clipboard = new Clipboard(display);
            // Putting the data on a clipboard round-trips it through the transfer; assertSame then
            // shows that the same held call object comes back, not a copy.
            clipboard.setContents(new Object[] {setData.data}, new Transfer[] {HeldCallTransfer.getInstance()});
            Object[] result = {start.doit, setData.data, clipboard.getContents(HeldCallTransfer.getInstance())};
            clipboard.dispose();
            return result;
        });
        assertEquals(true, dragged[0]);
        assertSame(heldCall, dragged[1]);
        assertSame(heldCall, dragged[2]);
    }
    
    @Test
    public void anEditedNoteGoesToTheServerAndComesBack() throws Exception {
        HeldCallsView view = held("61", "Erin");
        // A left mouse down on column 2, the note, opens a Text editor inside the table.
        mouse(view, "Erin", 2, SWT.MouseDown, 1);
        ui(() -> {
            for (Control child : table(view).getViewer().getTable().getChildren()) {
                if (child instanceof Text) {
                    ((Text)child).setText("  call back  ");
                    // DefaultSelection commits the text as Enter would; the expected note shows
                    // the surrounding spaces trimmed.
                    child.notifyListeners(SWT.DefaultSelection, new Event());
                }
            }
            return null;
        });
        waitFor("the note", () -> rows(view).contains("Erin|***0061|call back"));
        assertEquals(List.of("got note\t61\t201\tcall back"), serverGot("\t61\t"));
    }
    
    @Test
    public void rightClickCopiesTheCellOrTheRow() throws Exception {
        HeldCallsView view = held("71", "Fay");
        // A right mouse down on the first column opens the copy menu. Copy Cell gives that cell's
        // text, and Copy Row joins label:value pairs with spaces.
        mouse(view, "Fay", 0, SWT.MouseDown, 3);
        assertEquals("Fay", ui(() -> copied("Copy Cell")));
        assertTrue(ui(() -> copied("Copy Row")).matches("Name:Fay Number:\\*\\*\\*0071 Note: Duration:00:00:\\d\\d"));
    }
    
    @Test
    public void headerClicksSortAscendingReversedThenNotAtAll() throws Exception {
        // The two names differ in case, so the expected order uses CASE_INSENSITIVE_ORDER; names()
        // also includes rows left by earlier tests.
        held("81", "bea");
        held("82", "Abe");
        clickNameHeader();
        List<String> names = names();
        names.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(names, names());
        // The second click reverses the order, and reopening checks that the reversed sort comes
        // back from the preferences.
        clickNameHeader();
        reopen();
        Collections.reverse(names);
        assertEquals(names, names());
        // The third click clears sorting, which is stored as NONE under the profile's key.
        clickNameHeader();
        assertNull(ui(() -> table(view("Main")).getSortingColumn()));
        assertEquals("NONE", Activator.getDefault().getPreferenceStore().getString("TableSortColumn.Main"));
    }
    
    @Test
    public void movedResizedAndHiddenColumnsComeBackWhenReopened() throws Exception {
        // Reopens first so the view starts from its stored layout; fitting is switched off so the
        // widths set here stay as given.
        reopen();
        List<String> layout = ui(() -> {
            view("Main").setFitColumnsEnabled(false);
            Table table = table(view("Main")).getViewer().getTable();
            // Order {1, 0, 3, 2} shows Number, Name, Duration, Note; column 0 is Name, which is
            // set to 150 wide.
            table.setColumnOrder(new int[] {1, 0, 3, 2});
            table.getColumn(0).setWidth(150);
            view("Main").setColumnVisible(ColumnType.NUMBER, false);
            // A hidden column shown again takes its old place and width.
            view("Main").setColumnVisible(ColumnType.DURATION, false);
            view("Main").setColumnVisible(ColumnType.DURATION, true);
            return layout();
        });
        // The first 29 characters are [Number:0, Name:150, Duration. The hidden Number column has
        // width 0, and Duration's own width is cut off.
        assertEquals("[Number:0, Name:150, Duration", layout.toString().substring(0, 29));
        reopen();
        // The last column may be stretched by the platform to the table's width.
        assertEquals(layout.subList(0, 3), ui(() -> layout()).subList(0, 3));
        assertFalse(ui(() -> view("Main").isColumnVisible(ColumnType.NUMBER)));
        String reset = ui(() -> {
            view("Main").resetToDefault();
            return layout().toString();
        });
        // Reset restores the default order with every column shown.
        assertTrue(reset, reset.matches("\\[Name:\\d+, Number:\\d+, Note:\\d+, Duration:\\d+\\]"));
    }
    
    @Test
    public void theToolbarsTableSettingsApplyAndPersistUntilReset() throws Exception {
        HeldCallsView view = view("Main");
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        Table table = ui(() -> table(view).getViewer().getTable());
        int duration = ui(() -> table.getColumn(3).getWidth());
        ui(() -> {
            // Choosing Note unticks that column. Choosing Fit Columns twice turns it off and back
            // on, each time from a menu rebuilt with the current value.
            choose(view, "Note");
            choose(view, "Font Size", "12");
            choose(view, "Row Height", "32");
            choose(view, "Fit Columns");
            choose(view, "Fit Columns");
            assertFalse(view.isColumnVisible(ColumnType.NOTE));
            assertEquals(12, table(view).getFontSize());
            assertEquals(32, table(view).getRowHeight());
            assertFalse(store.getBoolean("NoteColumnVisible.Main"));
            assertEquals(12, store.getInt("TableFontSize.Main"));
            assertEquals(32, store.getInt("TableRowHeight.Main"));
            // A size above the limit is clamped to getFontSizeUpperLimit.
            view.setFontSize(100);
            assertEquals(view.getFontSizeUpperLimit(), view.getFontSize());
            return null;
        });
        // Fitted columns fill the table; the duration column keeps its width.
        waitFor("fitted columns", () -> layout().equals(List.of("Name:" + table.getColumn(0).getWidth(), "Number:" + table.getColumn(1).getWidth(),
                "Note:0", "Duration:" + duration)) && table.getColumn(0).getWidth() + table.getColumn(1).getWidth() + duration == table.getClientArea().width);
        // Reset brings back the defaults checked here: the note column, font size 8 and a stored
        // row height of 20.
        ui(() -> {
            choose(view, "Reset to Default");
            assertTrue(view.isColumnVisible(ColumnType.NOTE));
            assertEquals(8, view.getFontSize());
            assertEquals(20, store.getInt("TableRowHeight.Main"));
            return null;
        });
    }
    
    @Test
    public void timesAndNumbersAreFormatted() {
        assertEquals("00:00:00", Utilities.parseTime(0));
        // parseTime turns seconds into hours:minutes:seconds; 3725 is 1 h 2 min 5 s, giving
        // 01:02:05. 360000 s is 100 hours, so the hours field grows past two digits.
        assertEquals("01:02:05", Utilities.parseTime(3725));
        assertEquals("100:00:00", Utilities.parseTime(360000));
        // maskPhoneNumber keeps the last four digits and stars the rest; a four-digit number is
        // left as it is.
        assertEquals("******4567", Utilities.maskPhoneNumber("0123454567"));
        assertEquals("4567", Utilities.maskPhoneNumber("4567"));
    }
    
    @Test
    public void whenTheServerGoesAwayTheTableEmptiesAndTimersStop() throws Exception {
        HeldCallsView view = view("Main");
        waitFor("rows", () -> !rows(view).isEmpty());
        // Once the server is gone, the view drops all rows. The private timer table is then read
        // by reflection to show that no timer is left.
        server.destroy();
        waitFor("an empty table", () -> rows(view).isEmpty());
        assertTrue(((Hashtable<?, ?>)field(view, "heldCallTableTimers", HeldCallsView.class)).isEmpty());
    }
    
    /**
     * Has the stand-in put a caller on hold and waits for the row in the Main view, which it returns.
     */
    private static HeldCallsView held(String id, String name) throws Exception {
        // For id 11 this sends hold 11 5550011 plus the name, then waits for the row
        // name|***0011|, with the number masked to its last four digits.
        serverDoes("hold " + id + " 55500" + id + " " + name);
        waitFor(name + "'s row", () -> rows(view("Main")).contains(name + "|***00" + id + "|"));
        return view("Main");
    }
    
    private static List<String> names() throws Exception {
        // Takes the text before the first | of each row, which is the name.
        return rows(view("Main")).stream().map(row -> row.split("\\|")[0]).collect(Collectors.toList());
    }
    
    /**
     * Each column's name and width, in the table's order.
     */
    private static List<String> layout() throws Exception {
        Table table = table(view("Main")).getViewer().getTable();
        // Walks getColumnOrder, so the list follows display order rather than creation order.
        return Arrays.stream(table.getColumnOrder()).mapToObj(i -> table.getColumn(i).getText() + ":" + table.getColumn(i).getWidth()).collect(Collectors.toList());
    }
    
    private static void clickNameHeader() throws Exception {
        ui(() -> {
            // Fires the header's Selection as a click would; column 0 is the name column.
            table(view("Main")).getViewer().getTable().getColumn(0).notifyListeners(SWT.Selection, new Event());
            return null;
        });
    }
    
    private static void reopen() throws Exception {
        ui(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            // Hiding the view and showing it again builds a new view from the stored preferences.
            page.hideView(view("Main"));
            return page.showView(Perspective.HELD_CALLS_VIEW_ID, "Main", IWorkbenchPage.VIEW_ACTIVATE);
        });
    }
    
    /**
     * Chooses the item of the copy menu that the view has just opened, and returns what it copied.
     */
    private static String copied(String label) throws Exception {
        for (Shell shell : display.getShells()) {
            // Decorations keeps its menus in a private field. The first one is taken as the popup
            // the view just opened, and shells without menus are skipped.
            Menu[] menus = (Menu[])field(shell, "menus", Decorations.class);
            for (MenuItem item : menus == null ? new MenuItem[0] : menus[0].getItems()) {
                if (item.getText().equals(label)) {
                    item.notifyListeners(SWT.Selection, new Event());
                }
            }
        }
        // Reads back whatever text the chosen item put on the clipboard.
        Clipboard clipboard = new Clipboard(display);
        String text = (String)clipboard.getContents(TextTransfer.getInstance());
        clipboard.dispose();
        return text;
    }
    
    /**
     * Chooses an item, by its path of labels, in the menu of the view's table settings action.
     */
    private static void choose(HeldCallsView view, String... path) throws Exception {
        // The first toolbar item is the table settings action; its menu creator builds a fresh
        // menu on the table.
        ActionContributionItem item = (ActionContributionItem)view.getViewSite().getActionBars().getToolBarManager().getItems()[0];
        Menu menu = item.getAction().getMenuCreator().getMenu(table(view).getViewer().getTable());
        for (String label : path) {
            for (MenuItem menuItem : menu.getItems()) {
                // A label with a submenu descends into it; any other matching item is chosen.
                if (menuItem.getText().equals(label) && menuItem.getMenu() != null) {
                    menu = menuItem.getMenu();
                } else if (menuItem.getText().equals(label)) {
                    // Check items are flipped; for radio items the expression is always true, so
                    // they end up selected.
                    menuItem.setSelection(!menuItem.getSelection() || (menuItem.getStyle() & SWT.RADIO) != 0);
                    menuItem.notifyListeners(SWT.Selection, new Event());
                }
            }
        }
    }
    
    /**
     * What the stand-in got from the profiles, in lines that hold the pattern.
     */
    private static List<String> serverGot(String pattern) throws Exception {
        // Waits 300 ms for lines to reach the server before scanning.
        Thread.sleep(300);
        List<String> lines = new ArrayList<String>();
        synchronized (serverLines) {
            for (String line : serverLines) {
                // The pattern is wrapped in .* so it matches anywhere in a line.
                if (line.matches(".*" + pattern + ".*")) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }
    
    /**
     * Drops the object on the view's table through the table's own drop listener.
     */
    private static void drop(HeldCallsView view, Transfer transfer, Object dropped) throws Exception {
        // Posted with asyncExec, so this returns at once; any warning the drop opens is left for
        // warning() to find and close.
        display.asyncExec(() -> {
            try {
                ((Widget)table(view).getViewer().getTable().getData(DND.DROP_TARGET_KEY)).notifyListeners(DND.Drop, dndEvent(transfer, dropped));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
    
    /**
     * Waits for the warning dialog, closes it and returns its message.
     */
    private static String warning() throws Exception {
        String[] message = new String[1];
        waitFor("the warning", () -> {
            for (Shell shell : display.getShells()) {
                if ("Cannot Perform Action".equals(shell.getText())) {
                    // Child 1 of the dialog shell is taken as the message label.
                    message[0] = ((Label)shell.getChildren()[1]).getText();
                    shell.close();
                }
            }
            return message[0] != null;
        });
        return message[0];
    }
    
    /**
     * SWT's own event of a drag and drop, whose class is not public.
     */
    private static Event dndEvent(Transfer transfer, Object data) throws Exception {
        // DNDEvent is not public, so its constructor is made accessible through reflection.
        Class<?> type = Class.forName("org.eclipse.swt.dnd.DNDEvent");
        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Event event = (Event)constructor.newInstance();
        if (transfer != null) {
            java.lang.reflect.Field dataType = type.getField("dataType");
            dataType.setAccessible(true);
            // Sets the transfer's first supported type, so the listener sees the data as coming
            // through that transfer.
            dataType.set(event, transfer.getSupportedTypes()[0]);
        }
        event.data = data;
        // Every event built here asks for a move.
        event.detail = DND.DROP_MOVE;
        return event;
    }
}
