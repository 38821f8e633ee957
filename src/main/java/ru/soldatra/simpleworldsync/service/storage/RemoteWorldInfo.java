/*
 * One world found in storage: id, storage folder name, display name and manifest version.
 */
package ru.soldatra.simpleworldsync.service.storage;

public record RemoteWorldInfo(String worldId, String remoteSlug, String displayName, long version) {
}
