package ru.soldatra.simpleworldsync.service;

/**
 * A snapshot of a running sync: bytes done of the total, the file being transferred, and how many
 * files are new, changed and deleted.
 */
public record SyncProgress(
        SyncOperation operation,
        String worldName,
        String stage,
        long processedBytes,
        long totalBytes,
        String currentFile,
        int newFiles,
        int changedFiles,
        int deletedFiles
) {
    /**
     * A snapshot without file counters, which start at zero.
     */
    public SyncProgress(SyncOperation operation, String worldName, String stage, long processedBytes, long totalBytes, String currentFile) {
        this(operation, worldName, stage, processedBytes, totalBytes, currentFile, 0, 0, 0);
    }

    /**
     * Between 0 and 1; 0 while the total is unknown.
     */
    public double fraction() {
        return totalBytes <= 0L ? 0.0 : Math.min(1.0, Math.max(0.0, (double) processedBytes / totalBytes));
    }

    public int percent() {
        return (int) Math.floor(fraction() * 100.0);
    }
}
