// Stands in for the Tencent TRTC SDK (com.tencent.trtc), whose native libraries run on phones only and
// talk to Tencent's cloud: the listener with the callbacks the app overrides; every one does nothing by default.
package com.tencent.trtc;

import android.os.Bundle;
import java.util.ArrayList;

public abstract class TRTCCloudListener {
    public void onEnterRoom(long result) {}
    public void onExitRoom(int reason) {}
    public void onError(int errCode, String errMsg, Bundle extraInfo) {}
    public void onConnectionLost() {}
    public void onConnectionRecovery() {}
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {}
    public void onStatistics(TRTCStatistics statistics) {}
    public void onRemoteUserEnterRoom(String userId) {}
    public void onRemoteUserLeaveRoom(String userId, int reason) {}
    public void onUserSubStreamAvailable(String userId, boolean available) {}
    public void onUserVideoSizeChanged(String userId, int streamType, int newWidth, int newHeight) {}
    public void onFirstVideoFrame(String userId, int streamType, int width, int height) {}
    public void onScreenCaptureStarted() {}
    public void onScreenCapturePaused() {}
    public void onScreenCaptureResumed() {}
    public void onScreenCaptureStopped(int reason) {}
}
