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
 * Keeps the chat control plane bound to the business session: attach() when sign-in is accepted,
 * refresh() on resume, detach() at sign-out, close() at consent reset. The public methods run on
 * the main thread; ticket() and pair() block and are for worker threads (product chat).
 */
internal class ChatControlViewModel(
    private val enabled: Boolean,
    private val renewable: Boolean,
) : ViewModel() {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "chat-controls").apply { isDaemon = true }
    }
    @Volatile private var binding: Binding? = null
    private var closed = false

    /** Called on the main thread with the session when the control plane answers DENIED. */
    var revocationListener: ((LocalRequestSession) -> Unit)? = null

    var owner by mutableStateOf<ChatControlOwner?>(null)
        private set
    var failure by mutableStateOf<ChatControlFailure?>(null)
        private set

    // One binding per attached session; its client is replaced when the authority lapsed.
    private inner class Binding(val session: LocalRequestSession) {
        @Volatile var client = newClient()

        fun newClient() = ChatControlClient(
            session,
            enabled = enabled,
            bindingCurrent = { binding === this },
            renewable = renewable,
        )
    }

    fun attach(session: LocalRequestSession) {
        onMain()
        if (closed) return
        if (binding?.session === session) return refresh()
        detach()
        val current = Binding(session)
        binding = current
        launch(current) { it.client.attach() }
    }

    fun refresh() {
        onMain()
        val current = binding ?: return
        if (closed) return
        launch(current) { renew(it) }
    }

    fun detach() {
        onMain()
        val current = binding ?: return
        binding = null
        current.client.close()
        owner = null
        failure = null
    }

    fun close() {
        onMain()
        if (closed) return
        detach()
        closed = true
        revocationListener = null
        worker.shutdown()
    }

    /** Provider login material for the attached session, renewing the authority first if it lapsed. */
    fun ticket(): ChatControlTicket? = withLiveClient { it.ticket() }

    /** The authority to chat with [peerId] for the attached session. */
    fun pair(peerId: String): ChatControlPair? = withLiveClient { it.pair(peerId) }

    private fun <T> withLiveClient(action: (ChatControlClient) -> T?): T? {
        val current = binding ?: return null
        return synchronized(current) {
            if (current.client.owner() == null && !renew(current)) return null
            action(current.client).also { report(current) }
        }
    }

    // Refreshes the authority; a lapsed or failed client is replaced by a fresh one that attaches
    // again, unless the control plane denied the session.
    private fun renew(current: Binding): Boolean = synchronized(current) {
        if (current.client.owner() != null && current.client.refresh()) return true
        if (current.client.failure == ChatControlFailure.DENIED || binding !== current) return false
        current.client.close()
        current.client = current.newClient()
        current.client.attach()
    }

    private fun launch(current: Binding, action: (Binding) -> Boolean) {
        worker.execute {
            synchronized(current) { action(current) }
            report(current)
        }
    }

    // Publishes the client's state on the main thread; a DENIED answer ends the binding and
    // reaches revocationListener.
    private fun report(current: Binding) {
        val client = current.client
        val latestOwner = client.owner()
        val latestFailure = client.failure
        main.post {
            if (closed || binding !== current) return@post
            owner = latestOwner
            failure = latestFailure
            if (latestOwner == null && latestFailure == ChatControlFailure.DENIED) {
                val listener = revocationListener
                detach()
                listener?.invoke(current.session)
            }
        }
    }

    override fun onCleared() {
        close()
    }

    private fun onMain() {
        check(Looper.myLooper() == Looper.getMainLooper())
    }
}

/**
 * Chat controls work only when product chat is ready (enabled with its journal); a supplied
 * deployment's session is renewable, so each authority request first keeps the session alive.
 */
internal class ChatControlViewModelFactory(
    private val productChatReady: Boolean,
    private val deploymentResolution: MeetingDeploymentResolution,
    @Suppress("UNUSED_PARAMETER") activity: ComponentActivity,
    private val productChatEnabled: Boolean,
    private val deployment: MeetingClientDeployment?,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass == ChatControlViewModel::class.java)
        @Suppress("UNCHECKED_CAST")
        return ChatControlViewModel(
            enabled = productChatEnabled && productChatReady,
            renewable = deploymentResolution.supplied && deployment != null,
        ) as T
    }
}
