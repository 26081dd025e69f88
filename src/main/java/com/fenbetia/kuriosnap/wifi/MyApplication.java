/*
 * Application subclass that keeps a list of registered activities so they can be finished
 * together, and publishes itself through the static instance once created. It also offers two
 * click debounce checks. Both checks share the static lastClickTime, so a call to either one moves
 * the reference point for the other.
 */
package com.fenbetia.kuriosnap.wifi;

import android.app.Activity;
import android.app.Application;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {

    private ArrayList<HashMap<String, Object>> contactMap = new ArrayList<HashMap<String, Object>>();
    /**
     * finish() finishes these activities and empties the list. exit() finishes them and ends the
     * process without emptying it.
     */
    private List<Activity> activityList = new LinkedList<Activity>();
    public static boolean InShutDown = false;
    public static boolean Clicking = false;
    public static boolean Clicking1 = false;
    private static long lastClickTime;

    public static MyApplication instance;
    public static Activity activity;

    private static Handler hand;
    private static Runnable run;
    private static Handler dianchihand;
    private static Runnable thread;
    private static AudioManager mAudioManager;
    private static ImageView mYinLiang;
    private static ImageView mDianLiang;
    private static boolean chongdian = true;

    public static WindowManager.LayoutParams wmParams;
    public static WindowManager wm;
    public static View v;

    public static String packName;
    public static String third_packName;

    // add Activity
    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void finish() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }


    // 遍历所有Activity并finish
    public void exit() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        System.exit(0);
    }

    public ArrayList<HashMap<String, Object>> getHashMap() {
        return contactMap;
    }

    public void setHashMap(ArrayList<HashMap<String, Object>> contactMap) {
        this.contactMap = contactMap;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Pads to two digits: 7 gives "07" and 12 gives "12".
     */
    private static String getTime(int time){
        return time<10?("0"+time):(""+time);
    }


    /**
     * Returns true when less than 500 ms have passed since the previous call of either check. A 0
     * ms gap counts as slow here. The first call compares against 0, so it returns false.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        lastClickTime = time;
        if (timeD > 0 && timeD < 500) {
            lastClickTime = time;
            return true;
        }
        return false;
    }

    /**
     * Uses the same 500 ms window, but a 0 ms gap counts as fast. Clicks at 1000 and 1300 ms give
     * a gap of 300 and return true.
     */
    public static  boolean isFastPlayClick()
    {
        long currentTime = System.currentTimeMillis();
        long timeDead = currentTime-lastClickTime;
        if(timeDead >= 0 && timeDead < 500)
        {
            lastClickTime = currentTime;
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }
}
