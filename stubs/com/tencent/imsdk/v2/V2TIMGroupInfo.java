// Stand-in for the Tencent IM SDK class V2TIMGroupInfo, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMGroupInfo {
    private String groupID;
    private String groupType;
    private String groupName;
    private String faceUrl;
    private int groupAddOpt;
    private int groupApproveOpt;
    private String notification;
    private boolean allMuted;
    int role;
    int memberCount;
    int recvOpt;
    /** The fields set since this object was made: setGroupInfo changes only these. */
    final java.util.Set<String> modified = new java.util.HashSet<>();

    public V2TIMGroupInfo() {
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    /** "Work", "Public", "Meeting", "AVChatRoom" or "Community". */
    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName; modified.add("name");
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl; modified.add("face");
    }

    public int getGroupAddOpt() {
        return groupAddOpt;
    }

    public void setGroupAddOpt(int groupAddOpt) {
        this.groupAddOpt = groupAddOpt; modified.add("addOpt");
    }

    public int getGroupApproveOpt() {
        return groupApproveOpt;
    }

    public void setGroupApproveOpt(int groupApproveOpt) {
        this.groupApproveOpt = groupApproveOpt; modified.add("approveOpt");
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification; modified.add("notification");
    }

    public boolean isAllMuted() {
        return allMuted;
    }

    public void setAllMuted(boolean allMuted) {
        this.allMuted = allMuted; modified.add("allMuted");
    }

    /** The logged-in account's role in the group (0 when not a member). */
    public int getRole() {
        return role;
    }

    public int getMemberCount() {
        return memberCount;
    }

    /** The logged-in account's receive option for the group (2 = do not disturb). */
    public int getRecvOpt() {
        return recvOpt;
    }
}
