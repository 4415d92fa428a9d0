/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package org.velvolor.sportapp;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "org.velvolor.sportapp.permission.C2D_MESSAGE";
  }
}
