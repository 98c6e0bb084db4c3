package com.bridenix;

public final class Manifest {
    /**
     * Holds permission name constants as static string fields.
     */
    public static final class permission {
        /**
         * Permission Used To Register Android C2DM
         */
		public static final String C2D_MESSAGE="fab.com.android.permission.C2D_MESSAGE";
    }
}
