// Stand-in for a SonarQube server's measures API, which also receives the reports that the tasks
// post. Started by stubs/sonarqube PORT MEASURES_FILE TOKEN, on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SonarQube {
    /** Each POST received: its path, Content-Type and body. */
    public final List<String[]> received = new CopyOnWriteArrayList<>();
    private final List<String[]> measures = new ArrayList<>();
    private final String token;
    private final HttpServer server;

    /** MEASURES_FILE holds one measure a line: component branch metric value. */
    public SonarQube(int port, Path measuresFile, String token) throws IOException {
        for (String line : Files.readAllLines(measuresFile)) {
            if (!line.isBlank()) {
                measures.add(line.trim().split("\\s+", 4));
            }
        }
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SonarQube sonarQube = new SonarQube(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
        System.out.println("SonarQube stand-in on http://127.0.0.1:" + sonarQube.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Any POST, whatever its path, is logged and answered 200 with no body, where a real
        // SonarQube server has no such catch-all.
        if ("POST".equals(exchange.getRequestMethod())) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            System.out.println("POST " + path + "\nContent-Type: " + contentType + "\n" + body);
            received.add(new String[] {path, contentType, body});
            reply(exchange, 200, "");
        } else if (!path.equals("/api/measures/component")) {
            reply(exchange, 404, "{\"errors\":[{\"msg\":\"Unknown url: " + quoted(path) + "\"}]}");
        } else if (!token.equals(basicAuthUser(exchange))) {
            reply(exchange, 401, "");
        } else {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(nameAndValue[0], URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", StandardCharsets.UTF_8));
            }
            String component = query.getOrDefault("component", "");
            String branch = query.getOrDefault("branch", "");
            // A missing metricKeys gives an empty measures list and unknown keys are skipped,
            // where SonarQube answers with an error.
            List<String> metricKeys = Arrays.asList(query.getOrDefault("metricKeys", "").split(","));
            List<String> found = new ArrayList<>();
            boolean known = false;
            for (String[] measure : measures) {
                if (measure[0].equals(component) && measure[1].equals(branch)) {
                    known = true;
                    if (metricKeys.contains(measure[2])) {
                        String value = "\"" + quoted(measure[3]) + "\"";
                        // SonarQube gives the value of a new_ metric for the new code period.
                        found.add("{\"metric\":\"" + quoted(measure[2]) + "\","
                                + (measure[2].startsWith("new_") ? "\"period\":{\"value\":" + value + "}}" : "\"value\":" + value + "}"));
                    }
                }
            }
            // A component counts as found only if the measures file has a line for it on that
            // branch.
            if (known) {
                reply(exchange, 200, "{\"component\":{\"key\":\"" + quoted(component) + "\",\"measures\":[" + String.join(",", found) + "]}}");
            } else {
                reply(exchange, 404, "{\"errors\":[{\"msg\":\"Component '" + quoted(component) + "' on branch '" + quoted(branch) + "' not found\"}]}");
            }
        }
    }

    private static String basicAuthUser(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        return credentials.split(":", 2)[0];
    }

    private static String quoted(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
