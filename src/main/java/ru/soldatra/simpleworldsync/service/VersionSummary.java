/*
 * Immutable tally of worlds for each version outcome, alongside the total world count.
 */
package ru.soldatra.simpleworldsync.service;

public record VersionSummary(
    int totalWorlds,
    int remoteNewerCount,
    int localNewerCount,
    int sameCount,
    int unknownCount
) {
}
