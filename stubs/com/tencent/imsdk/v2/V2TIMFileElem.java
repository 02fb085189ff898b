// Stand-in for the Tencent IM SDK class V2TIMFileElem, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMFileElem extends V2TIMElem {
    /** The sender's local file. */
    String path;
    String fileName;
    long fileSize;
    /** Key and remote address, set once the file is in the cloud's store. */
    String uuid;
    String url;

    V2TIMFileElem() {
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getUUID() {
        return uuid;
    }

    public void getUrl(V2TIMValueCallback<String> callback) {
        V2TIMCloud.get().answerUrl(url, callback);
    }

    public void downloadFile(String path, V2TIMDownloadCallback callback) {
        V2TIMCloud.get().download(uuid, path, callback);
    }
}
