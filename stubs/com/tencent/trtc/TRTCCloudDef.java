// Stand-in for the TRTC SDK's com.tencent.trtc.TRTCCloudDef, written for this project; no media.
package com.tencent.trtc;

/** Constants and parameter types of the TRTCCloud stand-in. */
public class TRTCCloudDef {
    /** enterRoom scene: one-to-one or small-group video call. */
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;
    /** enterRoom scene: one-to-one or small-group audio call. */
    public static final int TRTC_APP_SCENE_AUDIOCALL = 2;

    /** startLocalAudio quality. */
    public static final int TRTC_AUDIO_QUALITY_DEFAULT = 2;

    /** setAudioRoute: loudspeaker. */
    public static final int TRTC_AUDIO_ROUTE_SPEAKER = 0;
    /** setAudioRoute: earpiece. */
    public static final int TRTC_AUDIO_ROUTE_EARPIECE = 1;

    /** The main (camera) video stream. */
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;

    /** Room entry parameters: the room is strRoomId, the member is userId. */
    public static class TRTCParams {
        public int sdkAppId;
        public String userId = "";
        public String userSig = "";
        public String strRoomId = "";

        public TRTCParams() {
        }
    }
}
