// Stand-in for Yandex Disk and Yandex OAuth, which can't be reached here: a small server on
// loopback that signs in any account, shows the code to paste on its authorize page (bound to the
// PKCE challenge), trades codes and refresh tokens for tokens, and keeps each account's disk as
// real files under a data folder. It answers the REST calls the mod makes, with their status codes.
package standin.yandex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public final class YandexStandIn {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Path dataDir;
    private final Map<String, PendingCode> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Path> transfers = new ConcurrentHashMap<>();

    private record PendingCode(String clientId, String challenge, String login) {
    }

    private YandexStandIn(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        // Without it, each small answer waits for the client's delayed acknowledgement.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static YandexStandIn start(int port, Path dataDir) throws IOException {
        YandexStandIn standIn = new YandexStandIn(port, dataDir);
        standIn.server.start();
        return standIn;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: PORT DATA_FOLDER");
            System.exit(2);
        }
        YandexStandIn standIn = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Yandex Disk stand-in at " + standIn.baseUrl() + ", data in " + standIn.dataDir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (route.equals("GET /authorize")) {
                authorize(exchange, query);
            } else if (route.equals("POST /token")) {
                token(exchange, parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (exchange.getRequestURI().getPath().startsWith("/transfer/")) {
                transfer(exchange);
            } else if (exchange.getRequestURI().getPath().startsWith("/v1/disk")) {
                String login = accessTokens.get(exchange.getRequestHeaders().getFirst("Authorization") == null
                        ? "" : exchange.getRequestHeaders().getFirst("Authorization").replaceFirst("^OAuth ", ""));
                if (login == null) {
                    sendError(exchange, 401, "UnauthorizedError", "Unauthorized");
                } else {
                    disk(exchange, route, query, login);
                }
            } else {
                sendError(exchange, 404, "NotFound", "No such address");
            }
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            sendError(exchange, 500, "InternalError", String.valueOf(exception.getMessage()));
        }
    }

    /** The sign-in page: any account is signed in, and the page shows the code to paste. */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        // Only S256 is accepted here, though PKCE also defines the plain method.
        if (!"code".equals(query.get("response_type")) || isBlank(query.get("client_id"))
                || isBlank(query.get("code_challenge")) || !"S256".equals(query.get("code_challenge_method"))) {
            send(exchange, 400, "text/plain; charset=utf-8", "bad authorize request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String login = isBlank(query.get("login")) ? "player" : query.get("login");
        String code = String.format("%07d", RANDOM.nextInt(10_000_000));
        codes.put(code, new PendingCode(query.get("client_id"), query.get("code_challenge"), login));
        String page = "<html><body><p>Signed in as " + login + ".</p><p>Your code: <b>" + code + "</b></p>\n"
                + "code=" + code + "\n</body></html>\n";
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String login;
        if ("authorization_code".equals(form.get("grant_type"))) {
            // A code stays usable until it is traded, with no expiry, whereas OAuth authorization
            // codes are short-lived.
            PendingCode pending = codes.remove(String.valueOf(form.get("code")));
            if (pending == null) {
                sendJson(exchange, 400, error("invalid_grant", "Code has expired or is invalid"));
                return;
            }
            if (!pending.clientId().equals(form.get("client_id")) || !pending.challenge().equals(challenge(String.valueOf(form.get("code_verifier"))))) {
                sendJson(exchange, 400, error("invalid_grant", "Code verifier does not match"));
                return;
            }
            login = pending.login();
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            login = refreshTokens.get(String.valueOf(form.get("refresh_token")));
            if (login == null) {
                sendJson(exchange, 400, error("invalid_grant", "Refresh token is invalid"));
                return;
            }
        } else {
            sendJson(exchange, 400, error("unsupported_grant_type", "Unsupported grant type"));
            return;
        }
        String accessToken = "at-" + randomId();
        String refreshToken = "rt-" + randomId();
        accessTokens.put(accessToken, login);
        refreshTokens.put(refreshToken, login);
        JsonObject body = new JsonObject();
        body.addProperty("token_type", "bearer");
        body.addProperty("access_token", accessToken);
        body.addProperty("refresh_token", refreshToken);
        // The stated lifetime is never enforced, so tokens stay valid until the server stops. An
        // OAuth server stops honouring a token once its expires_in has passed.
        body.addProperty("expires_in", 3600);
        sendJson(exchange, 200, body);
    }

    private void disk(HttpExchange exchange, String route, Map<String, String> query, String login) throws IOException {
        Path home = dataDir.resolve(login);
        Files.createDirectories(home);
        if (route.equals("GET /v1/disk") || route.equals("GET /v1/disk/")) {
            JsonObject user = new JsonObject();
            user.addProperty("login", login);
            // Only the user's login and display name are sent. The real answer also carries fields
            // such as total_space and used_space.
            user.addProperty("display_name", login);
            JsonObject body = new JsonObject();
            body.add("user", user);
            sendJson(exchange, 200, body);
            return;
        }
        Path target = resolve(home, query.get("path"));
        if (target == null) {
            sendError(exchange, 400, "FieldValidationError", "Bad path");
            return;
        }
        boolean overwrite = "true".equals(query.get("overwrite"));
        switch (route) {
            case "GET /v1/disk/resources" -> {
                if (!Files.exists(target)) {
                    sendError(exchange, 404, "DiskNotFoundError", "Resource not found.");
                    return;
                }
                // A non-numeric limit or offset throws here, and handle turns that into a 500,
                // where the real API answers 400. The sort and fields parameters are ignored.
                int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
                int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                sendJson(exchange, 200, resource(home, target, limit, offset));
            }
            case "PUT /v1/disk/resources" -> {
                if (!Files.isDirectory(target.getParent())) {
                    sendError(exchange, 409, "DiskPathDoesntExistsError", "The parent folder does not exist.");
                } else if (Files.exists(target)) {
                    sendError(exchange, 409, "DiskPathPointsToExistentDirectoryError", "The folder already exists.");
                } else {
                    Files.createDirectory(target);
                    sendJson(exchange, 201, link(diskPath(home, target)));
                }
            }
            case "DELETE /v1/disk/resources" -> {
                if (!Files.exists(target)) {
                    sendError(exchange, 404, "DiskNotFoundError", "Resource not found.");
                    return;
                }
                // The resource is deleted permanently at once. The real API moves it to the Trash
                // unless permanently=true is given, and it may answer 202 with an operation link
                // for a non-empty folder.
                deleteTree(target);
                send(exchange, 204, null, null);
            }
            case "GET /v1/disk/resources/upload" -> {
                if (!Files.isDirectory(target.getParent())) {
                    sendError(exchange, 409, "DiskPathDoesntExistsError", "The parent folder does not exist.");
                } else if (Files.exists(target) && !overwrite) {
                    sendError(exchange, 409, "DiskResourceAlreadyExistsError", "The file already exists.");
                } else {
                    sendJson(exchange, 200, transferLink(target, "PUT"));
                }
            }
            case "GET /v1/disk/resources/download" -> {
                if (!Files.isRegularFile(target)) {
                    sendError(exchange, 404, "DiskNotFoundError", "Resource not found.");
                } else {
                    sendJson(exchange, 200, transferLink(target, "GET"));
                }
            }
            // A move or copy runs synchronously and always answers 201. The real API can answer
            // 202 with an operation to poll while a folder is moved or copied.
            case "POST /v1/disk/resources/move", "POST /v1/disk/resources/copy" -> {
                Path source = resolve(home, query.get("from"));
                if (source == null || !Files.exists(source)) {
                    sendError(exchange, 404, "DiskNotFoundError", "Resource not found.");
                } else if (!Files.isDirectory(target.getParent())) {
                    sendError(exchange, 409, "DiskPathDoesntExistsError", "The parent folder does not exist.");
                } else if (Files.exists(target) && !overwrite) {
                    sendError(exchange, 409, "DiskResourceAlreadyExistsError", "The resource already exists.");
                } else {
                    deleteTree(target);
                    if (route.endsWith("move")) {
                        Files.move(source, target);
                    } else {
                        copyTree(source, target);
                    }
                    sendJson(exchange, 201, link(diskPath(home, target)));
                }
            }
            default -> sendError(exchange, 405, "MethodNotAllowedError", "Not supported here");
        }
    }

    /** Upload and download addresses handed out by the API; each serves one file. */
    private void transfer(HttpExchange exchange) throws IOException {
        Path file = transfers.get(exchange.getRequestURI().getPath().substring("/transfer/".length()));
        if (file == null) {
            sendError(exchange, 404, "NotFound", "Unknown transfer");
        } else if (exchange.getRequestMethod().equals("PUT")) {
            Path part = file.resolveSibling(file.getFileName() + ".part");
            try (InputStream input = exchange.getRequestBody()) {
                Files.copy(input, part, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
            send(exchange, 201, "text/plain", "Created".getBytes(StandardCharsets.UTF_8));
        } else if (Files.isRegularFile(file)) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        } else {
            sendError(exchange, 404, "NotFound", "Resource not found.");
        }
    }

    /**
     * A resource carries only these fields, while the real one also has created, mime_type,
     * resource_id and more.
     */
    private JsonObject resource(Path home, Path target, int limit, int offset) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("name", target.equals(home) ? "disk" : target.getFileName().toString());
        body.addProperty("path", diskPath(home, target));
        // OffsetDateTime prints UTC as Z and may add fractional seconds, while the real API writes
        // +00:00, so a parser must accept both forms.
        body.addProperty("modified", Files.getLastModifiedTime(target).toInstant().atOffset(ZoneOffset.UTC).toString());
        if (Files.isDirectory(target)) {
            body.addProperty("type", "dir");
            List<Path> children;
            try (Stream<Path> list = Files.list(target)) {
                // Leaving out names that end in .part hides uploads in progress, but it also hides
                // any user file with that ending. The real service lists every file.
                children = list.filter(path -> !path.getFileName().toString().endsWith(".part")).sorted().toList();
            }
            JsonArray items = new JsonArray();
            for (Path child : children.subList(Math.min(offset, children.size()), Math.min(offset + limit, children.size()))) {
                items.add(resource(home, child, 0, 0));
            }
            JsonObject embedded = new JsonObject();
            embedded.add("items", items);
            embedded.addProperty("limit", limit);
            embedded.addProperty("offset", offset);
            embedded.addProperty("total", children.size());
            embedded.addProperty("path", diskPath(home, target));
            body.add("_embedded", embedded);
        } else {
            byte[] content = Files.readAllBytes(target);
            body.addProperty("type", "file");
            body.addProperty("size", content.length);
            body.addProperty("sha256", HexFormat.of().formatHex(digest("SHA-256", content)));
            body.addProperty("md5", HexFormat.of().formatHex(digest("MD5", content)));
        }
        return body;
    }

    private JsonObject transferLink(Path file, String method) {
        // A transfer address never expires and serves any number of requests, while the real
        // upload address is valid only for a limited time.
        String id = randomId();
        transfers.put(id, file);
        JsonObject body = new JsonObject();
        body.addProperty("href", baseUrl() + "/transfer/" + id);
        body.addProperty("method", method);
        body.addProperty("templated", false);
        return body;
    }

    private JsonObject link(String diskPath) {
        JsonObject body = new JsonObject();
        body.addProperty("href", baseUrl() + "/v1/disk/resources?path=" + URLEncoder.encode(diskPath, StandardCharsets.UTF_8));
        body.addProperty("method", "GET");
        body.addProperty("templated", false);
        return body;
    }

    /** "disk:/a/b" under the account's folder; null when the path would leave it. */
    private static Path resolve(Path home, String diskPath) {
        if (diskPath == null || !diskPath.startsWith("disk:")) {
            return null;
        }
        String relative = diskPath.substring("disk:".length()).replaceFirst("^/+", "");
        Path target = home.resolve(relative).normalize();
        return target.startsWith(home) ? target : null;
    }

    private static String diskPath(Path home, Path target) {
        return "disk:/" + home.relativize(target).toString().replace('\\', '/');
    }

    private static void deleteTree(Path target) throws IOException {
        if (!Files.exists(target)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(target)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    private static void copyTree(Path source, Path target) throws IOException {
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path path : walk.toList()) {
                Files.copy(path, target.resolve(source.relativize(path).toString()));
            }
        }
    }

    private static String challenge(String verifier) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest("SHA-256", verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    private static byte[] digest(String algorithm, byte[] content) {
        try {
            return MessageDigest.getInstance(algorithm).digest(content);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String randomId() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isBlank()) {
            return values;
        }
        for (String part : raw.split("&")) {
            int equals = part.indexOf('=');
            values.put(URLDecoder.decode(equals < 0 ? part : part.substring(0, equals), StandardCharsets.UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static JsonObject error(String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return body;
    }

    private static void sendError(HttpExchange exchange, int status, String error, String description) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("message", description);
        body.addProperty("description", description);
        sendJson(exchange, status, body);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }
}
