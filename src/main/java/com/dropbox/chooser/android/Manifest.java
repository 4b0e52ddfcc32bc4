/*
 * Holds one permission-name string constant in a nested class, reachable as
 * Manifest.permission.C2D_MESSAGE.
 */
package com.dropbox.chooser.android;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.cyrerix.SugarDrone.permission.C2D_MESSAGE";
    }
}
