// Stand-in for the video-compression library com.mabeijianxi.smallvideorecord2; the work goes to Debian's ffmpeg.
package com.mabeijianxi.smallvideorecord2;

import com.mabeijianxi.smallvideorecord2.model.AutoVBRMode;
import com.mabeijianxi.smallvideorecord2.model.LocalMediaConfig;
import com.mabeijianxi.smallvideorecord2.model.OnlyCompressOverBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Compresses one local video to H.264 by running /usr/bin/ffmpeg. */
public class LocalMediaCompress {

    private static final String FFMPEG = "/usr/bin/ffmpeg";

    private final LocalMediaConfig config;
    private volatile Process process;

    public LocalMediaCompress(LocalMediaConfig config) {
        this.config = config;
    }

    /** Runs ffmpeg and blocks until it ends; never throws. */
    public OnlyCompressOverBean startCompress() {
        String cachePath = JianXiCamera.getVideoCachePath();
        if (cachePath == null || config.getVideoPath() == null) {
            return new OnlyCompressOverBean(false, null);
        }
        File cacheDir = new File(cachePath);
        cacheDir.mkdirs();
        File out = new File(cacheDir, System.currentTimeMillis() + ".mp4");
        try {
            process = new ProcessBuilder(buildCommand(out))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            int exit = process.waitFor();
            boolean ok = exit == 0 && out.isFile() && out.length() > 0;
            return new OnlyCompressOverBean(ok, out.getAbsolutePath());
        } catch (IOException e) {
            return new OnlyCompressOverBean(false, out.getAbsolutePath());
        } catch (InterruptedException e) {
            release();
            Thread.currentThread().interrupt();
            return new OnlyCompressOverBean(false, out.getAbsolutePath());
        }
    }

    /** Stops ffmpeg if it is still running. */
    public void release() {
        Process p = process;
        if (p != null && p.isAlive()) {
            p.destroyForcibly();
        }
        process = null;
    }

    /** ffmpeg arguments: x264 at the given crf, frame rate and even scaled size, AAC audio. */
    private List<String> buildCommand(File out) {
        AutoVBRMode mode = config.getCompressMode();
        int crf = mode != null ? mode.getCrf() : 28;
        float scale = config.getScale() > 0 ? config.getScale() : 1f;
        String s = Float.toString(scale);
        List<String> cmd = new ArrayList<>(List.of(FFMPEG, "-nostdin", "-y",
                "-i", config.getVideoPath(),
                "-vf", "scale=round(iw/" + s + "/2)*2:round(ih/" + s + "/2)*2",
                "-c:v", "libx264", "-crf", String.valueOf(crf), "-pix_fmt", "yuv420p"));
        if (config.getFrameRate() > 0) {
            cmd.add("-r");
            cmd.add(String.valueOf(config.getFrameRate()));
        }
        cmd.addAll(List.of("-c:a", "aac", out.getAbsolutePath()));
        return cmd;
    }
}
