package tw.com.ralvobex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement of the app's outside servers, for the tests and the start. It listens on 127.0.0.1 at the port
 * that the system property "server" names (Config.serverUrl sends the app's requests there), answers by path,
 * keeps what the app sends and computes its answers from that state and from the data files in stubs/server/data.
 * Each area of the app has its own part (HomeApi, MailApi, ...), which registers its paths here.
 */
public class CityServer {
    /** One request as the parts see it: path, query and form parameters (UTF-8), raw body. */
    public static class Request {
        public String method, path, body;
        public final Map<String, String> params = new LinkedHashMap<String, String>();

        public String param(String name) {
            return params.get(name);
        }
    }

    /** An answer: status, content type (with or without a charset, as the app's reader needs) and body bytes. */
    public static class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        /** UTF-8 text that declares its charset. */
        public static Reply utf8(String type, String text) {
            return new Reply(200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /** UTF-8 bytes without a declared charset (for readers that re-decode ISO-8859-1 text as UTF-8). */
        public static Reply undeclared(String type, String text) {
            return new Reply(200, type, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply status(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static HttpServer http;
    private static volatile CityServer current;

    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    public final HomeApi home;
    public final MailApi mail;
    public final FaqApi faq;
    public final NewsApi news;
    public final QuestionApi question;
    public final BusApi bus;
    public final MrtApi mrt;
    public final ParkingApi parking;
    public final MapApi map;
    public final GraphApi graph;

    private CityServer() throws IOException {
        home = new HomeApi(this);
        mail = new MailApi(this);
        faq = new FaqApi(this);
        news = new NewsApi(this);
        question = new QuestionApi(this);
        bus = new BusApi(this);
        mrt = new MrtApi(this);
        parking = new ParkingApi(this);
        map = new MapApi(this);
        graph = new GraphApi(this);
    }

    /** Starts listening (once per process) and returns a server with fresh state. */
    public static synchronized CityServer start() throws IOException {
        current = new CityServer();
        if (http == null) {
            URI uri = URI.create(System.getProperty("server", "http://127.0.0.1:8099"));
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
            http.createContext("/", CityServer::serve);
            http.start();
        }
        return current;
    }

    /** Registers a part's path (exact match, case-insensitive). */
    public void route(String path, Handler handler) {
        routes.put(path.toLowerCase(), handler);
    }

    /** A data file from stubs/server/data, as UTF-8 text. */
    public static String data(String name) throws IOException {
        return new String(Files.readAllBytes(new File("stubs/server/data", name).toPath()), StandardCharsets.UTF_8);
    }

    /** The rows of a data file: each line that is neither blank nor a "#" comment, split at the separator (a regex). */
    public static List<String[]> rows(String name, String separator) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : data(name).split("\n"))
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split(separator, -1));
        return rows;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getRawPath();
            parse(exchange.getRequestURI().getRawQuery(), request.params);
            request.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(request.body, request.params);
            Handler handler = current.routes.get(URLDecoder.decode(request.path, "UTF-8").toLowerCase());
            reply = handler == null ? Reply.status(404, "not found") : handler.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static void parse(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
