/*
 * Wraps a window of a caller-owned byte array as one NAL unit and reads header fields from it on
 * demand. update stores the array reference, not a copy, so one instance can be reused across
 * units, but the bytes must stay unchanged while it is read. getNaluType takes the low five bits
 * of the first byte. Every other field accessor first checks that type and throws
 * IllegalArgumentException when the field does not belong to it. Slice fields are decoded through
 * NaluUtil's exp-Golomb helpers, and toString picks which fields to print by type.
 */
package com.meltavex.nexdef.h264.nalu;

public class NaluSlice implements DataSource {

	private static final int	MIN_SLICE_SIZE								= 1;

	private static final int	NALU_FIRST_MB_BIT_OFFSET					= 0;
	private static final int	NALU_LEVEL_OFFSET							= 3;
	private static final int	NALU_PICTURE_DATA_OFFSET					= 1;
	private static final int	NALU_PAYLOAD_TYPE_OFFSET					= 1;
	private static final int	NALU_PROFILE_OFFSET							= 1;
	private static final int	NALU_TYPE_MASK								= 0x1f;
	private static final int	NALU_PRIMARY_PIC_TYPE_OFFSET				= 1;
	private static final int	NALU_PAYLOAD_SIZE_OFFSET					= 2;
	private static final int	NALU_PAYLOAD_OFFSET							= 0;
	private static final int	NALU_PRIMARY_PIC_TYPE_SHIFT_MASK			= 5;
	private static final int	NALU_TYPE_OFFSET							= 0;

	/**
	 * Until update is first called the array is null, so any accessor would throw
	 * NullPointerException.
	 */
	private byte[]				buffer										= null;
	private int					offset										= -1;
	private int					size										= -1;

	public void update(final byte[] buffer, final int offset, final int size) {
		// Only the size is checked here; buffer and offset are stored exactly as passed.
		if (size < MIN_SLICE_SIZE) {
			throw new IllegalArgumentException("Not enough bytes for a NALU slice.");
		}

		this.buffer = buffer;
		this.offset = offset;
		this.size = size;
	}

	@Override
	public byte[] getBuffer() {
		return this.buffer;
	}

	@Override
	public int getOffset() {
		return this.offset;
	}

	@Override
	public int getSize() {
		return this.size;
	}

	public NaluType getNaluType() {
		// Example: a first byte of 0x67 masks to 7, the sequence parameter set type; the mask
		// keeps the value within 0 to 31, so the range check in NaluType.find always passes here.
		return NaluType.find(this.buffer[this.offset + NALU_TYPE_OFFSET] & NALU_TYPE_MASK);
	}

	int getPrimaryPicTypeId(final byte[] buffer, final int offset) {
		// Masking with 0xFF makes the byte unsigned before the shift, so the result is its top
		// three bits, 0 to 7; a byte of 0xE0 gives 7.
		return (buffer[offset + NALU_PRIMARY_PIC_TYPE_OFFSET] & 0xFF) >> NALU_PRIMARY_PIC_TYPE_SHIFT_MASK;
	}

	NaluPrimaryPicType getPrimaryPicType() {
		if (!getNaluType().isAccessUnitDelimiter()) {
			throw new IllegalArgumentException("Primary pic type is present only in access delimiter NALUs.");
		}
		return NaluPrimaryPicType.find(getPrimaryPicTypeId(this.buffer, this.offset));
	}

	public NaluProfile getProfile() {
		if (!NaluType.NALU_TYPE_SEQUENCE_PARAMETER_SET.equals(getNaluType())) {
			throw new IllegalArgumentException("Profile is present only in sequence parameter set NALUs.");
		}
		return NaluProfile.find(this.buffer[this.offset + NALU_PROFILE_OFFSET]);
	}

	public NaluLevel getLevel() {
		if (!NaluType.NALU_TYPE_SEQUENCE_PARAMETER_SET.equals(getNaluType())) {
			throw new IllegalArgumentException("Level is present only in sequence parameter set NALUs.");
		}
		return NaluLevel.find(this.buffer[this.offset + NALU_LEVEL_OFFSET]);
	}

	int getPayloadType() {
		if (!NaluType.NALU_TYPE_SUPPLEMENTAL_ENHANCEMENT_INFORMATION.equals(getNaluType())) {
			throw new IllegalArgumentException("Payload type is present only in supplemental enhancement information NALUs.");
		}
		// The mask yields 0 to 255 instead of a negative int for bytes with the top bit set.
		return this.buffer[this.offset + NALU_PAYLOAD_TYPE_OFFSET] & 0xFF;
	}

	int getPayloadSize() {
		if (!NaluType.NALU_TYPE_SUPPLEMENTAL_ENHANCEMENT_INFORMATION.equals(getNaluType())) {
			throw new IllegalArgumentException("Payload size is present only in supplemental enhancement information NALUs.");
		}
		return this.buffer[this.offset + NALU_PAYLOAD_SIZE_OFFSET] & 0xFF;
	}

	int getFirstMB() {
		if (!NaluType.NALU_TYPE_CODED_SLICE_NON_IDR_PICTURE.equals(getNaluType()) && !NaluType.NALU_TYPE_CODED_SLICE_IDR_PICTURE.equals(getNaluType())) {
			throw new IllegalArgumentException("First mb is present only in coded slice non-IDR/IDR picture NALUs.");
		}
		// Reads an unsigned exp-Golomb code starting at bit 0 of the byte after the header; a
		// leading 1 bit there decodes to 0.
		return NaluUtil.decodeExpGolomb(this.buffer, this.offset + NALU_PICTURE_DATA_OFFSET, this.size, NALU_FIRST_MB_BIT_OFFSET);
	}

	NaluSliceType getNaluSliceType() {
		if (!NaluType.NALU_TYPE_CODED_SLICE_NON_IDR_PICTURE.equals(getNaluType()) && !NaluType.NALU_TYPE_CODED_SLICE_IDR_PICTURE.equals(getNaluType())) {
			throw new IllegalArgumentException("NALU slice type is present only in coded slice non-IDR/IDR picture NALUs.");
		}
		// the slice type follows the exp-Golomb coded first macroblock index
		return NaluSliceType.find(NaluUtil.decodeExpGolomb(this.buffer, this.offset + NALU_PICTURE_DATA_OFFSET, this.size, NaluUtil.getExpGolombSize(getFirstMB())));
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		final NaluType naluType = getNaluType();

		sb.append("Slice:");
		sb.append(" @ " + this.offset);
		sb.append(" SIZE: " + this.size);
		sb.append(" TYPE: " + naluType);

		// Accessors called below throw IllegalArgumentException on malformed data, such as an
		// invalid exp-Golomb code or a slice type above 9, so toString can throw.
		if (!NaluType.NALU_TYPE_RESERVED.equals(naluType)) {
			switch (naluType.getValue()) {
				case NaluType.NALU_TYPE_ACCESS_UNIT_DELIMITER_ID:
					sb.append(" PRIMARY-PIC-TYPE: " + getPrimaryPicType());
					break;
				// Partition units print only the common fields.
				case NaluType.NALU_TYPE_CODED_SLICE_DATA_PARTITION_A_ID:
				case NaluType.NALU_TYPE_CODED_SLICE_DATA_PARTITION_B_ID:
				case NaluType.NALU_TYPE_CODED_SLICE_DATA_PARTITION_C_ID:
					break;
				case NaluType.NALU_TYPE_CODED_SLICE_NON_IDR_PICTURE_ID:
				case NaluType.NALU_TYPE_CODED_SLICE_IDR_PICTURE_ID:
					sb.append(" 1st-MB: " + getFirstMB());
					sb.append(" SLICE-TYPE: " + getNaluSliceType());
					break;
				case NaluType.NALU_TYPE_SUPPLEMENTAL_ENHANCEMENT_INFORMATION_ID:
					sb.append(" PAYLOAD-TYPE: " + getPayloadType());
					sb.append(" PAYLOAD-SIZE: " + getPayloadSize());
					break;
				case NaluType.NALU_TYPE_SEQUENCE_PARAMETER_SET_ID:
					sb.append(" PROFILE: " + getProfile());
					sb.append(" LEVEL: " + getLevel());
					break;
				default:
					// do nothing
					break;
			}
		}

		return sb.toString();
	}

}
