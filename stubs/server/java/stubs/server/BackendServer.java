/*
 * Stand-in for the app's backend API (the real server can't be had here). One in-memory server per
 * JVM on 127.0.0.1:80, and :443 over TLS with the key the build makes (target/stubs-server.p12); the
 * hosts in the code reach it through stubs/hosts (-Djdk.net.hosts.file). It answers the form POSTs
 * `/?s=Ucam.<group>.<name>` (Store), the multipart upload `Ucam.post.upload`, the pages under /ucam/,
 * /api/ucam/qr-auth.php and the media under /files/.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer implements HttpHandler {
    /** The JVM-wide handle: each Robolectric sandbox loads these classes again, so they share the first server through JMX. */
    public interface Control {
        String control(String op, String arg);
    }

    private static final String NAME = "stubs.server:type=BackendServer";
    private static final String[] SIG = {String.class.getName(), String.class.getName()};
    private final Store store;
    /** How the last request for each call (or path) came: "https" or "http"; emptied by a reset. */
    private final Map<String, String> schemes = new ConcurrentHashMap<>();

    private BackendServer(Store store) {
        this.store = store;
    }

    /** Starts the server once per JVM and returns when it listens. */
    public static void start() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        synchronized (mbs) {
            try {
                ObjectName name = new ObjectName(NAME);
                if (mbs.isRegistered(name)) return;
                final Store store = new Store(new File("stubs/server"));
                BackendServer handler = new BackendServer(store);
                listen(handler, 80, null);
                File ks = new File("target/stubs-server.p12");
                if (ks.isFile()) listen(handler, 443, ks);
                else System.out.println("[backend stand-in] no " + ks + ", no https on 443");
                mbs.registerMBean(new StandardMBean(new Control() {
                    public String control(String op, String arg) {
                        try {
                            if ("code".equals(op)) synchronized (store) { return store.codes.get(arg); }
                            if ("force".equals(op)) synchronized (store) { store.appForce = "1".equals(arg); }
                            if ("scheme".equals(op)) return handler.schemes.get(arg);
                            if ("reset".equals(op)) { store.reset(); handler.schemes.clear(); }
                            return null;
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }, Control.class), name);
                System.out.println("[backend stand-in] listening on " + System.getProperty("stubs.server.addr", "127.0.0.1") + ":80" + (ks.isFile() ? " and :443" : ""));
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
        }
    }

    private static String call(String op, String arg) {
        try {
            return (String) ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(NAME), "control", new Object[]{op, arg}, SIG);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in not started", e);
        }
    }

    /** The verification code last issued to this phone number or e-mail address, or null. */
    public static String lastCode(String phoneOrEmail) {
        return call("code", phoneOrEmail);
    }

    /** Makes the app-update entry forced (or not). */
    public static void setAppUpdateForce(boolean force) {
        call("force", force ? "1" : "0");
    }

    /** "https" or "http": how the last request for this call ("Ucam.login.login") or path came, or null. */
    public static String schemeOf(String callOrPath) {
        return call("scheme", callOrPath);
    }

    /** Drops every change made since the start and reloads the seed data. */
    public static void reset() {
        call("reset", null);
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    private static void listen(final BackendServer handler, final int port, final File keystore) throws Exception {
        final InetSocketAddress addr = new InetSocketAddress(System.getProperty("stubs.server.addr", "127.0.0.1"), port);
        HttpServer server = keystore == null ? HttpServer.create(addr, 50) : HttpsServer.create(addr, 50);
        if (keystore != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
        }
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        // the dispatcher thread takes the daemon flag of the thread that starts it, so it never keeps a test JVM alive
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    @Override
    public void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) multipart(body, type.replaceAll("^.*boundary=\"?([^\";]+)\"?.*$", "$1"), p, files);
            else form(new String(body, StandardCharsets.UTF_8), p);
            String s = p.remove("s"), page;
            schemes.put(s != null ? s : path, ex instanceof HttpsExchange ? "https" : "http");
            if (path.equals("/") && s != null) {
                if (s.equals("Ucam.commandImg.user_get_image")) {
                    byte[] img = store.remoteImage(p);
                    if (img != null) {
                        send(ex, 200, "image/jpeg", img);
                        return;
                    }
                    send(ex, 200, "application/json; charset=utf-8", Store.res(2, "登录已失效或设备不在线").toString());
                    return;
                }
                send(ex, 200, "application/json; charset=utf-8", store.call(s, p, files).toString());
            } else if (path.equals("/api/ucam/qr-auth.php")) {
                send(ex, 200, "application/json; charset=utf-8", store.qrAuth(p).toString());
            } else if (path.startsWith("/files/")) {
                byte[] data;
                synchronized (store) {
                    data = store.fileBytes(path.substring(7));
                }
                if (data == null) send(ex, 404, "text/plain", "not found");
                else send(ex, 200, mime(path), data);
            } else if (path.startsWith("/ucam/") && (page = store.page(path.substring(6), p)) != null) {
                send(ex, 200, path.endsWith("checkon.html") ? "text/plain" : "text/html; charset=utf-8", page);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", "error");
            } catch (Exception ignored) {
            }
        }
    }

    private static String mime(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "mp4": return "video/mp4";
            case "mov": return "video/quicktime";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws Exception {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws Exception {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) ex.getResponseHeaders().set("Content-Length", "" + data.length);
        ex.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(data);
        }
    }

    private static void form(String text, Map<String, String> p) throws Exception {
        if (text == null) return;
        for (String kv : text.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** Text parts go to p, file parts to files (and their file name to p as "<part>.name"). */
    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), head);
            if (head < 0 || next < 0) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            byte[] data = java.util.Arrays.copyOfRange(body, head + 4, next);
            if (headers.contains("filename=")) {
                files.put(name, data);
                p.put(name + ".name", headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            } else {
                p.put(name, new String(data, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
