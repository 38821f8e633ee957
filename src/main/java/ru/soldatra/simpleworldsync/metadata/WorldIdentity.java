/*
 * Plain mutable holder for a world's sync identity and settings, with public fields and no
 * behaviour.
 */
package ru.soldatra.simpleworldsync.metadata;

public final class WorldIdentity {
    public String worldId;
    public boolean syncEnabled;
    public String remoteSlug;
    public String storageType;
    public String storageDisplayName;
    public String createdAt;
    public long lastSyncedVersion;
}
