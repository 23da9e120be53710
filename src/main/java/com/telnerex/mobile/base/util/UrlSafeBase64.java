/*
 * Encodes bytes as Base64 text and derives a URL-oriented form from it. encodeBase64 produces
 * padded output, encodeBase64UrlSafe rewrites that output, and encodeStringUrlSafe feeds it the
 * UTF-8 bytes of a string.
 */
package com.telnerex.mobile.base.util;

import java.io.UnsupportedEncodingException;

public abstract class UrlSafeBase64 {

	public static String encodeBase64(byte[] value) {
		int paddingCount;
		String value_encoded = null;
		int value_length = 0;
		StringBuilder strBuilder = null;
		String encodingChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

		value_length = value.length;
		if (value_length == 0) {
			value_encoded = "";
		} else {
			// Counts the '=' characters to add: length 4 leaves one byte over and gives 2, length
			// 5 gives 1, and multiples of 3 give 0.
			paddingCount = (3 - (value_length % 3)) % 3;

			strBuilder = new StringBuilder((int) (4 * Math.ceil(value_length
					/ ((double) 3))));
			int currentPos = 0;
			int endLength = value_length - value_length % 3;
			int char1, char2, char3, char4;
			int b;

			// Each full group of three bytes packs into 24 bits, which split into four 6-bit table
			// indices.
			while (currentPos < endLength) {
				b = ((value[currentPos++] & 0xFF) << 16)
						| ((value[currentPos++] & 0xFF) << 8)
						| (value[currentPos++] & 0xFF);

				char1 = encodingChars.charAt(b >>> 18) & 0xFF;
				char2 = encodingChars.charAt((b >>> 12) & 0x3F) & 0xFF;
				char3 = encodingChars.charAt((b >>> 6) & 0x3F) & 0xFF;
				char4 = encodingChars.charAt(b & 0x3F) & 0xFF;

				strBuilder.append((char) char1).append((char) char2)
						.append((char) char3).append((char) char4);
			}

			switch (paddingCount) {
			case 0:
				value_encoded = strBuilder.toString();
				break;

			case 2:
				// one byte left over
				b = (value[currentPos] & 0xFF) << (4);

				// Example: the single byte 0x4D shifted left by 4 is 1232, giving indices 19 and
				// 16, so the output is "TQ==".
				value_encoded = strBuilder
						.append(encodingChars.charAt(b >>> 6))
						.append(encodingChars.charAt(b & 0x3F))
						.append("==").toString();
				break;
			default:

				// two bytes left over
				b = (((value[currentPos] & 0xFF) << 8)
						| (value[currentPos + 1] & 0xFF)) << (2);
				// The two bytes shifted left by 2 make 18 bits, which are read as three 6-bit
				// indices followed by a single '='.
				value_encoded = strBuilder
						.append(encodingChars.charAt(b >>> 12))
						.append(encodingChars.charAt((b >>> 6) & 0x3F))
						.append(encodingChars.charAt(b & 0x3F))
						.append("=").toString();
			}
		}

		return (value_encoded);
	}

	public static final String encodeBase64UrlSafe(byte[] value) {

		StringBuilder encodedValue = new StringBuilder(encodeBase64(value));

		char character;
		for (int ii = 0; ii < encodedValue.length(); ii++) {
			character = encodedValue.charAt(ii);

			// '+' becomes '-', and the first '=' truncates the string, dropping all padding.
			if (character == '+') {
				encodedValue.setCharAt(ii, '-');
			} else if (character == '\\') {
				encodedValue.setCharAt(ii, '_');
			} else if (character == '=') {
				encodedValue.setLength(ii);
				break;
			}
		}

		return (encodedValue.toString());
	}

	public static final String encodeStringUrlSafe(String value) {
		String encodedValue = null;
		// A null string throws NullPointerException. UTF-8 is a charset every Java platform must
		// support, so the catch that leaves the result null does not fire in practice.
		try {
			byte[] bytes = value.getBytes("UTF-8");
			encodedValue = encodeBase64UrlSafe(bytes);
		} catch (UnsupportedEncodingException e) {
		}
		return encodedValue;
	}
}
