/*
 * Acts as its own menu creator: both the toolbar drop-down and run call getMenu, which throws away
 * the previous menu and builds a new one from the view's getters, so every opening shows current
 * values. Each item keeps its value in the widget's data. Its listener reads the item's state and
 * passes it to the matching view setter. The menu field is the one piece of state shared by
 * getMenu, addSubMenu and dispose.
 */
package com.evleren.operatorpanel.heldcallsplugin.views;

import com.evleren.operatorpanel.heldcallsplugin.views.HeldCallsView.ColumnType;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Opens a menu of the held calls view's table settings. Each item shows the view's current value
 * and applies a change at once through the view's setters, which persist it.
 */
public class TableSettingsAction extends Action implements IMenuCreator {
    private HeldCallsView view = null;
    private Menu menu = null;
    
    public TableSettingsAction(HeldCallsView view, String label) {
        // AS_DROP_DOWN_MENU together with setMenuCreator(this) makes the toolbar ask this object
        // for its drop-down menu.
        super(label, AS_DROP_DOWN_MENU);
        this.view = view;
        setMenuCreator(this);
    }
    
    /**
     * Opens the settings menu at the mouse pointer.
     */
    @Override
    public void run() {
        // Builds the menu on the view's shell, so a click on the button itself opens the same menu
        // as the arrow.
        getMenu(view.getSite().getShell()).setVisible(true);
    }
    
    /**
     * Builds the settings menu afresh, so it shows the view's current values.
     */
    @Override
    public Menu getMenu(Control parent) {
        // Disposes the menu from the last call before replacing it, so only one settings menu is
        // alive at a time.
        dispose();
        menu = new Menu(parent);
        
        // The two arrays are parallel: index i pairs a column type with its label. The type is
        // stored as the item's data, so the same listener code serves all four check items.
        ColumnType[] types = {ColumnType.NAME, ColumnType.NUMBER, ColumnType.NOTE, ColumnType.DURATION};
        String[] labels = {Messages.HelCallView_caller_id_name_label, Messages.HelCallView_caller_id_number_label,
                           Messages.HeldCallTable_note_label, Messages.HeldCallTable_duration_label};
        
        for (int i=0; i<types.length; i++) {
            addItem(menu, SWT.CHECK, labels[i], view.isColumnVisible(types[i]), types[i], new Listener() {
                public void handleEvent(Event event) {
                    // When Selection fires, getSelection already holds the toggled state, so it
                    // goes straight to the setter.
                    view.setColumnVisible((ColumnType)event.widget.getData(), ((MenuItem)event.widget).getSelection());
                }
            });
        }
        new MenuItem(menu, SWT.SEPARATOR);
        addItem(menu, SWT.CHECK, Messages.TableSettingsAction_show_header_label, view.isHeaderVisible(), null, new Listener() {
            public void handleEvent(Event event) {
                view.setHeaderVisible(((MenuItem)event.widget).getSelection());
            }
        });
        addItem(menu, SWT.CHECK, Messages.TableSettingsAction_show_lines_label, view.areLinesVisible(), null, new Listener() {
            public void handleEvent(Event event) {
                view.setLinesVisible(((MenuItem)event.widget).getSelection());
            }
        });
        addItem(menu, SWT.CHECK, Messages.TableSettingsAction_alternate_row_background_label, view.isAlternateRowBackgroundEnabled(), null, new Listener() {
            public void handleEvent(Event event) {
                view.setAlternateRowBackgroundEnabled(((MenuItem)event.widget).getSelection());
            }
        });
        addItem(menu, SWT.CHECK, Messages.TableSettingsAction_fit_columns_label, view.isFitColumnsEnabled(), null, new Listener() {
            public void handleEvent(Event event) {
                view.setFitColumnsEnabled(((MenuItem)event.widget).getSelection());
            }
        });
        
        Menu fontSizeMenu = addSubMenu(Messages.TableSettingsAction_font_size_label);
        Listener fontSizeListener = new Listener() {
            public void handleEvent(Event event) {
                // A radio group also reports the item it deselects.
                if (((MenuItem)event.widget).getSelection()) {
                    view.setFontSize((Integer)event.widget.getData());
                }
            }
        };
        // Adds one radio item per size, from the view's lower limit to its upper limit, both
        // included. The item matching the current size starts selected, and the size is boxed into
        // the item's data for the listener's cast.
        for (int size=view.getFontSizeLowerLimit(); size<=view.getFontSizeUpperLimit(); size++) {
            addItem(fontSizeMenu, SWT.RADIO, String.valueOf(size), size == view.getFontSize(), size, fontSizeListener);
        }
        
        Menu rowHeightMenu = addSubMenu(Messages.TableSettingsAction_row_height_label);
        Listener rowHeightListener = new Listener() {
            public void handleEvent(Event event) {
                if (((MenuItem)event.widget).getSelection()) {
                    view.setRowHeight((Integer)event.widget.getData());
                }
            }
        };
        // Offers 16, 20, 24, 28, 32, 36 and 40; a row height outside these steps leaves every item
        // unselected.
        for (int height=16; height<=40; height+=4) {
            addItem(rowHeightMenu, SWT.RADIO, String.valueOf(height), height == view.getRowHeight(), height, rowHeightListener);
        }
        
        new MenuItem(menu, SWT.SEPARATOR);
        // Push items hold no state, so selected is false and the listener only triggers the
        // action.
        addItem(menu, SWT.PUSH, Messages.TableSettingsAction_normalize_columns_label, false, null, new Listener() {
            public void handleEvent(Event event) {
                view.normalizeColumns();
            }
        });
        addItem(menu, SWT.PUSH, Messages.TableSettingsAction_reset_to_default_label, false, null, new Listener() {
            public void handleEvent(Event event) {
                view.resetToDefault();
            }
        });
        
        return menu;
    }
    
    @Override
    public Menu getMenu(Menu parent) {
        // No menu is offered when the action sits inside another menu.
        return null;
    }
    
    @Override
    public void dispose() {
        if (menu != null) {
            menu.dispose();
        }
    }
    
    /**
     * setSelection only affects check and radio items. Data is null for items whose listener
     * doesn't read it.
     */
    private void addItem(Menu parent, int style, String text, boolean selected, Object data, Listener listener) {
        MenuItem item = new MenuItem(parent, style);
        item.setText(text);
        item.setSelection(selected);
        item.setData(data);
        item.addListener(SWT.Selection, listener);
    }
    
    private Menu addSubMenu(String text) {
        // Cascades from the current menu field, so it may only be called after getMenu has created
        // that menu.
        MenuItem item = new MenuItem(menu, SWT.CASCADE);
        item.setText(text);
        item.setMenu(new Menu(item));
        return item.getMenu();
    }
}
