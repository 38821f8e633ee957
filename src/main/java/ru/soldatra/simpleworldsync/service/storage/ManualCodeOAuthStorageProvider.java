/*
 * Adds browser-code sign-in to cloud storage: the session from requestBrowserCodeSession is passed
 * to the page-opening and code-exchange methods.
 */
package ru.soldatra.simpleworldsync.service.storage;

import java.io.IOException;

public interface ManualCodeOAuthStorageProvider extends CloudStorageProvider {
    BrowserCodeAuthorizationSession requestBrowserCodeSession() throws IOException;

    StorageStatus openAuthorizationPage(BrowserCodeAuthorizationSession session);

    StorageStatus exchangeBrowserCode(BrowserCodeAuthorizationSession session, String code);
}
