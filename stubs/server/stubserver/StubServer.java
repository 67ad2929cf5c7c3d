/*
 * StubServer: a stand-in for the game's server and for the image search service, used by tests and for trying the
 * app by hand. It serves a folder of placeholder images on a loopback port (JDK com.sun.net.httpserver only):
 *   albums/<key>/<n>          the n-th image (1-based, file names sorted) of <folder>/albums/<key>
 *   bottle/<file>             <folder>/bottle/<file> (a bottle image or its {"err":0,"msg":...} message)
 *   score (POST form)         {"err":0} and a line in the scores file, or {"err":1} (name not 3..30 chars, no album)
 *   search?q=&start=&num=     {"results":[{"thumb","url","page"},...]}: images whose file name holds q, 1-based paging
 *   portal?game=N, custom?game=N   HTML pages whose links call the JS interface "bridge"
 * Everything is read from the folder at each request.
 * By hand: java stubs/server/stubserver/StubServer.java [port] [folder]   (defaults 8080 and stubs/server/images)
 * In tests: StubServer s = StubServer.start(0, dir); s.baseUrl(); s.scores(); s.stop();
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    /** The form fields of a score submission, in the order they are written to the scores file. */
    public static final String[] SCORE_FIELDS = {"album", "game", "mode", "score", "time", "name",
            "rows", "cols", "shape", "rotation", "style", "distortion"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private final File scoresFile;

    private StubServer(int port, File folder) throws IOException {
        // Made absolute so that the folder printed by main and the files resolved later do not
        // depend on a later working directory.
        this.folder = folder.getAbsoluteFile();
        // Each server gets its own scores file, which is removed when the JVM exits.
        scoresFile = File.createTempFile("stubserver-scores", ".txt");
        scoresFile.deleteOnExit();
        // The server binds to the loopback address only; a port of 0 lets the system pick one, and
        // a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Worker threads are daemons, so the pool alone never keeps the JVM alive.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        // Requests run on pool threads and can overlap, which is why the scores file is only
        // touched inside synchronized code.
        server.setExecutor(executor);
        // A single context catches every path, and handle dispatches on it.
        server.createContext("/", this::handle);
        // The server starts in the constructor, so start returns a server that is already
        // listening.
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) serving the given images folder. */
    public static StubServer start(int port, File folder) throws IOException {
        return new StubServer(port, folder);
    }

    public String baseUrl() {
        // The port is read back from the bound address, so a server started on port 0 reports the
        // port it actually got.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // stop(0) does not wait for exchanges in progress, and shutdownNow interrupts any worker
        // still running.
        server.stop(0);
        executor.shutdownNow();
    }

    public File scoresFile() {
        return scoresFile;
    }

    /** The accepted scores, one line each: the form fields in SCORE_FIELDS order, form-encoded ("album=..&game=.."). */
    public synchronized List<String> scores() throws IOException {
        // This holds the same lock as the append in score, so a read never sees half of a line
        // being written.
        return Files.readAllLines(scoresFile.toPath(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server/images");
        if (!folder.isDirectory()) {
            System.err.println("No images folder: " + folder.getAbsolutePath());
            System.exit(1);
        }
        StubServer s = start(port, folder); // the server's dispatcher thread keeps the JVM running until killed
        System.out.println("StubServer serving " + s.folder + " at " + s.baseUrl());
        System.out.println("Scores file: " + s.scoresFile);
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The raw path without its leading slash, still percent-encoded: "/albums/My%20Pets/2"
            // becomes "albums/My%20Pets/2". Segments are decoded one by one after the split, so an
            // encoded slash inside a key cannot create a new segment.
            String path = ex.getRequestURI().getRawPath().substring(1);
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            // A limit of -1 keeps trailing empty segments: "albums/cats/" gives
            // ["albums","cats",""], which passes the length check and then fails parseInt, giving
            // a 400.
            String[] parts = path.split("/", -1);
            String method = ex.getRequestMethod();
            // score is matched before the method check, so a GET to score gets "POST only" and not
            // "GET only".
            if (parts[0].equals("score")) {
                if (!method.equals("POST")) {
                    send(ex, 405, "text/plain", "POST only");
                } else {
                    score(ex);
                }
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "text/plain", "GET only");
            } else if (parts[0].equals("albums") && parts.length == 3) {
                albumImage(ex, decode(parts[1]), parts[2]);
            } else if (parts[0].equals("bottle") && parts.length == 2) {
                sendFile(ex, child(new File(folder, "bottle"), decode(parts[1])));
            } else if (path.equals("search")) {
                search(ex, query);
            } else if (path.equals("portal")) {
                send(ex, 200, "text/html", portal(gameType(query)));
            } else if (path.equals("custom")) {
                send(ex, 200, "text/html", custom(gameType(query)));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (NumberFormatException e) {
            send(ex, 400, "text/plain", "bad number: " + e.getMessage());
        } finally {
            // Closing in finally ends every exchange, including one that failed before any reply
            // was sent.
            ex.close();
        }
    }

    // ---- albums and bottles ----

    private void albumImage(HttpExchange ex, String key, String n) throws IOException {
        File dir = child(new File(folder, "albums"), key);
        List<File> images = dir == null ? List.of() : images(dir);
        // n is a 1-based position in the sorted image list: with 3 images, n=3 serves
        // images.get(2), while 0 or 4 gives 404. A non-number gives 400 even when the album does
        // not exist, because parsing comes first.
        int level = Integer.parseInt(n);
        sendFile(ex, level >= 1 && level <= images.size() ? images.get(level - 1) : null);
    }

    /** The file named name directly inside dir, or null when there is none (or name tries to leave dir). */
    private static File child(File dir, String name) {
        // Names holding a separator, or named "." or "..", are refused, so a decoded name cannot
        // reach outside dir. "bottle/" arrives as an empty name and gets 404.
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            return null;
        }
        File f = new File(dir, name);
        // exists is also true for a directory, and sendFile then answers 404 because a directory
        // is not a file.
        return f.exists() ? f : null;
    }

    private static boolean isImage(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        // Lowercasing with Locale.ROOT makes ".PNG" match the same way whatever the default
        // locale.
        return f.isFile() && (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".webp"));
    }

    /** The image files of dir, sorted by name. */
    private static List<File> images(File dir) {
        List<File> list = new ArrayList<>();
        // listFiles gives null when dir is not a directory or cannot be read; that yields an empty
        // list.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (isImage(f)) {
                    list.add(f);
                }
            }
        }
        // String order is case-sensitive and character by character: "B.png" comes before "a.png",
        // and "10.png" before "2.png". The numbers in album URLs follow this order.
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    /** The album folders (sorted by name) that hold at least one image. */
    private List<File> albums() {
        // Only albums holding at least one image are kept, so the indices used by the portal and
        // custom pages count only those.
        File[] dirs = new File(folder, "albums").listFiles(File::isDirectory);
        List<File> list = new ArrayList<>();
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File d : dirs) {
                if (!images(d).isEmpty()) {
                    list.add(d);
                }
            }
        }
        return list;
    }

    /** The bottles: images of the bottle folder that have a .json message next to them. */
    private List<String> bottles() {
        List<String> list = new ArrayList<>();
        for (File f : images(new File(folder, "bottle"))) {
            // isImage guarantees an extension, so the dot is always found: "sea.png" looks for
            // "sea.json".
            String name = f.getName().substring(0, f.getName().lastIndexOf('.'));
            if (new File(f.getParentFile(), name + ".json").isFile()) {
                list.add(f.getName());
            }
        }
        return list;
    }

    // ---- score ----

    private void score(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String name = form.getOrDefault("name", "");
        String album = form.getOrDefault("album", "");
        // A rejected score still gets HTTP 200, so the client has to read err; name length is
        // counted in chars, from 3 to 30 inclusive.
        if (name.length() < 3 || name.length() > 30 || album.isEmpty()) {
            send(ex, 200, "application/json", "{\"err\":1}");
            return;
        }
        StringBuilder line = new StringBuilder();
        // Fields are written in SCORE_FIELDS order, a missing field is written empty, and extra
        // fields are dropped; each value is re-encoded, giving for example
        // "album=cats&game=3&mode=&...".
        for (String k : SCORE_FIELDS) {
            line.append(line.length() > 0 ? "&" : "").append(k).append('=')
                    .append(URLEncoder.encode(form.getOrDefault(k, ""), StandardCharsets.UTF_8));
        }
        synchronized (this) {
            Files.writeString(scoresFile.toPath(), line + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        }
        send(ex, 200, "application/json", "{\"err\":0}");
    }

    // ---- search ----

    private void search(HttpExchange ex, Map<String, String> query) throws IOException {
        // An empty q matches every file, since every name contains the empty string.
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int start = Integer.parseInt(query.getOrDefault("start", "1"));
        int num = Integer.parseInt(query.getOrDefault("num", "10"));
        String base = requestBase(ex);
        // Every image with its URL on this server, in path order (albums/<key>/<file>, then bottle/<file>).
        List<String> hits = new ArrayList<>();
        for (File dir : albums()) {
            List<File> images = images(dir);
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getName().toLowerCase(Locale.ROOT).contains(q)) {
                    // The hit is found by file name but linked by its 1-based position, the same
                    // number albumImage serves.
                    hits.add(base + "albums/" + encodePath(dir.getName()) + "/" + (i + 1));
                }
            }
        }
        for (File f : images(new File(folder, "bottle"))) {
            if (f.getName().toLowerCase(Locale.ROOT).contains(q)) {
                hits.add(base + "bottle/" + encodePath(f.getName()));
            }
        }
        StringBuilder json = new StringBuilder("{\"results\":[");
        // Hits from start to start-1+num, 1-based: start=11 and num=10 read indices 10 to 19, the
        // 11th to 20th hits, or fewer when the list runs out.
        for (int i = Math.max(start, 1) - 1; i < hits.size() && i < start - 1 + num; i++) {
            String url = jsonString(hits.get(i));
            // A comma goes before every entry except the one right after the opening bracket.
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"thumb\":").append(url).append(",\"url\":").append(url)
                    .append(",\"page\":").append(url).append('}');
        }
        send(ex, 200, "application/json", json.append("]}").toString());
    }

    /** The base URL the client used (its Host header), so result links work through an emulator or port forward. */
    private String requestBase(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        // The Host header includes the client's port; without the header, the server's own
        // loopback URL is used.
        return host == null || host.isEmpty() ? baseUrl() : "http://" + host + "/";
    }

    // ---- pages ----

    private static int gameType(Map<String, String> query) {
        // The game type defaults to 1, and a non-number gives 400 through handle.
        return Integer.parseInt(query.getOrDefault("game", "1"));
    }

    private String portal(int game) {
        StringBuilder body = new StringBuilder();
        List<File> albums = albums();
        for (int i = 0; i < albums.size(); i++) {
            String key = albums.get(i).getName();
            int count = images(albums.get(i)).size();
            // Each link passes the album's index among the non-empty sorted albums, its folder
            // name and its picture count; the img src is relative, so it resolves against this
            // server.
            body.append(link("bridge.selected_album(" + js(String.valueOf(i)) + "," + js(key) + "," + count + ")",
                    "<img src=\"albums/" + html(encodePath(key)) + "/1\" width=\"60\"> " + html(key)
                            + " (" + count + " pictures)"));
        }
        // Fixed entries with negative keys that are not folders of this server; the bundled one
        // passes 56, the level count the activity test expects.
        String[][] specials = {{"-1", "bundled", "56", "Bundled pictures"}, {"-2", "favorites", "1", "Favorites"},
                {"-3", "gallery", "1", "My gallery"}, {"-4", "search", "1", "Image search"}};
        for (String[] s : specials) {
            body.append(link("bridge.selected_album(" + js(s[0]) + "," + js(s[1]) + "," + s[2] + ")", s[3]));
        }
        // The custom page link keeps the same game type.
        body.append("<p><a href=\"custom?game=").append(game).append("\">Challenges and bottles</a></p>\n");
        return page("YoPuzzle albums (game " + game + ")", body);
    }

    private String custom(int game) {
        StringBuilder body = new StringBuilder("<h2>Challenges</h2>\n");
        List<File> albums = albums();
        for (int i = 0; i < albums.size(); i++) {
            String key = albums.get(i).getName();
            int count = images(albums.get(i)).size();
            body.append(link("bridge.challenge_master(" + js(String.valueOf(i)) + "," + js(key) + "," + count + ","
                    + game + ",2,3,3,0,0,0,0)", "Challenge: " + html(key) + " (" + count + " levels, 3x3)"));
        }
        body.append("<h2>Drift bottles</h2>\n");
        for (String file : bottles()) {
            String name = file.substring(0, file.lastIndexOf('.'));
            // Both paths are relative to the server root, the same form the bottle route serves.
            body.append(link("bridge.selected_bottle(" + js("bottle/" + file) + "," + js("bottle/" + name + ".json")
                    + "," + game + ",3,3,0,0,0,0)", "<img src=\"bottle/" + html(encodePath(file))
                    + "\" width=\"60\"> Bottle: " + html(name)));
        }
        return page("YoPuzzle challenges (game " + game + ")", body);
    }

    private static String page(String title, CharSequence body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head>\n<body>\n<h1>"
                + html(title) + "</h1>\n" + body + "</body></html>\n";
    }

    private static String link(String script, String label) {
        // The script is built with js first and escaped with html second, so quotes from js
        // survive inside the double-quoted attribute; return false keeps the browser from
        // following "#". The label is inserted as given, so callers escape it.
        return "<p><a href=\"#\" onclick=\"" + html(script) + ";return false;\">" + label + "</a></p>\n";
    }

    /** A JavaScript string literal in single quotes. */
    private static String js(String s) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static String html(String s) {
        // & is replaced first, so the entities added after it are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String jsonString(String s) {
        // Backslashes go first here too, for the same reason as in js.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---- HTTP helpers ----

    private static String decode(String s) {
        // URLDecoder turns + into a space, so + is protected as %2B first: the path "a+b" stays
        // "a+b".
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String encodePath(String s) {
        // URLEncoder writes a space as +, and a path needs %20; a literal + is already encoded as
        // %2B, so only spaces are affected.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            // These are form fields, so + decodes to a space here, unlike in paths; a key without
            // = gets an empty value, and a repeated key keeps its last value.
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
        reply(ex, 200, data);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        // charset=utf-8 is added only when the type names no charset, matching the UTF-8 bytes
        // sent.
        ex.getResponseHeaders().set("Content-Type", type + (type.contains("charset") ? "" : "; charset=utf-8"));
        reply(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] data) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        // A length of -1 tells HttpExchange that no body follows, which is what HEAD needs; GET
        // sends the real length.
        ex.sendResponseHeaders(code, head ? -1 : data.length);
        if (!head) {
            // Closing the body stream completes the response.
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
