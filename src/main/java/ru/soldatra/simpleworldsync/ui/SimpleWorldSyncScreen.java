/*
 * Minecraft client screen where the player picks where world syncs are stored, either a local
 * folder or a cloud account, then signs in and confirms that storage. It has two view modes. The
 * selector shows one large button per storage type; the settings view serves the chosen type.
 * Every state change ends in rebuild(), which drops all widgets and recreates them from the
 * fields, while extractRenderState draws the text and icons around those widgets. Cloud sign-in
 * and access checks run on CompletableFuture worker threads and return results to the client
 * thread through minecraft.execute. There, a cancellation flag and a generation counter discard
 * results that arrive after the user has moved on. A storage choice is written to the config
 * manager only after its access check reports success.
 */
package ru.soldatra.simpleworldsync.ui;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.config.StorageType;
import ru.soldatra.simpleworldsync.service.IncrementalSyncService;
import ru.soldatra.simpleworldsync.service.SyncResult;
import ru.soldatra.simpleworldsync.service.storage.BrowserCodeAuthorizationSession;
import ru.soldatra.simpleworldsync.service.storage.CloudStorageProvider;
import ru.soldatra.simpleworldsync.service.storage.DeviceAuthorizationSession;
import ru.soldatra.simpleworldsync.service.storage.DeviceOAuthStorageProvider;
import ru.soldatra.simpleworldsync.service.storage.LocalFolderStorageProvider;
import ru.soldatra.simpleworldsync.service.storage.ManualCodeOAuthStorageProvider;
import ru.soldatra.simpleworldsync.service.storage.StorageProviderFactory;
import ru.soldatra.simpleworldsync.service.storage.StorageStatus;
import ru.soldatra.simpleworldsync.service.storage.SyncStorageProvider;

/**
 * Most fields are read and written on the client thread inside button handlers, render calls and
 * minecraft.execute callbacks; worker lambdas capture locals instead. The exception is
 * yandexAuthorizationCancelled, which the token-polling lambda reads from a worker thread.
 */
public final class SimpleWorldSyncScreen extends Screen {
    private static final int CONTENT_WIDTH = 520;
    private static final int FIELD_WIDTH = 440;
    private static final int SELECT_BUTTON_WIDTH = 420;
    private static final int SELECT_BUTTON_HEIGHT = 46;
    private static final int ACTION_BUTTON_WIDTH = 260;
    private static final int BUTTON_HEIGHT = 20;
    private static final int HELP_BUTTON_SIZE = BUTTON_HEIGHT;
    private static final int FOOTER_BUTTON_GAP = 16;
    private static final int SETTINGS_BUTTON_GAP = 12;
    private static final int DEBUG_BUTTON_SIZE = 20;
    private static final int COPY_CODE_BUTTON_WIDTH = 22;
    private static final int COPY_CODE_BUTTON_HEIGHT = 20;
    /**
     * Screen y of the large device code; drawLargeCenteredText halves it under a 2x scale, and the
     * copy button is placed 4 pixels above this line.
     */
    private static final int YANDEX_CODE_TEXT_Y = 140;
    private static final int YANDEX_CODE_BUTTON_GAP = 10;
    /**
     * A click counts toward the unlock only if it comes within 3000 ms of the previous title
     * click; a longer gap restarts the count at 1, so ten quick clicks are needed.
     */
    private static final int YANDEX_DEBUG_UNLOCK_CLICKS = 10;
    private static final long YANDEX_DEBUG_CLICK_RESET_MILLIS = 3_000L;

    private final Screen parent;
    private final IncrementalSyncService syncService;
    /**
     * Starts on the selector; updateAfterOperation and backToSelector both switch back to it.
     */
    private ViewMode viewMode = ViewMode.SELECT_STORAGE;
    /**
     * Type shown in the settings view; it can differ from the configured type until "use storage"
     * succeeds, and backToSelector resets it to the configured one.
     */
    private StorageType selectedStorageType;

    private EditBox syncFolderField;

    /**
     * Holds the local folder text across rebuilds because rebuild recreates syncFolderField; null
     * means currentSyncFolderText falls back to the config's effective folder.
     */
    private String pendingSyncFolderText;
    /**
     * Single status line shown under the controls; statusColor picks red or green from its
     * wording.
     */
    private String status;
    /**
     * True while a background sign-in or storage check runs; it disables the login and use
     * buttons, and the begin methods and runStorageOperation return early while it is set.
     */
    private boolean operationInProgress;
    /**
     * Raised by each runStorageOperation and by a cancellation that found work in progress; a
     * completion callback applies its result only if the counter still equals the value it
     * captured.
     */
    private long storageOperationGeneration;
    private DeviceAuthorizationSession yandexAuthorizationSession;
    /**
     * Volatile because the device-token polling lambda reads it on a worker thread; every
     * cancellation sets it, and it is reset to false only when a device or browser-code sign-in
     * starts.
     */
    private volatile boolean yandexAuthorizationCancelled;
    /**
     * Current token-polling or code-exchange future from either sign-in flow, kept so cancellation
     * can cancel it.
     */
    private CompletableFuture<StorageStatus> yandexAuthorizationTask;
    /**
     * Provider of a generic browser sign-in started through runStorageOperation; cleared when that
     * operation completes or is cancelled, so cancelAuthorization reaches it at most once.
     */
    private CloudStorageProvider activeCloudAuthorizationProvider;
    /**
     * This field and browserCodeAuthorizationSession are both non-null while the manual-code flow
     * waits for the user to paste a code; shouldShowBrowserCodeInput depends on both.
     */
    private ManualCodeOAuthStorageProvider manualCodeAuthorizationProvider;
    private BrowserCodeAuthorizationSession browserCodeAuthorizationSession;
    private EditBox authorizationCodeField;
    /**
     * Typed code that survives rebuilds; rebuild copies the field's text here before the widgets
     * are cleared.
     */
    private String pendingAuthorizationCode = "";
    private boolean yandexDebugUnlocked;
    private int yandexDebugClickCount;
    private long lastYandexDebugClickMillis;

    /**
     * Opens with the choose-storage prompt as the status.
     */
    public SimpleWorldSyncScreen(Screen parent) {
        this(parent, Texts.string("status.choose_storage"));
    }

    public SimpleWorldSyncScreen(Screen parent, String initialStatus) {
        super(Texts.text("screen.settings.title"));
        this.parent = parent;
        this.syncService = SimpleWorldSyncClient.incrementalSyncService();
        this.selectedStorageType = activeStorageType();
        // A null or blank initial status falls back to the same choose-storage prompt.
        this.status = initialStatus == null || initialStatus.isBlank() ? Texts.string("status.choose_storage") : initialStatus;
    }

    /**
     * The screen runs init each time it is laid out, so widgets are rebuilt against the current
     * width and height.
     */
    @Override
    protected void init() {
        rebuild();
    }

    /**
     * Public entry that shows a finished sync result's message and returns to the selector view.
     */
    public void updateAfterOperation(SyncResult result) {
        this.status = result.message();
        this.viewMode = ViewMode.SELECT_STORAGE;
        rebuild();
    }

    /**
     * Recreates every widget from the fields. The code field's text is saved first because
     * clearWidgets discards that field; without the copy, a typed code would vanish on every
     * status update.
     */
    private void rebuild() {
        if (authorizationCodeField != null) {
            pendingAuthorizationCode = authorizationCodeField.getValue();
        }

        clearWidgets();
        // Nulled so a stale field is never read; buildStorageSettings assigns it again only when
        // the code input is visible.
        authorizationCodeField = null;
        if (viewMode == ViewMode.SELECT_STORAGE) {
            buildStorageSelector();
        } else {
            buildStorageSettings();
        }
    }

    /**
     * Three 46-pixel buttons stacked 56 pixels apart from y 56, leaving 10-pixel gaps;
     * renderStorageSelector uses the same x, y and width to draw icons and labels over them.
     */
    private void buildStorageSelector() {
        int selectWidth = contentWidth(SELECT_BUTTON_WIDTH);
        int x = (width - selectWidth) / 2;
        int y = 56;
        addStorageChoiceButton(StorageType.LOCAL, x, y, selectWidth);
        addStorageChoiceButton(StorageType.YANDEX_DISK, x, y + 56, selectWidth);
        addStorageChoiceButton(StorageType.GOOGLE_DRIVE, x, y + 112, selectWidth);
        addFooterDoneButton();
    }

    private void addStorageChoiceButton(StorageType storageType, int x, int y, int buttonWidth) {
        // The label is empty because renderStorageChoice draws the icon, name and badge on top of
        // the button.
        Button button = Button.builder(Component.empty(), ignored -> openStorageSettings(storageType))
                .bounds(x, y, buttonWidth, SELECT_BUTTON_HEIGHT)
                .build();
        // Unavailable types get a disabled button; isStorageAvailable currently rejects only
        // GOOGLE_DRIVE.
        button.active = isStorageAvailable(storageType);
        addRenderableWidget(button);
    }

    private void buildStorageSettings() {
        int centerX = width / 2;
        int contentWidth = contentWidth(FIELD_WIDTH);
        int left = (width - contentWidth) / 2;
        int actionButtonWidth = Math.min(ACTION_BUTTON_WIDTH, contentWidth);
        // Controls start at y 92, below the status or folder label drawn at y 78.
        int y = 92;

        addHelpButton(contentWidth);

        // Local layout: folder field at y 92, choose-folder button at 124, use button at 156, each
        // step 32 pixels.
        if (selectedStorageType == StorageType.LOCAL) {
            syncFolderField = new EditBox(font, left, y, contentWidth, BUTTON_HEIGHT, Texts.text("label.sync_folder"));
            // Up to 1024 characters of path text.
            syncFolderField.setMaxLength(1024);
            syncFolderField.setValue(currentSyncFolderText());
            addRenderableWidget(syncFolderField);
            y += 32;

            addRenderableWidget(Button.builder(Texts.text("button.choose_folder"), button -> chooseSyncFolder())
                    .bounds(centerX - actionButtonWidth / 2, y, actionButtonWidth, BUTTON_HEIGHT)
                    .build());
            y += 32;
        } else {
            boolean authorized = isCloudAuthorized();
            boolean yandexCodeVisible = shouldShowYandexCode();
            boolean browserCodeVisible = shouldShowBrowserCodeInput();
            // Cloud layout always places two stacked buttons, login and use, which settingsActionY
            // fits above the footer.
            int buttonCount = 2;
            // Preferred y leaves room for the text renderCloudSettingsText draws. For example, 196
            // clears the account and folder lines that end near y 176, and 228 clears the
            // code-expiry line at 194.
            int preferredY = authorized ? 196
                    : yandexCodeVisible ? 228
                    : browserCodeVisible ? 168 : 148;
            y = settingsActionY(preferredY, buttonCount);
            // Invisible button over the drawn copy icon; clicking it copies the device code.
            if (yandexCodeVisible) {
                addRenderableWidget(Button.builder(Component.empty(), button -> copyYandexCode())
                        .bounds(yandexCodeCopyButtonX(contentWidth), yandexCodeCopyButtonY(), COPY_CODE_BUTTON_WIDTH, COPY_CODE_BUTTON_HEIGHT)
                        .build());
            }
            if (browserCodeVisible) {
                // Fixed at y 136, just under the "copy code from browser" hint drawn at y 116.
                authorizationCodeField = new EditBox(
                        font,
                        centerX - actionButtonWidth / 2,
                        136,
                        actionButtonWidth,
                        BUTTON_HEIGHT,
                        Texts.text("oauth.authorization_code")
                );
                authorizationCodeField.setMaxLength(512);
                // Restores the code saved by rebuild so text typed before a status update stays in
                // the field.
                authorizationCodeField.setValue(pendingAuthorizationCode);
                addRenderableWidget(authorizationCodeField);
            }

            Button loginButton = Button.builder(Component.literal(loginButtonText()), button -> cloudAccountAction())
                    .bounds(centerX - actionButtonWidth / 2, y, actionButtonWidth, BUTTON_HEIGHT)
                    .build();
            // Stays disabled while any background operation runs, so a second sign-in cannot
            // start.
            loginButton.active = !operationInProgress;
            addRenderableWidget(loginButton);
            y = nextButtonY(y);
        }

        Button useButton = Button.builder(Texts.text("button.use_storage"), button -> useSelectedStorage())
                .bounds(centerX - actionButtonWidth / 2, y, actionButtonWidth, BUTTON_HEIGHT)
                .build();
        // LOCAL can always be tried because useLocalStorage checks the folder itself; a cloud type
        // needs an authorized provider first.
        useButton.active = !operationInProgress && canTryUseSelectedStorage();
        addRenderableWidget(useButton);

        addFooterNavigationButtons();

        // The debug button appears only for Yandex Disk and only after the title-click unlock in
        // this screen instance.
        if (selectedStorageType == StorageType.YANDEX_DISK && yandexDebugUnlocked) {
            addYandexDebugButton();
        }

    }

    /**
     * Square "?" button aligned to the right edge of the content column; on screens narrower than
     * 360 it moves down from y 44 to y 62.
     */
    private void addHelpButton(int contentWidth) {
        int left = (width - contentWidth) / 2;
        int helpY = width < 360 ? 62 : 44;
        addRenderableWidget(Button.builder(Component.literal("?"), button -> openHelp())
                .bounds(left + contentWidth - HELP_BUTTON_SIZE, helpY, HELP_BUTTON_SIZE, HELP_BUTTON_SIZE)
                .build());
    }

    private void addFooterDoneButton() {
        // Width is a third of the content width clamped to 120..160; at screen width 480,
        // contentWidth(440) is 440, a third is 146, and 146 is used.
        int buttonWidth = Math.min(160, Math.max(120, contentWidth(FIELD_WIDTH) / 3));
        addRenderableWidget(Button.builder(Texts.text("button.done"), button -> onClose())
                .bounds(width / 2 - buttonWidth / 2, footerY(), buttonWidth, BUTTON_HEIGHT)
                .build());
    }

    private void addFooterNavigationButtons() {
        int buttonWidth = footerButtonWidth();
        // The two buttons sit on either side of the center with a 16-pixel gap between them.
        int leftX = width / 2 - buttonWidth - FOOTER_BUTTON_GAP / 2;
        int rightX = width / 2 + FOOTER_BUTTON_GAP / 2;
        int y = footerY();
        addRenderableWidget(Button.builder(Texts.text("button.back"), button -> backToSelector())
                .bounds(leftX, y, buttonWidth, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Texts.text("button.done"), button -> onClose())
                .bounds(rightX, y, buttonWidth, BUTTON_HEIGHT)
                .build());
    }

    private void addYandexDebugButton() {
        // Pinned 10 pixels from the right edge, but never closer than 4 pixels to the left edge.
        int x = Math.max(4, width - DEBUG_BUTTON_SIZE - 10);
        addRenderableWidget(Button.builder(Component.literal("⚙"), button -> openYandexDebugSettings())
                .bounds(x, yandexDebugButtonY(x), DEBUG_BUTTON_SIZE, DEBUG_BUTTON_SIZE)
                .build());
    }

    private void openYandexDebugSettings() {
        if (minecraft != null) {
            minecraft.setScreenAndShow(new YandexDebugSettingsScreen(this));
        }
    }

    /**
     * Footer row sits 30 pixels above the bottom, never higher on screen than y 24.
     */
    private int footerY() {
        return Math.max(24, height - 30);
    }

    /**
     * Half the content width minus the gap, clamped to 90..160; with content width 440 that is
     * (440 - 16) / 2 = 212, capped to 160.
     */
    private int footerButtonWidth() {
        int footerWidth = contentWidth(FIELD_WIDTH);
        return Math.min(160, Math.max(90, (footerWidth - FOOTER_BUTTON_GAP) / 2));
    }

    /**
     * Lifts the debug button above the footer row when it would overlap the right footer button
     * horizontally. At width 400, x is 370 and the right footer edge is 200 + 8 + 160 = 368; since
     * 370 < 376, it moves up by 28. At width 854, x is 824 against 603, so it stays in the footer
     * row.
     */
    private int yandexDebugButtonY(int x) {
        int rightFooterEdge = width / 2 + FOOTER_BUTTON_GAP / 2 + footerButtonWidth();
        if (x < rightFooterEdge + FOOTER_BUTTON_GAP / 2) {
            return Math.max(24, footerY() - DEBUG_BUTTON_SIZE - FOOTER_BUTTON_GAP / 2);
        }
        return footerY();
    }

    /**
     * Keeps the button stack above the footer. With height 240, footerY is 210, the stack is 2 *
     * 20 + 12 = 52, and maxY = 210 - 52 - 12 = 146, so a preferred 196 becomes 146; the result is
     * never above y 92.
     */
    private int settingsActionY(int preferredY, int buttonCount) {
        int totalButtonHeight = buttonCount * BUTTON_HEIGHT + Math.max(0, buttonCount - 1) * SETTINGS_BUTTON_GAP;
        int maxY = footerY() - totalButtonHeight - SETTINGS_BUTTON_GAP;
        return Math.max(92, Math.min(preferredY, maxY));
    }

    /**
     * Next button in the stack: 20 pixels of button plus a 12-pixel gap.
     */
    private int nextButtonY(int y) {
        return y + BUTTON_HEIGHT + SETTINGS_BUTTON_GAP;
    }

    /**
     * Preferred width unless the screen is narrower; 16 pixels of margin on each side and never
     * under 120. At width 300, contentWidth(440) is 268.
     */
    private int contentWidth(int preferredWidth) {
        return Math.min(preferredWidth, Math.max(120, width - 32));
    }

    /**
     * Title clicks that count toward the debug unlock are consumed here, before any widget under
     * them gets the click.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (handleYandexDebugUnlockClick(event.x(), event.y(), event.button())) {
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    // Repeated left clicks on the Yandex Disk title unlock the debug settings button.
    private boolean handleYandexDebugUnlockClick(double mouseX, double mouseY, int button) {
        // Only left clicks on the Yandex Disk settings title count, and only until unlock; any
        // other click falls through to the widgets.
        if (button != 0
                || viewMode != ViewMode.STORAGE_SETTINGS
                || selectedStorageType != StorageType.YANDEX_DISK
                || yandexDebugUnlocked
                || !isYandexTitleClick(mouseX, mouseY)) {
            return false;
        }

        long now = System.currentTimeMillis();
        // The gap is measured from the previous counted click, so a slow sequence keeps restarting
        // at 1.
        if (now - lastYandexDebugClickMillis > YANDEX_DEBUG_CLICK_RESET_MILLIS) {
            yandexDebugClickCount = 0;
        }
        lastYandexDebugClickMillis = now;
        yandexDebugClickCount++;

        // On the tenth quick click the flag is set for the lifetime of this screen, and rebuild
        // adds the debug button.
        if (yandexDebugClickCount >= YANDEX_DEBUG_UNLOCK_CLICKS) {
            yandexDebugUnlocked = true;
            yandexDebugClickCount = 0;
            status = Texts.string("status.yandex_debug_unlocked");
            playYandexDebugUnlockSound();
            rebuild();
        }
        return true;
    }

    /**
     * Hit box around the centered storage-type title drawn at y 48: the text width plus 12 pixels
     * on each side, spanning y 38 to 68.
     */
    private boolean isYandexTitleClick(double mouseX, double mouseY) {
        String titleText = Texts.string("label.storage_type", StorageType.YANDEX_DISK.displayName());
        int titleWidth = font.width(titleText);
        int left = width / 2 - titleWidth / 2 - 12;
        int right = width / 2 + titleWidth / 2 + 12;
        return mouseX >= left && mouseX <= right && mouseY >= 38 && mouseY <= 68;
    }

    private void playYandexDebugUnlockSound() {
        if (minecraft != null) {
            // The burp sound plays through the UI sound channel at pitch 0.7.
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_BURP, 0.7F));
        }
    }

    /**
     * An unavailable type only updates the status line; the view does not change.
     */
    private void openStorageSettings(StorageType storageType) {
        if (!isStorageAvailable(storageType)) {
            status = Texts.string("status.in_development");
            rebuild();
            return;
        }
        // Switching to another type abandons any sign-in in progress; reopening the same type
        // keeps it.
        if (storageType != selectedStorageType) {
            cancelYandexAuthorization();
        }
        selectedStorageType = storageType;
        if (storageType == StorageType.LOCAL) {
            // Each time LOCAL is entered, the folder is reseeded from the config, which drops
            // unsaved edits from an earlier visit.
            pendingSyncFolderText = SimpleWorldSyncClient.configManager().getConfig().effectiveLocalSyncFolder();
        }
        viewMode = ViewMode.STORAGE_SETTINGS;
        status = "";
        rebuild();
    }

    /**
     * Cancels any sign-in and resets the selection to the configured type, so the selector's badge
     * matches the saved config.
     */
    private void backToSelector() {
        cancelYandexAuthorization();
        viewMode = ViewMode.SELECT_STORAGE;
        selectedStorageType = activeStorageType();
        status = Texts.string("status.choose_storage");
        rebuild();
    }

    private void chooseSyncFolder() {
        String current = syncFolderField == null
                ? SimpleWorldSyncClient.configManager().getConfig().effectiveLocalSyncFolder()
                : syncFolderField.getValue();
        // The LWJGL tinyfd folder dialog opens at the current text and returns the chosen path, or
        // null when the user cancels.
        String selected = TinyFileDialogs.tinyfd_selectFolderDialog(Texts.string("dialog.sync_folder"), current);
        if (selected == null || selected.isBlank()) {
            status = Texts.string("status.folder_selection_cancelled");
            rebuild();
            return;
        }

        syncFolderField.setValue(selected);
        // Stored in pendingSyncFolderText because the rebuild below recreates the field from
        // currentSyncFolderText.
        pendingSyncFolderText = selected;
        status = Texts.string("status.folder_selected");
        rebuild();
    }

    private void useSelectedStorage() {
        if (selectedStorageType == StorageType.LOCAL) {
            useLocalStorage();
        } else {
            useCloudStorage();
        }
    }

    /**
     * The access check runs synchronously on the client thread, unlike the cloud check.
     */
    private void useLocalStorage() {
        String folder = syncFolderField == null ? currentSyncFolderText() : syncFolderField.getValue();
        pendingSyncFolderText = folder;

        StorageStatus result = LocalFolderStorageProvider.checkAccess(folder);
        if (!result.success()) {
            status = result.message();
            rebuild();
            return;
        }

        SimpleWorldSyncClient.configManager().setSyncFolder(folder);
        SimpleWorldSyncClient.configManager().setStorageType(StorageType.LOCAL);
        // Re-reads the folder from the config after saving, so the field shows the value as the
        // config now reports it.
        pendingSyncFolderText = SimpleWorldSyncClient.configManager().getConfig().effectiveLocalSyncFolder();
        selectedStorageType = StorageType.LOCAL;
        status = Texts.string("status.storage_now_used", StorageType.LOCAL.displayName());
        rebuild();
    }

    /**
     * Checks access on a worker thread through runStorageOperation; the storage type is written to
     * the config only when the check succeeds.
     */
    private void useCloudStorage() {
        SyncStorageProvider provider = selectedProvider();
        runStorageOperation(Texts.string("status.checking_access", provider.getDisplayName()),
                provider::checkAccess,
                result -> {
                    if (result.success()) {
                        SimpleWorldSyncClient.configManager().setStorageType(selectedStorageType);
                        status = Texts.string("status.storage_now_used", provider.getDisplayName());
                    } else {
                        status = result.message();
                    }
                });
    }

    /**
     * The login button has three roles, in this order: sign out when authorized, submit the pasted
     * code when the code input is shown, otherwise start a sign-in.
     */
    private void cloudAccountAction() {
        SyncStorageProvider provider = selectedProvider();
        if (provider instanceof CloudStorageProvider cloudStorageProvider && cloudStorageProvider.isAuthorized()) {
            // Any flow in progress is cancelled before logout so its late result cannot mark the
            // account signed in again.
            cancelYandexAuthorization();
            provider.logout();
            status = Texts.string("status.signed_out");
            rebuild();
            return;
        }

        if (shouldShowBrowserCodeInput()) {
            submitBrowserAuthorizationCode();
            return;
        }

        beginCloudAuthorization();
    }

    /**
     * Dispatches by provider interface. The device flow is checked first, then the manual-code
     * flow; only a cloud provider implementing neither uses the generic beginAuthorization.
     */
    private void beginCloudAuthorization() {
        SyncStorageProvider provider = selectedProvider();
        if (!(provider instanceof CloudStorageProvider cloudStorageProvider)) {
            return;
        }
        if (provider instanceof DeviceOAuthStorageProvider deviceOAuthStorageProvider) {
            beginYandexAuthorization(deviceOAuthStorageProvider);
            return;
        }
        if (provider instanceof ManualCodeOAuthStorageProvider manualCodeOAuthStorageProvider) {
            beginBrowserCodeAuthorization(manualCodeOAuthStorageProvider);
            return;
        }
        // Checked here because the two specialized flows above perform their own in-progress
        // check.
        if (operationInProgress) {
            return;
        }

        // Remembered so cancelYandexAuthorization can call cancelAuthorization on it while the
        // browser sign-in is pending.
        activeCloudAuthorizationProvider = cloudStorageProvider;
        runStorageOperation(Texts.string("status.open_browser_sign_in", provider.getDisplayName()),
                cloudStorageProvider::beginAuthorization,
                result -> status = result.message());
    }

    /**
     * Starts the paste-the-code flow: a session is requested on a worker thread, then the page
     * opens on the client thread.
     */
    private void beginBrowserCodeAuthorization(ManualCodeOAuthStorageProvider provider) {
        if (operationInProgress) {
            return;
        }

        // Cancelling first sets the cancellation flag, so it must come before the reset to false
        // on the next lines or the new flow would bail out at once.
        cancelYandexAuthorization();
        operationInProgress = true;
        yandexAuthorizationCancelled = false;
        manualCodeAuthorizationProvider = provider;
        browserCodeAuthorizationSession = null;
        pendingAuthorizationCode = "";
        status = Texts.string("status.requesting_login_code", provider.getDisplayName());
        rebuild();

        // Exceptions from the request become an error start on the worker thread, so the
        // client-thread handler sees them as start.error() rather than as a throwable.
        CompletableFuture.supplyAsync(() -> {
            try {
                return BrowserCodeAuthorizationStart.ok(provider.requestBrowserCodeSession());
            } catch (Exception exception) {
                SimpleWorldSyncClient.LOGGER.warn("{} OAuth authorization request failed", provider.getDisplayName(), exception);
                return BrowserCodeAuthorizationStart.error(Texts.string("error.login_code_failed", friendlyMessage(exception)));
            }
        }).whenComplete((start, throwable) -> {
            // Without a client there is no thread to return to, so the result is dropped.
            if (minecraft == null) {
                return;
            }

            minecraft.execute(() -> handleBrowserCodeAuthorizationStart(provider, start, throwable));
        });
    }

    /**
     * Runs on the client thread. If the flow was cancelled meanwhile, it only clears the
     * in-progress flag and keeps the state the cancellation left.
     */
    private void handleBrowserCodeAuthorizationStart(ManualCodeOAuthStorageProvider provider, BrowserCodeAuthorizationStart start, Throwable throwable) {
        if (yandexAuthorizationCancelled) {
            operationInProgress = false;
            rebuild();
            return;
        }

        // Covers all three failure shapes. A throwable shows the failure message, a null start
        // shows the short message, and an error start shows its own text.
        if (throwable != null || start == null || start.error() != null) {
            operationInProgress = false;
            manualCodeAuthorizationProvider = null;
            status = throwable != null
                    ? Texts.string("error.login_start_failed", provider.getDisplayName(), friendlyMessage(throwable))
                    : start == null
                    ? Texts.string("error.login_start_failed_short", provider.getDisplayName())
                    : start.error();
            rebuild();
            return;
        }

        browserCodeAuthorizationSession = start.session();
        // The page opens on the client thread; if that fails, the session is dropped so the code
        // input does not appear.
        StorageStatus browser = provider.openAuthorizationPage(browserCodeAuthorizationSession);
        operationInProgress = false;
        if (!browser.success()) {
            manualCodeAuthorizationProvider = null;
            browserCodeAuthorizationSession = null;
        }
        status = browser.message();
        rebuild();
    }

    private void submitBrowserAuthorizationCode() {
        // Does nothing unless a manual-code session is ready and nothing else is running.
        if (operationInProgress || manualCodeAuthorizationProvider == null || browserCodeAuthorizationSession == null) {
            return;
        }

        // Surrounding whitespace is trimmed so a code pasted with a trailing newline or space
        // still matches.
        pendingAuthorizationCode = authorizationCodeField == null
                ? pendingAuthorizationCode.trim()
                : authorizationCodeField.getValue().trim();
        if (pendingAuthorizationCode.isBlank()) {
            status = Texts.string("cloud.auth.enter_code_required");
            rebuild();
            return;
        }

        // Captured into locals so the worker uses these values even if a cancellation clears the
        // fields while it runs.
        ManualCodeOAuthStorageProvider provider = manualCodeAuthorizationProvider;
        BrowserCodeAuthorizationSession session = browserCodeAuthorizationSession;
        String authorizationCode = pendingAuthorizationCode;

        operationInProgress = true;
        status = Texts.string("status.exchanging_authorization_code");
        rebuild();

        // The worker exchanges the code for a token and, only on success, checks access; the
        // intermediate status is posted back to the client thread.
        yandexAuthorizationTask = CompletableFuture.supplyAsync(() -> {
            StorageStatus token = provider.exchangeBrowserCode(session, authorizationCode);
            if (!token.success()) {
                return token;
            }

            showYandexAuthorizationStatus(Texts.string("status.authorized_checking_access", provider.getDisplayName()));
            return provider.checkAccess();
        });

        yandexAuthorizationTask.whenComplete((result, throwable) -> {
            if (minecraft == null) {
                return;
            }

            minecraft.execute(() -> finishBrowserCodeAuthorization(provider, result, throwable));
        });
    }

    /**
     * A cancelled flow returns without touching state, since the cancellation already reset it.
     */
    private void finishBrowserCodeAuthorization(ManualCodeOAuthStorageProvider provider, StorageStatus result, Throwable throwable) {
        if (yandexAuthorizationCancelled) {
            return;
        }

        operationInProgress = false;
        yandexAuthorizationTask = null;
        // The session and code are cleared only once the provider reports authorization, so a
        // rejected code leaves the input visible for another try.
        if (provider.isAuthorized()) {
            manualCodeAuthorizationProvider = null;
            browserCodeAuthorizationSession = null;
            pendingAuthorizationCode = "";
        }

        if (throwable != null) {
            SimpleWorldSyncClient.LOGGER.warn("Cloud OAuth code exchange failed", throwable);
            status = Texts.string("error.authorization_failed", friendlyMessage(throwable));
        } else if (result != null && result.success()) {
            status = Texts.string("status.authorized_with_message", result.message());
        } else {
            status = result == null ? Texts.string("error.authorization_failed_short") : result.message();
        }
        rebuild();
    }

    /**
     * Device-code flow: request a user code, show it, open the browser, then poll for the token on
     * a worker thread until confirmed or cancelled.
     */
    private void beginYandexAuthorization(DeviceOAuthStorageProvider provider) {
        if (operationInProgress) {
            return;
        }

        cancelYandexAuthorization();
        operationInProgress = true;
        yandexAuthorizationCancelled = false;
        yandexAuthorizationSession = null;
        status = Texts.string("status.requesting_login_code", provider.getDisplayName());
        rebuild();

        CompletableFuture.supplyAsync(() -> {
            try {
                return AuthorizationStart.ok(provider.requestAuthorizationSession());
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return AuthorizationStart.error(Texts.string("error.login_interrupted", provider.getDisplayName()));
            } catch (Exception exception) {
                SimpleWorldSyncClient.LOGGER.warn("{} OAuth device code request failed", provider.getDisplayName(), exception);
                return AuthorizationStart.error(Texts.string("error.login_code_failed", friendlyMessage(exception)));
            }
        }).whenComplete((start, throwable) -> {
            if (minecraft == null) {
                return;
            }

            minecraft.execute(() -> handleYandexAuthorizationStart(provider, start, throwable));
        });
    }

    private void handleYandexAuthorizationStart(DeviceOAuthStorageProvider provider, AuthorizationStart start, Throwable throwable) {
        if (yandexAuthorizationCancelled) {
            operationInProgress = false;
            rebuild();
            return;
        }

        if (throwable != null) {
            operationInProgress = false;
            status = Texts.string("error.login_start_failed", provider.getDisplayName(), friendlyMessage(throwable));
            rebuild();
            return;
        }

        if (start == null || start.error() != null) {
            operationInProgress = false;
            status = start == null ? Texts.string("error.login_start_failed_short", provider.getDisplayName()) : start.error();
            rebuild();
            return;
        }

        // Storing the session makes shouldShowYandexCode true, so the rebuild below shows the code
        // and its copy button.
        yandexAuthorizationSession = start.session();
        status = Texts.string("status.waiting_browser_confirmation");
        rebuild();
        // Opened after the code is on screen; if the browser cannot open, the session is dropped
        // and the code disappears.
        StorageStatus browser = provider.openAuthorizationPage(yandexAuthorizationSession);
        if (!browser.success()) {
            operationInProgress = false;
            yandexAuthorizationSession = null;
            status = browser.message();
            rebuild();
            return;
        }

        // Polling receives a supplier that reads the volatile flag, so a cancellation on the
        // client thread can stop it from the worker.
        yandexAuthorizationTask = CompletableFuture.supplyAsync(() -> {
            StorageStatus token = provider.waitForAuthorizationToken(start.session(),
                    () -> yandexAuthorizationCancelled);
            if (!token.success()) {
                return token;
            }

            showYandexAuthorizationStatus(Texts.string("status.authorized_checking_access", provider.getDisplayName()));
            return provider.checkAccess();
        });

        yandexAuthorizationTask.whenComplete((result, tokenThrowable) -> {
            if (minecraft == null) {
                return;
            }

            minecraft.execute(() -> finishYandexAuthorization(result, tokenThrowable));
        });
    }

    /**
     * On the client thread, skipped when cancelled; otherwise it clears the session and task and
     * sets the status from the throwable, a success or a failed result.
     */
    private void finishYandexAuthorization(StorageStatus result, Throwable throwable) {
        if (yandexAuthorizationCancelled) {
            return;
        }

        operationInProgress = false;
        yandexAuthorizationSession = null;
        yandexAuthorizationTask = null;
        if (throwable != null) {
            SimpleWorldSyncClient.LOGGER.warn("Cloud OAuth polling failed", throwable);
            status = Texts.string("error.authorization_failed", friendlyMessage(throwable));
        } else if (result != null && result.success()) {
            status = Texts.string("status.authorized_with_message", result.message());
        } else {
            status = result == null ? Texts.string("error.authorization_failed_short") : result.message();
        }
        rebuild();
    }

    /**
     * Called from worker threads; it hops onto the client thread and skips the update if the flow
     * was cancelled while the hop was queued.
     */
    private void showYandexAuthorizationStatus(String nextStatus) {
        if (minecraft == null) {
            return;
        }

        minecraft.execute(() -> {
            if (!yandexAuthorizationCancelled) {
                status = nextStatus;
                rebuild();
            }
        });
    }

    /**
     * Tears down every sign-in flow and resets its fields. It runs before a new flow starts, when
     * the type changes, on sign-out, on Back and on close.
     */
    private void cancelYandexAuthorization() {
        CloudStorageProvider authorizationProvider = activeCloudAuthorizationProvider;
        activeCloudAuthorizationProvider = null;
        if (authorizationProvider != null) {
            authorizationProvider.cancelAuthorization();
        }

        // Computed before any field is cleared, because the checks below need the old values. A
        // plain access check for Yandex Disk also counts, since its generation must be
        // invalidated.
        boolean yandexWasAuthorizing = yandexAuthorizationSession != null
                || yandexAuthorizationTask != null
                || manualCodeAuthorizationProvider != null
                || browserCodeAuthorizationSession != null
                || authorizationProvider != null
                || operationInProgress && selectedStorageType == StorageType.YANDEX_DISK;
        // Set even when nothing was running, so late callbacks from any earlier flow see it and
        // return.
        yandexAuthorizationCancelled = true;
        yandexAuthorizationSession = null;
        if (manualCodeAuthorizationProvider != null) {
            manualCodeAuthorizationProvider.cancelAuthorization();
        }
        manualCodeAuthorizationProvider = null;
        browserCodeAuthorizationSession = null;
        pendingAuthorizationCode = "";
        if (yandexAuthorizationTask != null) {
            // Cancelling completes the future exceptionally, so its whenComplete still runs, but
            // finish methods return early because the flag is already set.
            yandexAuthorizationTask.cancel(true);
            yandexAuthorizationTask = null;
        }
        if (yandexWasAuthorizing) {
            // Invalidates results of storage operations that are still running.
            storageOperationGeneration++;
            operationInProgress = false;
        }
    }

    /**
     * Copies the device code to the system clipboard through the client keyboard handler; a
     * missing or blank code does nothing.
     */
    private void copyYandexCode() {
        if (minecraft == null || yandexAuthorizationSession == null || yandexAuthorizationSession.userCode().isBlank()) {
            return;
        }

        minecraft.keyboardHandler.setClipboard(yandexAuthorizationSession.userCode());
    }

    /**
     * Label follows the same three-way order as cloudAccountAction; any cloud type other than
     * Yandex Disk gets the Google sign-in text.
     */
    private String loginButtonText() {
        SyncStorageProvider provider = selectedProvider();
        if (provider instanceof CloudStorageProvider cloudStorageProvider && cloudStorageProvider.isAuthorized()) {
            return Texts.string("button.sign_out");
        }
        if (shouldShowBrowserCodeInput()) {
            return Texts.string("button.confirm_authorization_code");
        }
        return selectedStorageType == StorageType.YANDEX_DISK
                ? Texts.string("button.sign_in_yandex")
                : Texts.string("button.sign_in_google");
    }

    /**
     * Enables the use button: always for LOCAL, and for a cloud type only when its provider
     * reports authorization.
     */
    private boolean canTryUseSelectedStorage() {
        if (selectedStorageType == StorageType.LOCAL) {
            return true;
        }

        SyncStorageProvider provider = selectedProvider();
        return provider instanceof CloudStorageProvider && isCloudAuthorized();
    }

    private boolean isCloudAuthorized() {
        SyncStorageProvider provider = selectedProvider();
        return provider instanceof CloudStorageProvider cloudStorageProvider && cloudStorageProvider.isAuthorized();
    }

    /**
     * Runs one storage action on a worker thread and applies its result on the client thread. A
     * second call while one is running is ignored.
     */
    private void runStorageOperation(String pendingStatus, StorageAction action, StorageResultHandler resultHandler) {
        if (operationInProgress) {
            return;
        }

        // Captured so the completion clears activeCloudAuthorizationProvider only if it still
        // points to the provider of this operation.
        CloudStorageProvider authorizationProvider = activeCloudAuthorizationProvider;
        long operationGeneration = ++storageOperationGeneration;
        operationInProgress = true;
        status = pendingStatus;
        rebuild();

        CompletableFuture.supplyAsync(() -> {
            try {
                // Only unchecked exceptions are thrown by StorageAction.run; they become an error
                // status here, and anything else reaches whenComplete as a throwable.
                return action.run();
            } catch (RuntimeException exception) {
                SimpleWorldSyncClient.LOGGER.warn("Storage operation failed", exception);
                return StorageStatus.error(Texts.string("error.operation_failed", friendlyMessage(exception)));
            }
        }).whenComplete((result, throwable) -> {
            if (minecraft == null) {
                return;
            }

            minecraft.execute(() -> {
                // A newer operation or a cancellation has superseded this one.
                if (operationGeneration != storageOperationGeneration) {
                    return;
                }

                // A newer generic sign-in may have replaced the provider; comparing by reference
                // keeps that newer one.
                if (activeCloudAuthorizationProvider == authorizationProvider) {
                    activeCloudAuthorizationProvider = null;
                }
                operationInProgress = false;
                if (throwable != null) {
                    SimpleWorldSyncClient.LOGGER.warn("Storage operation failed", throwable);
                    status = Texts.string("error.operation_failed", friendlyMessage(throwable));
                } else {
                    // The caller's handler runs only when no throwable came through, and always on
                    // the client thread.
                    resultHandler.handle(result);
                }
                rebuild();
            });
        });
    }

    /**
     * The help screen receives this screen as parent and the selected type, so it can return here
     * and show help for that type.
     */
    private void openHelp() {
        if (minecraft != null) {
            minecraft.setScreenAndShow(new SimpleWorldSyncHelpScreen(this, selectedStorageType));
        }
    }

    /**
     * Widgets are drawn by super first; the title at y 18 and the view's text are drawn after
     * them.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);

        context.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
        if (viewMode == ViewMode.SELECT_STORAGE) {
            renderStorageSelector(context);
        } else {
            renderStorageSettings(context);
        }
    }

    /**
     * Repeats the selector's layout math so the icons and labels line up with the buttons from
     * buildStorageSelector.
     */
    private void renderStorageSelector(GuiGraphicsExtractor context) {
        context.centeredText(font, Texts.text("screen.storage_selector.subtitle"), width / 2, 40, 0xFFD6D6D6);
        int selectWidth = contentWidth(SELECT_BUTTON_WIDTH);
        int x = (width - selectWidth) / 2;
        int y = 56;
        renderStorageChoice(context, StorageType.LOCAL, x, y, selectWidth);
        renderStorageChoice(context, StorageType.YANDEX_DISK, x, y + 56, selectWidth);
        renderStorageChoice(context, StorageType.GOOGLE_DRIVE, x, y + 112, selectWidth);
        // The status sits at y 228, below the third button, which ends at y 214.
        context.centeredText(font, Component.literal(trimToWidth(status, contentWidth(CONTENT_WIDTH))), width / 2, y + 172, statusColor());
    }

    /**
     * Icon at offset 18,9 and name at offset 66,14 inside the button; the badge is right-aligned
     * 20 pixels from the button's edge.
     */
    private void renderStorageChoice(GuiGraphicsExtractor context, StorageType storageType, int x, int y, int selectWidth) {
        drawStorageIcon(context, storageType, x + 18, y + 9);
        int textX = x + 66;
        int textY = y + 14;

        boolean inDevelopment = !isStorageAvailable(storageType);
        // The "used" badge marks the configured type, not the one being edited.
        boolean active = storageType == activeStorageType() && !inDevelopment;
        String badge = inDevelopment ? Texts.string("status.in_development") : active ? Texts.string("status.used") : "";
        // Room reserved for the badge shrinks the name. With a 420-wide button and a 30-pixel
        // badge, the space is 54, so the name gets 420 - 84 - 54 = 282 pixels, never less than 40.
        int badgeSpace = badge.isBlank() ? 0 : font.width(badge) + 24;
        int labelWidth = Math.max(40, selectWidth - 84 - badgeSpace);
        int labelColor = inDevelopment ? 0xFFA0A0A0 : 0xFFFFFFFF;
        context.text(font, Component.literal(trimToWidth(storageType.displayName(), labelWidth)), textX, textY, labelColor);
        if (!badge.isBlank()) {
            int badgeX = x + selectWidth - font.width(badge) - 20;
            int badgeColor = inDevelopment ? 0xFFFFD866 : 0xFFA5F3A5;
            context.text(font, Component.literal(badge), badgeX, y + 16, badgeColor);
        }
    }

    /**
     * Enables every type except GOOGLE_DRIVE; both the selector and openStorageSettings use this
     * check.
     */
    private boolean isStorageAvailable(StorageType storageType) {
        return storageType != StorageType.GOOGLE_DRIVE;
    }

    /**
     * The title drawn at y 48 is the area that handleYandexDebugUnlockClick tests.
     */
    private void renderStorageSettings(GuiGraphicsExtractor context) {
        int settingsWidth = contentWidth(FIELD_WIDTH);
        int left = (width - settingsWidth) / 2;
        context.centeredText(font, Texts.text("label.storage_type", selectedStorageType.displayName()), width / 2, 48, 0xFFFFFFFF);

        if (selectedStorageType == StorageType.LOCAL) {
            context.text(font, Texts.text("label.sync_folder"), left, 78, 0xFFD6D6D6);
        } else {
            renderCloudSettingsText(context, left, settingsWidth);
        }

        // The status line is hidden while the device code is shown, since the code view fills that
        // area.
        if (shouldDrawStorageStatus()) {
            context.centeredText(font, Component.literal(trimToWidth(status, settingsWidth)), width / 2, statusY(), statusColor());
        }
    }

    /**
     * Text depends on state. Unauthorized gets one of three hints: paste code, device code with
     * expiry, or press login. Authorized shows account name and remote folder.
     */
    private void renderCloudSettingsText(GuiGraphicsExtractor context, int left, int settingsWidth) {
        SyncStorageProvider provider = selectedProvider();
        if (!(provider instanceof CloudStorageProvider cloudStorageProvider)) {
            return;
        }

        context.text(font, Texts.text("label.status"), left, 78, 0xFFD6D6D6);
        context.text(font, Component.literal(cloudStorageProvider.accountStatus()), left, 94, 0xFFFFFFFF);
        if (!cloudStorageProvider.isAuthorized()) {
            if (shouldShowBrowserCodeInput()) {
                context.text(font, Texts.text("oauth.copy_code_from_browser"), left, 116, 0xFFD6D6D6);
            } else if (shouldShowYandexCode()) {
                context.text(font, Texts.text("oauth.enter_code", provider.getDisplayName()), left, 116, 0xFFD6D6D6);
                // Drawn only when shouldShowYandexCode is true, which guarantees a non-null
                // session with a non-blank code.
                drawLargeCenteredText(context, yandexAuthorizationSession.userCode(), YANDEX_CODE_TEXT_Y, 0xFFFFF3A6);
                drawCopyCodeIcon(context, yandexCodeCopyButtonX(settingsWidth), yandexCodeCopyButtonY());
                context.text(font, Texts.text("status.waiting_browser_confirmation"), left, 178, 0xFFD6D6D6);
                context.text(font, Texts.text("oauth.code_expires", yandexAuthorizationSession.expiresIn()), left, 194, 0xFFAFAFAF);
            } else {
                context.text(font, Texts.text("oauth.press_login"), left, 116, 0xFFD6D6D6);
            }
            return;
        }

        context.text(font, Texts.text("label.account"), left, 114, 0xFFD6D6D6);
        // A blank account name shows as "-".
        String accountName = cloudStorageProvider.accountName().isBlank() ? "-" : cloudStorageProvider.accountName();
        context.text(font, Component.literal(accountName), left, 130, 0xFFFFFFFF);
        context.text(font, Texts.text("label.folder"), left, 150, 0xFFD6D6D6);
        context.text(font, Component.literal(cloudStorageProvider.remoteFolder()), left, 166, 0xFFFFFFFF);
    }

    /**
     * Under a 2x scale every coordinate is halved, so width / 4 is the screen center and y / 2
     * keeps the code at screen y. With y 140, the scaled y of 70 lands back at 140.
     */
    private void drawLargeCenteredText(GuiGraphicsExtractor context, String value, int y, int color) {
        context.pose().pushMatrix();
        context.pose().scale(2.0F, 2.0F);
        context.centeredText(font, Component.literal(value), width / 4, y / 2, color);
        context.pose().popMatrix();
    }

    /**
     * Places the copy button 10 pixels right of the doubled code width, clamped inside the content
     * column. At width 854 with a 40-pixel code, preferred x is 427 + 40 + 10 = 477, within
     * 207..625.
     */
    private int yandexCodeCopyButtonX(int settingsWidth) {
        String code = yandexAuthorizationSession == null ? "" : yandexAuthorizationSession.userCode();
        int left = (width - settingsWidth) / 2;
        int codeWidth = font.width(code) * 2;
        int preferredX = width / 2 + codeWidth / 2 + YANDEX_CODE_BUTTON_GAP;
        int maxX = left + settingsWidth - COPY_CODE_BUTTON_WIDTH;
        return Math.max(left, Math.min(preferredX, maxX));
    }

    private int yandexCodeCopyButtonY() {
        return YANDEX_CODE_TEXT_Y - 4;
    }

    /**
     * Two page outlines offset by 3 pixels, the lighter one in front, form a copy icon inside the
     * 22 by 20 button.
     */
    private void drawCopyCodeIcon(GuiGraphicsExtractor context, int x, int y) {
        int backX = x + 5;
        int backY = y + 6;
        int frontX = x + 8;
        int frontY = y + 3;
        drawTinyPageOutline(context, backX, backY, 0xFFD6D6D6);
        drawTinyPageOutline(context, frontX, frontY, 0xFFFFFFFF);
    }

    /**
     * A 9 by 11 outline built from four 1-pixel edges, plus a 2 by 2 mark inside the top-right
     * corner.
     */
    private void drawTinyPageOutline(GuiGraphicsExtractor context, int x, int y, int color) {
        context.fill(x, y, x + 9, y + 1, color);
        context.fill(x, y, x + 1, y + 11, color);
        context.fill(x + 8, y, x + 9, y + 11, color);
        context.fill(x, y + 10, x + 9, y + 11, color);
        context.fill(x + 6, y + 1, x + 8, y + 3, color);
    }

    /**
     * Each type gets a flat icon built from filled rectangles inside a roughly 36 by 32 area.
     */
    private void drawStorageIcon(GuiGraphicsExtractor context, StorageType storageType, int x, int y) {
        switch (storageType) {
            case LOCAL -> drawLocalIcon(context, x, y);
            case YANDEX_DISK -> drawCloudIcon(context, x, y, 0xFF54A6FF, 0xFFBFE2FF);
            case GOOGLE_DRIVE -> drawGoogleIcon(context, x, y);
        }
    }

    private void drawLocalIcon(GuiGraphicsExtractor context, int x, int y) {
        context.fill(x + 2, y + 2, x + 34, y + 30, 0xFF303846);
        context.fill(x + 5, y + 5, x + 31, y + 12, 0xFF7B8798);
        context.fill(x + 6, y + 17, x + 30, y + 27, 0xFF111827);
        context.fill(x + 23, y + 19, x + 28, y + 24, 0xFF8EE6A6);
    }

    /**
     * Overlapping rectangles form the cloud shape; a thin strip in the second color adds a
     * highlight.
     */
    private void drawCloudIcon(GuiGraphicsExtractor context, int x, int y, int baseColor, int highlightColor) {
        context.fill(x + 9, y + 18, x + 30, y + 28, baseColor);
        context.fill(x + 5, y + 20, x + 34, y + 28, baseColor);
        context.fill(x + 12, y + 12, x + 24, y + 22, baseColor);
        context.fill(x + 21, y + 15, x + 31, y + 24, baseColor);
        context.fill(x + 13, y + 13, x + 23, y + 16, highlightColor);
    }

    /**
     * A light cloud with three colored bars along its bottom edge.
     */
    private void drawGoogleIcon(GuiGraphicsExtractor context, int x, int y) {
        drawCloudIcon(context, x, y, 0xFFE5E7EB, 0xFFFFFFFF);
        context.fill(x + 6, y + 26, x + 16, y + 30, 0xFF34A853);
        context.fill(x + 16, y + 26, x + 26, y + 30, 0xFF4285F4);
        context.fill(x + 26, y + 26, x + 34, y + 30, 0xFFFBBC05);
    }

    /**
     * Configured storage type, passed through StorageType.safe.
     */
    private StorageType activeStorageType() {
        return StorageType.safe(SimpleWorldSyncClient.configManager().getConfig().storageType);
    }

    /**
     * Each call goes through StorageProviderFactory.create for the selected type, so its answers
     * follow the current config.
     */
    private SyncStorageProvider selectedProvider() {
        return StorageProviderFactory.create(SimpleWorldSyncClient.configManager(), selectedStorageType);
    }

    private String currentSyncFolderText() {
        if (pendingSyncFolderText != null) {
            return pendingSyncFolderText;
        }
        return SimpleWorldSyncClient.configManager().getConfig().effectiveLocalSyncFolder();
    }

    /**
     * True only while a device session with a non-blank code exists and a cloud type is selected.
     */
    private boolean shouldShowYandexCode() {
        return selectedStorageType != StorageType.LOCAL
                && yandexAuthorizationSession != null
                && !yandexAuthorizationSession.userCode().isBlank();
    }

    /**
     * Limited to Yandex Disk and to the unauthorized state, and needs both pieces of manual-code
     * state.
     */
    private boolean shouldShowBrowserCodeInput() {
        return selectedStorageType == StorageType.YANDEX_DISK
                && !isCloudAuthorized()
                && manualCodeAuthorizationProvider != null
                && browserCodeAuthorizationSession != null;
    }

    private boolean shouldDrawStorageStatus() {
        return !shouldShowYandexCode();
    }

    /**
     * Preferred y per state, lowered to fit above the footer area. At height 240 the cap is
     * max(92, 184) = 184, so the local 204 becomes 184.
     */
    private int statusY() {
        int preferred;
        if (selectedStorageType == StorageType.LOCAL) {
            preferred = 204;
        } else if (shouldShowYandexCode()) {
            preferred = 328;
        } else if (shouldShowBrowserCodeInput()) {
            preferred = 236;
        } else if (isCloudAuthorized()) {
            preferred = 276;
        } else {
            preferred = 224;
        }

        return Math.min(preferred, Math.max(92, height - 56));
    }

    /**
     * A null or blank value gives an empty string. Overlong text is cut so that the text plus
     * "..." fits in maxWidth; the cut never asks for a negative width.
     */
    private String trimToWidth(String value, int maxWidth) {
        if (value == null || value.isBlank()) {
            return "";
        }
        if (font.width(value) <= maxWidth) {
            return value;
        }

        String ellipsis = "...";
        int available = Math.max(0, maxWidth - font.width(ellipsis));
        return font.plainSubstrByWidth(value, available) + ellipsis;
    }

    /**
     * The color is chosen by matching the lowercase status against fixed failure phrases in two
     * languages. A new failure message shows in red only if it contains one of them; everything
     * else is green.
     */
    private int statusColor() {
        String lower = status == null ? "" : status.toLowerCase();
        if (lower.contains("нет доступа")
                || lower.contains("no access")
                || lower.contains("не найд")
                || lower.contains("not found")
                || lower.contains("не является")
                || lower.contains("не выбрана")
                || lower.contains("не удалось")
                || lower.contains("failed")
                || lower.contains("unable")
                || lower.contains("сначала войдите")
                || lower.contains("sign in")
                || lower.contains("нельзя использовать")
                || lower.contains("недоступен")
                || lower.contains("unavailable")) {
            return 0xFFFFB4A8;
        }
        return 0xFFA5F3A5;
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank.
     */
    private String friendlyMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * Cancels every flow before leaving, so queued callbacks see the flag or the changed
     * generation and skip, then shows the parent screen.
     */
    @Override
    public void onClose() {
        cancelYandexAuthorization();
        if (minecraft != null) {
            minecraft.setScreenAndShow(parent);
        }
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private enum ViewMode {
        SELECT_STORAGE,
        STORAGE_SETTINGS
    }

    /**
     * Work run on a worker thread by runStorageOperation; it returns a status instead of throwing
     * for expected failures.
     */
    @FunctionalInterface
    private interface StorageAction {
        StorageStatus run();
    }

    /**
     * Applies a finished operation's status on the client thread.
     */
    @FunctionalInterface
    private interface StorageResultHandler {
        void handle(StorageStatus result);
    }

    /**
     * Carries either a device session or an error message; the two factory methods set exactly one
     * of them.
     */
    private record AuthorizationStart(DeviceAuthorizationSession session, String error) {
        static AuthorizationStart ok(DeviceAuthorizationSession session) {
            return new AuthorizationStart(session, null);
        }

        static AuthorizationStart error(String error) {
            return new AuthorizationStart(null, error);
        }
    }

    /**
     * Same either-or shape for the manual-code flow's session request.
     */
    private record BrowserCodeAuthorizationStart(BrowserCodeAuthorizationSession session, String error) {
        static BrowserCodeAuthorizationStart ok(BrowserCodeAuthorizationSession session) {
            return new BrowserCodeAuthorizationStart(session, null);
        }

        static BrowserCodeAuthorizationStart error(String error) {
            return new BrowserCodeAuthorizationStart(null, error);
        }
    }
}
