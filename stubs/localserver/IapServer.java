// Stand-in for the company's validation (GVS), subscription (GSS) and currency (GCC) servers, on
// the JDK's HttpServer at 127.0.0.1 and a free port: receipts and renewals the caller registered,
// looked up by transaction id; conversion to USD from a rate table; notifications per user, marked
// consumed by the consume POST and left out afterwards. Errors come as errorCode/errorMessage, or
// after failWith as a bare status with no body.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapServer {
    private static final Pattern RECEIPT = Pattern.compile("/gvs/v2/receipt/[^/]+/ids/([^/]+)");
    private static final Pattern RENEWAL = Pattern.compile("/v2/subscription/renewal/game/[^/]+/store/[^/]+/user/[^/]+/renewalId/([^/]+)");
    private static final Pattern NOTIFICATIONS = Pattern.compile("/v2/notifications/(consume/)?[^/]+/[^/]+/([^/]+)");

    private final HttpServer mServer;
    private final Map<String, String> mReceipts = new ConcurrentHashMap<>();
    private final Map<String, Double> mUsdPerUnit = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> mNotifications = new ConcurrentHashMap<>();
    private volatile int mFailCode;

    public IapServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The base URL to put in the config for every endpoint. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The reply for a receipt (GVS) or renewal (GSS) lookup of this transaction id. */
    public void addTransaction(String transactionId, String replyJson) {
        mReceipts.put(transactionId, replyJson);
    }

    public void addRate(String currencyCode, double usdPerUnit) {
        mUsdPerUnit.put(currencyCode, usdPerUnit);
    }

    public void addNotification(String userId, String passthrough) throws JSONException {
        mNotifications.computeIfAbsent(userId, u -> new JSONArray())
                .put(new JSONObject().put("passthrough", passthrough).put("consumed", false));
    }

    /** From now on every request gets this status and no body, as from a failing gateway. */
    public void failWith(int statusCode) {
        mFailCode = statusCode;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (mFailCode != 0) {
            exchange.sendResponseHeaders(mFailCode, -1);
            exchange.close();
            return;
        }
        int code = 200;
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m;
            if ((m = RECEIPT.matcher(path)).matches() || (m = RENEWAL.matcher(path)).matches()) {
                reply = mReceipts.get(m.group(1));
                if (reply == null) {
                    code = 404;
                    reply = error("NotFound", "unknown transaction " + m.group(1));
                }
            } else if (path.equals("/gcc/v2/currency")) {
                reply = convert(exchange.getRequestURI().getQuery());
            } else if ((m = NOTIFICATIONS.matcher(path)).matches()) {
                reply = notifications(m.group(2), m.group(1) != null ? readBody(exchange) : null);
            } else {
                code = 404;
                reply = error("NotFound", path);
            }
        } catch (JSONException | RuntimeException e) {
            code = 400;
            reply = error("BadRequest", String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String convert(String query) throws JSONException {
        String currency = null;
        double amount = 0;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("foreignCurrencyCode")) {
                currency = kv[1];
            } else if (kv[0].equals("foreignCurrencyAmount")) {
                amount = Double.parseDouble(kv[1]);
            }
        }
        Double rate = mUsdPerUnit.get(currency);
        if (rate == null) {
            return error("UnknownCurrency", "no rate for " + currency);
        }
        double usd = Math.round(amount * rate * 100) / 100.0;
        return new JSONObject().put("localCurrencyCode", "USD").put("localCurrencyAmount", usd).toString();
    }

    /** GET: the user's unconsumed notifications; POST (consume): marks the passthroughs consumed and returns them. */
    private synchronized String notifications(String userId, String consumeBody) throws JSONException {
        JSONArray all = mNotifications.computeIfAbsent(userId, u -> new JSONArray());
        JSONArray reply = new JSONArray();
        JSONArray consume = consumeBody == null ? null : new JSONObject(consumeBody).getJSONArray("passthroughs");
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            if (consume == null && !n.getBoolean("consumed")) {
                reply.put(n);
            }
            for (int j = 0; consume != null && j < consume.length(); j++) {
                if (consume.getString(j).equals(n.getString("passthrough"))) {
                    n.put("consumed", true);
                    reply.put(n);
                }
            }
        }
        return new JSONObject().put("notifications", reply).toString();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String error(String code, String message) {
        try {
            return new JSONObject().put("errorCode", code).put("errorMessage", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
