// Local stand-in for the hosted verify service, for trying the SDK on this machine; not the real service.
// java stubs/VerifyServer.java PORT SECRET TOKEN:SCORE...  (each token verifies once)

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class VerifyServer {
    public static void main(String[] args) throws Exception {
        String issued = Instant.now().toString();
        Map<String, Integer> scores = new HashMap<>();
        for (int k = 2; k < args.length; k++) {
            String[] t = args[k].split(":", 2);
            scores.put(t[0], Integer.valueOf(t[1]));
        }
        Set<String> used = new HashSet<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/siteverify", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv.length > 1 ? kv[1] : "", UTF_8));
            }
            String token = form.getOrDefault("response", "");
            String error = !args[1].equals(form.get("secret")) ? "invalid-input-secret"
                    : token.isEmpty() ? "missing-input-response"
                    : !scores.containsKey(token) ? "invalid-input-response"
                    : !used.add(token) ? "timeout-or-duplicate" : null;
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String json = error != null ? "{\"success\":false,\"error-codes\":[\"" + error + "\"]}"
                    : "{\"success\":true,\"score\":" + scores.get(token) + ",\"hostname\":\"" + host
                    + "\",\"challenge_ts\":\"" + issued + "\",\"error-codes\":[]}";
            System.out.println(token + " " + form.getOrDefault("remoteip", "-") + " " + (error == null ? "success" : error));
            byte[] out = json.getBytes(UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }
}
