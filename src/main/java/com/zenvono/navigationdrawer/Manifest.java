/*
 * Repeats the same C2D_MESSAGE permission string under this package's own Manifest.permission
 * class.
 */
package com.zenvono.navigationdrawer;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.cyrerix.SugarDrone.permission.C2D_MESSAGE";
    }
}
