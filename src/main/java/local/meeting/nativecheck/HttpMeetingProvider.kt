/*
 * Runs a meeting lookup through an injectable executor and maps each LocalMeetingClient outcome to
 * a MeetingLookup. An allowed outcome becomes a grant only if its authorization matches the
 * session and the built grant is valid now. Otherwise the authorization or grant is discarded and
 * NO_ACCESS is reported. Exceptions during lookup become NETWORK_ERROR, and a grant is discarded
 * if delivering it to complete throws.
 */
package local.meeting.nativecheck

class HttpMeetingProvider(
    private val execute: ((() -> Unit) -> Unit) = ::enqueue,
) : MeetingProvider {
    override val simulated = true

    /**
     * If scheduling itself throws, complete receives NETWORK_ERROR on the calling thread.
     */
    override fun lookup(session: LocalRequestSession, input: String, complete: (MeetingLookup) -> Unit) {
        try {
        execute {
            val result = try {
                when (val out = LocalMeetingClient(session).lookup(input)) {
                    is LocalMeetingResult.Allowed -> {
                        val auth = out.authorization
                        // A mismatched authorization is discarded before its credentials are ever
                        // taken.
                        if (!auth.matches(session)) {
                            auth.discard(); MeetingLookup.Rejected(MeetingPhase.NO_ACCESS)
                        } else {
                            val secret = auth.takeCredentials()
                            val grant = MeetingGrant(
                                session = session, meetingId = auth.meetingId, title = auth.title,
                                sdkAppId = auth.sdkAppId, roomId = auth.roomId, mediaUserId = auth.mediaUserId,
                                userSig = secret.userSig, expiresAtMillis = auth.expiresAtMillis,
                                mayUseMicrophone = auth.mayUseMicrophone, mayShareScreen = auth.mayShareScreen,
                                simulated = true,
                                privateMapKey = secret.privateMapKey,
                                lifecycleVersion = auth.lifecycleVersion,
                            )
                            // Validity is checked against the current clock, and a failing grant
                            // is discarded.
                            if (grant.validFor(session, System.currentTimeMillis(), true)) MeetingLookup.Allowed(grant)
                            else { grant.discard(); MeetingLookup.Rejected(MeetingPhase.NO_ACCESS) }
                        }
                    }
                    LocalMeetingResult.NotConfigured -> MeetingLookup.Rejected(MeetingPhase.NOT_CONFIGURED)
                    LocalMeetingResult.Denied -> MeetingLookup.Rejected(MeetingPhase.NO_ACCESS)
                    LocalMeetingResult.Unavailable -> MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR)
                }
            } catch (_: Exception) { MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR) }
            // A throwing callback could otherwise leave an allowed grant's credentials held, so it
            // is discarded.
            try { complete(result) }
            catch (_: Exception) { if (result is MeetingLookup.Allowed) result.grant?.discard() }
        }
        } catch (_: Exception) { complete(MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR)) }
    }

    companion object {
        /**
         * All provider instances share this one scheduler.
         */
        private val worker = MeetingWorkScheduler()

        internal fun enqueue(work: () -> Unit) {
            worker.enqueue(work = work)
        }

        /**
         * Differs from enqueue only by passing true as the scheduler's first argument.
         */
        internal fun enqueueDeadline(work: () -> Unit) {
            worker.enqueue(true, work)
        }
    }
}
