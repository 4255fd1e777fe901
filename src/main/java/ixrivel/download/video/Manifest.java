/*
 * Declares the app's C2D_MESSAGE permission name as a constant.
 */
package ixrivel.download.video;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ixrivel.download.video.permission.C2D_MESSAGE";
    }
}
