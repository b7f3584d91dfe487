/*
 * Stand-in for the pay server (http://pay.example:8088/sdk/payment), which can't be had here.
 * POST /sdk/payment decodes the form field bodyContent, keeps the request it got, and answers
 * the plugin's name, version, url and info as properties; GET on the url serves the plugin file.
 * The version and the plugin file are the ones its starter gives it.
 */
package com.priravan.pay.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PayServerStub {
    private static final String DOWNLOAD_PATH = "/download/AnzhiPayments.apk";
    private final HttpServer server;
    private final String version;
    private final byte[] plugin;
    private volatile String request;

    public PayServerStub(String version, byte[] plugin) throws IOException {
        this.version = version;
        this.plugin = plugin;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sdk/payment", this::answerVersion);
        server.createContext(DOWNLOAD_PATH, exchange -> send(exchange, this.plugin));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The decoded request body (ver, appkey and the device part) of the last version check. */
    public String getRequest() {
        return request;
    }

    public void stop() {
        server.stop(0);
    }

    private void answerVersion(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            if (field.startsWith("bodyContent=")) {
                String encoded = URLDecoder.decode(field.substring("bodyContent=".length()), "UTF-8");
                request = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
            }
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + DOWNLOAD_PATH;
        String answer = "name=AnzhiPayments\nversion=" + version + "\nurl=" + url
                + "\ninfo=payment plugin " + version + "\n";
        send(exchange, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
