/*
 * Connects the mod's cloud storage interface to Google Drive through its REST API, after signing
 * the user in with a browser-based OAuth authorization-code flow with PKCE that returns to a
 * short-lived loopback HTTP server. Public storage calls take paths relative to the root returned
 * by remoteFolder() and widen them with fullPath. Those full paths are resolved segment by segment
 * into Drive ids through findChild, with folder ids cached in folderIdCache. Every Drive request
 * is built by authorizedRequest, which refreshes the access token first, and most reads and
 * uploads are wrapped in withTransientRetry. Writes and deletes are serialized per root folder by
 * withRemoteMutationLock; uploads find or create the file record, send the bytes, then store a
 * SHA-256 in app properties.
 */
package ru.soldatra.simpleworldsync.service.storage;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.util.Util;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.config.ConfigManager;
import ru.soldatra.simpleworldsync.config.SimpleWorldSyncConfig;
import ru.soldatra.simpleworldsync.config.StorageType;
import ru.soldatra.simpleworldsync.metadata.WorldManifest;

public final class GoogleDriveStorageProvider extends AbstractCloudStorageProvider {
    private static final Gson GSON = new Gson();

    private static final String OAUTH_AUTHORIZE_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String OAUTH_TOKEN_URL = "https://oauth2.googleapis.com/token";
    private static final String DRIVE_API_URL = "https://www.googleapis.com/drive/v3";
    private static final String DRIVE_UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /**
     * The drive.file scope limits access to files this app creates or opens, so folders made
     * elsewhere in the Drive are not visible to the lookups below.
     */
    private static final String DEFAULT_SCOPE = "https://www.googleapis.com/auth/drive.file";
    private static final String APPLICATION_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Partial-response field list requested on every lookup, create and update, so driveItem finds
     * id, type, size, time and checksums in each reply; sha256Checksum may be absent, hence the
     * app-property fallback.
     */
    private static final String FILE_FIELDS = "id,name,mimeType,size,modifiedTime,md5Checksum,sha1Checksum,sha256Checksum,appProperties";
    /**
     * Key of the app property holding the lowercase hex SHA-256 that uploads compute themselves;
     * driveItem falls back to it when Drive returns no sha256Checksum.
     */
    private static final String SHA256_PROPERTY = "simpleworldsyncSha256";

    /**
     * Used both as the connect timeout and as the per-request timeout; an expired request timeout
     * surfaces as HttpTimeoutException, which isTransientError treats as retryable.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    private static final String CALLBACK_PATH = "/callback";
    /**
     * The sign-in flow waits up to five minutes for the browser redirect before reporting a
     * timeout.
     */
    private static final int AUTH_CALLBACK_TIMEOUT_SECONDS = 300;
    /**
     * One delay per retry, so an operation gets at most five attempts and waits at most 500 + 1000
     * + 2000 + 5000 = 8500 ms in total between them.
     */
    private static final int[] TRANSIENT_RETRY_DELAYS_MILLIS = {500, 1000, 2000, 5000};
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Static, so every provider instance shares one lock per normalized root folder; entries are
     * added on first use and never removed.
     */
    private static final ConcurrentMap<String, ReentrantLock> REMOTE_FOLDER_LOCKS = new ConcurrentHashMap<>();

    private final ConfigManager configManager;
    /**
     * Redirect.NORMAL follows redirects except from HTTPS to HTTP; this one client sends every
     * request made by the instance.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(REQUEST_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Maps a normalized full folder path such as "R/world" to its Drive folder id; filled by
     * resolveFolderPath and pruned by forgetFolderCache after deletes.
     */
    private final ConcurrentMap<String, String> folderIdCache = new ConcurrentHashMap<>();

    public GoogleDriveStorageProvider(ConfigManager configManager) {
        super(configManager, StorageType.GOOGLE_DRIVE, "Google Drive", "SimpleWorldSync");
        this.configManager = configManager;
    }

    /**
     * Runs the browser sign-in, then checkAccess, so a freshly saved token must pass the about
     * call, folder creation and a write/read/delete round trip before connected is reported.
     * IOException, interrupt and runtime failures are each mapped to a localized error status; an
     * interrupt also restores the thread's interrupt flag.
     */
    @Override
    public StorageStatus beginAuthorization() {
        try {
            StorageStatus tokenResult = runBrowserAuthorizationCodeFlow();
            if (!tokenResult.success()) {
                return tokenResult;
            }

            StorageStatus access = checkAccess();
            if (!access.success()) {
                return access;
            }

            return StorageStatus.ok(Texts.string("cloud.auth.connected", StorageType.GOOGLE_DRIVE.displayName()));
        } catch (IOException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Google OAuth request failed: {}", safeMessage(exception));
            return StorageStatus.error(Texts.string("cloud.auth.token_failed", safeMessage(exception)));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return StorageStatus.error(Texts.string("cloud.auth.interrupted", StorageType.GOOGLE_DRIVE.displayName()));
        } catch (RuntimeException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Google OAuth failed", exception);
            return StorageStatus.error(Texts.string(
                    "cloud.auth.failed",
                    StorageType.GOOGLE_DRIVE.displayName(),
                    safeMessage(exception)
            ));
        }
    }

    /**
     * Verifies the stored account end to end: makes sure a token is fresh, records the account
     * name from the about endpoint, creates the root folder if needed, then writes a probe file,
     * reads it back and deletes it. Only a byte-for-byte match sets authorized and accessVerified;
     * every failure path clears accessVerified and saves the config so the result is kept.
     */
    @Override
    public StorageStatus checkAccess() {
        SimpleWorldSyncConfig.CloudAccount account = account();
        if (!account.hasTokens()) {
            return StorageStatus.error(Texts.string("error.sign_in_first"));
        }

        try {
            ensureAccessToken();
            JsonObject about = getJson(DRIVE_API_URL + "/about?fields=user(displayName,emailAddress)");
            account.accountName = accountName(about);

            ensureRemoteDirectory(remoteFolder());

            String testPath = ".simpleworldsync-access-test.txt";
            // Instant.now() makes each probe's contents differ, so a copy left from an earlier
            // check cannot pass the comparison.
            byte[] data = ("simple-world-sync-google-" + Instant.now()).getBytes(StandardCharsets.UTF_8);
            writeFile(testPath, data);

            byte[] downloaded = downloadBytes(fullPath(testPath));
            if (!Arrays.equals(data, downloaded)) {
                account.accessVerified = false;
                configManager.save();
                return StorageStatus.error(Texts.string("cloud.access.test_download_failed"));
            }

            delete(testPath);

            account.authorized = true;
            account.accessVerified = true;
            configManager.save();

            return StorageStatus.ok(Texts.string("cloud.access.ok", StorageType.GOOGLE_DRIVE.displayName()));
        } catch (IOException exception) {
            account.accessVerified = false;
            configManager.save();
            SimpleWorldSyncClient.LOGGER.warn("Google Drive access check failed: {}", safeMessage(exception));
            return StorageStatus.error(friendlyDriveError(exception));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            account.accessVerified = false;
            configManager.save();
            return StorageStatus.error(Texts.string("cloud.access.check_interrupted", StorageType.GOOGLE_DRIVE.displayName()));
        } catch (RuntimeException exception) {
            account.accessVerified = false;
            configManager.save();
            SimpleWorldSyncClient.LOGGER.warn("Google Drive access check failed", exception);
            return StorageStatus.error(Texts.string(
                    "cloud.access.failed",
                    StorageType.GOOGLE_DRIVE.displayName(),
                    safeMessage(exception)
            ));
        }
    }

    /**
     * Treats each top-level folder under the root as a world slug and reads slug/manifest.json.
     * Folders without a manifest are skipped silently, since readManifestFile returns empty on
     * 404, and a manifest that fails to download or parse is logged at debug and skipped, so one
     * broken world does not hide the others. A blank worldName falls back to the slug.
     */
    @Override
    public List<RemoteWorldInfo> listRemoteWorlds() throws IOException {
        List<RemoteWorldInfo> worlds = new ArrayList<>();
        for (StorageFileInfo item : listFiles("", false)) {
            if (!item.directory()) {
                continue;
            }

            String slug = item.path();
            try {
                Optional<RemoteManifest> manifest = readManifestFromSlug(slug);
                manifest.ifPresent(value -> worlds.add(new RemoteWorldInfo(
                        value.worldId(),
                        slug,
                        value.manifest().worldName == null || value.manifest().worldName.isBlank() ? slug : value.manifest().worldName,
                        value.manifest().version
                )));
            } catch (IOException | JsonParseException exception) {
                SimpleWorldSyncClient.LOGGER.debug("Could not read Google Drive remote manifest for {}", slug, exception);
            }
        }
        return worlds;
    }

    /**
     * Finds the world by scanning listRemoteWorlds, so each call lists the root and downloads
     * every manifest; the matching manifest is then downloaded once more.
     */
    @Override
    public Optional<RemoteManifest> readManifest(String worldId) throws IOException {
        for (RemoteWorldInfo world : listRemoteWorlds()) {
            if (worldId.equals(world.worldId())) {
                return readManifestFromSlug(world.remoteSlug());
            }
        }
        return Optional.empty();
    }

    /**
     * The worldId argument is not used; the target is taken from manifest.remotePath().
     */
    @Override
    public void writeManifest(String worldId, RemoteManifest manifest) throws IOException {
        writeManifestFile(manifest.remotePath(), manifest.manifest());
    }

    /**
     * resolvePath throws a 404 GoogleApiException when any segment is missing, which becomes false
     * here; other errors propagate.
     */
    @Override
    public boolean exists(String remotePath) throws IOException {
        try {
            resolvePath(fullPath(remotePath));
            return true;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw interrupted("cloud.operation.check_file", exception);
        } catch (IOException exception) {
            if (isNotFound(exception)) {
                return false;
            }
            throw exception;
        }
    }

    /**
     * A missing folder yields an empty list instead of an error. Returned paths are relative to
     * the root, e.g. with root "R", listing "w" gives entries like "w/region".
     */
    @Override
    public List<StorageFileInfo> listFiles(String remotePath, boolean recursive) throws IOException {
        try {
            String fullPath = fullPath(remotePath);
            String folderId = resolveFolderPath(fullPath, false);
            List<StorageFileInfo> result = new ArrayList<>();
            listFilesUnderFolder(folderId, fullPath, recursive, result);
            return result;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw interrupted("cloud.operation.list_files", exception);
        } catch (IOException exception) {
            if (isNotFound(exception)) {
                return List.of();
            }
            throw exception;
        }
    }

    /**
     * The whole file is downloaded into memory before the stream is returned, so reading the
     * stream never touches the network.
     */
    @Override
    public InputStream readFile(String remotePath) throws IOException {
        try {
            return new ByteArrayInputStream(downloadBytes(fullPath(remotePath)));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw interrupted("cloud.operation.download_file", exception);
        }
    }

    /**
     * Buffers the entire stream, then reports progress once, after the upload, using the caller's
     * size clamped to zero rather than the byte count actually read.
     */
    @Override
    public void writeFile(String remotePath, InputStream input, long size, ProgressCallback progress) throws IOException {
        byte[] content = input.readAllBytes();
        writeFile(remotePath, content);
        if (progress != null) {
            progress.onProgress(Math.max(0, size), Math.max(0, size));
        }
    }

    /**
     * Uploads run under the root's mutation lock, so concurrent writes and deletes under the same
     * root cannot interleave their find-or-create and update steps.
     */
    @Override
    public void writeFile(String remotePath, byte[] content) throws IOException {
        try {
            String target = fullPath(remotePath);
            withRemoteMutationLock("write " + target, () -> {
                uploadBytes(target, content);
                return null;
            });
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw interrupted("cloud.operation.upload_file", exception);
        }
    }

    /**
     * Deleting a missing path is a no-op because deleteRemotePath swallows not-found errors.
     */
    @Override
    public void delete(String remotePath) throws IOException {
        try {
            String target = fullPath(remotePath);
            withRemoteMutationLock("delete " + target, () -> {
                deleteRemotePath(target);
                return null;
            });
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw interrupted("cloud.operation.delete_file", exception);
        }
    }

    /**
     * A full copy is written first and the source is deleted only after the copy completes, so a
     * failure in between leaves both in place.
     */
    @Override
    public void move(String sourcePath, String targetPath) throws IOException {
        copy(sourcePath, targetPath);
        delete(sourcePath);
    }

    /**
     * Directories are copied file by file: the target folder is created, then each non-directory
     * descendant is copied through the file branch; folders that contain no files are not
     * recreated below the target.
     */
    @Override
    public void copy(String sourcePath, String targetPath) throws IOException {
        try {
            String source = fullPath(sourcePath);
            DriveItem item = resolvePath(source);
            if (item.directory()) {
                createDirectories(targetPath);
                for (StorageFileInfo child : listFiles(sourcePath, true)) {
                    if (!child.directory()) {
                        // child.path() comes from listFiles and is relative to the root, so
                        // stripping sourcePath leaves the part below it: source "a", child
                        // "a/b/c.dat" gives "b/c.dat" and target "t/b/c.dat". Leftover leading
                        // slashes are removed.
                        String relative = child.path().substring(sourcePath.length()).replaceFirst("^/+", "");
                        copy(child.path(), joinPath(targetPath, relative));
                    }
                }
                return;
            }

            // Files are copied by downloading into memory and uploading again, not with a
            // server-side copy.
            writeFile(targetPath, downloadBytes(source));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw interrupted("cloud.operation.copy_file", exception);
        }
    }

    /**
     * For the root folder resolvePath returns a synthetic item, so this gives Instant.EPOCH there.
     */
    @Override
    public Instant lastModified(String remotePath) throws IOException {
        try {
            return resolvePath(fullPath(remotePath)).modifiedAt();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw interrupted("cloud.operation.read_metadata", exception);
        }
    }

    @Override
    public long fileSize(String remotePath) throws IOException {
        try {
            return resolvePath(fullPath(remotePath)).size();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw interrupted("cloud.operation.read_file_size", exception);
        }
    }

    /**
     * A 404 anywhere on the path means no manifest and gives an empty Optional; Gson returns null
     * for an empty body or "null", which also becomes empty, while malformed JSON throws
     * JsonParseException to the caller.
     */
    @Override
    public Optional<WorldManifest> readManifestFile(String remotePath) throws IOException {
        try {
            byte[] content = downloadBytes(fullPath(remotePath));
            return Optional.ofNullable(GSON.fromJson(new String(content, StandardCharsets.UTF_8), WorldManifest.class));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw interrupted("cloud.operation.read_manifest", exception);
        } catch (IOException exception) {
            if (isNotFound(exception)) {
                return Optional.empty();
            }
            throw exception;
        }
    }

    @Override
    public void writeManifestFile(String remotePath, WorldManifest manifest) throws IOException {
        writeFile(remotePath, GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public InputStream downloadFile(String remotePath) throws IOException {
        return readFile(remotePath);
    }

    /**
     * The local file is streamed from disk by BodyPublishers.ofFile rather than loaded into
     * memory; progress is reported once, after content and properties are stored, still inside the
     * lock.
     */
    @Override
    public void uploadFile(String remotePath, Path localFile, ProgressCallback progress) throws IOException {
        try {
            String target = fullPath(remotePath);
            withRemoteMutationLock("upload " + target, () -> {
                uploadLocalFile(target, localFile);
                if (progress != null) {
                    long size = Files.size(localFile);
                    progress.onProgress(size, size);
                }
                return null;
            });
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw interrupted("cloud.operation.upload_file", exception);
        }
    }

    @Override
    public void deleteFile(String remotePath) throws IOException {
        delete(remotePath);
    }

    /**
     * Creates every missing folder along the path under the root; existing ones are reused through
     * findChild and the id cache.
     */
    @Override
    public void createDirectories(String remotePath) throws IOException {
        try {
            ensureRemoteDirectory(fullPath(remotePath));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw interrupted("cloud.operation.create_folder", exception);
        }
    }

    /**
     * The returned RemoteManifest carries the worldId stored inside manifest.json and the
     * slug-based path it was read from.
     */
    private Optional<RemoteManifest> readManifestFromSlug(String slug) throws IOException {
        String remotePath = slug + "/manifest.json";
        return readManifestFile(remotePath)
                .map(manifest -> new RemoteManifest(manifest.worldId, remotePath, manifest));
    }

    /**
     * Creates the state value, PKCE verifier and challenge, starts a loopback server on an
     * OS-chosen port, opens the consent page and blocks until the callback arrives or five minutes
     * pass. The token exchange must use the same redirect URI and verifier created here, and the
     * finally block stops the server in every outcome.
     */
    private StorageStatus runBrowserAuthorizationCodeFlow() throws IOException, InterruptedException {
        String clientId = configuredClientId();
        if (clientId.isBlank()) {
            return StorageStatus.error(Texts.string("cloud.auth.google_client_id_missing"));
        }

        String state = randomState();
        String codeVerifier = randomCodeVerifier();
        String codeChallenge = codeChallenge(codeVerifier);
        // Capacity one: the handler uses offer, so only the first callback is kept and later hits
        // on the callback path are answered but dropped.
        ArrayBlockingQueue<OAuthCallbackResult> callbackResults = new ArrayBlockingQueue<>(1);

        // Loopback server on a random free port receives the OAuth redirect.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port is only known after binding to port 0, so the redirect URI is built from the
        // bound address; the token exchange must send exactly the same URI.
        String redirectUri = "http://127.0.0.1:" + server.getAddress().getPort() + CALLBACK_PATH;
        // The handler runs on the server's own thread and passes its result to this waiting thread
        // through the queue.
        server.createContext(CALLBACK_PATH, exchange -> handleOAuthCallback(exchange, state, callbackResults));
        server.start();

        try {
            URI authorizationUri = URI.create(authorizationUrl(clientId, state, redirectUri, codeChallenge));
            try {
                Util.getPlatform().openUri(authorizationUri);
            } catch (RuntimeException exception) {
                SimpleWorldSyncClient.LOGGER.warn("Could not open Google OAuth browser URL", exception);
                return StorageStatus.error(Texts.string("cloud.auth.browser_open_failed"));
            }

            // poll returns null on timeout instead of throwing; an interrupt while waiting
            // propagates as InterruptedException and is handled by beginAuthorization.
            OAuthCallbackResult callback = callbackResults.poll(AUTH_CALLBACK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (callback == null) {
                return StorageStatus.error(Texts.string("cloud.auth.timeout_provider", StorageType.GOOGLE_DRIVE.displayName()));
            }
            if (!callback.error().isBlank()) {
                return StorageStatus.error(callback.error());
            }
            // The handler has already rejected a mismatched state, but the value is compared again
            // here against the one sent in the authorization URL.
            if (!state.equals(callback.state())) {
                return StorageStatus.error(Texts.string("cloud.auth.invalid_state_provider", StorageType.GOOGLE_DRIVE.displayName()));
            }
            if (callback.code().isBlank()) {
                return StorageStatus.error(Texts.string("cloud.auth.authorization_code_failed_provider", StorageType.GOOGLE_DRIVE.displayName()));
            }

            return exchangeAuthorizationCode(clientId, callback.code(), codeVerifier, redirectUri, account());
        } finally {
            // Delay 0 closes the listener at once, releasing the port whether sign-in succeeded,
            // failed or threw.
            server.stop(0);
        }
    }

    /**
     * access_type=offline together with prompt=consent asks Google for a refresh token, which
     * ensureAccessToken later relies on; the S256 challenge ties the later code exchange to the
     * verifier held in memory.
     */
    private String authorizationUrl(String clientId, String state, String redirectUri, String codeChallenge) {
        return OAUTH_AUTHORIZE_URL
                + "?client_id=" + encode(clientId)
                + "&redirect_uri=" + encode(redirectUri)
                + "&response_type=code"
                + "&scope=" + encode(DEFAULT_SCOPE)
                + "&access_type=offline"
                + "&prompt=consent"
                + "&code_challenge=" + encode(codeChallenge)
                + "&code_challenge_method=S256"
                + "&state=" + encode(state);
    }

    /**
     * Decides the callback's outcome in priority order: a provider error first, then a state
     * mismatch, then a missing code; only when all checks pass is the code queued. The browser
     * receives a small HTML page in every case.
     */
    private void handleOAuthCallback(
            HttpExchange exchange,
            String expectedState,
            ArrayBlockingQueue<OAuthCallbackResult> callbackResults
    ) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // error_description is preferred over the bare error code, giving a readable reason rather
        // than a code such as access_denied.
        String error = firstPresent(query.get("error_description"), query.get("error"), "");
        String code = firstPresent(query.get("code"), "", "");
        String state = firstPresent(query.get("state"), "", "");

        String title;
        String message;
        if (!error.isBlank()) {
            callbackResults.offer(new OAuthCallbackResult("", state, Texts.string("cloud.auth.callback_declined", StorageType.GOOGLE_DRIVE.displayName(), error)));
            title = Texts.string("cloud.auth.callback_failed_title");
            message = Texts.string("cloud.auth.callback_retry_message");
        } else if (!expectedState.equals(state)) {
            callbackResults.offer(new OAuthCallbackResult("", state, Texts.string("cloud.auth.invalid_state_provider", StorageType.GOOGLE_DRIVE.displayName())));
            title = Texts.string("cloud.auth.callback_failed_title");
            message = Texts.string("cloud.auth.callback_retry_message");
        } else if (code.isBlank()) {
            callbackResults.offer(new OAuthCallbackResult("", state, Texts.string("cloud.auth.authorization_code_failed_provider", StorageType.GOOGLE_DRIVE.displayName())));
            title = Texts.string("cloud.auth.callback_failed_title");
            message = Texts.string("cloud.auth.callback_retry_message");
        } else {
            callbackResults.offer(new OAuthCallbackResult(code, state, ""));
            title = "Simple World Sync";
            message = Texts.string("cloud.auth.callback_success_message");
        }

        sendCallbackPage(exchange, title, message);
    }

    /**
     * Exchanges the code at the token endpoint with the PKCE verifier and no client secret. The
     * body is parsed before the status is checked, so a non-JSON reply raises a runtime exception
     * that beginAuthorization reports.
     */
    private StorageStatus exchangeAuthorizationCode(
            String clientId,
            String authorizationCode,
            String codeVerifier,
            String redirectUri,
            SimpleWorldSyncConfig.CloudAccount account
    ) throws IOException, InterruptedException {
        String body = form(
                "client_id", clientId,
                "code", authorizationCode,
                "code_verifier", codeVerifier,
                "grant_type", "authorization_code",
                "redirect_uri", redirectUri
        );

        HttpRequest request = HttpRequest.newBuilder(URI.create(OAUTH_TOKEN_URL))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> response = sendGoogleRequest(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        JsonObject json = parseJsonObject(response.body());
        if (response.statusCode() == 200) {
            saveTokens(json, account);
            return StorageStatus.ok(Texts.string("cloud.auth.token_saved", StorageType.GOOGLE_DRIVE.displayName()));
        }

        String error = stringValue(json, "error");
        String description = firstPresent(stringValue(json, "error_description"), error, "");
        // A mismatch is recognised by the error code or by "redirect_uri" anywhere in the
        // description, and the message shows the exact redirect URI that was sent, port included.
        if ("redirect_uri_mismatch".equals(error) || description.toLowerCase().contains("redirect_uri")) {
            return StorageStatus.error(Texts.string("cloud.auth.redirect_uri_mismatch", redirectUri));
        }
        if ("invalid_client".equals(error)) {
            return StorageStatus.error(Texts.string("cloud.auth.invalid_google_client"));
        }
        return StorageStatus.error(Texts.string("cloud.auth.access_token_failed_provider", StorageType.GOOGLE_DRIVE.displayName(), description));
    }

    /**
     * The declared length lets the exchange send a fixed-length body; closing the response stream
     * in try-with-resources completes the exchange.
     */
    private void sendCallbackPage(HttpExchange exchange, String title, String message) throws IOException {
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body style=\"font-family:sans-serif;background:#111;color:#eee;padding:32px;\">"
                + "<h2>" + title + "</h2><p>" + message + "</p></body></html>";
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /**
     * Splits a raw query on '&' and the first '=' and URL-decodes both sides; a part without '='
     * maps to an empty value and a repeated key keeps its last value, e.g. "code=a%2Fb&state=x"
     * gives code "a/b" and state "x". Null or blank input gives an empty map.
     */
    private Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isBlank()) {
            return result;
        }

        for (String part : rawQuery.split("&")) {
            int separator = part.indexOf('=');
            String key = separator >= 0 ? part.substring(0, separator) : part;
            String value = separator >= 0 ? part.substring(separator + 1) : "";
            result.put(
                    URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8)
            );
        }
        return result;
    }

    /**
     * 24 random bytes encode to exactly 32 unpadded base64url characters.
     */
    private String randomState() {
        byte[] bytes = new byte[24];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * 64 random bytes encode to 86 unpadded base64url characters, inside the 43-to-128 length PKCE
     * allows and using only characters it permits.
     */
    private String randomCodeVerifier() {
        byte[] bytes = new byte[64];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // PKCE S256 challenge: base64url(SHA-256(verifier)) without padding.
    private String codeChallenge(String codeVerifier) {
        // The verifier is base64url text, so US-ASCII encoding yields the same bytes the token
        // endpoint hashes when it checks the challenge.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    /**
     * Keeps the stored token if it is non-blank and valid for more than 60 more seconds; otherwise
     * refreshes when a refresh token exists and throws a token-expired error when not. Example:
     * expiresAt = now + 45 s counts as expired and triggers a refresh, so no request starts with a
     * token about to lapse.
     */
    private void ensureAccessToken() throws IOException, InterruptedException {
        SimpleWorldSyncConfig.CloudAccount account = account();
        if (account.accessToken != null && !account.accessToken.isBlank() && account.expiresAt > Instant.now().plusSeconds(60).getEpochSecond()) {
            return;
        }
        if (account.refreshToken != null && !account.refreshToken.isBlank()) {
            refreshAccessToken(account);
            return;
        }
        throw new IOException(Texts.string("cloud.error.token_expired"));
    }

    /**
     * Same endpoint as the code exchange but with grant_type refresh_token; a non-200 reply throws
     * a GoogleApiException whose message comes from the OAuth error fields.
     */
    private void refreshAccessToken(SimpleWorldSyncConfig.CloudAccount account) throws IOException, InterruptedException {
        String clientId = configuredClientId();
        if (clientId.isBlank()) {
            throw new IOException(Texts.string("cloud.auth.google_client_id_missing"));
        }

        String body = form(
                "client_id", clientId,
                "refresh_token", account.refreshToken,
                "grant_type", "refresh_token"
        );

        HttpRequest request = HttpRequest.newBuilder(URI.create(OAUTH_TOKEN_URL))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> response = sendGoogleRequest(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        requireStatus(response, 200);
        saveTokens(parseJsonObject(response.body()), account);
    }

    /**
     * Token fields that are missing or blank in the reply keep the stored values, so a refresh
     * reply without a new refresh_token does not erase the old one. Expiry is now plus expires_in,
     * or 3600 seconds when absent, in epoch seconds. accessVerified is cleared because the new
     * token has not yet passed checkAccess.
     */
    private void saveTokens(JsonObject json, SimpleWorldSyncConfig.CloudAccount account) throws IOException {
        String accessToken = stringValue(json, "access_token");
        String refreshToken = stringValue(json, "refresh_token");
        String nextAccessToken = accessToken.isBlank() ? account.accessToken : accessToken;
        String nextRefreshToken = refreshToken.isBlank() ? account.refreshToken : refreshToken;
        long expiresAt = Instant.now().plusSeconds(intValue(json, "expires_in", 3600)).getEpochSecond();
        configManager.storeTokens(StorageType.GOOGLE_DRIVE, nextAccessToken, nextRefreshToken, expiresAt);
        account.accessVerified = false;
    }

    /**
     * The whole attempt, including building the authorized request, is retried, so a token refresh
     * can happen between attempts.
     */
    private JsonObject getJson(String uri) throws IOException, InterruptedException {
        return withTransientRetry("GET " + uri, () -> {
            HttpRequest request = authorizedRequest(URI.create(uri))
                    .GET()
                    .build();
            HttpResponse<String> response = sendGoogleRequest(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            requireStatus(response, 200);
            return parseJsonObject(response.body());
        });
    }

    /**
     * Resolves the path to an id on each attempt, then fetches the content with alt=media; the
     * entire body is held in memory. Asking for a folder fails with an error that is not retried.
     */
    private byte[] downloadBytes(String remotePath) throws IOException, InterruptedException {
        return withTransientRetry("download " + remotePath, () -> {
            DriveItem item = resolvePath(remotePath);
            if (item.directory()) {
                throw new IOException(Texts.string("cloud.error.cannot_download_folder", StorageType.GOOGLE_DRIVE.displayName()));
            }

            HttpRequest request = authorizedRequest(URI.create(DRIVE_API_URL + "/files/" + encodePathSegment(item.id()) + "?alt=media"))
                    .GET()
                    .build();
            HttpResponse<byte[]> response = sendGoogleRequest(request, HttpResponse.BodyHandlers.ofByteArray());
            requireStatus(response, 200);
            return response.body();
        });
    }

    /**
     * Creates missing parent folders, finds or creates the file record, replaces its content and
     * finally rewrites the hash and size properties; all of it repeats on a transient failure, and
     * because an existing record is reused, a retry after a successful create does not add a
     * second file.
     */
    private void uploadBytes(String remotePath, byte[] content) throws IOException, InterruptedException {
        withTransientRetry("upload " + remotePath, () -> {
            ensureParentDirectory(remotePath);
            String sha256 = sha256(content);
            String fileId = ensureFile(remotePath, content.length, sha256);

            updateFileMedia(fileId, HttpRequest.BodyPublishers.ofByteArray(content), content.length);
            // For an existing file ensureFile sets no properties, so this second PATCH is what
            // brings the stored hash and size in line with the new content.
            updateFileProperties(fileId, sha256, content.length);
            return null;
        });
    }

    /**
     * Same sequence as uploadBytes, but the hash is computed by streaming the file and the content
     * is sent straight from disk; size and hash are read before the upload, so the file is
     * expected to stay unchanged during the call.
     */
    private void uploadLocalFile(String remotePath, Path localFile) throws IOException, InterruptedException {
        withTransientRetry("upload " + remotePath, () -> {
            ensureParentDirectory(remotePath);
            long size = Files.size(localFile);
            String sha256 = sha256(localFile);
            String fileId = ensureFile(remotePath, size, sha256);
            updateFileMedia(fileId, HttpRequest.BodyPublishers.ofFile(localFile), size);
            updateFileProperties(fileId, sha256, size);
            return null;
        });
    }

    /**
     * Returns the id of the named entry in the parent folder, first creating a metadata-only
     * record when none exists. An existing entry is reused whatever its MIME type unless it is a
     * folder, which raises an error; findChild takes the first match, so among duplicate names
     * only one is used.
     */
    private String ensureFile(String remotePath, long size, String sha256) throws IOException, InterruptedException {
        String normalized = normalizePath(remotePath);
        String parentPath = parentPath(normalized);
        String name = fileName(normalized);
        String parentId = resolveFolderPath(parentPath, true);
        Optional<DriveItem> existing = findChild(parentId, name, null);
        if (existing.isPresent()) {
            if (existing.get().directory()) {
                throw new IOException(Texts.string("cloud.error.folder_with_same_name", StorageType.GOOGLE_DRIVE.displayName(), remotePath));
            }
            return existing.get().id();
        }

        // A new record already carries the hash and size properties and uses octet-stream as its
        // type regardless of content.
        JsonObject metadata = fileMetadata(name, parentId, "application/octet-stream", size, sha256);
        HttpRequest request = authorizedRequest(URI.create(DRIVE_API_URL + "/files?fields=" + encode(FILE_FIELDS)))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(metadata), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = sendGoogleRequest(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        requireStatus(response, 200);
        return stringValue(parseJsonObject(response.body()), "id");
    }

    /**
     * uploadType=media sends raw bytes with no metadata part and replaces the file's content in
     * one request.
     */
    private void updateFileMedia(String fileId, HttpRequest.BodyPublisher publisher, long size) throws IOException, InterruptedException {
        HttpRequest request = authorizedRequest(URI.create(DRIVE_UPLOAD_URL + "/files/" + encodePathSegment(fileId) + "?uploadType=media&fields=" + encode(FILE_FIELDS)))
                .header("Content-Type", "application/octet-stream")
                .method("PATCH", publisher)
                .build();
        HttpResponse<String> response = sendGoogleRequest(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        requireStatus(response, 200);
    }

    private void updateFileProperties(String fileId, String sha256, long size) throws IOException, InterruptedException {
        JsonObject metadata = new JsonObject();
        JsonObject appProperties = new JsonObject();
        appProperties.addProperty(SHA256_PROPERTY, sha256);
        appProperties.addProperty("simpleworldsyncSize", Long.toString(Math.max(0, size)));
        metadata.add("appProperties", appProperties);

        HttpRequest request = authorizedRequest(URI.create(DRIVE_API_URL + "/files/" + encodePathSegment(fileId) + "?fields=" + encode(FILE_FIELDS)))
                .header("Content-Type", "application/json; charset=UTF-8")
                .method("PATCH", HttpRequest.BodyPublishers.ofString(GSON.toJson(metadata), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = sendGoogleRequest(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        requireStatus(response, 200);
    }

    /**
     * Resolves the path to an id, deletes it, and drops cached ids for the path and everything
     * below it. A missing segment anywhere on the path is ignored, so repeated deletes succeed.
     */
    private void deleteRemotePath(String remotePath) throws IOException, InterruptedException {
        try {
            DriveItem item = resolvePath(remotePath);
            HttpRequest request = authorizedRequest(URI.create(DRIVE_API_URL + "/files/" + encodePathSegment(item.id())))
                    .DELETE()
                    .build();
            HttpResponse<String> response = sendGoogleRequest(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // A successful delete is answered with 204 No Content; any other status is raised as
            // an error.
            requireStatus(response, 204);
            forgetFolderCache(remotePath);
        } catch (IOException exception) {
            if (!isNotFound(exception)) {
                throw exception;
            }
        }
    }

    /**
     * Pages through the folder's non-trashed children, up to 1000 per page, following
     * nextPageToken until it is blank, and recurses depth-first into subfolders when asked. Each
     * folder is appended before its descendants, in the order Drive returns them.
     */
    private void listFilesUnderFolder(
            String folderId,
            String fullFolderPath,
            boolean recursive,
            List<StorageFileInfo> result
    ) throws IOException, InterruptedException {
        String pageToken = "";
        do {
            String query = queryLiteral(folderId) + " in parents and trashed = false";
            String uri = DRIVE_API_URL + "/files"
                    + "?q=" + encode(query)
                    + "&pageSize=1000"
                    + "&fields=" + encode("nextPageToken,files(" + FILE_FIELDS + ")");
            if (!pageToken.isBlank()) {
                uri += "&pageToken=" + encode(pageToken);
            }

            JsonObject response = getJson(uri);
            JsonArray files = response.has("files") && response.get("files").isJsonArray()
                    ? response.getAsJsonArray("files")
                    : new JsonArray();
            for (int i = 0; i < files.size(); i++) {
                if (!files.get(i).isJsonObject()) {
                    continue;
                }
                DriveItem item = driveItem(files.get(i).getAsJsonObject());
                String childPath = joinPath(fullFolderPath, item.name());
                result.add(fileInfo(childPath, item));
                if (recursive && item.directory()) {
                    listFilesUnderFolder(item.id(), childPath, true, result);
                }
            }

            // A missing token comes back from stringValue as "", which ends the loop.
            pageToken = stringValue(response, "nextPageToken");
        } while (!pageToken.isBlank());
    }

    /**
     * Converts the full path into one relative to the root and forces size 0 for folders.
     */
    private StorageFileInfo fileInfo(String fullPath, DriveItem item) {
        return new StorageFileInfo(
                relativePath(fullPath),
                item.directory(),
                item.directory() ? 0 : item.size(),
                item.modifiedAt(),
                item.sha256(),
                item.md5()
        );
    }

    /**
     * Maps a full path to its Drive item without creating anything. A blank path or the root
     * itself yields a synthetic folder item with size 0 and Instant.EPOCH; any other path resolves
     * its parent folder, then looks up the last segment as a file or folder and throws a 404
     * GoogleApiException if it is missing.
     */
    private DriveItem resolvePath(String fullPath) throws IOException, InterruptedException {
        String normalized = normalizePath(fullPath);
        String root = normalizePath(remoteFolder());
        if (normalized.isBlank() || normalized.equals(root)) {
            String folderId = resolveFolderPath(root, false);
            return new DriveItem(folderId, fileName(root), FOLDER_MIME_TYPE, true, 0, Instant.EPOCH, "", "");
        }

        String parentId = resolveFolderPath(parentPath(normalized), false);
        return findChild(parentId, fileName(normalized), null)
                .orElseThrow(() -> new GoogleApiException(404, "File not found: " + normalized));
    }

    /**
     * Walks the path one segment at a time from Drive's "root" alias, reusing cached ids for known
     * prefixes and querying the rest by name and folder type. Example: for "R/w/region" with "R"
     * cached, only "w" and "region" are queried and both ids are then cached. With create false
     * the first missing segment throws a 404; with create true it is made by createFolder.
     */
    private String resolveFolderPath(String fullPath, boolean create) throws IOException, InterruptedException {
        String normalized = normalizePath(fullPath);
        if (normalized.isBlank()) {
            return "root";
        }

        // A hit for the full path skips the walk entirely; a blank cached id is treated as absent.
        String cached = folderIdCache.get(normalized);
        if (cached != null && !cached.isBlank()) {
            return cached;
        }

        String parentId = "root";
        String currentPath = "";
        for (String part : normalized.split("/")) {
            if (part.isBlank()) {
                continue;
            }

            currentPath = currentPath.isBlank() ? part : currentPath + "/" + part;
            String cachedPart = folderIdCache.get(currentPath);
            if (cachedPart != null && !cachedPart.isBlank()) {
                parentId = cachedPart;
                continue;
            }

            Optional<DriveItem> child = findChild(parentId, part, FOLDER_MIME_TYPE);
            if (child.isEmpty()) {
                if (!create) {
                    throw new GoogleApiException(404, "Folder not found: " + currentPath);
                }
                child = Optional.of(createFolder(parentId, part));
            }
            parentId = child.get().id();
            // Every resolved prefix is cached, so later lookups of sibling paths reuse their
            // shared ancestors.
            folderIdCache.put(currentPath, parentId);
        }

        return parentId;
    }

    private void ensureRemoteDirectory(String remotePath) throws IOException, InterruptedException {
        resolveFolderPath(normalizePath(remotePath), true);
    }

    /**
     * Only the folders above the file are created; a path without a slash needs none, since its
     * parent is the Drive root.
     */
    private void ensureParentDirectory(String remotePath) throws IOException, InterruptedException {
        String parent = parentPath(normalizePath(remotePath));
        if (!parent.isBlank()) {
            resolveFolderPath(parent, true);
        }
    }

    /**
     * Creates one folder under the given parent and parses the reply like any other file; it does
     * not look for an existing folder of the same name, which resolveFolderPath does before
     * calling it.
     */
    private DriveItem createFolder(String parentId, String name) throws IOException, InterruptedException {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", name);
        metadata.addProperty("mimeType", FOLDER_MIME_TYPE);
        JsonArray parents = new JsonArray();
        parents.add(parentId);
        metadata.add("parents", parents);

        HttpRequest request = authorizedRequest(URI.create(DRIVE_API_URL + "/files?fields=" + encode(FILE_FIELDS)))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(metadata), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = sendGoogleRequest(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        requireStatus(response, 200);
        return driveItem(parseJsonObject(response.body()));
    }

    /**
     * Searches the parent for a non-trashed child with exactly this name, optionally limited to
     * one MIME type; a null type matches both files and folders. Up to 10 matches are requested
     * and only the first is used, so duplicates resolve to whichever Drive lists first.
     */
    private Optional<DriveItem> findChild(String parentId, String name, String mimeType) throws IOException, InterruptedException {
        String query = queryLiteral(parentId) + " in parents and name = " + queryLiteral(name) + " and trashed = false";
        if (mimeType != null && !mimeType.isBlank()) {
            query += " and mimeType = " + queryLiteral(mimeType);
        }

        JsonObject response = getJson(DRIVE_API_URL + "/files"
                + "?q=" + encode(query)
                + "&pageSize=10"
                + "&fields=" + encode("files(" + FILE_FIELDS + ")"));
        JsonArray files = response.has("files") && response.get("files").isJsonArray()
                ? response.getAsJsonArray("files")
                : new JsonArray();
        if (files.size() == 0) {
            return Optional.empty();
        }
        return Optional.of(driveItem(files.get(0).getAsJsonObject()));
    }

    /**
     * A folder is recognised only by the folder MIME type and gets size 0; the hash prefers
     * Drive's own sha256Checksum over the stored property.
     */
    private DriveItem driveItem(JsonObject object) {
        String mimeType = stringValue(object, "mimeType");
        boolean directory = FOLDER_MIME_TYPE.equals(mimeType);
        String sha256 = firstPresent(
                stringValue(object, "sha256Checksum"),
                appProperty(object, SHA256_PROPERTY),
                ""
        );
        return new DriveItem(
                stringValue(object, "id"),
                stringValue(object, "name"),
                mimeType,
                directory,
                directory ? 0 : longValue(object, "size", 0),
                modifiedAt(object),
                stringValue(object, "md5Checksum"),
                sha256
        );
    }

    /**
     * Body for creating a file: name, type, a single parent and app properties holding the hash
     * and the size clamped to zero.
     */
    private JsonObject fileMetadata(String name, String parentId, String mimeType, long size, String sha256) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", name);
        metadata.addProperty("mimeType", mimeType);
        JsonArray parents = new JsonArray();
        parents.add(parentId);
        metadata.add("parents", parents);

        JsonObject appProperties = new JsonObject();
        appProperties.addProperty(SHA256_PROPERTY, sha256);
        appProperties.addProperty("simpleworldsyncSize", Long.toString(Math.max(0, size)));
        metadata.add("appProperties", appProperties);
        return metadata;
    }

    /**
     * Calls ensureAccessToken before every request, so tokens are refreshed on demand; each
     * request also gets the 30-second timeout.
     */
    private HttpRequest.Builder authorizedRequest(URI uri) throws IOException, InterruptedException {
        ensureAccessToken();
        String token = account().accessToken;
        if (token == null || token.isBlank()) {
            throw new IOException(Texts.string("cloud.error.token_expired"));
        }

        return HttpRequest.newBuilder(uri)
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + token);
    }

    /**
     * Single point through which every Google call is sent; status codes are not checked here but
     * by requireStatus.
     */
    private <T> HttpResponse<T> sendGoogleRequest(HttpRequest request, HttpResponse.BodyHandler<T> bodyHandler)
            throws IOException, InterruptedException {
        return httpClient.send(request, bodyHandler);
    }

    /**
     * Accepts any of the listed codes; otherwise throws the GoogleApiException built by httpError.
     */
    private void requireStatus(HttpResponse<?> response, int... expectedStatuses) throws IOException {
        for (int expectedStatus : expectedStatuses) {
            if (response.statusCode() == expectedStatus) {
                return;
            }
        }
        throw httpError(response);
    }

    /**
     * Runs the request and, on a transient error, sleeps the next delay and tries again; a
     * non-transient error, or a transient one on the last attempt, is rethrown unchanged.
     * InterruptedException, including one during sleep, is not caught and ends the retries.
     * Example: 503, 503, then success waits 500 + 1000 ms.
     */
    private <T> T withTransientRetry(String operation, GoogleRequest<T> request) throws IOException, InterruptedException {
        IOException lastException = null;
        for (int attempt = 0; attempt <= TRANSIENT_RETRY_DELAYS_MILLIS.length; attempt++) {
            try {
                return request.run();
            } catch (IOException exception) {
                if (!isTransientError(exception) || attempt == TRANSIENT_RETRY_DELAYS_MILLIS.length) {
                    throw exception;
                }

                lastException = exception;
                int delayMillis = TRANSIENT_RETRY_DELAYS_MILLIS[attempt];
                SimpleWorldSyncClient.LOGGER.warn(
                        "Temporary Google Drive error during {}: {}. Retrying in {} ms.",
                        operation,
                        safeMessage(exception),
                        delayMillis
                );
                Thread.sleep(delayMillis);
            }
        }

        // Java requires a statement after the loop; the loop itself always returns or throws
        // before reaching it.
        throw lastException == null ? new IOException("Google Drive request failed.") : lastException;
    }

    /**
     * Retries on 423, 429 and the listed 5xx codes, and on request timeouts; other 4xx errors such
     * as 401, 403 or 404 are never retried.
     */
    private boolean isTransientError(IOException exception) {
        if (exception instanceof GoogleApiException googleApiException) {
            int statusCode = googleApiException.statusCode();
            return statusCode == 423
                    || statusCode == 429
                    || statusCode == 500
                    || statusCode == 502
                    || statusCode == 503
                    || statusCode == 504;
        }
        return exception instanceof HttpTimeoutException;
    }

    /**
     * Builds the error message from the reply body: Drive API errors carry an "error" object with
     * message, status or code, while OAuth errors carry string fields error_description and error.
     * Non-JSON bodies are used verbatim, and byte-array bodies such as downloads give just "HTTP"
     * and the status.
     */
    private IOException httpError(HttpResponse<?> response) {
        String message = "";
        if (response.body() instanceof String body && !body.isBlank()) {
            try {
                JsonObject json = parseJsonObject(body);
                JsonObject errorObject = objectValue(json, "error");
                if (errorObject != null) {
                    message = firstPresent(stringValue(errorObject, "message"), stringValue(errorObject, "status"), stringValue(errorObject, "code"));
                } else {
                    message = firstPresent(stringValue(json, "error_description"), stringValue(json, "error"), body);
                }
            } catch (RuntimeException ignored) {
                message = body;
            }
        }
        if (message.isBlank()) {
            message = "HTTP " + response.statusCode();
        }
        return new GoogleApiException(response.statusCode(), message);
    }

    /**
     * Lets the lambdas passed to withTransientRetry and withRemoteMutationLock throw the same
     * checked exceptions as the surrounding methods.
     */
    @FunctionalInterface
    private interface GoogleRequest<T> {
        T run() throws IOException, InterruptedException;
    }

    // Serializes mutations per remote root folder across provider instances.
    private <T> T withRemoteMutationLock(String operation, GoogleRequest<T> request) throws IOException, InterruptedException {
        // The key is the normalized root, so root paths differing only in extra, leading or
        // trailing slashes, or backslashes, share one lock.
        String lockKey = normalizePath(remoteFolder());
        ReentrantLock lock = REMOTE_FOLDER_LOCKS.computeIfAbsent(lockKey, ignored -> new ReentrantLock());
        // lockInterruptibly lets a waiting thread be cancelled, and the InterruptedException
        // reaches the public caller, which wraps it. The lock is reentrant, so a nested mutation
        // on the same thread does not block itself.
        lock.lockInterruptibly();
        try {
            SimpleWorldSyncClient.LOGGER.debug("Google Drive mutation lock acquired for {}", operation);
            return request.run();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Prefixes the root unless the path already starts with it as a whole segment: with root "R",
     * "w/a" becomes "R/w/a", "R/w/a" stays, "" becomes "R", and "Rx/a" becomes "R/Rx/a".
     */
    private String fullPath(String remotePath) {
        String normalized = normalizePath(remotePath);
        String root = normalizePath(remoteFolder());
        if (normalized.isBlank()) {
            return root;
        }
        if (normalized.equals(root) || normalized.startsWith(root + "/")) {
            return normalized;
        }
        return root + "/" + normalized;
    }

    /**
     * Inverse of fullPath: "R" gives "", "R/w/a" gives "w/a", and paths outside the root come back
     * normalized.
     */
    private String relativePath(String path) {
        String normalized = normalizePath(path);
        String root = normalizePath(remoteFolder());
        if (normalized.equals(root)) {
            return "";
        }
        if (normalized.startsWith(root + "/")) {
            return normalized.substring(root.length() + 1);
        }
        return normalized;
    }

    /**
     * Trims, turns backslashes into slashes, collapses repeated slashes and strips leading and
     * trailing ones, so "a\b//c/" becomes "a/b/c". Null gives "".
     */
    private String normalizePath(String path) {
        String normalized = path == null ? "" : path.trim().replace('\\', '/');
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/");
        }
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Normalizes both parts and skips a blank one, so joining "" and "w" gives "w", not "/w".
     */
    private String joinPath(String first, String second) {
        String normalizedFirst = normalizePath(first);
        String normalizedSecond = normalizePath(second);
        if (normalizedFirst.isBlank()) {
            return normalizedSecond;
        }
        if (normalizedSecond.isBlank()) {
            return normalizedFirst;
        }
        return normalizedFirst + "/" + normalizedSecond;
    }

    /**
     * Returns "" for a single segment: "a/b/c" gives "a/b", "a" gives "".
     */
    private String parentPath(String path) {
        String normalized = normalizePath(path);
        int lastSlash = normalized.lastIndexOf('/');
        return lastSlash <= 0 ? "" : normalized.substring(0, lastSlash);
    }

    /**
     * Last segment after the final slash, or the whole path when there is none.
     */
    private String fileName(String path) {
        String normalized = normalizePath(path);
        int lastSlash = normalized.lastIndexOf('/');
        return lastSlash < 0 ? normalized : normalized.substring(lastSlash + 1);
    }

    /**
     * Prefers modifiedTime, then createdTime; missing or unparseable values become Instant.EPOCH
     * rather than an error.
     */
    private Instant modifiedAt(JsonObject object) {
        String modified = firstPresent(stringValue(object, "modifiedTime"), stringValue(object, "createdTime"), "");
        if (modified.isBlank()) {
            return Instant.EPOCH;
        }
        try {
            return Instant.parse(modified);
        } catch (RuntimeException exception) {
            return Instant.EPOCH;
        }
    }

    /**
     * Lowercase hex of the digest, 64 characters; this is the format written into the app
     * property.
     */
    private String sha256(byte[] content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(content));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    /**
     * Streams the file through the digest into a discarding sink, so large files are hashed
     * without loading them into memory.
     */
    private String sha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file);
                 DigestInputStream digestInput = new DigestInputStream(input, digest)) {
                digestInput.transferTo(OutputStream.nullOutputStream());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    /**
     * Prefers the email address over the display name; without a user object the name is "".
     */
    private String accountName(JsonObject about) {
        JsonObject user = objectValue(about, "user");
        if (user == null) {
            return "";
        }
        return firstPresent(stringValue(user, "emailAddress"), stringValue(user, "displayName"), "");
    }

    /**
     * Returns the built-in client id unless it is blank or starts with "PASTE_", in which case ""
     * is returned and callers report a missing client id.
     */
    private String configuredClientId() {
        if (!APPLICATION_CLIENT_ID.isBlank() && !APPLICATION_CLIENT_ID.startsWith("PASTE_")) {
            return APPLICATION_CLIENT_ID;
        }
        return "";
    }

    /**
     * Pairs consecutive arguments into form-encoded key=value terms joined by '&'; a trailing
     * unpaired key is dropped.
     */
    private String form(String... keyValues) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            parts.add(encodeForm(keyValues[i]) + "=" + encodeForm(keyValues[i + 1]));
        }
        return String.join("&", parts);
    }

    /**
     * URLEncoder writes spaces as '+', which in a URL query or path would not mean a space, so
     * they become %20; a literal plus is already encoded as %2B and is unaffected.
     */
    private String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8)
                .replace("+", "%20");
    }

    /**
     * Keeps '+' for spaces, which is the correct form in application/x-www-form-urlencoded bodies
     * sent to the token endpoint.
     */
    private String encodeForm(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Path segments use the same encoding as query values, so characters such as '/' or '?' in an
     * id are escaped.
     */
    private String encodePathSegment(String value) {
        return encode(value);
    }

    // Quotes a value for a Drive search query, escaping backslashes and single quotes.
    private String queryLiteral(String value) {
        // Example: it's becomes 'it\'s'. Backslashes are doubled first so the escape added for
        // quotes is not itself doubled.
        String escaped = (value == null ? "" : value).replace("\\", "\\\\").replace("'", "\\'");
        return "'" + escaped + "'";
    }

    /**
     * Blank bodies, such as a 204 reply, give an empty object; JSON that is not an object throws
     * IllegalStateException from Gson.
     */
    private JsonObject parseJsonObject(String body) {
        if (body == null || body.isBlank()) {
            return new JsonObject();
        }
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /**
     * Returns null for a missing or non-object member, so callers must check before use.
     */
    private JsonObject objectValue(JsonObject object, String name) {
        if (object == null || !object.has(name) || !object.get(name).isJsonObject()) {
            return null;
        }
        return object.getAsJsonObject(name);
    }

    private String appProperty(JsonObject object, String name) {
        JsonObject appProperties = objectValue(object, "appProperties");
        return stringValue(appProperties, name);
    }

    /**
     * Missing, JSON null or non-scalar members give "", and numbers come back as their text.
     */
    private String stringValue(JsonObject object, String name) {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) {
            return "";
        }
        try {
            return object.get(name).getAsString();
        } catch (RuntimeException exception) {
            return "";
        }
    }

    /**
     * Missing, null or non-numeric values give the fallback; a numeric string such as "3600" also
     * converts.
     */
    private int intValue(JsonObject object, String name, int fallback) {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) {
            return fallback;
        }
        try {
            return object.get(name).getAsInt();
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    /**
     * Missing, null or non-numeric values give the fallback; a numeric string such as "1234", the
     * form in which Drive sends size, also converts.
     */
    private long longValue(JsonObject object, String name, long fallback) {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) {
            return fallback;
        }
        try {
            return object.get(name).getAsLong();
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    /**
     * Maps raw error text to a localized hint by keyword in fixed order: authentication first,
     * then permission, then not-found, so a message containing both "token" and "404" is reported
     * as an expired token. Anything else is shown with the raw message.
     */
    private String friendlyDriveError(IOException exception) {
        String message = safeMessage(exception);
        String lower = message.toLowerCase();
        if (lower.contains("unauthorized") || lower.contains("oauth") || lower.contains("token") || lower.contains("401")) {
            return Texts.string("cloud.error.token_expired");
        }
        if (lower.contains("forbidden") || lower.contains("insufficient") || lower.contains("403")) {
            return Texts.string("cloud.error.drive_permission_denied");
        }
        if (lower.contains("not found") || lower.contains("404")) {
            return Texts.string("cloud.error.file_or_folder_not_found", StorageType.GOOGLE_DRIVE.displayName());
        }
        return Texts.string("cloud.error.no_access_detail", StorageType.GOOGLE_DRIVE.displayName(), message);
    }

    /**
     * Wraps an interruption in an IOException whose message names the provider and the localized
     * operation; callers restore the interrupt flag before calling this.
     */
    private IOException interrupted(String operationKey, InterruptedException exception) {
        return new IOException(
                Texts.string(
                        "cloud.error.operation_interrupted",
                        StorageType.GOOGLE_DRIVE.displayName(),
                        Texts.string(operationKey)
                ),
                exception
        );
    }

    /**
     * Besides a 404 status, any IOException whose message contains "not found" or "404" counts,
     * which covers the 404s raised by resolvePath and resolveFolderPath as well as other errors
     * worded that way.
     */
    private boolean isNotFound(IOException exception) {
        if (exception instanceof GoogleApiException googleApiException && googleApiException.statusCode() == 404) {
            return true;
        }
        String message = safeMessage(exception).toLowerCase();
        return message.contains("not found") || message.contains("404");
    }

    /**
     * Removes the path and every cached descendant: deleting "R/w" drops "R/w" and "R/w/region"
     * but keeps "R/wx".
     */
    private void forgetFolderCache(String remotePath) {
        String normalized = normalizePath(remotePath);
        folderIdCache.keySet().removeIf(path -> path.equals(normalized) || path.startsWith(normalized + "/"));
    }

    /**
     * Returns the first non-blank of the first two values, otherwise the third even if blank, with
     * null turned into "".
     */
    private String firstPresent(String first, String second, String third) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        if (second != null && !second.isBlank()) {
            return second;
        }
        return third == null ? "" : third;
    }

    /**
     * Falls back to the exception's simple class name, so log lines and statuses never show
     * "null".
     */
    private String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * Returns the live google account object from the config; fields set on it are persisted only
     * when configManager.save() or storeTokens writes the config.
     */
    private SimpleWorldSyncConfig.CloudAccount account() {
        return configManager.getConfig().google;
    }

    /**
     * id is Drive's file id; size is 0 for folders; md5 and sha256 are "" when Drive and the app
     * properties supply none.
     */
    private record DriveItem(
            String id,
            String name,
            String mimeType,
            boolean directory,
            long size,
            Instant modifiedAt,
            String md5,
            String sha256
    ) {
    }

    /**
     * Carries the HTTP status so the retry and not-found checks can test the code instead of the
     * message text.
     */
    private static final class GoogleApiException extends IOException {
        private final int statusCode;

        private GoogleApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        private int statusCode() {
            return statusCode;
        }
    }

    /**
     * A non-blank error marks a failed callback, in which case code is "".
     */
    private record OAuthCallbackResult(String code, String state, String error) {
    }
}
