/*
 * Exercises the download pipeline end to end against the site replacement started in setUp:
 * MainActivity's download checks, DownloadManagerService's queue (add checks, moves, pause and
 * resume, saving and restoring its state, resuming partial files over HTTP),
 * DownloadManagerActivity's screen and notification, and LocalVideoManager's view of files under
 * the app's external files directory. Most service tests begin from pausedService so that queued
 * items stay idle until the test resumes them, and they end with settle, which demands an empty
 * queue. The downloads are real HTTP reads, so results are polled with TestSupport.waitFor rather
 * than run inline.
 */
package com.elvizo.unofficial.gbvb.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.database.PlaylistEntry;
import com.elvizo.unofficial.gbvb.android.database.PlaylistMemberEntry;
import com.elvizo.unofficial.gbvb.android.database.VideoEntry;
import com.elvizo.unofficial.gbvb.android.downloader.DownloadManagerActivity;
import com.elvizo.unofficial.gbvb.android.downloader.DownloadManagerQueueItem;
import com.elvizo.unofficial.gbvb.android.downloader.DownloadManagerService;
import com.elvizo.unofficial.gbvb.android.utils.GBVBUtilities;
import com.elvizo.unofficial.gbvb.android.utils.LocalVideoManager;
import com.elvizo.unofficial.gbvb.android.utils.VideoQuality;
import com.mobeta.android.dslv.DragSortListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DownloadTest {
    private Application app;
    private String src;

    @Before
    public void setUp() throws Exception {
        // The URL of a video file served by the site replacement, used as the download source
        // throughout.
        src = TestSupport.start() + "/files/101_high.mp4";
        app = RuntimeEnvironment.getApplication();
    }

    private static JSONObject video(long id) {
        JSONObject[] out = new JSONObject[1];
        // The callback can fire on another thread and a lambda cannot assign a local, so a
        // one-slot array carries the result out while waitFor polls for it.
        GBVBUtilities.fetchVideoDetails(id, (ok, extra) -> out[0] = (JSONObject) extra);
        TestSupport.waitFor(() -> out[0] != null);
        return out[0];
    }

    private static byte[] bytes(Object from) throws Exception {
        // A File is read from disk and a String is opened as a URL, so a downloaded file can be
        // compared byte for byte with its source.
        return (from instanceof File) ? Files.readAllBytes(((File) from).toPath()) : new URL((String) from).openStream().readAllBytes();
    }

    private File file(long id, VideoQuality quality, String name, int size) throws Exception {
        // Lays files out as videos/<id>/<quality value>/<name>, the tree that LocalVideoManager
        // scans. The zero-filled size is what the list's MB figure reports, for example 30000
        // bytes shows as "0.03 MB".
        File file = new File(dir("videos/" + id + "/" + quality.getValue()), name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private static String row(ListView list, int position) {
        // Passing null as convertView inflates a fresh row, so the text reflects the adapter's
        // current data and settings.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.title)).getText() + "|" + ((TextView) view.findViewById(R.id.subtitle)).getText();
    }

    private File dir(String name) {
        File dir = new File(app.getExternalFilesDir(null), name);
        // Creates the folder if missing and ignores whether that succeeded; tests that need it
        // gone delete it themselves.
        dir.mkdirs();
        return dir;
    }

    private void assertText(int res, CharSequence text, Object... args) {
        // Formats the resource with the same arguments, so messages that contain a title, such as
        // "added success", compare exactly.
        assertEquals(app.getString(res, args), String.valueOf(text));
    }

    private void toast(int res, Object... args) {
        assertText(res, ShadowToast.getTextOfLatestToast(), args);
    }

    private DownloadManagerService pausedService() {
        DownloadManagerService service = Robolectric.buildService(DownloadManagerService.class).create().get();
        // Paused before any add, so queued items stay idle and the test decides when transfers
        // begin.
        service.pauseDownloads();
        return service;
    }

    private static void settle(DownloadManagerService service) {
        // Stops waiting on either an empty queue or a pause. A failure pauses the queue (see
        // pauseAndResumeRetryFailed), and the empty-list assertion then fails with the stuck
        // titles shown.
        TestSupport.waitFor(() -> service.getQueue().isEmpty() || service.isPaused());
        assertEquals(Arrays.asList(), titles(service));
    }

    private static List<String> titles(DownloadManagerService service) {
        return service.getQueue().stream().map(DownloadManagerQueueItem::getTitle).collect(Collectors.toList());
    }

    /** The checks in order, then the queue puts the file on disk with notification and broadcast. */
    @Test
    public void download() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject premium = video(103);
        // The checks run in this order: a non-premium video is refused first, then a YouTube
        // quality, then an invalid quality. Each is checked through the latest toast.
        activity.onVideoDownloadRequested(video(104), VideoQuality.YOUTUBE);
        toast(R.string.downloads_for_premium);
        activity.onVideoDownloadRequested(premium, VideoQuality.YOUTUBE);
        toast(R.string.downloading_youtube);
        activity.onVideoDownloadRequested(premium, VideoQuality.INVALID);
        toast(R.string.invalid_quality_selected);

        activity.onVideoSelected(premium);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every service start made while showing the video, so the next one read below is
        // the start caused by the download click.
        while (shadowOf(app).getNextStartedService() != null) { }
        activity.findViewById(R.id.downloadButton).performClick();
        // The click stores the video's row before queueing, so the downloaded file can later be
        // named from the database.
        assertNotNull(VideoEntry.getVideo(GBVBDbHelper.getSharedWritableDatabase(), 103L));
        Intent start = shadowOf(app).getNextStartedService();
        DownloadManagerService service = Robolectric.buildService(DownloadManagerService.class, start).create().get();
        // Delivered by hand because building the service does not run the start command. This is
        // what puts it in the foreground with its notification.
        service.onStartCommand(start, 0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertText(R.string.pause_downloads, notification.actions[0].title);
        assertEquals(DownloadManagerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        settle(service);
        // The file lands at videos/103/2/103_high.mp4 and must match the premium high_url byte for
        // byte.
        assertArrayEquals(bytes(premium.getString("high_url")), bytes(new File(dir("videos/103/2"), "103_high.mp4")));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> DownloadManagerService.ACTION_DOWNLOAD_COMPLETE.equals(i.getAction())));
        assertTrue(shadowOf(service).isForegroundStopped());
        // With the file now on disk, the same button reports that the video is already downloaded
        // instead of queueing it again.
        activity.findViewById(R.id.downloadButton).performClick();
        toast(R.string.already_downloaded);
    }

    /** Downloaded Videos' menu opens the manager; it lists the queue, pauses and resumes, refreshes after a drag; so does the notification. */
    @Test
    public void downloadManagerScreen() throws Exception {
        // The link opens Downloaded Videos, whose menu holds the entry that starts the download
        // manager screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("giantbombvideobuddy://downloaded_videos"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_show_download_manager));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadManagerActivity.class.getName(), open.getComponent().getClassName());

        DownloadManagerService service = pausedService();
        service.addDownload(false, "Queued", src, dir("m") + "/101.mp4", false);
        // Routes the screen's bindService to this paused instance, so the list shows the item
        // queued above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadManagerService.class), service.onBind(null));
        Activity screen = Robolectric.buildActivity(DownloadManagerActivity.class, open).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Queued", ((DownloadManagerQueueItem) list.getAdapter().getItem(0)).getTitle());
        Button button = (Button) screen.findViewById(R.id.pauseResumeButton);
        // The button shows the action it will take, so a paused queue reads "resume". Each click
        // flips both the label and the queue state.
        assertText(R.string.resume_downloads, button.getText());
        button.performClick();
        assertText(R.string.pause_downloads, button.getText());
        assertTrue(service.getQueue().get(0).isRunning());
        button.performClick();
        assertText(R.string.resume_downloads, button.getText());
        assertTrue(service.isPaused());
        // Pausing stops the running transfer asynchronously, so the test waits for it before
        // reading the updated notification.
        TestSupport.waitFor(() -> !service.getQueue().get(0).isRunning());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertText(R.string.resume_downloads, notification.actions[0].title);
        // Dragging 0 to 1 and back, then dropping at 0, leaves the order unchanged but still goes
        // through the drag and drop listeners the screen wires up.
        DragSortListView.DragListener drag = (DragSortListView.DragListener) ((DragSortListView) list).getInputAdapter();
        drag.drag(0, 1);
        drag.drag(1, 0);
        ((DragSortListView.DropListener) drag).drop(0, 0);
        // After the pause, the notification's first action is "resume", so sending it restarts the
        // queue just as the button would.
        notification.actions[0].actionIntent.send();
        settle(service);
        assertArrayEquals(bytes(src), bytes(new File(dir("m"), "101.mp4")));
        // Gives the screen a second of main-looper time to refresh after the finished item leaves
        // the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Queue add checks: bad title, source and destination, duplicate, and allowDuplicate. */
    @Test
    public void addChecks() {
        // Checks run in this order: title, then source, then destination folder. Each failure
        // toasts and queues nothing.
        DownloadManagerService service = pausedService();
        String dest = dir("a") + "/101.mp4";
        service.addDownload(false, null, src, dest, false);
        toast(R.string.download_manager_added_bad_title);
        service.addDownload(false, "T", "nonsense", dest, false);
        toast(R.string.download_manager_added_bad_source);
        service.addDownload(false, "T", src, "/no/such/folder/101.mp4", false);
        toast(R.string.download_manager_added_bad_destination);
        assertEquals(0, service.getQueue().size());
        service.addDownload(false, "T", src, dest, false);
        toast(R.string.download_manager_added_success, "T");
        // The same title, source and destination are refused as a duplicate. Passing true as the
        // first argument bypasses that check and queues a second copy.
        service.addDownload(false, "T", src, dest, false);
        toast(R.string.download_manager_added_duplicate);
        assertEquals(1, service.getQueue().size());
        service.addDownload(true, "T", src, dest, false);
        assertEquals(2, service.getQueue().size());
    }

    /** moveDownload: offsets within the queue move the item, offsets past either end are ignored. */
    @Test
    public void moveOffsets() {
        DownloadManagerService service = pausedService();
        for (String title : new String[] {"A", "B", "C"}) {
            service.addDownload(false, title, src, dir(title) + "/101.mp4", false);
        }
        long a = service.getQueue().get(0).getId();
        // Offsets are relative to the item's current index. A at 0 plus 2 moves to the end: B,C,A.
        service.moveDownload(a, 2);
        assertEquals(Arrays.asList("B", "C", "A"), titles(service));
        service.moveDownload(a, 1);
        // A at index 2 plus 1 and B at index 0 minus 1 both land outside the queue, so neither
        // call changes the order.
        service.moveDownload(service.getQueue().get(0).getId(), -1);
        assertEquals(Arrays.asList("B", "C", "A"), titles(service));
        // A at index 2 minus 2 lands at 0, restoring A,B,C.
        service.moveDownload(a, -2);
        assertEquals(Arrays.asList("A", "B", "C"), titles(service));
    }

    /** A failure idles the queue and resume retries it; pause stops a running item and keeps it queued. */
    @Test
    public void pauseAndResumeRetryFailed() throws Exception {
        DownloadManagerService service = pausedService();
        File dir = dir("r");
        service.addDownload(false, "R", src, dir + "/r.mp4", false);
        DownloadManagerQueueItem item = service.getQueue().get(0);
        // With the destination folder gone, creating the output file fails. The item is marked
        // failed with the creation status and the whole queue pauses.
        assertTrue(dir.delete());
        service.resumeDownloads();
        TestSupport.waitFor(() -> item.getFailed());
        assertTrue(service.isPaused());
        assertText(R.string.download_manager_failed_creation, item.getStatus());

        dir.mkdirs();
        service.resumeDownloads();
        // Resuming clears the failure and starts the same item at once, without it being queued
        // again.
        assertTrue(item.isRunning());
        settle(service);
        assertArrayEquals(bytes(src), bytes(new File(dir, "r.mp4")));
    }

    /** The queue is saved on destroy and a new service instance restores its paused flag and items. */
    @Test
    public void queueSavedAndRestored() {
        ServiceController<DownloadManagerService> first = Robolectric.buildService(DownloadManagerService.class).create();
        first.get().pauseDownloads();
        first.get().addDownload(false, "One", src, dir("s1") + "/1.mp4", false);
        first.get().addDownload(false, "Two", src, dir("s2") + "/2.mp4", true);
        // Destroying the first instance saves the paused flag and both items, including Two's
        // rename flag.
        first.destroy();

        DownloadManagerService second = Robolectric.buildService(DownloadManagerService.class).create().get();
        assertTrue(second.isPaused());
        assertEquals(Arrays.asList("One", "Two"), titles(second));
        DownloadManagerQueueItem two = second.getQueue().get(1);
        // Concatenates source, destination and rename so a single comparison covers every restored
        // field of the second item.
        assertEquals(src + dir("s2") + "/2.mp4true", two.getSource() + two.getDestination() + two.getRename());
    }

    /** Saved partial files are finished by Range requests; rename keeps an existing file, overwrite replaces it. */
    @Test
    public void rangeResumeAndRename() throws Exception {
        byte[] full = bytes(src);
        File a = dir("ra");
        File b = dir("rb");
        Files.write(new File(a, "v.mp4").toPath(), "old".getBytes());
        Files.write(new File(b, "v.mp4").toPath(), "old".getBytes());
        // A keeps existing files (rename true) and B overwrites (false). Their partial files hold
        // the first 10000 and 20000 bytes of the real video.
        JSONArray queue = new JSONArray().put(item("A", a, true, Arrays.copyOf(full, 10000)))
                .put(item("B", b, false, Arrays.copyOf(full, 20000)));
        // Written as the service's saved state, unpaused, so the new instance starts both items on
        // its own.
        Files.write(new File(app.getFilesDir(), "download_manager.json").toPath(),
                new JSONObject().put("paused", false).put("queue", queue).toString().getBytes());

        settle(Robolectric.buildService(DownloadManagerService.class).create().startCommand(0, 1).get());
        // With rename set, the finished file goes beside the existing v.mp4 as "v (1).mp4", and
        // the old file keeps its content.
        assertArrayEquals(full, bytes(new File(a, "v (1).mp4")));
        assertArrayEquals("old".getBytes(), bytes(new File(a, "v.mp4")));
        assertArrayEquals(full, bytes(new File(b, "v.mp4")));
        // A holds the old file and the renamed one, and B holds only the overwritten file. Both
        // partial files are gone, so finished items leave no temporaries.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(a.list().length, b.list().length));
    }

    /** A body shorter than announced fails and keeps its part; a resume the server answers whole, and a redirect the connection does not follow, still give the file. */
    @Test
    public void shortBodyIgnoredRangeAndUnfollowedRedirect() throws Exception {
        byte[] full = bytes(src);
        // Bound to loopback on port 0, so the system picks a free port, which is read back for the
        // URLs below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/whole", ex -> {
            // Always answers 200 with the full length and ignores any Range header. The "short"
            // path then writes only 1000 bytes of the announced length.
            ex.sendResponseHeaders(200, full.length);
            ex.getResponseBody().write(full, 0, ex.getRequestURI().getPath().startsWith("/whole/short") ? 1000 : full.length);
            ex.close();
        });
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().set("Location", src);
            // The Location points back at the real source, so Moved can only end up complete if
            // that header is followed.
            ex.sendResponseHeaders(308, -1);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            DownloadManagerService service = pausedService();
            service.addDownload(false, "Whole", base + "/whole/101.mp4", dir("w") + "/w.mp4", false);
            service.addDownload(false, "Moved", base + "/moved/101.mp4", dir("m") + "/m.mp4", false);
            service.addDownload(false, "Short", base + "/whole/short/101.mp4", dir("s") + "/s.mp4", false);
            // A zero-filled partial file for Whole. Because the server sends the whole body rather
            // than the rest, the finished file must equal the source and not begin with these
            // zeros.
            Files.write(service.getQueue().get(0).getTemporaryFile().toPath(), new byte[5000]);
            DownloadManagerQueueItem shortItem = service.getQueue().get(2);
            service.resumeDownloads();
            TestSupport.waitFor(() -> shortItem.getFailed());
            assertText(R.string.download_manager_failed_read, shortItem.getStatus());
            // A body that ends early fails with the read status, and the 1000 bytes received stay
            // in the partial file.
            assertEquals(1000, shortItem.getTemporaryFile().length());
            assertArrayEquals(full, bytes(new File(dir("w"), "w.mp4")));
            assertArrayEquals(full, bytes(new File(dir("m"), "m.mp4")));
        } finally {
            // Stops the server even when an assertion fails, so its port and threads do not
            // outlive the test.
            server.stop(0);
        }
    }

    private JSONObject item(String title, File dir, boolean rename, byte[] part) throws Exception {
        // The partial file sits in the destination folder under the title plus the temporary
        // extension, the same name the saved entry records.
        String temp = title + DownloadManagerQueueItem.TEMP_FILE_EXTENSION;
        Files.write(new File(dir, temp).toPath(), part);
        return new JSONObject().put("downloadTitle", title).put("downloadSource", src).put("downloadRename", rename)
                .put("downloadDestination", dir + "/v.mp4").put("temporaryFilename", temp);
    }

    /** Local files listed with size and quality, unknown ones named from the site, delete selected, open details. */
    @Test
    public void downloadedVideos() throws Exception {
        JSONObject known = video(103);
        // 107 is never stored locally, so its row title has to come from the site. Its 10000-byte
        // low file shows as "0.01 MB, Low".
        String unknownRow = video(107).getString("name") + "|0.01 MB, Low";
        VideoEntry.addVideo(GBVBDbHelper.getSharedWritableDatabase(), known);
        file(103, VideoQuality.HIGH, "103_high.mp4", 30000);
        File unknown = file(107, VideoQuality.LOW, "107_low.mp4", 10000);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("giantbombvideobuddy://downloaded_videos"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Row order is not fixed, so the wait accepts the unknown row at either position. The line
        // below finds where it is.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2 && (row(list, 0) + row(list, 1)).contains(unknownRow));
        int unknownAt = row(list, 0).equals(unknownRow) ? 0 : 1;
        String knownRow = known.getString("name") + "|0.03 MB, High";
        assertEquals(knownRow, row(list, 1 - unknownAt));

        list.setItemChecked(unknownAt, true);
        // Checking a row opens the list's multi-choice action mode, read through a private
        // framework field to reach its delete item.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(R.id.action_delete, 0));
        // Deleting the only quality of 107 removes the quality folder and the now empty videos/107
        // folder.
        assertFalse(unknown.getParentFile().getParentFile().exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(knownRow, row(list, 0));

        // Clicking the remaining row replaces the container with the known video's details.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        View details = activity.getFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(known.getString("name"), ((TextView) details.findViewById(R.id.title)).getText().toString());
    }

    /** LocalVideoManager: temp files are no downloads; deleting removes the emptied quality and video folders only. */
    @Test
    public void localPaths() throws Exception {
        JSONObject video = video(103);
        // A file with the temporary extension is an unfinished download, so it must not appear as
        // downloaded.
        File temp = file(103, VideoQuality.HIGH, "x" + DownloadManagerQueueItem.TEMP_FILE_EXTENSION, 10);
        assertNull(LocalVideoManager.getDownloadedVideo(app, video, VideoQuality.HIGH));
        assertTrue(LocalVideoManager.getAllDownloadedVideos(app).isEmpty());
        assertTrue(temp.delete());

        File high = file(103, VideoQuality.HIGH, "103_high.mp4", 10);
        File low = file(103, VideoQuality.LOW, "103_low.mp4", 10);
        assertEquals(high.getAbsolutePath(), LocalVideoManager.getDownloadedVideo(app, video, VideoQuality.HIGH));
        assertEquals(2, LocalVideoManager.getAllDownloadedVideos(app).size());
        // Removing the high file removes its emptied quality folder but keeps videos/103, which
        // still holds the low quality.
        LocalVideoManager.deleteDownloadedVideo(high.getAbsolutePath());
        assertFalse(high.getParentFile().exists());
        assertTrue(low.exists());
        LocalVideoManager.deleteDownloadedVideo(low.getAbsolutePath());
        assertFalse(low.getParentFile().getParentFile().exists());
        // Only per-video folders are removed, never the videos root.
        assertTrue(dir("videos").exists());
    }

    /** cleanOrphanedVideos drops rows no playlist holds and no download folder needs, and keeps the others. */
    @Test
    public void cleanOrphanedVideos() throws Exception {
        SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
        List<JSONObject> videos = Arrays.asList(video(101), video(102), video(103));
        // Stores each full site object as a video row, so all three start out present.
        videos.forEach(video -> VideoEntry.addVideo(db, video));
        // 101 is held by a playlist.
        PlaylistMemberEntry.addVideoToPlaylist(db, (Number) PlaylistEntry.addPlaylist(db, "Keep").get("_id"), 101);
        // 102 has only an unfinished download under its folder, which is enough to keep its row.
        file(102, VideoQuality.HIGH, "part" + DownloadManagerQueueItem.TEMP_FILE_EXTENSION, 10);
        LocalVideoManager.cleanOrphanedVideos(app);
        assertNotNull(VideoEntry.getVideo(db, 101L));
        assertNotNull(VideoEntry.getVideo(db, 102L));
        // 103 is in no playlist and has no download folder, so its row is dropped.
        assertNull(VideoEntry.getVideo(db, 103L));
    }
}
