/*
 * Holds per-world sync bookkeeping under string keys; the LinkedHashMap keeps iteration in
 * insertion order, and each entry records versions, uploading device and sync time.
 */
package ru.soldatra.simpleworldsync.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SyncStateDatabase {
    public Map<String, SyncStateEntry> worlds = new LinkedHashMap<>();

    public static final class SyncStateEntry {
        public long lastSyncedVersion;
        public long lastKnownRemoteVersion;
        public String lastUploadDevice;
        public String lastSyncTime;
    }
}
