/*
 * Stand-in for the SDK's API server (not rebuilt): answers Auth/activate, Index/updateGameRole,
 * Auth/crash and Auth/update_plugins_v2 on 127.0.0.1. It reads the form's "data" field with the
 * project's own CryptoUtils, checks "sign" as ParamsSigner computes it, keeps what it received and
 * answers an encrypted ApiResponse. It serves the plugin files of its plugin folder, named
 * "<plugin name>-<version>.apk", under /plugins/. start() sets xk.api.url, which RetrofitX reads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valmelor.globalsdk.proguard.request.ParamsSigner;
import com.valmelor.globalsdk.proguard.util.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkApiServer {

    /** One request as the server read it: its path and its decrypted, decoded fields. */
    public static class Received {
        public final String path;
        public final Map<String, String> params;

        Received(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    public final File pluginDir;
    public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private HttpServer server;
    private String baseUrl;

    public SdkApiServer(File pluginDir) {
        this.pluginDir = pluginDir;
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("xk.api.url", baseUrl);
        log("listening on " + baseUrl);
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Received> received(String path) {
        List<Received> out = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (r.path.equals(path)) out.add(r);
            }
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        try {
            if (path.startsWith("plugins/") && new File(pluginDir, path.substring(8)).isFile()) {
                byte[] apk = Files.readAllBytes(new File(pluginDir, path.substring(8)).toPath());
                ex.sendResponseHeaders(200, apk.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(apk);
                }
                return;
            }
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String data = null;
            for (String kv : form.split("&")) {
                if (kv.startsWith("data=")) data = URLDecoder.decode(kv.substring(5), "UTF-8");
            }
            if (data == null) {
                answer(ex, 1, "no data", null);
                return;
            }
            Map<String, String> signed = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            for (String kv : CryptoUtils.decrypt(data).split("&")) {
                int eq = kv.indexOf('=');
                signed.put(kv.substring(0, eq), kv.substring(eq + 1));
                params.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
            String sign = signed.remove("sign");
            if (!ParamsSigner.computeSign(signed).equals(sign)) {
                log(path + " refused: bad sign");
                answer(ex, 1, "bad sign", null);
                return;
            }
            received.add(new Received(path, params));
            log(path + " " + params);
            switch (path) {
                case "Auth/activate":
                case "Index/updateGameRole":
                    answer(ex, 0, "ok", null);
                    break;
                case "Auth/crash":
                    if (params.get("crash_log") == null) {
                        answer(ex, 1, "crash_log required", null);
                    } else {
                        answer(ex, 0, "ok", null);
                    }
                    break;
                case "Auth/update_plugins_v2":
                    answer(ex, 0, "ok", plugins(params.get("names")));
                    break;
                default:
                    answer(ex, 1, "unknown api", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    /** The plugin files it serves for the names asked, with their versions. */
    private JSONArray plugins(String names) throws Exception {
        JSONArray list = new JSONArray();
        File[] files = pluginDir.listFiles();
        if (files == null || names == null) return list;
        List<String> asked = Arrays.asList(names.split("\\|"));
        for (File f : files) {
            String[] nameVersion = f.getName().replaceAll("\\.apk$", "").split("-");
            if (nameVersion.length == 2 && asked.contains(nameVersion[0])) {
                list.put(new JSONObject()
                        .put("filename", nameVersion[0])
                        .put("version", Integer.parseInt(nameVersion[1]))
                        .put("path", baseUrl + "plugins/" + f.getName()));
            }
        }
        return list;
    }

    private void answer(HttpExchange ex, int code, String msg, Object data) throws Exception {
        JSONObject resp = new JSONObject().put("code", code).put("msg", msg);
        if (data != null) resp.put("data", data);
        byte[] body = CryptoUtils.encrypt(resp.toString()).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void log(String msg) {
        System.out.println("[sdk-server] " + msg);
    }
}
