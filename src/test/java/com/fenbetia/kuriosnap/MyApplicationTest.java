package com.fenbetia.kuriosnap;

import android.app.Activity;

import com.fenbetia.kuriosnap.wifi.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The registered application class, its activity list and the click-rate checks. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void applicationFinishesItsActivitiesAndTellsFastClicks() throws InterruptedException {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The static instance is the application object that Robolectric created.
        assertSame(app, MyApplication.instance);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // app.finish() only finishes activities that were registered with it.
        app.addActivity(activity);
        app.finish();
        assertTrue(activity.isFinishing());

        // the checks read the wall clock
        MyApplication.isFastDoubleClick();
        // A call 100 ms after the previous one counts as fast; one 600 ms later does not.
        Thread.sleep(100);
        assertTrue(MyApplication.isFastDoubleClick());
        Thread.sleep(600);
        assertFalse(MyApplication.isFastDoubleClick());
    }
}
