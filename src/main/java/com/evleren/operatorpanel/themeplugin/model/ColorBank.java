package com.evleren.operatorpanel.themeplugin.model;

import org.eclipse.swt.graphics.Color;

/**
 * The colours shared by the panel's views.
 */
public class ColorBank {
    /**
     * Background of every other row in a list.
     */
    public static final Color ALT_LIST = new Color(235, 240, 247);
    /**
     * Background of a highlighted row in a list.
     */
    public static final Color HIGHLIGHT_LIST = new Color(190, 210, 240);
}
