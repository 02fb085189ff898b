// Stand-in for the Tencent IM SDK class V2TIMSendCallback, written for this project.
package com.tencent.imsdk.v2;

public interface V2TIMSendCallback<T> extends V2TIMValueCallback<T> {
    void onProgress(int progress);
}
