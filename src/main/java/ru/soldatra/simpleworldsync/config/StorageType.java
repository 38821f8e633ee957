/*
 * Lists the storage destinations the mod can sync to, each with a translation key resolved through
 * Texts. next cycles through them in declaration order.
 */
package ru.soldatra.simpleworldsync.config;

import ru.soldatra.simpleworldsync.Texts;

public enum StorageType {
    LOCAL("storage.local"),
    YANDEX_DISK("storage.yandex_disk"),
    GOOGLE_DRIVE("storage.google_drive");

    private final String translationKey;

    StorageType(String translationKey) {
        this.translationKey = translationKey;
    }

    public String displayName() {
        return Texts.string(translationKey);
    }

    public StorageType next() {
        StorageType[] values = values();
        // Wraps after the last constant: ordinal 2 gives (2 + 1) % 3 = 0, which is LOCAL.
        return values[(ordinal() + 1) % values.length];
    }

    public static StorageType safe(StorageType provider) {
        // Lets callers treat a missing choice as LOCAL without checking for null.
        return provider == null ? LOCAL : provider;
    }
}
