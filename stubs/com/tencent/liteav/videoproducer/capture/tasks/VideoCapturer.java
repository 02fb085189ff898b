// Stand-in for the TRTC SDK's com.tencent.liteav.videoproducer.capture.tasks.VideoCapturer, written for this project; no media.
package com.tencent.liteav.videoproducer.capture.tasks;

/** The capturer a CaptureTask stops. No camera is opened here, so stopping a track has nothing to do. */
public class VideoCapturer {
    public void stopNoTrack(int index) {
    }
}
