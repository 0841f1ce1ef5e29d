/*
 * Maps the five-bit NAL unit type number to a fixed set of named constants and answers simple
 * questions about it. find validates the 0 to 31 range and collapses the reserved block into one
 * constant. It sends every other number without its own constant to the unspecified one. Each
 * constant carries a short name for toString alongside the long name passed to the base class, and
 * the predicates test getValue against the id constants.
 */
package com.meltavex.nexdef.h264.nalu;

import com.onionnetworks.mpeg.NamedInteger;

/**
 * H.264 NAL unit type codes.
 */
public final class NaluType extends NamedInteger {

    /**
     * The bounds match the five bits that NaluSlice masks out of the header byte.
     */
    static final int                    MIN_NALU_TYPE_ID                              = 0;
    static final int                    MAX_NALU_TYPE_ID                              = 31;

    static final int                    NALU_TYPE_UNSPECIFIED_ID                      = 0;
    /**
     * These ids are the labels that find and NaluSlice.toString switch on, so they must stay
     * compile-time constants to remain valid case labels.
     */
    static final int                    NALU_TYPE_CODED_SLICE_NON_IDR_PICTURE_ID      = 1;
    static final int                    NALU_TYPE_CODED_SLICE_DATA_PARTITION_A_ID     = 2;
    static final int                    NALU_TYPE_CODED_SLICE_DATA_PARTITION_B_ID     = 3;
    static final int                    NALU_TYPE_CODED_SLICE_DATA_PARTITION_C_ID     = 4;
    static final int                    NALU_TYPE_CODED_SLICE_IDR_PICTURE_ID          = 5;
    static final int                    NALU_TYPE_SUPPLEMENTAL_ENHANCEMENT_INFORMATION_ID = 6;
    static final int                    NALU_TYPE_SEQUENCE_PARAMETER_SET_ID           = 7;
    static final int                    NALU_TYPE_PICTURE_PARAMETER_SET_ID            = 8;
    static final int                    NALU_TYPE_ACCESS_UNIT_DELIMITER_ID            = 9;
    static final int                    NALU_TYPE_END_OF_SEQUENCE_ID                  = 10;
    static final int                    NALU_TYPE_END_OF_STREAM_ID                    = 11;
    static final int                    NALU_TYPE_FILLER_DATA_ID                      = 12;

    /**
     * Ids 13 to 23 inclusive share one constant; see find.
     */
    static final int                    NALU_TYPE_RESERVED_MIN_VALUE_ID               = 13;
    static final int                    NALU_TYPE_RESERVED_MAX_VALUE_ID               = 23;

    public static final NaluType        NALU_TYPE_UNSPECIFIED                         = new NaluType("unspec", "unspecified", NALU_TYPE_UNSPECIFIED_ID);
    public static final NaluType        NALU_TYPE_CODED_SLICE_NON_IDR_PICTURE         = new NaluType("non_idr", "coded_slice_non_idr_picture", NALU_TYPE_CODED_SLICE_NON_IDR_PICTURE_ID);
    public static final NaluType        NALU_TYPE_CODED_SLICE_DATA_PARTITION_A        = new NaluType("part_a", "coded_slice_data_partition_a", NALU_TYPE_CODED_SLICE_DATA_PARTITION_A_ID);
    public static final NaluType        NALU_TYPE_CODED_SLICE_DATA_PARTITION_B        = new NaluType("part_b", "coded_slice_data_partition_b", NALU_TYPE_CODED_SLICE_DATA_PARTITION_B_ID);
    public static final NaluType        NALU_TYPE_CODED_SLICE_DATA_PARTITION_C        = new NaluType("part_c", "coded_slice_data_partition_c", NALU_TYPE_CODED_SLICE_DATA_PARTITION_C_ID);
    public static final NaluType        NALU_TYPE_CODED_SLICE_IDR_PICTURE             = new NaluType("idr", "coded_slice_idr_picture", NALU_TYPE_CODED_SLICE_IDR_PICTURE_ID);
    public static final NaluType        NALU_TYPE_SUPPLEMENTAL_ENHANCEMENT_INFORMATION = new NaluType("sei", "supplemental_enhancement_information", NALU_TYPE_SUPPLEMENTAL_ENHANCEMENT_INFORMATION_ID);
    public static final NaluType        NALU_TYPE_SEQUENCE_PARAMETER_SET              = new NaluType("sps", "sequence_parameter_set", NALU_TYPE_SEQUENCE_PARAMETER_SET_ID);
    public static final NaluType        NALU_TYPE_PICTURE_PARAMETER_SET               = new NaluType("pps", "picture_parameter_set", NALU_TYPE_PICTURE_PARAMETER_SET_ID);
    public static final NaluType        NALU_TYPE_ACCESS_UNIT_DELIMITER               = new NaluType("aud", "access_unit_delimiter", NALU_TYPE_ACCESS_UNIT_DELIMITER_ID);
    public static final NaluType        NALU_TYPE_END_OF_SEQUENCE                     = new NaluType("end_seq", "end_of_sequence", NALU_TYPE_END_OF_SEQUENCE_ID);
    public static final NaluType        NALU_TYPE_END_OF_STREAM                       = new NaluType("end_str", "end_of_stream", NALU_TYPE_END_OF_STREAM_ID);
    public static final NaluType        NALU_TYPE_FILLER_DATA                         = new NaluType("filler", "filler_data", NALU_TYPE_FILLER_DATA_ID);
    /**
     * The single reserved constant is built with id 13, so its getValue is 13 whichever reserved
     * number was looked up.
     */
    public static final NaluType        NALU_TYPE_RESERVED                            = new NaluType("reserve", "reserved", NALU_TYPE_RESERVED_MIN_VALUE_ID);

    private final String                shortName;

    /**
     * Private, so only the constants above exist and instances can be compared by identity.
     */
    private NaluType(final String shortName, final String name, final int value) {
        super(name, value);
        this.shortName = shortName;
    }

    @Override
    public String toString() {
        // Prints the short name, then getValue() in parentheses; String.valueOf turns a null short
        // name into the text null rather than throwing.
        return new StringBuilder(String.valueOf(shortName)).append("(").append(getValue()).append(")").toString();
    }

    public static NaluType find(final int value) {
        // A negative argument such as -1, or anything above 31, is rejected here before any
        // lookup.
        if (value < MIN_NALU_TYPE_ID || value > MAX_NALU_TYPE_ID) {
            throw new IllegalArgumentException("Invalid NALU type byte: " + value);
        }

        // The reserved range is tested before the switch so that one return covers eleven numbers;
        // find(20) returns NALU_TYPE_RESERVED.
        if (value >= NALU_TYPE_RESERVED_MIN_VALUE_ID && value <= NALU_TYPE_RESERVED_MAX_VALUE_ID) {
            return NALU_TYPE_RESERVED;
        }

        switch (value) {
            case NALU_TYPE_CODED_SLICE_NON_IDR_PICTURE_ID:
                return NALU_TYPE_CODED_SLICE_NON_IDR_PICTURE;
            case NALU_TYPE_CODED_SLICE_DATA_PARTITION_A_ID:
                return NALU_TYPE_CODED_SLICE_DATA_PARTITION_A;
            case NALU_TYPE_CODED_SLICE_DATA_PARTITION_B_ID:
                return NALU_TYPE_CODED_SLICE_DATA_PARTITION_B;
            case NALU_TYPE_CODED_SLICE_DATA_PARTITION_C_ID:
                return NALU_TYPE_CODED_SLICE_DATA_PARTITION_C;
            case NALU_TYPE_CODED_SLICE_IDR_PICTURE_ID:
                return NALU_TYPE_CODED_SLICE_IDR_PICTURE;
            case NALU_TYPE_SUPPLEMENTAL_ENHANCEMENT_INFORMATION_ID:
                return NALU_TYPE_SUPPLEMENTAL_ENHANCEMENT_INFORMATION;
            case NALU_TYPE_SEQUENCE_PARAMETER_SET_ID:
                return NALU_TYPE_SEQUENCE_PARAMETER_SET;
            case NALU_TYPE_PICTURE_PARAMETER_SET_ID:
                return NALU_TYPE_PICTURE_PARAMETER_SET;
            case NALU_TYPE_ACCESS_UNIT_DELIMITER_ID:
                return NALU_TYPE_ACCESS_UNIT_DELIMITER;
            case NALU_TYPE_END_OF_SEQUENCE_ID:
                return NALU_TYPE_END_OF_SEQUENCE;
            case NALU_TYPE_END_OF_STREAM_ID:
                return NALU_TYPE_END_OF_STREAM;
            case NALU_TYPE_FILLER_DATA_ID:
                return NALU_TYPE_FILLER_DATA;
            // Reached for 0 and for 24 to 31, which all map to NALU_TYPE_UNSPECIFIED with value 0.
            default:
                return NALU_TYPE_UNSPECIFIED;
        }
    }

    public boolean isAccessUnitDelimiter() {
        // NaluSlice calls this before reading the primary picture type.
        return NALU_TYPE_ACCESS_UNIT_DELIMITER_ID == getValue();
    }

    public boolean isCodedSlice() {
        // The range 1 to 5 covers non-IDR slices, the three data partitions and IDR slices;
        // NaluSlice's slice-field accessors accept only 1 and 5, not this wider range.
        final int value = getValue();
        return value >= NALU_TYPE_CODED_SLICE_NON_IDR_PICTURE_ID && value <= NALU_TYPE_CODED_SLICE_IDR_PICTURE_ID;
    }

}
