/*
 * Result of a pre-launch check on a world: one action from the nested enum plus an accompanying
 * message.
 */
package ru.soldatra.simpleworldsync.service;

public record WorldLaunchCheck(WorldLaunchCheck.Action action, String message) {
    public enum Action {
        DISABLED,
        READY,
        RESTORE_REQUIRED,
        CONFLICT,
        SYNC_FOLDER_MISSING,
        LOCKED,
        STALE_LOCK
    }
}
