// Stands in for the Tencent TRTC SDK (com.tencent.trtc), whose native libraries run on phones only and
// talk to Tencent's cloud: the statistics type of TRTCCloudListener.onStatistics, with the fields the app reads.
package com.tencent.trtc;

import java.util.ArrayList;

public class TRTCStatistics {
    public ArrayList<TRTCLocalStatistics> localArray = new ArrayList<>();
    public ArrayList<TRTCRemoteStatistics> remoteArray = new ArrayList<>();

    public static class TRTCLocalStatistics {
        public int audioBitrate;
    }

    public static class TRTCRemoteStatistics {
        public int audioBitrate;
    }
}
