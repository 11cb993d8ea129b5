/*
 * Runs one meeting client on the main thread: it checks a meeting identifier (first through
 * planning admission when a planning transport exists, then through the provider), turns an
 * accepted grant into a media session, keeps that session alive with lease renewals, an expiry
 * timer and five-second lifecycle polls, and ends it through requestExit and the media exited
 * callback. Most asynchronous replies run through dispatch and first compare the counters they
 * captured (generation, lookupId, lifecycleRequest, mediaId, renewalRequest, microphoneId,
 * shareId, remoteEpoch, remoteWatchEpoch) with the current ones, so a reply from an earlier login,
 * lookup, media round or watch is dropped. The UI reads Compose state (snapshot, lifecycleState,
 * remoteShares, lifecycle messages) and calls the public methods. The usual order is
 * attachAuthenticated, then openJoin and edit, then lookup and join, with leave, back or
 * suspendAuthenticatedSession ending it.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.tencent.rtmp.ui.TXCloudVideoView
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Collaborators are injected so time, threading and media can be replaced. The default dispatch
 * runs the block at once when already on the main looper and otherwise posts it to the main
 * looper. So on the main thread a callback can run inside the call that caused it. The default
 * mediaFactory throws, so joinCurrent reaches its catch branch unless a factory is supplied.
 */
class MeetingViewModel(
    private val provider: MeetingProvider = UnconfiguredMeetingProvider,
    private val mediaFactory: () -> MeetingMedia = { error("No media factory configured") },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val dispatch: (() -> Unit) -> Unit = { block ->
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else Handler(Looper.getMainLooper()).post { block() }
    },
    creationTransport: MeetingCreationTransport? = null,
    private val lifecycleTransport: MeetingLifecycleTransport = HttpMeetingLifecycleTransport(),
    planningTransport: MeetingPlanningTransport? = null,
    private val backgroundMicrophoneAvailable: () -> Boolean = { false }
) : ViewModel() {
    // Lease in force for the current media round. Only a renewal that continues it exactly
    // replaces it, and cancelRenewal clears it.
    private var activeLease: MeetingLease? = null
    private var automaticJoin = false
    private var closed = false
    private var exitRequested = false
    // Epoch millis at which the media round must end. joinCurrent sets it from the lease expiry,
    // or from the grant expiry when there is no lease. A renewal moves it forward, and exit resets
    // it to 0.
    private var expires = 0L
    private var expiryTask: Runnable? = null
    // Bumped by attachAuthenticated and suspendAuthenticatedSession. Callbacks compare it so
    // nothing from a previous login is applied.
    private var generation = 0L
    private var grant: MeetingGrant? = null
    // Permissions as first granted. mayMic and mayShare are the effective values after the
    // lifecycle roster and planning controls can only narrow them.
    private var grantedMic = false
    private var grantedShare = false
    // Last creation locator already turned into an invitation selection, so a created meeting is
    // offered only once.
    private var invitationCreatedSeen: String? = null
    private var invitationSelection: Pair<String, String>? = null
    private var joinDeadline: Runnable? = null
    private var lifecycleId: String? = null
    private var lifecyclePollTask: Runnable? = null
    // Token for lifecycle transport calls. Any increment makes every outstanding lifecycle reply
    // stale.
    private var lifecycleRequest = 0L
    private var localMediaRoomId = 0
    private var localMediaSdkAppId = 0
    // Lookup token. invalidateGrant and lookupGranted increment it, which makes in-flight lookup
    // and admission results stale.
    private var lookupId = 0L
    private var mayMic = false
    private var mayShare = false
    private var media: MeetingMedia? = null
    // Media round token. joinCurrent and exited increment it, and every media event callback
    // checks it.
    private var mediaId = 0L
    private var meetingText: MeetingTextViewModel? = null
    private var microphoneId = 0L
    // remoteEpoch tags one remote share observation registration. remoteWatchEpoch tags one
    // selected remote stream, so frame events for an earlier stream are ignored.
    private var remoteEpoch = 0L
    private var remoteObserving = false
    // Roster digest used to detect membership or share permission changes at an unchanged
    // revision.
    private var remoteRosterFingerprint: String? = null
    private var remoteView: TXCloudVideoView? = null
    private var remoteWatchEpoch = 0L
    private var renewalPending = false
    private var renewalRequest = 0L
    // Renewal network retries already spent in this round. The limit is three, and after it
    // renewalUncertain stops further renewal attempts.
    private var renewalRetryCount = 0
    private var renewalTask: Runnable? = null
    private var renewalUncertain = false
    private var session: LocalRequestSession? = null
    private var shareDeadline: Runnable? = null
    private var shareId = 0L

    // The controls callback can only lower the microphone flag, and only for the current meeting
    // and principal. A grant in this callback recomputes mayMic in the room. A revocation applies
    // in any phase and stops capture.
    val planning: MeetingPlanning? = planningTransport?.let { transport ->
        MeetingPlanning(transport, dispatch, now) { controls ->
            if (controls.meetingId == snapshot.meetingId &&
                controls.principalId == session?.principalId
            ) {
                // singleOrNull yields null when the principal is missing or listed twice, and both
                // cases count as revoked through the else branch.
                val local = controls.members.singleOrNull { it.principalId == session?.principalId }
                if (local != null && local.state == "ACTIVE" && local.mayUseMicrophone) {
                    if (snapshot.phase == MeetingPhase.ROOM) {
                        // The effective flag also needs the original grant. The lifecycle roster
                        // must not deny it, and `!= false` treats a missing state or member as not
                        // denying.
                        mayMic = grantedMic && lifecycleState?.members
                            ?.singleOrNull { it.principalId == session?.principalId }
                            ?.mayUseMicrophone != false
                        snapshot = snapshot.copy(mayUseMicrophone = mayMic)
                    }
                } else {
                    // Revocation clears the flag and the snapshot before stopping, so no new
                    // microphone request is accepted in between.
                    mayMic = false
                    snapshot = snapshot.copy(mayUseMicrophone = false)
                    stopMicrophone()
                }
            }
        }
    }

    // Cleanup status of the last media round: requestExit sets "PENDING", the exited callback sets
    // "CONFIRMED", and a new join sets null.
    var localMediaCleanup by mutableStateOf<String?>(null)
        private set
    var lifecycleState by mutableStateOf<MeetingLifecycleState?>(null)
        private set
    var lifecycleBusy by mutableStateOf(false)
        private set
    var lifecycleMessage by mutableStateOf("")
        private set

    // Starts true so a fresh round counts as connected until connectionLost reports otherwise.
    private var remoteConnected = true
    private var localMediaUserId = ""
    var remoteShares by mutableStateOf(RemoteShareSnapshot())
        private set

    // Creation flow, present only when a creation transport was given. Every creator call uses
    // `?.`, so without it those calls do nothing.
    val creator = creationTransport?.let { transport ->
        MeetingCreation(transport, dispatch)
    }

    // Whole screen state as one immutable value. Every change replaces it with copy() so Compose
    // observes a single assignment.
    var snapshot by mutableStateOf(
        MeetingSnapshot(simulated = provider.simulated)
    )
        private set
    var visible by mutableStateOf(false)
        private set
    private val screenShare = ScreenShareSession()
    private var foreground = true
    // One main-looper handler owns every timer (expiry, poll, renewal, share deadline, join
    // deadline). Each cancel removes only the runnable stored in its own field.
    private val expiryHandler = Handler(Looper.getMainLooper())

    val planningSnapshot: MeetingPlanningSnapshot
        get() = planning?.snapshot ?: MeetingPlanningSnapshot()

    // Planning is opened only while no media round exists and cleanup is not blocked. The grant is
    // dropped first so a pending lookup cannot take the user into prejoin.
    fun openPlans() {
        if (!alive() || media != null ||
            snapshot.phase == MeetingPhase.CLEANUP_BLOCKED
        ) return
        creator?.hide()
        invalidateGrant()
        snapshot = snapshot.copy(phase = MeetingPhase.HOME)
        planning?.loadPlans()
    }

    // Selecting a plan resets to the input phase, fills in the identifier and starts the same
    // lookup path as manual entry.
    fun selectPlan(id: String) {
        if (!alive() || media != null) return
        openJoin()
        edit(id)
        lookup()
    }

    // The two lambdas are evaluated whenever the text model asks, so it always sees the current
    // foreground, room phase and lifecycle state rather than values taken at binding time.
    fun bindMeetingText(text: MeetingTextViewModel) {
        meetingText = text
        text.bindContext(
            { foreground && alive() && snapshot.phase == MeetingPhase.ROOM },
            { lifecycleState }
        )
    }

    // Returns the meeting an invitation should refer to. A newly created meeting replaces the
    // selection once per locator. For example, creating "m1" selects it, and a later lookup of
    // "m2" sets invitationCreatedSeen to "m1", so "m2" stays selected.
    fun invitationMeeting(): Pair<String, String>? {
        if (!alive()) return null
        val creation = creationSnapshot
        val locator = creation.locator
        if (creation.phase == MeetingCreationPhase.CREATED && locator != null &&
            locator != invitationCreatedSeen
        ) {
            invitationCreatedSeen = locator
            invitationSelection = locator to checkNotNull(creation.title)
        }
        return invitationSelection
    }

    fun prepareInvitation(locator: String) {
        prepareInvitation(locator, false)
    }

    fun prepareInvitationAndJoin(locator: String) {
        prepareInvitation(locator, true)
    }

    // Checks the invited meeting before opening it. With planning present the admission path does
    // that check. Otherwise a lifecycle state call must show an active meeting, an active local
    // member with a matching role, and a valid expiry before lookup starts.
    private fun prepareInvitation(locator: String, joinAfter: Boolean) {
        val expectedSession = session ?: return
        if (!alive() || !LocalMeetingInvitationsClient.validId(locator) || lifecycleBusy) return
        // A running or stuck media round must end first. The exit is started and the user is asked
        // to retry after it finishes, and the invitation is not processed now.
        if (media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) {
            requestExit(microphoneAlreadyAttempted = false, shareAlreadyAttempted = false)
            lifecycleMessage = "请等待原会议退出结果，再重新核验邀请。"
            return
        }
        if (planning != null) {
            openJoin()
            edit(locator)
            if (joinAfter) lookupAndJoin() else lookup()
            return
        }
        // Clears text, lifecycle data and any grant so that, while the check is pending, nothing
        // from the previous meeting is shown or joinable.
        meetingText?.leave()
        clearLifecycle()
        invalidateGrant()
        snapshot = snapshot.copy(phase = MeetingPhase.HOME, microphone = MicrophoneState.OFF)
        visible = true
        val expectedGeneration = generation
        // The increment makes earlier lifecycle replies stale. The same token is checked in the
        // callback below, together with generation and session identity.
        val request = ++lifecycleRequest
        lifecycleBusy = true
        val callback: (MeetingLifecycleState?) -> Unit = { state ->
            dispatch {
                if (request != lifecycleRequest || expectedGeneration != generation ||
                    expectedSession !== session || !alive()
                ) return@dispatch
                lifecycleBusy = false
                val member = state?.members
                    ?.singleOrNull { it.principalId == expectedSession.principalId }
                // Expiry rule: "NONE" always passes. Otherwise a media-configured meeting needs a
                // positive expiry, and any positive expiry must lie ahead. For example,
                // mediaConfigured with expiresAtMillis 0 fails, not configured with 0 passes, and
                // an expiry of 5000 at now 4000 passes.
                if (state != null && state.meetingId == locator && state.phase == "ACTIVE" &&
                    member?.state == "ACTIVE" && member.role == state.role &&
                    (state.businessExpiry == "NONE" ||
                        (!state.mediaConfigured || state.expiresAtMillis > 0L) &&
                        (state.expiresAtMillis <= 0L || now() < state.expiresAtMillis))
                ) {
                    openJoin()
                    edit(locator)
                    if (joinAfter) lookupAndJoin() else lookup()
                    return@dispatch
                }
                // Any failed condition, including a null state from a transport error, leaves the
                // user on HOME with this message and no lookup.
                lifecycleMessage = "邀请已接受；当前会议资格无法确认，请稍后重新核验。"
            }
        }
        // A synchronous throw from the transport is turned into the same null-state reply, so
        // lifecycleBusy is still cleared through the callback.
        try {
            lifecycleTransport.state(expectedSession, locator, callback)
        } catch (_: Exception) {
            callback(null)
        }
    }

    // Decides whether a lifecycle state still allows this client in the meeting. It must match the
    // tracked lifecycle id, and also the room's meeting while media runs, be active and
    // media-configured, and carry a revision that is positive and not behind the remote share or
    // lease revisions. The local member must be active with the meeting's role and the business
    // expiry not passed.
    private fun remoteLifeValid(value: MeetingLifecycleState?): Boolean {
        val member = value?.members?.singleOrNull { it.principalId == session?.principalId }
        // An expiry other than "NONE" is compared directly, so an expiresAtMillis of 0 fails here
        // unless businessExpiry is "NONE".
        return value != null && value.meetingId == lifecycleId &&
            (media == null || value.meetingId == snapshot.meetingId) &&
            value.phase == "ACTIVE" && value.mediaConfigured &&
            value.revision > 0L && value.revision >= remoteShares.revision &&
            value.revision >= (activeLease?.revision ?: 0L) &&
            member?.state == "ACTIVE" && member.role == value.role &&
            (value.businessExpiry == "NONE" || now() < value.expiresAtMillis)
    }

    // The roster must place the local member on the same app id and room, both positive, with the
    // media user id recorded at join. Media user ids across the roster must be distinct, because
    // remote users are mapped back to members by that id.
    private fun remoteIdentityContextValid(): Boolean {
        val state = lifecycleState ?: return false
        val member = state.members.singleOrNull { it.principalId == session?.principalId } ?: return false
        if (state.mediaSdkAppId == localMediaSdkAppId && state.mediaRoomId == localMediaRoomId &&
            localMediaSdkAppId > 0 && localMediaRoomId > 0 && member.state == "ACTIVE" &&
            member.mediaUserId == localMediaUserId
        ) {
            // Media user ids must be unique across the roster.
            val mediaUserIds = state.members.mapNotNull { it.mediaUserId }
            // Members without a media id are left out before the count. For example, ids a, b and
            // a give 3 against a set of 2, so this returns false.
            if (mediaUserIds.size == mediaUserIds.toSet().size) return true
        }
        return false
    }

    // A remote stream is accepted only from exactly one roster member who is not the local
    // principal, is active and may share the screen.
    private fun authorizedRemoteId(userId: String): Boolean {
        if (!remoteIdentityContextValid()) return false
        val member = lifecycleState?.members?.singleOrNull { it.mediaUserId == userId } ?: return false
        return member.principalId != session?.principalId && member.state == "ACTIVE" &&
            member.mayShareScreen
    }

    // The roster revision must equal the one the share list was reconciled against, so offers
    // gathered under an older roster are not used.
    private fun remoteReady(): Boolean = usableMedia() && remoteConnected && lifecycleId != null &&
        remoteLifeValid(lifecycleState) && remoteIdentityContextValid() &&
        lifecycleState?.revision == remoteShares.revision

    // Only one view is bound at a time, and binding stops any current watch. The phase is checked
    // again because stopping can fail and call requestExit, which moves the phase to EXITING.
    fun bindRemoteShareView(view: TXCloudVideoView) {
        if (remoteView === view || snapshot.phase != MeetingPhase.ROOM || exitRequested) return
        stopWatchingRemoteShare()
        if (snapshot.phase == MeetingPhase.ROOM && !exitRequested) remoteView = view
    }

    fun unbindRemoteShareView(view: TXCloudVideoView) {
        if (remoteView !== view) return
        remoteView = null
        stopWatchingRemoteShare()
    }

    // Starts receiving one offered remote share into the bound view. It is refused unless remote
    // state is ready, the user is authorized and offered, observation is registered, and the user
    // is not already selected.
    fun watchRemoteShare(userId: String) {
        if (!remoteReady() || !authorizedRemoteId(userId) || !remoteObserving ||
            userId !in remoteShares.offers || remoteShares.selected == userId
        ) return
        val view = remoteView ?: return
        // Stopping the previous stream can start an exit, so readiness and the view are checked
        // again before anything new starts.
        stopWatchingRemoteShare()
        if (!remoteReady() || remoteView !== view) return
        val currentMedia = media ?: return
        // The new watch epoch makes frame callbacks queued for any earlier stream stale.
        remoteWatchEpoch++
        remoteShares = remoteShares.copy(selected = userId, status = "RECEIVING", width = 0, height = 0)
        // If the start throws, the partial watch is undone, and the room is left only if this is
        // still the same media round.
        try {
            currentMedia.startRemoteShare(userId, view)
        } catch (_: Exception) {
            stopWatchingRemoteShare()
            if (media === currentMedia) {
                requestExit(microphoneAlreadyAttempted = false, shareAlreadyAttempted = false)
            }
        }
    }

    // State is cleared before the media call, so a throw still leaves no selection. The throw
    // marks the stop as unknown and ends the room, because the stream may still be playing.
    fun stopWatchingRemoteShare() {
        val selected = remoteShares.selected ?: return
        val currentMedia = media
        remoteWatchEpoch++
        remoteShares = remoteShares.copy(selected = null, status = "IDLE", width = 0, height = 0)
        if (currentMedia == null) return
        try {
            currentMedia.stopRemoteShare(selected)
        } catch (_: Exception) {
            if (media === currentMedia) {
                remoteShares = remoteShares.copy(status = "STOP_UNKNOWN")
                if (!exitRequested) {
                    requestExit(microphoneAlreadyAttempted = false, shareAlreadyAttempted = false)
                }
            }
        }
    }

    // Drops all remote share state and unregisters the media listener. Both epochs are bumped
    // first so every queued remote callback is ignored. A previous "STOP_UNKNOWN" survives because
    // an unconfirmed stop must not be hidden.
    private fun retireRemoteShares(status: String = "IDLE") {
        remoteEpoch++
        remoteWatchEpoch++
        remoteObserving = false
        remoteRosterFingerprint = null
        val selected = remoteShares.selected
        val stopUnknown = remoteShares.status == "STOP_UNKNOWN"
        remoteShares = remoteShares.copy(
            offers = emptyList(),
            selected = null,
            status = if (stopUnknown) "STOP_UNKNOWN" else status,
            width = 0,
            height = 0
        )
        val currentMedia = media
        // Unregistering and stopping are tried separately, so a failure in one still lets the
        // other run. Either failure marks the status unknown and starts an exit for the same media
        // round.
        var failed = false
        if (currentMedia != null) {
            try {
                currentMedia.setRemoteShareEvents(null)
            } catch (_: Exception) {
                failed = true
            }
        }
        try {
            if (selected != null && media === currentMedia && currentMedia != null) {
                currentMedia.stopRemoteShare(selected)
            }
        } catch (_: Exception) {
            failed = true
        }
        if (failed && currentMedia != null && media === currentMedia) {
            remoteShares = remoteShares.copy(status = "STOP_UNKNOWN")
            if (!exitRequested) {
                requestExit(microphoneAlreadyAttempted = false, shareAlreadyAttempted = false)
            }
        }
    }

    // Keeps remote share observation in line with the lifecycle roster. It runs only in the room,
    // foreground and connected, with media present and no exit pending. An invalid lifecycle ends
    // the room, while a changed local identity only disables remote shares.
    private fun reconcileRemoteShares() {
        if (snapshot.phase != MeetingPhase.ROOM || media == null || !foreground ||
            !remoteConnected || exitRequested
        ) return
        if (!remoteLifeValid(lifecycleState)) {
            requestExit(microphoneAlreadyAttempted = false, shareAlreadyAttempted = false)
            return
        }
        if (!remoteIdentityContextValid()) {
            retireRemoteShares("NOT_CONFIGURED")
            return
        }
        val revision = checkNotNull(lifecycleState).revision
        // Digest of every member's principal, state, media id and share permission. For example,
        // revoking one member's mayShareScreen at the same revision changes it and clears all
        // offers below.
        val fingerprint = lifecycleState!!.members.joinToString(";") {
            "${it.principalId}:${it.state}:${it.mediaUserId}:${it.mayShareScreen}"
        }
        // On a revision or roster change everything is retired, which also clears remoteObserving,
        // so the registration below runs again under the new roster.
        if (remoteShares.revision != revision || remoteRosterFingerprint != fingerprint) {
            retireRemoteShares()
            remoteShares = remoteShares.copy(revision = revision)
        }
        remoteRosterFingerprint = fingerprint
        // At most one listener registration is live. Once remoteObserving is set, later reconciles
        // only refresh the digest.
        if (exitRequested || remoteObserving) return
        val token = ++remoteEpoch
        val expectedMediaId = mediaId
        val expectedGeneration = generation
        val currentMedia = media ?: return

        // Remote share callbacks only apply to the observation round that registered them.
        fun current(): Boolean = token == remoteEpoch && expectedMediaId == mediaId &&
            expectedGeneration == generation && currentMedia === media && remoteObserving &&
            remoteReady()

        // Set before registering so current() holds for events delivered while
        // setRemoteShareEvents is still running.
        remoteObserving = true
        try {
            currentMedia.setRemoteShareEvents(object : MeetingMedia.RemoteShareEvents {
                override fun available(userId: String, available: Boolean) {
                    dispatch {
                        // Offers are limited to authorized users whose ids are 1 to 32 letters,
                        // digits, underscores or hyphens, and never the local media user.
                        if (!current() || !authorizedRemoteId(userId) ||
                            !Regex("[A-Za-z0-9_-]{1,32}").matches(userId) ||
                            userId == localMediaUserId
                        ) return@dispatch
                        if (available) {
                            // Duplicates are ignored, and the list stops growing at 128 offers, so
                            // further announcements are dropped until some are withdrawn.
                            if (userId !in remoteShares.offers && remoteShares.offers.size < 128) {
                                remoteShares = remoteShares.copy(offers = remoteShares.offers + userId)
                            }
                        } else {
                            // Withdrawing the watched user stops playback before the offer is
                            // removed.
                            if (remoteShares.selected == userId) stopWatchingRemoteShare()
                            remoteShares = remoteShares.copy(offers = remoteShares.offers - userId)
                        }
                    }
                }

                override fun userLeft(userId: String) {
                    available(userId, false)
                }

                override fun frameSize(userId: String, width: Int, height: Int) {
                    // The watch epoch is read when the event arrives, not when it is dispatched. A
                    // size reported for a stream replaced in between is therefore discarded.
                    val expectedWatch = remoteWatchEpoch
                    dispatch {
                        // Sizes outside 1..32768 on either side are ignored, so the previous (or
                        // zero) size stays.
                        if (expectedWatch == remoteWatchEpoch && current() &&
                            remoteShares.selected == userId && userId in remoteShares.offers &&
                            width in 1..32768 && height in 1..32768
                        ) {
                            remoteShares = remoteShares.copy(width = width, height = height)
                        }
                    }
                }

                override fun firstFrame(userId: String) {
                    val expectedWatch = remoteWatchEpoch
                    dispatch {
                        if (expectedWatch == remoteWatchEpoch && current() &&
                            remoteShares.selected == userId && userId in remoteShares.offers
                        ) {
                            remoteShares = remoteShares.copy(status = "PLAYING")
                        }
                    }
                }
            })
        } catch (_: Exception) {
            retireRemoteShares("STOP_UNKNOWN")
            requestExit(microphoneAlreadyAttempted = false, shareAlreadyAttempted = false)
        }
    }

    // Resets all lifecycle tracking. Bumping lifecycleRequest makes every pending lifecycle, end
    // or remove reply stale.
    private fun clearLifecycle() {
        retireRemoteShares()
        meetingText?.leave()
        lifecycleRequest++
        lifecycleId = null
        lifecycleState = null
        lifecycleBusy = false
        lifecycleMessage = ""
    }

    // Fetches the lifecycle state and applies it. The optional after callback gets true only when
    // the state was valid and applied, and false for missing inputs, unavailability or an invalid
    // state. A reply dropped as stale does not call it.
    fun refreshMeetingLifecycle(after: ((Boolean) -> Unit)? = null) {
        val expectedSession = session
        val expectedLifecycleId = lifecycleId
        if (expectedSession == null || expectedLifecycleId == null || !alive()) {
            after?.invoke(false)
            return
        }
        val expectedGeneration = generation
        val request = ++lifecycleRequest
        lifecycleBusy = true
        // The transport might answer more than once, or throw after answering. The flag lets only
        // the first result through.
        val delivered = AtomicBoolean(false)
        val callback: (MeetingLifecycleResult) -> Unit = { result ->
            if (delivered.compareAndSet(false, true)) {
                dispatch {
                    if (request != lifecycleRequest || expectedGeneration != generation ||
                        expectedSession !== session || expectedLifecycleId != lifecycleId || !alive()
                    ) return@dispatch
                    lifecycleBusy = false
                    // When unavailable, media past its expiry is ended. Otherwise the retry notice
                    // is shown, and the current state and permissions are kept until a later
                    // refresh.
                    if (result is MeetingLifecycleResult.Unavailable) {
                        if (media != null && now() >= expires) {
                            abnormalExit("会议授权已到期，请重新加入。")
                            after?.invoke(false)
                            return@dispatch
                        }
                        snapshot = snapshot.copy(feedback = LIFECYCLE_RETRY_MESSAGE)
                        lifecycleMessage = "网络暂不可用，正在重新核验会议状态。"
                        after?.invoke(false)
                        return@dispatch
                    }
                    // Results other than Current give a null state, which fails remoteLifeValid
                    // and takes the exit branch.
                    val state = (result as? MeetingLifecycleResult.Current)?.state
                    lifecycleState = state
                    meetingText?.refreshContext()
                    if (!remoteLifeValid(state)) {
                        // An invalid state ends participation: the invitation for this meeting is
                        // forgotten, the exit reason is recorded, and the lifecycle id is cleared.
                        // lifecycleRequest is bumped again so other pending lifecycle replies are
                        // dropped before the media exit starts.
                        if (invitationSelection?.first == expectedLifecycleId) invitationSelection = null
                        rememberExit(
                            when (state?.phase) {
                                "ENDED" -> "会议已结束。"
                                "EXPIRED" -> "会议已到期。"
                                else -> "会议授权已失效或已被移出，请重新核验入会资格。"
                            }
                        )
                        lifecycleId = null
                        lifecycleRequest++
                        requestExit(microphoneAlreadyAttempted = false, shareAlreadyAttempted = false)
                        if (media == null && snapshot.phase != MeetingPhase.CLEANUP_BLOCKED) {
                            snapshot = snapshot.copy(phase = MeetingPhase.HOME)
                        }
                        lifecycleMessage = when (state?.phase) {
                            "ENDED" -> "会议已结束。"
                            "EXPIRED" -> "会议已到期。"
                            else -> "当前会议成员授权无法确认，已发起停止本机媒体。"
                        }
                        after?.invoke(false)
                        return@dispatch
                    }
                    // The network notice is cleared only if no renewal problem is pending.
                    // Otherwise it is replaced by the renewal notice, so that warning stays
                    // visible.
                    if (snapshot.feedback == LIFECYCLE_RETRY_MESSAGE) {
                        snapshot = snapshot.copy(
                            feedback = if (!renewalUncertain && renewalRetryCount <= 0) null
                            else RENEWAL_RETRY_MESSAGE
                        )
                    }
                    if (lifecycleMessage == "网络暂不可用，正在重新核验会议状态。") {
                        lifecycleMessage = ""
                    }
                    val member = state?.members
                        ?.singleOrNull { it.principalId == expectedSession.principalId }
                    // Permissions are recomputed only during a media round. The microphone needs
                    // the original grant, the lifecycle member and planning controls that do not
                    // deny it. For example, a grant of true, a member of true and controls denying
                    // gives false, and capture stops.
                    if (media != null) {
                        mayMic = if (grantedMic && member != null && member.mayUseMicrophone) {
                            planningSnapshot.controls
                                ?.takeIf { it.meetingId == expectedLifecycleId }
                                ?.members
                                ?.singleOrNull { it.principalId == expectedSession.principalId }
                                ?.mayUseMicrophone != false
                        } else {
                            false
                        }
                        mayShare = grantedShare && member != null && member.mayShareScreen
                        snapshot = snapshot.copy(mayUseMicrophone = mayMic, mayShareScreen = mayShare)
                        if (!mayMic) stopMicrophone()
                        if (!mayShare) stopSharing()
                    }
                    // Management data and remote share reconciliation follow every valid refresh,
                    // so roster changes reach both.
                    planning?.refreshManagement(expectedLifecycleId)
                    reconcileRemoteShares()
                    after?.invoke(true)
                }
            }
        }
        try {
            lifecycleTransport.stateResult(expectedSession, expectedLifecycleId, callback)
        } catch (_: Exception) {
            callback(MeetingLifecycleResult.Unavailable)
        }
    }

    fun endMeeting() {
        changeMeetingLifecycle(null)
    }

    fun removeMeetingMember(principal: String) {
        changeMeetingLifecycle(principal)
    }

    // Host-only end or remove. The caller's state must be active and not busy. For removal, the
    // target must not be the caller and must be exactly an active MEMBER, so hosts and inactive
    // members are refused without a request.
    private fun changeMeetingLifecycle(member: String?) {
        val expectedSession = session ?: return
        val expectedLifecycleId = lifecycleId ?: return
        val state = lifecycleState ?: return
        if (!alive() || lifecycleBusy || state.role != "HOST" || state.phase != "ACTIVE") return
        if (member != null) {
            if (member == expectedSession.principalId) return
            if (state.members.none {
                    it.principalId == member && it.role == "MEMBER" && it.state == "ACTIVE"
                }
            ) return
        }
        val expectedGeneration = generation
        val request = ++lifecycleRequest
        // Ending stops local media at once, before the server replies. The user leaves the room
        // even if the end request later fails.
        if (member == null) {
            if (invitationSelection?.first == expectedLifecycleId) invitationSelection = null
            requestExit(microphoneAlreadyAttempted = false, shareAlreadyAttempted = false)
            if (media == null && snapshot.phase != MeetingPhase.CLEANUP_BLOCKED) {
                snapshot = snapshot.copy(phase = MeetingPhase.HOME)
            }
        }
        lifecycleBusy = true
        lifecycleMessage = if (member == null) "已发起停止本机媒体，正在结束会议…" else "正在更新成员…"
        val callback: (Boolean) -> Unit = { success ->
            dispatch {
                if (expectedGeneration != generation || expectedSession !== session ||
                    expectedLifecycleId != lifecycleId || request != lifecycleRequest || !alive()
                ) return@dispatch
                lifecycleBusy = false
                // Only a confirmed end marks the state ENDED locally. Every other outcome shows a
                // message and refreshes from the server to learn the actual state.
                if (member == null && success) {
                    lifecycleState = state.copy(phase = "ENDED")
                    lifecycleId = null
                    lifecycleMessage = "会议已结束。"
                } else {
                    lifecycleMessage = when {
                        success -> "成员已移除。"
                        member == null -> "已发起停止本机媒体，服务器结束结果未确认。"
                        else -> "移除结果未确认，请刷新成员状态。"
                    }
                    refreshMeetingLifecycle()
                }
            }
        }
        try {
            if (member == null) {
                lifecycleTransport.end(expectedSession, expectedLifecycleId, callback)
            } else {
                lifecycleTransport.remove(expectedSession, expectedLifecycleId, member, callback)
            }
        } catch (_: Exception) {
            callback(false)
        }
    }

    val creationSnapshot: MeetingCreationSnapshot
        get() = creator?.snapshot ?: MeetingCreationSnapshot()

    // With planning present its form replaces the creation dialog, and the creator is opened only
    // without planning.
    fun openCreate() {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        clearLifecycle()
        invalidateGrant()
        snapshot = snapshot.copy(phase = MeetingPhase.HOME)
        if (planning != null) {
            creator?.hide()
            planning.openForm()
            return
        }
        creator?.open()
    }

    // quickStart's locator goes straight into the join path with automaticJoin set, so a
    // successful lookup enters the room without a prejoin step.
    fun quickCreate() {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        openCreate()
        planning?.quickStart { locator ->
            openJoin()
            edit(locator)
            lookupAndJoin()
        }
    }

    fun submitCreate(title: String, peers: List<String>) {
        if (!alive() || media != null) return
        creator?.submit(title, peers)
    }

    fun reconcileCreate() {
        if (!alive() || media != null) return
        creator?.reconcile()
    }

    // Works only after creation reports CREATED with a locator. It stops at lookup, so the user
    // still confirms the join from prejoin.
    fun continueCreatedMeeting() {
        val creation = creationSnapshot
        val locator = creation.locator
        if (creation.phase != MeetingCreationPhase.CREATED || locator == null) return
        creator?.hide()
        openJoin()
        edit(locator)
        lookup()
    }

    val joiningAutomatically: Boolean
        get() = automaticJoin

    // True only when not cleared and a session exists whose LocalContactsClient reports usable. A
    // null session gives false.
    private fun alive(): Boolean = !closed && session?.let { LocalContactsClient(it).isUsable() } == true

    // Besides answering, this ends a media round whose authorization has lapsed. Callers should
    // expect it to call abnormalExit. It returns true only in the room with no exit pending.
    private fun authorizedMedia(): Boolean {
        if (alive() && now() < expires) {
            return snapshot.phase == MeetingPhase.ROOM && !exitRequested
        }
        if (media != null) {
            abnormalExit("会议授权已到期，请重新加入。")
        }
        return false
    }

    private fun usableMedia(): Boolean = foreground && authorizedMedia()

    // Checks a lease against its grant. The identity and permission fields must match, the
    // versions must be positive, and the lease must expire in the future, no later than the grant
    // and at most 30 seconds ahead, with renewAfter strictly between now and expiry. For example,
    // at now 100000 an expiry of 125000 with renewAfter 115000 passes, and an expiry of 140000
    // fails.
    private fun validLease(
        expectedGrant: MeetingGrant,
        expectedLease: MeetingLease
    ): Boolean {
        return expectedLease.meetingId == expectedGrant.meetingId &&
            expectedLease.sdkAppId == expectedGrant.sdkAppId &&
            expectedLease.roomId == expectedGrant.roomId &&
            expectedLease.mediaUserId == expectedGrant.mediaUserId &&
            expectedLease.mayUseMicrophone == expectedGrant.mayUseMicrophone &&
            expectedLease.mayShareScreen == expectedGrant.mayShareScreen &&
            expectedLease.leaseVersion > 0 &&
            expectedLease.revision > 0 &&
            expectedLease.leaseExpiresAtMillis > now() &&
            expectedLease.leaseExpiresAtMillis <= expectedGrant.expiresAtMillis &&
            expectedLease.leaseExpiresAtMillis - now() <= 30_000L &&
            expectedLease.renewAfterMillis > now() &&
            expectedLease.renewAfterMillis < expectedLease.leaseExpiresAtMillis
    }

    // Bumping renewalRequest makes any in-flight renewal reply stale. Clearing activeLease stops
    // scheduleRenewal from arming again.
    private fun cancelRenewal() {
        renewalRequest++
        renewalPending = false
        renewalRetryCount = 0
        renewalUncertain = false
        renewalTask?.let(expiryHandler::removeCallbacks)
        renewalTask = null
        activeLease = null
    }

    // Queues one renewal at the lease's renewAfter time, with at least 1 ms delay. Nothing is
    // queued without a lease, once an exit started, after the round changed, or while renewal is
    // uncertain.
    private fun scheduleRenewal(expectedMediaId: Long) {
        renewalTask?.let(expiryHandler::removeCallbacks)
        val lease = activeLease ?: return
        if (media == null || exitRequested || expectedMediaId != mediaId || renewalUncertain) return
        val task = Runnable { renewCurrent(expectedMediaId) }
        renewalTask = task
        expiryHandler.postDelayed(task, (lease.renewAfterMillis - now()).coerceAtLeast(1L))
    }

    // Asks the provider to renew the current lease. The reply must come back as an exact
    // continuation: same lease id and scope, version plus one, later expiry. Only then is it
    // handed to the media and adopted.
    private fun renewCurrent(expectedMediaId: Long) {
        val expectedSession = session ?: return
        val expectedMedia = media ?: return
        val currentLease = activeLease ?: return
        if (renewalPending || renewalUncertain || expectedMediaId != mediaId ||
            snapshot.phase != MeetingPhase.ROOM || exitRequested
        ) return
        // A session that is no longer usable or already expired is ended instead of renewed.
        if (!alive() || now() >= expires) {
            abnormalExit("会议授权已到期，请重新加入。")
            return
        }
        renewalPending = true
        val expectedGeneration = generation
        val expectedRenewal = ++renewalRequest
        val callback: (MeetingLookup) -> Unit = { result ->
            dispatch {
                val resultGrant = (result as? MeetingLookup.Allowed)?.grant
                // Stale replies release any grant they carry, since no one else will use it.
                if (!renewalPending || expectedRenewal != renewalRequest ||
                    expectedMediaId != mediaId ||
                    expectedGeneration != generation || expectedSession !== session ||
                    expectedMedia !== media || exitRequested ||
                    snapshot.phase != MeetingPhase.ROOM
                ) {
                    resultGrant?.discard()
                    return@dispatch
                }
                renewalPending = false
                // Network errors while still within the old lease are retried at most three times
                // when the provider marks them safe, each after min(2000, remaining) ms. For
                // example, 1500 ms left gives a 1500 ms wait. Otherwise renewal stops as
                // uncertain, and the expiry timer ends the room later.
                if (result is MeetingLookup.Rejected &&
                    result.reason == MeetingPhase.NETWORK_ERROR && alive() && now() < expires
                ) {
                    snapshot = snapshot.copy(feedback = RENEWAL_RETRY_MESSAGE)
                    if (result.retrySafe && renewalRetryCount < 3) {
                        renewalRetryCount++
                        renewalTask?.let(expiryHandler::removeCallbacks)
                        val retry = Runnable { renewCurrent(expectedMediaId) }
                        renewalTask = retry
                        expiryHandler.postDelayed(retry, minOf(2000L, expires - now()))
                    } else {
                        renewalUncertain = true
                    }
                    return@dispatch
                }
                try {
                    val next = resultGrant?.lease
                    // The renewed lease must continue the current one exactly, one version later.
                    val continuous = next != null &&
                        next.leaseId == currentLease.leaseId &&
                        next.locator == currentLease.locator &&
                        next.leaseVersion == currentLease.leaseVersion + 1L &&
                        next.authVersion == currentLease.authVersion &&
                        next.sessionNonce == currentLease.sessionNonce &&
                        next.meetingId == currentLease.meetingId &&
                        next.sdkAppId == currentLease.sdkAppId &&
                        next.roomId == currentLease.roomId &&
                        next.mediaUserId == currentLease.mediaUserId &&
                        next.mayUseMicrophone == currentLease.mayUseMicrophone &&
                        next.mayShareScreen == currentLease.mayShareScreen &&
                        next.revision >= currentLease.revision &&
                        next.leaseExpiresAtMillis > currentLease.leaseExpiresAtMillis
                    // The media's renew must also return true. Any failed check, including the
                    // media refusing, ends the room rather than keeping an unconfirmed lease.
                    if (!alive() || now() >= expires || resultGrant == null ||
                        next == null || !resultGrant.validFor(expectedSession, now(), provider.simulated) ||
                        !continuous || !validLease(resultGrant, next) || !expectedMedia.renew(resultGrant)
                    ) {
                        abnormalExit("会议授权续期未通过，请重新核验入会资格。")
                        return@dispatch
                    }
                    // renew is an outside call, so ownership and authorization are checked again
                    // before the new lease is adopted.
                    if (expectedRenewal != renewalRequest || expectedMedia !== media ||
                        expectedSession !== session || exitRequested || !alive() ||
                        now() >= expires
                    ) return@dispatch
                    renewalRetryCount = 0
                    renewalUncertain = false
                    if (snapshot.feedback == RENEWAL_RETRY_MESSAGE) {
                        snapshot = snapshot.copy(feedback = null)
                    }
                    activeLease = next
                    expires = next.leaseExpiresAtMillis
                    // Rescheduling expiry also re-arms the lifecycle poll and the next renewal
                    // from the new lease.
                    scheduleExpiry(expectedMediaId)
                    // A raised revision means the roster may have changed, so remote shares are
                    // dropped and the lifecycle is fetched again.
                    if (next.revision != currentLease.revision) {
                        retireRemoteShares()
                        refreshMeetingLifecycle()
                    }
                } catch (_: Exception) {
                    abnormalExit("会议授权更新失败，请重新加入。")
                } finally {
                    // The grant is released on every path once its lease has been read.
                    resultGrant?.discard()
                }
            }
        }
        try {
            provider.renew(expectedSession, currentLease, callback)
        } catch (_: Exception) {
            // A synchronous provider throw is treated as a network error, so it follows the
            // bounded retry path.
            callback(MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR))
        }
    }

    fun canAttach(login: LocalRequestSession): Boolean = !closed && media == null &&
        snapshot.phase != MeetingPhase.CLEANUP_BLOCKED &&
        LocalContactsClient(login).isUsable()

    // check() throws IllegalStateException when attach is not allowed. generation is bumped before
    // the new session is stored, so callbacks from the old login fail their generation check.
    fun attachAuthenticated(login: LocalRequestSession) {
        check(canAttach(login))
        clearLifecycle()
        invalidateGrant()
        invitationSelection = null
        invitationCreatedSeen = null
        generation++
        session = login
        creator?.attach(login)
        planning?.attach(login)
        snapshot = MeetingSnapshot(
            principalId = login.principalId,
            simulated = provider.simulated
        )
        visible = false
    }

    // Also cancels the lifecycle poll, since the poll is tied to the same media round as the
    // expiry timer.
    private fun cancelExpiry() {
        expiryTask?.let(expiryHandler::removeCallbacks)
        expiryTask = null
        lifecyclePollTask?.let(expiryHandler::removeCallbacks)
        lifecyclePollTask = null
    }

    // Polls the lifecycle five seconds later while a media round with a lifecycle id runs. The
    // next poll is queued from the refresh's after callback whether or not the state was valid, as
    // long as the same round is still active.
    private fun scheduleLifecyclePoll(expectedMediaId: Long) {
        lifecyclePollTask?.let(expiryHandler::removeCallbacks)
        if (lifecycleId == null || media == null || exitRequested ||
            expectedMediaId != mediaId
        ) return
        val task = Runnable {
            if (expectedMediaId == mediaId && media != null && !exitRequested && lifecycleId != null) {
                refreshMeetingLifecycle {
                    if (expectedMediaId == mediaId && media != null && !exitRequested) {
                        scheduleLifecyclePoll(expectedMediaId)
                    }
                }
            }
        }
        lifecyclePollTask = task
        expiryHandler.postDelayed(task, 5_000L)
    }

    // Arms a timer for the remaining lease time, at least 1 ms. When it fires early, for example
    // after a renewal moved expires, it re-arms instead of exiting. It also restarts the poll and
    // the renewal for this round.
    private fun scheduleExpiry(expectedMediaId: Long) {
        cancelExpiry()
        val task = Runnable {
            if (expectedMediaId == mediaId && media != null && !exitRequested) {
                if (!alive() || now() >= expires) {
                    abnormalExit("会议授权已到期，请重新加入。")
                } else {
                    scheduleExpiry(expectedMediaId)
                }
            }
        }
        expiryTask = task
        expiryHandler.postDelayed(task, (expires - now()).coerceAtLeast(1L))
        scheduleLifecyclePoll(expectedMediaId)
        scheduleRenewal(expectedMediaId)
    }

    fun show() {
        if (alive()) visible = true
    }

    // Resets to an empty input phase and clears the previous code, feedback and exit details. It
    // is refused during media or blocked cleanup.
    fun openJoin() {
        if (alive() && media == null && snapshot.phase != MeetingPhase.CLEANUP_BLOCKED) {
            automaticJoin = false
            clearLifecycle()
            creator?.hide()
            planning?.hide()
            invalidateGrant()
            snapshot = snapshot.copy(
                phase = MeetingPhase.INPUT,
                code = null,
                feedback = null,
                exitReason = null,
                exitCode = null,
                rejoinLocator = null
            )
        }
    }

    // Every edit invalidates admission, lifecycle and grant, so a result for an older identifier
    // cannot complete the join.
    fun edit(value: String) {
        if (alive() && media == null && snapshot.phase != MeetingPhase.CLEANUP_BLOCKED) {
            automaticJoin = false
            clearLifecycle()
            planning?.invalidateAdmission()
            invalidateGrant()
            snapshot = snapshot.copy(phase = MeetingPhase.INPUT, input = value, code = null)
        }
    }

    // From prejoin this joins directly unless a lifecycle request is in flight. Otherwise it runs
    // lookup, and the automaticJoin flag makes a successful lookup continue into joinCurrent.
    fun lookupAndJoin() {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        automaticJoin = true
        if (snapshot.phase == MeetingPhase.PREJOIN) {
            if (!lifecycleBusy) join()
        } else {
            lookup()
        }
    }

    // Available only on HOME with no media and a recorded rejoin locator, which rememberExit sets.
    fun retryLastMeeting() {
        val locator = snapshot.rejoinLocator ?: return
        if (!alive() || media != null || snapshot.phase != MeetingPhase.HOME) return
        openJoin()
        edit(locator)
        lookupAndJoin()
    }

    // Normalizes the input, then verifies it. Without planning it goes straight to lookupGranted.
    // With planning it first asks admission, and only "ADMITTED" continues to the provider lookup.
    fun lookup() {
        if (alive() && media == null &&
            snapshot.phase !in setOf(
                MeetingPhase.VERIFYING,
                MeetingPhase.PREJOIN,
                MeetingPhase.CLEANUP_BLOCKED
            )
        ) {
            val normalized = normalizeMeetingIdentifier(snapshot.input)
            if (normalized != snapshot.input) snapshot = snapshot.copy(input = normalized)
        }
        val planningModule = planning ?: return lookupGranted()
        val expectedSession = session ?: return
        if (!alive() || media != null ||
            snapshot.phase in setOf(
                MeetingPhase.VERIFYING,
                MeetingPhase.PREJOIN,
                MeetingPhase.CLEANUP_BLOCKED
            )
        ) return
        // Blank input ends in EMPTY without any request.
        if (snapshot.input.isBlank()) {
            snapshot = snapshot.copy(phase = MeetingPhase.EMPTY)
            return
        }
        invalidateGrant()
        val expectedLookup = lookupId
        val expectedGeneration = generation
        val expectedIdentifier = snapshot.input
        snapshot = snapshot.copy(phase = MeetingPhase.VERIFYING)
        planningModule.admission(expectedIdentifier) { result ->
            if (!alive() || expectedSession !== session || expectedGeneration != generation ||
                expectedLookup != lookupId || snapshot.phase != MeetingPhase.VERIFYING
            ) return@admission
            // "WAITING" and "NOT_STARTED" return to INPUT so the user can try again, and unknown
            // or missing statuses count as network errors.
            val phase = when (result?.status) {
                "ADMITTED" -> MeetingPhase.INPUT
                "WAITING" -> MeetingPhase.INPUT
                "REJECTED" -> MeetingPhase.NO_ACCESS
                "ENDED" -> MeetingPhase.ENDED
                "NO_ACCESS" -> MeetingPhase.NO_ACCESS
                "NOT_STARTED" -> MeetingPhase.INPUT
                null -> MeetingPhase.NETWORK_ERROR
                else -> MeetingPhase.NETWORK_ERROR
            }
            // The phase must leave VERIFYING before lookupGranted, which refuses to start while
            // VERIFYING.
            snapshot = snapshot.copy(phase = phase)
            if (result?.status == "ADMITTED") {
                planningModule.refreshManagement(expectedIdentifier)
                lookupGranted()
            }
        }
    }

    // Sends the identifier to the provider. A valid grant moves the user to prejoin with its
    // title, meeting id and permissions. A grant that is invalid for this session is released and
    // shown as rejected.
    private fun lookupGranted() {
        val expectedSession = session ?: return
        if (!alive() || media != null ||
            snapshot.phase in setOf(
                MeetingPhase.VERIFYING,
                MeetingPhase.PREJOIN,
                MeetingPhase.CLEANUP_BLOCKED
            )
        ) return
        invalidateGrant()
        if (snapshot.input.isBlank()) {
            snapshot = snapshot.copy(phase = MeetingPhase.EMPTY)
            return
        }
        clearLifecycle()
        val request = ++lookupId
        val expectedGeneration = generation
        val expectedIdentifier = snapshot.input
        snapshot = snapshot.copy(phase = MeetingPhase.VERIFYING)
        try {
            provider.lookup(expectedSession, expectedIdentifier) { result ->
                dispatch {
                    // Stale results release their grant unless it is the one already held, which
                    // invalidateGrant releases instead.
                    if (!alive() || expectedGeneration != generation || request != lookupId ||
                        expectedSession !== session ||
                        snapshot.phase != MeetingPhase.VERIFYING
                    ) {
                        (result as? MeetingLookup.Allowed)?.grant
                            ?.takeIf { it !== grant }
                            ?.discard()
                        return@dispatch
                    }
                    when (result) {
                        is MeetingLookup.Allowed -> {
                            if (result.grant.validFor(expectedSession, now(), provider.simulated)) {
                                grant = result.grant
                                // Marks the current creation locator as seen, so invitationMeeting
                                // keeps this meeting rather than switching back to the created
                                // one.
                                invitationCreatedSeen = creationSnapshot.locator
                                invitationSelection = result.grant.meetingId to result.grant.title
                                snapshot = snapshot.copy(
                                    phase = MeetingPhase.PREJOIN,
                                    title = result.grant.title,
                                    meetingId = result.grant.meetingId,
                                    microphone = MicrophoneState.OFF,
                                    mayUseMicrophone = result.grant.mayUseMicrophone,
                                    mayShareScreen = result.grant.mayShareScreen
                                )
                                // Grants with lifecycleVersion 1 need a valid lifecycle state
                                // before joining, so an automatic join waits for that refresh to
                                // succeed.
                                if (result.grant.lifecycleVersion == 1) {
                                    lifecycleId = result.grant.meetingId
                                    refreshMeetingLifecycle { valid ->
                                        if (valid && automaticJoin) joinCurrent()
                                    }
                                } else if (automaticJoin) {
                                    joinCurrent()
                                }
                            } else {
                                result.grant.discard()
                                snapshot = snapshot.copy(phase = MeetingPhase.GRANT_REJECTED)
                            }
                        }
                        is MeetingLookup.Rejected -> snapshot = snapshot.copy(
                            phase = when (result.reason) {
                                // Only these reasons are shown as themselves. Any other rejection
                                // reason is shown as a network error.
                                MeetingPhase.NOT_CONFIGURED,
                                MeetingPhase.NOT_FOUND,
                                MeetingPhase.NO_ACCESS,
                                MeetingPhase.ENDED,
                                MeetingPhase.NETWORK_ERROR,
                                -> result.reason
                                else -> MeetingPhase.NETWORK_ERROR
                            }
                        )
                    }
                }
            }
        } catch (_: Exception) {
            // A synchronous provider throw ends verification as a network error, but only if this
            // lookup is still current.
            if (request == lookupId && snapshot.phase == MeetingPhase.VERIFYING) {
                snapshot = snapshot.copy(phase = MeetingPhase.NETWORK_ERROR)
            }
        }
    }

    // With a tracked lifecycle, the state is refreshed first and joinCurrent runs only if it is
    // still valid. While a refresh is in flight the call is ignored.
    fun join() {
        if (lifecycleId != null) {
            if (lifecycleBusy) return
            refreshMeetingLifecycle { valid -> if (valid) joinCurrent() }
            return
        }
        joinCurrent()
    }

    // Consumes the held grant to start a media round. It checks the grant and lease, sets the
    // permissions and expiry, creates the media and enters it. The grant is released in the
    // finally block whether entry starts or throws.
    private fun joinCurrent() {
        if (!alive() || media != null || snapshot.phase != MeetingPhase.PREJOIN || !foreground) return
        val valid = grant ?: return
        automaticJoin = false
        if (!valid.validFor(session, now(), provider.simulated)) {
            invalidateGrant()
            snapshot = snapshot.copy(phase = MeetingPhase.GRANT_REJECTED)
            return
        }
        val initialLease = valid.lease
        if (initialLease != null && !validLease(valid, initialLease)) {
            invalidateGrant()
            snapshot = snapshot.copy(phase = MeetingPhase.GRANT_REJECTED)
            return
        }
        // The new mediaId is captured by every event callback and timer of this round.
        val request = ++mediaId
        val expectedGeneration = generation
        activeLease = valid.lease
        expires = valid.lease?.leaseExpiresAtMillis ?: valid.expiresAtMillis
        val activeLifecycle = lifecycleState?.takeIf { it.meetingId == valid.meetingId }
        val localLifecycle = activeLifecycle?.members
            ?.singleOrNull { it.principalId == session?.principalId }
        val activeControls = planningSnapshot.controls
            ?.takeIf { it.meetingId == valid.meetingId }
        val localControls = activeControls?.members
            ?.singleOrNull { it.principalId == session?.principalId }
        grantedMic = valid.mayUseMicrophone
        grantedShare = valid.mayShareScreen
        // Planning controls and the lifecycle roster can only narrow the grant. For example, a
        // grant of true, a lifecycle member with mayUseMicrophone false and no controls gives
        // false. Share ignores planning controls.
        mayMic = valid.mayUseMicrophone &&
            localLifecycle?.mayUseMicrophone != false &&
            localControls?.mayUseMicrophone != false
        mayShare = valid.mayShareScreen &&
            localLifecycle?.mayShareScreen != false
        exitRequested = false
        localMediaCleanup = null
        remoteConnected = true
        // The local media identity is recorded for remoteIdentityContextValid. It must match the
        // roster for remote shares to work.
        localMediaUserId = valid.mediaUserId
        localMediaSdkAppId = valid.sdkAppId
        localMediaRoomId = valid.roomId
        remoteShares = RemoteShareSnapshot()
        snapshot = snapshot.copy(
            phase = MeetingPhase.ENTERING,
            microphone = MicrophoneState.OFF,
            share = ShareState.OFF,
            mayUseMicrophone = mayMic,
            mayShareScreen = mayShare,
            feedback = null,
            firstMediaFailure = null
        )
        screenShare.retire()
        try {
            val newMedia = mediaFactory()
            // media is assigned before scheduling, because scheduleLifecyclePoll and
            // scheduleRenewal do nothing while media is null.
            media = newMedia
            scheduleExpiry(request)
            armJoinDeadline(request)
            newMedia.enter(
                valid,
                object : MeetingMedia.Events {
                // Levels are clamped to 0..100, and traffic below is clamped to at least 0, before
                // they reach the UI.
                override fun audioLevel(level: Int) = dispatch {
                    if (request == mediaId && !exitRequested && snapshot.phase == MeetingPhase.ROOM) {
                        snapshot = snapshot.copy(localAudioLevel = level.coerceIn(0, 100))
                    }
                }

                override fun audioTraffic(sentKbps: Int, receivedKbps: Int) = dispatch {
                    if (request == mediaId && !exitRequested && snapshot.phase == MeetingPhase.ROOM) {
                        snapshot = snapshot.copy(
                            sentAudioKbps = sentKbps.coerceAtLeast(0),
                            receivedAudioKbps = receivedKbps.coerceAtLeast(0)
                        )
                    }
                }

                // result above 0 means entered, 0 means unknown, and below 0 is an error code. A
                // late success for an expired, replaced or exiting round leaves instead of
                // entering.
                override fun entered(result: Long) = dispatch {
                    if (request != mediaId || media == null) return@dispatch
                    if (expectedGeneration != generation || !alive() || now() >= expires ||
                        exitRequested) {
                        leave()
                        return@dispatch
                    }
                    // A late SDK callback must not resurrect a room
                    // after requestExit has entered EXITING.
                    if (snapshot.phase != MeetingPhase.ENTERING) return@dispatch
                    when {
                        result > 0 -> {
                            cancelJoinDeadline()
                            snapshot = snapshot.copy(phase = MeetingPhase.ROOM)
                            // Renewal is scheduled again here because scheduleRenewal needs no
                            // pending exit and the current round, both checked when the room
                            // opens.
                            scheduleRenewal(request)
                            if (lifecycleId != null) reconcileRemoteShares()
                        }
                        result == 0L -> snapshot = snapshot.copy(phase = MeetingPhase.ENTER_UNKNOWN)
                        else -> {
                            val code = result.toInt()
                            snapshot = snapshot.copy(code = code)
                            abnormalExit("无法连接会议，请检查网络后重新加入。", code)
                        }
                    }
                }

                override fun exited(reason: Int) = dispatch {
                    if (request != mediaId || media == null) return@dispatch
                    // A reason is recorded only for exits this client did not start. 1 and 2 get
                    // specific messages, and any other value gets the generic disconnect message.
                    if (!exitRequested) {
                        rememberExit(
                            when (reason) {
                                1 -> "已被移出会议，请重新核验入会资格。"
                                2 -> "会议已结束。"
                                else -> "会议连接已中断，请重新加入。"
                            },
                            reason
                        )
                    }
                    // Full teardown of the round: every timer, share and remote state is released,
                    // then mediaId, shareId and microphoneId are bumped so callbacks still queued
                    // for this round are ignored.
                    cancelJoinDeadline()
                    cancelShareDeadline()
                    screenShare.retire()
                    cancelExpiry()
                    cancelRenewal()
                    retireRemoteShares()
                    remoteView = null
                    localMediaUserId = ""
                    remoteShares = RemoteShareSnapshot()
                    localMediaCleanup = "CONFIRMED"
                    media = null
                    mediaId++
                    exitRequested = false
                    shareId++
                    microphoneId++
                    invalidateGrant()
                    expires = 0L
                    mayMic = false
                    mayShare = false
                    grantedMic = false
                    grantedShare = false
                    // The snapshot is rebuilt from scratch, carrying over only the exit details
                    // and the first media failure. code prefers the recorded exit code over
                    // the SDK reason.
                    snapshot = MeetingSnapshot(
                        principalId = session?.principalId,
                        simulated = provider.simulated,
                        code = snapshot.exitCode ?: reason,
                        exitReason = snapshot.exitReason,
                        exitCode = snapshot.exitCode,
                        rejoinLocator = snapshot.rejoinLocator,
                        firstMediaFailure = snapshot.firstMediaFailure
                    )
                }

                // Marks the connection lost, updates the share state and drops remote shares.
                // remoteReady and reconcile then stay off until recovery.
                override fun connectionLost() = dispatch {
                    if (request != mediaId || media == null || exitRequested) return@dispatch
                    remoteConnected = false
                    screenShare.connection(false)
                    snapshot = snapshot.copy(
                        share = screenShare.state,
                        feedback = LIFECYCLE_RETRY_MESSAGE
                    )
                    retireRemoteShares("DISCONNECTED")
                }

                // On recovery the lifecycle is checked first, and remote share observation is
                // registered again only when it is still valid.
                override fun connectionRecovered() = dispatch {
                    if (request != mediaId || expectedGeneration != generation ||
                        media == null || exitRequested || !authorizedMedia()
                    ) return@dispatch
                    remoteConnected = true
                    screenShare.connection(true)
                    snapshot = snapshot.copy(share = screenShare.state)
                    if (snapshot.feedback == LIFECYCLE_RETRY_MESSAGE) {
                        snapshot = snapshot.copy(feedback = null)
                    }
                    if (lifecycleId != null) {
                        refreshMeetingLifecycle { valid ->
                            if (valid) reconcileRemoteShares()
                        }
                    }
                }

                override fun error(code: Int) = error(code, null)

                override fun error(code: Int, message: String?) = dispatch {
                    if (request != mediaId || media == null) return@dispatch
                    val first = snapshot.firstMediaFailure
                    // The first failure is kept for diagnosis. It is replaced only when the same
                    // code arrives again with a detail to add to an empty one.
                    val failure = if (first == null || first.code == code && first.detail.isEmpty()) {
                        MediaFailureRecord.create(code, snapshot.phase.name, message)
                    } else {
                        first
                    }
                    snapshot = snapshot.copy(code = code, firstMediaFailure = failure)
                    // During an exit the failure is recorded but not acted on, so a stop error
                    // does not start a second exit.
                    if (exitRequested) return@dispatch
                    handleMediaError(code)
                }
            })
        } catch (_: Exception) {
            rememberExit("会议设备初始化失败，请退出后重新尝试。")
            if (media != null) {
                snapshot = snapshot.copy(phase = MeetingPhase.CLEANUP_BLOCKED)
                leave()
                return
            }
            cancelJoinDeadline()
            cancelExpiry()
            cancelRenewal()
            expires = 0L
            snapshot = snapshot.copy(phase = MeetingPhase.HOME)
        } finally {
            valid.discard()
            grant = null
        }
    }

    // The first reason wins until the snapshot is rebuilt. The rejoin locator is the typed input,
    // or else the meeting id, and null when both are blank.
    private fun rememberExit(reason: String, code: Int? = null) {
        if (snapshot.exitReason != null || session == null) return
        val actionLocator = snapshot.input
            .takeIf(String::isNotBlank)
            ?: snapshot.meetingId.takeIf(String::isNotBlank)
        snapshot = snapshot.copy(exitReason = reason, exitCode = code, rejoinLocator = actionLocator)
    }

    private fun abnormalExit(reason: String, code: Int? = null) {
        rememberExit(reason, code)
        leave()
    }

    // Routes a media error by the scope MeetingFailurePolicy assigns. Room-wide and
    // unknown-during-entry errors end the room, microphone and screen errors stop just that
    // capture, and a capture stop that cannot be confirmed forces an exit.
    private fun handleMediaError(code: Int) {
        when (MeetingFailurePolicy.scope(code)) {
            MediaFailureScope.ROOM -> abnormalExit(
                if (code == -80002) "会议后台音频服务已停止，请返回应用后重新加入。"
                else "会议连接失败（$code），请检查网络或入会资格后重试。",
                code
            )
            MediaFailureScope.MICROPHONE -> {
                snapshot = snapshot.copy(
                    feedback = when (code) {
                        -1317 -> "麦克风权限不可用，请在系统设置中允许后重新开启。"
                        -1319 -> "麦克风被其他应用占用，请稍后重新开启。"
                        -80001 -> "麦克风已停止，请重新开启。"
                        else -> "麦克风启动失败，请检查设备后重新开启。"
                    }
                )
                // Skipped when a stop is already in progress, so a failed stop does not start
                // another.
                if (snapshot.microphone != MicrophoneState.STOPPING) {
                    stopMicrophone()
                }
            }
            MediaFailureScope.PLAYBACK -> snapshot = snapshot.copy(
                feedback = "扬声器暂不可用，请检查音量和音频设备。"
            )
            MediaFailureScope.SCREEN -> {
                snapshot = snapshot.copy(
                    feedback = when (code) {
                        -7001 -> "屏幕共享已被系统停止，可重新发起共享。"
                        -102016 -> "其他成员正在共享，请稍后重试。"
                        -102015 -> "当前无共享权限，请联系主持人。"
                        else -> "屏幕共享未能启动，请重新授权后重试。"
                    }
                )
                stopSharing()
            }
            MediaFailureScope.UNSAFE_CAPTURE_STOP -> {
                rememberExit("麦克风停止状态无法确认，正在退出会议。", code)
                requestExit(microphoneAlreadyAttempted = true, shareAlreadyAttempted = false)
            }
            MediaFailureScope.UNKNOWN -> {
                // While entering, an unexplained error ends the attempt. In the room it only shows
                // feedback.
                if (snapshot.phase in setOf(MeetingPhase.ENTERING, MeetingPhase.ENTER_UNKNOWN)) {
                    abnormalExit("连接会议失败（$code），请稍后重试。", code)
                } else {
                    snapshot = snapshot.copy(
                        feedback = "会议功能暂时异常（$code），可重试该操作；若持续异常请重新加入。"
                    )
                }
            }
        }
    }

    // Toggles the microphone. An unverified request is stopped, a pending permission prompt is
    // left alone, and otherwise permission is requested and capture started. The caller supplies
    // the permission prompt, and its answer is applied only if the request and session are still
    // current.
    fun microphone(requestPermission: ((Boolean) -> Unit) -> Unit) {
        if (!usableMedia()) return
        if (!mayMic) {
            snapshot = snapshot.copy(feedback = "当前无麦克风权限，请联系主持人。")
            return
        }
        if (snapshot.microphone == MicrophoneState.PERMISSION_PENDING) return
        if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED) {
            stopMicrophone()
            return
        }
        // Bumping microphoneId makes an earlier permission answer stale.
        val request = ++microphoneId
        val expectedGeneration = generation
        snapshot = snapshot.copy(microphone = MicrophoneState.PERMISSION_PENDING)
        try {
            requestPermission { granted ->
                dispatch {
                    if (request == microphoneId && expectedGeneration == generation &&
                        usableMedia()
                    ) {
                        if (!granted) {
                            snapshot = snapshot.copy(
                                microphone = MicrophoneState.DENIED,
                                feedback = "未获得麦克风权限，仍可留在会议中。"
                            )
                        } else {
                            snapshot = snapshot.copy(
                                microphone = MicrophoneState.REQUESTED_UNVERIFIED,
                                feedback = null
                            )
                            try {
                                media?.startMicrophone()
                            } catch (_: Exception) {
                                // A start that throws goes through the same error policy under a
                                // fixed code.
                                handleMediaError(-1302)
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
            stopMicrophone()
        }
    }

    // Stops capture outside an exit, where requestExit does the stopping itself. Bumping
    // microphoneId cancels any pending permission answer either way. A stop that throws cannot be
    // trusted, so the room is left.
    private fun stopMicrophone() {
        microphoneId++
        if (!exitRequested) {
            val currentMedia = media ?: run {
                snapshot = snapshot.copy(microphone = MicrophoneState.OFF)
                return
            }
            snapshot = snapshot.copy(microphone = MicrophoneState.STOPPING)
            try {
                currentMedia.stopMicrophone()
                if (media === currentMedia && !exitRequested) {
                    snapshot = snapshot.copy(microphone = MicrophoneState.OFF)
                }
            } catch (_: Exception) {
                if (media === currentMedia) {
                    rememberExit("麦克风停止状态无法确认，正在退出会议。")
                    snapshot = snapshot.copy(microphone = MicrophoneState.STOP_UNKNOWN)
                    requestExit(microphoneAlreadyAttempted = true, shareAlreadyAttempted = false)
                }
            }
        }
    }

    // Starts a screen share. screenShare.begin returns a token, or null when a share cannot start
    // now. Events are matched against that token, and a 60-second deadline covers the consent
    // step.
    fun startSharing() {
        if (!usableMedia()) return
        if (!mayShare) {
            snapshot = snapshot.copy(feedback = "当前无共享权限，请联系主持人。")
            return
        }
        val start = screenShare.begin() ?: return
        val request = ++shareId
        val expectedGeneration = generation
        snapshot = snapshot.copy(share = screenShare.state, feedback = null)
        armShareDeadline(stopping = false)
        try {
            val currentMedia = media ?: return
            currentMedia.startSharing { event, detail ->
                dispatch {
                    if (request != shareId || expectedGeneration != generation ||
                        media == null || exitRequested
                    ) return@dispatch
                    // STOPPED needs no authorization check, so a stop is still recorded after
                    // authorization lapses. Feedback depends on the state before the stop: consent
                    // never given, a user stop keeping its own message, or a stop during sharing.
                    if (event == ShareEvent.STOPPED) {
                        // STOPPED is applied without the media authorization check below.
                        val previous = screenShare.state
                        if (!screenShare.accept(start, event)) return@dispatch
                        cancelShareDeadline()
                        // Bumping shareId makes any further events for this share stale.
                        shareId++
                        snapshot = snapshot.copy(
                            share = screenShare.state,
                            code = detail,
                            feedback = when (previous) {
                                ShareState.CONSENT_PENDING ->
                                    "未开始共享，请重新点击共享并完成系统授权。"
                                ShareState.STOPPING -> snapshot.feedback
                                else -> "屏幕共享已停止；如需继续，请重新发起并完成系统授权。"
                            }
                        )
                        return@dispatch
                    }
                    if (!authorizedMedia()) return@dispatch
                    if (screenShare.accept(start, event)) {
                        snapshot = snapshot.copy(share = screenShare.state)
                        // The deadline is cancelled only when the start actually reaches ACTIVE or
                        // RECONNECTING.
                        if (event == ShareEvent.STARTED &&
                            screenShare.state in setOf(ShareState.ACTIVE, ShareState.RECONNECTING)
                        ) cancelShareDeadline()
                    }
                }
            }
        } catch (_: Exception) {
            handleMediaError(-1308)
        }
    }

    // Asks the media to stop sharing and arms a 10-second deadline. A throwing stop is treated as
    // unconfirmed, and the room is left.
    fun stopSharing() {
        val currentMedia = media ?: return
        if (exitRequested || !screenShare.stop()) return
        snapshot = snapshot.copy(share = screenShare.state)
        armShareDeadline(stopping = true)
        try {
            currentMedia.stopSharing()
        } catch (_: Exception) {
            if (media === currentMedia) {
                rememberExit("屏幕共享停止状态无法确认，正在退出会议。")
                screenShare.stopUnconfirmed()
                snapshot = snapshot.copy(share = screenShare.state)
                requestExit(microphoneAlreadyAttempted = false, shareAlreadyAttempted = true)
            }
        }
    }

    // Deadline for a share transition: 10 s to confirm a stop, 60 s to get consent. It is ignored
    // if the share, session or round changed. An unconfirmed stop forces an exit, and a start
    // still waiting for consent is cancelled.
    private fun armShareDeadline(stopping: Boolean) {
        cancelShareDeadline()
        val expectedShare = shareId
        val expectedGeneration = generation
        val expectedMedia = mediaId
        val task = Runnable {
            if (expectedShare != shareId || expectedGeneration != generation ||
                expectedMedia != mediaId || media == null || exitRequested
            ) return@Runnable
            shareDeadline = null
            if (stopping && screenShare.state == ShareState.STOPPING) {
                screenShare.stopUnconfirmed()
                snapshot = snapshot.copy(
                    share = screenShare.state,
                    feedback = "共享停止未确认，正在退出会议；若持续无响应，请关闭并重新打开应用。"
                )
                rememberExit("共享停止未确认，正在退出会议；若持续无响应，请关闭并重新打开应用。")
                requestExit(microphoneAlreadyAttempted = false, shareAlreadyAttempted = true)
            } else if (!stopping && screenShare.state == ShareState.CONSENT_PENDING) {
                snapshot = snapshot.copy(
                    feedback = "共享启动未确认，已发起取消；请重新点击共享并完成系统授权。"
                )
                stopSharing()
            }
        }
        shareDeadline = task
        expiryHandler.postDelayed(task, if (stopping) 10_000L else 60_000L)
    }

    private fun cancelShareDeadline() {
        shareDeadline?.let(expiryHandler::removeCallbacks)
        shareDeadline = null
    }

    private fun cancelJoinDeadline() {
        joinDeadline?.let(expiryHandler::removeCallbacks)
        joinDeadline = null
    }

    // Ends entry attempts that neither enter nor fail in time. The wait is 20 s or the remaining
    // authorization, whichever is shorter. For example, 8 s left gives 8000 ms.
    private fun armJoinDeadline(expectedMediaId: Long) {
        cancelJoinDeadline()
        val task = Runnable {
            if (expectedMediaId != mediaId || media == null || exitRequested ||
                snapshot.phase !in setOf(MeetingPhase.ENTERING, MeetingPhase.ENTER_UNKNOWN)
            ) return@Runnable
            abnormalExit("连接会议超时，请检查网络后重新加入。", -80002)
        }
        joinDeadline = task
        expiryHandler.postDelayed(task, minOf(20_000L, (expires - now()).coerceAtLeast(1L)))
    }

    // Going to the background drops remote shares and the text context, and stops capture unless
    // background capture is allowed. Coming back ends an expired round, or refreshes the
    // lifecycle.
    fun foreground(value: Boolean) {
        foreground = value
        if (!value) meetingText?.leave()
        if (!value) {
            retireRemoteShares()
            if (!canKeepBackgroundMicrophone()) stopMicrophone()
        } else {
            if (media != null && (!alive() || now() >= expires)) {
                leave()
                return
            }
            if (media != null && lifecycleId != null) refreshMeetingLifecycle()
        }
    }

    // Stops an unverified microphone request unless background capture may continue.
    fun pauseMicrophone() {
        if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED &&
            !canKeepBackgroundMicrophone()
        ) stopMicrophone()
    }

    // Background capture is kept only for an unverified request that is permitted and authorized,
    // and only when the injected check says so. A throwing check counts as false. authorizedMedia
    // can itself end an expired room.
    private fun canKeepBackgroundMicrophone(): Boolean =
        snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED &&
            mayMic && authorizedMedia() && try {
                backgroundMicrophoneAvailable()
            } catch (_: Exception) {
                false
            }

    // Clears lifecycle tracking before the exit, so lifecycle replies still in flight cannot act
    // on the ended round.
    fun leave() {
        clearLifecycle()
        requestExit(microphoneAlreadyAttempted = false, shareAlreadyAttempted = false)
    }

    // Starts the one exit path. Timers, grant and pending microphone or share replies are
    // cancelled even without media. Then, once per round, the phase becomes EXITING and capture,
    // sharing and the room are stopped in that order. A step the caller already tried is skipped,
    // and failures are marked unknown or CLEANUP_BLOCKED.
    private fun requestExit(microphoneAlreadyAttempted: Boolean, shareAlreadyAttempted: Boolean) {
        meetingText?.leave()
        invalidateGrant()
        cancelJoinDeadline()
        cancelShareDeadline()
        cancelExpiry()
        cancelRenewal()
        microphoneId++
        shareId++
        screenShare.retire()
        val currentMedia = media ?: return
        if (exitRequested) return
        exitRequested = true
        localMediaCleanup = "PENDING"
        snapshot = snapshot.copy(phase = MeetingPhase.EXITING)
        retireRemoteShares()
        remoteView = null
        // With the default dispatch on the main thread, a media call can deliver exited inline and
        // reset media. Identity is checked again before each step so a finished round is not
        // touched.
        if (media !== currentMedia) return
        if (!microphoneAlreadyAttempted) {
            snapshot = snapshot.copy(microphone = MicrophoneState.STOPPING)
            try {
                currentMedia.stopMicrophone()
                if (media === currentMedia) snapshot = snapshot.copy(microphone = MicrophoneState.OFF)
            } catch (_: Exception) {
                if (media === currentMedia) {
                    snapshot = snapshot.copy(microphone = MicrophoneState.STOP_UNKNOWN)
                }
            }
        }
        if (media !== currentMedia) return
        if (!shareAlreadyAttempted) {
            snapshot = snapshot.copy(share = ShareState.STOPPING)
            try {
                currentMedia.stopSharing()
            } catch (_: Exception) {
                if (media === currentMedia) snapshot = snapshot.copy(share = ShareState.STOP_UNKNOWN)
            }
        }
        if (media !== currentMedia) return
        try {
            currentMedia.exit()
        } catch (_: Exception) {
            if (media === currentMedia) snapshot = snapshot.copy(phase = MeetingPhase.CLEANUP_BLOCKED)
        }
    }

    // Closes one layer at a time: the planning views, then the creation dialog, then a running
    // room. A blocked cleanup only hides the screen. HOME hides the screen, and any other phase
    // returns to HOME with the identifier cleared.
    fun back() {
        automaticJoin = false
        clearLifecycle()
        if (planningSnapshot.formVisible || planningSnapshot.listVisible) {
            planning?.hide()
            snapshot = snapshot.copy(phase = MeetingPhase.HOME)
            return
        }
        planning?.hide()
        if (creationSnapshot.visible) {
            creator?.hide()
            snapshot = snapshot.copy(phase = MeetingPhase.HOME)
            return
        }
        if (media != null) {
            leave()
            return
        }
        if (snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) {
            visible = false
            return
        }
        invalidateGrant()
        if (snapshot.phase == MeetingPhase.HOME) {
            visible = false
            return
        }
        snapshot = snapshot.copy(
            phase = MeetingPhase.HOME,
            input = "",
            title = "",
            meetingId = ""
        )
    }

    // Signs out of meetings. generation is bumped and the session cleared before leave, so late
    // callbacks for this login are dropped and rememberExit records nothing. Afterwards the
    // snapshot keeps no identity or exit details.
    fun suspendAuthenticatedSession() {
        automaticJoin = false
        clearLifecycle()
        invitationSelection = null
        creator?.detach()
        planning?.detach()
        generation++
        session = null
        visible = false
        invalidateGrant()
        leave()
        snapshot = snapshot.copy(
            principalId = null,
            input = "",
            title = "",
            meetingId = "",
            feedback = null,
            exitReason = null,
            exitCode = null,
            rejoinLocator = null,
            firstMediaFailure = null
        )
    }

    // Every lookup token in flight becomes stale, and the held grant is released.
    private fun invalidateGrant() {
        lookupId++
        grant?.discard()
        grant = null
    }

    // closed is set after the suspend so the teardown still runs. From then on alive() is false,
    // and every entry point is refused.
    override fun onCleared() {
        suspendAuthenticatedSession()
        closed = true
    }

    // Feedback is compared with these constants to tell which notice a later success may clear.
    private companion object {
        const val LIFECYCLE_RETRY_MESSAGE = "网络暂不可用，正在恢复会议连接。"
        const val RENEWAL_RETRY_MESSAGE =
            "会议授权续期暂未确认；若未恢复，到期后需重新加入。"
    }
}
