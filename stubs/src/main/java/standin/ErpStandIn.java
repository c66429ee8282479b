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

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ErpStandIn {
    public static final String DEFAULT_ROOT = "http://127.0.0.1:18088/p6s";
    private static HttpServer server;
    private static String base;
    /** Each request as "METHOD path", in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, String> passwords = new HashMap<String, String>();
    private static final Map<String, String> userIds = new HashMap<String, String>();
    private static final Map<String, String> codes = new HashMap<String, String>();
    /** Devices by id: did, username, pwd, alias and the account that holds it. */
    private static final Map<Integer, JSONObject> devices = new HashMap<Integer, JSONObject>();
    private static final Map<Integer, JSONObject> groups = new HashMap<Integer, JSONObject>();
    private static int nextId = 1;
    private static final Random random = new Random();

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
            JSONObject answer = new JSONObject();
            try {
                Object data = answer(path.split("/"), body, exchange.getRequestURI().getRawQuery());
                answer.put("code", data == null ? "1" : "0").put("data", data == null ? "0" : data);
            } catch (Refusal refusal) {
                answer.put("code", "1").put("data", refusal.data);
            }
            byte[] out = answer.toString().getBytes("UTF-8");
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

    /** Adds an account (a phone number or an e-mail address) with its password; returns its user id. */
    public static synchronized String addAccount(String account, String password) {
        passwords.put(account, password);
        if (!userIds.containsKey(account)) {
            userIds.put(account, String.valueOf(nextId++));
        }
        return userIds.get(account);
    }

    /** The last verification code sent to the phone, or null. */
    public static synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    /** Forgets every account, device and group. */
    public static synchronized void reset() {
        passwords.clear();
        userIds.clear();
        codes.clear();
        devices.clear();
        groups.clear();
        requests.clear();
    }

    /** Adds a device to an account, as the app's add does; returns its id. */
    public static synchronized int addDevice(String account, String did, String username, String pwd, String alias) throws Exception {
        return putDevice(nextId++, new JSONObject().put("account", account).put("did", did).put("username", username)
                .put("pwd", pwd).put("alias", alias));
    }

    /** The devices of an account, as the server keeps them. */
    public static synchronized List<JSONObject> devicesOf(String account) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject device : devices.values()) {
            if (account.equals(device.optString("account"))) {
                list.add(device);
            }
        }
        return list;
    }

    /** Thrown to answer {"code":"1","data":data}. */
    private static class Refusal extends Exception {
        final String data;

        Refusal(String data) {
            this.data = data;
        }
    }

    /** The data of the answer; null for an unknown path (code 1). */
    private static synchronized Object answer(String[] path, String body, String query) throws Exception {
        String area = path[0];
        String action = path.length > 1 ? path[1] : "";
        JSONObject in = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                in.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String account = in.optString("account");
        if ("enterprise".equals(area) && "verifyKey".equals(action)) {
            return "false";
        }
        if ("terminal".equals(area) && "loginVerify".equals(action)) {
            if (!in.optString("pwd").equals(passwords.get(account))) {
                throw new Refusal("2");
            }
            return userIds.get(account);
        }
        if ("terminal".equals(area) && "modifyPwd".equals(action)) {
            if (!in.optString("pwd").equals(passwords.get(account))) {
                throw new Refusal("2");
            }
            passwords.put(account, in.optString("npwd"));
            return "1";
        }
        if ("terminal".equals(area) && "code".equals(action)) {
            String phone = in.optString("phone");
            if (!phone.matches("\\d{5,15}")) {
                return "2";
            }
            if (passwords.containsKey(phone)) {
                return "3";
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, code);
            System.out.println("[ERP stand-in] verification code for " + phone + ": " + code);
            return "1";
        }
        if ("terminal".equals(area) && "vcode".equals(action)) {
            String phone = in.optString("phone");
            if (passwords.containsKey(phone)) {
                return "3";
            }
            if (!in.optString("code").equals(codes.get(phone))) {
                return "5";
            }
            codes.remove(phone);
            addAccount(phone, in.optString("password"));
            return "1";
        }
        if ("userDevice".equals(area)) {
            if ("findByAccount".equals(action)) {
                JSONArray list = new JSONArray();
                for (JSONObject device : devicesOf(account)) {
                    list.put(device);
                }
                return list;
            }
            if ("addDevice".equals(action)) {
                for (JSONObject device : devices.values()) {
                    if (device.optString("did").equals(in.optString("did"))) {
                        throw new Refusal("2");
                    }
                }
                return String.valueOf(putDevice(nextId++, in));
            }
            if ("modify".equals(action)) {
                int id = Integer.parseInt(in.optString("id", "0"));
                if (!devices.containsKey(id)) {
                    throw new Refusal("0");
                }
                putDevice(id, in);
                return "1";
            }
            if ("remove".equals(action) && path.length > 2) {
                return devices.remove(Integer.parseInt(path[2])) == null ? "0" : "1";
            }
        }
        if ("group".equals(area)) {
            if ("findGroup".equals(action)) {
                JSONArray list = new JSONArray();
                for (JSONObject group : groups.values()) {
                    if (account.equals(group.optString("account"))) {
                        list.put(group);
                    }
                }
                return list;
            }
            if ("addGroup".equals(action)) {
                int id = nextId++;
                JSONArray members = in.optJSONArray("devices");
                for (int i = 0; members != null && i < members.length(); i++) {
                    members.getJSONObject(i).put("gid", id);
                }
                groups.put(id, new JSONObject().put("id", id).put("name", in.optString("name")).put("sn", in.optString("sn"))
                        .put("account", account).put("devices", members == null ? new JSONArray() : members));
                return String.valueOf(id);
            }
            if ("removeGroup".equals(action)) {
                return groups.remove(Integer.parseInt(in.optString("gid", "0"))) == null ? "0" : "1";
            }
        }
        return null;
    }

    private static int putDevice(int id, JSONObject in) throws Exception {
        JSONObject device = new JSONObject();
        for (String key : new String[] {"did", "username", "pwd", "alias", "account"}) {
            device.put(key, in.optString(key));
        }
        devices.put(id, device.put("id", id));
        return id;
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
