/*
 * Runs the host in a separate JVM on the test classpath, with user.home pointed at a folder inside
 * the game directory. Commands are written to its standard input. A daemon thread copies each
 * stdout line into a queue, and readScreen drains that queue up to an "== end ==" line, so each
 * command's output is one screen. The constructor consumes the startup screen, and close asks the
 * host to quit.
 */
package ru.soldatra.simpleworldsync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the stand-in host with the mod, in its own JVM on a game folder, driven by the
 * commands a player types. Each command returns what the host printed for it.
 */
public final class GameHost implements AutoCloseable {
    /**
     * Queued by the reader thread when output ends, so readScreen fails at once instead of waiting
     * for the timeout.
     */
    private static final String HOST_ENDED = "== the host has ended ==";
    private final Process process;
    private final Writer input;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public GameHost(Path gameDir, String... jvmOptions) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + gameDir.resolve("home"), "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(jvmOptions));
        command.addAll(List.of("standin.launch.Launcher", gameDir.toString()));
        // Standard error is discarded, so only stdout lines reach the queue and an unread error
        // pipe cannot stall the host.
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        input = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = output.readLine(); line != null; line = output.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The host has ended.
            }
            // Reached both when the stream ends and when reading fails.
            lines.add(HOST_ENDED);
        });
        // As a daemon, the reader thread does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Consumes the startup screen, so the first send returns only that command's output.
        readScreen();
    }

    /** Sends one command and returns everything printed for it, up to the end of its screen. */
    public String send(String command) throws IOException {
        // The newline ends the command, and the flush is needed because the writer buffers.
        input.write(command + "\n");
        input.flush();
        return readScreen();
    }

    /** Sends each command; returns what the last one printed. */
    public String send(String... commands) throws IOException {
        // With no commands, the result is the empty string.
        String output = "";
        for (String command : commands) {
            output = send(command);
        }
        return output;
    }

    private String readScreen() throws IOException {
        StringBuilder output = new StringBuilder();
        try {
            while (true) {
                // Waits up to 180 seconds for each line; poll returns null on timeout.
                String line = lines.poll(180, TimeUnit.SECONDS);
                if (line == null || line.equals(HOST_ENDED)) {
                    // Both a timeout and the host ending raise an error that carries the partial
                    // output.
                    throw new IOException("the host printed nothing more; so far:\n" + output);
                }
                output.append(line).append('\n');
                if (line.equals("== end ==")) {
                    return output.toString();
                }
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before converting the exception.
            Thread.currentThread().interrupt();
            throw new IOException(exception);
        }
    }

    @Override
    public void close() throws Exception {
        input.write("quit\n");
        input.flush();
        // Waits up to 30 seconds for the host to exit after quit, then kills it.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
