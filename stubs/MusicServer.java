/*
 * MusicServer - a small stand-in for the lyrics / artist picture / upgrade
 * server that cn.zenrevik.music.util.MPE calls, serving from a folder:
 *
 *   <folder>/lyrics/*.lrc                 "<song>.lrc" or "<song> - <artist>.lrc", gbk text
 *   <folder>/pic/<artist>.jpg
 *   <folder>/upgrade/<name>-<version>.apk
 *
 * The app reaches it as a device reaches its proxy: run the app's JVM with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. Requests then arrive in
 * absolute form ("GET http://<any host>/mobi.s?f=...&q=... HTTP/1.1"), which
 * com.sun.net.httpserver accepts and routes on the path. Answers depend only
 * on the request, so MPE's two identical requests get the same answer.
 *
 *   GET /mobi.s?...&q=<Base64 of DES/ECB/PKCS5 of "user=..&type=..&..."> (key "CHANGEME")
 *       type=lyric      TP=content + zlib-deflated lyrics, TP=list + entries, or TP=none
 *       type=*pic*      <folder>/pic/<artist>.jpg, or 404
 *       type=getconfig  Base64 of "source=http://<host>/upgrade/<file>\nversion=<v>\n"
 *                       for the newest package; Base64 of "" when there is none
 *   GET /upgrade/<file> the package, or 404
 *
 * Run: java stubs/MusicServer.java <port> <folder>     (JDK 17, no dependencies)
 * In tests: HttpServer s = MusicServer.start(port, folder); ... s.stop(0);
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.Deflater;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MusicServer {
    static final Charset GBK = Charset.forName("GBK");
    static final byte[] KEY = "CHANGEME".getBytes(StandardCharsets.US_ASCII); // MPE.secretkey
    static final Pattern APK = Pattern.compile("[\\w.-]+-(\\d{1,9}(?:\\.\\d{1,9})*)\\.apk");

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/MusicServer.java <port> <folder>");
            System.exit(2);
        }
        HttpServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.err.println("MusicServer on 127.0.0.1:" + s.getAddress().getPort() + " serving " + args[1]);
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, folder);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), "error");
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "MusicServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    static void handle(HttpExchange ex, File folder) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/upgrade/")) {
            sendFile(ex, plainFile(new File(folder, "upgrade"), path.substring(9)), "application/vnd.android.package-archive", "");
            return;
        }
        if (!path.equals("/mobi.s")) {
            send(ex, 404, "text/plain", new byte[0], "");
            return;
        }
        Map<String, String> p;
        try {
            p = decodeQuery(ex.getRequestURI().getRawQuery());
        } catch (Exception e) {
            send(ex, 400, "text/plain", new byte[0], "bad q: " + e);
            return;
        }
        String type = p.getOrDefault("type", ""), artist = p.getOrDefault("artist", ""), note = p.toString();
        if (type.equals("lyric")) {
            send(ex, 200, "application/octet-stream", lyric(new File(folder, "lyrics"), p), note);
        } else if (type.contains("pic")) { // artist-pic, artist-pic-big, album-pic: all by artist
            sendFile(ex, plainFile(new File(folder, "pic"), artist + ".jpg"), "image/jpeg", note);
        } else if (type.equals("getconfig")) {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = ex.getRequestURI().getAuthority();
            if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            send(ex, 200, "text/plain", config(new File(folder, "upgrade"), host), note);
        } else {
            send(ex, 404, "text/plain", new byte[0], note);
        }
    }

    /** Raw q (not URL-decoded: '+' is Base64) -> Base64 -> DES -> "k=v&k=v", values URL-decoded as gbk. */
    static Map<String, String> decodeQuery(String rawQuery) throws Exception {
        String q = null;
        for (String part : String.valueOf(rawQuery).split("&"))
            if (part.startsWith("q=")) q = part.substring(2);
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES"));
        String query = new String(des.doFinal(Base64.getDecoder().decode(q)), StandardCharsets.UTF_8);
        Map<String, String> p = new TreeMap<>();
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), GBK));
        }
        return p;
    }

    static byte[] lyric(File dir, Map<String, String> p) throws IOException {
        String song = p.getOrDefault("songname", ""), artist = p.getOrDefault("artist", "");
        String path = p.getOrDefault("path", "");
        List<String[]> hits = new ArrayList<>(); // {file name, song part, artist part}
        if (!path.isEmpty()) {
            if (plainFile(dir, path) != null) hits.add(new String[] {path, "", ""});
        } else {
            for (String name : list(dir)) {
                if (!name.toLowerCase().endsWith(".lrc") || !new File(dir, name).isFile()) continue;
                String base = name.substring(0, name.length() - 4);
                int dash = base.indexOf(" - ");
                if (base.equals(song)) hits.add(new String[] {name, base, ""});
                else if (dash >= 0 && base.substring(0, dash).equals(song)
                        && (artist.isEmpty() || base.substring(dash + 3).equalsIgnoreCase(artist)))
                    hits.add(new String[] {name, song, base.substring(dash + 3)});
            }
        }
        // MPE joins list entries with ';' and '|', and sends PATH back unencoded in its query
        if (hits.size() > 1) hits.removeIf(h -> (h[0] + h[1] + h[2]).matches("(?s).*[;|&%+\\r\\n].*"));
        if (hits.isEmpty()) return "TP=none\n".getBytes(GBK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (hits.size() == 1) {
            out.write("TP=content\n".getBytes(GBK));
            out.write(deflate(Files.readAllBytes(new File(dir, hits.get(0)[0]).toPath()))); // gbk bytes as stored
        } else {
            StringBuilder sb = new StringBuilder("TP=list\n");
            for (String[] h : hits)
                sb.append("NAME=").append(h[1]).append("\nPATH=").append(h[0])
                  .append("\nARTIST=").append(h[2]).append("\n");
            out.write(sb.toString().getBytes(GBK));
        }
        return out.toByteArray();
    }

    static byte[] deflate(byte[] data) {
        Deflater d = new Deflater(); // zlib format, as java.util.zip.Inflater in MPE expects
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return out.toByteArray();
    }

    /** Newest <name>-<version>.apk, comparing numeric dot parts; Base64 of "" when there is none. */
    static byte[] config(File dir, String host) {
        String best = null, bestVersion = null;
        for (String name : list(dir)) {
            Matcher m = APK.matcher(name);
            if (m.matches() && (best == null || compareVersions(m.group(1), bestVersion) > 0)) {
                best = name;
                bestVersion = m.group(1);
            }
        }
        String conf = best == null ? "" : "source=http://" + host + "/upgrade/" + best + "\nversion=" + bestVersion + "\n";
        return Base64.getEncoder().encode(conf.getBytes(StandardCharsets.UTF_8));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    static String[] list(File dir) {
        String[] names = dir.list();
        if (names == null) return new String[0];
        Arrays.sort(names);
        return names;
    }

    /** The regular file called name directly inside dir, or null (no paths, no "..", no other folders). */
    static File plainFile(File dir, String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals(".."))
            return null;
        File f = new File(dir, name);
        return f.isFile() ? f : null;
    }

    static void sendFile(HttpExchange ex, File f, String type, String note) throws IOException {
        if (f == null) send(ex, 404, "text/plain", new byte[0], note);
        else send(ex, 200, type, Files.readAllBytes(f.toPath()), note);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body, String note) throws IOException {
        System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status + " ("
                + body.length + " bytes) " + note);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
