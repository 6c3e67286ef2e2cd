/*
 * Answers JSON requests on the loopback address with one handler. /login gives a numbered id and a
 * random password for any idToken that is not empty. /init and /disconnect need that pair, and
 * /disconnect drops it. /talk echoes the sentence. Each refusal gets status 403.
 */
package com.dalvelor.futurable.chat.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the game's sign-in and conversation server, which is not rebuilt here. It speaks
 * the JSON that AICoREConnection sends, on 127.0.0.1: login turns a non-empty id token into a user
 * (id "playerN@127.0.0.1" and a password), init accepts a user it issued, talk answers from what it
 * was sent, disconnect forgets the user.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=com.dalvelor.futurable.chat.server.ConversationServer -Dexec.args=8765
 */
public class ConversationServer {
    private final HttpServer http;
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final AtomicInteger players = new AtomicInteger();

    /** Port 0 takes a free port. */
    public ConversationServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject request = (JSONObject) JSONValue.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        boolean ok;
        if (path.equals("/login")) {
            ok = !"".equals(request.get("idToken"));
            if (ok) {
                String id = "player" + players.incrementAndGet() + "@127.0.0.1";
                String password = UUID.randomUUID().toString();
                passwords.put(id, password);
                answer.put("id", id);
                answer.put("password", password);
            }
        } else if (path.equals("/init") || path.equals("/disconnect")) {
            ok = request.get("password") != null && request.get("password").equals(passwords.get(request.get("id")));
            if (ok && path.equals("/disconnect")) {
                passwords.remove(request.get("id"));
            }
        } else if (path.equals("/talk")) {
            ok = passwords.containsKey(request.get("userId") + "@127.0.0.1");
            answer.put("reply", request.get("npcName") + " heard you say: " + request.get("sentence"));
        } else {
            ok = false;
        }
        System.out.println("ConversationServer " + path + " " + request.toJSONString() + (ok ? " -> " + answer.toJSONString() : " -> refused"));
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(ok ? 200 : 403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ConversationServer server = new ConversationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        server.start();
        System.out.println("ConversationServer listening on 127.0.0.1:" + server.getPort());
    }
}
