// Stand-in for the video-compression library com.mabeijianxi.smallvideorecord2; the work goes to Debian's ffmpeg.
package com.mabeijianxi.smallvideorecord2.model;

/** Result of a compression: whether it worked and where the video is. */
public class OnlyCompressOverBean {

    private final boolean succeed;
    private final String videoPath;

    public OnlyCompressOverBean(boolean succeed, String videoPath) {
        this.succeed = succeed;
        this.videoPath = videoPath;
    }

    /** True if ffmpeg exited 0 and wrote a non-empty file. */
    public boolean isSucceed() {
        return succeed;
    }

    /** Path of the compressed video (may be absent when not succeeded). */
    public String getVideoPath() {
        return videoPath;
    }
}
