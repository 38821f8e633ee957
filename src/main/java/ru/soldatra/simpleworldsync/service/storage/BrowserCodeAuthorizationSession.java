/*
 * Immutable carrier for one authorization attempt's browser URL, code verifier and redirect URI.
 */
package ru.soldatra.simpleworldsync.service.storage;

public record BrowserCodeAuthorizationSession(String browserUrl, String codeVerifier, String redirectUri) {
}
