package com.fenbetia.kuriosnap;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenbetia.data.SlideShow_file;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boomerang/slideshow list, boomerang player, slideshow player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BooSlideActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static byte[] jpeg(int color) throws IOException {
        File f = File.createTempFile("frame", ".jpg");
        // The bytes come from a one-colour 8x8 bitmap, so every pixel decodes close to that
        // colour.
        byte[] bytes = Files.readAllBytes(CameraScreen.jpeg(f, 8, 8, color).toPath());
        f.delete();
        return bytes;
    }

    /** Boomerang_file's layout: speed, five start/end pairs, the frames back to back. */
    private static File boomerang(File file, int speed) throws IOException {
        byte[][] frames = {jpeg(Color.RED), jpeg(Color.GREEN), jpeg(Color.BLUE)};
        // The 42 header bytes are a 2-byte speed plus five 4-byte start/end pairs: 2 + 5 * 8 = 42.
        ByteBuffer b = ByteBuffer.allocate(42 + frames[0].length + frames[1].length + frames[2].length)
                .order(ByteOrder.LITTLE_ENDIAN).putShort((short) speed);
        for (int i = 0, at = 42; i < 5; i++) {
            // Offsets are counted from the file start. The first three pairs span the frames in
            // order; the last two are empty, with start equal to end.
            b.putInt(at).putInt(at += i < 3 ? frames[i].length : 0);
        }
        for (byte[] f : frames) {
            b.put(f);
        }
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** SlideShow_file's layout: count, 512 lengths, 512 name slots of 4096 bytes, the contents. */
    private static File slideshow(File file) throws IOException {
        String[] names = {"music.mp3", "red.jpg", "green.jpg"};
        byte[][] parts = {"not really mp3".getBytes(), jpeg(Color.RED), jpeg(Color.GREEN)};
        // 4 + 2,048 + 2,097,152 = 2,099,204 bytes come before the first content.
        int head = 4 + 512 * 4 + 512 * 4096;
        ByteBuffer b = ByteBuffer.allocate(head + parts[0].length + parts[1].length + parts[2].length)
                .order(ByteOrder.LITTLE_ENDIAN).putInt(3);
        b.position(head);
        for (int i = 0; i < 3; i++) {
            // The absolute putInt writes length i into its slot without moving the position, so
            // the relative put keeps appending contents after the header.
            b.putInt(4 + 4 * i, parts[i].length).put(parts[i]);
            // Written straight into the backing array at name slot i, which starts right after the
            // 2,048 bytes of lengths.
            System.arraycopy(names[i].getBytes(), 0, b.array(), 4 + 2048 + 4096 * i, names[i].length());
        }
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** The colour of the picture the player shows: R, G or B. */
    private static char shown(ImageView image) {
        int p = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(4, 4);
        // Only the three pure test colours appear, so a 128 threshold is enough to absorb JPEG
        // drift.
        return Color.red(p) > 128 ? 'R' : Color.green(p) > 128 ? 'G' : 'B';
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void listsNewestFirstAndPlaysABoomerangBackAndForth() throws Exception {
        File show = slideshow(new File(CameraScreen.kurioSnap(), "s.ssfs"));
        // Made a minute older, so the boomerang is the newest file and must be listed first.
        show.setLastModified(System.currentTimeMillis() - 60_000);
        File boo = boomerang(new File(CameraScreen.kurioSnap(), "b.extension"), 300);
        ActivityController<Picture_Video_Activity> c = CameraScreen.open("KURIO_SNAP_TEST");
        // The file scan runs off the main thread; waitFor drives the main looper until both files
        // are found.
        CameraScreen.waitFor(() -> Picture_Video_Activity.boo_slide_file.size() == 2, 10);
        c.get().findViewById(R.id.ppt).performClick();
        GridView ppt = c.get().findViewById(R.id.ppt_file);
        assertEquals(2, ppt.getCount());
        assertEquals(boo.getPath(), ppt.getItemAtPosition(0));
        assertEquals(show.getPath(), ppt.getItemAtPosition(1));
        ppt.getAdapter().getView(0, null, ppt).findViewById(R.id.image_view1).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(BooSlideActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(boo.getPath(), play.getStringExtra("path"));
        c.pause().stop().destroy();

        ActivityController<BooSlideActivity> p = Robolectric.buildActivity(BooSlideActivity.class, play).setup();
        ImageView image = p.get().findViewById(R.id.booslide_image);
        // Steps 1 ms at a time, so the loop stops on the exact millisecond the first frame appears
        // and the 300 ms checks below line up with frame changes.
        for (int ms = 0; ms < 1000 && image.getDrawable() == null; ms++) {
            idle(1); // to the first frame's very millisecond
        }
        StringBuilder seen = new StringBuilder().append(shown(image));
        for (int i = 0; i < 6; i++) {
            // At speed 300, the picture must be unchanged 1 ms before each change and changed 1 ms
            // after it.
            idle(299);
            assertEquals(seen.charAt(i), shown(image));
            idle(1);
            seen.append(shown(image));
        }
        // The frames play forward, then backward, and each end frame is shown twice in a row.
        assertEquals("RGBBGRR", seen.toString());
        p.pause().stop().destroy();
    }

    @Test
    public void slideshowShowsItsPicturesPlaysItsMusicAndCleansUp() throws Exception {
        // Every media source reports a 60 s length, so the player accepts the music part's bytes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        File temp = new File(CameraScreen.kurioSnap(), "slideshow");
        for (String name : new String[] {"s.ssfs", "s.asfx"}) {
            File show = slideshow(new File(CameraScreen.kurioSnap(), name));
            ActivityController<BooSlideActivity> p = Robolectric.buildActivity(BooSlideActivity.class,
                    new Intent(app, BooSlideActivity.class).putExtra("path", show.getPath())).setup();
            BooSlideActivity a = p.get();
            ImageView image = a.findViewById(R.id.booslide_image);
            CameraScreen.waitFor(() -> ReflectionHelpers.getField(a, "mediaPlayer") != null, 10);
            MediaPlayer player = ReflectionHelpers.getField(a, "mediaPlayer");
            assertTrue(player.isPlaying());
            // .ssfs loops its music; .asfx plays it once.
            assertEquals(name.endsWith(".ssfs"), player.isLooping());
            // The music is unpacked as exactly one file in the slideshow folder, and destroy must
            // remove that folder.
            assertEquals(1, temp.list().length);
            CameraScreen.waitFor(() -> image.getDrawable() != null, 10);
            assertEquals('R', shown(image));
            CameraScreen.waitFor(() -> shown(image) == 'G', 10);
            p.pause().stop().destroy();
            assertFalse(temp.exists());
        }
    }

    @Test
    public void slideshowOfAMissingFileEndsItsThread() throws Exception {
        SlideShow_file show = new SlideShow_file(app, new File(CameraScreen.kurioSnap(), "gone.ssfs").getPath(),
                new Handler(Looper.getMainLooper()));
        show.start();
        // Waits up to 5 s. The finally block stops the thread even when the assertion fails, so it
        // cannot run on into later tests.
        show.join(5000);
        try {
            assertFalse(show.isAlive());
        } finally {
            show.setinterrupt(true);
        }
    }
}
