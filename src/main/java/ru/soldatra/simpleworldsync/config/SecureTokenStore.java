/*
 * Stores OAuth token pairs per StorageType as JSON through one backend, chosen once from the
 * operating system name. On Windows each entry is encrypted with DPAPI and kept in a single JSON
 * vault file. On Linux, secret-tool and kwallet-query are used if present, ahead of an in-memory
 * map, and FallbackBackend tries them in that order. Other platforms keep tokens in memory for the
 * game session only. load, save and delete turn the StorageType into a lowercase key and convert
 * TokenCredentials to and from JSON, while the command-line backends go through runCommand.
 */
package ru.soldatra.simpleworldsync.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jna.platform.win32.Crypt32Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;

final class SecureTokenStore {
    private static final Gson GSON = new Gson();
    private static final String SERVICE = "simple-world-sync";
    private static final String LABEL = "Simple World Sync OAuth";
    /**
     * Upper bound for each runCommand wait; a command that runs longer is killed and reported as
     * an IOException.
     */
    private static final int COMMAND_TIMEOUT_SECONDS = 15;

    private final Backend backend;

    SecureTokenStore(Path configDirectory) {
        backend = createBackend(configDirectory);
    }

    Optional<TokenCredentials> load(StorageType provider) throws IOException {
        // Stored text that Gson cannot parse decodes to empty credentials instead of failing,
        // while errors from the backend itself still propagate.
        return backend.load(key(provider)).map(SecureTokenStore::decode);
    }

    void save(StorageType provider, TokenCredentials credentials) throws IOException {
        // Credentials whose tokens are both blank are removed rather than stored, so a later load
        // returns empty instead of a blank object.
        if (!credentials.hasTokens()) {
            delete(provider);
            return;
        }
        backend.save(key(provider), GSON.toJson(credentials));
    }

    void delete(StorageType provider) throws IOException {
        backend.delete(key(provider));
    }

    String backendName() {
        return backend.name();
    }

    private static Backend createBackend(Path configDirectory) {
        String platform = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Matching is by substring of the lowercased os.name; if the property is missing it
        // becomes "", which falls through to session memory labelled "unknown".
        if (platform.contains("win")) {
            return new WindowsDpapiBackend(configDirectory.resolve("simpleworldsync-credentials.dat"));
        }
        if (platform.contains("linux")) {
            // The list order is the priority order, and the session backend is always added last,
            // so save always has a final target.
            List<Backend> linuxBackends = new ArrayList<>();
            if (commandAvailable("secret-tool")) {
                linuxBackends.add(new SecretToolBackend());
            }
            if (commandAvailable("kwallet-query")) {
                linuxBackends.add(new KWalletBackend());
            }
            linuxBackends.add(new SessionBackend(platform));
            return new FallbackBackend(linuxBackends);
        }
        return new SessionBackend(platform.isBlank() ? "unknown" : platform);
    }

    private static String key(StorageType provider) {
        // A null provider is treated as LOCAL, so both give the key "local".
        return StorageType.safe(provider).name().toLowerCase(Locale.ROOT);
    }

    private static TokenCredentials decode(String json) {
        try {
            // Gson returns null for empty input, and absent fields arrive as null. normalized
            // turns both into blank tokens and clamps a negative expiry to 0.
            TokenCredentials credentials = GSON.fromJson(json, TokenCredentials.class);
            return credentials == null ? TokenCredentials.empty() : credentials.normalized();
        } catch (RuntimeException exception) {
            return TokenCredentials.empty();
        }
    }

    private static boolean commandAvailable(String command) {
        try {
            // Availability only means the process could start: its exit code and output are
            // ignored, and a run killed after 3 seconds still counts as available. An IOException
            // from start means the command is absent.
            Process process = new ProcessBuilder(command, "--help").redirectErrorStream(true).start();
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            return true;
        } catch (IOException exception) {
            return false;
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    record TokenCredentials(String accessToken, String refreshToken, long expiresAt) {
        static TokenCredentials empty() {
            return new TokenCredentials("", "", 0L);
        }

        TokenCredentials normalized() {
            return new TokenCredentials(
                    accessToken == null ? "" : accessToken,
                    refreshToken == null ? "" : refreshToken,
                    Math.max(0L, expiresAt)
            );
        }

        /**
         * True when at least one token has non-whitespace text; for example, ("", "r", 0) counts,
         * but (" ", null, 5) does not.
         */
        boolean hasTokens() {
            return (accessToken != null && !accessToken.isBlank())
                    || (refreshToken != null && !refreshToken.isBlank());
        }
    }

    /**
     * Backends hold opaque JSON strings keyed by provider key. load returns empty when nothing is
     * stored and throws IOException when the store itself fails.
     */
    private interface Backend {
        Optional<String> load(String provider) throws IOException;

        void save(String provider, String jsonValue) throws IOException;

        void delete(String provider) throws IOException;

        String name();
    }

    /**
     * The vault file maps each provider key to Base64 of DPAPI-encrypted JSON. Each public method
     * is synchronized, so read-modify-write cycles on one backend do not interleave.
     */
    private static final class WindowsDpapiBackend implements Backend {
        private final Path vaultPath;

        private WindowsDpapiBackend(Path vaultPath) {
            this.vaultPath = vaultPath;
        }

        @Override
        public synchronized Optional<String> load(String provider) throws IOException {
            JsonObject vault = readVault();
            if (!vault.has(provider) || vault.get(provider).isJsonNull()) {
                return Optional.empty();
            }
            try {
                byte[] encrypted = Base64.getDecoder().decode(vault.get(provider).getAsString());
                // A blob that cannot be decrypted, such as one written under another Windows
                // account, is rethrown as IOException rather than treated as missing.
                byte[] decrypted = Crypt32Util.cryptUnprotectData(encrypted);
                return Optional.of(new String(decrypted, StandardCharsets.UTF_8));
            } catch (RuntimeException exception) {
                throw new IOException("Windows could not decrypt saved Simple World Sync credentials", exception);
            }
        }

        @Override
        public synchronized void save(String provider, String jsonValue) throws IOException {
            try {
                // Encryption happens before the vault is read, so a failure leaves the file
                // untouched. Other providers' entries survive because the whole object is re-read
                // and rewritten.
                byte[] encrypted = Crypt32Util.cryptProtectData(jsonValue.getBytes(StandardCharsets.UTF_8));
                JsonObject vault = readVault();
                vault.addProperty(provider, Base64.getEncoder().encodeToString(encrypted));
                writeVault(vault);
            } catch (RuntimeException exception) {
                throw new IOException("Windows could not protect Simple World Sync credentials", exception);
            }
        }

        @Override
        public synchronized void delete(String provider) throws IOException {
            JsonObject vault = readVault();
            // The file is rewritten only when the key was present, so deleting a missing entry
            // never creates the vault.
            if (vault.remove(provider) != null) {
                writeVault(vault);
            }
        }

        @Override
        public String name() {
            return "Windows DPAPI";
        }

        private JsonObject readVault() throws IOException {
            // A missing file counts as an empty vault; unparseable content or a top level that is
            // not an object becomes an IOException.
            if (!Files.exists(vaultPath)) {
                return new JsonObject();
            }
            try {
                return JsonParser.parseString(Files.readString(vaultPath, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException exception) {
                throw new IOException("Simple World Sync credential vault is damaged", exception);
            }
        }

        private void writeVault(JsonObject vault) throws IOException {
            // The whole file is replaced on each write, and parent directories are created first
            // in case the config directory does not exist yet.
            Files.createDirectories(vaultPath.getParent());
            Files.writeString(
                    vaultPath,
                    GSON.toJson(vault),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
        }
    }

    private static final class SecretToolBackend implements Backend {
        @Override
        public Optional<String> load(String provider) throws IOException {
            // Looks the entry up by its service and provider attributes. A non-zero exit or blank
            // output means nothing is stored, and trailing whitespace from the tool is stripped.
            CommandResult result = runCommand(
                    List.of("secret-tool", "lookup", "service", SERVICE, "provider", provider),
                    null
            );
            if (result.exitCode() == 0 && !result.output().isBlank()) {
                return Optional.of(result.output().stripTrailing());
            }
            return Optional.empty();
        }

        @Override
        public void save(String provider, String jsonValue) throws IOException {
            // The secret is passed on stdin ending with a line separator, never as an argument,
            // and any non-zero exit fails the save.
            requireSuccess(runCommand(
                    List.of("secret-tool", "store", "--label=" + LABEL, "service", SERVICE, "provider", provider),
                    jsonValue + System.lineSeparator()
            ), "Secret Service could not save Simple World Sync credentials");
        }

        @Override
        public void delete(String provider) throws IOException {
            CommandResult result = runCommand(
                    List.of("secret-tool", "clear", "service", SERVICE, "provider", provider),
                    null
            );
            // A non-zero exit is an error only if the tool printed something; a silent non-zero
            // exit is ignored.
            if (result.exitCode() != 0 && !result.output().isBlank()) {
                throw new IOException("Secret Service could not delete Simple World Sync credentials");
            }
        }

        @Override
        public String name() {
            return "Secret Service";
        }
    }

    private static final class KWalletBackend implements Backend {
        /**
         * Every operation tries the wallets in this order. Entries are named service.provider, for
         * example simple-world-sync.local.
         */
        private static final List<String> WALLETS = List.of("kdewallet", "kdewallet5");

        @Override
        public Optional<String> load(String provider) throws IOException {
            // Reading stops at the first wallet with non-blank output. A command failure in one
            // wallet is remembered and thrown only if no wallet produced a value.
            IOException lastFailure = null;
            for (String wallet : WALLETS) {
                try {
                    CommandResult result = runCommand(
                            List.of("kwallet-query", "-r", entryName(provider), wallet),
                            null
                    );
                    if (result.exitCode() == 0 && !result.output().isBlank()) {
                        return Optional.of(result.output().stripTrailing());
                    }
                } catch (IOException exception) {
                    lastFailure = exception;
                }
            }
            if (lastFailure != null) {
                throw lastFailure;
            }
            return Optional.empty();
        }

        @Override
        public void save(String provider, String jsonValue) throws IOException {
            // The write goes to the first wallet that exits 0; if both fail, the last rejection or
            // command failure is thrown.
            IOException lastFailure = null;
            for (String wallet : WALLETS) {
                try {
                    CommandResult result = runCommand(
                            List.of("kwallet-query", "-w", entryName(provider), wallet),
                            jsonValue + System.lineSeparator()
                    );
                    if (result.exitCode() == 0) {
                        return;
                    }
                    lastFailure = new IOException("KWallet rejected the credential write");
                } catch (IOException exception) {
                    lastFailure = exception;
                }
            }
            throw lastFailure == null ? new IOException("KWallet is unavailable") : lastFailure;
        }

        @Override
        public void delete(String provider) throws IOException {
            // Stops after the first wallet that deletes with exit 0. If every wallet exits
            // non-zero the call returns silently, but a command that cannot start or times out
            // propagates at once.
            for (String wallet : WALLETS) {
                CommandResult result = runCommand(
                        List.of("kwallet-query", "-d", entryName(provider), wallet),
                        null
                );
                if (result.exitCode() == 0) {
                    return;
                }
            }
        }

        @Override
        public String name() {
            return "KWallet";
        }

        private String entryName(String provider) {
            return SERVICE + "." + provider;
        }
    }

    private static final class FallbackBackend implements Backend {
        private final List<Backend> backends;

        private FallbackBackend(List<Backend> backends) {
            // The copy is immutable, and its order sets the priority for load and save.
            this.backends = List.copyOf(backends);
        }

        @Override
        public Optional<String> load(String provider) throws IOException {
            IOException failure = null;
            // A backend counts as readable when its load returns without throwing, even if empty,
            // and the last failure is thrown only when none could be read. In the Linux chain the
            // session map never throws, so this ends in a value or empty.
            boolean readableBackendExists = false;
            for (Backend backend : backends) {
                try {
                    Optional<String> value = backend.load(provider);
                    readableBackendExists = true;
                    if (value.isPresent()) {
                        return value;
                    }
                } catch (IOException exception) {
                    failure = exception;
                }
            }
            if (!readableBackendExists && failure != null) {
                throw failure;
            }
            return Optional.empty();
        }

        @Override
        public void save(String provider, String jsonValue) throws IOException {
            IOException failure = null;
            for (Backend backend : backends) {
                try {
                    // Save stops at the first backend that succeeds, so lower-priority stores are
                    // not written. Each failure is logged before trying the next one.
                    backend.save(provider, jsonValue);
                    return;
                } catch (IOException exception) {
                    failure = exception;
                    SimpleWorldSyncClient.LOGGER.warn(
                            "Could not save OAuth credentials using {}. Trying the next secure backend: {}",
                            backend.name(),
                            exception.getMessage()
                    );
                }
            }
            throw failure == null ? new IOException("No Linux credential store is available") : failure;
        }

        @Override
        public void delete(String provider) throws IOException {
            IOException failure = null;
            // Delete runs on every backend so copies in lower-priority stores are removed too, and
            // it throws only when none succeeded.
            boolean deleted = false;
            for (Backend backend : backends) {
                try {
                    backend.delete(provider);
                    deleted = true;
                } catch (IOException exception) {
                    failure = exception;
                }
            }
            if (!deleted && failure != null) {
                throw failure;
            }
        }

        @Override
        public String name() {
            // Joins the names in priority order, for example "Secret Service / session memory
            // (linux)" when only secret-tool was found.
            return backends.stream().map(Backend::name).reduce((left, right) -> left + " / " + right)
                    .orElse("Linux keyring");
        }
    }

    private static final class SessionBackend implements Backend {
        private final String platform;
        /**
         * Lives only in this object, so tokens disappear when the game exits; the concurrent map
         * allows calls from several threads.
         */
        private final Map<String, String> credentials = new ConcurrentHashMap<>();

        private SessionBackend(String platform) {
            this.platform = platform;
        }

        @Override
        public Optional<String> load(String provider) {
            return Optional.ofNullable(credentials.get(provider));
        }

        @Override
        public void save(String provider, String jsonValue) {
            credentials.put(provider, jsonValue);
            // The warning is logged on every save, not just once.
            SimpleWorldSyncClient.LOGGER.warn(
                    "OAuth credentials are stored for this game session only because no operating-system credential store is available ({})",
                    platform
            );
        }

        @Override
        public void delete(String provider) {
            credentials.remove(provider);
        }

        @Override
        public String name() {
            return "session memory (" + platform + ")";
        }
    }

    private static CommandResult runCommand(List<String> command, String input) throws IOException {
        // stderr is merged into stdout so output checks also see error messages. stdin is always
        // closed, even with no input, so a tool waiting for a secret gets end-of-file instead of
        // waiting.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (input != null) {
            process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        }
        process.getOutputStream().close();
        try {
            if (!process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("Credential store command timed out");
            }
            // Output is read only after the process has exited, and the exit code comes from the
            // finished process.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new CommandResult(process.exitValue(), output);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            // The child is killed so it does not outlive the cancelled call.
            process.destroyForcibly();
            throw new IOException("Credential store command was interrupted", exception);
        }
    }

    private static void requireSuccess(CommandResult result, String message) throws IOException {
        if (result.exitCode() != 0) {
            throw new IOException(message);
        }
    }

    private record CommandResult(int exitCode, String output) {
    }
}
