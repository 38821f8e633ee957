/*
 * Appends a plain-text trace of Yandex API calls to a file under the user's Documents folder, or
 * the home folder, and keeps a one-line summary of the latest call in memory. beginOperation
 * clears the summary and writes a blank line and a header; each logRequest or logFailure then
 * appends one line and replaces the summary, so lastSummary reflects only the last call made.
 * Write failures are logged and swallowed, so logging never interrupts the caller. Text fields are
 * flattened to one line, and URLs lose their query and fragment before being written.
 */
package ru.soldatra.simpleworldsync.service.storage;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;

public final class YandexApiDebugLog {
    /**
     * Resolved once at class load: Documents under user.home if it exists, else the home folder
     * itself, or "." when user.home is unset.
     */
    private static final Path LOG_DIRECTORY = documentsDirectory().resolve("SimpleWorldSync");
    private static final Path LOG_FILE = LOG_DIRECTORY.resolve("yandex-api-debug.log");
    /**
     * Each set replaces the whole string atomically, so lastSummary never sees a half-built value.
     */
    private static final AtomicReference<String> LAST_SUMMARY = new AtomicReference<>("");

    private YandexApiDebugLog() {
    }

    public static void beginOperation(String operation, String worldName) {
        LAST_SUMMARY.set("");
        writeLine("");
        writeLine("=== " + Instant.now() + " " + safe(operation) + " world=\"" + safe(worldName) + "\" ===");
    }

    public static void logRequest(
            String operation,
            String method,
            URI url,
            int statusCode,
            long sizeBytes,
            long elapsedMillis,
            int retryCount
    ) {
        // A status code of zero or below is shown as "ERROR".
        String status = statusCode > 0 ? Integer.toString(statusCode) : "ERROR";
        // Negative elapsed time and retry count are clamped to 0; for example GET, 200, 350 ms, 0
        // retries and 1536 bytes give "Yandex API GET 200 350 ms retry=0 size=1.5 KB".
        String summary = "Yandex API " + safe(method) + " " + status + " " + Math.max(0L, elapsedMillis)
                + " ms retry=" + Math.max(0, retryCount) + " size=" + formatBytes(sizeBytes);
        LAST_SUMMARY.set(summary);
        writeLine(Instant.now()
                + " operation=\"" + safe(operation) + "\""
                + " method=" + safe(method)
                + " status=" + status
                + " sizeBytes=" + sizeBytes
                + " elapsedMs=" + Math.max(0L, elapsedMillis)
                + " retryCount=" + Math.max(0, retryCount)
                + " url=\"" + safeUrl(url) + "\"");
    }

    public static void logFailure(
            String operation,
            String method,
            URI url,
            long sizeBytes,
            long elapsedMillis,
            int retryCount,
            Throwable exception
    ) {
        // A null exception is written as "unknown".
        String error = exception == null
                ? "unknown"
                : exception.getClass().getSimpleName() + ": " + safe(exception.getMessage());
        LAST_SUMMARY.set("Yandex API " + safe(method) + " ERROR " + Math.max(0L, elapsedMillis)
                + " ms retry=" + Math.max(0, retryCount)
                + " size=" + formatBytes(sizeBytes));
        writeLine(Instant.now()
                + " operation=\"" + safe(operation) + "\""
                + " method=" + safe(method)
                + " status=ERROR"
                + " sizeBytes=" + sizeBytes
                + " elapsedMs=" + Math.max(0L, elapsedMillis)
                + " retryCount=" + Math.max(0, retryCount)
                + " error=\"" + error + "\""
                + " url=\"" + safeUrl(url) + "\"");
    }

    public static String lastSummary() {
        return LAST_SUMMARY.get();
    }

    public static Path logFile() {
        return LOG_FILE;
    }

    public static Path logDirectory() {
        return LOG_DIRECTORY;
    }

    private static void writeLine(String line) {
        try {
            // The directory is recreated before every write, so logging continues even if it was
            // removed meanwhile.
            Files.createDirectories(LOG_DIRECTORY);
            // CREATE with APPEND opens the file, adds one line and closes it on each call.
            Files.writeString(
                    LOG_FILE,
                    line + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Could not write Yandex API debug log to {}", LOG_FILE, exception);
        }
    }

    private static Path documentsDirectory() {
        String userHome = System.getProperty("user.home", ".");
        Path documents = Path.of(userHome, "Documents");
        return Files.exists(documents) ? documents : Path.of(userHome);
    }

    /**
     * Divides by 1024 up to GB; bytes and values of 100 or more get no decimals, others one.
     * Examples: 512 gives "512 B", 1536 gives "1.5 KB", 150 MiB gives "150 MB", a negative value
     * gives "-".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 0L) {
            return "-";
        }
        String[] units = {"B", "KB", "MB", "GB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }
        if (unit == 0 || value >= 100.0) {
            return String.format(Locale.ROOT, "%.0f %s", value, units[unit]);
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    private static String safe(String value) {
        // CR and LF become spaces so each entry stays on one log line.
        return value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
    }

    private static String safeUrl(URI url) {
        if (url == null) {
            return "";
        }
        String authority = url.getRawAuthority();
        String path = url.getRawPath();
        return safe(url.getScheme() + "://" + (authority == null ? "" : authority) + (path == null ? "" : path));
    }
}
