package ru.soldatra.simpleworldsync.service;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Runs a sync in the background. Cancelling only raises a flag that the work reads between files,
 * so the work ends on its own with a cancelled result.
 */
public final class CancelableSyncTask {
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final CompletableFuture<SyncResult> future;

    private CancelableSyncTask(Function<BooleanSupplier, SyncResult> work) {
        this.future = CompletableFuture.supplyAsync(() -> work.apply(cancelled::get));
    }

    public static CancelableSyncTask start(Function<BooleanSupplier, SyncResult> work) {
        return new CancelableSyncTask(work);
    }

    public CompletableFuture<SyncResult> future() {
        return future;
    }

    public boolean isDone() {
        return future.isDone();
    }

    public void cancel() {
        cancelled.set(true);
    }
}
