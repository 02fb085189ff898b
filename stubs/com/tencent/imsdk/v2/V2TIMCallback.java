// Stand-in for the Tencent IM SDK class V2TIMCallback, written for this project.
package com.tencent.imsdk.v2;

public interface V2TIMCallback {
    void onSuccess();

    void onError(int code, String desc);
}
