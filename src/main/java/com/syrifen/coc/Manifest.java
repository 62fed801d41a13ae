/*
 * Constant holder for the app's cloud-to-device messaging permission name.
 */
package com.syrifen.coc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.syrifen.coc.permission.C2D_MESSAGE";
    }
}
