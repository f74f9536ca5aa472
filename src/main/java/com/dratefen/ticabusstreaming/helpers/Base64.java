/*
 * Wraps android.util.Base64: encoding produces a single line with NO_WRAP, and decoding uses the
 * DEFAULT flags.
 */
package com.dratefen.ticabusstreaming.helpers;

/**
 * Base64 codec on top of android.util.Base64.
 */
public class Base64 {

	public static String encodeBytes(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
