/*
 * Wraps Android's Base64: encoding yields a single line with no breaks, and decoding uses the
 * default flags.
 */
package cn.zenrevik.music.util.tools;

import android.util.Base64;

/**
 * Base64 编码与解码
 */
public class Base64Coder {

	public static String encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}
}
