// Stand-in for the MyMemory translation service, which can't be reached here: an HTTP server on
// 127.0.0.1 that answers GET /get?q=...&langpair=src|tgt from a small word table, echoing q for a
// word that it lacks, in MyMemory's JSON shape.
package mymemory;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class MyMemoryStandIn {
    /** Rows of language pair, word, translation. */
    private static final String[][] WORDS = {
        {"zh|en", "火锅", "hot pot"},
        {"zh|en", "饺子", "dumplings"},
        {"zh|en", "熊猫", "panda"},
        {"ja|en", "寿司", "sushi"},
        {"en|zh", "panda", "熊猫"},
        {"de|en", "Brezel", "pretzel"},
    };

    private MyMemoryStandIn() {}

    /** Starts the server on 127.0.0.1 (port 0: any free port); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/get", ex -> {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String text = q.getOrDefault("q", ""), out = text;
            for (String[] w : WORDS) if (w[0].equals(q.get("langpair")) && w[1].equalsIgnoreCase(text)) out = w[2];
            byte[] body;
            try {
                body = new JSONObject().put("responseStatus", 200)
                        .put("responseData", new JSONObject().put("translatedText", out))
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        server.start();
        return server;
    }
}
