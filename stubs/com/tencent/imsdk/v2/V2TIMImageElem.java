// Stand-in for the Tencent IM SDK class V2TIMImageElem, written for this project.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMImageElem extends V2TIMElem {
    public static final int V2TIM_IMAGE_TYPE_ORIGIN = 0;
    /** The sender's local file. */
    String path;
    final List<V2TIMImage> imageList = new ArrayList<>();

    V2TIMImageElem() {
    }

    public String getPath() {
        return path;
    }

    /** Filled once the image is in the cloud's store (one original-size image here). */
    public List<V2TIMImage> getImageList() {
        return imageList;
    }

    public static class V2TIMImage {
        String uuid;
        String url;
        int type = V2TIM_IMAGE_TYPE_ORIGIN;

        V2TIMImage() {
        }

        public String getUUID() {
            return uuid;
        }

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public void downloadImage(String path, V2TIMDownloadCallback callback) {
            V2TIMCloud.get().download(uuid, path, callback);
        }
    }
}
