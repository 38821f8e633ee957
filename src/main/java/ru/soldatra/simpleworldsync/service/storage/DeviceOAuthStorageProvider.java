/*
 * Provider that signs in through a device-code flow: it requests a session, opens that session's
 * page, then waits for a token until the supplied check reports cancellation.
 */
package ru.soldatra.simpleworldsync.service.storage;

import java.io.IOException;
import java.util.function.BooleanSupplier;

public interface DeviceOAuthStorageProvider extends CloudStorageProvider {
    DeviceAuthorizationSession requestAuthorizationSession() throws IOException, InterruptedException;

    StorageStatus openAuthorizationPage(DeviceAuthorizationSession session);

    StorageStatus waitForAuthorizationToken(DeviceAuthorizationSession session, BooleanSupplier isCancelled);
}
