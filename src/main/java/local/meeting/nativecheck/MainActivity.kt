/*
 * Shows a privacy consent screen until the current policy has been accepted, then builds the
 * activity's view models and wires login, suspension and the microphone permission between them.
 * onCreate either starts business at once or waits for an acceptance that has been committed to
 * preferences. startBusiness gets every view model through ViewModelProvider, so a recreated
 * activity gets the same instances back. It also stores some of them in nullable fields that the
 * lifecycle callbacks drive. The microphone answer travels through a companion-held callback that
 * the registered permission launcher consumes.
 */
package local.meeting.nativecheck

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import meeting.contacts.RequestAction

class MainActivity : ComponentActivity() {
    /**
     * These stay null until startBusiness runs, so the lifecycle callbacks below do nothing while
     * the consent screen is showing.
     */
    private var meetingController: MeetingViewModel? = null
    private var invitationController: MeetingInvitationsViewModel? = null
    private var privateChat: PrivateChatViewModel? = null
    private var providerChat: ProviderPrivateChatViewModel? = null
    private var chatControls: ChatControlViewModel? = null
    /**
     * The launcher is registered as a field initializer because registration must happen before
     * the activity is started. The callback is cleared before it is invoked, so the answer handler
     * can start a fresh request without being refused as pending.
     */
    private val microphonePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { answer ->
        val callback = microphoneAnswer
        microphoneAnswer = null
        callback?.invoke(answer)
    }

    override fun onDestroy() {
        // A pending answer outlives a recreation (a rotation while the dialog shows), not a finish.
        if (isFinishing) microphoneAnswer = null
        super.onDestroy()
    }

    override fun onStop() {
        // Stopping retires the invitation continuation and marks the meeting as not in the
        // foreground; onResume reloads invitations and marks it foreground again.
        invitationController?.retireContinuation()
        meetingController?.foreground(false)
        super.onStop()
    }

    override fun onPause() {
        // The microphone pauses as soon as the activity loses focus, earlier than the onStop
        // handling.
        meetingController?.pauseMicrophone()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        privateChat?.refreshExpiry()
        providerChat?.refreshExpiry()
        chatControls?.refresh()
        invitationController?.load()
        meetingController?.foreground(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the window is created with it.
        setTheme(android.R.style.Theme_Material_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val policy = loadPrivacyPolicy(applicationContext)
        val consent = getSharedPreferences("privacy-consent", MODE_PRIVATE)
        // The saved fingerprint is null on first run. hasCurrentPrivacyConsent decides whether a
        // saved value still matches the loaded policy.
        val savedConsent = consent.getString("policy-fingerprint", null)
        if (hasCurrentPrivacyConsent(policy, savedConsent)) {
            // Returning here skips the consent screen entirely.
            startBusiness(policy)
            return
        }
        setContent {
            PrivacyConsentScreen(
                policy = policy,
                close = { finish() },
                accept = {
                    // Business starts only once the consent fingerprint has
                    // been persisted.
                    val fingerprint = privacyConsentFingerprint(policy)
                    val accepted = fingerprint != null &&
                        consent.edit().putString("policy-fingerprint", fingerprint).commit()
                    if (accepted) {
                        startBusiness(policy)
                    }
                },
            )
        }
    }

    private fun startBusiness(policy: PrivacyPolicy) {
        // After a recreation, ViewModelProvider returns the retained instance and the factory is
        // not called again.
        val requests = ViewModelProvider(this, RequestViewModelFactory())
            .get(RequestViewModel::class.java)
        val deploymentResolution = MeetingDeploymentBootstrap.resolve(applicationContext)
        val deployment = deploymentResolution.profile
        // With no resolved profile, product chat counts as disabled.
        val productChatEnabled = deployment?.productChatEnabled == true
        var providerJournal: ProviderGuardJournal? = null
        if (productChatEnabled) {
            providerJournal = ProductChatJournalBootstrap.prepare(
                applicationContext.noBackupFilesDir,
                checkNotNull(deployment),
            )
        }
        // Product chat is ready only when it is enabled and the guard journal was prepared in
        // noBackupFilesDir.
        val productChatReady = productChatEnabled && providerJournal != null
        // The endpoint is only shown for a supplied deployment.
        val configuredEndpoint =
            if (deploymentResolution.supplied) deployment?.endpoint?.origin ?: "" else ""
        // Keep the window contents out of saved state and autofill.
        window.decorView.isSaveEnabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // importantForAutofill exists from API 26, hence the version check.
            window.decorView.importantForAutofill =
                View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        val pending = ViewModelProvider(this, PendingRequestsViewModelFactory(requests))
            .get(PendingRequestsViewModel::class.java)
        val contacts = ViewModelProvider(this, ContactsViewModelFactory())
            .get(ContactsViewModel::class.java)
        val chat = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Each inline factory builds exactly one class and fails fast if asked for any
                // other.
                require(modelClass == PrivateChatViewModel::class.java)
                @Suppress("UNCHECKED_CAST")
                return PrivateChatViewModel(
                    store = ChatGuardJournal(applicationContext.noBackupFilesDir),
                ) as T
            }
        }).get(PrivateChatViewModel::class.java)
        privateChat = chat
        val meeting = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass == MeetingViewModel::class.java)
                @Suppress("UNCHECKED_CAST")
                return ClientEntryWiring.createMeeting(
                    applicationContext,
                    deployment,
                    deploymentResolution.supplied,
                ) as T
            }
        }).get(MeetingViewModel::class.java)
        meetingController = meeting
        // Invitations use the default factory, unlike the other view models, which take explicit
        // factories.
        val invitations = ViewModelProvider(this)
            .get(MeetingInvitationsViewModel::class.java)
        invitationController = invitations
        val meetingText = ViewModelProvider(
            this,
            MeetingTextViewModelFactory(deployment, deploymentResolution),
        ).get(MeetingTextViewModel::class.java)
        // The meeting model is linked to the text model before any login is attached.
        meeting.bindMeetingText(meetingText)
        val controls = ViewModelProvider(
            this,
            ChatControlViewModelFactory(
                productChatReady,
                deploymentResolution,
                this,
                productChatEnabled,
                deployment,
            ),
        ).get(ChatControlViewModel::class.java)
        chatControls = controls
        // This local shadows the field of the same name; the field is assigned explicitly through
        // this.
        val providerChat = ViewModelProvider(
            this,
            ProviderPrivateChatViewModelFactory(
                this,
                deploymentResolution,
                productChatEnabled = productChatEnabled,
                providerGuardJournal = providerJournal,
                controls = controls,
                retainInstalledClients = productChatReady,
            ),
        ).get(ProviderPrivateChatViewModel::class.java)
        this.providerChat = providerChat
        val authentication = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass == AuthenticationViewModel::class.java)
                @Suppress("UNCHECKED_CAST")
                return AuthenticationViewModel(
                    handoff = { login, complete ->
                        // Every owner must accept the login before any of
                        // them is attached.
                        val installed = contacts.canAttach(login) &&
                            (if (productChatEnabled) {
                                providerChat.canAttach(login)
                            } else {
                                chat.canAttach(login)
                            }) &&
                            meeting.canAttach(login) &&
                            invitations.canAttach(login) &&
                            meetingText.canAttach(login)
                        if (!installed) {
                            complete(false)
                        } else {
                            // The pending-requests model attaches first and asynchronously. The
                            // remaining owners attach only if it reports ready, and the same flag
                            // is passed on to complete.
                            pending.attachAuthenticated(login) { pendingReady ->
                                if (pendingReady) {
                                    contacts.attachAuthenticated(login)
                                    if (productChatEnabled) {
                                        providerChat.attachAuthenticated(login)
                                    } else {
                                        chat.attachAuthenticated(login)
                                    }
                                    meeting.attachAuthenticated(login)
                                    invitations.attachAuthenticated(login)
                                    meetingText.attachAuthenticated(login)
                                }
                                complete(pendingReady)
                            }
                        }
                    },
                    onBusinessSuspended = {
                        controls.detach()
                        meeting.suspendAuthenticatedSession()
                        invitations.suspendAuthenticatedSession()
                        meetingText.suspendAuthenticatedSession()
                        contacts.suspendAuthenticatedSession()
                        chat.suspendAuthenticatedSession()
                        providerChat.suspendAuthenticatedSession()
                        pending.suspendAuthenticatedSession()
                    },
                    deployment?.endpoint,
                    deploymentResolution.supplied,
                ) as T
            }
        }).get(AuthenticationViewModel::class.java)
        // A revocation reported by chat controls invalidates the authenticated business session.
        controls.revocationListener = authentication::invalidateBusiness
        // Chat controls attach only once the business session is accepted.
        authentication.setBusinessAcceptedListener(controls::attach)
        val requestScreen = false
        setContent {
            if (requestScreen) {
                RequestScreen(
                    requests.snapshot,
                    { requests.choose(RequestAction.ACCEPT) },
                    { requests.choose(RequestAction.REJECT) },
                    requests::retry,
                    { finish() },
                    { ClientEntryWiring.showControls(this, requests) },
                    requests.localHttpConnected,
                    requests.connecting,
                )
            } else {
                EnterpriseApp(
                    authentication,
                    pending,
                    requests,
                    contacts,
                    chat,
                    providerChat,
                    productChatEnabled,
                    meeting,
                    invitations,
                    meetingText,
                    configuredEndpoint,
                    policy,
                    resetConsent = {
                        val cleared = getSharedPreferences("privacy-consent", MODE_PRIVATE)
                            .edit().remove("policy-fingerprint").commit()
                        if (cleared) {
                            // Authentication and controls close and the activity finishes only
                            // after the fingerprint removal has been committed, so the next launch
                            // asks for consent again. The result is returned so the caller knows
                            // whether the reset happened.
                            authentication.close()
                            controls.close()
                            finish()
                        }
                        cleared
                    },
                    requestMicrophone = {
                        meeting.microphone { answer ->
                            // Only one permission request may be pending at a time.
                            if (!meeting.snapshot.simulated && microphoneAnswer == null) {
                                // The answer is stored for the launcher callback to deliver once
                                // the user responds to the system dialog.
                                microphoneAnswer = answer
                                microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                            } else {
                                // Simulated meetings, and requests made while another is still
                                // pending, are refused at once without showing a dialog.
                                answer(false)
                            }
                        }
                    },
                )
            }
        }
    }

    /**
     * Because the callback lives in the companion object, it survives activity recreation;
     * onDestroy clears it only when the activity is finishing.
     */
    private companion object {
        /** Kept by the class, so an activity recreated while the permission dialog shows gets the answer. */
        var microphoneAnswer: ((Boolean) -> Unit)? = null
    }
}
