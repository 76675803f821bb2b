// Stand-in for the game's own server (not rebuilt here): it checks sign-ins, creates orders and
// answers trade-state queries over form POSTs on 127.0.0.1, for the tests and the example.
package gameserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * /login: a non-empty sid gets {"data":"{accountId, nickName}"} of the account kept for it, an
 * empty one "false". /order: a new cpOrderId and, when itemID is given, what pay needs, signed
 * with the key given here. /query: {"ret":"1"} for an order that markPaid was called for, else "0".
 */
public class GameServer {
    private final HttpServer server;
    private final String signKey;
    private final Map<String, String> accountBySid = new ConcurrentHashMap<>();
    private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextId = new AtomicInteger(1000);

    public GameServer(int port, String signKey) throws IOException {
        this.signKey = signKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        handle("/login", this::login);
        handle("/order", this::order);
        handle("/query", form -> "{\"ret\":\"" + (paidOrders.contains(form.get("out_trade_no")) ? 1 : 0) + "\"}");
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** What the UC platform's payment notice would do for this order. */
    public void markPaid(String cpOrderId) {
        paidOrders.add(cpOrderId);
    }

    public void stop() {
        server.stop(0);
    }

    private String login(Map<String, String> form) {
        String sid = form.getOrDefault("sid", "");
        if (sid.isEmpty()) {
            return "false";
        }
        String accountId = accountBySid.computeIfAbsent(sid, s -> String.valueOf(nextId.incrementAndGet()));
        JsonObject data = new JsonObject();
        data.addProperty("accountId", accountId);
        data.addProperty("nickName", "player" + accountId);
        JsonObject reply = new JsonObject();
        reply.addProperty("data", data.toString());
        return reply.toString();
    }

    private String order(Map<String, String> form) throws Exception {
        TreeMap<String, String> fields = new TreeMap<>();
        fields.put("cpOrderId", "cp" + nextId.incrementAndGet());
        if (!form.getOrDefault("itemID", "").isEmpty()) {
            fields.put("amount", form.get("itemCost"));
            fields.put("callbackInfo", form.get("serverID") + "|" + form.get("charID") + "|" + form.get("itemID"));
            fields.put("notifyUrl", url("/notify"));
            fields.put("accountId", form.get("accountId"));
            StringBuilder signSrc = new StringBuilder();
            fields.forEach((key, value) -> signSrc.append(key).append('=').append(value));
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((signSrc + signKey).getBytes(StandardCharsets.UTF_8));
            fields.put("signType", "MD5");
            fields.put("sign", String.format("%032x", new BigInteger(1, digest)));
        }
        JsonObject reply = new JsonObject();
        fields.forEach(reply::addProperty);
        return reply.toString();
    }

    private interface Handler {
        String reply(Map<String, String> form) throws Exception;
    }

    private void handle(String path, Handler handler) {
        server.createContext(path, exchange -> {
            byte[] body;
            int status = 200;
            try {
                body = handler.reply(readForm(exchange)).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                body = e.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new TreeMap<>();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
