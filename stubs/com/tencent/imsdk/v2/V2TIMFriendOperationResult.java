// Stand-in for the Tencent IM SDK class V2TIMFriendOperationResult, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMFriendOperationResult {
    /** 0 = done, 30515 = already friends, 30539 = waiting for the other side to confirm. */
    int resultCode;
    String resultInfo;

    V2TIMFriendOperationResult() {
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultInfo() {
        return resultInfo;
    }
}
