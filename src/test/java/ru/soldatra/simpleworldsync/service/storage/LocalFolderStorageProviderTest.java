/*
 * Tests LocalFolderStorageProvider on a temporary root folder that is set as the sync folder
 * through a ConfigManager. The static access check reports the first problem with a path. Relative
 * paths that escape the root are refused with IOException. listRemoteWorlds returns only folders
 * that hold a manifest, with id and version read from it.
 */
package ru.soldatra.simpleworldsync.service.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.soldatra.simpleworldsync.config.ConfigManager;
import ru.soldatra.simpleworldsync.metadata.WorldManifest;

class LocalFolderStorageProviderTest {
    @TempDir
    Path configDir;
    @TempDir
    Path root;

    private LocalFolderStorageProvider provider() {
        ConfigManager configManager = new ConfigManager(configDir);
        configManager.setSyncFolder(root.toString());
        return new LocalFolderStorageProvider(configManager);
    }

    @Test
    void theAccessCheckNamesTheFirstProblem() throws Exception {
        // The checks run in order: blank path, missing path, a file instead of a folder, then
        // success; each failure message ends with its own key.
        assertTrue(LocalFolderStorageProvider.checkAccess(" ").message().endsWith("error.sync_folder_not_selected"));
        assertTrue(LocalFolderStorageProvider.checkAccess(root.resolve("missing").toString()).message().endsWith("error.folder_not_found"));
        Path file = Files.writeString(root.resolve("file.txt"), "x");
        assertTrue(LocalFolderStorageProvider.checkAccess(file.toString()).message().endsWith("error.path_not_folder"));
        assertTrue(LocalFolderStorageProvider.checkAccess(root.toString()).success());
        // After the successful check the root still holds only file.txt, so checking writes
        // nothing there.
        assertEquals(List.of(file), Files.list(root).toList());
    }

    @Test
    void pathsStayInsideTheRoot() {
        LocalFolderStorageProvider provider = provider();
        // Both a leading .. and one that climbs out after a subfolder are refused, and nothing
        // appears beside the root.
        assertThrows(IOException.class, () -> provider.writeFile("../outside.txt", new byte[] {1}));
        assertThrows(IOException.class, () -> provider.readFile("a/../../outside.txt"));
        assertFalse(Files.exists(root.resolveSibling("outside.txt")));
    }

    @Test
    void worldsAreTheFoldersWithAManifest() throws Exception {
        LocalFolderStorageProvider provider = provider();
        WorldManifest manifest = new WorldManifest();
        manifest.worldId = "id-1";
        manifest.version = 3;
        provider.writeManifestFile("World1/manifest.json", manifest);
        provider.writeFile("World1/region/r.0.0.mca", new byte[] {1, 2});
        // NotAWorld has no manifest.json, so it must not be listed as a world.
        provider.createDirectories("NotAWorld");

        List<RemoteWorldInfo> worlds = provider.listRemoteWorlds();
        // The id and version 3 come from the manifest; the folder name fills the two name fields.
        assertEquals(List.of(new RemoteWorldInfo("id-1", "World1", "World1", 3)), worlds);
        assertTrue(provider.listFiles("World1", true).stream().anyMatch(info -> info.path().equals("World1/region/r.0.0.mca")));
        // Listing a folder that does not exist gives an empty list rather than an error.
        assertEquals(List.of(), provider.listFiles("Missing", true));

        provider.delete("World1");
        assertEquals(List.of(), provider.listRemoteWorlds());
    }
}
