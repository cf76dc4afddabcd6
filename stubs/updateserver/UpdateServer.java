/*
 * Working replacement for the update server (update-api.example:3000), which cannot be had here
 * (see README, "Stand-ins"). It looks into a folder for files named ssposa-r<N>.apk, answers
 * POST /lion/?Action=GetUpdateServerList with the highest N and the address of that file, and
 * serves the files under /files/. A JVM setting (-Djdk.net.hosts.file=stubs/hosts) points the
 * name update-api.example at this machine.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    private static final Pattern APK = Pattern.compile("ssposa-r(\\d+)\\.apk");

    private final HttpServer http;
    private final File folder;

    public UpdateServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/lion/", this::list);
        http.createContext("/files/", this::file);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The newest version in the folder; an empty folder answers version 0, which is no update. */
    private void list(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        int newest = 0;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher m = APK.matcher(file.getName());
            if (m.matches()) {
                newest = Math.max(newest, Integer.parseInt(m.group(1)));
            }
        }
        String address = newest == 0 ? ""
                : "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/ssposa-r" + newest + ".apk";
        send(exchange, 200, ("{\"ServerVersion\": \"" + newest + "\", \"UpdateAddress\": \"" + address + "\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (APK.matcher(file.getName()).matches() && file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
