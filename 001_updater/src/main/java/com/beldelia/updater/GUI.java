/*
 * Shared flags: ignore skips the window; gui and enabled are set once it opens.
 */
package com.beldelia.updater;

public class GUI {
    public static boolean ignore = false;
    public static SRUpdaterGUI gui = null;
    public static boolean enabled = false;
}
