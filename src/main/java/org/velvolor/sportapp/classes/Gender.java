/*
 * Integer gender codes, with zero meaning no gender is set.
 */
package org.velvolor.sportapp.classes;

public class Gender {
    public static final int GenderNone = 0x00000000;
    public static final int GenderMale = 0x00000001;
    public static final int GenderFemale = 0x00000002;
}
