/*
 * Exposes the cloud-to-device message permission name as a nested string constant.
 */
package ee.evrovik.enefit;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ee.evrovik.eestienergia.permission.C2D_MESSAGE";
    }
}
