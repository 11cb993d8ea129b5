// Stands in for the Tencent TRTC SDK's video view (com.tencent.rtmp.ui.TXCloudVideoView). The real SDK
// renders remote video into it with native code that runs on phones only; here it is a plain view that
// TRTCCloud.startRemoteView binds to a remote stream.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
