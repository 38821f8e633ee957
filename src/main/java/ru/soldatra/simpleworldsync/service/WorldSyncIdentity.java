/*
 * Carries one world's sync details: its path, names, id, remote slug, storage type, last synced
 * version and two flags.
 */
package ru.soldatra.simpleworldsync.service;

import java.nio.file.Path;

public record WorldSyncIdentity(
		Path worldPath,
		String worldFolderName,
		String worldDisplayName,
		String worldId,
		boolean syncEnabled,
		String remoteSlug,
		String storageType,
		long lastSyncedVersion,
		boolean identityPresent) {
	public WorldSyncIdentity {
		worldFolderName = worldFolderName == null || worldFolderName.isBlank() ? "-" : worldFolderName;
		// Runs after the folder-name default, so a blank display name becomes the folder name, or
		// "-".
		worldDisplayName = worldDisplayName == null || worldDisplayName.isBlank() ? worldFolderName : worldDisplayName;
		// Only null becomes empty here; blank values stay as given.
		worldId = worldId == null ? "" : worldId;
		remoteSlug = remoteSlug == null ? "" : remoteSlug;
		storageType = storageType == null ? "" : storageType;
	}
}
