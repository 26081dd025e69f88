package com.fenbetia.kuriosnap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.GridView;

import com.fenbetia.kuriosnap.thread.LessenImageThread;
import com.fenbetia.kuriosnap.thread.VideoFileDealThread;
import com.fenbetia.kuriosnap.udp.PacketData;
import com.fenbetia.kuriosnap.udp.TransferThread;
import com.fenbetia.kuriosnap.udp.UDPHelper;
import com.fenbetia.kuriosnap.udp.UdpHelper_1;
import com.fenbetia.transfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending to and receiving from the camera, and the udp/ classes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferTest {
    /**
     * Files sent to the camera are checked in inbox; files put in outbox are offered to the phone;
     * ext is the phone's external storage.
     */
    private File inbox, outbox, ext;
    private ActivityController<Picture_Video_Activity> controller;

    @Before
    public void phoneAndCamera() throws Exception {
        inbox = CameraScreen.camera("inbox");
        outbox = CameraScreen.camera("outbox");
        ext = Environment.getExternalStorageDirectory();
        // Emptied before each test so inbox counts and outbox offers start from nothing; both
        // folders must exist, as listFiles gives null otherwise.
        for (File box : new File[] {inbox, outbox})
            for (File f : box.listFiles())
                f.delete();
    }

    private Picture_Video_Activity open() {
        controller = CameraScreen.open("KURIO_SNAP_TEST");
        return controller.get();
    }

    private void close() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private static void awaitInfo(Activity a, int string, long seconds) {
        String want = a.getString(string);
        CameraScreen.waitFor(() -> want.equals(CameraScreen.dialogText(R.id.information_text)), seconds);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    private static String run(String... cmd) throws Exception {
        // Errors are merged into the output so a failing ffmpeg or ffprobe shows them in the
        // assertion message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is drained before waitFor, so a full pipe cannot stall the process.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** Waits for the media scan to fill the photo grid, as before a user can tick a cell. */
    private static void awaitPhotoGrid(Activity a) {
        GridView grid = a.findViewById(R.id.gridview_file);
        CameraScreen.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 20);
    }

    private static void assertJpeg(File f, int width, int height) throws Exception {
        byte[] b = read(f);
        // 0xFFD8 is the JPEG start-of-image marker.
        assertEquals(0xFFD8, (b[0] & 0xFF) << 8 | b[1] & 0xFF);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the header, enough for the size, without decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        assertEquals(width + "x" + height, o.outWidth + "x" + o.outHeight);
    }

    @Test
    public void photosAreShrunkToJpegAndSent() throws Exception {
        // 1700 x 1200 = 2,040,000 pixels, over the limit, so it arrives as 425 x 300; 40 x 30 =
        // 1,200 pixels is sent at full size.
        File big = CameraScreen.jpeg(new File(ext, "DCIM/a.jpg"), 1700, 1200, Color.RED);
        File small = CameraScreen.jpeg(new File(ext, "DCIM/b.jpg"), 40, 30, Color.BLUE);
        try {
            Picture_Video_Activity a = open();
            awaitPhotoGrid(a);
            Picture_Video_Activity.set_select_path(big.getPath());
            Picture_Video_Activity.set_select_path(small.getPath());
            click(a, R.id.chuangsong);
            awaitInfo(a, R.string.send_information_success_title, 30);
            // over 1,920,000 pixels: decoded at a quarter of each side; smaller ones as they are
            assertJpeg(new File(inbox, "a.jpg"), 425, 300);
            assertJpeg(new File(inbox, "b.jpg"), 40, 30);
        } finally {
            close();
        }
    }

    @Test
    public void undecodablePhotoIsLeftOutAndADotlessNameKept() throws Exception {
        File plain = CameraScreen.jpeg(new File(ext, "DCIM/plain"), 40, 30, Color.RED);
        File bad = new File(ext, "DCIM/bad.jpg");
        Files.write(bad.toPath(), "not a picture".getBytes());
        AtomicReference<Object> sent = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> {
            sent.set(m.obj);
            return true;
        });
        // The undecodable file comes first, so one failure must not stop the rest of the list.
        new LessenImageThread(RuntimeEnvironment.getApplication(), handler,
                new ArrayList<>(Arrays.asList(bad.getPath(), plain.getPath()))).start();
        CameraScreen.waitFor(() -> sent.get() != null, 10);
        // Only plain is reported, copied under KurioSNAP/test and given a .jpg ending; bad.jpg is
        // left out.
        assertEquals(Arrays.asList(new File(ext, "KurioSNAP/test/plain.jpg").getPath()), sent.get());
    }

    @Test
    public void sendErrorsWhenNothingIsSelectedOrTheCameraIsGone() throws Exception {
        File photo = CameraScreen.jpeg(new File(ext, "DCIM/a.jpg"), 40, 30, Color.RED);
        // TRANSFILE_PEER_DIR is the camera's folder; moving it away makes the camera unreachable.
        File camera = new File(System.getenv("TRANSFILE_PEER_DIR")), away = new File(camera + ".away");
        try {
            Picture_Video_Activity a = open();
            awaitPhotoGrid(a);
            click(a, R.id.chuangsong);
            // With nothing selected, send only raises a toast.
            assertEquals(a.getString(R.string.no_files_select_title), ShadowToast.getTextOfLatestToast());

            Picture_Video_Activity.set_select_path(photo.getPath());
            // Fails at once if the move fails, rather than sending to a camera that is still
            // present.
            assertTrue(camera.renameTo(away));
            click(a, R.id.chuangsong);
            // Read without waiting: the error is expected to be showing when the click returns.
            assertEquals(a.getString(R.string.send_information_error_title), CameraScreen.dialogText(R.id.information_text));
        } finally {
            // Moved back even when an assertion fails, so later tests find the camera.
            away.renameTo(camera);
            close();
        }
        // Neither attempt may deliver a file.
        assertEquals(0, inbox.list().length);
    }

    @Test
    public void videoIsCompressedToH264ThenSent() throws Exception {
        File clip = new File(ext, "DCIM/clip.mp4");
        clip.getParentFile().mkdirs();
        // A real 2-second 1280x720 clip at 30 fps, so the compression has actual frames to encode.
        run("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i", "testsrc=size=1280x720:rate=30", "-t", "2",
                "-pix_fmt", "yuv420p", clip.getPath());
        String path = clip.getPath();
        // Robolectric's retriever and player do not read files, so the size and a 2000 ms duration
        // with no preparation delay are registered for this path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        try {
            Picture_Video_Activity a = open();
            CameraScreen.waitFor(() -> !Picture_Video_Activity.video_info.isEmpty(), 20);
            // Switches to the video list before selecting.
            click(a, R.id.media);
            assertTrue(Picture_Video_Activity.set_select_path(path));
            click(a, R.id.chuangsong);
            awaitInfo(a, R.string.send_information_success_title, 90);

            assertTrue("compressing view shown", ShadowDialog.getShownDialogs().stream()
                    .anyMatch(d -> d.findViewById(R.id.compressing_no) != null));
            File out = new File(ext, "KurioSNAP/Video/Video_pc_clip.mp4");
            // csv=p=0 prints only the codec and width of the first video stream, comma-joined.
            assertEquals("h264,960", run("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=codec_name,width", "-of", "csv=p=0", out.getPath()));
            // What the camera got is the compressed file byte for byte.
            assertArrayEquals(read(out), read(new File(inbox, out.getName())));
            assertFalse(new File(ext, "KurioSNAP/test/Video_pc_clip.mp4").exists()); // the copy it compressed
        } finally {
            close();
        }
    }

    @Test
    public void aVideoWithoutSizeIsSkippedAndClosingStopsTheProgress() throws Exception {
        File bare = new File(ext, "DCIM/bare.mp4");
        bare.getParentFile().mkdirs();
        // 100 zero bytes with no registered metadata, so no width or height can be read.
        Files.write(bare.toPath(), new byte[100]);
        Picture_Video_Activity a = open();
        try {
            AtomicReference<Object> done = new AtomicReference<>();
            Handler handler = new Handler(Looper.getMainLooper(), m -> {
                // Only message 5 carries the finished list.
                if (m.what == 5)
                    done.set(m.obj);
                return true;
            });
            VideoFileDealThread thread = new VideoFileDealThread(a, handler, new ArrayList<>(Arrays.asList(bare.getPath())));
            thread.start();
            try {
                CameraScreen.waitFor(() -> done.get() != null, 20);
            } finally {
                // Stopped in finally so a timed-out wait does not leave the thread running.
                thread.setinterrupt(true);
            }
            // The sizeless video is skipped, leaving an empty list.
            assertEquals(new ArrayList<>(), done.get());

            Handler screen = ReflectionHelpers.getField(a, "message_handler");
            // Message 11 with a name/number text brings up the compressing view; the second of
            // idling lets it show.
            screen.sendMessage(Message.obtain(screen, 11, "clip.mp4/60"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.compressing_no) != null);
        } finally {
            close();
        }
        // Read after close: the progress runnable must no longer be queued. These field names must
        // match the activity's, and a rename fails only at run time.
        Handler handler = ReflectionHelpers.getField(a, "mHandler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(a, "compress_fun")));
    }

    @Test
    public void boomerangFileIsSentAsItIs() throws Exception {
        byte[] bytes = new byte[100_000];
        // Fixed seed: the same 100,000 bytes every run, compared byte for byte after the send.
        new Random(15).nextBytes(bytes);
        File boo = new File(CameraScreen.kurioSnap(), "jump.extension");
        Files.write(boo.toPath(), bytes);
        try {
            Picture_Video_Activity a = open();
            click(a, R.id.ppt);
            Picture_Video_Activity.set_select_path(boo.getPath());
            click(a, R.id.chuangsong);
            awaitInfo(a, R.string.send_information_success_title, 30);
            assertArrayEquals(bytes, read(new File(inbox, boo.getName())));

            Picture_Video_Activity.set_select_path(boo.getPath()); // again: the size announced is this send's
            click(a, R.id.chuangsong);
            // Read before this send finishes, so 100,000 here means the click itself set the size.
            assertEquals(bytes.length, (int) ReflectionHelpers.getField(a, "file_size"));
            awaitInfo(a, R.string.send_information_success_title, 30);
        } finally {
            close();
        }
    }

    /** Waits for the camera's offer: the receive confirmation, shown once polling starts. */
    private static Dialog awaitOffer(Activity a) {
        String ask = a.getString(R.string.receive_queren_title);
        // Both text and isShowing are checked: the latest dialog may be an earlier one already
        // dismissed.
        CameraScreen.waitFor(() -> ask.equals(CameraScreen.dialogText(R.id.fangsong_text))
                && ShadowDialog.getLatestDialog().isShowing(), 30);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void acceptedFilesAreSaved() throws Exception {
        byte[] first = read(CameraScreen.jpeg(new File(outbox, "a.jpg"), 40, 30, Color.RED));
        byte[] second = read(CameraScreen.jpeg(new File(outbox, "b.jpg"), 30, 20, Color.BLUE));
        File load = CameraScreen.loadPath();
        // Old copies are removed so the reads below prove this run saved them.
        new File(load, "a.jpg").delete();
        new File(load, "b.jpg").delete();
        try {
            Picture_Video_Activity a = open();
            awaitOffer(a).findViewById(R.id.fasong_enter).performClick();
            awaitInfo(a, R.string.receive_information_success_title, 30);
            assertArrayEquals(first, read(new File(load, "a.jpg")));
            assertArrayEquals(second, read(new File(load, "b.jpg")));
            // Accepted files are taken off the camera.
            assertEquals(0, outbox.list().length);
        } finally {
            close();
        }
    }

    @Test
    public void refusedFileIsDropped() throws Exception {
        CameraScreen.jpeg(new File(outbox, "c.jpg"), 40, 30, Color.GREEN);
        File saved = new File(CameraScreen.loadPath(), "c.jpg");
        saved.delete();
        try {
            Picture_Video_Activity a = open();
            Dialog ask = awaitOffer(a);
            ask.findViewById(R.id.fasong_exit).performClick();
            // Refusing also clears the outbox.
            CameraScreen.waitFor(() -> outbox.list().length == 0, 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // 20 more polls
            assertFalse(saved.exists());
            assertFalse(ask.isShowing());
            // No newer dialog: the refused file is not offered again.
            assertEquals(ask, ShadowDialog.getLatestDialog());
        } finally {
            close();
        }
    }

    @Test
    public void transferThreadReportsSuccessAndUdpHelpersSendAndListen() throws Exception {
        File small = new File(ext, "small.bin");
        Files.write(small.toPath(), new byte[1000]);
        List<Integer> whats = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> whats.add(m.what));
        // 0 means the server started; it is stopped in finally even if the wait times out.
        assertEquals(0, transfile.startserver());
        try {
            assertEquals(0, transfile.sendfile(small.getPath(), Build.MODEL, 0, 1, 1000));
            new TransferThread(handler, new transfile()).start();
            CameraScreen.waitFor(() -> whats.contains(PacketData.TRABSFERSUCCESS), 15);
        } finally {
            transfile.stopserver();
        }
        // status 1 reports nothing, 4 is progress, 8 ends the polling
        assertEquals(Arrays.asList(PacketData.TRABSFERING, PacketData.TRABSFERSUCCESS), whats);

        // UDPHelper's statics are saved and restored in finally, as other code reads them.
        String address = UDPHelper.address;
        int port = UDPHelper.server_port;
        InetAddress local = UDPHelper.local;
        // A loopback socket on a free port plays the camera; the 10 s timeout makes a missing
        // packet fail instead of hanging.
        try (DatagramSocket camera = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            camera.setSoTimeout(10_000);
            UDPHelper.address = "127.0.0.1";
            UDPHelper.server_port = camera.getLocalPort();
            UDPHelper udp = new UDPHelper(Robolectric.buildActivity(Activity.class).setup().get());
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            // Constructing UDPHelper alone is expected to send this packet.
            camera.receive(packet);
            // The receive thread is stopped before the check so it does not outlive the test.
            udp.setThreadDisable(true);
            udp.receive_thread.join(5000);

            byte[] want = new byte[32];
            want[0] = 4; // STATUS
            want[4] = 2; // ABORT
            Arrays.fill(want, 8, 32, (byte) ' ');
            byte[] model = Build.MODEL.getBytes();
            // Bytes 8 to 31 hold the model, cut to 24 bytes and padded with spaces: an 11-byte
            // model fills 8..18, spaces fill 19..31.
            System.arraycopy(model, 0, want, 8, Math.min(24, model.length));
            assertArrayEquals(want, Arrays.copyOf(packet.getData(), packet.getLength()));
        } finally {
            UDPHelper.address = address;
            UDPHelper.server_port = port;
            UDPHelper.local = local;
        }

        UdpHelper_1 listener = new UdpHelper_1((WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE));
        Thread listen = new Thread(listener::StartListen);
        String listenerAddress = UdpHelper_1.address;
        try {
            UdpHelper_1.address = "127.0.0.1";
            listen.start();
            CameraScreen.waitFor(() -> udpLog("llll=11111").size() == 1, 10); // bound, receiving
            UdpHelper_1.send("HELLO FROM CAMERA".getBytes());
            UdpHelper_1.send("HI".getBytes());
            CameraScreen.waitFor(() -> udpLog("llll=127.0.0.1:").size() == 2, 10);
            // HI follows the 17-byte HELLO FROM CAMERA, so this shows the shorter packet is logged
            // without leftover bytes.
            assertEquals("llll=127.0.0.1:HI", udpLog("llll=127.0.0.1:").get(1));
        } finally {
            listener.IsThreadDisable = true;
            UdpHelper_1.send(new byte[1]); // lets the receive loop see the flag
            listen.join(5000);
            // Restored for other tests.
            UdpHelper_1.address = listenerAddress;
        }
    }

    private static List<String> udpLog(String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UDP Demo")) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg);
            }
        }
        return found;
    }
}
