// Stand-in for Box's API server (api.box.com / upload.box.com): answers only what the
// box-java-sdk sends for BoxFolder.createFolder, BoxFolder.uploadFile and BoxFile.uploadNewVersion,
// over plain http on 127.0.0.1. Folders live in memory; uploaded files are stored under the storage
// directory. A name already in use is answered 409 with the item in context_info, as Box does.
package standin.box;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BoxServer {
    private static class Folder {
        final String id, name, parentId;
        final Map<String, String> items = new HashMap<>(); // item name -> item id
        Folder(String id, String name, String parentId) { this.id = id; this.name = name; this.parentId = parentId; }
    }

    private static class FileItem {
        final String id, name; final Folder parent;
        FileItem(String id, String name, Folder parent) { this.id = id; this.name = name; this.parent = parent; }
    }

    /** Thrown inside a handler to answer with Box's error JSON. */
    private static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status; final String code; final String contextInfo;
        Fail(int status, String code, String message) { this(status, code, message, null); }
        Fail(int status, String code, String message, String contextInfo) {
            super(message); this.status = status; this.code = code; this.contextInfo = contextInfo;
        }
    }

    private final File storageDir;
    private final Map<String, Folder> folders = new HashMap<>();
    private final Map<String, FileItem> files = new HashMap<>();
    private long nextId = 1000;
    private HttpServer server;

    public BoxServer(File storageDir) {
        this.storageDir = storageDir;
        folders.put("0", new Folder("0", "All Files", null));
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Base URL for BoxAPIConnection.setBaseURL / setBaseUploadURL (the SDK appends "2.0/"). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        String json;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            // Any non-empty bearer token other than "null" is accepted here, whereas Box checks
            // that the token is a valid, unexpired one and answers 401 otherwise.
            if (token.isEmpty() || token.equals("null")) { // the SDK sends "Bearer null" for a null token
                throw new Fail(401, "unauthorized", "Missing or empty bearer token");
            }
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            if (route.equals("POST /2.0/folders")) {
                json = createFolder(new String(body, StandardCharsets.UTF_8));
            } else if (route.equals("POST /2.0/files/content")) {
                json = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (route.matches("POST /2\\.0/files/[^/]+/content")) {
                json = uploadNewVersion(route.split("/")[3], ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                throw new Fail(404, "not_found", "No such endpoint: " + route);
            }
            status = 201;
        } catch (Fail | RuntimeException e) {
            Fail f = e instanceof Fail ? (Fail) e : new Fail(400, "bad_request", "Malformed request: " + e);
            status = f.status;
            json = "{\"type\":\"error\",\"status\":" + f.status + ",\"code\":" + quote(f.code)
                    + (f.contextInfo == null ? "" : ",\"context_info\":" + f.contextInfo)
                    + ",\"message\":" + quote(f.getMessage()) + ",\"request_id\":\"standin" + System.nanoTime() + "\"}";
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private synchronized String createFolder(String body) throws Fail {
        JsonObject attrs = parseObject(body);
        Folder parent = checkTarget(attrs);
        String name = attrs.getString("name", null);
        Folder f = new Folder(String.valueOf(nextId++), name, parent.id);
        folders.put(f.id, f);
        parent.items.put(name, f.id);
        return folderJson(f);
    }

    private synchronized String upload(String contentType, byte[] body) throws Fail {
        Map<String, byte[]> parts = parseMultipart(contentType, body);
        if (!parts.containsKey("attributes")) throw new Fail(400, "bad_request", "Need attributes and file parts");
        JsonObject attrs = parseObject(new String(parts.get("attributes"), StandardCharsets.UTF_8));
        Folder parent = checkTarget(attrs);
        FileItem file = new FileItem(String.valueOf(nextId++), attrs.getString("name", null), parent);
        String json = store(file, parts.get("file"));
        files.put(file.id, file);
        parent.items.put(file.name, file.id);
        return json;
    }

    /** Replaces a stored file's content with the uploaded bytes. */
    private synchronized String uploadNewVersion(String id, String contentType, byte[] body) throws Fail {
        FileItem file = files.get(id);
        if (file == null) throw new Fail(404, "not_found", "File not found: " + id);
        // Any attributes part sent with a new version is ignored here, so a new name given with it
        // does not rename the file, unlike Box, which applies that name.
        return store(file, parseMultipart(contentType, body).get("file"));
    }

    /** Writes the file's bytes under its folder; returns the upload answer. */
    private String store(FileItem file, byte[] data) throws Fail {
        try {
            File dir = new File(storageDir, file.parent.id);
            dir.mkdirs();
            Files.write(new File(dir, file.name).toPath(), data);
        } catch (IOException e) {
            throw new Fail(500, "internal_server_error", "Cannot store file: " + e);
        }
        // The etag and sequence_id are always "0" here, while Box gives each item its own values
        // and changes them as the item is modified.
        String json = "{\"type\":\"file\",\"id\":" + quote(file.id) + ",\"etag\":\"0\",\"sequence_id\":\"0\",\"name\":" + quote(file.name)
                + ",\"size\":" + data.length + ",\"parent\":" + miniFolderJson(file.parent)
                + ",\"item_status\":\"active\"}";
        return "{\"total_count\":1,\"entries\":[" + json + "]}";
    }

    /** Checks name and parent.id of a create/upload body; returns the parent folder. */
    private Folder checkTarget(JsonObject attrs) throws Fail {
        JsonValue name = attrs.get("name");
        JsonValue parent = attrs.get("parent");
        JsonValue parentId = parent != null && parent.isObject() ? parent.asObject().get("id") : null;
        if (name == null || !name.isString() || name.asString().isEmpty() || parentId == null || !parentId.isString()) {
            throw new Fail(400, "bad_request", "Need a name and parent.id");
        }
        String n = name.asString();
        if (n.contains("/") || n.contains("\\") || n.contains("\0") || n.equals(".") || n.equals("..")) {
            throw new Fail(400, "bad_request", "Invalid name");
        }
        Folder f = folders.get(parentId.asString());
        if (f == null) throw new Fail(404, "not_found", "Parent folder not found: " + parentId);
        String id = f.items.get(n);
        if (id != null) {
            boolean folder = folders.containsKey(id);
            String item = "{\"type\":" + quote(folder ? "folder" : "file") + ",\"id\":" + quote(id)
                    + ",\"sequence_id\":\"0\",\"etag\":\"0\",\"name\":" + quote(n) + "}";
            // Box lists a folder's conflicts, and gives a file's as one object.
            throw new Fail(409, "item_name_in_use", "Item with the same name already exists",
                    "{\"conflicts\":" + (folder ? "[" + item + "]" : item) + "}");
        }
        return f;
    }

    private String folderJson(Folder f) {
        Folder p = folders.get(f.parentId);
        return "{\"type\":\"folder\",\"id\":" + quote(f.id) + ",\"etag\":\"0\",\"sequence_id\":\"0\",\"name\":" + quote(f.name)
                + ",\"size\":0,\"parent\":" + (p == null ? "null" : miniFolderJson(p)) + ",\"item_status\":\"active\"}";
    }

    private static String miniFolderJson(Folder f) {
        return "{\"type\":\"folder\",\"id\":" + quote(f.id) + ",\"name\":" + quote(f.name) + "}";
    }

    /** Splits a multipart/form-data body into part name -> content; it must hold a file part. */
    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) throws Fail {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0 || !contentType.startsWith("multipart/form-data")) throw new Fail(400, "bad_request", "Expected multipart/form-data");
        String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so indexes are byte offsets
        String delim = "--" + boundary;
        Map<String, byte[]> parts = new HashMap<>();
        int pos = text.indexOf(delim);
        while (pos >= 0 && !text.startsWith("--", pos + delim.length())) {
            int headStart = text.indexOf("\r\n", pos) + 2;
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = text.indexOf("\r\n" + delim, headEnd < 0 ? headStart : headEnd);
            if (headStart < 2 || headEnd < 0 || next < 0) throw new Fail(400, "bad_request", "Malformed multipart body");
            String headers = text.substring(headStart, headEnd);
            int n = headers.indexOf("; name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 8, headers.indexOf('"', n + 8));
                parts.put(name, Arrays.copyOfRange(body, headEnd + 4, next));
            }
            pos = next + 2;
        }
        if (!parts.containsKey("file")) throw new Fail(400, "bad_request", "Need a file part");
        return parts;
    }

    private static JsonObject parseObject(String s) throws Fail {
        try {
            return Json.parse(s).asObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "bad_request", "Malformed JSON body");
        }
    }

    private static String quote(String s) {
        return Json.value(s).toString();
    }

    /** Manual run: java standin.box.BoxServer PORT STORAGE_DIR */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: BoxServer PORT STORAGE_DIR");
            System.exit(2);
        }
        BoxServer s = new BoxServer(new File(args[1]));
        s.start(Integer.parseInt(args[0]));
        System.out.println(s.url());
    }
}
