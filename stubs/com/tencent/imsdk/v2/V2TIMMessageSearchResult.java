// Stand-in for the Tencent IM SDK class V2TIMMessageSearchResult, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMMessageSearchResult {
    V2TIMMessageSearchResult() {
    }
}
