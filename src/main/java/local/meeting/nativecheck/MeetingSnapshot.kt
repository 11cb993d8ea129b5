/*
 * Immutable state of the meeting screen, covering phase, identifiers, microphone and share state,
 * permissions, feedback, exit details and audio statistics; the defaults describe the home phase
 * with everything off or empty.
 */
package local.meeting.nativecheck

/**
 * As a data class of vals only, it can change only through copy, and equality compares every
 * property.
 */
data class MeetingSnapshot(
    val phase: MeetingPhase = MeetingPhase.HOME,
    val principalId: String? = null,
    val input: String = "",
    val title: String = "",
    val meetingId: String = "",
    val microphone: MicrophoneState = MicrophoneState.OFF,
    val share: ShareState = ShareState.OFF,
    val simulated: Boolean = false,
    val code: Int? = null,
    val mayUseMicrophone: Boolean = false,
    val mayShareScreen: Boolean = false,
    val feedback: String? = null,
    val exitReason: String? = null,
    val exitCode: Int? = null,
    val rejoinLocator: String? = null,
    val firstMediaFailure: MediaFailureRecord? = null,
    val localAudioLevel: Int = 0,
    val sentAudioKbps: Int = 0,
    val receivedAudioKbps: Int = 0,
)
