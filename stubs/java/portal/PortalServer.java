/*
 * Stand-in for the portal (sign, version check, photo check) and the face log server; not the real service.
 *
 * A small local HTTP server for tests and examples. It answers the same paths the library calls,
 * checks requests the way the spec describes and keeps uploaded logs in memory.
 */
package portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PortalServer {

    private static final List<String> CARD_FIELDS = Arrays.asList(
            "aab301", "aac002", "aac003", "aac067", "historyFlag", "signNo", "signSeq"); // sorted

    private static final Map<String, List<String>> SERVICES = new HashMap<>();
    static {
        SERVICES.put("ecard/v1/sign/check/photo", Arrays.asList("channelNo", "aac002", "aac003"));
        SERVICES.put("ecard/v1/photo/valid", Arrays.asList("channelNo", "signNo"));
        SERVICES.put("ecard/v1/auth/face", Arrays.asList("token"));
    }

    private final String lowestVersion;
    private final List<JSONObject> logs = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public PortalServer(String lowestVersion) {
        this.lowestVersion = lowestVersion;
    }

    /** Binds 127.0.0.1 on the port (0 = any free port), starts and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The log uploads received so far. */
    public List<JSONObject> logs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status = 200;
        JSONObject answer;
        try {
            boolean post = "POST".equalsIgnoreCase(method);
            JSONObject body = post ? readBody(ex) : null;
            if (!post || !isKnownPath(path)) {
                status = 404;
                answer = msg("404", "not found");
            } else if (body == null) {
                status = 400;
                answer = msg("900000", "请求体必须是JSON对象");
            } else if (path.equals("/portal/token/sign")) {
                answer = sign(body);
                if (!answer.containsKey("result")) status = 400;
            } else if (path.equals("/portal/token/check")) {
                answer = compareVersions(body.getString("_sdk_version"), lowestVersion) >= 0
                        ? msg("000000", "ok") : msg("100001", "请升级SDK");
            } else if (path.equals("/portal/forward")) {
                answer = forward(ex, body);
            } else {
                synchronized (logs) {
                    logs.add(body);
                }
                System.out.println("log upload: " + body.toJSONString());
                answer = new JSONObject();
                answer.put("msgCode", "000000");
            }
        } catch (Exception e) {
            status = 500;
            answer = msg("500", "internal error: " + e);
        }
        String text = answer.toJSONString();
        System.out.println(method + " " + path + " -> " + status + " " + text);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isKnownPath(String path) {
        return path.equals("/portal/token/sign") || path.equals("/portal/token/check")
                || path.equals("/portal/forward") || path.equals("/log/upload");
    }

    private static JSONObject sign(JSONObject body) throws Exception {
        String channelNo = body.getString("channelNo");
        String accessKey = body.getString("accessKey");
        if (isEmpty(channelNo) || isEmpty(accessKey)) {
            return msg("900001", "channelNo和accessKey不能为空");
        }
        StringBuilder q = new StringBuilder("channelNo=").append(enc(channelNo));
        for (String key : CARD_FIELDS) {
            Object value = body.get(key);
            if (value != null) {
                q.append('&').append(key).append('=').append(enc(String.valueOf(value)));
            }
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(accessKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(q.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        q.append("&signature=").append(hex);
        JSONObject answer = new JSONObject();
        answer.put("result", q.toString());
        return answer;
    }

    private static JSONObject forward(HttpExchange ex, JSONObject body) throws Exception {
        String service = queryParam(ex.getRequestURI().getRawQuery(), "service");
        String token = ex.getRequestHeaders().getFirst("X-TOKEN");
        if (isEmpty(token)) {
            return msg("900002", "请求头X-TOKEN不能为空");
        }
        String expected = "/" + (service == null ? "" : service);
        if (!expected.equals(ex.getRequestHeaders().getFirst("SERVICE"))) {
            return msg("900003", "请求头SERVICE应为" + expected);
        }
        List<String> needed = SERVICES.get(service);
        if (needed == null) {
            return msg("900004", "未知的服务: " + service);
        }
        if (!isJpegBase64(body.get("aac201"))) {
            return msg("900005", "aac201不是Base64编码的JPEG图片");
        }
        for (String field : needed) {
            Object value = body.get(field);
            if (!(value instanceof String) || ((String) value).isEmpty()) {
                return msg("900006", "缺少字段: " + field);
            }
        }
        return msg("000000", "ok");
    }

    private static boolean isJpegBase64(Object value) {
        if (!(value instanceof String)) return false;
        try {
            byte[] b = Base64.getMimeDecoder().decode((String) value);
            return b.length >= 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 && (b[2] & 0xff) == 0xFF;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Compares dotted numeric versions; null or unparsable counts as below anything. */
    static int compareVersions(String a, String b) {
        int[] va = parseVersion(a);
        int[] vb = parseVersion(b);
        if (va == null || vb == null) return va == vb ? 0 : (va == null ? -1 : 1);
        for (int i = 0; i < Math.max(va.length, vb.length); i++) {
            int x = i < va.length ? va[i] : 0;
            int y = i < vb.length ? vb[i] : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static int[] parseVersion(String v) {
        if (v == null || v.trim().isEmpty()) return null;
        String[] parts = v.trim().split("\\.", -1);
        int[] out = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                out[i] = Integer.parseInt(parts[i]);
                if (out[i] < 0) return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }

    private static String queryParam(String rawQuery, String name) throws UnsupportedEncodingException {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    /** Reads the body as a JSON object; null if it is not one. */
    private static JSONObject readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        }
        try {
            Object parsed = JSON.parse(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            return parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String enc(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject msg(String code, String text) {
        JSONObject o = new JSONObject();
        o.put("msgCode", code);
        o.put("msg", text);
        return o;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String lowest = args.length > 1 ? args[1] : "1.0.0";
        int bound = new PortalServer(lowest).start(port);
        System.out.println("portal stand-in on http://127.0.0.1:" + bound);
    }
}
