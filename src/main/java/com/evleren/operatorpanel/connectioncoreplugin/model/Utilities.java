package com.evleren.operatorpanel.connectioncoreplugin.model;

/** Text helpers. */
public class Utilities {
    /** Seconds as HH:MM:SS. */
    public static String parseTime(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Masks all but the last four characters. */
    public static String maskPhoneNumber(String number) {
        StringBuilder masked = new StringBuilder(number);

        for (int i=0; i<number.length() - 4; i++) {
            masked.setCharAt(i, '*');
        }

        return masked.toString();
    }
}
