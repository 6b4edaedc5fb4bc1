/*
 * Declares the permission-name string constant; each Manifest class here holds this value.
 */
package com.obvorix.maskgun;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.obvorix.maskgun.permission.C2D_MESSAGE";
    }
}
