package cn.zenrevik.music.util.tools;

/**
 * DES 加密, 由 jni.DES 的本地库完成, 结果以 Base64 文本返回
 */
public class DES {

	public static String encryptDES(byte[] mess, int messlen, byte[] sKey, int nSkLen) {
		byte[] encrypted = new cn.zenrevik.music.util.tools.jni.DES().encryptDES(mess, messlen, sKey, nSkLen);
		return Base64Coder.encode(encrypted);
	}
}
