package com.tencent.liteav.videoproducer.capture.tasks;

final class CaptureTask implements Runnable {
    private final int index;
    private final VideoCapturer capture;

    private CaptureTask(VideoCapturer capture, int index) {
        this.capture = capture;
        this.index = index;
    }

    /**
     * Binds the capturer and index now; nothing is stopped until run() executes.
     */
    public static Runnable create(VideoCapturer capture, int index) {
        return new CaptureTask(capture, index);
    }

    @Override public final void run() {
        capture.stopNoTrack(index);
    }
}
