/*
 * Packages a capturer and an index into a Runnable that calls stopNoTrack on that capturer with
 * that index when run.
 */
package com.tencent.liteav.videoproducer.capture.tasks;

final class CaptureTask implements Runnable {
    private final int index;
    private final VideoCapturer capturer;

    private CaptureTask(VideoCapturer capturer, int index) {
        this.capturer = capturer;
        this.index = index;
    }

    /**
     * Returns the package-private task typed only as Runnable.
     */
    public static Runnable create(VideoCapturer capturer, int index) {
        return new CaptureTask(capturer, index);
    }

    @Override public final void run() {
        capturer.stopNoTrack(index);
    }
}
