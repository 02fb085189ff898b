// Stand-in for the Tencent IM SDK class V2TIMFriendAddApplication, written for this project.
package com.tencent.imsdk.v2;

/** A request to add userID as a friend. */
public class V2TIMFriendAddApplication {
    String userID;
    String addWording;

    public V2TIMFriendAddApplication(String userID) {
        this.userID = userID;
    }

    public void setAddWording(String addWording) {
        this.addWording = addWording;
    }
}
