// Stand-in for the Tencent IM SDK class V2TIMGroupInfoResult, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMGroupInfoResult {
    V2TIMGroupInfo groupInfo;

    V2TIMGroupInfoResult() {
    }

    public V2TIMGroupInfo getGroupInfo() {
        return groupInfo;
    }
}
