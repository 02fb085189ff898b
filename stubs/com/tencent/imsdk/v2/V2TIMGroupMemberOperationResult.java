// Stand-in for the Tencent IM SDK class V2TIMGroupMemberOperationResult, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberOperationResult {
    /** The app treats 1 and 2 as success. */
    int result;

    V2TIMGroupMemberOperationResult() {
    }

    public int getResult() {
        return result;
    }
}
