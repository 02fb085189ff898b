// Stand-in for the Tencent IM SDK class V2TIMSoundElem, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMSoundElem extends V2TIMElem {
    /** Remote address, set once the sound is in the cloud's store. */
    String url;

    V2TIMSoundElem() {
    }

    public void getUrl(V2TIMValueCallback<String> callback) {
        V2TIMCloud.get().answerUrl(url, callback);
    }
}
