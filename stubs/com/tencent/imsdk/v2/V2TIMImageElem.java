// Stand-in for the Tencent IM SDK class V2TIMImageElem, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMImageElem extends V2TIMElem {
    V2TIMImageElem() {
    }

    public static class V2TIMImage {
        String url;

        V2TIMImage() {
        }

        public String getUrl() {
            return url;
        }
    }
}
