/*
 * Holds app key and secret strings and an SMS template id as constants.
 */
package com.common;

public class Config {
    public static final String APP_KEY    = "YOUR_APP_KEY";
    public static final String APP_SECRET = "YOUR_APP_SECRET";

    public static final int SMSTEMPLATEID = 110;
}
