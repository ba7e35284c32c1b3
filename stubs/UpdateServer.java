// Stand-in for the update server that the updater and the launcher talk to, which can't be had here.
// It answers from what is in <folder> at each request:
//   /files/downloads/updater.php?app=list  the sub-folders of <folder>/apps, joined by ';'
//   /files/downloads/updater.php?app=NAME  root|apps/NAME, then ;file|<path>|<size> for each file under <folder>/apps/NAME
//   /files/downloads/<path>                the bytes of <folder>/<path>, 404 when missing
// Run: java stubs/UpdateServer.java <folder> <port>   (listens on 127.0.0.1 only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {
    static final String PREFIX = "/files/downloads/";
    static Path folder;

    public static void main(String[] args) throws IOException {
        folder = Path.of(args[0]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext(PREFIX, UpdateServer::answer);
        server.start();
        System.out.println("Update server on 127.0.0.1:" + args[1] + " serving " + folder);
    }

    static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        byte[] body = null;
        if (path.equals("updater.php")) {
            body = list(appOf(exchange.getRequestURI().getQuery())).getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = folder.resolve(path).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
        }
        if (body == null) exchange.sendResponseHeaders(404, -1);
        else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    static String appOf(String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("app=")) return pair.substring(4);
        }
        return "";
    }

    static String list(String app) throws IOException {
        Path apps = folder.resolve("apps");
        if (app.equals("list")) {
            if (!Files.isDirectory(apps)) return "";
            try (Stream<Path> names = Files.list(apps)) {
                return names.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().collect(Collectors.joining(";"));
            }
        }
        Path root = apps.resolve(app).normalize();
        if (app.isEmpty() || !root.getParent().equals(apps) || !Files.isDirectory(root)) return "";
        StringBuilder answer = new StringBuilder("root|apps/" + app);
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                answer.append(";file|").append(root.relativize(file).toString().replace('\\', '/')).append('|').append(Files.size(file));
            }
        }
        return answer.toString();
    }
}
