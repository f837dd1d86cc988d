// Stand-in for the two servers that WiFi Switcher talks to: the activation server (POST /api/devices,
// the licence check) and the log server (POST /api/logs, Send Log). It is not the real service.
// The licence part always refuses: it never answers license_valid.
// Run: java stubs/StandInServer.java <port> <folder>   (the folder receives one file per log upload)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Files.createDirectories(Paths.get(args[1]));
        AtomicInteger uploads = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        server.createContext("/api/devices", exchange -> {
            Map<String, String> device = readJson(exchange);
            if (device == null) return;
            String key = device.get("LicenseKey");
            String answer = key == null || key.isEmpty() ? "bad_request" : "license_invalid";
            System.out.println("/api/devices " + device.get("SerialNumber") + ": " + answer);
            reply(exchange, 200, answer);
        });

        server.createContext("/api/logs", exchange -> {
            Map<String, String> upload = readJson(exchange);
            if (upload == null) return;
            String logFile = upload.getOrDefault("LogFile", "");
            StringBuilder text = new StringBuilder();
            text.append("SerialNumber: ").append(upload.get("SerialNumber")).append('\n');
            text.append("AppId: ").append(upload.get("AppId")).append('\n');
            int rows = 0;
            for (String row : logFile.split("<br>")) {
                if (row.isEmpty()) continue;
                text.append(row).append('\n');
                rows++;
            }
            Path file = folder.resolve("log-upload-" + uploads.incrementAndGet() + ".txt");
            Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
            System.out.println("/api/logs " + rows + " rows -> " + file);
            reply(exchange, 200, Integer.toString(rows));
        });

        server.start();
        System.out.println("StandInServer listening on 127.0.0.1:" + port + ", uploads in " + folder);
    }

    /** Reads a POSTed flat JSON object; answers 405 or 400 itself and returns null when it can't. */
    private static Map<String, String> readJson(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "POST only");
            return null;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new FlatJson(body).object();
        } catch (RuntimeException e) {
            reply(exchange, 400, "bad_request");
            return null;
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON object whose values are strings, numbers, booleans or null; every value is kept as text. */
    private static class FlatJson {
        private final String s;
        private int i;

        FlatJson(String s) {
            this.s = s;
        }

        Map<String, String> object() {
            Map<String, String> map = new HashMap<>();
            expect('{');
            if (peek() == '}') {
                i++;
                return map;
            }
            do {
                String key = string();
                expect(':');
                map.put(key, value());
            } while (next() == ',');
            i--;
            expect('}');
            return map;
        }

        private String value() {
            char c = peek();
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",}".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i).trim();
            if (word.isEmpty() || c == '{' || c == '[') throw new IllegalArgumentException("value at " + start);
            return word.equals("null") ? null : word;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: out.append(e);
                }
            }
        }

        private char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i);
        }

        private char next() {
            char c = peek();
            i++;
            return c;
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }
    }
}
