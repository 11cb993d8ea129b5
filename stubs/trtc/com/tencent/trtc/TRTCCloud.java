// Stands in for the Tencent TRTC SDK (com.tencent.trtc.TRTCCloud), whose native libraries run on phones
// only and talk to Tencent's cloud. Rooms are kept in this process: every cloud that enters the same
// sdkAppId and roomId meets the others there, sees them enter and leave, sees their screen shares (the
// sub stream, the only video carried here) and gets a first frame when it plays one. There is no
// microphone or speaker behind it: the audio calls are accepted, and no volume or statistics callbacks come.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.tencent.rtmp.ui.TXCloudVideoView;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;

public class TRTCCloud {
    private static final Object LOCK = new Object();
    /** The rooms of this process by "sdkAppId/roomId", each with its users' clouds in entry order. */
    private static final Map<String, Map<String, TRTCCloud>> ROOMS = new HashMap<>();
    private static TRTCCloud shared;

    private final List<TRTCCloudListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Handler handler = new Handler(Looper.getMainLooper());
    // Guarded by LOCK.
    private String roomKey;
    private String userId;
    /** The screen's encoding while it is captured, else null. */
    private TRTCCloudDef.TRTCVideoEncParam screen;
    /** Remote users whose sub stream this cloud plays, with the view it goes to. */
    private final Map<String, TXCloudVideoView> playing = new HashMap<>();

    protected TRTCCloud() {}

    public static TRTCCloud sharedInstance(Context context) {
        synchronized (LOCK) {
            if (shared == null) shared = new TRTCCloud();
            return shared;
        }
    }

    /** A cloud of its own, apart from the shared one (for example a second participant). */
    public static TRTCCloud createInstance(Context context) {
        return new TRTCCloud();
    }

    public void setListenerHandler(Handler listenerHandler) {
        handler = listenerHandler != null ? listenerHandler : new Handler(Looper.getMainLooper());
    }

    public void addListener(TRTCCloudListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(TRTCCloudListener listener) {
        listeners.remove(listener);
    }

    public void setDefaultStreamRecvMode(boolean autoRecvAudio, boolean autoRecvVideo) {}

    public void setAudioRoute(int route) {}

    public void enableAudioVolumeEvaluation(boolean enable, TRTCCloudDef.TRTCAudioVolumeEvaluateParams params) {}

    public void muteLocalAudio(boolean mute) {}

    public void startLocalAudio(int quality) {}

    public void stopLocalAudio() {}

    /** Leaves any room first; answers onEnterRoom with the milliseconds it took (at least 1). */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        final long started = SystemClock.elapsedRealtime();
        final String self = params.userId;
        synchronized (LOCK) {
            leave();
            roomKey = params.sdkAppId + "/" + params.roomId;
            userId = self;
            Map<String, TRTCCloud> room = ROOMS.computeIfAbsent(roomKey, key -> new LinkedHashMap<>());
            post(l -> l.onEnterRoom(Math.max(1L, SystemClock.elapsedRealtime() - started)));
            for (TRTCCloud other : room.values()) {
                final String otherId = other.userId;
                post(l -> l.onRemoteUserEnterRoom(otherId));
                if (other.screen != null) post(l -> l.onUserSubStreamAvailable(otherId, true));
                other.post(l -> l.onRemoteUserEnterRoom(self));
                if (screen != null) other.post(l -> l.onUserSubStreamAvailable(self, true));
            }
            room.put(self, this);
        }
    }

    /** Always answered by onExitRoom, in a room or not; a running screen capture ends with the room. */
    public void exitRoom() {
        synchronized (LOCK) {
            leave();
        }
        post(l -> l.onExitRoom(0));
    }

    public void startScreenCapture(int streamType, TRTCCloudDef.TRTCVideoEncParam encParam,
                                   TRTCCloudDef.TRTCScreenShareParams shareParams) {
        if (streamType != TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB
                || encParam.videoResolution != TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720) {
            throw new IllegalArgumentException("the stand-in shares the screen on the sub stream at 1280x720 only");
        }
        synchronized (LOCK) {
            if (screen != null) return;
            screen = encParam;
            final String self = userId;
            for (TRTCCloud other : others()) {
                other.post(l -> l.onUserSubStreamAvailable(self, true));
                if (other.playing.containsKey(self)) other.firstFrame(self);
            }
        }
        post(TRTCCloudListener::onScreenCaptureStarted);
    }

    public void stopScreenCapture() {
        synchronized (LOCK) {
            if (screen == null) return;
            screen = null;
            final String self = userId;
            for (TRTCCloud other : others()) other.post(l -> l.onUserSubStreamAvailable(self, false));
        }
        post(l -> l.onScreenCaptureStopped(0));
    }

    /** Plays a remote user's sub stream; its first frame and size come once that user shares. */
    public void startRemoteView(String remoteUserId, int streamType, TXCloudVideoView view) {
        synchronized (LOCK) {
            playing.put(remoteUserId, view);
            for (TRTCCloud other : others()) {
                if (remoteUserId.equals(other.userId) && other.screen != null) firstFrame(remoteUserId);
            }
        }
    }

    public void stopRemoteView(String remoteUserId, int streamType) {
        synchronized (LOCK) {
            playing.remove(remoteUserId);
        }
    }

    /** Moves a played stream to another view; a null view detaches it. */
    public void updateRemoteView(String remoteUserId, int streamType, TXCloudVideoView view) {
        synchronized (LOCK) {
            if (playing.containsKey(remoteUserId)) playing.put(remoteUserId, view);
        }
    }

    /** Knows "updatePrivateMapKey", which in a room takes the new key; other calls are refused. */
    public String callExperimentalAPI(String json) {
        try {
            JSONObject call = new JSONObject(json);
            if (!"updatePrivateMapKey".equals(call.getString("api"))) {
                throw new IllegalArgumentException("unknown experimental API " + call.getString("api"));
            }
            call.getJSONObject("params").getString("privateMapKey");
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
        synchronized (LOCK) {
            if (roomKey == null) throw new IllegalStateException("not in a room");
        }
        return "";
    }

    // Holds LOCK.
    private void leave() {
        if (roomKey == null) return;
        final String self = userId;
        final boolean sharing = screen != null;
        Map<String, TRTCCloud> room = ROOMS.get(roomKey);
        room.remove(self);
        if (room.isEmpty()) ROOMS.remove(roomKey);
        for (TRTCCloud other : room.values()) {
            if (sharing) other.post(l -> l.onUserSubStreamAvailable(self, false));
            other.post(l -> l.onRemoteUserLeaveRoom(self, 0));
        }
        roomKey = null;
        userId = null;
        screen = null;
        playing.clear();
    }

    // Holds LOCK.
    private Iterable<TRTCCloud> others() {
        Map<String, TRTCCloud> room = roomKey != null ? ROOMS.get(roomKey) : null;
        if (room == null) return java.util.Collections.emptyList();
        List<TRTCCloud> result = new java.util.ArrayList<>(room.values());
        result.remove(this);
        return result;
    }

    // The sharer encodes at 1280x720, the one resolution it takes.
    private void firstFrame(String remoteUserId) {
        post(l -> l.onFirstVideoFrame(remoteUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, 1280, 720));
    }

    /** Delivers a callback on the listener handler to each listener still registered then. */
    private void post(Consumer<TRTCCloudListener> callback) {
        handler.post(() -> {
            for (TRTCCloudListener listener : listeners) {
                if (listeners.contains(listener)) callback.accept(listener);
            }
        });
    }
}
