/*
 * Stand-in for the app's backend server: a small HTTP server on 127.0.0.1 that speaks the client's
 * protocols (Api.java at /api, VolleyHelper.java at /client/api, get_ip at /Index/get_ip), serves
 * uploaded files at /files/<name> and resolves IM tokens at /rong/resolve.
 * All data lives in memory (see Backend). Not the real server.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    /** Key of Api.java (string codes). */
    static final String KEY_API = "YOUR_AES_KEY_16B";
    /** Key of VolleyHelper.java (numeric codes). */
    static final String KEY_VOLLEY = "tata4k2jcsefa2bb";

    private static HttpServer server;
    private static ExecutorService pool;
    static Backend backend;

    /**
     * Starts the server on 127.0.0.1 with fresh, empty data; port 0 takes any free port. Returns the
     * base URL, e.g. "http://127.0.0.1:18080" (the value for the callwo.server property).
     */
    public static synchronized String start(int port) {
        stop();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        backend = new Backend();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(ex, 500, "text/plain; charset=utf-8", "error".getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            }
        });
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stops the server if it runs; its data is dropped. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
            pool = null;
            backend = null;
        }
    }

    /** Usage: StubServer [port] (default 18080). */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        System.out.println("Stand-in server at " + start(port));
    }

    private static void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
        if (path.equals("/api") || path.equals("/client/api")) {
            boolean stringCodes = path.equals("/api");
            String key = stringCodes ? KEY_API : KEY_VOLLEY;
            Map<String, String> fields = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            reply(ex, key, stringCodes, decodeParams(key, fields.get("params")), base);
        } else if (path.equals("/Index/get_ip")) {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            send(ex, 200, "text/plain; charset=utf-8", ip.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/")) {
            byte[] data = backend.file(path.substring("/files/".length()));
            if (data == null) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, contentType(path), data);
            }
        } else if (path.equals("/rong/resolve")) {
            String token = parseForm(ex.getRequestURI().getRawQuery()).get("token");
            Integer id = backend.resolveImToken(token);
            if (id == null) {
                send(ex, 404, "text/plain; charset=utf-8", "unknown token".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/plain; charset=utf-8", String.valueOf(id).getBytes(StandardCharsets.UTF_8));
            }
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs the method and writes the envelope {code, value, message}. */
    private static void reply(HttpExchange ex, String key, boolean stringCodes, JsonObject p, String base)
            throws IOException {
        Backend.Reply r;
        if (p == null || !p.has("method")) {
            r = Backend.Reply.err(400, "参数错误");
        } else {
            r = backend.call(p.get("method").getAsString(), p, stringCodes, base);
        }
        JsonObject env = new JsonObject();
        if (stringCodes) {
            env.addProperty("code", String.valueOf(r.code));
        } else {
            env.addProperty("code", r.code);
        }
        if (r.value == null) {
            env.add("value", JsonNull.INSTANCE);
        } else {
            String b64 = Base64.getEncoder().encodeToString(r.value.toString().getBytes(StandardCharsets.UTF_8));
            env.add("value", new JsonPrimitive(aes(Cipher.ENCRYPT_MODE, key, b64)));
        }
        env.addProperty("message", r.message);
        send(ex, 200, "application/json; charset=utf-8", env.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** params = AES(key, Base64(json)). Returns null when it cannot be read. */
    private static JsonObject decodeParams(String key, String params) {
        if (params == null) return null;
        try {
            String text = aes(Cipher.DECRYPT_MODE, key, params).trim();
            text = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** AES/ECB/PKCS5Padding with the key's UTF-8 bytes; cipher text as Base64 text. */
    static String aes(int mode, String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            }
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (body == null) return map;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static String contentType(String path) {
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".amr")) return "audio/amr";
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
