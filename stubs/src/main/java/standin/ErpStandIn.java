/*
 * ERP server stand-in: a JDK HttpServer on 127.0.0.1 at the address of the setting
 * welteren.erp.root, serving the paths of ErpConstants and answering {"code":"0","data":...} as the
 * app reads it. It keeps what it is told in memory. The licence check (enterprise/verifyKey)
 * always refuses.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ErpStandIn {
    public static final String DEFAULT_ROOT = "http://127.0.0.1:18088/p6s";
    private static HttpServer server;
    private static String base;
    /** Each request as "METHOD path", in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the server at the address that welteren.erp.root names, unless it runs already. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        URI root = URI.create(System.getProperty("welteren.erp.root", DEFAULT_ROOT));
        base = root.getPath() + "/api/mgr/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", root.getPort()), 0);
        server.createContext(base, new HttpHandler() {
            public void handle(HttpExchange exchange) {
                respond(exchange);
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void respond(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().substring(base.length());
            String body = read(exchange.getRequestBody());
            requests.add(exchange.getRequestMethod() + " " + path);
            Object data = answer(path.split("/"), body, exchange.getRequestURI().getRawQuery());
            byte[] out = new JSONObject().put("code", data == null ? "1" : "0").put("data", data == null ? "0" : data)
                    .toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /** The data of the answer; null for an unknown path (code 1). */
    private static synchronized Object answer(String[] path, String body, String query) throws Exception {
        String area = path[0];
        String action = path.length > 1 ? path[1] : "";
        if ("enterprise".equals(area) && "verifyKey".equals(action)) {
            return "false";
        }
        return null;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
