// Stand-in for the Tencent IM SDK class V2TIMElem, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMElem {
    /** Also on V2TIMMessage; the app reads it here. */
    public static final int V2TIM_ELEM_TYPE_GROUP_TIPS = V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS;

    V2TIMElem() {
    }

    public static class V2ProgressInfo {
        private final long currentSize;
        private final long totalSize;

        V2ProgressInfo(long currentSize, long totalSize) {
            this.currentSize = currentSize;
            this.totalSize = totalSize;
        }

        public long getCurrentSize() {
            return currentSize;
        }

        public long getTotalSize() {
            return totalSize;
        }
    }
}
