/*
 * A plain stand-in for the game's server, not the real one: it serves the offer screen and the
 * high scores on loopback, as the game calls them, for trying the game and for its tests.
 *
 *   java stubs/GameServer.java [port, 8180 as the JAD names it] [folder of offers.txt and the icons, stubs]
 *
 * GET /offer?...&lastad=ID     the offer after ID in offers.txt: id~name~iconUrl~description~link~updateFlag~
 * GET /icon/FILE               an offer's icon, a PNG of that folder
 * GET /updatescore?name=..&email=..&phoneno=..&score=N&optin=Y|N   records a score, answers its rank (1 the best)
 * GET /getscore?page=N         total~name:score~... the five scores of page N, best first
 * The scores are kept in memory. Each value is read up to a ';' (the phone adds ";interface=wifi").
 */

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    private final Path folder;
    private final List<String[]> offers = new ArrayList<>();
    /** name, score, email, phone, opt-in; best first, a new score after those as good */
    private final List<String[]> scores = new ArrayList<>();

    GameServer(Path folder) throws IOException {
        this.folder = folder;
        for (String line : Files.readAllLines(folder.resolve("offers.txt"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                offers.add(line.split("~", -1));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
        start(port, Paths.get(args.length > 1 ? args[1] : "stubs"));
        System.out.println("game server stand-in on http://localhost:" + port);
    }

    static HttpServer start(int port, Path folder) throws IOException {
        GameServer game = new GameServer(folder);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try {
                game.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        http.start();
        return http;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/offer")) {
            String[] offer = offers.get(0);
            for (int index = 0; index < offers.size(); index++) {
                if (offers.get(index)[0].equals(query.get("lastad"))) {
                    offer = offers.get((index + 1) % offers.size());
                }
            }
            String icon = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/icon/" + offer[2];
            reply(exchange, "text/plain", (offer[0] + "~" + offer[1] + "~" + icon + "~" + offer[3] + "~" + offer[4] + "~" + offer[5] + "~").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/icon/")) {
            Path icon = folder.resolve(path.substring("/icon/".length()));
            if (Files.isRegularFile(icon)) {
                reply(exchange, "image/png", Files.readAllBytes(icon));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } else if (path.equals("/updatescore")) {
            reply(exchange, "text/plain", String.valueOf(addScore(query)).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/getscore")) {
            reply(exchange, "text/plain", page(Integer.parseInt(query.get("page"))).getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private synchronized int addScore(Map<String, String> query) {
        long score = Long.parseLong(query.get("score"));
        int rank = 0;
        while (rank < scores.size() && Long.parseLong(scores.get(rank)[1]) >= score) {
            rank++;
        }
        scores.add(rank, new String[] { query.get("name"), String.valueOf(score), query.get("email"), query.get("phoneno"), query.get("optin") });
        return rank + 1;
    }

    private synchronized String page(int page) {
        StringBuilder answer = new StringBuilder().append(scores.size()).append('~');
        for (int index = page * 5; index < Math.min(page * 5 + 5, scores.size()); index++) {
            answer.append(scores.get(index)[0]).append(':').append(scores.get(index)[1]).append('~');
        }
        return answer.toString();
    }

    /** The query's values, each up to a ';'. */
    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    String value = pair.substring(equals + 1);
                    int semicolon = value.indexOf(';');
                    value = semicolon >= 0 ? value.substring(0, semicolon) : value;
                    values.put(pair.substring(0, equals), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
