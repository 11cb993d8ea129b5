// Stands in for the Tencent TRTC SDK (com.tencent.trtc), whose native libraries run on phones only and
// talk to Tencent's cloud: the constants and parameter types that the app uses.
package com.tencent.trtc;

import android.view.View;

public class TRTCCloudDef {
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;
    public static final int TRTC_AUDIO_ROUTE_SPEAKER = 0;
    public static final int TRTC_AUDIO_QUALITY_SPEECH = 1;
    public static final int TRTC_VIDEO_STREAM_TYPE_SUB = 2;
    public static final int TRTC_VIDEO_RESOLUTION_1280_720 = 112;

    public static class TRTCParams {
        public int sdkAppId;
        public int roomId;
        public String userId;
        public String userSig;
        public String privateMapKey;
    }

    public static class TRTCVideoEncParam {
        public int videoResolution;
        public int videoFps;
        public int videoBitrate;
    }

    public static class TRTCScreenShareParams {
        public View floatingView;
        public Object mediaProjection;
    }

    public static class TRTCAudioVolumeEvaluateParams {
        public int interval;
    }

    public static class TRTCVolumeInfo {
        public String userId;
        public int volume;
    }
}
