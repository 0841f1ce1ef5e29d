/*
 * Decodes exp-Golomb codes at the bit level over a byte window. decodeExpGolomb counts leading
 * zero bits and reads the code through getBit, and getExpGolombSize gives a value's code length so
 * callers can find where the next code starts.
 */
package com.meltavex.nexdef.h264.nalu;

public class NaluUtil {

	static int decodeExpGolomb(final byte[] buffer, final int offset, final int size, final int startBit) {
		int leadingZeroBits = 0;
		while ( startBit + leadingZeroBits < size * 8 && !getBit(buffer, offset, size, startBit+leadingZeroBits) ) {
			++leadingZeroBits;
		}
		// Throws when no 1 bit is found, or when the code's bits would run past the end of size
		// bytes.
		if ( (startBit + 2*leadingZeroBits) >= size*8 ) {
			throw new IllegalArgumentException("Invalid exp-Golomb encoded value.");
		}
		int codeBitsRemaining = leadingZeroBits;
		int codeValue = 0;
		int bitPos = startBit + leadingZeroBits;
		// Reads leadingZeroBits+1 bits, starting with the terminating 1; for bits 00111, two zeros
		// give binary 111 = 7, returned as 6.
		while (codeBitsRemaining >= 0) {
			if ( getBit(buffer, offset, size, bitPos) ) {
				codeValue += (1 << codeBitsRemaining);
			}
			--codeBitsRemaining;
			++bitPos;
		}
		// Code is equal to 2^leadingzerobits – 1 + read_bits( leadingzerobits )
		return codeValue - 1;
	}

	static int getExpGolombSize(final int val) {
		if (val < 0) {
			throw new IllegalArgumentException("Invalid exp-Golomb encoded value.");
		}
		if (val == 0) {
			return 1;
		}
		int bits = 0;
		// Counts the bits of val+1; for val 3, the number 4 has 3 bits, giving 5, the length of
		// 00100.
		int temp = val + 1;
		while (temp != 0) {
			temp >>= 1;
			++bits;
		}
		return 2*bits-1;
	}

	private static boolean getBit(final byte[] buffer, final int offset, final int size, final int index) {
		final int byteIndex = index / 8;
		if (byteIndex >= size) {
			throw new IllegalArgumentException("Invalid exp-Golomb encoded value.");
		}
		// Bits are numbered from the most significant bit of each byte.
		final int bitIndex = 7 - (index % 8);
		return (buffer[offset + byteIndex] & (1 << bitIndex)) != 0;
	}

}
