/*
 * Bit-flag codes for entry states, combinable into a mask for filtering entries.
 */
package org.velvolor.sportapp.classes;

public class FEIEntryStatus {

    /**
     * 0x3FF sets all ten bits from 0x1 to 0x200, matching every status listed below.
     */
    public static final int EntryStatusAll = 0x03FF;

    public static final int EntryStatusDraft =                  0x00000001;
    public static final int EntryStatusNominated =              0x00000002;
    public static final int EntryStatusDefinite =               0x00000004;
    public static final int EntryStatusAccepted =               0x00000008;
    public static final int EntryStatusRejected =               0x00000010;
    public static final int EntryStatusPendingSubstitution =    0x00000020;
    public static final int EntryStatusPendingAddition =        0x00000040;
    public static final int EntryStatusWithdrawn =              0x00000080;
    public static final int EntryStatusSubstituted =            0x00000100;
    public static final int EntryStatusWaitingList =            0x00000200;
}
