// Stand-in for the radio's web server, which can't be had here. It serves, under /christmas/:
//   stream.txt    the address of the stream below, built from the Host the client asked for
//   stream        the audio file stream.wav
//   playlist.php  "Artist - Title" of the song now playing: playlist.txt lists "<seconds> Artist - Title"
//                 a line, played in turn and over again since the server started
// Start: java stubs/radio/radioserver/RadioServer.java [folder, default stubs/radio] [port, default 80]
// and point radio.example at this machine (for the JVM: -Djdk.net.hosts.file).
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class RadioServer {

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/radio"), args.length > 1 ? Integer.parseInt(args[1]) : 80);
    }

    public static HttpServer start(File folder, int port) throws IOException {
        final long startMillis = System.currentTimeMillis();
        final List<Integer> durations = new ArrayList<>();
        final List<String> songs = new ArrayList<>();
        for (String line : Files.readAllLines(new File(folder, "playlist.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] durationAndSong = line.trim().split(" ", 2);
            if (durationAndSong.length == 2) {
                durations.add(Integer.parseInt(durationAndSong[0]));
                songs.add(durationAndSong[1]);
            }
        }
        final byte[] audio = Files.readAllBytes(new File(folder, "stream.wav").toPath());

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/christmas/stream.txt", exchange ->
                send(exchange, "text/plain", ("http://" + exchange.getRequestHeaders().getFirst("Host") + "/christmas/stream")
                        .getBytes(StandardCharsets.UTF_8)));
        server.createContext("/christmas/stream", exchange -> send(exchange, "audio/wav", audio));
        server.createContext("/christmas/playlist.php", exchange -> {
            int total = durations.stream().mapToInt(Integer::intValue).sum();
            long second = (System.currentTimeMillis() - startMillis) / 1000 % total;
            int song = 0;
            while (second >= durations.get(song)) {
                second -= durations.get(song++);
            }
            send(exchange, "text/plain", songs.get(song).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
