// Stand-in for the Tencent IM SDK class V2TIMVideoElem, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMVideoElem extends V2TIMElem {
    /** The sender's local files. */
    String videoPath;
    String snapshotPath;
    String videoType;
    int duration;
    /** Keys and remote addresses, set once the files are in the cloud's store. */
    String videoUUID;
    String snapshotUUID;
    String videoUrl;
    String snapshotUrl;

    V2TIMVideoElem() {
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getSnapshotPath() {
        return snapshotPath;
    }

    public int getDuration() {
        return duration;
    }

    public String getVideoUUID() {
        return videoUUID;
    }

    public void getVideoUrl(V2TIMValueCallback<String> callback) {
        V2TIMCloud.get().answerUrl(videoUrl, callback);
    }

    public void getSnapshotUrl(V2TIMValueCallback<String> callback) {
        V2TIMCloud.get().answerUrl(snapshotUrl, callback);
    }

    public void downloadVideo(String path, V2TIMDownloadCallback callback) {
        V2TIMCloud.get().download(videoUUID, path, callback);
    }

    public void downloadSnapshot(String path, V2TIMDownloadCallback callback) {
        V2TIMCloud.get().download(snapshotUUID, path, callback);
    }
}
