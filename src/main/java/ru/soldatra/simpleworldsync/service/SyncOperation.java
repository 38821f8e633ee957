/*
 * Names the two sync operations; each holds a text key that title() resolves through Texts.string.
 */
package ru.soldatra.simpleworldsync.service;

import ru.soldatra.simpleworldsync.Texts;

public enum SyncOperation {
	UPLOAD("operation.upload"),
	RESTORE("operation.restore");

	private final String titleKey;

	SyncOperation(String titleKey) {
		this.titleKey = titleKey;
	}

	public String title() {
		return Texts.string(titleKey);
	}
}
