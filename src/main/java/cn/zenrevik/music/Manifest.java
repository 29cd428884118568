/*
 * Holds a single string constant, signatureOrSystem, grouped in a nested permission class.
 */
package cn.zenrevik.music;

public final class Manifest {
	public static final class permission {
		public static final String signatureOrSystem="signatureOrSystem";
	}
}
