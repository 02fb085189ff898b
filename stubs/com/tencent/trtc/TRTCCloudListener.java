// Stand-in for the TRTC SDK's com.tencent.trtc.TRTCCloudListener, written for this project; no media.
package com.tencent.trtc;

/**
 * Room events of the TRTCCloud stand-in, delivered on the main thread. Every callback does nothing
 * unless overridden.
 */
public abstract class TRTCCloudListener {
    public TRTCCloudListener() {
    }

    /** This member entered its room: result > 0 is the time taken in ms, < 0 an error code. */
    public void onEnterRoom(long result) {
    }

    /** This member left its room: 0 = exitRoom(), 1 = removed from the room by someone else. */
    public void onExitRoom(int reason) {
    }

    /** Another member is in the room (joined, or was there when this member entered). */
    public void onRemoteUserEnterRoom(String userId) {
    }

    /** Another member left the room (reason 0 = left by itself, 1 = removed). */
    public void onRemoteUserLeaveRoom(String userId, int reason) {
    }

    /** Another member's camera stream started (true) or stopped (false). */
    public void onUserVideoAvailable(String userId, boolean available) {
    }

    /** Another member's microphone stream started (true) or stopped (false). */
    public void onUserAudioAvailable(String userId, boolean available) {
    }
}
