/*
 * Talks to the conversation server through four calls that share one pattern: build a JSON
 * request, post it to the server address followed by a slash and a path, and read the JSON answer.
 * runLogin turns an ID token into credentials, runInit sends them and keeps them if accepted, and
 * talk sends a sentence and returns the reply. runDisconnect sends kept credentials back and in
 * any case shuts the worker down, after which no call can be submitted. The worker has one thread,
 * so requests run one at a time in submission order.
 */
package com.dalvelor.futurable.chat;

import android.content.Context;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the conversation server: plain HTTP with JSON, one POST per call, each run on a worker
 * thread and awaited through its Future. The server's base address is the "server" setting of the
 * app's asset aicore.properties (the system property aicore.server takes its place where set).
 */
public class AICoREConnection {
    /**
     * Applied separately to connecting and to each read, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final String server;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private UserInfo user;

    public AICoREConnection(Context context) {
        Properties settings = new Properties();
        try (InputStream in = context.getAssets().open("aicore.properties")) {
            settings.load(in);
        } catch (IOException e) {
            // A missing or unreadable asset makes construction fail.
            throw new IllegalStateException("cannot read aicore.properties", e);
        }
        server = System.getProperty("aicore.server", settings.getProperty("server"));
    }

    /** Null when the server refuses the token. */
    public UserInfo runLogin(String idToken) throws InterruptedException, ExecutionException {
        JSONObject request = new JSONObject();
        // A null token is sent as an empty string, so the request always has an idToken field.
        request.put("idToken", idToken == null ? "" : idToken);
        JSONObject answer = call("login", request);
        if (answer == null) {
            return null;
        }
        UserInfo info = new UserInfo();
        // A key missing from the answer leaves that UserInfo field null.
        info.id = (String) answer.get("id");
        info.password = (String) answer.get("password");
        return info;
    }

    public boolean runInit(UserInfo info) throws InterruptedException, ExecutionException {
        JSONObject request = new JSONObject();
        request.put("id", info.id);
        request.put("password", info.password);
        // Any 200 answer counts as acceptance, whatever its content; only then are the credentials
        // kept for runDisconnect.
        boolean accepted = call("init", request) != null;
        if (accepted) {
            user = info;
        }
        return accepted;
    }

    public String talk(String userId, String objName, String npcName, String sentence) throws InterruptedException, ExecutionException {
        JSONObject request = new JSONObject();
        request.put("userId", userId);
        request.put("objName", objName);
        request.put("npcName", npcName);
        request.put("sentence", sentence);
        JSONObject answer = call("talk", request);
        if (answer == null) {
            // A refusal is wrapped in ExecutionException like a transport failure, so callers
            // handle both the same way.
            throw new ExecutionException(new IOException("the server refused to talk with " + userId));
        }
        return (String) answer.get("reply");
    }

    public void runDisconnect() throws InterruptedException, ExecutionException {
        try {
            // Without an accepted init nothing is sent, but the finally still shuts the worker
            // down.
            if (user != null) {
                JSONObject request = new JSONObject();
                request.put("id", user.id);
                request.put("password", user.password);
                call("disconnect", request);
                user = null;
            }
        } finally {
            worker.shutdown();
        }
    }

    /** The answer's JSON object, or null when the server refuses (any status but 200). */
    private JSONObject call(final String path, final JSONObject request) throws InterruptedException, ExecutionException {
        // get() blocks until the task ends; an IOException inside comes out as ExecutionException
        // and an interrupt as InterruptedException.
        return worker.submit(new Callable<JSONObject>() {
            public JSONObject call() throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + path).openConnection();
                try {
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Any status but 200, other 2xx codes included, returns null without reading
                    // the body.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        // Copies the body in 1024-byte chunks until read reports end of stream.
                        for (int count; (count = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, count);
                        }
                    }
                    // A body that parses to a JSON type other than an object throws
                    // ClassCastException, which reaches the caller inside ExecutionException.
                    return (JSONObject) JSONValue.parse(body.toString("UTF-8"));
                } finally {
                    connection.disconnect();
                }
            }
        }).get();
    }
}
