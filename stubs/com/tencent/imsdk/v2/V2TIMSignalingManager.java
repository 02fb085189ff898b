// Stand-in for the Tencent IM SDK class V2TIMSignalingManager, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMSignalingManager {
    V2TIMSignalingManager() {
    }

    /** The listener hears the events addressed to whichever account this client is logged in as. */
    public void addSignalingListener(V2TIMSignalingListener listener) {
        V2TIMCloud cloud = V2TIMCloud.get();
        synchronized (cloud) {
            if (listener != null && !cloud.deviceSignalingListeners.contains(listener)) {
                cloud.deviceSignalingListeners.add(listener);
            }
        }
    }

    /**
     * Returns the new inviteID, or null on failure (callback.onError then tells why). timeout is in
     * seconds, 0 = none. The stand-in has no offline push, so onlineUserOnly and offlinePushInfo
     * change nothing.
     */
    public String invite(String invitee, String data, boolean onlineUserOnly, V2TIMOfflinePushInfo offlinePushInfo,
                         int timeout, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            String inviteID;
            synchronized (cloud) {
                inviteID = cloud.invite(cloud.requireLogin(), invitee, data, timeout);
            }
            cloud.succeed(callback);
            return inviteID;
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
            return null;
        }
    }

    public void accept(String inviteID, String data, V2TIMCallback callback) {
        answer(inviteID, data, true, callback);
    }

    public void reject(String inviteID, String data, V2TIMCallback callback) {
        answer(inviteID, data, false, callback);
    }

    private void answer(String inviteID, String data, boolean accepted, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            synchronized (cloud) {
                cloud.answer(cloud.requireLogin(), inviteID, data, accepted);
            }
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void cancel(String inviteID, String data, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            synchronized (cloud) {
                cloud.cancel(cloud.requireLogin(), inviteID, data);
            }
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** The signaling event a message records, or null if it records none. */
    public V2TIMSignalingInfo getSignalingInfo(V2TIMMessage msg) {
        return msg == null ? null : msg.signalingInfo;
    }
}
