// Stand-in for the game's main class and for Fabric Loader's entry point handling: reads each
// fabric.mod.json on the class path, loads the mods' en_us language files, calls the "client"
// entry points, then reads one command a line from standard input and prints the current screen
// after each. The commands are listed in README.md.
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.level.storage.LevelStorageSource;

public final class Main {
    private static final long WAIT_LIMIT_MILLIS = 120_000L;

    private final Minecraft minecraft = new Minecraft();
    private final Path savesDir;
    private final LevelStorageSource levelSource;
    private final List<JsonObject> mods = new ArrayList<>();

    private Main(Path gameDir) throws IOException {
        Files.createDirectories(gameDir.resolve("saves"));
        Files.createDirectories(gameDir.resolve("config"));
        savesDir = gameDir.resolve("saves");
        levelSource = new LevelStorageSource(savesDir);
        FabricLoader.start(gameDir);
        // Every fabric.mod.json on the class path counts as a loaded mod, so nothing checks a
        // mod's depends or environment. Fabric Loader also finds mods in the mods folder and
        // checks both of those before it loads a mod.
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStream input = url.openStream()) {
                mods.add(JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
        for (JsonObject mod : mods) {
            loadLanguage(mod.get("id").getAsString());
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: GAME_FOLDER");
            System.exit(2);
        }
        Main host = new Main(Path.of(args[0]).toAbsolutePath().normalize());
        for (Object entryPoint : host.entryPoints("client")) {
            ((ClientModInitializer) entryPoint).onInitializeClient();
        }
        host.minecraft.setScreenAndShow(new TitleScreen());
        host.printScreen();
        // Unbuffered, so that a dialog asking on the console (the folder chooser's fallback) reads
        // the lines typed for it.
        InputStream input = new FileInputStream(FileDescriptor.in);
        for (String line = readLine(input); line != null; line = readLine(input)) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line.strip());
            if (line.strip().equals("quit")) {
                break;
            }
            try {
                host.run(line.strip());
            } catch (Exception exception) {
                System.out.println("error: " + exception);
                exception.printStackTrace();
            }
            // Here queued tasks run once after each command and during wait, while the game drains
            // its task queue every frame.
            host.minecraft.runTasks();
            host.printScreen();
        }
        System.out.flush();
        System.exit(0);
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int next = input.read(); next != '\n'; next = input.read()) {
            if (next < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            line.write(next);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private void run(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        String argument = parts.length > 1 ? parts[1].strip() : "";
        switch (parts[0]) {
            case "modmenu" -> {
                for (Object entryPoint : entryPoints("modmenu")) {
                    minecraft.setScreenAndShow(((ModMenuApi) entryPoint).getModConfigScreenFactory().create(minecraft.screen));
                }
            }
            case "worlds" -> minecraft.setScreenAndShow(new SelectWorldScreen(minecraft.screen, levelSource));
            case "edit" -> minecraft.setScreenAndShow(new EditWorldScreen(minecraft.screen, levelSource.createAccess(existingWorld(argument))));
            case "play" -> {
                String folder = existingWorld(argument);
                if (!(minecraft.screen instanceof SelectWorldScreen)) {
                    minecraft.setScreenAndShow(new SelectWorldScreen(minecraft.screen, levelSource));
                }
                for (WorldSelectionList.WorldListEntry entry : ((SelectWorldScreen) minecraft.screen).list().children()) {
                    if (entry.levelId().equals(folder)) {
                        entry.joinWorld();
                    }
                }
            }
            case "click" -> {
                AbstractWidget widget = widget(argument);
                if (widget.active) {
                    // Only the active flag is checked before onClick. A mouse click in the game
                    // also needs the widget to be visible and under the pointer, and it plays the
                    // press sound first.
                    widget.onClick();
                } else {
                    System.out.println("that widget is inactive");
                }
            }
            case "type" -> {
                String[] words = argument.split(" ", 2);
                if (!(widget(words[0]) instanceof EditBox field)) {
                    throw new IllegalArgumentException("widget " + words[0] + " is not a text field");
                }
                // The whole text is replaced at once. Keys typed in the game insert text at the
                // cursor, and they reach only a focused, editable field.
                field.setValue(words.length > 1 ? words[1] : "");
            }
            case "clickat" -> {
                String[] point = argument.split(" ");
                currentScreen().mouseClicked(new MouseButtonEvent(Double.parseDouble(point[0]), Double.parseDouble(point[1]), 0), false);
            }
            // The screen always closes. In the game, Escape calls onClose only when
            // shouldCloseOnEsc returns true.
            case "esc" -> currentScreen().onClose();
            case "resize" -> {
                String[] size = argument.split(" ");
                minecraft.resize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            }
            case "wait" -> waitUntilIdle();
            case "screen" -> {
            }
            default -> throw new IllegalArgumentException("unknown command: " + parts[0]);
        }
    }

    /** Runs queued tasks until no background work is left and nothing new is queued. */
    private void waitUntilIdle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_LIMIT_MILLIS;
        int quietRounds = 0;
        while (quietRounds < 3 && System.currentTimeMillis() < deadline) {
            boolean busy = minecraft.runTasks() || !ForkJoinPool.commonPool().isQuiescent();
            quietRounds = busy ? 0 : quietRounds + 1;
            Thread.sleep(20);
        }
    }

    private String existingWorld(String folder) {
        if (folder.isBlank() || !Files.isDirectory(savesDir.resolve(folder))) {
            throw new IllegalArgumentException("no world folder " + folder + " under saves/");
        }
        return folder;
    }

    private Screen currentScreen() {
        if (minecraft.screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return minecraft.screen;
    }

    /** A widget by its number in the printed screen, or by its printed label. */
    private AbstractWidget widget(String reference) {
        List<AbstractWidget> widgets = currentScreen().widgets();
        List<String> labels = widgetLabels();
        if (reference.matches("\\d+")) {
            int index = Integer.parseInt(reference) - 1;
            if (index >= 0 && index < widgets.size()) {
                return widgets.get(index);
            }
        }
        for (int i = 0; i < widgets.size(); i++) {
            if (labels.get(i).equalsIgnoreCase(reference)) {
                return widgets.get(i);
            }
        }
        throw new IllegalArgumentException("no widget " + reference);
    }

    /** A widget's label, or for an unlabelled one the texts drawn over it. */
    private List<String> widgetLabels() {
        Screen screen = currentScreen();
        GuiGraphicsExtractor context = render(screen);
        List<String> labels = new ArrayList<>();
        for (AbstractWidget widget : screen.widgets()) {
            String label = widget.getMessage().getString();
            if (label.isBlank()) {
                List<String> over = new ArrayList<>();
                for (GuiGraphicsExtractor.DrawnText text : context.texts()) {
                    if (widget.isMouseOver(text.x() + 1, text.y() + 1)) {
                        over.add(text.text());
                    }
                }
                label = String.join(" ", over);
            }
            labels.add(label);
        }
        return labels;
    }

    private GuiGraphicsExtractor render(Screen screen) {
        GuiGraphicsExtractor context = new GuiGraphicsExtractor();
        screen.extractBackground(context, -1, -1, 0.0F);
        screen.extractRenderState(context, -1, -1, 0.0F);
        return context;
    }

    private void printScreen() {
        StringBuilder out = new StringBuilder();
        Screen screen = minecraft.screen;
        if (screen == null) {
            out.append("== no screen ==\n");
        } else {
            out.append("== screen: ").append(screen.getTitle().getString()).append(" ==\n");
            for (GuiGraphicsExtractor.DrawnText text : render(screen).texts()) {
                out.append("  ").append(text.text()).append('\n');
            }
            List<AbstractWidget> widgets = screen.widgets();
            List<String> labels = widgetLabels();
            for (int i = 0; i < widgets.size(); i++) {
                AbstractWidget widget = widgets.get(i);
                out.append("  [").append(i + 1).append("] ");
                if (widget instanceof EditBox field) {
                    out.append("field ").append(labels.get(i)).append(": \"").append(field.getValue()).append('"');
                } else {
                    out.append("button ").append(labels.get(i));
                }
                out.append(widget.active ? "" : " (inactive)").append('\n');
            }
        }
        out.append("== end ==");
        System.out.println(out);
        System.out.flush();
    }

    private List<Object> entryPoints(String name) throws ReflectiveOperationException {
        List<Object> result = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entryPoints = mod.getAsJsonObject("entrypoints");
            JsonArray classes = entryPoints == null ? null : entryPoints.getAsJsonArray(name);
            if (classes == null) {
                continue;
            }
            for (JsonElement className : classes) {
                // Each entry must be a plain class name, which is created with its no-argument
                // constructor. Fabric also accepts an entry written as an object with an adapter
                // and a value, but getAsString rejects that form here.
                result.add(Class.forName(className.getAsString(), true, Main.class.getClassLoader()).getDeclaredConstructor().newInstance());
            }
        }
        return result;
    }

    private void loadLanguage(String modId) throws IOException {
        // Only each mod's own en_us file is loaded, so vanilla keys show as the bare key. The game
        // also loads its own language files and follows the chosen language.
        InputStream input = Main.class.getClassLoader().getResourceAsStream("assets/" + modId + "/lang/en_us.json");
        if (input == null) {
            return;
        }
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            Map<String, String> entries = new com.google.gson.Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
            I18n.addAll(entries);
        }
    }
}
