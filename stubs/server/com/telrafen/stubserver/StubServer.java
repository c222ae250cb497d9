/*
 * Stand-in for the app's API server and for the host of its versions file, neither of which can be
 * reached here. It answers NetworkHelper's calls (rehearsal/legacy, deviceToken/add,
 * deviceToken/remove), serves each song's file and AndroidVersions.json, all from a data folder,
 * on 127.0.0.1. Settings: telrafen.stub.port (8080) and telrafen.stub.data (stubs/server/data).
 */
package com.telrafen.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    private final HttpServer server;
    private final Path data;
    /** The device token that each x-device-id holds. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public StubServer(int port, Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("telrafen.stub.port", 8080);
        Path data = Paths.get(System.getProperty("telrafen.stub.data", "stubs/server/data"));
        new StubServer(port, data).start();
        System.out.println("Serving " + data + " on http://127.0.0.1:" + port + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String tokenOf(String deviceId) {
        return tokens.get(deviceId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        try {
            if (post && path.equals("/rehearsal/legacy")) {
                logIn(exchange);
            } else if (post && (path.equals("/deviceToken/add") || path.equals("/deviceToken/remove"))) {
                changeToken(exchange, path.endsWith("add"));
            } else if (path.startsWith("/songs/")) {
                sendFile(exchange, data.resolve("songs"), path.substring("/songs/".length()), "audio/mpeg");
            } else if (path.equals("/AndroidVersions.json")) {
                sendFile(exchange, data, "AndroidVersions.json", "application/json");
            } else {
                answer(exchange, 404, reply(false, "No such call: " + exchange.getRequestMethod() + " " + path));
            }
        } finally {
            exchange.close();
        }
    }

    /** Answers in GetShowResponse's shape, each songUrl pointing at this server's copy. */
    private void logIn(HttpExchange exchange) throws IOException {
        String code = formField(exchange, "rehearsalCode").trim();
        if (code.isEmpty()) {
            answer(exchange, 400, reply(false, "Please enter a rehearsal code."));
            return;
        }
        JsonObject rehearsals;
        try (Reader reader = Files.newBufferedReader(data.resolve("rehearsals.json"))) {
            rehearsals = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("rehearsals");
        }
        if (!rehearsals.has(code)) {
            answer(exchange, 404, reply(false, "The rehearsal code " + code + " is not valid."));
            return;
        }
        JsonObject organization = rehearsals.getAsJsonObject(code);
        String songs = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/songs/";
        for (JsonElement show : organization.getAsJsonArray("organizationShows")) {
            for (JsonElement song : show.getAsJsonObject().getAsJsonArray("songs")) {
                JsonObject fields = song.getAsJsonObject();
                fields.addProperty("songUrl", songs + fields.remove("file").getAsString());
            }
        }
        JsonObject body = reply(true, "Rehearsal code accepted.");
        JsonArray result = new JsonArray();
        result.add(organization);
        body.add("result", result);
        answer(exchange, 200, body);
    }

    /** Answers in TokenResponse's shape; result tells whether the device's token changed. */
    private void changeToken(HttpExchange exchange, boolean add) throws IOException {
        String deviceId = Objects.toString(exchange.getRequestHeaders().getFirst("x-device-id"), "");
        String token = formField(exchange, "deviceToken");
        JsonObject body;
        if (token.isEmpty()) {
            body = reply(false, "A device token is required.");
            body.addProperty("result", false);
        } else if (add) {
            tokens.put(deviceId, token);
            body = reply(true, "Device token added.");
            body.addProperty("result", true);
        } else {
            boolean removed = tokens.remove(deviceId, token);
            body = reply(true, removed ? "Device token removed." : "This device holds no such token.");
            body.addProperty("result", removed);
        }
        int status = token.isEmpty() ? 400 : 200;
        body.addProperty("statusCode", status);
        answer(exchange, status, body);
    }

    private void sendFile(HttpExchange exchange, Path folder, String name, String type) throws IOException {
        Path file = folder.resolve(name).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            answer(exchange, 404, reply(false, "No such file: " + name));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, Files.size(file));
        Files.copy(file, exchange.getResponseBody());
    }

    private static String formField(HttpExchange exchange, String name) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static JsonObject reply(boolean success, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", success);
        body.addProperty("message", message);
        return body;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
