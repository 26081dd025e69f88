package com.fenbetia.kuriosnap;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.fenbetia.kuriosnap.stubs.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the camera screen share: opening it as the finder does, the camera folder, waiting. */
final class CameraScreen {
    private CameraScreen() {
    }

    /** Registers the media store stand-in and opens the camera screen for that camera network. */
    static ActivityController<Picture_Video_Activity> open(String wifiName) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
        // The native graphics runtime sets itself up on the first file decode, and crashes or hangs
        // when several of the app's worker threads do that at once: do it first, here.
        try {
            BitmapFactory.decodeFile(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(),
                    "warm.jpg"), 1, 1, 0).getPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Registered under "media", the authority MediaStore uris use.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // support-v4's FileProvider keeps the roots of an earlier test's external storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Picture_Video_Activity.class)
                .putExtra("wifi_name", wifiName);
        // setup() runs create, start, resume and visible before returning.
        return Robolectric.buildActivity(Picture_Video_Activity.class, intent).setup();
    }

    /** Where the app keeps received files: fixed when the class is first loaded in this sandbox. */
    static File loadPath() {
        // Read by reflection, so the tests use whatever path the activity computed.
        return new File(ReflectionHelpers.<String>getStaticField(Picture_Video_Activity.class, "loadPath"));
    }

    /** KurioSNAP/ under this test's external storage, where the app scans for boomerang files. */
    static File kurioSnap() {
        File dir = new File(Environment.getExternalStorageDirectory(), "KurioSNAP");
        // Created here so tests can write files before the app makes the folder. The result is
        // ignored because the folder may already exist.
        dir.mkdirs();
        return dir;
    }

    /** The camera: the folder the transfile stand-in reads from TRANSFILE_PEER_DIR. */
    static File camera(String box) {
        // If the variable is unset, the parent is null and the box resolves against the working
        // directory.
        File dir = new File(System.getenv("TRANSFILE_PEER_DIR"), box);
        dir.mkdirs();
        return dir;
    }

    /** Runs the main looper (and its clock) while the app's worker threads run in real time. */
    static void waitFor(BooleanSupplier done, long seconds) {
        // The deadline uses the wall clock because the workers run in real time, unlike the main
        // looper's clock.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Each round sleeps at least 20 ms of real time but moves the looper clock 100 ms, so
            // a 10 s wait can advance that clock by up to 50 s.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** The text of a TextView in the latest dialog, "" if it has none. */
    static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(id);
        return t == null ? "" : t.getText().toString();
    }

    static File jpeg(File file, int width, int height, int color) throws IOException {
        // The file must have a parent path; its folders are created so a new location works.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 keeps a one-colour image close to its colour when decoded, which the
            // colour checks rely on.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
