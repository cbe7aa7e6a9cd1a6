package com.obvizo.v2;

/**
 * Changing the scheme changes every deep link the notification's content intent carries.
 */
public class CommonConstants {

    // The app's own URL scheme; deep links append "#!section=<id>&item=<id>".
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "tba://";
}
