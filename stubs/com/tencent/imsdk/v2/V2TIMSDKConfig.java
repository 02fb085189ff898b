// Stand-in for the Tencent IM SDK class V2TIMSDKConfig, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMSDKConfig {
    public V2TIMSDKConfig() {
    }
}
