// Stand-in for the game's score server (www.scores.example/backend/), which
// can't be had here. It keeps the submitted scores in memory and answers the
// two pages that the game calls. Run: java stubs/ScoreServer.java PORT; the
// game reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    //Submitted scores, {name, score}.
    static final List<String[]> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        //scoresubmission.asp?game=..&name=..&score=..&series=..&email=..&country=..
        server.createContext("/backend/scoresubmission.asp", exchange -> {
            Map<String, String> query = query(exchange);
            synchronized (scores) {
                scores.add(new String[]{query.get("name"), query.get("score")});
            }
            System.out.println("submitted: " + query.get("name") + " " + query.get("score") + " "
                    + query.get("email") + " " + query.get("country"));
            reply(exchange, "OK");
        });
        //globalhighscore.asp?game=..&series=..&country=..&top=N: the N highest
        //scores (fewer while it holds fewer) as name~~score~~name~~score...
        server.createContext("/backend/globalhighscore.asp", exchange -> {
            int top = Integer.parseInt(query(exchange).get("top"));
            StringBuilder body = new StringBuilder();
            synchronized (scores) {
                scores.sort((a, b) -> Integer.compare(Integer.parseInt(b[1]), Integer.parseInt(a[1])));
                for (int i = 0; i < Math.min(top, scores.size()); i++) {
                    String[] row = scores.get(i);
                    body.append(i == 0 ? "" : "~~").append(row[0]).append("~~").append(row[1]);
                }
            }
            reply(exchange, body.toString());
        });
        server.start();
        System.out.println("score server on 127.0.0.1:" + args[0]);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
