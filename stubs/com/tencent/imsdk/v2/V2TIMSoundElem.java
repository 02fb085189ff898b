// Stand-in for the Tencent IM SDK class V2TIMSoundElem, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMSoundElem extends V2TIMElem {
    /** The sender's local file. */
    String path;
    int duration;
    /** Key and remote address, set once the sound is in the cloud's store. */
    String uuid;
    String url;

    V2TIMSoundElem() {
    }

    public String getPath() {
        return path;
    }

    public int getDuration() {
        return duration;
    }

    public String getUUID() {
        return uuid;
    }

    public void getUrl(V2TIMValueCallback<String> callback) {
        V2TIMCloud.get().answerUrl(url, callback);
    }

    public void downloadSound(String path, V2TIMDownloadCallback callback) {
        V2TIMCloud.get().download(uuid, path, callback);
    }
}
