/*
 * Bit-flag codes for sport disciplines, so they can be OR-ed into a filter mask.
 */
package org.velvolor.sportapp.classes;

public final class FEIDiscipline {
    /**
     * 0x1FF is the nine single-bit disciplines OR-ed together: 0x1 through 0x100.
     */
    public static final int FEIDisciplineAll = 0x000001FF;

    public static final int FEIDisciplineNone = 0x0;
    public static final int FEIDisciplineJumping = 0x00000001;
    public static final int FEIDisciplineDressage = 0x00000002;
    public static final int FEIDisciplineDriving = 0x00000004;
    public static final int FEIDisciplineEndurance = 0x00000008;
    public static final int FEIDisciplineReining = 0x00000020;
    public static final int FEIDisciplineVaulting = 0x00000010;
    public static final int FEIDisciplineEventing = 0x00000040;
    public static final int FEIDisciplineParaDriving = 0x00000080;
    public static final int FEIDisciplineParaDressage = 0x00000100;
}
