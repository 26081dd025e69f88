package com.fenbetia.kuriosnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shadow is registered for the whole class, so the WifiManager in every test here is a
 * WifiShadow, and the back-key test can cast it back to read disconnected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FindSNAPPActivityTest.WifiShadow.class)
public class FindSNAPPActivityTest {
    /** Robolectric's Wi-Fi shadow, also noting disconnect(), which it leaves out. */
    @Implements(WifiManager.class)
    public static class WifiShadow extends ShadowWifiManager {
        /**
         * Only disconnect() sets this, and each test starts with a new shadow where it is false.
         */
        boolean disconnected;

        /**
         * Replaces the framework call so that a disconnect is recorded and reported as successful.
         */
        @Implementation
        protected boolean disconnect() {
            disconnected = true;
            return true;
        }
    }

    /**
     * These fields are built for each test instance, so every test gets the current application
     * and a WifiManager backed by its own shadow.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Captured before any test opens the activity; the crash test expects the activity to install
     * its own default handler that passes exceptions on to whichever handler came before it.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        // The default handler is process-wide, so a handler installed by the activity must not
        // outlive this test.
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    private static FindSNAPPActivity open() {
        // setup() runs create, start and resume, so views and receivers exist before the test
        // clicks.
        return Robolectric.buildActivity(FindSNAPPActivity.class).setup().get();
    }

    private static void idle(long ms) {
        // Runs main-looper tasks that fall due within ms of fake time; the activity's delayed
        // posts only fire through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ScanResult scan(String ssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.level = level;
        // Every result is advertised as WPA2-PSK, which matches the pre-shared-key configuration
        // the finder adds.
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return r;
    }

    private static int save(WifiManager wm, String ssid, int priority) {
        WifiConfiguration c = new WifiConfiguration();
        // WifiConfiguration keeps the SSID in double quotes, while connect() sets it bare, so the
        // assertions use both forms.
        c.SSID = "\"" + ssid + "\"";
        c.priority = priority;
        // Returns the network id the shadow assigns, which tests use to look the configuration up
        // again.
        return wm.addNetwork(c);
    }

    /** The phone is on this network: connection info and the Wi-Fi NetworkInfo say so. */
    private NetworkInfo connect(String ssid, int id) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(id);
        shadowOf(wm).setConnectionInfo(info);
        // The true argument marks the Wi-Fi network as available as well as connected.
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
        // Returned so a test can also carry it in a NETWORK_STATE_CHANGED broadcast.
        return ni;
    }

    private static View row(FindSNAPPActivity a, int i) {
        ListView list = a.findViewById(R.id.freelook_listview);
        // Builds a new row from the adapter instead of reading the on-screen child, so the list
        // needs no layout.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsCamerasOfMinus100OrMoreStrongestFirstAndWifiOffAsksToOpenIt() {
        // With Wi-Fi off, the scan button asks to turn it on instead of scanning.
        wm.setWifiEnabled(false);
        FindSNAPPActivity a = open();
        a.findViewById(R.id.radar_scan).performClick();
        Dialog openWifi = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.open_wifi_title), text(openWifi.getWindow().getDecorView(), R.id.text_view));

        openWifi.dismiss();
        wm.setWifiEnabled(true);
        // Only the cameras at -50 and -100 are kept: -101 is below the cut-off, and HomeNet is not
        // named like a camera.
        shadowOf(wm).setScanResults(Arrays.asList(scan("KURIO_SNAP_A", -100), scan("HomeNet", -30),
                scan("KURIO_SNAP_B", -50), scan("KURIO_SNAP_C", -101)));
        a.findViewById(R.id.radar_scan).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.radar_layout).getVisibility());
        // The radar shows while the scan runs; 5 s of fake time lets the results list replace it.
        idle(5000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.wifi_layout).getVisibility());
        ListView list = a.findViewById(R.id.freelook_listview);
        assertEquals(2, list.getAdapter().getCount());
        // Stronger signal comes first, so -50 is listed before -100.
        assertEquals("KURIO_SNAP_B", text(row(a, 0), R.id.wifi_info));
        assertEquals("KURIO_SNAP_A", text(row(a, 1), R.id.wifi_info));
    }

    @Test
    public void tappedCameraIsJoinedAndOnceConnectedTheCameraScreenOpens() {
        // The home network gets priority 7 so the test can see the saved camera raised above it.
        int home = save(wm, "Home", 7);
        int saved = save(wm, "KURIO_SNAP_S", 1);
        shadowOf(wm).setScanResults(Arrays.asList(scan("KURIO_SNAP_N", -60), scan("KURIO_SNAP_S", -40)));
        FindSNAPPActivity a = open();
        // Lets the first scan fill the list.
        idle(500);

        // Row 0 is KURIO_SNAP_S at -40, ahead of KURIO_SNAP_N at -60.
        row(a, 0).performClick(); // the saved camera: raised above the others, not added again
        // idle(0) runs the tasks already due without moving the clock.
        idle(0);
        assertEquals(2, wm.getConfiguredNetworks().size());
        assertTrue(shadowOf(wm).getWifiConfiguration(saved).priority
                > shadowOf(wm).getWifiConfiguration(home).priority);
        assertEquals(saved, wm.getConnectionInfo().getNetworkId());

        row(a, 1).performClick(); // the unknown camera: added with the shared password
        idle(0);
        assertEquals(3, wm.getConfiguredNetworks().size());
        // The shadow lists configurations in the order they were added, so the new one is last.
        WifiConfiguration added = wm.getConfiguredNetworks().get(2);
        assertEquals("\"KURIO_SNAP_N\"", added.SSID);
        assertEquals("\"11223344\"", added.preSharedKey);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(added.networkId, wm.getConnectionInfo().getNetworkId());

        // Both broadcasts could announce the camera connection; the checks below expect a single
        // start.
        a.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connect("KURIO_SNAP_N", added.networkId)));
        a.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(0);
        // The camera screen does not open straight from the broadcasts; it takes a delay that one
        // second of fake time covers.
        assertNull(shadowOf(a).getNextStartedActivity());
        idle(1000);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Picture_Video_Activity.class.getName(), started.getComponent().getClassName());
        // The extra carries the bare SSID, not the quoted one.
        assertEquals("KURIO_SNAP_N", started.getStringExtra("wifi_name"));
        assertNull(shadowOf(a).getNextStartedActivity()); // once, for both broadcasts
    }

    @Test
    public void backOnTheRadarReturnsToTheScanPromptAndStopsItsPoll() {
        FindSNAPPActivity a = open();
        a.findViewById(R.id.radar_scan).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.radar_layout).getVisibility());
        // onKeyDown is called directly; on the radar, back must be handled without finishing the
        // activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.scan_layout).getVisibility());
        // Advances 16 s so that any poll step still posted would run.
        idle(16_000);
        assertNull(ShadowDialog.getLatestDialog()); // no "no camera found" over the prompt
    }

    @Test
    public void backOnCameraNetworkAsksThenDisablesItAndDisconnectsElseFinishes() {
        // On a network that is not a camera, back finishes at once and shows no dialog.
        connect("HomeNet", save(wm, "HomeNet", 0));
        FindSNAPPActivity home = open();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        int cam = save(wm, "KURIO_SNAP_A", 0);
        // Enabled first so the test can see the quit confirmation disable it.
        wm.enableNetwork(cam, true);
        connect("KURIO_SNAP_A", cam);
        FindSNAPPActivity a = open();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        Dialog quit = ShadowDialog.getLatestDialog();
        // The dialog shows the name quoted, although connect() set it bare.
        assertEquals("\"KURIO_SNAP_A\"", text(quit.getWindow().getDecorView(), R.id.wifi_name));
        quit.findViewById(R.id.quit_ok).performClick();
        assertFalse(shadowOf(wm).isNetworkEnabled(cam));
        // Read from the class's own shadow, which is the only place a disconnect is recorded.
        assertTrue(((WifiShadow) Shadow.extract(wm)).disconnected);
        assertTrue(a.isFinishing());
    }

    @Test
    public void uncaughtExceptionInLaterThreadIsLoggedAndPassedOn() throws Exception {
        List<Throwable> former = new ArrayList<>();
        // Installed before open(), so this is the handler the activity finds and passes exceptions
        // to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> former.add(e));
        open();
        RuntimeException boom = new RuntimeException("boom in worker");
        // A thread apart from the main looper, so only the default handler sees its exception.
        Thread worker = new Thread(() -> {
            throw boom;
        });
        worker.start();
        // The uncaught handler runs on the dying thread before it ends, so after join() the log
        // and the list are complete.
        worker.join();
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()));
        assertTrue(log, log.contains("java.lang.RuntimeException: boom in worker"));
        // The stack trace is written too, down to frames in this test class.
        assertTrue(log, log.contains("at " + getClass().getName()));
        assertEquals(Arrays.asList(boom), former);
    }
}
