/*
 * Stand-in for the game's server and its CDN (not rebuilt): one small HTTP server on 127.0.0.1.
 * The app reaches it through the JVM settings http.proxyHost / http.proxyPort, so the plain-HTTP
 * hosts the code names (h5.example, the CDN) come here. The HTTPS ones (https://h5.example) come
 * through https.proxyHost / https.proxyPort to a CONNECT tunnel into the same server over TLS, with
 * the build's key (target/standin.p12, made by the pom), which start() makes the JVM trust as a
 * device trusts a server's CA. Requests are routed by path:
 *   /api/v1/server/getVerUpUrl  the version info {"d": "<json>"} from this server's settings;
 *   /api/v1/server/loadTime     load-time reports, recorded;
 *   /mxsj/...                   the CDN folder; resource/default.res.json is built from its files.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GameServer {

    public static final String CDN_URL = "http://cdn.example/mxsj/";

    public final File cdnDir;
    public String version;
    public String apkUpdate = "A new version is out: please update from the store";
    public String checkUpdate = "Checking resources";
    public String checkUpdateFailed = "Could not get the resource list, please check your network";
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private HttpsServer tlsServer;
    private ServerSocket tunnels;

    public GameServer(File cdnDir, String version) {
        this.cdnDir = cdnDir;
        this.version = version;
    }

    /**
     * Starts on free ports of 127.0.0.1 and points the JVM's HTTP and HTTPS proxies at them. Under
     * Robolectric it is called in the app's sandbox, whose security provider then runs both TLS ends.
     */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        SSLContext tls = tlsContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        tlsServer.createContext("/", this::handle);
        tlsServer.start();
        tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnels.getLocalPort()));
        log("listening on 127.0.0.1:" + port + " (https through 127.0.0.1:" + tunnels.getLocalPort()
                + "), version " + version + ", CDN folder " + cdnDir);
        return port;
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
        try {
            tunnels.close();
        } catch (IOException ignored) {
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static SSLContext tlsContext() throws IOException {
        char[] password = "standin".toCharArray();
        try (InputStream in = new FileInputStream("target/standin.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void acceptTunnels() {
        while (!tunnels.isClosed()) {
            try {
                Socket client = tunnels.accept();
                daemon(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers the proxy's CONNECT, then passes the bytes through to the TLS server both ways. */
    private void tunnel(Socket client) {
        try (Socket c = client;
             Socket tls = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            // the CONNECT request's head ends with an empty line
            for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) != -1; ) last = last << 8 | b;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            daemon(() -> {
                try {
                    in.transferTo(tls.getOutputStream());
                } catch (IOException ignored) {
                }
            });
            tls.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add((ex instanceof HttpsExchange ? "https " : "") + path);
        try {
            if (path.equals("/api/v1/server/getVerUpUrl")) {
                log("version info over " + (ex instanceof HttpsExchange ? "https" : "http"));
                send(ex, 200, versionInfo(param(query, "lang")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/v1/server/loadTime")) {
                log("load time report: " + query);
                send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/mxsj/resource/default.res.json")) {
                File resDir = new File(cdnDir, "resource");
                if (!resDir.isDirectory()) {
                    send(ex, 404, new byte[0]);
                } else {
                    send(ex, 200, resourceList(resDir).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/mxsj/") && !path.contains("..")
                    && new File(cdnDir, path.substring(6)).isFile()) {
                send(ex, 200, Files.readAllBytes(new File(cdnDir, path.substring(6)).toPath()));
            } else {
                send(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0]);
        }
    }

    private String versionInfo(String lang) throws JSONException {
        JSONObject loading = new JSONObject();
        loading.put("apk_update", apkUpdate);
        loading.put("check_update", checkUpdate);
        loading.put("check_update_failed", checkUpdateFailed);
        JSONObject d = new JSONObject();
        d.put("gate_way", "ws://gate.example:8001");
        d.put("language", lang == null || lang.isEmpty() ? "en" : lang);
        d.put("version", version);
        d.put("isDebug", 0);
        d.put("loading", loading.toString());
        d.put("cdn", CDN_URL);
        d.put("t", System.currentTimeMillis());
        return new JSONObject().put("d", d.toString()).toString();
    }

    /** One entry a file: url "resource/...?v=md5", name, size; an atlas json gets its png's md5. */
    private String resourceList(File resDir) throws Exception {
        List<File> files = new ArrayList<>();
        collect(resDir, files);
        Collections.sort(files);
        JSONArray resources = new JSONArray();
        for (File f : files) {
            String rel = cdnDir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            File atlasPng = new File(f.getParentFile(), f.getName().replaceAll("\\.json$", ".png"));
            boolean uiDir = rel.startsWith("resource/ui/");
            if (rel.equals("resource/default.res.json")
                    || uiDir && rel.endsWith(".png") && new File(f.getParentFile(), f.getName().replaceAll("\\.png$", ".json")).isFile()) {
                continue;
            }
            JSONObject res = new JSONObject();
            res.put("url", rel + "?v=" + md5(f));
            res.put("name", f.getName().replace('.', '_'));
            res.put("size", f.length());
            if (uiDir && rel.endsWith(".json") && atlasPng.isFile()) {
                res.put("atlasMd5", md5(atlasPng));
            }
            resources.put(res);
        }
        return new JSONObject().put("resources", resources).toString();
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            if (c.isDirectory()) collect(c, out);
            else out.add(c);
        }
    }

    public static String md5(File f) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void log(String msg) {
        System.out.println("[game-server] " + msg);
    }
}
