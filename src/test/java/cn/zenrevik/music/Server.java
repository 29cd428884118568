package cn.zenrevik.music;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * The stand-in server (stubs/MusicServer.java, in the default package, so reached by reflection)
 * on a folder the run fills (lyrics/, pic/, upgrade/), and the JVM's proxy setting pointing at it,
 * as a device's proxy setting would. close() stops it and restores the proxy setting.
 */
public class Server implements AutoCloseable {
	public final File folder;
	private final com.sun.net.httpserver.HttpServer http;
	private final String oldHost = System.getProperty("http.proxyHost");
	private final String oldPort = System.getProperty("http.proxyPort");
	private ServerSocket stalled;

	public Server() throws Exception {
		folder = Files.createTempDirectory("music-server").toFile();
		for (String dir : new String[] { "lyrics", "pic", "upgrade" })
			new File(folder, dir).mkdirs();
		http = (com.sun.net.httpserver.HttpServer) Class.forName("MusicServer")
				.getMethod("start", int.class, File.class).invoke(null, 0, folder);
		proxy(http.getAddress().getPort());
	}

	/** Writes a file of the served folder, e.g. "lyrics/Song.lrc". */
	public File put(String path, byte[] content) throws Exception {
		File f = new File(folder, path);
		Files.write(f.toPath(), content);
		return f;
	}

	/** The artist's picture in the served folder: a small JPEG, 8 x 6 pixels. */
	public File picture(String artist) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return put("pic/" + artist + ".jpg", out.toByteArray());
	}

	/** The proxy setting points at a port where nothing listens: the server can't be reached. */
	public void unreachable() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		proxy(port);
	}

	/** The proxy setting points at a server that answers each request's status line and headers, then nothing. */
	public void stalls() throws Exception {
		stalled = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket held = stalled.accept();
					held.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n".getBytes());
				}
			} catch (IOException closed) {
			}
		});
		t.setDaemon(true);
		t.start();
		proxy(stalled.getLocalPort());
	}

	private static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@Override
	public void close() {
		http.stop(0);
		try {
			if (stalled != null) stalled.close();
		} catch (IOException e) {
		}
		restore("http.proxyHost", oldHost);
		restore("http.proxyPort", oldPort);
		Device.delete(folder);
	}

	private static void restore(String key, String value) {
		if (value == null) System.clearProperty(key);
		else System.setProperty(key, value);
	}
}
