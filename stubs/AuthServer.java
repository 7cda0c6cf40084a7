// Stand-in for the reader's authentication server: answers the authenticate and validate calls of AuthenticateApi
// for the users given on the command line. Run: java stubs/AuthServer.java 8080 EMAIL:PASSWORD:CLIENT_TOKEN...
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AuthServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            String path = exchange.getRequestURI().getPath();
            String email = null;
            for (int i = 1; i < args.length; i++) {
                String[] user = args[i].split(":", 3);
                boolean password = user[0].equals(query.get("email")) && user[1].equals(query.get("password"));
                boolean token = path.equals("/authenticate") && "true".equals(query.get("oauth")) && user[2].equals(query.get("client_token"));
                if (password || token) {
                    email = user[0];
                }
            }
            int status = 200;
            String body = "{\"valid\":" + (email != null) + "}";
            if (path.equals("/authenticate") && email != null) {
                body = "{\"valid\":true,\"user_data_custom\":{\"email\":\"" + email + "\"}}";
            } else if (!path.equals("/authenticate") && !path.equals("/validate")) {
                status = 404;
                body = "{}";
            }
            System.out.println(exchange.getRequestURI() + " -> " + status + " " + body);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on http://localhost:" + args[0] + "/");
    }
}
