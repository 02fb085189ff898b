// Stand-in for the TRTC SDK's com.tencent.rtmp.ui.TXCloudVideoView, written for this project; no media.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The surface TRTC would render video into; here an empty FrameLayout (usable from XML). */
public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
