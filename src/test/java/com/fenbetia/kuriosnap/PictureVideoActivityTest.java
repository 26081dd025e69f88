package com.fenbetia.kuriosnap;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetia.kuriosnap.thread.ScanImageThread;
import com.fenbetia.kuriosnap.thread.UpdataImageThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos, videos, selection, delete, leave, lost network, thumbnail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureVideoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The scans pick up files written under this external storage root.
     */
    private final File root = Environment.getExternalStorageDirectory();

    private static View cell(GridView grid, int i) {
        return grid.getAdapter().getView(i, null, grid);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String started() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static NetworkInfo wifi(boolean on) {
        return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private void setWifi(boolean on) {
        shadowOf(app.getSystemService(ConnectivityManager.class))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(on));
    }

    /** The phone is on the camera's network when the screen opens. */
    private ActivityController<Picture_Video_Activity> openOnCamera() {
        // Connectivity and connection info are both set before the screen opens, so it starts on
        // the camera network.
        setWifi(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("KURIO_SNAP_TEST");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        return CameraScreen.open("KURIO_SNAP_TEST");
    }

    @Test
    public void photoFoldersShowTheirPhotosAndOpenTheViewer() throws Exception {
        // Three photos in two folders, which the grid lists as b with 1 photo and then a with 2.
        CameraScreen.jpeg(new File(root, "DCIM/a/1.jpg"), 40, 30, Color.RED);
        CameraScreen.jpeg(new File(root, "DCIM/a/2.jpg"), 40, 30, Color.GREEN);
        CameraScreen.jpeg(new File(root, "Pictures/b/3.jpg"), 40, 30, Color.BLUE);
        ActivityController<Picture_Video_Activity> c = CameraScreen.open("KURIO_SNAP_TEST");
        GridView folders = c.get().findViewById(R.id.gridview_floder);
        // The folder scan runs on another thread, so the test polls for the result instead of
        // idling the looper.
        CameraScreen.waitFor(() -> folders.getAdapter() != null && folders.getCount() == 2, 10);
        View first = cell(folders, 0), second = cell(folders, 1);
        assertEquals("b 1", text(first, R.id.floder_name) + " " + text(first, R.id.floder_size));
        assertEquals("a 2", text(second, R.id.floder_name) + " " + text(second, R.id.floder_size));
        ImageView thumb = first.findViewById(R.id.image_view_floder);
        // Thumbnails load later still; a height of 30 shows the decoded photo has been set.
        CameraScreen.waitFor(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight() == 30, 10);

        // Position 1 is folder a.
        folders.performItemClick(second, 1, 1);
        GridView files = c.get().findViewById(R.id.gridview_file);
        assertEquals(2, files.getCount());
        // Inside the folder, 2.jpg is listed before 1.jpg.
        assertEquals(new File(root, "DCIM/a/2.jpg").getPath(), files.getItemAtPosition(0));
        cell(files, 0).findViewById(R.id.image_view1).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The photo is shared through the FileProvider authority under its external path, not as a
        // file URI.
        assertEquals("content://com.fenbetia.kuriosnap.fileprovider/external/DCIM/a/2.jpg",
                view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0); // the viewer may read it
        c.pause().stop().destroy();
    }

    /** A media store that gives no cursor, as an unavailable provider does. */
    public static class NoAnswer extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Gives no cursor for any query, the case the photo scan must survive.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void noMediaStoreAnswerEndsThePhotoScanQuietly() {
        // Registered under the media authority so that MediaStore queries reach it.
        Robolectric.setupContentProvider(NoAnswer.class, "media");
        // run() is called on the test thread, so any exception fails the test directly.
        new ScanImageThread(app, new Handler(Looper.getMainLooper())).run();
    }

    @Test
    public void mediaShowsTheVideoFoldersOrSaysThereAreNone() throws Exception {
        CameraScreen.jpeg(new File(root, "DCIM/p.jpg"), 40, 30, Color.RED);
        ActivityController<Picture_Video_Activity> c = CameraScreen.open("KURIO_SNAP_TEST");
        CameraScreen.waitFor(() -> !Picture_Video_Activity.image_info.isEmpty(), 10); // scanned
        c.get().findViewById(R.id.media).performClick();
        assertEquals(app.getString(R.string.no_video_title), CameraScreen.dialogText(R.id.text_view));
        // Torn down before reopening so the second screen scans afresh.
        c.pause().stop().destroy();

        new File(root, "Movies").mkdirs();
        // A one-byte file is enough to be listed as a video.
        Files.write(new File(root, "Movies/v.mp4").toPath(), new byte[] {1});
        c = CameraScreen.open("KURIO_SNAP_TEST");
        CameraScreen.waitFor(() -> !Picture_Video_Activity.video_info.isEmpty(), 10);
        c.get().findViewById(R.id.media).performClick();
        GridView folders = c.get().findViewById(R.id.gridview_floder);
        assertEquals(1, folders.getCount());
        assertEquals("Movies 1", text(cell(folders, 0), R.id.floder_name) + " " + text(cell(folders, 0), R.id.floder_size));
        GridView files = c.get().findViewById(R.id.gridview_file);
        cell(files, 0).findViewById(R.id.image_view1).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("video/*", view.getType());
        // Exactly these two flags are set: a new task and read permission.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        c.pause().stop().destroy();
    }

    private void refused(String path, int toast) {
        // A refused path returns false and shows the given toast.
        assertFalse(Picture_Video_Activity.set_select_path(path));
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionKeepsToOneTypeAndItsLimits() throws Exception {
        File photo = CameraScreen.jpeg(new File(root, "DCIM/p.jpg"), 40, 30, Color.RED);
        // Every video reports a duration of 10000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        for (int i = 0; i < 4; i++) {
            // Only v0 to v3 get a width and height; bare.mp4 gets none.
            ShadowMediaMetadataRetriever.addMetadata(root + "/v" + i + ".mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
            ShadowMediaMetadataRetriever.addMetadata(root + "/v" + i + ".mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        }
        ActivityController<Picture_Video_Activity> c = CameraScreen.open("KURIO_SNAP_TEST");
        GridView files = c.get().findViewById(R.id.gridview_file);
        CameraScreen.waitFor(() -> files.getAdapter() != null && files.getCount() == 1, 10);
        View cell = cell(files, 0);
        // Selecting the photo tints its thumbnail with a colour filter.
        cell.findViewById(R.id.image_xuanzhe).performClick();
        assertNotNull(((ImageView) cell.findViewById(R.id.image_view1)).getColorFilter());

        // While a photo is selected, a video is refused.
        refused(root + "/v0.mp4", R.string.one_type_selece_title);
        // Passing the selected photo again removes it, returning false and leaving the selection
        // empty.
        assertFalse(Picture_Video_Activity.set_select_path(photo.getPath()));
        assertTrue(Picture_Video_Activity.select_path.isEmpty());
        // Ten photos are accepted and the eleventh is refused.
        for (int i = 0; i < 10; i++) {
            assertTrue(Picture_Video_Activity.set_select_path(root + "/p" + i + ".jpg"));
        }
        refused(root + "/p10.jpg", R.string.can_not_be_add_title);
        Picture_Video_Activity.select_path.clear();
        // Three videos are accepted and the fourth is refused.
        for (int i = 0; i < 3; i++) {
            assertTrue(Picture_Video_Activity.set_select_path(root + "/v" + i + ".mp4"));
        }
        refused(root + "/v3.mp4", R.string.can_not_be_add_title_video);
        Picture_Video_Activity.select_path.clear();
        refused(root + "/bare.mp4", R.string.error_title); // no size to check
        c.pause().stop().destroy();
    }

    @Test
    public void deletingASelectedBoomerangRescansTheList() throws Exception {
        // The boomerang list is filled from the CameraScreen.kurioSnap() folder.
        File boo = new File(CameraScreen.kurioSnap(), "b.extension");
        Files.write(boo.toPath(), new byte[42]);
        ActivityController<Picture_Video_Activity> c = CameraScreen.open("KURIO_SNAP_TEST");
        CameraScreen.waitFor(() -> Picture_Video_Activity.boo_slide_file.size() == 1, 10);
        c.get().findViewById(R.id.ppt).performClick();
        GridView ppt = c.get().findViewById(R.id.ppt_file);
        cell(ppt, 0).findViewById(R.id.image_xuanzhe).performClick();
        c.get().findViewById(R.id.delete_ppt).performClick();
        // The file is only deleted after the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.quit_ok).performClick();
        assertFalse(boo.exists());
        // The list is rebuilt by a rescan, so the test waits for it.
        CameraScreen.waitFor(() -> ppt.getAdapter().getCount() == 0, 10);
        c.pause().stop().destroy();
    }

    @Test
    public void exitOnTheCameraNetworkAsksThenOpensTheFinder() {
        ActivityController<Picture_Video_Activity> c = openOnCamera();
        c.get().findViewById(R.id.exit_xuanzhe).performClick();
        assertTrue(CameraScreen.dialogText(R.id.wifi_name).contains("KURIO_SNAP_TEST"));
        ShadowDialog.getLatestDialog().findViewById(R.id.quit_ok).performClick();
        assertEquals(FindSNAPPActivity.class.getName(), started());
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void aLostCameraNetworkLeadsBackToTheFinder() {
        ActivityController<Picture_Video_Activity> c = openOnCamera();
        // Lets the screen settle on the camera network first.
        idle(5000);
        // Connectivity already reports Wi-Fi off when the broadcast arrives.
        setWifi(false);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(false)));
        // The lost-network dialog appears 5 s after the broadcast: not at 4.9 s, but by 5 s.
        idle(4900);
        assertNotEquals(app.getString(R.string.disconnected_title), CameraScreen.dialogText(R.id.text_view));
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.disconnected_title), CameraScreen.dialogText(R.id.text_view));
        // After 5 s more, the finder opens and this screen finishes.
        idle(5000);
        assertEquals(FindSNAPPActivity.class.getName(), started());
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void updataImageThreadSetsASmallThumbnail() throws Exception {
        // A 1000x500 source; the thumbnail must fit within 150x150.
        File big = CameraScreen.jpeg(new File(root, "big.jpg"), 1000, 500, Color.GRAY);
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(shown);
        shown.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle(); // laid out and drawn
        AtomicReference<Throwable> failure = new AtomicReference<>();
        UpdataImageThread thread = new UpdataImageThread(view, big.getPath());
        // Exceptions on the worker thread would not reach the test otherwise, so they are captured
        // here for assertNull.
        thread.setUncaughtExceptionHandler((t, e) -> failure.set(e));
        thread.start();
        // The 10 s cap keeps a stuck thread from hanging the test.
        thread.join(10_000);
        // The bitmap is set through the main looper, so the queue is idled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(failure.get());
        Bitmap bm = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertTrue(bm.getWidth() + "x" + bm.getHeight(), bm.getWidth() > 0 && bm.getWidth() <= 150
                && bm.getHeight() > 0 && bm.getHeight() <= 150);
    }
}
