// Stand-in for the Tencent IM SDK class V2TIMMessageReceipt, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMMessageReceipt {
    V2TIMMessageReceipt() {
    }
}
