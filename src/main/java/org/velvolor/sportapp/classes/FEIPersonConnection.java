/*
 * Plain sequential codes from 0 to 5, not bit flags: Relative (3) equals Groom | Owner.
 */
package org.velvolor.sportapp.classes;

public class FEIPersonConnection {
    public static final int FEIConnectionNone = 0x00000000;
    public static final int FEIConnectionGroom = 0x00000001;
    public static final int FEIConnectionOwner = 0x00000002;
    public static final int FEIConnectionRelative = 0x00000003;
    public static final int FEIConnectionTrainer = 0x00000004;
    public static final int FEIConnectionOther = 0x00000005;
}
