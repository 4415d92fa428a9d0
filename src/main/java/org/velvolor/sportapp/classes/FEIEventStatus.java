/*
 * Single-bit event states; Event sets only Open or Closed.
 */
package org.velvolor.sportapp.classes;

public class FEIEventStatus {
    public static final int EventStatusOpen = 0x00000001;
    public static final int EventStatusClosed = 0x00000002;
    public static final int EventStatusNone = 0x00000004;
}
