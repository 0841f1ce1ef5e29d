/*
 * Named constants for H.264 profile_idc values, each paired with a constraint set flag. Baseline,
 * main and extended carry the flags 0x80, 0x40 and 0x20, while the unset profile and the high
 * profiles carry 0x00. find maps a profile_idc byte to its shared constant and, unlike the level
 * lookup, accepts 0 by returning UNSET_PROFILE.
 */
package com.meltavex.nexdef.h264.nalu;

import com.onionnetworks.mpeg.NamedInteger;

/** H.264 profiles with their constraint set flags. */
@SuppressWarnings("WeakerAccess")
public final class NaluProfile extends NamedInteger {

    /**
     * 0xE0 is 0x80 | 0x40 | 0x20, so the mask covers exactly the three bits that the flags below
     * can set.
     */
    static final int CONSTRAINT_SET_MASK = 0xE0;
    static final int OTHER_CONSTRAINT_SET_FLAG = 0x00;
    static final int BASELINE_CONSTRAINT_SET_FLAG = 0x80;
    static final int EXTENDED_CONSTRAINT_SET_FLAG = 0x20;
    static final int MAIN_CONSTRAINT_SET_FLAG = 0x40;
    static final int BASELINE_PROFILE_IDC = 66;
    static final int MAIN_PROFILE_IDC = 77;
    static final int EXTENDED_PROFILE_IDC = 88;
    static final int HIGH_PROFILE_IDC = 100;
    static final int HIGH_10_PROFILE_IDC = 110;
    static final int HIGH_4_2_2_PROFILE_IDC = 122;
    static final int HIGH_4_4_PROFILE_IDC = 144;
    static final int UNSET_PROFILE_IDC = 0;

    public static final NaluProfile UNSET_PROFILE = new NaluProfile("unset_profile", UNSET_PROFILE_IDC, OTHER_CONSTRAINT_SET_FLAG);
    public static final NaluProfile BASELINE_PROFILE = new NaluProfile("baseline_profile", BASELINE_PROFILE_IDC, BASELINE_CONSTRAINT_SET_FLAG);
    public static final NaluProfile MAIN_PROFILE = new NaluProfile("main_profile", MAIN_PROFILE_IDC, MAIN_CONSTRAINT_SET_FLAG);
    public static final NaluProfile EXTENDED_PROFILE = new NaluProfile("extended_profile", EXTENDED_PROFILE_IDC, EXTENDED_CONSTRAINT_SET_FLAG);
    public static final NaluProfile HIGH_PROFILE = new NaluProfile("high_profile", HIGH_PROFILE_IDC, OTHER_CONSTRAINT_SET_FLAG);
    public static final NaluProfile HIGH_10_PROFILE = new NaluProfile("high_10_profile", HIGH_10_PROFILE_IDC, OTHER_CONSTRAINT_SET_FLAG);
    public static final NaluProfile HIGH_4_2_2_PROFILE = new NaluProfile("high_4:2:2_profile", HIGH_4_2_2_PROFILE_IDC, OTHER_CONSTRAINT_SET_FLAG);
    public static final NaluProfile HIGH_4_4_PROFILE = new NaluProfile("high_4:4_profile", HIGH_4_4_PROFILE_IDC, OTHER_CONSTRAINT_SET_FLAG);

    /**
     * One of the flag values above, fixed at construction and returned by getConstraintSetFlag.
     */
    private final int constraintSetFlag;

    private NaluProfile(String name, int byteValue, int constraintSetFlag) {
        super(name, byteValue);
        this.constraintSetFlag = constraintSetFlag;
    }

    public int getConstraintSetFlag() {
        return constraintSetFlag;
    }

    /**
     * Example: 77 returns MAIN_PROFILE with flag 0x40, 0 returns UNSET_PROFILE, and a value such
     * as 101 reaches the throw below.
     */
    public static NaluProfile find(int byteValue) {
        switch (byteValue) {
            case UNSET_PROFILE_IDC:
                return UNSET_PROFILE;
            case BASELINE_PROFILE_IDC:
                return BASELINE_PROFILE;
            case MAIN_PROFILE_IDC:
                return MAIN_PROFILE;
            case EXTENDED_PROFILE_IDC:
                return EXTENDED_PROFILE;
            case HIGH_PROFILE_IDC:
                return HIGH_PROFILE;
            case HIGH_10_PROFILE_IDC:
                return HIGH_10_PROFILE;
            case HIGH_4_2_2_PROFILE_IDC:
                return HIGH_4_2_2_PROFILE;
            case HIGH_4_4_PROFILE_IDC:
                return HIGH_4_4_PROFILE;
        }
        // Unlisted profile_idc values throw IllegalArgumentException rather than yield null.
        throw new IllegalArgumentException("Invalid NALU profile byte: " + byteValue);
    }

}
