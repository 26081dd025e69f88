// Stand-in for the video-compression library com.mabeijianxi.smallvideorecord2; the work goes to Debian's ffmpeg.
package com.mabeijianxi.smallvideorecord2.model;

/** Settings for compressing one local video; made with {@link Buidler}. */
public class LocalMediaConfig {

    private final String videoPath;
    private final int captureThumbnailsTime;
    private final AutoVBRMode compressMode;
    private final int frameRate;
    private final float scale;

    private LocalMediaConfig(Buidler b) {
        videoPath = b.videoPath;
        captureThumbnailsTime = b.captureThumbnailsTime;
        compressMode = b.compressMode;
        frameRate = b.frameRate;
        scale = b.scale;
    }

    public String getVideoPath() {
        return videoPath;
    }

    /** Second of the thumbnail; stored only, no thumbnail is made. */
    public int getCaptureThumbnailsTime() {
        return captureThumbnailsTime;
    }

    public AutoVBRMode getCompressMode() {
        return compressMode;
    }

    /** Output frame rate; 0 or less keeps the source rate. */
    public int getFrameRate() {
        return frameRate;
    }

    /** Width and height are divided by this. */
    public float getScale() {
        return scale;
    }

    /** Builder (the library's spelling). */
    public static class Buidler {
        private String videoPath;
        private int captureThumbnailsTime;
        private AutoVBRMode compressMode;
        private int frameRate;
        private float scale = 1f;

        public Buidler setVideoPath(String videoPath) {
            this.videoPath = videoPath;
            return this;
        }

        public Buidler captureThumbnailsTime(int seconds) {
            this.captureThumbnailsTime = seconds;
            return this;
        }

        public Buidler doH264Compress(AutoVBRMode mode) {
            this.compressMode = mode;
            return this;
        }

        public Buidler setFramerate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Buidler setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public LocalMediaConfig build() {
            return new LocalMediaConfig(this);
        }
    }
}
