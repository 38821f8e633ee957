/*
 * Lists the worlds held in the active sync storage and lets the player select one, then download
 * it or delete it from storage. The list is fetched off the client thread with CompletableFuture,
 * and each result is posted back through minecraft.execute. There it updates worlds, selectedIndex
 * and status, then rebuilds every widget. The same layout helpers place the widgets in
 * rebuildButtons and the text in extractRenderState. They switch between a two-column layout, with
 * the list beside the details, and a single stacked column. After a download the list is always
 * reloaded; after a delete it is reloaded only when the delete succeeds.
 */
package ru.soldatra.simpleworldsync.ui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.service.IncrementalSyncService;
import ru.soldatra.simpleworldsync.service.SyncOperation;
import ru.soldatra.simpleworldsync.service.SyncResult;
import ru.soldatra.simpleworldsync.service.WorldEntry;
import ru.soldatra.simpleworldsync.service.storage.RemoteWorldInfo;
import ru.soldatra.simpleworldsync.service.storage.StorageStatus;
import ru.soldatra.simpleworldsync.service.storage.SyncStorageProvider;

public final class CloudWorldsScreen extends Screen {
    /**
     * Upper bound for contentWidth(), which is min(860, max(220, width - 32)); a 400 px window
     * gives 368.
     */
    private static final int CONTENT_WIDTH = 860;
    /**
     * Serves as the preferred list width and also sets the two-column threshold in twoColumns():
     * 360 * 2 - 100 = 620 px.
     */
    private static final int LIST_WIDTH = 360;
    private static final int COLUMN_GAP = 24;
    private static final int ROW_HEIGHT = 22;
    private static final int ROW_GAP = 4;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;
    private static final int DETAIL_ROW_HEIGHT = 14;
    private static final int ACTION_BUTTON_WIDTH = 260;
    private static final int SETTINGS_BUTTON_SIZE = 20;

    private final Screen parent;
    private final IncrementalSyncService syncService;

    /**
     * Replaced as a whole on each load; selectedIndex and page are indexes into this list.
     */
    private List<CloudWorld> worlds = List.of();
    /**
     * Non-null only while a fetch is pending; init() checks it to avoid starting a second load,
     * and removed() cancels it.
     */
    private CompletableFuture<List<CloudWorld>> loadTask;
    private CompletableFuture<SyncResult> deleteTask;
    private String status = Texts.string("cloud.status.loading");
    private boolean loading;
    private boolean operationInProgress;
    /**
     * -1 means no world is selected.
     */
    private int selectedIndex = -1;
    /**
     * Zero-based; page p shows worlds from p * visibleRows() up to the next page.
     */
    private int page;

    public CloudWorldsScreen(Screen parent) {
        super(Texts.text("screen.cloud_worlds.title"));
        this.parent = parent;
        this.syncService = SimpleWorldSyncClient.incrementalSyncService();
    }

    @Override
    protected void init() {
        // init() runs on first open, on resize and on each return from a child screen. A loaded
        // list is kept, but an empty one, from an empty or failed load, is fetched again.
        if (loadTask == null && worlds.isEmpty() && !loading) {
            refreshWorlds();
        }

        // Widget positions depend on width and height, so they are rebuilt on every init. The rows
        // per page do too, so the page is clamped to the new size first.
        clampPage();
        rebuildButtons();
    }

    private void refreshWorlds() {
        // Set before rebuildButtons so that download, delete and refresh are disabled while the
        // fetch runs.
        loading = true;
        status = Texts.string("cloud.status.loading");
        rebuildButtons();

        // Any exception thrown by loadCloudWorlds completes this future exceptionally, and the
        // callback below receives it as throwable.
        loadTask = CompletableFuture.supplyAsync(this::loadCloudWorlds);
        loadTask.whenComplete((loadedWorlds, throwable) -> {
            // If the screen has no client reference, the result is dropped.
            if (minecraft == null) {
                return;
            }

            // Moves the state changes onto the client thread, where widgets are built and
            // rendered.
            minecraft.execute(() -> {
                loadTask = null;
                loading = false;

                if (throwable != null) {
                    worlds = List.of();
                    selectedIndex = -1;
                    // friendlyMessage unwraps to the innermost cause. An IllegalStateException
                    // wrapping an IOException("timeout") therefore shows "timeout".
                    status = Texts.string("cloud.status.load_failed", friendlyMessage(throwable));
                } else {
                    worlds = loadedWorlds;
                    if (worlds.isEmpty()) {
                        selectedIndex = -1;
                        status = Texts.string("cloud.status.empty");
                    } else {
                        // Keeps the previous selection but clamps it into the new list, and -1
                        // becomes 0 so the first world is selected. Example: index 5 with 3 worlds
                        // becomes 2.
                        selectedIndex = Math.min(Math.max(selectedIndex, 0), worlds.size() - 1);
                        status = Texts.string("cloud.status.found", worlds.size());
                    }
                }

                // The new list size can change the last page, so the page is clamped before the
                // widgets are rebuilt.
                clampPage();
                rebuildButtons();
            });
        });
    }

    /**
     * Runs on a background thread, so the storage calls may block. The two checks throw with a
     * user-facing message, which ends up in status.
     */
    private List<CloudWorld> loadCloudWorlds() {
        SyncStorageProvider storage = syncService.activeStorageProvider();
        if (!storage.isConfigured()) {
            throw new IllegalStateException(Texts.string("error.storage_not_configured"));
        }

        StorageStatus access = storage.checkAccess();
        if (!access.success()) {
            throw new IllegalStateException(access.message());
        }

        // Any listing failure is wrapped, and friendlyMessage later digs out its innermost
        // message.
        try {
            List<RemoteWorldInfo> remoteWorlds = storage.listRemoteWorlds();
            List<CloudWorld> loadedWorlds = new ArrayList<>();
            for (RemoteWorldInfo remoteWorld : remoteWorlds) {
                loadedWorlds.add(toCloudWorld(remoteWorld));
            }
            return loadedWorlds;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Null slug and id become empty strings. The display name falls back to the slug, then the id,
     * then "cloud-world". The entry's first field prefers the slug, then the display name.
     * Example: slug null, id "abc", blank name gives display name "abc" and first field "abc".
     * Path.of("") is passed as the local path.
     */
    private CloudWorld toCloudWorld(RemoteWorldInfo remoteWorld) {
        String remoteSlug = remoteWorld.remoteSlug() == null ? "" : remoteWorld.remoteSlug();
        String worldId = remoteWorld.worldId() == null ? "" : remoteWorld.worldId();
        String displayName = remoteWorld.displayName() == null || remoteWorld.displayName().isBlank()
                ? fallbackName(remoteSlug, worldId)
                : remoteWorld.displayName();
        WorldEntry entry = new WorldEntry(fallbackName(remoteSlug, displayName), Path.of(""), false, displayName, true, remoteSlug, worldId);
        return new CloudWorld(entry, remoteWorld.version());
    }

    /**
     * Returns the first non-blank argument; if both are null or blank, it returns the literal
     * "cloud-world".
     */
    private String fallbackName(String primary, String fallback) {
        if (primary != null && !primary.isBlank()) {
            return primary;
        }
        if (fallback != null && !fallback.isBlank()) {
            return fallback;
        }
        return "cloud-world";
    }

    /**
     * Discards all widgets and recreates them from the current fields. Every state change calls
     * this so that the active flags follow loading, operationInProgress and the selection.
     */
    private void rebuildButtons() {
        clearWidgets();

        int left = contentLeft();
        int listWidth = listWidth();
        addRenderableWidget(Button.builder(Component.literal("⚙"), button -> openModSettings())
                .bounds(settingsButtonX(), settingsButtonY(), SETTINGS_BUTTON_SIZE, SETTINGS_BUTTON_SIZE)
                .build());

        int rows = visibleRows();
        // Example: 4 rows on page 1 covers indices 4 to 7, and end is capped at the list size.
        int start = page * rows;
        int end = Math.min(worlds.size(), start + rows);
        for (int index = start; index < end; index++) {
            // A per-iteration copy, since the lambda cannot capture the changing loop variable.
            int rowIndex = index;
            CloudWorld world = worlds.get(index);
            // The check mark marks the selected row; every other row gets the cloud symbol.
            String prefix = index == selectedIndex ? "✓ " : "☁ ";
            Button row = Button.builder(
                            Component.literal(prefix + trimToWidth(world.entry().displayName(), listWidth - 24)),
                            button -> selectWorld(rowIndex)
                    )
                    .bounds(left, listTop() + (index - start) * (ROW_HEIGHT + ROW_GAP), listWidth, ROW_HEIGHT)
                    .build();
            addRenderableWidget(row);
        }

        // Previous and next buttons appear only when the worlds do not fit on one page.
        if (worlds.size() > rows) {
            int pagerY = listTop() + rows * (ROW_HEIGHT + ROW_GAP) + 6;
            Button previous = Button.builder(Texts.text("button.back"), button -> {
                        // The pager changes page without calling clampPage, so the next init() or
                        // selection snaps the page back to the selected world's page.
                        page = Math.max(0, page - 1);
                        rebuildButtons();
                    })
                    .bounds(left, pagerY, 100, BUTTON_HEIGHT)
                    .build();
            previous.active = page > 0;
            addRenderableWidget(previous);

            // Example: 10 worlds at 4 rows gives (10 - 1) / 4 = 2, so pages 0 to 2.
            int maxPage = Math.max(0, (worlds.size() - 1) / rows);
            Button next = Button.builder(Texts.text("button.next"), button -> {
                        page = Math.min(maxPage, page + 1);
                        rebuildButtons();
                    })
                    .bounds(left + listWidth - 100, pagerY, 100, BUTTON_HEIGHT)
                    .build();
            next.active = page < maxPage;
            addRenderableWidget(next);
        }

        int buttonY = actionsTop();
        int actionLeft = actionLeft();
        int actionWidth = actionWidth();

        Button download = Button.builder(Texts.text("button.download"), button -> downloadSelectedWorld())
                .bounds(actionLeft, buttonY, actionWidth, BUTTON_HEIGHT)
                .build();
        // Download and delete need a selection, and they stay disabled during a load or a delete.
        download.active = canUseSelectedWorld();
        addRenderableWidget(download);
        buttonY += BUTTON_HEIGHT + BUTTON_GAP;

        Button delete = Button.builder(Texts.text("button.delete_from_cloud"), button -> confirmDeleteSelectedWorld())
                .bounds(actionLeft, buttonY, actionWidth, BUTTON_HEIGHT)
                .build();
        delete.active = canUseSelectedWorld();
        addRenderableWidget(delete);
        buttonY += BUTTON_HEIGHT + BUTTON_GAP;

        Button refresh = Button.builder(Texts.text("button.refresh_list"), button -> refreshWorlds())
                .bounds(actionLeft, buttonY, actionWidth, BUTTON_HEIGHT)
                .build();
        refresh.active = !loading && !operationInProgress;
        addRenderableWidget(refresh);

        int footerY = footerY();
        // Half the content width minus a gap, kept between 90 and 160. A content width of 368
        // gives 176, which is capped to 160; a width of 220 gives 102.
        int footerWidth = Math.min(160, Math.max(90, (contentWidth() - 16) / 2));
        // Back and Done both call onClose and behave the same.
        addRenderableWidget(Button.builder(Texts.text("button.back"), button -> onClose())
                .bounds(width / 2 - footerWidth - 8, footerY, footerWidth, BUTTON_HEIGHT)
                .build());

        addRenderableWidget(Button.builder(Texts.text("button.done"), button -> onClose())
                .bounds(width / 2 + 8, footerY, footerWidth, BUTTON_HEIGHT)
                .build());
    }

    private void selectWorld(int index) {
        // The index comes from a row on the current page, so clampPage keeps that page.
        selectedIndex = index;
        clampPage();
        rebuildButtons();
    }

    private boolean canUseSelectedWorld() {
        return !loading && !operationInProgress && selectedWorld() != null;
    }

    private CloudWorld selectedWorld() {
        return selectedIndex >= 0 && selectedIndex < worlds.size() ? worlds.get(selectedIndex) : null;
    }

    private void openModSettings() {
        if (minecraft != null) {
            minecraft.setScreenAndShow(new SimpleWorldSyncScreen(this));
        }
    }

    private int contentWidth() {
        // Never below 220, so in windows narrower than 252 px the content is wider than the
        // window.
        return Math.min(CONTENT_WIDTH, Math.max(220, width - 32));
    }

    private int contentLeft() {
        return (width - contentWidth()) / 2;
    }

    private boolean twoColumns() {
        return width >= LIST_WIDTH * 2 - 100;
    }

    private int listWidth() {
        if (!twoColumns()) {
            return contentWidth();
        }
        // Leaves at least 220 px plus the gap for the details column. Example: content width 600
        // gives min(360, 356) = 356.
        int maxListWidth = Math.min(LIST_WIDTH, contentWidth() - COLUMN_GAP - 220);
        return Math.max(220, maxListWidth);
    }

    private int detailsLeft() {
        return twoColumns() ? contentLeft() + listWidth() + COLUMN_GAP : contentLeft();
    }

    private int detailsWidth() {
        return twoColumns() ? contentWidth() - listWidth() - COLUMN_GAP : contentWidth();
    }

    private int actionWidth() {
        return Math.min(ACTION_BUTTON_WIDTH, detailsWidth());
    }

    private int actionLeft() {
        // In one column the action buttons are centred in the window rather than aligned with the
        // details.
        return twoColumns() ? detailsLeft() : (width - actionWidth()) / 2;
    }

    private int settingsButtonX() {
        return Math.max(4, width - SETTINGS_BUTTON_SIZE - 12);
    }

    private int settingsButtonY() {
        return 36;
    }

    private int listTop() {
        return 92;
    }

    private int footerY() {
        return Math.max(24, height - 30);
    }

    private int visibleRows() {
        // A single column reserves more height because the details and actions sit below the list.
        // Example at height 480: footerY is 450. Two columns give (450 - 92 - 62) / 26 = 11,
        // capped to 7 rows. One column gives 180 / 26 = 6, capped to 4.
        int reservedHeight = twoColumns() ? 62 : 178;
        int available = Math.max(ROW_HEIGHT, footerY() - listTop() - reservedHeight);
        int maxRows = twoColumns() ? 7 : 4;
        return Math.max(1, Math.min(maxRows, available / (ROW_HEIGHT + ROW_GAP)));
    }

    private int detailsTop() {
        int rows = visibleRows();
        if (twoColumns()) {
            return listTop();
        }

        // In one column the details start below the list. When the pager is shown it adds 30 px,
        // and a further 10 px gap follows.
        int listBottom = listTop() + rows * (ROW_HEIGHT + ROW_GAP);
        if (worlds.size() > rows) {
            listBottom += 30;
        }
        return listBottom + 10;
    }

    private int actionsTop() {
        int totalActionHeight = BUTTON_HEIGHT * 3 + BUTTON_GAP * 2;
        int statusY = footerY() - 22;
        // latestTop keeps the three action buttons plus a 10 px margin above the status line, but
        // never above the first list row plus 6 px.
        int latestTop = Math.max(listTop() + ROW_HEIGHT + 6, statusY - totalActionHeight - 10);
        // Prefers to place the actions just below the detail rows, keeping room for at least one
        // row so the "select a world" prompt fits.
        int preferredTop = detailsTop() + Math.max(1, visibleDetailRows()) * DETAIL_ROW_HEIGHT + 14;
        return Math.min(preferredTop, latestTop);
    }

    private int visibleDetailRows() {
        int totalActionHeight = BUTTON_HEIGHT * 3 + BUTTON_GAP * 2;
        // Counts the detail rows that fit between detailsTop and the action block above the status
        // line. The limit of 4 matches the four rows that drawSelectedDetails can draw.
        int available = Math.max(0, (footerY() - 22) - totalActionHeight - 14 - detailsTop());
        return Math.max(0, Math.min(4, available / DETAIL_ROW_HEIGHT));
    }

    private void clampPage() {
        int rows = visibleRows();
        // An empty list has only page 0; otherwise the last page is (size - 1) / rows.
        int maxPage = worlds.isEmpty() ? 0 : (worlds.size() - 1) / rows;
        page = Math.max(0, Math.min(page, maxPage));
        // A selection always overrides the current page. Example: selectedIndex 5 with 4 rows
        // moves to page 1.
        if (selectedIndex >= 0) {
            int selectedPage = selectedIndex / rows;
            page = Math.max(0, Math.min(selectedPage, maxPage));
        }
    }

    private void downloadSelectedWorld() {
        CloudWorld selected = selectedWorld();
        if (selected == null || minecraft == null) {
            return;
        }

        // The progress screen runs the download with a progress sink and a cancel check, then
        // passes the SyncResult to the callback below.
        minecraft.setScreenAndShow(new AutoSyncProgressScreen(
                this,
                Texts.text("operation.download_world"),
                selected.entry().displayName(),
                SyncOperation.RESTORE,
                (progress, isCancelled) -> syncService.downloadRemoteWorld(selected.entry(), progress, isCancelled),
                result -> {
                    // The result message is kept and the selection cleared, then this screen is
                    // shown again and the list reloaded, whether the download succeeded or not.
                    status = result.message();
                    selectedIndex = -1;
                    if (minecraft != null) {
                        minecraft.setScreenAndShow(this);
                        refreshWorlds();
                    }
                }
        ));
    }

    private void confirmDeleteSelectedWorld() {
        CloudWorld selected = selectedWorld();
        if (selected == null || minecraft == null) {
            return;
        }

        minecraft.setScreenAndShow(new ConfirmScreen(
                confirmed -> {
                    if (minecraft == null) {
                        return;
                    }
                    minecraft.setScreenAndShow(this);
                    if (confirmed) {
                        deleteWorld(selected);
                    }
                },
                Texts.text("dialog.delete_cloud_world.title"),
                Texts.text("dialog.delete_cloud_world.message", selected.entry().displayName()),
                Texts.text("button.delete"),
                Texts.text("button.cancel")
        ));
    }

    private void deleteWorld(CloudWorld selected) {
        // Disables all three action buttons until the delete's callback runs.
        operationInProgress = true;
        status = Texts.string("cloud.status.deleting");
        rebuildButtons();

        // removed() does not track this future, so the delete keeps running and reports back even
        // after the screen changes.
        deleteTask = CompletableFuture.supplyAsync(() -> syncService.deleteRemoteWorld(selected.entry()));
        deleteTask.whenComplete((result, throwable) -> {
            if (minecraft == null) {
                return;
            }

            minecraft.execute(() -> {
                deleteTask = null;
                operationInProgress = false;
                // On an exception the list and selection are left unchanged, and only the buttons
                // are re-enabled.
                if (throwable != null) {
                    SimpleWorldSyncClient.LOGGER.error("Failed to delete cloud world", throwable);
                    status = Texts.string("cloud.status.delete_failed", friendlyMessage(throwable));
                    rebuildButtons();
                    return;
                }

                status = result.message();
                // A successful delete clears the selection and reloads the list. A failed delete
                // keeps both and shows the result message.
                if (result.success()) {
                    selectedIndex = -1;
                    refreshWorlds();
                } else {
                    rebuildButtons();
                }
            });
        });
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            // Returns to the screen that opened this one.
            minecraft.setScreenAndShow(parent);
        }
    }

    /**
     * Runs whenever another screen replaces this one, including the settings, confirm and progress
     * screens. cancel completes a future exceptionally, so its callback still runs and sets a
     * failure status. It does not stop a supplier that is already running, so a running delete is
     * not cancelled: it finishes and reports its own result.
     */
    @Override
    public void removed() {
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }
        loadTask = null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);

        int left = contentLeft();
        int listWidth = listWidth();
        int detailsLeft = detailsLeft();
        int detailsWidth = detailsWidth();

        // Fixed vertical positions: title at 28, storage line at 56, column headers at 78, list
        // rows from 92.
        context.centeredText(this.font, this.title, width / 2, 28, 0xFFFFFFFF);

        context.text(this.font, Texts.text("cloud.active_storage", activeStorageName()), left, 56, 0xFFD6D6D6);
        context.text(this.font, Texts.text("cloud.worlds_in_cloud"), left, 78, 0xFFA0A0A0);
        if (twoColumns()) {
            context.text(this.font, Texts.text("cloud.selected_world"), detailsLeft, 78, 0xFFA0A0A0);
        }

        // The placeholder sits where the first row would be, and it shows only when no rows are
        // drawn.
        if (loading) {
            context.text(this.font, Texts.text("status.loading"), left, listTop() + 8, 0xFFFFF3A6);
        } else if (worlds.isEmpty()) {
            context.text(this.font, Texts.text("cloud.empty_list"), left, listTop() + 8, 0xFFD6D6D6);
        }

        drawSelectedDetails(context, detailsLeft, detailsTop(), detailsWidth);

        // Red when the status starts with the localized failure prefix or contains "failed" in
        // lower case; green otherwise.
        int statusColor = status.startsWith(Texts.string("error.prefix_failed")) || status.toLowerCase().contains("failed")
                ? 0xFFFFB4A8
                : 0xFFA5F3A5;
        // Drawn at footerY() - 22, the same status line that actionsTop() keeps clear. The text is
        // trimmed to the wider of the two columns.
        context.centeredText(this.font, Component.literal(trimToWidth(status, Math.max(listWidth, detailsWidth))), width / 2, footerY() - 22, statusColor);
    }

    private void drawSelectedDetails(GuiGraphicsExtractor context, int x, int y, int width) {
        // If no detail row fits, nothing is drawn, not even the select prompt.
        int detailRows = visibleDetailRows();
        if (detailRows <= 0) {
            return;
        }

        CloudWorld selected = selectedWorld();
        if (selected == null) {
            context.text(this.font, Texts.text("cloud.select_world"), x, y, 0xFFD6D6D6);
            return;
        }

        // Rows are drawn in a fixed order (name, storage, version, folder), stopping at the row
        // limit. Example: with a limit of 2, only name and storage appear.
        int drawnRows = 0;
        drawDetailRow(context, x, y, width, Texts.string("label.name"), selected.entry().displayName(), 0xFFFFFFFF);
        if (++drawnRows >= detailRows) {
            return;
        }

        y += DETAIL_ROW_HEIGHT;
        // Shows the configured storage type, which is the same for every world.
        drawDetailRow(context, x, y, width, Texts.string("label.storage"), activeStorageName(), 0xFFD6D6D6);
        if (++drawnRows >= detailRows) {
            return;
        }

        y += DETAIL_ROW_HEIGHT;
        drawDetailRow(context, x, y, width, Texts.string("label.version"), String.valueOf(selected.version()), 0xFFD6D6D6);
        if (++drawnRows >= detailRows) {
            return;
        }

        y += DETAIL_ROW_HEIGHT;
        drawDetailRow(context, x, y, width, Texts.string("label.folder"), selected.entry().remoteSlug(), 0xFFD6D6D6);
    }

    private void drawDetailRow(GuiGraphicsExtractor context, int x, int y, int width, String label, String value, int valueColor) {
        // The label column is a third of the width, kept between 58 and 86 px. Example: a width of
        // 200 gives 66, so values start at x + 74.
        int labelWidth = Math.min(86, Math.max(58, width / 3));
        context.text(this.font, Component.literal(label + ":"), x, y, 0xFFA0A0A0);
        context.text(this.font, Component.literal(trimToWidth(value, width - labelWidth - 8)), x + labelWidth + 8, y, valueColor);
    }

    private String activeStorageName() {
        // Read from the config on every call, so a change made in the settings screen appears on
        // return.
        return SimpleWorldSyncClient.configManager().getConfig().storageType.displayName();
    }

    private String trimToWidth(String value, int maxWidth) {
        // A null or blank value is shown as "-".
        if (value == null || value.isBlank()) {
            return "-";
        }

        if (this.font.width(value) <= maxWidth) {
            return value;
        }

        String ellipsis = "...";
        // Cuts the text so that it plus "..." fits maxWidth. If the ellipsis alone is wider, the
        // cut width is 0 and only "..." is shown.
        int available = Math.max(0, maxWidth - this.font.width(ellipsis));
        return this.font.plainSubstrByWidth(value, available) + ellipsis;
    }

    // Reports the message of the innermost cause, falling back to its class name.
    private String friendlyMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }

        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Pairs the entry built by toCloudWorld with the remote version number shown in the details.
     */
    private record CloudWorld(WorldEntry entry, long version) {
    }
}
