// Stand-in for the ESP provisioning library's BigIntegerUtils: unsigned big-endian conversions.
package com.espressif.provisioning.srp6a;

import java.math.BigInteger;
import java.util.Arrays;

public class BigIntegerUtils {

	/** Minimal unsigned bytes: the sign byte that toByteArray may add is dropped. */
	public static byte[] bigIntegerToBytes(BigInteger value) {
		byte[] bytes = value.toByteArray();
		return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	public static BigInteger bigIntegerFromBytes(byte[] bytes) {
		return new BigInteger(1, bytes);
	}

	/** Left-pads with zeros to exactly length bytes; a value that does not fit is an error. */
	public static byte[] fixedBytes(BigInteger value, int length) {
		byte[] bytes = bigIntegerToBytes(value);
		if (bytes.length > length)
			throw new IllegalArgumentException("Value does not fit in " + length + " bytes");
		byte[] out = new byte[length];
		System.arraycopy(bytes, 0, out, length - bytes.length, bytes.length);
		return out;
	}
}
