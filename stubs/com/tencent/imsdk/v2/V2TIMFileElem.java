// Stand-in for the Tencent IM SDK class V2TIMFileElem, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMFileElem extends V2TIMElem {
    String fileName;
    /** Remote address, set once the file is in the cloud's store. */
    String url;

    V2TIMFileElem() {
    }

    public String getFileName() {
        return fileName;
    }

    public void getUrl(V2TIMValueCallback<String> callback) {
        V2TIMCloud.get().answerUrl(url, callback);
    }
}
