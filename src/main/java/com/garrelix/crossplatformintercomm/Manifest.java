/*
 * Declares this package's C2D_MESSAGE permission name as a constant for code to reference.
 */
package com.garrelix.crossplatformintercomm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garrelix.crossplatformintercomm.permission.C2D_MESSAGE";
    }
}
