/*
 * Closed set of H.264 level constants keyed by their level_idc byte, where the value is ten times
 * the major level plus the minor, so level 3.1 is 31. The constructor is private and the class
 * final, so the static fields are the only instances and find hands back one of them, which lets
 * callers compare levels by identity.
 */
package com.meltavex.nexdef.h264.nalu;

import com.onionnetworks.mpeg.NamedInteger;

/** H.264 level identifiers. */
@SuppressWarnings("WeakerAccess")
public final class NaluLevel extends NamedInteger {

    /**
     * Plain int constants so that find can use them as switch case labels, which must be
     * compile-time constants.
     */
    static final int LEVEL_1_IDC = 10;
    static final int LEVEL_1_1_IDC = 11;
    static final int LEVEL_1_2_IDC = 12;
    static final int LEVEL_1_3_IDC = 13;
    static final int LEVEL_2_IDC = 20;
    static final int LEVEL_2_1_IDC = 21;
    static final int LEVEL_2_2_IDC = 22;
    static final int LEVEL_3_IDC = 30;
    static final int LEVEL_3_1_IDC = 31;
    static final int LEVEL_3_2_IDC = 32;
    static final int LEVEL_4_IDC = 40;
    static final int LEVEL_4_1_IDC = 41;
    static final int LEVEL_4_2_IDC = 42;
    static final int LEVEL_5_IDC = 50;
    static final int LEVEL_5_1_IDC = 51;

    /**
     * The display name writes the minor level with a dot, while the field name uses an underscore.
     */
    public static final NaluLevel LEVEL_1 = new NaluLevel("level_1", LEVEL_1_IDC); // 10
    public static final NaluLevel LEVEL_1_1 = new NaluLevel("level_1.1", LEVEL_1_1_IDC); // 11
    public static final NaluLevel LEVEL_1_2 = new NaluLevel("level_1.2", LEVEL_1_2_IDC); // 12
    public static final NaluLevel LEVEL_1_3 = new NaluLevel("level_1.3", LEVEL_1_3_IDC); // 13
    public static final NaluLevel LEVEL_2 = new NaluLevel("level_2", LEVEL_2_IDC); // 20
    public static final NaluLevel LEVEL_2_1 = new NaluLevel("level_2.1", LEVEL_2_1_IDC); // 21
    public static final NaluLevel LEVEL_2_2 = new NaluLevel("level_2.2", LEVEL_2_2_IDC); // 22
    public static final NaluLevel LEVEL_3 = new NaluLevel("level_3", LEVEL_3_IDC); // 30
    public static final NaluLevel LEVEL_3_1 = new NaluLevel("level_3.1", LEVEL_3_1_IDC); // 31
    public static final NaluLevel LEVEL_3_2 = new NaluLevel("level_3.2", LEVEL_3_2_IDC); // 32
    public static final NaluLevel LEVEL_4 = new NaluLevel("level_4", LEVEL_4_IDC); // 40
    public static final NaluLevel LEVEL_4_1 = new NaluLevel("level_4.1", LEVEL_4_1_IDC); // 41
    public static final NaluLevel LEVEL_4_2 = new NaluLevel("level_4.2", LEVEL_4_2_IDC); // 42
    public static final NaluLevel LEVEL_5 = new NaluLevel("level_5", LEVEL_5_IDC); // 50
    public static final NaluLevel LEVEL_5_1 = new NaluLevel("level_5.1", LEVEL_5_1_IDC); // 51

    private NaluLevel(String name, int byteValue) {
        super(name, byteValue);
    }

    /**
     * Returns the shared constant for a level_idc byte; any value outside the fifteen listed, such
     * as 14 or 52, reaches the throw below.
     */
    public static NaluLevel find(int byteValue) {
        switch (byteValue) {
            case LEVEL_1_IDC:
                return LEVEL_1;
            case LEVEL_1_1_IDC:
                return LEVEL_1_1;
            case LEVEL_1_2_IDC:
                return LEVEL_1_2;
            case LEVEL_1_3_IDC:
                return LEVEL_1_3;
            case LEVEL_2_IDC:
                return LEVEL_2;
            case LEVEL_2_1_IDC:
                return LEVEL_2_1;
            case LEVEL_2_2_IDC:
                return LEVEL_2_2;
            case LEVEL_3_IDC:
                return LEVEL_3;
            case LEVEL_3_1_IDC:
                return LEVEL_3_1;
            case LEVEL_3_2_IDC:
                return LEVEL_3_2;
            case LEVEL_4_IDC:
                return LEVEL_4;
            case LEVEL_4_1_IDC:
                return LEVEL_4_1;
            case LEVEL_4_2_IDC:
                return LEVEL_4_2;
            case LEVEL_5_IDC:
                return LEVEL_5;
            case LEVEL_5_1_IDC:
                return LEVEL_5_1;
        }
        // Unknown bytes fail with IllegalArgumentException rather than returning null, so a caller
        // never receives a missing level.
        throw new IllegalArgumentException("Invalid NALU level byte: " + byteValue);
    }

}
