package local.meeting.nativecheck

/** Process-wide: at most one password change flow per endpoint and account may post a change. */
internal object PasswordChangeFences {
    private val holders = HashMap<Pair<ServiceEndpoint, String>, PasswordChangeFlow>()

    /** True when the fence was free or is already held by [flow]. */
    @Synchronized
    fun reserve(endpoint: ServiceEndpoint, account: String, flow: PasswordChangeFlow): Boolean =
        holders.getOrPut(endpoint to account) { flow } === flow

    @Synchronized
    fun find(endpoint: ServiceEndpoint, account: String): PasswordChangeFlow? = holders[endpoint to account]

    /** Releases the fence, but only for the flow that holds it. */
    @Synchronized
    fun resolved(endpoint: ServiceEndpoint, account: String, flow: PasswordChangeFlow) {
        holders.remove(endpoint to account, flow)
    }
}
