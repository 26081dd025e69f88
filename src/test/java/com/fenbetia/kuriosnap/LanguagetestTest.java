package com.fenbetia.kuriosnap;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.fenbetia.kuriosnap.photo.UtilsShowView;
import com.fenbetia.kuriosnap.udp.PacketData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each button of the message preview screen shows its message. */
@RunWith(RobolectricTestRunner.class)
public class LanguagetestTest {

    /**
     * Fails first if the latest dialog is not showing, then reads the text view with the given id.
     */
    private static String shown(int textId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(textId)).getText().toString();
    }

    @Test
    public void buttonsShowTheirMessages() {
        Languagetest screen = Robolectric.buildActivity(Languagetest.class).setup().get();

        screen.findViewById(R.id.chuanshuchucuo).performClick();
        assertEquals(screen.getString(R.string.send_information_error_title), shown(R.id.information_text));
        Dialog transferError = ShadowDialog.getLatestDialog();

        // Showing the next message closes the previous dialog instead of stacking it.
        screen.findViewById(R.id.wushipingwenjian).performClick();
        assertFalse(transferError.isShowing());
        assertEquals(screen.getString(R.string.no_video_title), shown(R.id.text_view));

        screen.findViewById(R.id.baocuo).performClick();
        // This button shows a toast rather than a dialog.
        assertEquals(screen.getString(R.string.error_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmationShownAgainAnswersForItsNewMode() {
        Languagetest screen = Robolectric.buildActivity(Languagetest.class).setup().get();
        List<Integer> answers = new ArrayList<>();
        UtilsShowView views = new UtilsShowView(screen, new Handler(Looper.getMainLooper(), m -> answers.add(m.what)), false);
        // The same view object is shown twice, with mode 0 and then mode 1; the send button must
        // answer once, for the later mode.
        views.showfasongquerenview("a.jpg", 0, screen);
        views.showfasongquerenview("a.jpg", 1, screen);
        assertEquals(screen.getString(R.string.receive_queren_title), shown(R.id.fangsong_text));
        ShadowDialog.getLatestDialog().findViewById(R.id.fasong_enter).performClick();
        // The answer arrives as a Message on the main looper, so it only lands after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(PacketData.RECEIVEENTER), answers);
    }
}
