package com.qs.movementdetect.utils;

/**
 * App-wide constants.
 */
public class Constant {
    /**
     * Intent action that ActivitySettings answers (see the manifest).
     */
    public static final String INTENT_ACTION_SETTINGS = "com.qs.movementdetect.ui.settings";
}
