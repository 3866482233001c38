// Stand-in for the app's backend and for a customer's Xtream Codes / M3U provider, for local runs only.
// Run: java stubs/StandIn.java PORT DIR (it listens on 127.0.0.1).
// Backend: /api/device/hello always refuses: the device check is a licence check and stays in force.
//   /api/app/version answers from DIR/app.apk when there is one: its sha256 and the url to it.
// Provider: /player_api.php?username=&password=&action= answers DIR/xtream/<action>.json
//   (get_series_info: DIR/xtream/series_<series_id>.json); credentials other than the
//   "user:pass" line in DIR/xtream/login get an object, as such servers answer.
// Any other path serves the file under DIR (the M3U list, logos, the APK).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class StandIn {
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, dir);
            } catch (Exception e) {
                send(ex, 500, "{\"message\":\"" + e + "\"}");
            }
        });
        server.start();
        System.out.println("stand-in on http://127.0.0.1:" + args[0] + " serving " + dir);
    }

    static void handle(HttpExchange ex, Path dir) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        switch (path) {
            case "/api/device/hello" -> send(ex, 403, "{\"status\":\"inactive\",\"message\":\"Aparelho não ativado. "
                + "Informe o ID e a chave ao suporte.\"}");
            case "/api/app/version" -> {
                Path apk = dir.resolve("app.apk");
                if (!Files.exists(apk)) { send(ex, 404, "{\"message\":\"Nenhuma versão publicada.\"}"); return; }
                String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
                send(ex, 200, "{\"sha256\":\"" + sha + "\",\"url\":\"/app.apk\"}");
            }
            case "/player_api.php" -> {
                String login = Files.readString(dir.resolve("xtream/login")).trim();
                if (!login.equals(q.get("username") + ":" + q.get("password"))) {
                    send(ex, 200, "{\"user_info\":{\"auth\":0}}");
                    return;
                }
                // With valid credentials and no action this reads xtream/.json and gives a 404
                // unless such a file exists, whereas an Xtream Codes server answers a bare login
                // request with the account's user_info and server_info.
                String action = q.getOrDefault("action", "");
                String name = action.equals("get_series_info") ? "series_" + q.get("series_id") : action;
                file(ex, dir, dir.resolve("xtream").resolve(name + ".json"));
            }
            default -> file(ex, dir, dir.resolve(path.substring(1)));
        }
    }

    static void file(HttpExchange ex, Path dir, Path f) throws Exception {
        f = f.normalize();
        if (!f.startsWith(dir) || !Files.isRegularFile(f)) { send(ex, 404, "{}"); return; }
        byte[] body = Files.readAllBytes(f);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void send(HttpExchange ex, int code, String json) {
        try {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }
}
