/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package trla.vrla.taxoid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "trla.vrla.taxoid.permission.C2D_MESSAGE";
    }
}
