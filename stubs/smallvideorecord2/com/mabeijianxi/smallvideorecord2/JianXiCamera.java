// Stand-in for the video-compression library com.mabeijianxi.smallvideorecord2; the work goes to Debian's ffmpeg.
package com.mabeijianxi.smallvideorecord2;

/** Holds the folder compressed videos are written to. */
public final class JianXiCamera {

    private static volatile String videoCachePath;

    private JianXiCamera() {
    }

    /** Sets the cache folder; it is created only when a compression runs. */
    public static void setVideoCachePath(String path) {
        videoCachePath = path;
    }

    /** Returns the cache folder, or null if none was set. */
    public static String getVideoCachePath() {
        return videoCachePath;
    }
}
