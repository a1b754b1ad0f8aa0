// Stand-in for the app's API server, which can't be had here. It answers every ClientApi path in the
// form the app's response classes read, from state it keeps in memory for each customer key: credits,
// the numbers added, the email and the comments. It does the account work for real; it watches no one,
// so it reports no activity and no online state; it takes no payment, so the credit-buying paths refuse;
// it has no one's avatar, so the images path answers an empty list.
// Run: java apistandin.ApiServer [port]   (the app reaches it through -Dcallanex.server=http://127.0.0.1:PORT/)
package apistandin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    static final int REVIEW_CREDITS = 3;
    static final long DAY = 24 * 60 * 60;
    /** The image host the numbers are put on; the server setting points it back here. */
    static final String HOST = "standin";

    static class Subscription {
        String name, number, engine;
        long until;
    }

    static class Account {
        int credits;
        String email = "";
        String fcm = "";
        boolean reviewed;
        final List<Subscription> numbers = new ArrayList<>();
        final List<String> comments = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private int preorders;

    public static HttpServer start(int port) throws IOException {
        ApiServer api = new ApiServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("API stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = parse(exchange.getRequestURI().getRawQuery());
        q.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Account acc = accounts.computeIfAbsent(q.getOrDefault("customer", ""), k -> new Account());
        Map<String, Object> answer = answer(path, q, acc);
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> answer(String path, Map<String, String> q, Account acc) {
        long now = System.currentTimeMillis() / 1000;
        switch (path) {
            case "whatchdog/DB_UpdateFCM_11.php":
                acc.fcm = q.getOrDefault("fcm", "");
                return register(acc, "");
            case "whatchdog/DB_SetReviewedAddCredits.php":
                if (acc.reviewed) return register(acc, "");
                acc.reviewed = true;
                acc.credits += REVIEW_CREDITS;
                return register(acc, "You got " + REVIEW_CREDITS + " credits for your review.");
            case "whatchdog/DB_GMS_Lastsj.php": {
                List<Map<String, Object>> users = new ArrayList<>();
                for (Subscription s : acc.numbers) {
                    users.add(map("username", s.name, "num", s.number, "printname", s.name, "state", "", "infomsg", "",
                            "until", "" + s.until, "time", "", "engine", s.engine, "host", HOST));
                }
                return map("result", "OK", "users", users, "subscriptions", users.size(), "credits", "" + acc.credits,
                        "customer", acc.email.isEmpty() ? "-none-" : q.get("customer"), "enarew", 1);
            }
            case "whatchdog/DB_GetUserActivityj.php":
                return map("result", "OK", "activities", new ArrayList<>());
            case "whatchdog/DB_AddNumberj.php": {
                int days = days(q.get("dura"));
                String name = q.getOrDefault("name", "").trim(), number = q.getOrDefault("number", "").trim();
                if (name.isEmpty() || number.isEmpty() || days <= 0) return fail("Name, number and duration are needed.");
                if (find(acc, number, q.get("engine")) != null) return fail("This number is already on your list.");
                if (acc.credits < days) return fail("You have " + acc.credits + " credits, " + days + " are needed.");
                Subscription s = new Subscription();
                s.name = name;
                s.number = number;
                s.engine = q.getOrDefault("engine", "1");
                s.until = now + days * DAY;
                acc.numbers.add(s);
                acc.credits -= days;
                return map("result", "OK", "message", number + " added for " + days + " days.");
            }
            case "whatchdog/DB_ExtendDurationj.php": {
                int days = days(q.get("extend"));
                Subscription s = find(acc, q.get("number"), q.get("engine"));
                if (s == null) return fail("This number is not on your list.");
                if (days <= 0) return fail("A duration is needed.");
                if (acc.credits < days) return fail("You have " + acc.credits + " credits, " + days + " are needed.");
                s.until = Math.max(s.until, now) + days * DAY;
                acc.credits -= days;
                return map("result", "OK", "message", s.number + " extended by " + days + " days.");
            }
            case "whatchdog/DB_Delete.php": {
                Subscription s = find(acc, q.get("number"), q.get("engine"));
                if (s == null) return fail("This number is not on your list.");
                acc.numbers.remove(s);
                return map("result", "OK", "message", s.number + " deleted.");
            }
            case "whatchdog/DB_RegisterEmailj.php":
                if (!q.getOrDefault("email", "").contains("@")) return fail("Invalid email address.");
                acc.email = q.get("email");
                return map("result", "OK", "message", acc.email);
            case "whatchdog/DB_SendComments.php":
            case "whatchdog/DB_SendHealth.php":
                acc.comments.add(q.get("ver") + ": " + q.get("msg"));
                return map("result", "OK");
            case "whatchdog/DB_PreOrder.php":
                return map("result", "OK", "message", "" + (++preorders));
            case "whatchdog/DB_BillingReq.php":
            case "whatchdog/DB_BuyCredits.php":
            case "whatchdog/DB_BuyCreditss.php":
                return map("result", "REFUSED", "message", "No payment is taken here.");
            case "yimg/gets.php":
                return map("engine", q.getOrDefault("engine", "0"), "images", new ArrayList<>());
            default:
                return null;
        }
    }

    private static Map<String, Object> register(Account acc, String popup) {
        return map("result", "OK", "credits", "" + acc.credits, "email", acc.email, "permissions", 0,
                "values", acc.reviewed ? "1" : "0", "enarew", true, "checkcert", true, "popup", popup, "message", "");
    }

    private static Map<String, Object> fail(String message) {
        return map("result", "ERR", "message", message);
    }

    private static Subscription find(Account acc, String number, String engine) {
        for (Subscription s : acc.numbers) {
            if (s.number.equals(number) && s.engine.equals(engine)) return s;
        }
        return null;
    }

    private static int days(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> m = new HashMap<>();
        if (query == null || query.isEmpty()) return m;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
