// Stand-in for the Tencent IM SDK class V2TIMReceiveMessageOptInfo, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMReceiveMessageOptInfo {
    /** 2 = receive without notification (muted). */
    int c2CReceiveMessageOpt;

    V2TIMReceiveMessageOptInfo() {
    }

    public int getC2CReceiveMessageOpt() {
        return c2CReceiveMessageOpt;
    }
}
