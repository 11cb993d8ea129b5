package local.meeting.nativecheck

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * The gate at sign-in: binds the received-request model to the login and reports whether it is
 * ready; the other owners attach only after a ready answer.
 */
internal class PendingRequestsViewModel(private val requests: RequestViewModel) : ViewModel() {
    var ready by mutableStateOf(false)
        private set

    fun attachAuthenticated(login: LocalRequestSession, complete: (Boolean) -> Unit) {
        requests.attachAuthenticated(login)
        ready = requests.localHttpConnected
        complete(ready)
    }

    fun suspendAuthenticatedSession() {
        ready = false
        requests.suspendAuthenticatedSession()
    }
}

internal class PendingRequestsViewModelFactory(private val requests: RequestViewModel) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass == PendingRequestsViewModel::class.java)
        @Suppress("UNCHECKED_CAST")
        return PendingRequestsViewModel(requests) as T
    }
}
