/*
 * Tests YandexDiskStorageProvider against a YandexStandIn server started on a free port for each
 * test, reached through the BASE_URL_PROPERTY system property. Sign-in requests a browser-code
 * session, fetches its page and exchanges the code found there. The tests cover a refused unknown
 * token, a code tied to its verifier, missing items read as absence, listings spanning many
 * entries, refresh of an expired token, and a retry after a 503 from a plain HttpServer.
 */
package ru.soldatra.simpleworldsync.service.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.soldatra.simpleworldsync.config.ConfigManager;
import ru.soldatra.simpleworldsync.config.StorageType;
import standin.yandex.YandexStandIn;

class YandexDiskStorageProviderTest {
    @TempDir
    Path configDir;
    @TempDir
    Path yandexData;
    private YandexStandIn yandex;

    @BeforeEach
    void startYandex() throws Exception {
        yandex = YandexStandIn.start(0, yandexData);
        // The provider takes its base address from this property, so it is set before any provider
        // is made and cleared after each test so later tests start clean.
        System.setProperty(YandexDiskStorageProvider.BASE_URL_PROPERTY, yandex.baseUrl());
    }

    @AfterEach
    void stopYandex() {
        yandex.stop();
        System.clearProperty(YandexDiskStorageProvider.BASE_URL_PROPERTY);
    }

    /**
     * Opens the session's browser URL as a plain GET, takes the code digits from the page and
     * exchanges them, leaving the tokens in the returned ConfigManager.
     */
    private ConfigManager signedIn() throws Exception {
        ConfigManager configManager = new ConfigManager(configDir);
        YandexDiskStorageProvider provider = new YandexDiskStorageProvider(configManager);
        BrowserCodeAuthorizationSession session = provider.requestBrowserCodeSession();
        String page = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(session.browserUrl())).build(), HttpResponse.BodyHandlers.ofString())
                .body();
        // The greedy pattern keeps the digits after the last code= in the page; if nothing
        // matches, the whole page is passed on unchanged.
        assertTrue(provider.exchangeBrowserCode(session, page.replaceAll("(?s).*code=(\\d+).*", "$1")).success());
        return configManager;
    }

    @Test
    void anUnknownTokenIsRefusedAsAnExpiredSignIn() {
        ConfigManager configManager = new ConfigManager(configDir);
        // A token the server does not know, even with an expiry an hour ahead, must be reported as
        // token_expired and leave accessVerified false.
        configManager.storeTokens(StorageType.YANDEX_DISK, "made-up", "", Instant.now().plusSeconds(3600).getEpochSecond());
        StorageStatus status = new YandexDiskStorageProvider(configManager).checkAccess();
        assertFalse(status.success());
        assertTrue(status.message().endsWith("cloud.error.token_expired"), status.message());
        assertFalse(configManager.getConfig().yandex.accessVerified);
    }

    @Test
    void aCodeIsBoundToItsVerifier() throws Exception {
        YandexDiskStorageProvider provider = new YandexDiskStorageProvider(new ConfigManager(configDir));
        BrowserCodeAuthorizationSession session = provider.requestBrowserCodeSession();
        String page = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(session.browserUrl())).build(), HttpResponse.BodyHandlers.ofString())
                .body();
        // Same URL and redirect but another verifier: the exchange must fail and leave the
        // provider unauthorized.
        BrowserCodeAuthorizationSession other = new BrowserCodeAuthorizationSession(session.browserUrl(), "another-verifier", session.redirectUri());
        assertFalse(provider.exchangeBrowserCode(other, page.replaceAll("(?s).*code=(\\d+).*", "$1")).success());
        assertFalse(provider.isAuthorized());
    }

    @Test
    void missingItemsAreNotErrors() throws Exception {
        // On a fresh account nothing exists: exists is false, the manifest is empty, listing gives
        // no entries and deleting a missing folder does not throw.
        YandexDiskStorageProvider provider = new YandexDiskStorageProvider(signedIn());
        assertTrue(provider.checkAccess().success());
        assertFalse(provider.exists("World1/level.dat"));
        assertEquals(Optional.empty(), provider.readManifestFile("World1/manifest.json"));
        assertEquals(0, provider.listFiles("World1", true).size());
        provider.delete("World1");

        provider.writeFile("World1/region/r.0.0.mca", "chunk".getBytes(StandardCharsets.UTF_8));
        // After the move the old path is gone and the new one reports 5 bytes, the length of
        // chunk.
        provider.move("World1/region/r.0.0.mca", "World1/region/r.1.0.mca");
        assertFalse(provider.exists("World1/region/r.0.0.mca"));
        assertEquals(5, provider.fileSize("World1/region/r.1.0.mca"));
    }

    @Test
    void listingReadsEveryPage() throws Exception {
        YandexDiskStorageProvider provider = new YandexDiskStorageProvider(signedIn());
        // Files are written straight into the server's data under player/SimpleWorldSync, which
        // the provider sees as its World1 folder.
        Path folder = Files.createDirectories(yandexData.resolve("player/SimpleWorldSync/World1/region"));
        for (int i = 0; i < 230; i++) {
            Files.writeString(folder.resolve("r." + i + ".mca"), "x");
        }
        // 230 files plus the region folder give 231 recursive entries; the counts only come out
        // right if the provider reads every page the server returns.
        assertEquals(231, provider.listFiles("World1", true).size());
        assertEquals(230, provider.listFiles("World1/region", false).stream().filter(info -> info.path().startsWith("World1/region/r.")).count());
    }

    @Test
    void anExpiredAccessTokenIsRefreshed() throws Exception {
        ConfigManager configManager = signedIn();
        String first = configManager.getConfig().yandex.accessToken;
        // Setting expiresAt to 0 marks the token as expired, so the next request must first
        // refresh it and store a different access token.
        configManager.getConfig().yandex.expiresAt = 0L;
        assertFalse(new YandexDiskStorageProvider(configManager).exists("World1"));
        assertNotEquals(first, configManager.getConfig().yandex.accessToken);
    }

    @Test
    void aTransientAnswerIsRetried() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/v1/disk/resources", exchange -> {
            byte[] body = "{\"type\":\"file\",\"path\":\"disk:/SimpleWorldSync/a\"}".getBytes(StandardCharsets.UTF_8);
            // The first call answers 503 and later ones 200 with a file item, so exists is true
            // only after a retry, and the counter shows exactly two calls.
            exchange.sendResponseHeaders(calls.incrementAndGet() == 1 ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busy.start();
        try {
            System.setProperty(YandexDiskStorageProvider.BASE_URL_PROPERTY, "http://127.0.0.1:" + busy.getAddress().getPort());
            ConfigManager configManager = new ConfigManager(configDir);
            configManager.storeTokens(StorageType.YANDEX_DISK, "token", "", Instant.now().plusSeconds(3600).getEpochSecond());
            assertTrue(new YandexDiskStorageProvider(configManager).exists("a"));
            assertEquals(2, calls.get());
        } finally {
            busy.stop(0);
        }
    }
}
