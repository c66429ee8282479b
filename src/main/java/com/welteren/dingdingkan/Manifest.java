/*
 * Defines the camera permission name as a string constant.
 */
package com.welteren.dingdingkan;

public final class Manifest {
  public static final class permission {
    /** Allow application to use camera. */
    public static final String CAMERA="android.permission.CAMERA";
  }
}
