package com.drarenor.sidecar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Starts the sidecar once per test JVM through DWSidecarApplication.main, from the working folder
 * that Surefire gives, beside a service and the config center stand-in; tests rewrite the
 * settings file, which the sidecar re-reads on every lookup. The service answers /slow/... after a
 * second.
 */
final class Sidecar {

    static final Path REMOTE_FILE = Path.of("remote.properties");
    static final String REMOTE = "remote.only=remote\nremote.both=remote\n";

    static Recorder service;
    static int port;
    static String centerUrl;

    private static String base;
    static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    static synchronized void start() throws Exception {
        if (service != null) {
            return;
        }
        service = new Recorder((exchange, hit) -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow/")) {
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
            }
            int status = path.equals("/sidecar/isdap") ? 404
                    : path.startsWith("/status/") ? Integer.parseInt(path.substring(8, 11)) : 200;
            reply(exchange, status, hit);
        });
        Files.writeString(REMOTE_FILE, REMOTE);
        int centerPort = freePort();
        Process center = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of(System.getProperty("basedir"), "stubs", "ApolloConfigServer.java").toString(),
                String.valueOf(centerPort), REMOTE_FILE.toString()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(center::destroy));
        awaitPort(centerPort);
        centerUrl = "http://127.0.0.1:" + centerPort;
        port = freePort();
        base = "sidecarPort=" + port + "\nserverPort=" + service.port + "\nisRemoteConfigOn=true\nconfigCenterUrl="
                + centerUrl + "\nAPPIMAGENAME=sidecar-test\nsidecar.log.level=DEBUG\nremote.both=local\n";
        settings("");
        DWSidecarApplication.main(new String[0]);
    }

    static void settings(String extra) throws IOException {
        Files.createDirectories(Path.of("sidecar", "conf"));
        Files.writeString(Path.of("sidecar", "conf", "application.properties"), base + extra);
    }

    static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path, String... headers) throws Exception {
        return send("GET", path, null, headers);
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void awaitPort(int port) throws Exception {
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing listens on " + port);
    }

    interface Answer {
        void answer(HttpExchange exchange, String hit) throws IOException;
    }

    /** A server on this machine that records each request as "METHOD path?query body". */
    static final class Recorder {
        final List<String> hits = new CopyOnWriteArrayList<>();
        final int port;

        Recorder(Answer answer) throws IOException {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                URI uri = exchange.getRequestURI();
                String hit = exchange.getRequestMethod() + " " + uri.getRawPath()
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                hits.add(hit);
                answer.answer(exchange, hit);
            });
            server.start();
            port = server.getAddress().getPort();
        }

        long count(String prefix) {
            return hits.stream().filter(hit -> hit.startsWith(prefix)).count();
        }
    }
}
