/*
 * Holds the app-specific C2D_MESSAGE permission name as a string constant.
 */
package com.ralbezo.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralbezo.app.permission.C2D_MESSAGE";
    }
}
