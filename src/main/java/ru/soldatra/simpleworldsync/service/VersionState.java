/*
 * Outcome categories for a version comparison, as carried by VersionComparison.
 */
package ru.soldatra.simpleworldsync.service;

public enum VersionState {
    SAME,
    REMOTE_NEWER,
    LOCAL_NEWER,
    NO_REMOTE,
    UNKNOWN,
    NOT_CONFIGURED
}
