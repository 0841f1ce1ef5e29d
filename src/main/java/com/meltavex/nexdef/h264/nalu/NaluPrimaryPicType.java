package com.meltavex.nexdef.h264.nalu;

import com.onionnetworks.mpeg.NamedInteger;

/** H.264 primary picture types. */
@SuppressWarnings("WeakerAccess")
public final class NaluPrimaryPicType extends NamedInteger {

    /**
     * Compile-time int ids so find can switch on them; each one matches the constant built from it
     * below.
     */
    static final int NALU_PRIMARY_PIC_TYPE_0_ID = 0x00;
    static final int NALU_PRIMARY_PIC_TYPE_1_ID = 0x01;
    static final int NALU_PRIMARY_PIC_TYPE_2_ID = 0x02;
    static final int NALU_PRIMARY_PIC_TYPE_3_ID = 0x03;
    static final int NALU_PRIMARY_PIC_TYPE_4_ID = 0x04;
    static final int NALU_PRIMARY_PIC_TYPE_5_ID = 0x05;
    static final int NALU_PRIMARY_PIC_TYPE_6_ID = 0x06;
    static final int NALU_PRIMARY_PIC_TYPE_7_ID = 0x07;

    /** allows I slices */
    public static final NaluPrimaryPicType NALU_PRIMARY_PIC_TYPE_0 = new NaluPrimaryPicType("allows I slices", NALU_PRIMARY_PIC_TYPE_0_ID);
    /** allows I, P slices */
    public static final NaluPrimaryPicType NALU_PRIMARY_PIC_TYPE_1 = new NaluPrimaryPicType("allows I, P slices", NALU_PRIMARY_PIC_TYPE_1_ID);
    /** allows I, P, B slices */
    public static final NaluPrimaryPicType NALU_PRIMARY_PIC_TYPE_2 = new NaluPrimaryPicType("allows I, P, B slices", NALU_PRIMARY_PIC_TYPE_2_ID);
    /** allows SI slices */
    public static final NaluPrimaryPicType NALU_PRIMARY_PIC_TYPE_3 = new NaluPrimaryPicType("allows SI slices", NALU_PRIMARY_PIC_TYPE_3_ID);
    /** allows SI, SP slices */
    public static final NaluPrimaryPicType NALU_PRIMARY_PIC_TYPE_4 = new NaluPrimaryPicType("allows SI, SP slices", NALU_PRIMARY_PIC_TYPE_4_ID);
    /** allows I, SI slices */
    public static final NaluPrimaryPicType NALU_PRIMARY_PIC_TYPE_5 = new NaluPrimaryPicType("allows I, SI slices", NALU_PRIMARY_PIC_TYPE_5_ID);
    /** allows I, P, SI, SP slices */
    public static final NaluPrimaryPicType NALU_PRIMARY_PIC_TYPE_6 = new NaluPrimaryPicType("allows I, P, SI, SP slices", NALU_PRIMARY_PIC_TYPE_6_ID);
    /** allows I, P, B, SI, SP slices */
    public static final NaluPrimaryPicType NALU_PRIMARY_PIC_TYPE_7 = new NaluPrimaryPicType("allows I, P, B, SI, SP slices", NALU_PRIMARY_PIC_TYPE_7_ID);

    private NaluPrimaryPicType(String name, int byteValue) {
        super(name, byteValue);
    }

    /**
     * Returns the shared constant for a value; for example, 2 returns the type allowing I, P and B
     * slices, while 8 or -1 falls through to the throw.
     */
    public static NaluPrimaryPicType find(int byteValue) {
        switch (byteValue) {
            case NALU_PRIMARY_PIC_TYPE_0_ID:
                return NALU_PRIMARY_PIC_TYPE_0;
            case NALU_PRIMARY_PIC_TYPE_1_ID:
                return NALU_PRIMARY_PIC_TYPE_1;
            case NALU_PRIMARY_PIC_TYPE_2_ID:
                return NALU_PRIMARY_PIC_TYPE_2;
            case NALU_PRIMARY_PIC_TYPE_3_ID:
                return NALU_PRIMARY_PIC_TYPE_3;
            case NALU_PRIMARY_PIC_TYPE_4_ID:
                return NALU_PRIMARY_PIC_TYPE_4;
            case NALU_PRIMARY_PIC_TYPE_5_ID:
                return NALU_PRIMARY_PIC_TYPE_5;
            case NALU_PRIMARY_PIC_TYPE_6_ID:
                return NALU_PRIMARY_PIC_TYPE_6;
            case NALU_PRIMARY_PIC_TYPE_7_ID:
                return NALU_PRIMARY_PIC_TYPE_7;
        }
        // Any value outside 0 to 7 ends here with IllegalArgumentException instead of a null
        // result.
        throw new IllegalArgumentException("Invalid NALU primary pic type byte: " + byteValue);
    }

}
