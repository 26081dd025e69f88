// Stand-in for the video-compression library com.mabeijianxi.smallvideorecord2; the work goes to Debian's ffmpeg.
package com.mabeijianxi.smallvideorecord2.model;

/** Variable bit rate: ffmpeg's constant-quality mode (-crf). */
public class AutoVBRMode {

    private final int crf = 28;

    /** Returns the x264 constant rate factor (lower is better quality). */
    public int getCrf() {
        return crf;
    }
}
