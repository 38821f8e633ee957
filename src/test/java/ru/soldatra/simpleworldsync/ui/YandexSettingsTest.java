/*
 * Runs each test against a YandexStandIn server whose address is handed to the GameHost as a
 * system property, so the mod's Yandex Disk calls reach it. Sign-in follows the browser flow: the
 * host prints the page address, codeFromBrowser fetches that page and reads the code, and the test
 * types the code into the mod's field. The tests cover sign-in with empty, wrong and right codes
 * and sign-out, Use storage writing the config and the API log, and the hidden debug settings with
 * their saved toggle.
 */
package ru.soldatra.simpleworldsync.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.soldatra.simpleworldsync.GameHost;
import standin.yandex.YandexStandIn;

class YandexSettingsTest {
    @TempDir
    Path gameDir;
    @TempDir
    Path yandexData;
    private YandexStandIn yandex;

    /**
     * A new server for each test, with its data in that test's own temporary folder.
     */
    @BeforeEach
    void startYandex() throws Exception {
        yandex = YandexStandIn.start(0, yandexData);
    }

    @AfterEach
    void stopYandex() {
        yandex.stop();
    }

    private GameHost host() throws Exception {
        return new GameHost(gameDir, "-Dsimpleworldsync.yandex.baseUrl=" + yandex.baseUrl());
    }

    /** Opens the sign-in page the host printed and reads the code it shows, as a player would. */
    static String codeFromBrowser(String output) throws Exception {
        // The address is everything after the marker up to the first whitespace; the assertion
        // message shows the whole output when it is missing.
        Matcher address = Pattern.compile("opened in browser: (\\S+)").matcher(output);
        assertTrue(address.find(), output);
        String page = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(address.group(1))).build(), HttpResponse.BodyHandlers.ofString())
                .body();
        // The first run of digits after code= is taken: a page with code=4711 gives 4711.
        Matcher code = Pattern.compile("code=(\\d+)").matcher(page);
        assertTrue(code.find(), page);
        return code.group(1);
    }

    @Test
    void signInWithThePastedCodeShowsTheAccountAndSignOutClearsIt() throws Exception {
        try (GameHost host = host()) {
            String code = codeFromBrowser(host.send("modmenu", "click Yandex Disk", "click Sign in with Yandex", "wait"));

            String empty = host.send("click Confirm");
            assertTrue(empty.contains("Paste the code from the browser first"), empty);
            String wrong = host.send("type 2 wrong", "click Confirm", "wait");
            assertTrue(wrong.contains("Yandex Disk did not issue a token"), wrong);
            // A refused code stays in field 2 for the player to correct.
            assertTrue(wrong.contains("[2] field Authorization code: \"wrong\""), wrong);

            String signedIn = host.send("type 2 " + code, "click Confirm", "wait");
            assertTrue(signedIn.contains("Signed in. Yandex Disk can write, read and delete files"), signedIn);
            assertTrue(signedIn.contains("  player\n") && signedIn.contains("  SimpleWorldSync\n"), signedIn);

            String signedOut = host.send("click Sign out");
            assertTrue(signedOut.contains("Not signed in") && !signedOut.contains("  player\n"), signedOut);
        }
    }

    @Test
    void useStorageChecksAccessThenRecordsYandexDisk() throws Exception {
        try (GameHost host = host()) {
            String code = codeFromBrowser(host.send("modmenu", "click Yandex Disk", "click Sign in with Yandex", "wait"));
            host.send("type 2 " + code, "click Confirm", "wait");
            String used = host.send("click Use storage", "wait");
            assertTrue(used.contains("Yandex Disk is now used for sync"), used);
        }
        // Read after the host has closed; the check expects the key and the value with one space
        // after the colon.
        assertTrue(Files.readString(gameDir.resolve("config/simpleworldsync.json")).contains("\"storageType\": \"YANDEX_DISK\""));
        String log = Files.readString(gameDir.resolve("home/SimpleWorldSync/yandex-api-debug.log"));
        // The log must show a successful token POST and a successful upload PUT.
        assertTrue(log.contains("operation=\"token\" method=POST status=200"), log);
        assertTrue(log.contains("operation=\"upload\" method=PUT status=201"), log);
    }

    @Test
    void tenTitleClicksUnlockTheDebugSettingsWhoseToggleIsSaved() throws Exception {
        try (GameHost host = host()) {
            host.send("modmenu", "click Yandex Disk");
            String clicks = "";
            // 427 is half of Minecraft.GUI_WIDTH (854), the horizontal centre where the title is
            // clicked; nine clicks must not show the gear yet.
            for (int i = 0; i < 9; i++) {
                clicks = host.send("clickat 427 48");
            }
            assertFalse(clicks.contains("⚙"), clicks);
            // The tenth click adds the gear as widget 6.
            assertTrue(host.send("clickat 427 48").contains("[6] button ⚙"));

            String debug = host.send("click 6");
            assertTrue(debug.contains("  Yandex Debug\n  Debug settings of the Yandex Disk storage\n"), debug);
            assertTrue(debug.contains("[1] button [ ] Show Yandex API log in progress"), debug);
            assertTrue(host.send("click 1").contains("[1] button [x] Show Yandex API log in progress"));
            String opened = host.send("click Open log folder");
            // The folder is reported through the browser opener as the log folder's file URI.
            assertTrue(opened.contains("opened in browser: " + gameDir.resolve("home/SimpleWorldSync").toUri()), opened);
        }
        // A new host on the same folder: ten clicks unlock the settings again, and the toggle must
        // come back from saved settings.
        try (GameHost host = host()) {
            host.send("modmenu", "click Yandex Disk");
            for (int i = 0; i < 10; i++) {
                host.send("clickat 427 48");
            }
            assertTrue(host.send("click 6").contains("[x] Show Yandex API log in progress"));
        }
    }
}
