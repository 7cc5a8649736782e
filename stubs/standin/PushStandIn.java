/*
 * Stand-in for the push registration server, which can't be had here: a small working replacement
 * written from what the app sends (PessRegistrationIntentService). It takes SendToken and
 * SendTokenList, keeps the registrations per FCM token and answers 200; GET shows them as JSON.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PushStandIn {
    private static final String PATH = "/PessServer.Web/Notification/NotificationWS.svc/";

    /** Token to the registrations (central ID, user, password hash) sent under it. */
    public final Map<String, Set<String>> registrations = new TreeMap<>();
    private HttpServer server;

    public int start(int port) throws IOException {
        return start("127.0.0.1", port);
    }

    /** On another loopback address (127.0.0.2, ...) it stands for a second push server on port 80. */
    public int start(String address, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonObject body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            if (path.equals(PATH + "SendToken"))
                sendToken(body);
            else if (path.equals(PATH + "SendTokenList"))
                sendTokenList(body);
            else
                code = 404;
        }
        byte[] answer;
        synchronized (this) {
            answer = new Gson().toJson(registrations).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** The new token takes over what the old one had. */
    private Set<String> moveToken(JsonObject body) {
        String oldToken = body.get("sOldToken").getAsString();
        Set<String> regs = registrations.computeIfAbsent(body.get("sNewToken").getAsString(), t -> new LinkedHashSet<>());
        if (!oldToken.equals(body.get("sNewToken").getAsString()) && registrations.containsKey(oldToken))
            regs.addAll(registrations.remove(oldToken));
        return regs;
    }

    private synchronized void sendToken(JsonObject body) {
        Set<String> regs = moveToken(body);
        String reg = key(body.get("TokenRegistrationData"));
        if (body.has("OldTokenRegistrationData"))
            regs.remove(key(body.get("OldTokenRegistrationData")));
        if (body.get("Remove").getAsBoolean())
            regs.remove(reg);
        else
            regs.add(reg);
    }

    /** The list is all that this server keeps for the token; an empty list unregisters it. */
    private synchronized void sendTokenList(JsonObject body) {
        Set<String> regs = moveToken(body);
        regs.clear();
        for (JsonElement data : body.getAsJsonArray("TokenRegistrationDataList"))
            regs.add(key(data));
    }

    private static String key(JsonElement data) {
        JsonObject o = data.getAsJsonObject();
        return o.get("CentralID").getAsString() + "/" + o.get("UserName").getAsString() + "/" + o.get("Password").getAsString();
    }

    public static void main(String[] args) throws IOException {
        int port = new PushStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("push stand-in on port " + port);
    }
}
