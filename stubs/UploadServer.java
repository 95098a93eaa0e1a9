/*
 * Stand-in for AppWall's upload server (http://uploads.example/wall/), which can't be had here.
 * Run without a build step:  java stubs/UploadServer.java <port> <dir>   (port 0 takes a free one)
 * It listens on 127.0.0.1 and prints "listening on <port>". The app reaches it as an HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so requests carry the absolute URL.
 *   POST /wall/upload.php  multipart/form-data with a file part: stores the file in <dir> under a
 *                          new UUID and answers "0\t<id>"; without a file part it answers "1\t...".
 *   GET  /wall/?id=<id>    answers the stored file, or 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern ID = Pattern.compile("(?:^|&)id=([0-9a-fA-F-]{36})(?:&|$)");

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[1]);
        Files.createDirectories(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/wall/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                if ("POST".equals(exchange.getRequestMethod()) && path.equals("/wall/upload.php")) {
                    byte[] file = filePart(exchange);
                    if (file == null) {
                        send(exchange, 200, "1\tNo file was uploaded.".getBytes(StandardCharsets.UTF_8));
                    } else {
                        String id = UUID.randomUUID().toString();
                        Files.write(dir.resolve(id), file);
                        send(exchange, 200, ("0\t" + id).getBytes(StandardCharsets.UTF_8));
                    }
                } else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/wall/")) {
                    String query = exchange.getRequestURI().getRawQuery();
                    Matcher m = ID.matcher(query == null ? "" : query);
                    Path file = m.find() ? dir.resolve(m.group(1).toLowerCase()) : null;
                    if (file != null && Files.isRegularFile(file)) {
                        send(exchange, 200, Files.readAllBytes(file));
                    } else {
                        send(exchange, 404, "Not found.".getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    send(exchange, 404, "Not found.".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    /** The content of the first part that carries a filename, or null. */
    private static byte[] filePart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher m = BOUNDARY.matcher(type == null ? "" : type);
        if (type == null || !type.startsWith("multipart/form-data") || !m.find()) {
            return null;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), start + delimiter.length);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=\"") && !headers.contains("filename=\"\"")) {
                byte[] content = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                return content;
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
