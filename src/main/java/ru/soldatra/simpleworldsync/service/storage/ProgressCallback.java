/*
 * Receives transfer progress in bytes; the local provider calls it once, with done equal to total.
 */
package ru.soldatra.simpleworldsync.service.storage;

@FunctionalInterface
public interface ProgressCallback {
    void onProgress(long bytesDone, long bytesTotal);
}
