/*
 * Tests HttpUtils.submitText and downFile against a local HttpServer that is started fresh for
 * each test on a free port. The server's handlers echo a decoded form, serve a 20000-byte payload,
 * cut that payload off after 100 bytes, or answer 404. Each test checks either the text HttpUtils
 * returns, a null, or the file left on disk.
 */
package com.britelix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * startServer fills this with (i * 31) mod 256, so consecutive bytes always differ and any
     * lost or shifted byte fails assertArrayEquals.
     */
    private final byte[] payload = new byte[20000];

    @Before
    public void startServer() throws IOException {
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port, and base is built from the port the server
        // actually got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the form fields it decoded, one "key=value" per line, after the content type.
        server.createContext("/form", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
                StringBuilder sb = new StringBuilder(ex.getRequestMethod() + " "
                        + ex.getRequestHeaders().getFirst("Content-Type") + "\n");
                for (String pair : body.split("&")) {
                    // A limit of -1 keeps a trailing empty value, so "empty=" gives kv[1] equal to
                    // "" instead of a one-element array.
                    String[] kv = pair.split("=", -1);
                    sb.append(URLDecoder.decode(kv[0], "UTF-8")).append('=')
                            .append(URLDecoder.decode(kv[1], "UTF-8")).append('\n');
                }
                // A cutAt of -1 sends the whole body.
                send(ex, 200, sb.toString().getBytes("UTF-8"), -1);
            }
        });
        server.createContext("/file.bin", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, payload, -1);
            }
        });
        // Announces the whole file but drops the connection after 100 bytes.
        server.createContext("/cut.bin", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, payload, 100);
            }
        });
        server.createContext("/missing", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 404, "no".getBytes("UTF-8"), -1);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Sends body; with cutAt >= 0 only that many bytes of it, then the connection is dropped. */
    private static void send(HttpExchange ex, int code, byte[] body, int cutAt) throws IOException {
        // The full length is always announced, so when cutAt is set the client receives fewer
        // bytes than Content-Length promised.
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body, 0, cutAt < 0 ? body.length : cutAt);
        out.flush();
        if (cutAt >= 0) {
            throw new IOException("cut short"); // the server closes the connection
        }
        out.close();
    }

    @Test
    public void submitTextPostsTheParamsAsAnEncodedForm() {
        Map<String, String> params = new HashMap<String, String>();
        // The value holds a space, '&', '=', '+', '%' and non-ASCII text. The echo only matches if
        // submitText form-encodes each one and the server's UTF-8 decoding gets back the same
        // string.
        params.put("content", "张三 & x=1+2%");
        params.put("empty", "");
        String text = HttpUtils.submitText(base + "/form?s=Ucam.post.test", params);
        // The echo starts with the method and the content type, so this line checks that
        // submitText sends a POST as a urlencoded form.
        assertTrue(text, text.startsWith("POST application/x-www-form-urlencoded"));
        assertTrue(text, text.contains("\ncontent=张三 & x=1+2%\n"));
        // An empty value must still be sent, as "empty=".
        assertTrue(text, text.contains("\nempty=\n"));
    }

    @Test
    public void submitTextGivesNullOnAnErrorStatusOrNoServer() {
        assertNull(HttpUtils.submitText(base + "/missing", new HashMap<String, String>()));
        // With the server stopped, the second call cannot connect, and it must still give null
        // rather than throw.
        server.stop(0);
        assertNull(HttpUtils.submitText(base + "/form", new HashMap<String, String>()));
    }

    @Test
    public void downFileWritesTheWholeFileIntoNewFolders() throws IOException {
        // Neither a nor b exists yet in the temporary folder, so downFile has to create them.
        File target = new File(tmp.getRoot(), "a/b/file.bin");
        assertTrue(HttpUtils.downFile(RuntimeEnvironment.getApplication(), base + "/file.bin", target.getPath()));
        assertArrayEquals(payload, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downFileDeletesAPartialFileAndFails() {
        File target = new File(tmp.getRoot(), "cut.bin");
        // /cut.bin promises 20000 bytes but sends only 100, so downFile must report failure and
        // remove what it wrote.
        assertFalse(HttpUtils.downFile(RuntimeEnvironment.getApplication(), base + "/cut.bin", target.getPath()));
        assertFalse(target.exists());
        // A 404 must fail too and leave no file at the target.
        assertFalse(HttpUtils.downFile(RuntimeEnvironment.getApplication(), base + "/missing", target.getPath()));
        assertFalse(target.exists());
    }
}
