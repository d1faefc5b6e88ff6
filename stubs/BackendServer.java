/*
 * Stand-in for the service that runs beside the sidecar on serverPort (JDK only):
 *   java stubs/BackendServer.java PORT [dap]
 * Every method and path answers 200 with one line naming the method, the path with its query and
 * the length of the body, and prints that line. /status/N (and /status/N/...) answers with status
 * N. /sidecar/isdap answers 404, or 200 when started with "dap".
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BackendServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        boolean dap = args.length > 1 && "dap".equals(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String line = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + " " + body.length;
            System.out.println(line);
            int status = 200;
            if (path.equals("/sidecar/isdap")) {
                status = dap ? 200 : 404;
            } else if (path.matches("/status/\\d{3}(/.*)?")) {
                status = Integer.parseInt(path.substring(8, 11));
            }
            byte[] answer = (line + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("BackendServer listening on " + port + (dap ? " (dap)" : ""));
    }
}
