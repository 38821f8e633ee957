/*
 * Extends the sync storage contract with account and authorization queries; cancelling
 * authorization does nothing unless an implementation overrides it.
 */
package ru.soldatra.simpleworldsync.service.storage;

public interface CloudStorageProvider extends SyncStorageProvider {
    StorageStatus beginAuthorization();

    default void cancelAuthorization() {
    }

    String accountStatus();

    boolean isAuthorized();

    String accountName();

    String remoteFolder();

    boolean isAccessVerified();
}
