/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.obtarel.a12020574;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obtarel.a12020574.permission.C2D_MESSAGE";
    }
}
