/*
 * Gives this package its own copy of the identical permission-name constant.
 */
package net.ixsafen.plugins.playgameservices;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.obvorix.maskgun.permission.C2D_MESSAGE";
    }
}
