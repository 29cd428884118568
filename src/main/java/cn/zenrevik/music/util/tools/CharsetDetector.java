/*
 * Guesses a file's character encoding by streaming its bytes through a Mozilla chardet nsDetector.
 * The public overloads build a detector, optionally with a language hint, and all funnel into one
 * synchronized worker. The worker and the detector's callback pass results through two static
 * fields, so calls are serialized. Only the single-argument path overload normalizes names,
 * mapping GB2312, GB18030 and ASCII to "gbk" and any "utf" name to "utf-8".
 */
package cn.zenrevik.music.util.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class CharsetDetector {
	/**
	 * Written by the Notify callback; the worker resets found at the start of every call.
	 */
	private static boolean found = false;
	private static String encoding = null;

	private static synchronized String guessFileEncoding(File file, nsDetector det) throws java.io.FileNotFoundException,
			java.io.IOException {

		found = false;
		// Set an observer...
		// The Notify() will be called when a matching charset is found.
		det.Init(new nsICharsetDetectionObserver() {
			public void Notify(String charset) {
				found = true;
				encoding = charset;
			}
		});

		BufferedInputStream imp = new BufferedInputStream(new FileInputStream(file));

		byte[] buf = new byte[1024];
		int len;
		boolean done = false;
		boolean isAscii = true;

		try {
			// Reads 1024-byte chunks to the end of the file; once DoIt returns true the detector
			// gets no more data, and once a chunk is non-ASCII the ASCII check stops.
			while ((len = imp.read(buf, 0, buf.length)) != -1) {

				// Check if the stream is only ascii.
				if (isAscii)
					isAscii = det.isAscii(buf, len);

				// DoIt if non-ascii and not done yet.
				if (!isAscii && !done)
					done = det.DoIt(buf, len, false);
			}
		} finally {
			imp.close();
		}
		// Ends the input so the detector can make its final decision, which may still fire Notify.
		det.DataEnd();

		// An all-ASCII file, including an empty one since isAscii starts true, reports "ASCII"
		// whatever the callback said.
		if (isAscii) {
			encoding = "ASCII";
			found = true;
		}

		// With no Notify match, the first probable charset is used, and an empty list yields null.
		if (!found) {
			String prob[] = det.getProbableCharsets();
			if (prob.length > 0) {
				// Use the first probable charset
				encoding = prob[0];
			} else {
				return null;
			}
		}
		return encoding;
	}

	public static String guessFileEncoding(File file) throws java.io.FileNotFoundException, java.io.IOException {
		nsDetector det = new nsDetector();
		return guessFileEncoding(file, det);
	}

	public static String guessFileEncoding(File file, int lang) throws java.io.FileNotFoundException,
			java.io.IOException {
		nsDetector det = new nsDetector(lang);
		return guessFileEncoding(file, det);
	}

	public static String guessFileEncoding(String filePath) throws java.io.FileNotFoundException, java.io.IOException {
		String encoding = guessFileEncoding(new File(filePath));
		if (encoding != null) {
			encoding = encoding.toLowerCase();
			System.out.println("@@@@@origin charset:"+encoding);
			// Example: "GB18030" becomes "gb18030" and then "gbk", "UTF-16LE" becomes "utf-8", and
			// any other name such as "Big5" is only lowercased.
			if(encoding.startsWith("gb2312")||(encoding.startsWith("gb18030")) || encoding.startsWith("ascii")){
				encoding = "gbk";
			}else if(encoding.startsWith("utf")){
				encoding = "utf-8";
			}
		}
		return encoding;
	}

	public static String guessFileEncoding(String filePath, int lang) throws java.io.FileNotFoundException,
			java.io.IOException {
		return guessFileEncoding(new File(filePath), lang);
	}

	// @param argv    Command-line arguments
	public static void main(String[] argv) throws Exception {
		String filePath = argv[0];
		String str = guessFileEncoding(filePath);
		// Prints "null" when no charset could be guessed.
		System.out.println(str + "");
	}

}
