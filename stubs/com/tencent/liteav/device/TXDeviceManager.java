// Stand-in for the TRTC SDK's com.tencent.liteav.device.TXDeviceManager, written for this project; no media.
package com.tencent.liteav.device;

/** Camera selection of a TRTCCloud (TRTCCloud.getDeviceManager()). Only remembers which camera is in use. */
public class TXDeviceManager {
    private volatile boolean frontCamera = true;

    public boolean isFrontCamera() {
        return frontCamera;
    }

    /** Selects the front (true) or rear (false) camera; returns 0 (success). */
    public int switchCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
        return 0;
    }
}
