/*
 * Loads the view's localized texts into the public static fields. When the class loads, NLS reads
 * the bundle named by BUNDLE_NAME and gives each field the value of the key with exactly the same
 * name.
 */
package com.evleren.operatorpanel.heldcallsplugin.views;

import org.eclipse.osgi.util.NLS;

/**
 * The view's translatable texts, read from messages.properties.
 */
public class Messages extends NLS {
    /**
     * Base name of the properties bundle, resolved within this package.
     */
    private static final String BUNDLE_NAME = "com.evleren.operatorpanel.heldcallsplugin.views.messages";
    public static String HelCallView_caller_id_name_label;
    public static String HelCallView_caller_id_number_label;
    public static String HelCallView_table_settings_label;
    public static String HeldCallTable_cannot_hold_calls_across_profiles;
    public static String HeldCallTable_cannot_perform_action_title;
    public static String HeldCallTable_duration_label;
    public static String HeldCallTable_note_label;
    public static String HeldCallView_copy_cell_label;
    public static String HeldCallView_copy_row_label;
    public static String TableSettingsAction_show_header_label;
    public static String TableSettingsAction_show_lines_label;
    public static String TableSettingsAction_alternate_row_background_label;
    public static String TableSettingsAction_fit_columns_label;
    public static String TableSettingsAction_font_size_label;
    public static String TableSettingsAction_row_height_label;
    public static String TableSettingsAction_normalize_columns_label;
    public static String TableSettingsAction_reset_to_default_label;
    
    static {
        // Runs once when the class is first used, so the fields are filled before any caller reads
        // them; renaming a field requires renaming its key too.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
