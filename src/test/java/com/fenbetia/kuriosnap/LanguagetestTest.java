package com.fenbetia.kuriosnap;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J20: each button of the message preview screen shows its message. */
@RunWith(RobolectricTestRunner.class)
public class LanguagetestTest {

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

        screen.findViewById(R.id.wushipingwenjian).performClick();
        assertFalse(transferError.isShowing());
        assertEquals(screen.getString(R.string.no_video_title), shown(R.id.text_view));

        screen.findViewById(R.id.baocuo).performClick();
        assertEquals(screen.getString(R.string.error_title), ShadowToast.getTextOfLatestToast());
    }
}
