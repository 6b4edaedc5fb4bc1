/*
 * Gives this package the same permission constant the other Manifest classes hold.
 */
package com.google.android.gms.maps;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.obvorix.maskgun.permission.C2D_MESSAGE";
    }
}
