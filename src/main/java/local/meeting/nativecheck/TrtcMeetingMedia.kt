/*
 * Wraps the shared TRTC cloud SDK as a MeetingMedia implementation. It enters a room from a
 * MeetingGrant and forwards room callbacks to MeetingMedia.Events. It also drives the playback and
 * microphone services, remote screen-share views and local screen capture. A class-wide leased
 * flag lets only one instance hold the shared SDK at a time; it is taken at construction and
 * released by onExitRoom, by exit when no room listener exists, or when construction fails. The
 * expected order is construct, enter once, use microphone and sharing while entered, then exit,
 * with onExitRoom finishing teardown.
 */
package local.meeting.nativecheck

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import com.tencent.trtc.TRTCStatistics
import org.json.JSONObject

internal class TrtcMeetingMedia(context: Context) : MeetingMedia {
    /**
     * entered becomes true only after a positive onEnterRoom result. exiting is set by exit or
     * onExitRoom and never cleared, so enter's check keeps an instance from entering a room a
     * second time.
     */
    private var entered = false
    private var exiting = false
    /**
     * Tokens come from the services' start calls; null means no service is held, and the retire
     * functions reset them to null.
     */
    private var microphoneToken: Long? = null
    private var playbackToken: Long? = null
    /**
     * Bumped by each startMicrophone and each retireMicrophoneService, so callbacks from an older
     * start see a mismatch and do nothing. Example: start makes it 1, stopMicrophone makes it 2,
     * and a late grant for 1 returns without unmuting.
     */
    private var microphoneGeneration = 0L
    private var localUserId: String? = null
    private var meetingEvents: MeetingMedia.Events? = null
    private var roomListener: TRTCCloudListener? = null
    private val applicationContext = context.applicationContext
    /**
     * The lease is checked and taken under the class lock before the shared instance is fetched.
     * If fetching throws, the lease is returned and the exception rethrown. A second live instance
     * fails check(!leased) with IllegalStateException. Listener callbacks are posted to the main
     * looper.
     */
    private val sdk = run {
        // Only one instance may hold the shared TRTC cloud at a time.
        synchronized(TrtcMeetingMedia::class.java) {
            check(!leased)
            leased = true
        }
        try {
            TRTCCloud.sharedInstance(context.applicationContext).apply {
                setListenerHandler(Handler(Looper.getMainLooper()))
            }
        } catch (exception: Exception) {
            synchronized(TrtcMeetingMedia::class.java) { leased = false }
            throw exception
        }
    }
    /**
     * The live lambda reads entered, exiting and connected at each call, so the remote shares see
     * the current room and connection state. Because it is lazy, it is built on first use, after
     * connected is initialized.
     */
    private val remote by lazy {
        TrtcRemoteShares(
            sdk = object : RemoteShareSdkPort {
                override fun start(userId: String, streamType: Int, view: TXCloudVideoView) {
                    sdk.startRemoteView(userId, streamType, view)
                }

                override fun stop(userId: String, streamType: Int) {
                    sdk.stopRemoteView(userId, streamType)
                }

                override fun detach(userId: String, streamType: Int) {
                    sdk.updateRemoteView(userId, streamType, null)
                }

                override fun addListener(listener: TRTCCloudListener) {
                    sdk.addListener(listener)
                }

                override fun removeListener(listener: TRTCCloudListener) {
                    sdk.removeListener(listener)
                }
            },
            localUserId = { localUserId },
            live = { entered && !exiting && connected }
        )
    }
    /**
     * Starts true. onConnectionLost clears it and onConnectionRecovery sets it again.
     */
    private var connected = true
    private val capture by lazy {
        TrtcScreenCapture(
            object : ScreenCaptureSdkPort {
                override fun start() {
                    // Screen share is sent on the sub stream at 1280x720, 10 fps and a 1200 kbps
                    // bitrate.
                    val params = TRTCCloudDef.TRTCVideoEncParam().apply {
                        videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720
                        videoFps = 10
                        videoBitrate = 1200
                    }
                    sdk.startScreenCapture(
                        TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB,
                        params,
                        TRTCCloudDef.TRTCScreenShareParams().apply {
                            floatingView = null
                            mediaProjection = null
                        }
                    )
                }

                override fun stop() {
                    sdk.stopScreenCapture()
                }

                override fun addListener(listener: TRTCCloudListener) {
                    sdk.addListener(listener)
                }

                override fun removeListener(listener: TRTCCloudListener) {
                    sdk.removeListener(listener)
                }
            }
        )
    }

    /**
     * Requires a fresh instance with no room listener and a non-simulated grant. Remote audio is
     * received automatically but remote video is not, so shared screens must be started through
     * startRemoteShare. Volume evaluation every 500 ms drives onUserVoiceVolume.
     */
    override fun enter(grant: MeetingGrant, events: MeetingMedia.Events) {
        check(!entered && !exiting && roomListener == null)
        check(!grant.simulated)
        localUserId = grant.mediaUserId
        meetingEvents = events
        sdk.setDefaultStreamRecvMode(true, false)
        sdk.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER)
        sdk.enableAudioVolumeEvaluation(
            true,
            TRTCCloudDef.TRTCAudioVolumeEvaluateParams().apply { interval = 500 }
        )
        val listener = object : TRTCCloudListener() {
            override fun onEnterRoom(result: Long) {
                // Each callback first checks that this listener is still the current one, so a
                // listener that has been replaced or removed ignores late events.
                if (roomListener !== this) return
                // A positive result marks success. entered is then reported only after the
                // playback service grants, and only if the room is still current; a rejection
                // reports -80002. A non-positive result, or arriving while exiting, is passed
                // straight to events.entered.
                if (result > 0L && !exiting) {
                    entered = true
                    try {
                        playbackToken = MeetingPlaybackService.start(
                            context = applicationContext,
                            granted = {
                                if (roomListener === this && entered && !exiting) events.entered(result)
                            },
                            rejected = {
                                if (roomListener === this && entered && !exiting) {
                                    events.error(-80002)
                                }
                            }
                        )
                    } catch (_: Exception) {
                        // A throwing playback start is reported like a rejection, while entered
                        // stays true.
                        events.error(-80002)
                    }
                } else {
                    events.entered(result)
                }
            }

            // Flags are set first so that guarded callbacks stop acting. Remote and capture
            // cleanup errors are swallowed, so listener removal, the lease release and
            // events.exited still run.
            override fun onExitRoom(reason: Int) {
                if (roomListener !== this) return
                entered = false
                exiting = true
                retireMicrophoneService()
                retirePlaybackService()
                try { remote.clear() } catch (_: Exception) {}
                localUserId = null
                try { capture.roomExited() } catch (_: Exception) {}
                sdk.removeListener(this)
                roomListener = null
                synchronized(TrtcMeetingMedia::class.java) { leased = false }
                events.exited(reason)
                meetingEvents = null
            }

            override fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {
                if (roomListener === this) events.error(errCode, errMsg)
            }

            override fun onConnectionLost() {
                if (roomListener === this && !exiting) {
                    // Clearing connected makes the remote shares' live check false until recovery.
                    connected = false
                    events.connectionLost()
                    try {
                        remote.disconnect()
                    } catch (_: Exception) {
                        // If remote views fail to disconnect, the error is reported as -1 after
                        // connectionLost.
                        events.error(-1)
                    }
                }
            }

            override fun onConnectionRecovery() {
                if (roomListener === this && !exiting) {
                    connected = true
                    events.connectionRecovered()
                }
            }

            override fun onUserVoiceVolume(
                volumes: ArrayList<TRTCCloudDef.TRTCVolumeInfo>?,
                totalVolume: Int
            ) {
                if (roomListener === this && entered && !exiting) {
                    // Entries with an empty or null userId, or with the local id, count as the
                    // local user. The loudest entry is clamped to 0..100, for example 130 becomes
                    // 100. It is reported as 0 while no microphone service is held.
                    val source = volumes.orEmpty().filter {
                        it.userId.isNullOrEmpty() || it.userId == localUserId
                    }
                    val localVolume = source.maxOfOrNull { it.volume }
                        ?.coerceIn(0, 100) ?: 0
                    events.audioLevel(
                        if (microphoneToken != null) localVolume else 0
                    )
                }
            }

            override fun onStatistics(stats: TRTCStatistics?) {
                if (roomListener === this && entered && !exiting && stats != null) {
                    // Negative per-stream audio bitrates are clamped to 0 before summing, so
                    // streams of 32 and -1 give 32.
                    val upload = stats.localArray.orEmpty().sumOf { it.audioBitrate.coerceAtLeast(0) }
                    val download = stats.remoteArray.orEmpty().sumOf { it.audioBitrate.coerceAtLeast(0) }
                    events.audioTraffic(upload, download)
                }
            }

            override fun onRemoteUserEnterRoom(userId: String) {
                if (roomListener === this && !exiting) remote.peerEntered(userId)
            }

            override fun onRemoteUserLeaveRoom(userId: String, reason: Int) {
                if (roomListener === this && !exiting) remote.peerLeft(userId)
            }
        }
        // roomListener is set and the listener added before enterRoom, so the guards accept this
        // listener and onEnterRoom is not missed.
        roomListener = listener
        sdk.addListener(listener)
        val params = TRTCCloudDef.TRTCParams()
        try {
            params.sdkAppId = grant.sdkAppId
            params.roomId = grant.roomId
            params.userId = grant.mediaUserId
            params.userSig = grant.takeSignature()
            params.privateMapKey = grant.takePrivateMapKey()
            sdk.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)
        } finally {
            params.userSig = ""
            params.privateMapKey = ""
        }
    }

    /**
     * Needs an entered room and a grant with a lease. The new private map key is sent through the
     * experimental API as JSON with api updatePrivateMapKey. The return value tells whether the
     * room is still entered and not exiting.
     */
    override fun renew(grant: MeetingGrant): Boolean {
        check(entered && !exiting && !grant.simulated && grant.lease != null)
        grant.takeSignature()
        val privateMapKey = grant.takePrivateMapKey()
        sdk.callExperimentalAPI(
            JSONObject()
                .put("api", "updatePrivateMapKey")
                .put(
                    "params",
                    JSONObject()
                        .put("privateMapKey", privateMapKey)
                )
                .toString()
        )
        return entered && !exiting
    }

    override fun setRemoteShareEvents(events: MeetingMedia.RemoteShareEvents?) = remote.setEvents(events)

    override fun startRemoteShare(userId: String, view: TXCloudVideoView) = remote.start(userId, view)

    override fun stopRemoteShare(userId: String) = remote.stop(userId)

    override fun exit() {
        // Repeated calls do nothing. The listener and lease are dropped when onExitRoom arrives;
        // with no room listener (enter never ran or was refused), none will handle it, so the
        // lease is released here.
        if (exiting) return
        exiting = true
        retireMicrophoneService()
        retirePlaybackService()
        // clear runs in try so that the lease release and exitRoom still happen if it throws; the
        // exception then propagates.
        try {
            remote.clear()
        } finally {
            if (roomListener == null) synchronized(TrtcMeetingMedia::class.java) { leased = false }
            sdk.exitRoom()
        }
    }

    /**
     * Only one microphone service may be held at a time. The granted callback unmutes and starts
     * speech-quality audio only if its generation is still current and the room is live. An SDK
     * failure reports -1302 and a rejection reports -80001.
     */
    override fun startMicrophone() {
        check(entered && !exiting)
        check(microphoneToken == null)
        val generation = microphoneGeneration + 1L
        microphoneGeneration = generation
        microphoneToken = MeetingMicrophoneService.start(
            context = applicationContext,
            granted = {
                if (generation != microphoneGeneration || !entered || exiting) return@start
                try {
                    sdk.muteLocalAudio(false)
                    sdk.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH)
                } catch (_: Exception) {
                    meetingEvents?.error(-1302)
                }
            },
            rejected = {
                if (generation == microphoneGeneration && entered && !exiting) {
                    meetingEvents?.error(-80001)
                }
            }
        )
    }

    override fun stopMicrophone() {
        // Has no state precondition. The finally block retires the service and bumps the
        // generation even if stopLocalAudio throws.
        try {
            sdk.stopLocalAudio()
        } finally {
            retireMicrophoneService()
        }
    }

    override fun startSharing(events: (ShareEvent, Int?) -> Unit) {
        // Screen capture may only start while the room is entered and not exiting.
        check(entered && !exiting)
        capture.start(events)
    }

    override fun stopSharing() = capture.stop()

    private fun retireMicrophoneService() {
        // The increment happens even with no token, so pending grant callbacks are invalidated
        // either way. The token is cleared before stop, so the service is stopped only once.
        microphoneGeneration += 1L
        val token = microphoneToken
        microphoneToken = null
        if (token != null) {
            MeetingMicrophoneService.stop(applicationContext, token)
        }
    }

    private fun retirePlaybackService() {
        val token = playbackToken
        playbackToken = null
        if (token != null) MeetingPlaybackService.stop(applicationContext, token)
    }

    companion object {
        /**
         * Shared by all instances; each write shown is made under the class monitor.
         */
        private var leased = false
    }
}
