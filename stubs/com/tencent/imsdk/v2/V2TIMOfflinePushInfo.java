// Stand-in for the Tencent IM SDK class V2TIMOfflinePushInfo, written for this project.
package com.tencent.imsdk.v2;

/** The stand-in has no offline push; the type exists because callers pass it (as null). */
public class V2TIMOfflinePushInfo {
    public V2TIMOfflinePushInfo() {
    }
}
