// Stand-in for the TRTC SDK's com.tencent.trtc.TRTCCloud, written for this project; no media.
package com.tencent.trtc;

import android.content.Context;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * The process's TRTC client. No audio or video is captured, sent or rendered: it keeps this
 * member's state (room, microphone and camera published or not, which views are bound) and enters,
 * leaves and publishes through TRTCRoomRegistry, which tells the other members of the room. Its
 * own listener hears the room's events on the main thread. To act as another member of the same
 * room, see TRTCRoomRegistry.
 */
public class TRTCCloud {
    private static TRTCCloud shared;

    private final Context context;
    private final TXDeviceManager deviceManager = new TXDeviceManager();
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private volatile TRTCCloudListener listener;

    private String roomId;
    private TRTCRoomRegistry.Member member;
    private boolean audioStarted;
    private boolean audioMuted;
    private boolean previewStarted;
    private boolean videoMuted;
    private TXCloudVideoView localView;
    private int audioRoute = TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER;

    protected TRTCCloud(Context context) {
        this.context = context;
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (shared == null) {
            Context app = context == null ? null : context.getApplicationContext();
            shared = new TRTCCloud(app != null ? app : context);
        }
        return shared;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    TRTCCloudListener currentListener() {
        return listener;
    }

    /**
     * Enters params.strRoomId as params.userId (leaving the current room first). The listener gets
     * onEnterRoom, then onRemoteUserEnterRoom (and stream availability) for each member already there.
     * A blank room or user id fails with onEnterRoom(-1).
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        if (params == null || isBlank(params.userId) || isBlank(params.strRoomId)) {
            TRTCRoomRegistry.enterFailed(this, -1);
            return;
        }
        exitRoom();
        TRTCRoomRegistry.Member m;
        synchronized (this) {
            m = new TRTCRoomRegistry.Member(params.userId, this, null, publishesAudio(), publishesVideo());
            roomId = params.strRoomId;
            member = m;
        }
        TRTCRoomRegistry.enter(params.strRoomId, m);
    }

    /** Leaves the current room; the listener gets onExitRoom(0), the others onRemoteUserLeaveRoom. */
    public void exitRoom() {
        String room;
        TRTCRoomRegistry.Member m;
        synchronized (this) {
            room = roomId;
            m = member;
            roomId = null;
            member = null;
            remoteViews.clear();
        }
        if (room != null && m != null) TRTCRoomRegistry.leave(room, m, TRTCRoomRegistry.REASON_LEFT);
    }

    public void startLocalAudio(int quality) {
        synchronized (this) {
            audioStarted = true;
        }
        publish();
    }

    public void stopLocalAudio() {
        synchronized (this) {
            audioStarted = false;
        }
        publish();
    }

    public void muteLocalAudio(boolean mute) {
        synchronized (this) {
            audioMuted = mute;
        }
        publish();
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        synchronized (this) {
            previewStarted = true;
            localView = view;
        }
        deviceManager.switchCamera(frontCamera);
        publish();
    }

    public void stopLocalPreview() {
        synchronized (this) {
            previewStarted = false;
            localView = null;
        }
        publish();
    }

    public void muteLocalVideo(int streamType, boolean mute) {
        synchronized (this) {
            videoMuted = mute;
        }
        publish();
    }

    public void muteLocalVideo(boolean mute) {
        muteLocalVideo(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, mute);
    }

    /** Binds view to userId's stream (nothing is drawn). */
    public synchronized void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        if (userId != null && view != null) remoteViews.put(userId, view);
    }

    public synchronized void stopAllRemoteView() {
        remoteViews.clear();
    }

    public synchronized void setAudioRoute(int route) {
        audioRoute = route;
    }

    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }

    /** Called by TRTCRoomRegistry when this member was removed by someone else. */
    void removedFromRoom(TRTCRoomRegistry.Member m) {
        synchronized (this) {
            if (member != m) return;
            roomId = null;
            member = null;
            remoteViews.clear();
        }
    }

    private synchronized boolean publishesAudio() {
        return audioStarted && !audioMuted;
    }

    private synchronized boolean publishesVideo() {
        return previewStarted && !videoMuted;
    }

    private void publish() {
        String room;
        TRTCRoomRegistry.Member m;
        boolean audio;
        boolean video;
        synchronized (this) {
            room = roomId;
            m = member;
            audio = publishesAudio();
            video = publishesVideo();
        }
        if (room != null && m != null) TRTCRoomRegistry.publish(room, m, audio, video);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
