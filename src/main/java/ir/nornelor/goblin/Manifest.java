/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package ir.nornelor.goblin;

public final class Manifest {
	
    public static final class permission {
        public static final String C2D_MESSAGE = "ir.nornelor.goblin.permission.C2D_MESSAGE";
    }
}
