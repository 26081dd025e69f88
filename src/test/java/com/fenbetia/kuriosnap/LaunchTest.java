package com.fenbetia.kuriosnap;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch routing, splash, terms. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle(long ms) {
        // Moves the main looper's fake clock forward by ms and runs the delayed posts that fall
        // due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Read from the application shadow, so starts from any activity are seen. Returns null when
     * none are left and Intent.class for an implicit intent.
     */
    private Class<?> nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? Intent.class
                : classFor(intent.getComponent().getClassName());
    }

    private static Class<?> classFor(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    private void grantPermissions() {
        // The splash needs these four; granting them ahead of time lets it go on without a
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void logoOpensTheSplashWhenNoScreenAnswers() {
        // No finder exists in this test, so the logo starts the splash.
        Robolectric.buildActivity(LogoActivity.class).setup();
        idle(300);
        assertEquals(MainActivity.class, nextStarted());
    }

    @Test
    public void logoOpensTheFinderWhenTheFinderAnswers() {
        // A finder created first is where the logo routes, and the assertNull below shows only one
        // screen is started.
        Robolectric.buildActivity(FindSNAPPActivity.class).setup();
        Robolectric.buildActivity(LogoActivity.class).setup();
        idle(1000);
        assertEquals(FindSNAPPActivity.class, nextStarted());
        assertNull(nextStarted());
    }

    @Test
    public void splashShowsNextOnFirstLaunch() {
        grantPermissions();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        View next = splash.findViewById(R.id.next);
        assertEquals(View.GONE, next.getVisibility());
        // The next button stays gone, and nothing starts, until the splash delay has passed.
        idle(5000);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertNull(nextStarted());
        next.performClick();
        assertEquals(FirstActivity.class, nextStarted());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashGoesToTheFinderOnLaterLaunches() {
        grantPermissions();
        // commit() writes synchronously, so the flag is stored before the splash reads it.
        app.getSharedPreferences("kuriosnap_first_load", Context.MODE_PRIVATE).edit()
                .putBoolean("first_load", false).commit();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(5000);
        assertEquals(FindSNAPPActivity.class, nextStarted());
        assertEquals(View.GONE, splash.findViewById(R.id.next).getVisibility());
    }

    @Test
    public void splashQuitsWhenPermissionsStayRefused() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(200);
        // Without the permissions, the splash requests them within 200 ms using request code 14.
        assertEquals(14, shadowOf(splash).getLastRequestedPermission().requestCode);
        // The refusal dialog waits: there is none at 10 s and it shows by 15 s.
        idle(10_000);
        assertNull(ShadowDialog.getLatestDialog());
        idle(5_000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.open_permissions_title),
                ((TextView) dialog.findViewById(R.id.text_view)).getText().toString());
        dialog.findViewById(R.id.to_settings).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void termsNeedTheAgreementTicked() {
        FirstActivity terms = Robolectric.buildActivity(FirstActivity.class).setup().get();
        terms.findViewById(R.id.next).performClick();
        assertEquals(terms.getString(R.string.no_accept_terms_of_use), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertFalse(terms.isFinishing());

        // Ticking the box swaps the agreement icon, checked here through its drawable resource.
        terms.findViewById(R.id.agreement).performClick();
        assertEquals(R.drawable.fichier_4,
                shadowOf(((android.widget.ImageView) terms.findViewById(R.id.agreement)).getDrawable())
                        .getCreatedFromResId());
        terms.findViewById(R.id.next).performClick();
        // Agreeing clears first_load, the flag the later-launch test sets by hand.
        assertFalse(app.getSharedPreferences("kuriosnap_first_load", Context.MODE_PRIVATE)
                .getBoolean("first_load", true));
        assertEquals(FindSNAPPActivity.class, nextStarted());
        assertTrue(terms.isFinishing());
    }
}
