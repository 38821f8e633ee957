/*
 * Describes a device-code login session and works out which verification URL to open.
 */
package ru.soldatra.simpleworldsync.service.storage;

public interface DeviceAuthorizationSession {
    String deviceCode();

    String userCode();

    String verificationUrl();

    String verificationUrlComplete();

    int interval();

    int expiresIn();

    default String browserUrl() {
        // Prefers the complete verification URL, falling back to the plain one when that is null
        // or blank.
        String completeUrl = verificationUrlComplete();
        return completeUrl == null || completeUrl.isBlank() ? verificationUrl() : completeUrl;
    }

    default boolean opensPlainVerificationUrl() {
        // True exactly when browserUrl falls back to the plain verification URL.
        String completeUrl = verificationUrlComplete();
        return completeUrl == null || completeUrl.isBlank();
    }

}
