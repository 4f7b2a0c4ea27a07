// Stand-in for the radio station's server, which this app plays and polls; it is not the real
// server. Serves, on 127.0.0.1:
//   GET  /stream/<sid>       an endless 16-bit PCM WAV tone, paced in real time after a short burst
//   POST /metadata?sid=<sid> {"artist", "track", "cover", "radio_title"} of the playlist.tsv entry that is
//                            playing now (entries turn over every few seconds); another sid gets {"error"}
//   GET  /covers/<file>      a PNG from covers/
// Run from the project's root: java stubs/StationServer.java [port, default 8765] [seconds per entry, default 20]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class StationServer {
    static final Path DIR = Path.of("stubs");
    static final int RATE = 8000, CHUNK = RATE / 10, BURST_CHUNKS = 40;
    static final String SID = "1", NO_INFO = "Sin informacion";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        long entryMillis = (args.length > 1 ? Long.parseLong(args[1]) : 20) * 1000;
        List<String[]> playlist = Files.readAllLines(DIR.resolve("playlist.tsv")).stream()
                .filter(line -> !line.startsWith("#") && !line.isEmpty())
                .map(line -> line.split("\t", -1)).collect(Collectors.toList());
        long started = System.currentTimeMillis();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream/", exchange -> stream(exchange));
        server.createContext("/metadata", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String json = "{\"error\":\"no such stream\"}";
            if (("sid=" + SID).equals(query)) {
                String[] entry = playlist.get((int) ((System.currentTimeMillis() - started) / entryMillis % playlist.size()));
                String cover = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/covers/" + entry[2];
                json = String.format("{\"artist\":\"%s\",\"track\":\"%s\",\"cover\":\"%s\",\"radio_title\":\"Radio de prueba\"}",
                        orNoInfo(entry[0]), orNoInfo(entry[0].isEmpty() ? "" : entry[1]), cover);
            }
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/covers/", exchange -> {
            Path file = DIR.resolve("covers").resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(file)) {
                send(exchange, 200, "image/png", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Station stand-in on http://127.0.0.1:" + port);
    }

    static String orNoInfo(String value) {
        return value.isEmpty() ? NO_INFO : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 440 Hz tone, mono, at RATE; a WAV header with the largest sizes, as the stream has no end. */
    static void stream(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/stream/" + SID)) {
            send(exchange, 404, "text/plain", "no such stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(-1);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header.array());
            ByteBuffer chunk = ByteBuffer.allocate(CHUNK * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (long sample = 0, sent = 0; ; sent++) {
                chunk.clear();
                for (int i = 0; i < CHUNK; i++, sample++) {
                    chunk.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample / RATE)));
                }
                out.write(chunk.array());
                out.flush();
                if (sent >= BURST_CHUNKS) {
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the player closed the stream
        }
    }
}
