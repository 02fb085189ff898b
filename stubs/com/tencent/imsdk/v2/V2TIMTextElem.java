// Stand-in for the Tencent IM SDK class V2TIMTextElem, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMTextElem extends V2TIMElem {
    String text;

    V2TIMTextElem() {
    }

    public String getText() {
        return text;
    }
}
