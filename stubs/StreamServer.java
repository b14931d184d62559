/*
 * Stand-in for a Shoutcast (v1) stream server, which can't be had here. It serves, on 127.0.0.1:
 * - GET /7.html: the status page, <html><body>LINE</body></html>, where LINE is the first line of
 *   the data file, "current,status,peak,max,unique,bitrate,song title" (read on every request, so
 *   an edit shows at once);
 * - GET of any other path (e.g. /stream): the audio file, for playing and downloads.
 * Run: java stubs/StreamServer.java 8765 stubs/stream-status.txt [stubs/stream.wav]
 * (the audio file defaults to stream.wav beside the data file). Tests start it with start(...).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public final class StreamServer {
    private final HttpServer server;

    private StreamServer(HttpServer server) {
        this.server = server;
    }

    /** Port 0 picks a free port; getPort() tells which. */
    public static StreamServer start(int port, final File statusFile, final File audioFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                    List<String> lines = Files.readAllLines(statusFile.toPath(), StandardCharsets.UTF_8);
                    String body = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                            + (lines.isEmpty() ? "" : lines.get(0).trim()) + "</body></html>";
                    send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
                } else if (audioFile.isFile()) {
                    String type = URLConnection.guessContentTypeFromName(audioFile.getName());
                    send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(audioFile.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return new StreamServer(server);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File statusFile = new File(args[1]);
        File audioFile = args.length > 2 ? new File(args[2]) : new File(statusFile.getAbsoluteFile().getParentFile(), "stream.wav");
        StreamServer server = start(Integer.parseInt(args[0]), statusFile, audioFile);
        System.out.println("Stream server on http://127.0.0.1:" + server.getPort() + "/ (status: /7.html)");
    }
}
