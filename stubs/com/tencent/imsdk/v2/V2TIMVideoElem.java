// Stand-in for the Tencent IM SDK class V2TIMVideoElem, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMVideoElem extends V2TIMElem {
    /** Remote address of the video, set once it is in the cloud's store. */
    String videoUrl;

    V2TIMVideoElem() {
    }

    public void getVideoUrl(V2TIMValueCallback<String> callback) {
        V2TIMCloud.get().answerUrl(videoUrl, callback);
    }
}
