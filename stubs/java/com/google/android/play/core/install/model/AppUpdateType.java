// Stand-in for Google Play Core 1.x (not served by any registry here): only the members this app calls.
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;
}
