package com.cyrerix.SugarDrone;

/**
 * Permission names are prefixed with the app package so they cannot collide with another app's.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive remote notifications from Google Play Services
         */
        public static final String C2D_MESSAGE = "com.cyrerix.SugarDrone.permission.C2D_MESSAGE";
    }
}
