package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the servers the app talks to, which can't be had here: the portal (PubInfo.URL),
 * the ESB (PubInfo.ESB_ADDRESS) and the recognition server (SettingData's server address).
 * JDK only, listening on 127.0.0.1. Run on its own with {@code main [port]}, or start it from a test.
 */
public class StubServer {
    private final HttpServer http;
    public final Portal portal = new Portal();
    public final Esb esb = new Esb();
    public final Recognition recognition = new Recognition();

    private StubServer(HttpServer http) {
        this.http = http;
    }

    /** Starts the server on 127.0.0.1 at the given port (0: any free port). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        server.portal.register(server.http);
        server.esb.register(server.http);
        server.recognition.register(server.http);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", the form PubInfo.URL and PubInfo.ESB_ADDRESS take. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** "127.0.0.1:port", the form SettingData's server address takes. */
    public String hostPort() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Reads an application/x-www-form-urlencoded body (and the query string) into a map. */
    static Map<String, String> form(HttpExchange ex, Charset charset) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readBody(ex), charset);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), charset),
                        URLDecoder.decode(part.substring(eq + 1), charset));
            }
        }
        return params;
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // The city the app asks for (PubInfo.DBID) is served here.
        server.esb.putCity("210800", server.url());
        System.out.println("Stand-in server on " + server.url());
    }
}
