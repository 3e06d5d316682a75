/*
 * Stand-in for the pattern server: a small HTTP server on 127.0.0.1 that serves a folder tree.
 * The top folders are the packs, the next level the folders, and the image files in those the
 * patterns. Paths, as the gallery asks for them:
 *   folders.php                         the packs, one a line
 *   <pack>/folders.php                  that pack's folders
 *   <pack>/patterns.php?folder=<name>   that folder's file names
 *   <pack>/<folder>/<file>              the file's bytes
 */
package com.pelderio.atomic.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class PatternServer {

    private final File root;
    private final HttpServer server;

    public PatternServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The base URL to set as the gallery's server address; it ends with "/". */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = null;
        if (path.endsWith("folders.php")) {
            body = list(new File(root, path.substring(0, path.length() - "folders.php".length())), true);
        } else if (path.endsWith("/patterns.php") && query != null && query.startsWith("folder=")) {
            String folder = URLDecoder.decode(query.substring("folder=".length()), "UTF-8");
            body = list(new File(new File(root, path.substring(0, path.length() - "patterns.php".length())), folder), false);
        } else {
            File file = new File(root, path).getCanonicalFile();
            if (file.toPath().startsWith(root.toPath()) && file.isFile()) body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The names of the folders (or of the files) in dir, sorted, one a line; null if no dir. */
    private byte[] list(File dir, boolean folders) throws IOException {
        if (!dir.getCanonicalFile().toPath().startsWith(root.toPath())) return null;
        File[] entries = dir.listFiles(entry -> entry.isDirectory() == folders);
        if (entries == null) return null;
        Arrays.sort(entries);
        StringBuilder names = new StringBuilder();
        for (File entry : entries) names.append(entry.getName()).append('\n');
        return names.toString().getBytes(StandardCharsets.UTF_8);
    }
}
