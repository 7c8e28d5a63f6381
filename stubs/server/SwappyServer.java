/*
 * Stand-in for the app's server (the web service under Constant.hostUrl): a small working
 * replacement on the JDK's own HTTP server, with its data in memory only. It answers the form
 * POSTs at <...>/process.php/<endpoint> with JSON, as the app reads it, and serves the uploaded
 * pictures under <...>/pics/. Start: java -cp target/classes server.SwappyServer [port].
 * Setting: "swappy.minVersion" (default 11), the lowest app version checkVersion accepts.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class SwappyServer implements HttpHandler {

    public static final int DEFAULT_PORT = 18089;

    private static SwappyServer running;

    private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();

    /** Starts the server on the port once; a port already taken is taken to be this server. */
    public static synchronized void start(int port) throws IOException {
        if (running != null) {
            return;
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            running = new SwappyServer();
            http.createContext("/", running);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        } catch (BindException e) {
            System.out.println("SwappyServer: port " + port + " is in use; using the server there");
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("SwappyServer: http://127.0.0.1:" + port + "/swappy/servercode/ws/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        int status = 200;
        synchronized (this) {
            if (path.contains("/pics/")) {
                body = pictures.get(path.substring(path.lastIndexOf('/') + 1));
                type = "image/jpeg";
                if (body == null) {
                    body = new byte[0];
                    status = 404;
                }
            } else {
                String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
                int ws = path.indexOf("process.php/");
                Request request = new Request(path.substring(path.lastIndexOf('/') + 1),
                        form(exchange.getRequestBody()),
                        host + (ws < 0 ? "/" : path.substring(0, ws)) + "pics/");
                Map<String, Object> answer = answer(request);
                status = answer == null ? 404 : 200;
                body = json(answer == null ? error(1, "Unknown request " + request.endpoint) : answer)
                        .getBytes("UTF-8");
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** One request: its endpoint, its form values and where its pictures are served. */
    static class Request {
        final String endpoint;
        final Map<String, String> params;
        final String picsUrl;

        Request(String endpoint, Map<String, String> params, String picsUrl) {
            this.endpoint = endpoint;
            this.params = params;
            this.picsUrl = picsUrl;
        }

        String get(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        int getInt(String key) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /** The answer to a request, or null for an unknown endpoint. */
    Map<String, Object> answer(Request r) {
        if (r.endpoint.equals("checkVersion")) {
            int minimum = Integer.getInteger("swappy.minVersion", 11);
            return r.getInt("ent_app_version") < minimum
                    ? error(1, "A new version of Swappy is available. Please update to keep swapping.")
                    : error(0, "Your version of Swappy is up to date.");
        }
        return null;
    }

    static Map<String, Object> error(int flag, String message) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("errFlag", flag);
        answer.put("errMsg", message);
        return answer;
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** Writes maps, collections, strings, numbers and booleans as JSON. */
    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey().toString()))
                        .append(':').append(json(entry.getValue()));
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            for (Object item : (Collection<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else {
            out.append(value);
        }
        return out.toString();
    }
}
