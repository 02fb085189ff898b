// Stand-in for the Tencent IM SDK class V2TIMAdvancedMsgListener, written for this project.
package com.tencent.imsdk.v2;

public abstract class V2TIMAdvancedMsgListener {
    public void onRecvNewMessage(V2TIMMessage msg) {
    }
}
