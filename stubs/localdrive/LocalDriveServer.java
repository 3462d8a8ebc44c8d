// Stand-in for the Google Drive v3 REST service (www.googleapis.com/drive/v3): a local HTTP server
// answering the files.list/get/create/update requests the real google-api-services-drive client
// sends. Content is kept on disk in the constructor's folder (one file per id), metadata in memory.
package localdrive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LocalDriveServer {

    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    /** Metadata of one stored file; its content is the file dir/id. */
    private static class Meta {
        String id, name = "Untitled", mimeType = "application/octet-stream", createdTime, modifiedTime;
        List<String> parents = new ArrayList<>();
        boolean trashed;
        long size;
    }

    /** An unfinished resumable upload: target metadata, requested fields, bytes received so far. */
    private static class Session {
        Meta meta;
        String fields;
        File part;
    }

    private final File dir;
    private final Map<String, Meta> files = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /** Content is stored under storageDir; start() then listens on 127.0.0.1 at a free port. */
    public LocalDriveServer(File storageDir) {
        this.dir = storageDir;
    }

    public synchronized void start() throws IOException {
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Value for Drive.Builder.setRootUrl, e.g. "http://127.0.0.1:PORT/". */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Drive answers a request without an OAuth bearer token with 401. This server never
            // reads the Authorization header, so every request is served.
            String method = ex.getRequestMethod();
            // NetHttpTransport cannot send PATCH; the client sends POST with this header instead.
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override.toUpperCase(Locale.ROOT);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readBody(ex);
            synchronized (this) {
                route(ex, method, ex.getRequestURI().getPath(), q, body);
            }
        } catch (IllegalArgumentException e) {
            sendError(ex, 400, "invalid", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            sendError(ex, 500, "backendError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Paths: [upload/|download/]drive/v3/files[/{id}]; executeMediaAsInputStream uses download/. */
    private void route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body)
            throws IOException {
        boolean upload = path.startsWith("/upload/");
        String rest = upload ? path.substring(7) : path.startsWith("/download/") ? path.substring(9) : path;
        String id = rest.startsWith("/drive/v3/files/") ? rest.substring(16) : null;
        Meta m = id == null ? null : files.get(id);
        if (!rest.equals("/drive/v3/files") && (id == null || id.isEmpty() || id.contains("/"))) {
            sendError(ex, 404, "notFound", "Not Found: " + path);
        } else if (upload && q.containsKey("upload_id")) {
            uploadChunk(ex, q, body);
        } else if (id == null && method.equals("GET") && !upload) {
            list(ex, q);
        } else if (id == null && method.equals("POST")) {
            write(ex, q, null, upload, body);
        } else if (m == null) {
            sendError(ex, 404, "notFound", "File not found: " + id + ".");
        } else if (method.equals("GET") && !upload && "media".equals(q.get("alt"))) {
            download(ex, m);
        } else if (method.equals("GET") && !upload) {
            sendJson(ex, 200, toJson(m, q.get("fields")));
        } else if (method.equals("PATCH")) {
            write(ex, q, m, upload, body);
        } else {
            // DELETE ends here with 404 and no stored file is ever removed, while Drive's
            // files.delete removes the file and answers 204 with no body.
            sendError(ex, 404, "notFound", "Not Found: " + method + " " + path);
        }
    }

    /**
     * files.create (m == null) or files.update with JSON metadata. On the upload/ path
     * (uploadType=resumable, what the client uses for media content) it answers with the session
     * URL in Location; the content then comes by PUT to uploadChunk.
     */
    private void write(HttpExchange ex, Map<String, String> q, Meta m, boolean upload, byte[] body)
            throws IOException {
        boolean isNew = m == null;
        // Drive also accepts uploadType=media and multipart, but here any type other than
        // resumable on the upload path fails with 400 invalid.
        if (upload && !"resumable".equals(q.get("uploadType"))) throw new IllegalArgumentException("Only uploadType=resumable is supported");
        if (isNew) {
            m = new Meta();
            m.id = newId();
            m.createdTime = now();
            // New files get the literal alias root as parent, and it comes back unchanged in
            // parents, whereas Drive resolves the alias and returns the real folder ID of My
            // Drive.
            m.parents.add("root");
        }
        String json = new String(body, StandardCharsets.UTF_8);
        JsonObject meta = json.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
        String ctype = upload ? ex.getRequestHeaders().getFirst("X-Upload-Content-Type") : null;
        if (meta.has("name")) m.name = meta.get("name").getAsString();
        if (meta.has("mimeType")) m.mimeType = meta.get("mimeType").getAsString();
        else if (isNew && ctype != null) m.mimeType = ctype;
        if (meta.has("trashed")) m.trashed = meta.get("trashed").getAsBoolean();
        if (isNew && meta.has("parents")) {
            m.parents.clear();
            for (JsonElement p : meta.getAsJsonArray("parents")) m.parents.add(p.getAsString());
        }
        for (String p : q.getOrDefault("removeParents", "").split(",")) m.parents.remove(p.trim());
        for (String p : q.getOrDefault("addParents", "").split(",")) {
            if (!p.trim().isEmpty() && !m.parents.contains(p.trim())) m.parents.add(p.trim());
        }
        if (upload) {
            Session s = new Session();
            s.meta = m;
            s.fields = q.get("fields");
            String sid = newId();
            s.part = new File(dir, "upload-" + sid);
            s.part.createNewFile();
            sessions.put(sid, s);
            ex.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + sid);
            ex.sendResponseHeaders(200, -1);
            return;
        }
        m.modifiedTime = now();
        files.put(m.id, m);
        sendJson(ex, 200, toJson(m, q.get("fields")));
    }

    /** PUT to a session URL: the whole body, or a chunk "Content-Range: bytes a-b/total|*", or "bytes * /total" status. */
    private void uploadChunk(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        Session s = sessions.get(q.get("upload_id"));
        if (s == null) throw new IllegalArgumentException("No such upload session");
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        long total = body.length, have;
        try (RandomAccessFile raf = new RandomAccessFile(s.part, "rw")) {
            if (range != null && range.startsWith("bytes ")) {
                String[] ab = range.substring(6).trim().split("/");
                total = ab[1].equals("*") ? -1 : Long.parseLong(ab[1]);
                if (!ab[0].equals("*")) {
                    raf.seek(Long.parseLong(ab[0].split("-")[0]));
                    raf.write(body);
                    raf.setLength(raf.getFilePointer());
                }
            } else {
                raf.setLength(0);
                raf.write(body);
            }
            have = raf.length();
        }
        if (total < 0 || have < total) {
            if (have > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
            ex.sendResponseHeaders(308, -1);
            return;
        }
        sessions.remove(q.get("upload_id"));
        File target = new File(dir, s.meta.id);
        target.delete();
        if (!s.part.renameTo(target)) throw new IOException("Cannot store " + target);
        s.meta.size = target.length();
        s.meta.modifiedTime = now();
        files.put(s.meta.id, s.meta);
        sendJson(ex, 200, toJson(s.meta, s.fields));
    }

    /** alt=media, honouring a "Range: bytes=a-b" header as the client's media downloader sends. */
    private void download(HttpExchange ex, Meta m) throws IOException {
        File f = new File(dir, m.id);
        byte[] data = f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
        int from = 0, to = data.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", m.mimeType);
        if (range != null && range.startsWith("bytes=") && data.length > 0) {
            String[] ab = range.substring(6).split("-", -1);
            from = Integer.parseInt(ab[0]);
            if (!ab[1].isEmpty()) to = (int) Math.min(to, Long.parseLong(ab[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            ex.sendResponseHeaders(206, to - from + 1);
        } else {
            ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        }
        if (to >= from) ex.getResponseBody().write(data, from, to - from + 1);
    }

    /** files.list: q filter, pageSize (default 100, max 1000), pageToken = index of the next hit. */
    private void list(HttpExchange ex, Map<String, String> q) throws IOException {
        List<Meta> hits = new ArrayList<>();
        // Only q, pageSize, pageToken and fields are read, so orderBy, spaces, corpora and other
        // Drive parameters are ignored, and hits come in the order files were first stored.
        String query = q.get("q");
        for (Meta m : files.values()) {
            if (query == null || query.trim().isEmpty() || matches(m, query)) hits.add(m);
        }
        int size = Math.max(1, Math.min(1000, Integer.parseInt(q.getOrDefault("pageSize", "100"))));
        int start = Math.min(hits.size(), Integer.parseInt(q.getOrDefault("pageToken", "0")));
        int end = Math.min(hits.size(), start + size);
        String fields = q.get("fields");
        String inner = fields != null && fields.contains("files(")
                ? fields.substring(fields.indexOf("files(") + 6).replaceAll("\\).*", "") : null;
        JsonArray arr = new JsonArray();
        for (Meta m : hits.subList(start, end)) arr.add(toJson(m, inner));
        JsonObject out = new JsonObject();
        out.addProperty("kind", "drive#fileList");
        // The envelope keeps kind, nextPageToken and incompleteSearch whatever fields asks for,
        // while Drive returns only the requested top-level fields.
        if (end < hits.size()) out.addProperty("nextPageToken", String.valueOf(end));
        out.addProperty("incompleteSearch", false);
        out.add("files", arr);
        sendJson(ex, 200, out);
    }

    /**
     * True if the file matches a Drive query: terms joined by and / or (and binds tighter), each
     * optionally preceded by not: field = 'v', field != 'v' (name, mimeType, trashed),
     * name contains 'v', 'id' in parents.
     */
    private static boolean matches(Meta m, String q) {
        // Parentheses and Drive query fields such as modifiedTime, fullText or starred are not
        // understood here and give 400, though Drive accepts them.
        List<String> t = new ArrayList<>();
        Matcher mt = Pattern.compile("'((?:\\\\.|[^'\\\\])*)'|!=|\\w+|\\S").matcher(q);
        while (mt.find()) t.add(mt.group(1) != null ? "'" + mt.group(1).replaceAll("\\\\(.)", "$1") : mt.group());
        boolean any = false, all = true;
        for (int i = 0; i < t.size(); i++) {
            boolean not = t.get(i).equalsIgnoreCase("not");
            if (not) i++;
            if (i + 3 > t.size()) throw new IllegalArgumentException("Invalid query: " + q);
            String a = t.get(i), op = t.get(i + 1).toLowerCase(Locale.ROOT), b = t.get(i + 2);
            String want = b.startsWith("'") ? b.substring(1) : b;
            String have = a.equals("name") ? m.name : a.equals("mimeType") ? m.mimeType
                    : a.equals("trashed") ? String.valueOf(m.trashed) : null;
            boolean v;
            if (op.equals("in") && a.startsWith("'") && b.equals("parents")) v = m.parents.contains(a.substring(1));
            else if (have == null) throw new IllegalArgumentException("Invalid query field " + a);
            else if (op.equals("contains")) v = have.toLowerCase().contains(want.toLowerCase());
            else if (op.equals("=") || op.equals("!=")) v = have.equals(want) == op.equals("=");
            else throw new IllegalArgumentException("Invalid query operator " + op);
            all &= v != not;
            i += 3;
            if (i < t.size() && t.get(i).equalsIgnoreCase("or")) {
                any |= all; // an or closes the current and-group
                all = true;
            } else if (i < t.size() && !t.get(i).equalsIgnoreCase("and")) {
                throw new IllegalArgumentException("Invalid query near " + t.get(i));
            }
        }
        return any | all;
    }

    /** File resource JSON, limited to the comma-separated top-level names in fields (null or * = all). */
    private static JsonObject toJson(Meta m, String fields) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", m.id);
        o.addProperty("name", m.name);
        o.addProperty("mimeType", m.mimeType);
        JsonArray parents = new JsonArray();
        for (String p : m.parents) parents.add(p);
        o.add("parents", parents);
        o.addProperty("trashed", m.trashed);
        if (!FOLDER_MIME.equals(m.mimeType)) o.addProperty("size", String.valueOf(m.size));
        o.addProperty("createdTime", m.createdTime);
        o.addProperty("modifiedTime", m.modifiedTime);
        // With no fields every property is returned, whereas Drive's default response for
        // files.get and files.create holds only a small set such as kind, id, name and mimeType.
        if (fields == null || fields.trim().isEmpty() || fields.trim().equals("*")) return o;
        Set<String> keep = new HashSet<>();
        for (String f : fields.split(",")) keep.add(f.trim().replaceAll("[(/].*", ""));
        o.keySet().retainAll(keep);
        return o;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject json) throws IOException {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    /** Drive-style error body: {"error": {"errors": [{domain, reason, message}], "code", "message"}}. */
    private static void sendError(HttpExchange ex, int code, String reason, String message) throws IOException {
        String msg = new JsonPrimitive(message).toString();
        sendJson(ex, code, JsonParser.parseString("{\"error\": {\"errors\": [{\"domain\": \"global\", \"reason\": \"" + reason
                + "\", \"message\": " + msg + "}], \"code\": " + code + ", \"message\": " + msg + "}}").getAsJsonObject());
    }
}
