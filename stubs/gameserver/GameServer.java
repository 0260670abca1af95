// Stand-in for the game's own server (not rebuilt here): a plain local HTTP server answering the
// app's Retrofit calls and file downloads from a data folder (JSON/HTML may hold the ${host} placeholder).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServer {
    private static final String INIT_PATH = "/game/init/mdcl/c273/mdgid/27/";
    private static final String LOGIN_PATH = "/game/login/mdcl/c273/mdgid/27/";
    private static final String SOURCE_CHANNEL_PATH = "/game/sourceChannel/mdcl/c189/mdgid/6/";
    private static final String LOG_PATH = "/log/report";

    private final File mDataDir;
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mBaseUrl;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    public GameServer(File dataDir) throws IOException {
        mDataDir = dataDir.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "game-server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::serve);
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    /** Every request answered so far, "METHOD path?query", in order. */
    public List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status;
        try (InputStream body = exchange.getRequestBody()) {
            while (body.read() != -1) {
                // drain the request body (the login POST form)
            }
            if (INIT_PATH.equals(path)) {
                status = "GET".equals(method) ? sendFile(exchange, new File(mDataDir, "init.json")) : send(exchange, 405, null, null);
            } else if (LOGIN_PATH.equals(path)) {
                status = "POST".equals(method) ? sendFile(exchange, new File(mDataDir, "login.json")) : send(exchange, 405, null, null);
            } else if (SOURCE_CHANNEL_PATH.equals(path)) {
                status = "GET".equals(method) ? sendFile(exchange, new File(mDataDir, "sourceChannel.json")) : send(exchange, 405, null, null);
            } else if (LOG_PATH.equals(path)) {
                System.out.println("[log] " + decodeQuery(query));
                status = send(exchange, 200, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                status = servePath(exchange, path);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[server] error on " + path + ": " + e);
            throw e;
        } finally {
            exchange.close();
        }
        String request = method + " " + path + (query == null ? "" : "?" + query);
        mRequests.add(request);
        System.out.println("[server] " + request + " -> " + status);
    }

    private int servePath(HttpExchange exchange, String path) throws IOException {
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return send(exchange, 404, null, null);
            }
        }
        File file = new File(mDataDir, path).getCanonicalFile();
        if (!file.getPath().startsWith(mDataDir.getPath() + File.separator)) {
            return send(exchange, 404, null, null);
        }
        if (file.isFile()) {
            return sendFile(exchange, file);
        }
        if (file.getName().endsWith(".zip")) {
            String name = file.getName();
            File folder = new File(file.getParentFile(), name.substring(0, name.length() - 4));
            if (folder.isDirectory()) {
                return send(exchange, 200, "application/zip", zipFolder(folder));
            }
        }
        return send(exchange, 404, null, null);
    }

    private int sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            return send(exchange, 404, null, null);
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (data.length == 0) {
            return send(exchange, 204, null, null);
        }
        String name = file.getName();
        if (name.endsWith(".json") || name.endsWith(".html")) {
            String text = new String(data, StandardCharsets.UTF_8).replace("${host}", mBaseUrl);
            data = text.getBytes(StandardCharsets.UTF_8);
        }
        return send(exchange, 200, contentType(name), data);
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".zip")) {
            return "application/zip";
        } else if (name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private static int send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0 || "HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }

    private static byte[] zipFolder(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static String decodeQuery(String rawQuery) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (rawQuery == null) {
            return "";
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(URLDecoder.decode(key, "UTF-8")).append('=').append(URLDecoder.decode(value, "UTF-8"));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/data/html");
        if (!dataDir.isDirectory()) {
            System.err.println("no such data folder: " + dataDir);
        }
        GameServer server = new GameServer(dataDir);
        System.out.println(server.getBaseUrl());
    }
}
