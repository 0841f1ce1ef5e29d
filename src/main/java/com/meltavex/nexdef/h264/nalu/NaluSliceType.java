/*
 * Maps slice type numbers 0 to 9, as decoded by NaluSlice from the slice header, to shared named
 * constants through find.
 */
package com.meltavex.nexdef.h264.nalu;

import com.onionnetworks.mpeg.NamedInteger;

/**
 * H.264 slice types.
 */
public final class NaluSliceType extends NamedInteger {

	/**
	 * Ids 0 to 4 name the five slice kinds; 5 to 9 repeat the same kinds in the same order under
	 * the _common names, so subtracting 5 from an upper id gives its plain kind.
	 */
	static final int			SLICE_TYPE_P_ID				= 0;
	static final int			SLICE_TYPE_B_ID				= 1;
	static final int			SLICE_TYPE_I_ID				= 2;
	static final int			SLICE_TYPE_SP_ID			= 3;
	static final int			SLICE_TYPE_SI_ID			= 4;
	static final int			SLICE_TYPE_P_COMMON_ID		= 5;
	static final int			SLICE_TYPE_B_COMMON_ID		= 6;
	static final int			SLICE_TYPE_I_COMMON_ID		= 7;
	static final int			SLICE_TYPE_SP_COMMON_ID		= 8;
	static final int			SLICE_TYPE_SI_COMMON_ID		= 9;

	public static final NaluSliceType	SLICE_TYPE_P			= new NaluSliceType("P", SLICE_TYPE_P_ID);
	public static final NaluSliceType	SLICE_TYPE_B			= new NaluSliceType("B", SLICE_TYPE_B_ID);
	public static final NaluSliceType	SLICE_TYPE_I			= new NaluSliceType("I", SLICE_TYPE_I_ID);
	public static final NaluSliceType	SLICE_TYPE_SP			= new NaluSliceType("SP", SLICE_TYPE_SP_ID);
	public static final NaluSliceType	SLICE_TYPE_SI			= new NaluSliceType("SI", SLICE_TYPE_SI_ID);
	public static final NaluSliceType	SLICE_TYPE_P_COMMON		= new NaluSliceType("P_common", SLICE_TYPE_P_COMMON_ID);
	public static final NaluSliceType	SLICE_TYPE_B_COMMON		= new NaluSliceType("B_common", SLICE_TYPE_B_COMMON_ID);
	public static final NaluSliceType	SLICE_TYPE_I_COMMON		= new NaluSliceType("I_common", SLICE_TYPE_I_COMMON_ID);
	public static final NaluSliceType	SLICE_TYPE_SP_COMMON	= new NaluSliceType("SP_common", SLICE_TYPE_SP_COMMON_ID);
	public static final NaluSliceType	SLICE_TYPE_SI_COMMON	= new NaluSliceType("SI_common", SLICE_TYPE_SI_COMMON_ID);

	/**
	 * Private, so the only instances are the ten constants and they can be compared by reference.
	 */
	private NaluSliceType(final String name, final int value) {
		super(name, value);
	}

	/**
	 * Any input outside 0 to 9, negatives included, falls past the switch and throws
	 * IllegalArgumentException; for example, 10 is rejected rather than wrapped.
	 */
	public static NaluSliceType find(final int byteValue) {
		switch (byteValue) {
			case SLICE_TYPE_P_ID:
				return SLICE_TYPE_P;
			case SLICE_TYPE_B_ID:
				return SLICE_TYPE_B;
			case SLICE_TYPE_I_ID:
				return SLICE_TYPE_I;
			case SLICE_TYPE_SP_ID:
				return SLICE_TYPE_SP;
			case SLICE_TYPE_SI_ID:
				return SLICE_TYPE_SI;
			case SLICE_TYPE_P_COMMON_ID:
				return SLICE_TYPE_P_COMMON;
			case SLICE_TYPE_B_COMMON_ID:
				return SLICE_TYPE_B_COMMON;
			case SLICE_TYPE_I_COMMON_ID:
				return SLICE_TYPE_I_COMMON;
			case SLICE_TYPE_SP_COMMON_ID:
				return SLICE_TYPE_SP_COMMON;
			case SLICE_TYPE_SI_COMMON_ID:
				return SLICE_TYPE_SI_COMMON;
		}
		throw new IllegalArgumentException("Invalid NALU slice type byte: " + byteValue);
	}

}
