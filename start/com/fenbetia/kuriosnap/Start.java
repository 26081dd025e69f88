package com.fenbetia.kuriosnap;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetia.kuriosnap.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches LogoActivity under Robolectric (the host) and does only the host's part.
 * It grants the permissions a user accepts, opens each activity the app starts, and prints each
 * screen reached with its visible texts, stopping at the first screen that waits for a tap.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long STEP_MS = 100;
    /**
     * Stops after 10 s of simulated time with no new screen or dialog; answering permissions does
     * not reset it.
     */
    private static final long QUIET_MS = 10_000;

    @Test
    public void start() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = open(new Intent(app, LogoActivity.class));
        Dialog shown = null;
        ShadowActivity.PermissionsRequest answered = null;
        long quiet = 0;
        while (quiet < QUIET_MS) {
            // Advances Robolectric's clock by 100 ms, so the 10 s are simulated time, not real
            // time.
            ShadowLooper.idleMainLooper(STEP_MS, TimeUnit.MILLISECONDS);
            quiet += STEP_MS;
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            // Compared by identity: the last request keeps being returned, and each must be
            // answered once.
            if (asked != null && asked != answered) {
                // the user accepts every permission asked for
                answered = asked;
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                // Delivered by hand, as no system dialog answers the request here.
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                System.out.println("  (permissions granted)");
            }
            // A start from either the application or the current screen is picked up.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(screen).getNextStartedActivity();
            }
            // An intent without a component has no class to open and is passed over; the old
            // screen is left running.
            if (next != null && next.getComponent() != null) {
                screen = open(next);
                quiet = 0;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Each dialog is printed once, and only while it shows.
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
                quiet = 0;
            }
        }
        System.out.println("waiting for a tap on " + screen.getClass().getSimpleName() + ": "
                + texts(screen.getWindow().getDecorView()));
    }

    private static Activity open(Intent intent) {
        // setup() takes the activity through create, start and resume to visible, so its views can
        // be read.
        Activity activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        System.out.println("screen: " + activity.getClass().getSimpleName() + " "
                + texts(activity.getWindow().getDecorView()));
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class missing from the classpath ends the run.
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts of a view tree, and the ids of visible clickable images. */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        // trim drops the leading space; an empty tree prints [].
        return "[" + sb.toString().trim() + "]";
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ImageView && view.isClickable() && view.getId() != View.NO_ID) {
            sb.append(" <").append(view.getResources().getResourceEntryName(view.getId())).append('>');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
