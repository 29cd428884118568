package cn.zenrevik.music.util.tools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpUtil {

	static class ConnectionState {
		public int maxConns = 1; // connections in use for the same url
	};

	private static Map<String, ConnectionState> map = new HashMap<String, ConnectionState>(1);
	// socket read time out, default value is 5000 ms
	public static int BK_SOCKET_READ_TIMEOUT = 5000;
	// connection time out, default value is 3200ms
	public static int BK_SOCKET_CONNECT_TIMEOUT = 3200;
	// for the same url, can't over this number of connections
	public static int BK_SERVICE_MAX_CONNECTIONS = 200;

	public static byte[] getHttpUrlContent(String urlstr) {
		String urlPattern = "";
		if (urlstr.startsWith("http://")) {
			urlPattern = urlstr.substring(7);
			int index = urlPattern.indexOf("/");
			if (index >= 0)
				urlPattern = urlPattern.substring(0, index);
			else
				System.out.println("error url=" + urlstr);
		}
		InputStream is = null;
		URL url;
		HttpURLConnection http_conn = null;
		byte[] result = new byte[0];

		ConnectionState connState = null;
		// URLs without a key are not counted, and connState stays null so finally does not
		// decrement.
		if ((urlPattern.length() > 0) && (urlPattern.length() < urlstr.length())) {
			synchronized (map) {
				connState = map.get(urlPattern);
				// A new entry starts at 1, counting this request itself.
				if (connState == null) {
					connState = new ConnectionState();
					map.put(urlPattern, connState);
				} else {
					synchronized (connState) {
						// Once BK_SERVICE_MAX_CONNECTIONS requests to one host are in flight,
						// returns the empty array without connecting.
						if (connState.maxConns >= BK_SERVICE_MAX_CONNECTIONS) {
							System.out.println("the same url has max connection " + BK_SERVICE_MAX_CONNECTIONS + ": "
									+ urlstr);
							return result;
						} else
							connState.maxConns++;
					}
				}
			}
		}
		try {
			url = new URL(urlstr);
			http_conn = (HttpURLConnection) url.openConnection();
			http_conn.setConnectTimeout(BK_SOCKET_CONNECT_TIMEOUT);
			http_conn.setReadTimeout(BK_SOCKET_READ_TIMEOUT);
			http_conn.connect();

			is = http_conn.getInputStream();
			byte[] c_buf = new byte[8192];
			// Each chunk reallocates the result at old plus new length, e.g. reads of 8192 then
			// 100 bytes give 8292 bytes.
			int lenReaded = is.read(c_buf, 0, 8192);
			while (lenReaded > 0) {
				int lenTotal = lenReaded + result.length;
				byte[] temp = new byte[lenTotal];
				if (result.length > 0) {
					System.arraycopy(result, 0, temp, 0, lenTotal - lenReaded);
				}

				System.arraycopy(c_buf, 0, temp, lenTotal - lenReaded, lenReaded);
				result = temp;
				lenReaded = is.read(c_buf, 0, 8192);
			}

			is.close();
		} catch (Exception e) {
			System.out.println("error in getHttpUrlContent " + urlstr + e.getMessage());
			result = new byte[0];
		} finally {
			if (http_conn != null) {
				http_conn.disconnect();
				http_conn = null;
			}
			// Undoes this request's increment or creation; map entries remain at zero afterwards.
			if (connState != null) {
				synchronized (connState) {
					if (connState.maxConns <= 0)
						System.out.println("error maxConns=" + connState.maxConns + " for url=" + urlPattern);
					else
						connState.maxConns--;
				}
			}
		}
		return result;
	}

	// 辅助函数
	public static int currentLineEnd(byte[] data, int location) {
		int i = location;
		while ((i < data.length) && (data[i] != 0x0A) && (data[i] != 0x0D)) {
			i++;
		}

		return i;
	}

	/**
	 * Skips a whole run of CR/LF bytes; for "ab\r\ncd", currentLineEnd(data,0)=2 and
	 * nextLineStart(data,2)=4.
	 */
	public static int nextLineStart(byte[] data, int location) {
		int i = location;
		while ((i < data.length) && (data[i] == 0x0A || data[i] == 0x0D)) {
			i++;
		}

		return i;
	}

}
