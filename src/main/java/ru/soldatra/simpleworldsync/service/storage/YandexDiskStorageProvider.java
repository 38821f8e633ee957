/*
 * Implements the storage interface on Yandex Disk's REST API, with every remote path placed under
 * one root folder. Public path methods turn a root-relative path into a "disk:/" path with
 * fullPath and diskPath, build requests with authorizedRequest, which refreshes the access token
 * first, and wrap them in withTransientRetry. send logs each attempt, and requireStatus turns an
 * unexpected status into a YandexApiException that keeps the code for the 404 and retry rules.
 * Uploads and downloads take two steps: the API hands back an href and the bytes go there. Folders
 * made are cached in knownFolders, and delete, move and copy answering 202 are polled until done.
 */
package ru.soldatra.simpleworldsync.service.storage;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Util;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.config.ConfigManager;
import ru.soldatra.simpleworldsync.config.SimpleWorldSyncConfig;
import ru.soldatra.simpleworldsync.config.StorageType;
import ru.soldatra.simpleworldsync.metadata.WorldManifest;

/**
 * Yandex Disk over its REST API, signed in with Yandex OAuth: the player opens the authorize page,
 * which shows a code, and pastes that code back (PKCE binds it to this request). Every request is
 * written to YandexApiDebugLog.
 */
public final class YandexDiskStorageProvider extends AbstractCloudStorageProvider implements ManualCodeOAuthStorageProvider {
    /**
     * Points both the OAuth and the disk API addresses at another server, such as the stand-in of
     * stubs/ on this machine: -Dsimpleworldsync.yandex.baseUrl=http://127.0.0.1:8090
     */
    public static final String BASE_URL_PROPERTY = "simpleworldsync.yandex.baseUrl";

    /**
     * Plain compact Gson for the manifest bodies sent to and read from the disk.
     */
    private static final Gson GSON = new Gson();
    /**
     * Sent with the authorize page, the code exchange and every token refresh.
     */
    private static final String APPLICATION_CLIENT_ID = "YOUR_YANDEX_CLIENT_ID";
    /**
     * Used both as the connect timeout and as each request's own timeout.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Page size of the folder listing; listFolder reads pages of this size until the total is
     * reached.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Four delays allow five attempts, as for Google Drive.
     */
    private static final int[] TRANSIENT_RETRY_DELAYS_MILLIS = {500, 1000, 2000, 5000};
    /**
     * Source of the PKCE code verifier bytes.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final ConfigManager configManager;
    /**
     * One client per provider; it follows redirects in NORMAL mode, which never goes from https to
     * http.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(REQUEST_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Full folder paths this instance has already made, so each upload creates its parents once.
     */
    private final Set<String> knownFolders = ConcurrentHashMap.newKeySet();

    public YandexDiskStorageProvider(ConfigManager configManager) {
        super(configManager, StorageType.YANDEX_DISK, "Yandex Disk", "SimpleWorldSync");
        this.configManager = configManager;
    }

    private static String oauthUrl() {
        // The property holds a base address only; oauthUrl uses it as is, while diskApiUrl adds
        // "/v1/disk".
        return System.getProperty(BASE_URL_PROPERTY, "https://oauth.yandex.ru");
    }

    private static String diskApiUrl() {
        return System.getProperty(BASE_URL_PROPERTY, "https://cloud-api.yandex.net") + "/v1/disk";
    }

    @Override
    public BrowserCodeAuthorizationSession requestBrowserCodeSession() throws IOException {
        // 64 random bytes encode to 86 base64url characters without padding, inside the 43 to 128
        // characters PKCE allows.
        byte[] bytes = new byte[64];
        SECURE_RANDOM.nextBytes(bytes);
        String codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // Yandex's own page shows the code to copy when the sign-in redirects there.
        String redirectUri = oauthUrl() + "/verification_code";
        // Each query value goes through encode, so spaces become %20 and not '+'.
        String browserUrl = oauthUrl() + "/authorize"
                + "?response_type=code"
                + "&client_id=" + encode(APPLICATION_CLIENT_ID)
                + "&redirect_uri=" + encode(redirectUri)
                + "&code_challenge=" + encode(codeChallenge(codeVerifier))
                + "&code_challenge_method=S256";
        // The session keeps the verifier and the redirect address, which exchangeBrowserCode must
        // send back unchanged.
        return new BrowserCodeAuthorizationSession(browserUrl, codeVerifier, redirectUri);
    }

    @Override
    public StorageStatus openAuthorizationPage(BrowserCodeAuthorizationSession session) {
        try {
            // Opens the system browser through Minecraft's platform utility; a failure becomes an
            // error status and not an exception.
            Util.getPlatform().openUri(URI.create(session.browserUrl()));
            return StorageStatus.ok(Texts.string("cloud.auth.browser_opened_provider", getDisplayName()));
        } catch (RuntimeException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Could not open Yandex OAuth browser URL", exception);
            return StorageStatus.error(Texts.string("cloud.auth.browser_open_failed"));
        }
    }

    @Override
    public StorageStatus exchangeBrowserCode(BrowserCodeAuthorizationSession session, String code) {
        try {
            // The token endpoint checks the verifier against the challenge sent earlier and the
            // redirect against the one used on the authorize page.
            HttpResponse<String> response = postToken(form(
                    "grant_type", "authorization_code",
                    "code", code,
                    "client_id", APPLICATION_CLIENT_ID,
                    "code_verifier", session.codeVerifier(),
                    "redirect_uri", session.redirectUri()
            ));
            // The body is parsed before the status check, so an error answer's fields can be read;
            // a non-object body throws a RuntimeException caught below.
            JsonObject json = parseJsonObject(response.body());
            if (response.statusCode() != 200) {
                // The first non-blank of error_description and error is shown, otherwise for
                // example "HTTP 400".
                String description = firstPresent(stringValue(json, "error_description"), stringValue(json, "error"), "HTTP " + response.statusCode());
                return StorageStatus.error(Texts.string("cloud.auth.access_token_failed_provider", getDisplayName(), description));
            }
            saveTokens(json);
            return StorageStatus.ok(Texts.string("cloud.auth.token_saved", getDisplayName()));
        } catch (IOException | RuntimeException exception) {
            // Only the message is logged, or the class name when the message is blank, with no
            // stack trace.
            SimpleWorldSyncClient.LOGGER.warn("Yandex OAuth code exchange failed: {}", safeMessage(exception));
            return StorageStatus.error(Texts.string("cloud.auth.token_failed", safeMessage(exception)));
        } catch (InterruptedException exception) {
            // The interrupt flag is set again so the calling thread still sees it.
            Thread.currentThread().interrupt();
            return StorageStatus.error(Texts.string("cloud.auth.interrupted", getDisplayName()));
        }
    }

    /**
     * Reads the account name, makes the remote folder, then writes, reads back and deletes a test
     * file. Only then is access marked verified.
     */
    @Override
    public StorageStatus checkAccess() {
        // The account is the Yandex section of the config, changed in place and written out by
        // configManager.save.
        SimpleWorldSyncConfig.CloudAccount account = account();
        if (!account.hasTokens()) {
            return StorageStatus.error(Texts.string("error.sign_in_first"));
        }

        try {
            // A GET on the disk root returns account data; when "user" is absent objectValue gives
            // null, stringValue gives "" and the account name is stored as "".
            JsonObject user = objectValue(getJson("read account", URI.create(diskApiUrl())), "user");
            account.accountName = firstPresent(stringValue(user, "login"), stringValue(user, "display_name"), "");
            // An empty path makes fullPath return the root itself, so this creates the remote root
            // folder.
            createDirectories("");

            String testPath = ".simpleworldsync-access-test.txt";
            // The current instant makes each run's content differ, so a copy left by an earlier
            // check cannot pass the comparison.
            byte[] data = ("simple-world-sync-yandex-" + Instant.now()).getBytes(StandardCharsets.UTF_8);
            writeFile(testPath, data);
            byte[] downloaded;
            try (InputStream input = readFile(testPath)) {
                downloaded = input.readAllBytes();
            }
            // A mismatch marks access unverified and saves, leaving the test file in place.
            if (!Arrays.equals(data, downloaded)) {
                account.accessVerified = false;
                configManager.save();
                return StorageStatus.error(Texts.string("cloud.access.test_download_failed"));
            }
            delete(testPath);

            // Both flags are set and saved only after the write, read and delete all succeeded.
            account.authorized = true;
            account.accessVerified = true;
            configManager.save();
            return StorageStatus.ok(Texts.string("cloud.access.ok", getDisplayName()));
        } catch (IOException exception) {
            account.accessVerified = false;
            configManager.save();
            SimpleWorldSyncClient.LOGGER.warn("Yandex Disk access check failed: {}", safeMessage(exception));
            return StorageStatus.error(friendlyError(exception));
        } catch (RuntimeException exception) {
            account.accessVerified = false;
            configManager.save();
            SimpleWorldSyncClient.LOGGER.warn("Yandex Disk access check failed", exception);
            return StorageStatus.error(Texts.string("cloud.access.failed", getDisplayName(), safeMessage(exception)));
        }
    }

    @Override
    public boolean exists(String remotePath) throws IOException {
        try {
            // limit 0 and offset 0 ask for the item's own metadata only; any 200 answer means it
            // exists.
            resource(fullPath(remotePath), 0, 0);
            return true;
        } catch (YandexApiException exception) {
            // Only 404 means absent; any other error status is rethrown once the retries are used
            // up.
            if (exception.statusCode() == 404) {
                return false;
            }
            throw exception;
        }
    }

    @Override
    public List<StorageFileInfo> listFiles(String remotePath, boolean recursive) throws IOException {
        List<StorageFileInfo> result = new ArrayList<>();
        try {
            listFolder(fullPath(remotePath), recursive, result);
        } catch (YandexApiException exception) {
            // A missing folder gives an empty list, as with the other storages.
            if (exception.statusCode() != 404) {
                throw exception;
            }
        }
        return result;
    }

    @Override
    public InputStream readFile(String remotePath) throws IOException {
        // Two requests: an authorized GET for the download link, then a plain GET on that href
        // without the Authorization header; a missing file fails already at the first, with 404.
        URI href = URI.create(stringValue(getJson("download link", apiUri("/resources/download", "path", diskPath(fullPath(remotePath)))), "href"));
        // The whole file is held in memory as a byte array, and this retry covers only the byte
        // fetch, since getJson retries the link request itself.
        return new ByteArrayInputStream(withTransientRetry("download", attempt -> {
            HttpResponse<byte[]> response = send("download", HttpRequest.newBuilder(href).timeout(REQUEST_TIMEOUT).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray(), attempt);
            requireStatus(response, 200);
            return response.body();
        }));
    }

    @Override
    public void writeFile(String remotePath, InputStream input, long size, ProgressCallback progress) throws IOException {
        // The whole stream is read into memory first; progress is reported once, after the upload,
        // as total of total.
        byte[] content = input.readAllBytes();
        writeFile(remotePath, content);
        if (progress != null) {
            progress.onProgress(content.length, content.length);
        }
    }

    @Override
    public void writeFile(String remotePath, byte[] content) throws IOException {
        upload(fullPath(remotePath), HttpRequest.BodyPublishers.ofByteArray(content));
    }

    @Override
    public void delete(String remotePath) throws IOException {
        String path = fullPath(remotePath);
        // permanently=true deletes without moving the item to the disk's trash.
        HttpResponse<String> response = withTransientRetry("delete", attempt -> send("delete",
                authorizedRequest(apiUri("/resources", "path", diskPath(path), "permanently", "true")).DELETE().build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8), attempt));
        // A missing item counts as already deleted.
        if (response.statusCode() != 404) {
            // 204 means done; 202 means the disk deletes later, and awaitOperation polls until it
            // ends.
            requireStatus(response, 202, 204);
            awaitOperation(response);
        }
        // Forgets the deleted folder and everything under it, so later uploads create them again;
        // deleting "SimpleWorldSync/w1" drops "SimpleWorldSync/w1/region" but keeps
        // "SimpleWorldSync/w10" because of the "/" suffix.
        knownFolders.removeIf(folder -> folder.equals(path) || folder.startsWith(path + "/"));
    }

    @Override
    public void move(String sourcePath, String targetPath) throws IOException {
        transfer("move", sourcePath, targetPath);
    }

    @Override
    public void copy(String sourcePath, String targetPath) throws IOException {
        transfer("copy", sourcePath, targetPath);
    }

    @Override
    public Instant lastModified(String remotePath) throws IOException {
        // A missing modified time gives Instant.EPOCH; the text carries an offset, hence
        // OffsetDateTime.
        String modified = stringValue(resource(fullPath(remotePath), 0, 0), "modified");
        return modified.isBlank() ? Instant.EPOCH : OffsetDateTime.parse(modified).toInstant();
    }

    @Override
    public long fileSize(String remotePath) throws IOException {
        JsonElement size = resource(fullPath(remotePath), 0, 0).get("size");
        // Folders have no size field and report 0.
        return size == null || size.isJsonNull() ? 0L : size.getAsLong();
    }

    @Override
    public Optional<WorldManifest> readManifestFile(String remotePath) throws IOException {
        // A missing manifest fails with 404 at the download-link request inside readFile, which
        // becomes an empty result; an empty file also gives empty, through Gson's null.
        try (InputStream input = readFile(remotePath)) {
            return Optional.ofNullable(GSON.fromJson(new String(input.readAllBytes(), StandardCharsets.UTF_8), WorldManifest.class));
        } catch (YandexApiException exception) {
            if (exception.statusCode() == 404) {
                return Optional.empty();
            }
            throw exception;
        }
    }

    @Override
    public void writeManifestFile(String remotePath, WorldManifest manifest) throws IOException {
        writeFile(remotePath, GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each folder of the remote root that holds a readable manifest.json is a world.
     */
    @Override
    public List<RemoteWorldInfo> listRemoteWorlds() throws IOException {
        List<RemoteWorldInfo> worlds = new ArrayList<>();
        // Only the top level of the root is listed, and item paths are already relative to it, so
        // a slug is a folder name such as "w1".
        for (StorageFileInfo item : listFiles("", false)) {
            if (!item.directory()) {
                continue;
            }
            String slug = item.path();
            try {
                // A missing worldId becomes "", and a blank world name falls back to the slug.
                readManifestFile(slug + "/manifest.json").ifPresent(manifest -> worlds.add(new RemoteWorldInfo(
                        manifest.worldId == null ? "" : manifest.worldId,
                        slug,
                        manifest.worldName == null || manifest.worldName.isBlank() ? slug : manifest.worldName,
                        manifest.version
                )));
            } catch (JsonParseException exception) {
                SimpleWorldSyncClient.LOGGER.debug("Could not read Yandex Disk remote manifest for {}", slug, exception);
            }
        }
        return worlds;
    }

    @Override
    public Optional<RemoteManifest> readManifest(String worldId) throws IOException {
        // Every manifest is read while listing, and the matching one is read again; the first
        // world with this id wins.
        for (RemoteWorldInfo world : listRemoteWorlds()) {
            if (world.worldId().equals(worldId)) {
                String remotePath = world.remoteSlug() + "/manifest.json";
                return readManifestFile(remotePath).map(manifest -> new RemoteManifest(worldId, remotePath, manifest));
            }
        }
        return Optional.empty();
    }

    @Override
    public void writeManifest(String worldId, RemoteManifest manifest) throws IOException {
        // The manifest is written to the path the RemoteManifest carries.
        writeManifestFile(manifest.remotePath(), manifest.manifest());
    }

    @Override
    public InputStream downloadFile(String remotePath) throws IOException {
        return readFile(remotePath);
    }

    @Override
    public void uploadFile(String remotePath, Path localFile, ProgressCallback progress) throws IOException {
        // The body is streamed from the file, and the size for the progress report is read after
        // the upload finished.
        upload(fullPath(remotePath), HttpRequest.BodyPublishers.ofFile(localFile));
        if (progress != null) {
            long size = Files.size(localFile);
            progress.onProgress(size, size);
        }
    }

    @Override
    public void deleteFile(String remotePath) throws IOException {
        delete(remotePath);
    }

    /**
     * Makes each missing folder of the path, from the top; an existing folder answers 409.
     */
    @Override
    public void createDirectories(String remotePath) throws IOException {
        createFolders(fullPath(remotePath));
    }

    private void createFolders(String fullPath) throws IOException {
        // Prefixes are built from the top: "SimpleWorldSync/w1/region" yields "SimpleWorldSync",
        // then "SimpleWorldSync/w1", then "SimpleWorldSync/w1/region", each created in that order.
        String current = "";
        for (String part : fullPath.split("/")) {
            current = current.isEmpty() ? part : current + "/" + part;
            // Empty parts from doubled slashes add nothing, and cached folders are skipped without
            // a request.
            if (part.isEmpty() || knownFolders.contains(current)) {
                continue;
            }
            // The lambda needs an effectively final copy of the growing prefix.
            String folder = current;
            HttpResponse<String> response = withTransientRetry("create folder", attempt -> send("create folder",
                    authorizedRequest(apiUri("/resources", "path", diskPath(folder))).PUT(HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8), attempt));
            // 201 means created and 409 means the folder already exists; both count as success.
            requireStatus(response, 201, 409);
            // A folder is cached only after a success, so a failed create is tried again on the
            // next upload.
            knownFolders.add(folder);
        }
    }

    /**
     * The API hands out an address for the bytes; the bytes then go there with PUT.
     */
    private void upload(String path, HttpRequest.BodyPublisher body) throws IOException {
        // The parent folders must exist before the upload link is asked for; a path without a
        // slash after the first character has no parent to make.
        int slash = path.lastIndexOf('/');
        if (slash > 0) {
            createFolders(path.substring(0, slash));
        }
        // overwrite=true replaces an existing file at the path.
        JsonObject link = getJson("upload link", apiUri("/resources/upload", "path", diskPath(path), "overwrite", "true"));
        URI href = URI.create(stringValue(link, "href"));
        // Retries resend the body to the same href; the link is not asked for again.
        withTransientRetry("upload", attempt -> {
            HttpResponse<String> response = send("upload",
                    HttpRequest.newBuilder(href).timeout(REQUEST_TIMEOUT).PUT(body).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8), attempt);
            requireStatus(response, 201, 202);
            return null;
        });
    }

    private void transfer(String operation, String sourcePath, String targetPath) throws IOException {
        String target = fullPath(targetPath);
        // The target's parent folders are created first, just as upload does.
        int slash = target.lastIndexOf('/');
        if (slash > 0) {
            createFolders(target.substring(0, slash));
        }
        // The source travels as "from" and the target as "path"; overwrite=true replaces an
        // existing target.
        URI uri = apiUri("/resources/" + operation, "from", diskPath(fullPath(sourcePath)), "path", diskPath(target), "overwrite", "true");
        HttpResponse<String> response = withTransientRetry(operation, attempt -> send(operation,
                authorizedRequest(uri).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8), attempt));
        requireStatus(response, 201, 202);
        awaitOperation(response);
    }

    /**
     * A 202 answer means the disk finishes the work later; its status is read until it ends.
     */
    private void awaitOperation(HttpResponse<String> response) throws IOException {
        // Only 202 needs waiting; 201 and 204 answers are already done.
        if (response.statusCode() != 202) {
            return;
        }
        // The 202 body carries the href of the operation's status resource.
        URI status = URI.create(stringValue(parseJsonObject(response.body()), "href"));
        while (true) {
            // Each status read goes through getJson with authorization and retries; a state other
            // than success or failed waits 500 ms and is read again.
            String state = stringValue(getJson("operation status", status), "status");
            if ("success".equals(state)) {
                return;
            }
            if ("failed".equals(state)) {
                // A failed operation becomes an IOException with a fixed "operation failed"
                // detail.
                throw new IOException(Texts.string("cloud.error.no_access_detail", getDisplayName(), "operation failed"));
            }
            sleep(500);
        }
    }

    /**
     * Walks the folder page by page; subfolders are listed right after their own entry.
     */
    private void listFolder(String path, boolean recursive, List<StorageFileInfo> result) throws IOException {
        // Pages by offset: with total 250 and PAGE_SIZE 100, pages of 100, 100 and 50 bring offset
        // to 250 and the loop stops.
        int offset = 0;
        while (true) {
            JsonObject embedded = objectValue(resource(path, PAGE_SIZE, offset), "_embedded");
            // A path that is a file has no "_embedded", which gives an empty array and ends the
            // loop.
            JsonArray items = embedded != null && embedded.has("items") ? embedded.getAsJsonArray("items") : new JsonArray();
            for (JsonElement element : items) {
                JsonObject item = element.getAsJsonObject();
                boolean directory = "dir".equals(stringValue(item, "type"));
                // "disk:/SimpleWorldSync/w1/level.dat" becomes "SimpleWorldSync/w1/level.dat"
                // here, and relativePath turns it into "w1/level.dat".
                String itemPath = stripDiskPrefix(stringValue(item, "path"));
                String modified = stringValue(item, "modified");
                result.add(new StorageFileInfo(
                        relativePath(itemPath),
                        directory,
                        directory || !item.has("size") ? 0L : item.get("size").getAsLong(),
                        modified.isBlank() ? Instant.EPOCH : OffsetDateTime.parse(modified).toInstant(),
                        stringValue(item, "sha256"),
                        stringValue(item, "md5")
                ));
                // Depth first: a folder's contents follow its own entry, and each subfolder is
                // paged on its own.
                if (recursive && directory) {
                    listFolder(itemPath, true, result);
                }
            }
            offset += items.size();
            int total = embedded != null && embedded.has("total") ? embedded.get("total").getAsInt() : 0;
            // An empty page also stops the loop, so a missing total of 0 ends it after the first
            // page.
            if (items.size() == 0 || offset >= total) {
                return;
            }
        }
    }

    private JsonObject resource(String path, int limit, int offset) throws IOException {
        // limit and offset are always sent; 0 and 0 give one item's metadata without listing its
        // contents.
        return getJson("read metadata", apiUri("/resources", "path", diskPath(path), "limit", Integer.toString(limit), "offset", Integer.toString(offset)));
    }

    private JsonObject getJson(String operation, URI uri) throws IOException {
        // Every JSON GET is authorized and retried, and any status but 200 throws.
        return withTransientRetry(operation, attempt -> {
            HttpResponse<String> response = send(operation, authorizedRequest(uri).GET().build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8), attempt);
            requireStatus(response, 200);
            return parseJsonObject(response.body());
        });
    }

    private HttpResponse<String> postToken(String body) throws IOException, InterruptedException {
        // Token requests carry no Authorization header and run once, without the retry wrapper;
        // the log shows attempt 0.
        HttpRequest request = HttpRequest.newBuilder(URI.create(oauthUrl() + "/token"))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        return send("token", request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8), 0);
    }

    /**
     * The access token is refreshed when it is missing or lapses within 60 seconds.
     */
    private void ensureAccessToken() throws IOException, InterruptedException {
        SimpleWorldSyncConfig.CloudAccount account = account();
        // The token is kept only while it lapses more than 60 seconds ahead: with expiresAt 1000
        // and now 950, 1000 > 1010 fails and a refresh follows.
        if (account.accessToken != null && !account.accessToken.isBlank() && account.expiresAt > Instant.now().plusSeconds(60).getEpochSecond()) {
            return;
        }
        // Without a refresh token the user must sign in again; this IOException is not transient,
        // so no retry happens.
        if (account.refreshToken == null || account.refreshToken.isBlank()) {
            throw new IOException(Texts.string("cloud.error.token_expired"));
        }
        HttpResponse<String> response = postToken(form(
                "grant_type", "refresh_token",
                "refresh_token", account.refreshToken,
                "client_id", APPLICATION_CLIENT_ID
        ));
        // Any non-200 refresh gives the same expired-token message, and the response body is not
        // read.
        if (response.statusCode() != 200) {
            throw new IOException(Texts.string("cloud.error.token_expired"));
        }
        saveTokens(parseJsonObject(response.body()));
    }

    private void saveTokens(JsonObject json) {
        SimpleWorldSyncConfig.CloudAccount account = account();
        String accessToken = stringValue(json, "access_token");
        String refreshToken = stringValue(json, "refresh_token");
        // 3600 seconds is assumed when the answer has no expires_in.
        long expiresIn = json.has("expires_in") ? json.get("expires_in").getAsLong() : 3600L;
        // Blank fields keep the stored values, so a refresh answer without a refresh_token keeps
        // the old one.
        configManager.storeTokens(
                StorageType.YANDEX_DISK,
                accessToken.isBlank() ? account.accessToken : accessToken,
                refreshToken.isBlank() ? account.refreshToken : refreshToken,
                Instant.now().plusSeconds(expiresIn).getEpochSecond()
        );
        // New tokens mark access unverified on the account until checkAccess passes again.
        account.accessVerified = false;
    }

    private HttpRequest.Builder authorizedRequest(URI uri) throws IOException, InterruptedException {
        // The token check runs each time a request is built, inside the retry lambda, so every
        // retry checks it again.
        ensureAccessToken();
        // The disk API takes the token with the "OAuth" scheme, not "Bearer".
        return HttpRequest.newBuilder(uri)
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", "OAuth " + account().accessToken);
    }

    private <T> HttpResponse<T> send(String operation, HttpRequest request, HttpResponse.BodyHandler<T> handler, int attempt)
            throws IOException, InterruptedException {
        long started = System.nanoTime();
        // -1 when the request has no body or its length is unknown.
        long requestSize = request.bodyPublisher().map(HttpRequest.BodyPublisher::contentLength).orElse(-1L);
        try {
            HttpResponse<T> response = httpClient.send(request, handler);
            // Byte-array answers log their received length, others the sent size: a download logs
            // the bytes fetched, an upload the bytes sent.
            long size = response.body() instanceof byte[] bytes ? bytes.length : requestSize;
            YandexApiDebugLog.logRequest(operation, request.method(), request.uri(), response.statusCode(), size,
                    (System.nanoTime() - started) / 1_000_000L, attempt);
            return response;
        } catch (IOException exception) {
            // The failure is logged and rethrown unchanged, so a HttpTimeoutException still
            // reaches the retry rule.
            YandexApiDebugLog.logFailure(operation, request.method(), request.uri(), requestSize,
                    (System.nanoTime() - started) / 1_000_000L, attempt, exception);
            throw exception;
        }
    }

    private void requireStatus(HttpResponse<?> response, int... expected) throws IOException {
        for (int status : expected) {
            if (response.statusCode() == status) {
                return;
            }
        }
        String message = "HTTP " + response.statusCode();
        // The detail is the first non-blank of description, message and error; a body that is not
        // a JSON object is used as is, and an empty body leaves for example "HTTP 503".
        if (response.body() instanceof String body && !body.isBlank()) {
            try {
                JsonObject json = parseJsonObject(body);
                String detail = firstPresent(stringValue(json, "description"), stringValue(json, "message"), stringValue(json, "error"));
                message = detail.isBlank() ? message : detail;
            } catch (RuntimeException ignored) {
                message = body;
            }
        }
        throw new YandexApiException(response.statusCode(), message);
    }

    /**
     * Retries 423, 429, 5xx gateway answers and timeouts, with the delays above. The attempt number
     * goes to the request log as its retry count.
     */
    private <T> T withTransientRetry(String operation, YandexRequest<T> request) throws IOException {
        // attempt runs from 0; at 4 it equals the delays' length, so five tries are made with at
        // most 8.5 seconds of waiting between them.
        for (int attempt = 0; ; attempt++) {
            try {
                return request.run(attempt);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IOException(Texts.string("cloud.error.operation_interrupted", getDisplayName(), operation), exception);
            } catch (IOException exception) {
                if (!isTransientError(exception) || attempt == TRANSIENT_RETRY_DELAYS_MILLIS.length) {
                    throw exception;
                }
                SimpleWorldSyncClient.LOGGER.warn("Temporary Yandex Disk error during {}: {}. Retrying in {} ms.",
                        operation, safeMessage(exception), TRANSIENT_RETRY_DELAYS_MILLIS[attempt]);
                sleep(TRANSIENT_RETRY_DELAYS_MILLIS[attempt]);
            }
        }
    }

    private boolean isTransientError(IOException exception) {
        if (exception instanceof YandexApiException apiException) {
            int status = apiException.statusCode();
            // 423 locked, 429 too many requests, and 500, 502, 503 and 504 count as temporary;
            // every other status fails at once.
            return status == 423 || status == 429 || status == 500 || status == 502 || status == 503 || status == 504;
        }
        // HttpConnectTimeoutException extends HttpTimeoutException, so connect and response
        // timeouts are both retried, while other connection errors are not.
        return exception instanceof HttpTimeoutException;
    }

    private void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            // An interrupted wait ends the operation as an IOException with the flag set again.
            throw new IOException(Texts.string("cloud.error.operation_interrupted", getDisplayName(), "wait"), exception);
        }
    }

    private String friendlyError(IOException exception) {
        // 401 means the token was refused, so the text asks for a new sign-in.
        if (exception instanceof YandexApiException apiException && apiException.statusCode() == 401) {
            return Texts.string("cloud.error.token_expired");
        }
        if (exception instanceof YandexApiException apiException && apiException.statusCode() == 404) {
            return Texts.string("cloud.error.file_or_folder_not_found", getDisplayName());
        }
        return Texts.string("cloud.error.no_access_detail", getDisplayName(), safeMessage(exception));
    }

    /**
     * "w1/level.dat" becomes "SimpleWorldSync/w1/level.dat"; "" is the remote folder itself.
     */
    private String fullPath(String remotePath) {
        // Trimming makes "/SimpleWorldSync/" and "SimpleWorldSync" the same root, and backslashes
        // in the given path become slashes.
        String root = trimSlashes(remoteFolder());
        String relative = trimSlashes(remotePath == null ? "" : remotePath.replace('\\', '/'));
        return relative.isEmpty() ? root : root + "/" + relative;
    }

    private String relativePath(String fullPath) {
        String root = trimSlashes(remoteFolder());
        // A path outside the root comes back unchanged, and the root itself becomes "".
        return fullPath.equals(root) ? "" : fullPath.startsWith(root + "/") ? fullPath.substring(root.length() + 1) : fullPath;
    }

    private static String trimSlashes(String path) {
        // Whitespace is trimmed first, then every leading and trailing slash.
        String value = path.trim();
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    private static String diskPath(String fullPath) {
        return "disk:/" + fullPath;
    }

    private static String stripDiskPrefix(String path) {
        // "disk:/a/b" becomes "a/b"; a path without the prefix is only trimmed.
        return trimSlashes(path.startsWith("disk:") ? path.substring("disk:".length()) : path);
    }

    private static URI apiUri(String endpoint, String... query) {
        // URLEncoder writes a space as '+', which the disk API would keep literally, so "My World"
        // is sent as "My%20World"; a real plus is already encoded as %2B.
        return URI.create(diskApiUrl() + endpoint + "?" + form(query).replace("+", "%20"));
    }

    private static String form(String... keyValues) {
        List<String> parts = new ArrayList<>();
        // Arguments are read in key and value pairs; a trailing key without a value is dropped.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            parts.add(URLEncoder.encode(keyValues[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        return String.join("&", parts);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // PKCE S256 challenge: base64url(SHA-256(verifier)) without padding.
    private static String codeChallenge(String codeVerifier) {
        try {
            // The verifier is base64url text, so its ASCII bytes are hashed.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    private static JsonObject parseJsonObject(String body) {
        // A blank body, as in a 204 answer, gives an empty object; a JSON body that is not an
        // object throws IllegalStateException.
        return body == null || body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static JsonObject objectValue(JsonObject object, String name) {
        // null when the member is missing or is not an object, so callers pass it on and
        // stringValue answers "".
        return object != null && object.has(name) && object.get(name).isJsonObject() ? object.getAsJsonObject(name) : null;
    }

    private static String stringValue(JsonObject object, String name) {
        // Missing, null or non-primitive members give "", so callers test with isBlank and never
        // for null.
        if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive()) {
            return "";
        }
        return object.get(name).getAsString();
    }

    private static String firstPresent(String first, String second, String fallback) {
        return !first.isBlank() ? first : !second.isBlank() ? second : fallback;
    }

    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    private SimpleWorldSyncConfig.CloudAccount account() {
        return configManager.getConfig().yandex;
    }

    @FunctionalInterface
    private interface YandexRequest<T> {
        /**
         * The attempt number is passed through so send can log it.
         */
        T run(int attempt) throws IOException, InterruptedException;
    }

    /**
     * Carries the HTTP status, so the not-found and retry rules read the code, not the text.
     */
    private static final class YandexApiException extends IOException {
        private final int statusCode;

        private YandexApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        private int statusCode() {
            return statusCode;
        }
    }
}
