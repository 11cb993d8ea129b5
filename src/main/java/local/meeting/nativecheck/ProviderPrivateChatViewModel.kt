package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.Executors

/**
 * Product chat (provider mode of PrivateChatScreen). Opening a peer takes the provider login
 * ticket and the pair authority from the chat controls; the provider itself, the Tencent IM cloud,
 * cannot be reached here: every control-plane answer says serviceConnection=NOT_CONNECTED (the
 * client refuses any other), so the connection stays NOT_CONNECTED, providerReady stays false and
 * nothing is sent. State lives on the main thread; network work runs on one daemon worker.
 */
internal class ProviderPrivateChatViewModel(
    private val productChatEnabled: Boolean,
    private val journal: ProviderGuardJournal?,
    private val controls: ChatControlViewModel,
    private val retainInstalledClients: Boolean,
) : ViewModel() {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "provider-private-chat").apply { isDaemon = true }
    }
    private var session: LocalRequestSession? = null
    /** Checks provider messages' signed markers and gives trusted time, for the open peer. */
    private var metadata: ProviderMetadataClient? = null
    private var ticket: ChatControlTicket? = null
    private var pair: ChatControlPair? = null
    @Volatile private var epoch = 0L
    private var closed = false

    var snapshot by mutableStateOf(PrivateChatSnapshot(providerMode = true))
        private set
    var connection by mutableStateOf(ProviderConnection.NOT_CONNECTED)
        private set

    fun canAttach(login: LocalRequestSession): Boolean {
        onMain()
        return !closed && productChatEnabled && login.hasLiveCookie && chatId(login.principalId)
    }

    fun attachAuthenticated(login: LocalRequestSession) {
        onMain()
        check(canAttach(login))
        release()
        epoch += 1
        session = login
        snapshot = idle(login)
    }

    fun open(peerId: String) {
        onMain()
        val login = session ?: return
        if (closed || !chatId(peerId) || peerId == login.principalId) return
        release()
        val token = ++epoch
        metadata = ProviderMetadataClient(login, peerId, current = { epoch == token })
        snapshot = idle(login).copy(peerId = peerId)
        connect(token, peerId)
    }

    fun back() {
        onMain()
        val login = session ?: return
        release()
        metadata = null
        epoch += 1
        snapshot = idle(login)
    }

    /** The draft field is disabled until the provider is ready. */
    fun edit(value: String) {
        onMain()
        if (closed || !snapshot.providerReady || !snapshot.providerSendingEnabled) return
        snapshot = snapshot.copy(draft = value, invalidInput = false)
    }

    /** Sending is offered only when the provider is ready, which it never is without the IM cloud. */
    fun send() {
        onMain()
        if (closed || !snapshot.providerReady || !snapshot.providerSendingEnabled) return
    }

    /** Only an original of this session can be checked; none is held while nothing can be sent. */
    fun query() {
        onMain()
        if (closed || snapshot.busy || !snapshot.providerOriginalMatches) return
    }

    fun cancel() {
        onMain()
        if (snapshot.phase != PrivateChatPhase.PREPARING && snapshot.phase != PrivateChatPhase.PREPARE_FAILED) return
        snapshot = snapshot.copy(phase = PrivateChatPhase.READY, busy = false)
    }

    /** "刷新"/"重试连接"/"返回最近": back to the latest page, or another connection attempt. */
    fun reload() {
        onMain()
        val peer = snapshot.peerId ?: return
        if (closed || session == null || snapshot.loading || snapshot.busy) return
        if (snapshot.providerOlderPage) {
            snapshot = snapshot.copy(providerOlderPage = false)
            return
        }
        release()
        connect(epoch, peer)
    }

    /** "更早记录": older pages come from the provider's history, so only while connected. */
    fun next() {
        onMain()
        if (closed || !snapshot.providerHasOlder || !snapshot.canReloadRecords || snapshot.loading || snapshot.busy) return
        snapshot = snapshot.copy(providerOlderPage = true)
    }

    /** On resume: provider messages past their lifetime by trusted server time leave the screen. */
    fun refreshExpiry() {
        onMain()
        if (closed || snapshot.providerMessages.isEmpty()) return
        val bounds = metadata?.bounds()
        snapshot = snapshot.copy(
            providerMessages = snapshot.providerMessages.filter { bounds != null && bounds.upperMs < it.metadata.expiresAtMs },
        )
    }

    fun suspendAuthenticatedSession() {
        onMain()
        if (closed) return
        release()
        metadata = null
        epoch += 1
        session = null
        snapshot = PrivateChatSnapshot(providerMode = true)
    }

    fun close() {
        onMain()
        if (closed) return
        suspendAuthenticatedSession()
        closed = true
        worker.shutdown()
    }

    override fun onCleared() {
        close()
    }

    private fun connect(token: Long, peerId: String) {
        connection = ProviderConnection.CONNECTING
        snapshot = snapshot.copy(loading = true, loadFailed = false, canReloadRecords = false)
        worker.execute {
            // The provider login material and the authority for this peer; a provider SDK would log
            // in with them, but the IM cloud answers NOT_CONNECTED through the control plane.
            val login = controls.ticket()
            val peer = login?.let { controls.pair(peerId) }
            main.post {
                if (closed || token != epoch) {
                    login?.discard()
                    peer?.revoke()
                    return@post
                }
                // Without its journal product chat keeps no login material between attempts.
                if (retainInstalledClients) {
                    ticket = login
                    pair = peer
                } else {
                    login?.discard()
                    peer?.revoke()
                }
                connection = ProviderConnection.NOT_CONNECTED
                snapshot = snapshot.copy(
                    loading = false,
                    loadFailed = login == null || peer == null,
                    canReloadRecords = true,
                )
            }
        }
    }

    private fun idle(login: LocalRequestSession) = PrivateChatSnapshot(
        principalId = login.principalId,
        providerMode = true,
        providerReady = false,
        providerSendingEnabled = false,
        providerFirstTest = journal?.firstTest() == true,
    )

    // Drops the login material of the last attempt; the metadata client goes with the peer.
    private fun release() {
        ticket?.discard()
        pair?.revoke()
        ticket = null
        pair = null
        connection = ProviderConnection.NOT_CONNECTED
    }

    private fun onMain() {
        check(Looper.myLooper() == Looper.getMainLooper())
    }
}

/** The provider connection as the screen reports it. */
internal enum class ProviderConnection { CONNECTING, NOT_CONNECTED }

internal class ProviderPrivateChatViewModelFactory(
    @Suppress("UNUSED_PARAMETER") activity: ComponentActivity,
    @Suppress("UNUSED_PARAMETER") deploymentResolution: MeetingDeploymentResolution,
    private val productChatEnabled: Boolean,
    private val providerGuardJournal: ProviderGuardJournal?,
    private val controls: ChatControlViewModel,
    private val retainInstalledClients: Boolean,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass == ProviderPrivateChatViewModel::class.java)
        @Suppress("UNCHECKED_CAST")
        return ProviderPrivateChatViewModel(
            productChatEnabled,
            providerGuardJournal,
            controls,
            retainInstalledClients,
        ) as T
    }
}
