/*
 * Bit-flag codes for the groups a person can belong to, so one int can hold several groups.
 */
package org.velvolor.sportapp.classes;

public class FEIPersonGroup {
    public static final int FEIPersonGroupNone = 0x00000000;

    /**
     * The flags start at 0x2; no group here uses 0x1.
     */
    public static final int FEIPersonGroupFEIAthlete = 0x00000002; // Athlete
    public static final int FEIPersonGroupNFMember = 0x00000004;
    public static final int FEIPersonGroupFEIMember = 0x00000008;
    public static final int FEIPersonGroupCommitteesBureauTribunal = 0x00000010;
    public static final int FEIPersonGroupOCMember = 0x00000020;
    public static final int FEIPersonGroupFEIOfficial = 0x00000040;
    public static final int FEIPersonGroupFEIEventsOrganiser = 0x00000080;

    public static final int FEIPersonGroupGroom = 0x00000100;
    public static final int FEIPersonGroupTrainer = 0x00000200;
    public static final int FEIPersonGroupOwner = 0x00000400;

    /**
     * Fan and Press are listed out of numeric order, but each still has a distinct bit, and there
     * is no combined all-groups mask.
     */
    public static final int FEIPersonGroupFan = 0x00001000;
    public static final int FEIPersonGroupPress = 0x00000800;

    public static final int FEIPersonGroupAccountExecutive = 0x00002000;
}
