// Stand-in for the Tencent IM SDK class V2TIMSignalingInfo, written for this project.
package com.tencent.imsdk.v2;

/**
 * Holds only a signaling event's invite ID, action type and payload data.
 */
public class V2TIMSignalingInfo {
    public static final int SIGNALING_ACTION_TYPE_INVITE = 1;
    public static final int SIGNALING_ACTION_TYPE_CANCEL_INVITE = 2;
    public static final int SIGNALING_ACTION_TYPE_ACCEPT_INVITE = 3;
    public static final int SIGNALING_ACTION_TYPE_REJECT_INVITE = 4;
    public static final int SIGNALING_ACTION_TYPE_INVITE_TIMEOUT = 5;

    String inviteID;
    int actionType;
    String data;

    V2TIMSignalingInfo() {
    }

    public String getInviteID() {
        return inviteID;
    }

    public int getActionType() {
        return actionType;
    }

    public String getData() {
        return data;
    }
}
