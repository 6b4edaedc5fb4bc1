/*
 * Exposes one permission name as a compile-time string constant, Manifest.permission.C2D_MESSAGE.
 */
package com.DorbeVik.I2Localization;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.obvorix.maskgun.permission.C2D_MESSAGE";
    }
}
