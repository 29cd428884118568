/*
 * Loads the native "des" library on first use and forwards encryption calls to its native encrypt
 * method.
 */
package cn.zenrevik.music.util.tools.jni;

public class DES {

	static 
	{
		System.loadLibrary("des");
	}
	
	public byte[] encryptDES(byte[] mess, int messlen, byte[] sKey, int nSkLen)
	{
		return encrypt(mess, messlen, sKey, nSkLen);
	}
	
	// 加密算法
	private native byte[] encrypt(byte[] mess, int messlen, byte[] sKey, int nSkLen);
}
