/*
 * Formats bytes as uppercase hex, two digits per byte, so {0x0A, (byte)0xFF} becomes 0AFF and n
 * bytes give 2n characters.
 */
package com.ZenlaVan.Util;

public class Util {
	// always two hex digits, zero-padded
	public static String toHexString(byte data) {
		return String.format("%02X", data & 0xFF);
	}

	public static String toHexString(byte[] data, int offset, int length) {
		StringBuilder hex = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			hex.append(toHexString(data[i]));
		}
		return hex.toString();
	}
}
