/*
 * Stand-in for the IAM server that the sidecar's token check asks (JDK only):
 *   java stubs/IamServer.java PORT TOKEN...
 * POST /api/iam/v2/identity/token/analyze answers 200 when the digi-middleware-auth-user header is
 * one of the TOKENs given, otherwise 401 with a short JSON body and a header of its own. It prints
 * each call with the user and app headers it got.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class IamServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        List<String> tokens = Arrays.asList(args).subList(1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/iam/v2/identity/token/analyze", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String user = exchange.getRequestHeaders().getFirst("digi-middleware-auth-user");
            String app = exchange.getRequestHeaders().getFirst("digi-middleware-auth-app");
            boolean known = "POST".equals(exchange.getRequestMethod()) && tokens.contains(user);
            System.out.println(exchange.getRequestMethod() + " analyze user=" + user + " app=" + app
                    + " -> " + (known ? 200 : 401));
            byte[] answer = (known ? "{\"user\":\"" + user + "\"}" : "{\"code\":401,\"message\":\"invalid token\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("X-Iam-Result", known ? "valid" : "invalid");
            exchange.sendResponseHeaders(known ? 200 : 401, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("IamServer listening on " + port);
    }
}
