package local.meeting.nativecheck

import java.net.URI

/**
 * The service root every client request goes to: the endpoint of a supplied deployment, or a
 * diagnostic plain-http loopback root. Two endpoints are equal when their origins are.
 */
class ServiceEndpoint private constructor(val root: URI) {
    val secure: Boolean get() = root.scheme == "https"
    val origin: String get() = root.scheme + "://" + root.rawAuthority

    override fun equals(other: Any?): Boolean = other is ServiceEndpoint && other.origin == origin
    override fun hashCode(): Int = origin.hashCode()
    override fun toString(): String = origin

    companion object {
        /** A plain-http loopback root; throws unless LocalSessionProtocol.checkedRoot accepts it. */
        fun diagnostic(raw: String): ServiceEndpoint = ServiceEndpoint(LocalSessionProtocol.checkedRoot(raw))

        /** A deployment's endpoint: an https origin without path, query or user, or a diagnostic root. */
        fun configured(raw: String): ServiceEndpoint {
            val root = URI(raw)
            if (root.scheme != "https") return diagnostic(raw)
            require(!root.host.isNullOrEmpty() && root.userInfo == null && root.query == null && root.fragment == null && root.path in listOf("", "/"))
            return ServiceEndpoint(root)
        }
    }
}
