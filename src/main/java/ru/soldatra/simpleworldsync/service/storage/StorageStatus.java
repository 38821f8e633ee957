/*
 * Success flag plus message; ok and error are shorthands for true and false.
 */
package ru.soldatra.simpleworldsync.service.storage;

public record StorageStatus(boolean success, String message) {
    public static StorageStatus ok(String message) {
        return new StorageStatus(true, message);
    }

    public static StorageStatus error(String message) {
        return new StorageStatus(false, message);
    }
}
