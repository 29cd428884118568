package cn.zenrevik.music.util.tools.jni;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J20: the JNI libraries built into target/native. Runs in Robolectric's class loader, as the app's
 * tests do: a JVM loads a JNI library into one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

	/** Every server request goes through DES: the server decrypts it as DES/ECB/PKCS5Padding. */
	@Test
	public void desMatchesTheStandardCipherAtEveryPaddingLength() throws Exception {
		byte[] key = "CHANGEME".getBytes(StandardCharsets.US_ASCII);
		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		byte[] query = "user=null&prod=p&type=lyric&songname=%C4%E3".getBytes(StandardCharsets.US_ASCII);
		for (int len = 0; len <= 17; len++) {
			byte[] mess = Arrays.copyOf(query, len);
			assertEquals("length " + len, Base64.getEncoder().encodeToString(des.doFinal(mess)),
					cn.zenrevik.music.util.tools.DES.encryptDES(mess, len, key, key.length));
		}
	}

	/** The README's command. */
	@Test
	public void getHelloPrintsItsMessageThroughTheNativeLibrary() throws Exception {
		Process jshell = new ProcessBuilder(System.getProperty("java.home") + "/bin/jshell", "--execution", "local",
				"--class-path", "target/classes", "-J-cp", "-Jtarget/classes", "-J-Djava.library.path=target/native",
				"-").redirectError(ProcessBuilder.Redirect.DISCARD).start(); // stdout: what getHello() printed
		try (OutputStream in = jshell.getOutputStream()) {
			in.write("new cn.zenrevik.music.util.tools.jni.TestHelloLib().getHello()\n".getBytes());
		}
		String out = new String(jshell.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, jshell.waitFor());
		assertEquals("hello,test user", out.trim());
	}
}
